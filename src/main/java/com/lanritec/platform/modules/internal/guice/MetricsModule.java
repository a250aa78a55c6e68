/*
 * Supplies Metrics as a singleton, built by a lambda that wraps a PAL statistic finder from
 * PREngineProvider in a PlatformPalProvider.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.metrics.internal.PlatformMetrics;
import com.lanritec.platform.metrics.pal.PalProvider;
import com.lanritec.platform.metrics.pal.internal.PlatformPalProvider;

/**
 * Represents module of PlatformMetrics
 * 
 */
public class MetricsModule extends AbstractModule
{
    private final static String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // The lambda calls getPalProvider directly rather than through the injector, and it runs
        // only when Metrics is first provisioned, so the monitor lookup happens then and not
        // during configure.
        bind(Metrics.class).toProvider(
                () -> PlatformMetrics.builder()
                                     .pal(getPalProvider())
                                     .create()
        ).in(Singleton.class);
    }

    /**
     * Unscoped: each PalProvider injection fetches the finder again and wraps it in a new
     * PlatformPalProvider.
     */
    @Provides
    public PalProvider getPalProvider()
    {
        PALStatisticFinder finder = PREngineProvider.getMon().getPALStatFinder();
        return new PlatformPalProvider(finder);
    }
}
