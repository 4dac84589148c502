package com.talsaza.pirith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric: creates and binds the app's services, delivers the intents
 * the app starts to them (an IntentService's onHandleIntent runs at once) and lets every data source
 * play for three seconds.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cacheService = (AudioCacheService) register(AudioCacheService.class, "com.talsaza.pirith.AudioCache.action.START");
        audioService = (AudioService) register(AudioService.class, "com.talsaza.pirith.audio.action.START",
                "com.talsaza.pirith.audio.action.PLAY", "com.talsaza.pirith.audio.action.PAUSE",
                "com.talsaza.pirith.audio.action.STOP", "com.talsaza.pirith.audio.action.NEXT",
                "com.talsaza.pirith.audio.action.PREVIOUS");
    }

    /** Creates the service and hands its binder to every bind of the given actions. */
    private Service register(Class<? extends Service> type, String... bindActions) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        ComponentName name = new ComponentName(app, type);
        for (String action : bindActions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, service.onBind(new Intent()));
        }
        return service;
    }

    <A extends Activity> ActivityController<A> launch(Class<A> type) {
        return launch(type, new Intent(app, type));
    }

    <A extends Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        pump();
        return controller;
    }

    /** Runs the main looper and delivers started intents until nothing is left to do. */
    void pump() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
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
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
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
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (!intent.getAction().endsWith(".action.START")) {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) services.get(type.getName());
    }
}
