/*
 * The binder holds only a weak reference; clients cast it and call service.get() to reach the
 * service object.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A bound service's binder: it hands the service itself to its clients in the same process,
 * without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check before use.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
