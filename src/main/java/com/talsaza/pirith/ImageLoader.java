package com.talsaza.pirith;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Decodes a screen's background drawable into its ImageView. The screens clear the view again in
 * onDestroy so the bitmap can be collected.
 */
public class ImageLoader {

    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
    }
}
