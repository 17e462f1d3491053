package com.meltemex;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind, handing the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
