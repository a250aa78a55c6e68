package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.common.util.concurrent.RateLimiter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * A generic proxy for the persistence layer, which allows to impose rate-limiters to any persistent action and thus
 * avoid high-frequency polling of DB.
 */
abstract class ThrottlingPersistenceProxy<T> implements InvocationHandler, Supplier<T> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final T persistence;
    private final Class<T> persistenceClass;
    private final RateLimiter rateLimiter;

    @Inject
    ThrottlingPersistenceProxy(T persistence, Class<T> persistenceClass, RateLimiter rateLimiter) {
        this.persistence = persistence;
        this.persistenceClass = persistenceClass;
        this.rateLimiter = rateLimiter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Every proxied method, including reads and count queries, blocks until a permit is
        // available; the wait is unbounded.
        rateLimiter.acquire();
        // Reflection wraps exceptions from the target in InvocationTargetException; the original
        // cause is rethrown to the caller.
        try {
            return method.invoke(persistence, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public T get() {
        // The proxy exposes only the given interface, so any method outside it cannot be reached
        // through the proxy.
        return (T) Proxy.newProxyInstance(persistence.getClass().getClassLoader(), new Class[]{persistenceClass}, this);
    }

}
