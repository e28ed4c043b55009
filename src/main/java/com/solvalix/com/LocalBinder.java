package com.solvalix.com;

import android.os.Binder;

import java.lang.ref.WeakReference;

// A binder for local (same-process) services: clients get the service through serviceRef.
public class LocalBinder<T> extends Binder
{
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
