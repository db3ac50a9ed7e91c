package com.meldetec.acc;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder that the bound services hand to their clients. It holds the service weakly, so a client
 * that keeps the binder after unbinding does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
