/*
 * Generic Binder holding the service given at construction, so a client in the same process calls
 * it directly through getService.
 */
package com.obsaTec;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
