package com.belvelix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands its clients; it holds the service weakly so a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
