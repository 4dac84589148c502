/*
 * A single AppHost keeps every service it has made in one map keyed by class name. register,
 * deliver and service all read that map, so one service instance sees every bind and every started
 * intent. Create it before launching a screen, because the constructor registers the binders that
 * the screens' bindService calls receive. Each action helper ends with pump, which alternates
 * between idling the main looper, delivering started-service intents and briefly waiting for
 * background work, until nothing is left or the round limit is reached.
 */
package com.talsaza.pirith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric: creates and binds the app's services, delivers the intents
 * the app starts to them (an IntentService's onHandleIntent runs at once; a CANCEL goes to onStartCommand,
 * where the services act on it) and lets every data source
 * play for three seconds.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();

    AppHost() {
        // Every data source reports a length of 3000 ms; the 0 is the shadow's preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cacheService = (AudioCacheService) register(AudioCacheService.class, "com.talsaza.pirith.AudioCache.action.START");
        // Only binds with these actions receive the service's binder; an intent with any other
        // action gets none.
        audioService = (AudioService) register(AudioService.class, "com.talsaza.pirith.audio.action.START",
                "com.talsaza.pirith.audio.action.PLAY", "com.talsaza.pirith.audio.action.PAUSE",
                "com.talsaza.pirith.audio.action.STOP", "com.talsaza.pirith.audio.action.NEXT",
                "com.talsaza.pirith.audio.action.PREVIOUS");
    }

    /** Creates the service and hands its binder to every bind of the given actions. */
    private Service register(Class<? extends Service> type, String... bindActions) {
        // create() runs the service's onCreate before its binder is taken.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        ComponentName name = new ComponentName(app, type);
        for (String action : bindActions) {
            // onBind is called once per action, each time with an empty intent, so the bind
            // intent's extras never reach the service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, service.onBind(new Intent()));
        }
        return service;
    }

    <A extends Activity> ActivityController<A> launch(Class<A> type) {
        return launch(type, new Intent(app, type));
    }

    <A extends Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its bind and receiver
        // are in place before pump runs.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        pump();
        return controller;
    }

    /** Runs the main looper and delivers started intents until nothing is left to do. */
    void pump() {
        // The limit of 500 rounds ends the loop even if services keep starting one another.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the intent from the shadow's queue, so no intent is delivered
            // twice.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // With no intent left, pump returns only once background work has posted nothing
                // for the whole wait.
                if (!waitForBackground()) {
                    return;
                }
                continue;
            }
            deliver(intent);
        }
    }

    /** Gives background tasks a moment to post their results to the main looper. */
    private boolean waitForBackground() {
        // Waits at most 10 times 20 ms, 200 ms in all, and returns as soon as the main looper has
        // work.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception had cleared.
                Thread.currentThread().interrupt();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
        }
        return false;
    }

    void deliver(Intent intent) {
        try {
            // Only explicit intents work here; the component's class name picks the service.
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // A service that was not registered is created on its first intent and kept for
                // later ones.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            // String.valueOf turns a null action into "null", so the endsWith checks below never
            // see null.
            String action = String.valueOf(intent.getAction());
            if (service instanceof IntentService && !action.endsWith(".action.CANCEL")) {
                // onHandleIntent is protected, so it is reached through reflection and runs at
                // once on the test thread.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (!action.endsWith(".action.START")) {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are turned into test failures.
            throw new AssertionError(e);
        }
    }

    static Class<? extends Activity> screen(String name) {
        try {
            // Screen names are short class names in the app's package, such as "Podcast21897".
            return Class.forName("com.talsaza.pirith." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The podcast's track array of the given kind: files, titles, descriptions or types. */
    static String[] array(Context context, String id, String kind) {
        // The array is looked up by name, so "21897" with "titles" finds
        // Podcast21897_track_titles; an unknown name gives id 0 and getStringArray throws.
        int resId = context.getResources().getIdentifier("Podcast" + id + "_track_" + kind, "array", context.getPackageName());
        return context.getResources().getStringArray(resId);
    }

    SherlockListActivity list(String id) {
        return (SherlockListActivity) launch(screen("Podcast" + id)).get();
    }

    /** Opens the activity that the screen started last, as the system would. */
    Activity follow(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("nothing started from " + from);
        }
        // The short class name starts with a dot, so ".Podcast21897_Episode" becomes
        // "Podcast21897_Episode"; the started intent is passed on so its extras reach the new
        // screen.
        return launch(screen(started.getComponent().getShortClassName().substring(1)), started).get();
    }

    Activity openRow(SherlockListActivity list, int row) {
        // Clicks with no row view and uses the row number as both position and id.
        list.getListView().performItemClick(null, row, row);
        pump();
        return follow(list);
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    void contextItem(SherlockListActivity list, int row, int titleId) {
        // The menu is built by the list's own onCreateContextMenu, with menu info for the given
        // row.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their title text, so the first entry with that title is the
            // one picked.
            if (item.getTitle().toString().equals(list.getString(titleId))) {
                list.onContextItemSelected(item);
                pump();
                return;
            }
        }
        throw new AssertionError("no context entry " + list.getString(titleId) + " in " + list);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    void option(Activity activity, int id) {
        // Selects the item through the shadow activity and then pumps, the same as a click.
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Returns null for a service that was never registered or started.
        return (S) services.get(type.getName());
    }
}
