/*
 * Binder for in-process clients. serviceRef.get() returns null once the service has been
 * collected.
 */
package com.renmevia.almuslim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference does not keep the service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
