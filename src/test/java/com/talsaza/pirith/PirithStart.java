package com.talsaza.pirith;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (surefire leaves it out): runs the launcher screen under Robolectric as the
 * app's host, prints its title and episode rows and saves a screenshot. `bash start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PirithStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Podcast15971 screen = host.launch(Podcast15971.class).get();
        System.out.println("Title: " + MenuHelper.getTitle(screen, screen.getSupportActionBar().getSelectedNavigationIndex()));
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, screen.getListView());
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_status)).getText());
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/podcast15971.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/podcast15971.png");
    }
}
