/*
 * Lets a client in the same process reach the service object directly, typed as T, instead of
 * through IPC.
 */
package com.jalvedex.songs.beehits;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; it hands the service to the bound client.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return (service);
    }
}
