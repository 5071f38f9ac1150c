package com.garrotro.bonjovi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every bound service of the app returns; clients take the service from serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
