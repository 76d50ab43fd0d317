package com.obtano.guccigangremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services (AudioService, AudioCacheService). A bound client
 * reads the service itself through reference.get().
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public AudioServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
