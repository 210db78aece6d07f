/*
 * Carries a single service reference, fixed at construction, so a caller that casts the IBinder to
 * this class gets the service back typed as T.
 */
package com.valrelio.roro;

import android.os.Binder;

/**
 * Binder that a service returns from onBind; a client in the same process gets the service back
 * through getService.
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
