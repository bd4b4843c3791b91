package com.jaldarel.ceramah.tentang.kematian;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so holding the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
