/*
 * Binds the global data page cache interface to its implementation as a singleton, so one cache
 * instance is shared within an injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pagestore.DataPageGlobalCache;
import com.lanritec.platform.pagestore.DataPageGlobalCacheImpl;

public class PageStoreModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    @Override
    protected void configure()
    {
        // Scopes.SINGLETON has the same per-injector effect as the Singleton annotation class used
        // in the other modules.
        bind( DataPageGlobalCache.class ).to( DataPageGlobalCacheImpl.class ).in( Scopes.SINGLETON );
    }
}
