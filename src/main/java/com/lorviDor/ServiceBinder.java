package com.lorviDor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service alive.
        // get() may return null once the service is gone.
        serviceRef = new WeakReference<>(service);
    }
}
