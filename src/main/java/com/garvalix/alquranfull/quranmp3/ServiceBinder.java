/*
 * Generic Binder that wraps the service it was created for.
 */
package com.garvalix.alquranfull.quranmp3;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Binder handed to the screens that bind a service; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
