/*
 * Binder that a service returns for in-process clients, which call getService to reach the service
 * object directly.
 */
package com.garmetro.orgentunggal;

import android.os.Binder;

/**
 *  Hands a local service to the client that binds to it.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }
    /**
     *  Returns the bound service.
     */
    public T getService()
    {
        return service;
    }
}
