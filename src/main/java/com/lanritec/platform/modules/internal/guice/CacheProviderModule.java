/*
 * Guice module that binds CacheProvider to CacheProviderImpl. No scope is set here, so each
 * injection gets a new instance unless CacheProviderImpl declares a scope.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.lanritec.platform.inmemory.cache.CacheProvider;
import com.lanritec.platform.inmemory.cache.CacheProviderImpl;

public class CacheProviderModule extends AbstractModule {

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: $");

    @Override
    protected void configure() {
        bind(new TypeLiteral<CacheProvider>() {}).to(new TypeLiteral<CacheProviderImpl>() {});
    }

}
