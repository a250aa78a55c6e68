/*
 * Narrows the monitoring provider to three accessors: the tracer session rack, the LU statistic
 * factory and the PAL statistic finder.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exposes the public portions of PRMonProvider for use in non-monitor modules. 
 */
public interface PRMonProviderForModules extends SubsystemProvider{
	
  static final String VERSION = ModuleVersion.register("$Id:  $");
	
    /**
     * The signatures match PRMonProvider, so one class can satisfy both by declaring both
     * interfaces.
     */
    public TracerSessionRack getTracerSessionRack();

    public LUStatisticFactory getLUStatisticFactory();

    public PALStatisticFinder getPALStatFinder();
}
