package com.telletia.luccastoon;

import android.os.Binder;

/**
 * Hands the bound service to its client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
