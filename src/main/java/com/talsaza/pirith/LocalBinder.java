package com.talsaza.pirith;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the caller's process: it hands out the service itself. The
 * service is held weakly, so a binder kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    private final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }

    public S getService() {
        return service.get();
    }
}
