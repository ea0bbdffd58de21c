package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; a bound client in this process gets the service from
 * it.
 */
public class ServiceBinder<T>
        extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * The same instance the service passed in, which only a client in this process can receive.
     */
    public T getService()
    {
        return service;
    }
}
