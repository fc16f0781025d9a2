package com.oblaro.inc.lagu.natal.popular;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return: a bound client reaches the service through
 * serviceReference. The reference is weak so a leaked binder does not keep the service alive.
 */
public class CacheServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public CacheServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
