/*
 * Builds one StreamService when the module is constructed, from the environment configuration, a
 * settings supplier taken from the engine's exec, and a SecurityCore supplier. It then hands that
 * same service, and the StreamAPI it exposes, to Guice.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.stream.StreamService;

import java.util.function.Supplier;

public class StreamServiceModule extends AbstractModule
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final com.lanritec.platform.stream.StreamService streamService;

    public StreamServiceModule(Configuration envConfiguration, Supplier<SecurityCore> securityCore)
    {
        // The method reference evaluates PREngineProvider.getExec() now, at module construction;
        // only the getSettings call is deferred until the supplier is used.
        streamService = new com.lanritec.platform.stream.StreamService(envConfiguration, PREngineProvider.getExec()::getSettings, securityCore);
    }

    @Override
    protected void configure()
    {
        // The provider runs on first injection and the singleton scope caches that StreamAPI
        // afterwards.
        bind(StreamAPI.class).toProvider(this::createStreamAPI).in(Singleton.class);
        bind(com.lanritec.platform.stream.StreamService.class).toInstance(streamService);
    }

    private StreamAPI createStreamAPI()
    {
        return streamService.getStreamAPI();
    }
}
