/*
 * Reports class loader telemetry with no rule type filter: the number of class loaders, plus
 * current and cumulative class counts and sizes. Every getter goes through the base class's cached
 * loader to its telemetry provider and returns that provider's value unchanged.
 */
package com.lanritec.belvarex.management.internal.observability.metaspace;

import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ClassLoaderMBean extends AbstractClassStatsMBean{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Construction does nothing; the session lookup waits until the first getter call.
     */
    public ClassLoaderMBean() {
    }
    /**
     * The only getter in this group with no per-rule-type counterpart; it counts class loaders
     * rather than classes.
     */
    public int currentClassLoadersCount() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getClassLoaderCount();
    }
    /**
     * Unlike the rule-type beans, none of these provider calls takes a rule type argument.
     */
    public int currentClassesCount() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCurrentCount();
    }

    public long currentClassesSize() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCurrentSize();
    }

    public int cumulativeClassesCount() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCumulativeCount();
    }

    public long cumulativeClassesSize() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCumulativeSize();
    }
}
