/*
 * Reports class telemetry for the rule type constant OTHER: current and cumulative class counts
 * and sizes. Each getter fetches the telemetry provider from the loader cached in the base class
 * and forwards this constant, returning the provider's figure without changing it.
 */
package com.lanritec.belvarex.management.internal.observability.metaspace;

import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.exec.external.util.RuleTypeConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

public class OtherRulesMBean extends AbstractClassStatsMBean {
    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Each getter here passes this same constant to the provider.
     */
    private static final RuleTypeConstants RULE_TYPE = RuleTypeConstants.OTHER;

    /**
     * Construction performs no lookup; the first getter call triggers it.
     */
    public OtherRulesMBean() {
    }
    /**
     * Counts are returned as int and sizes as long; the provider is fetched anew on each call.
     */
    public int currentClassesCount() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCurrentCountForRuleType(RULE_TYPE);
    }

    public long currentClassesSize() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCurrentSizeForRuleType(RULE_TYPE);
    }

    public int cumulativeClassesCount() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCumulativeCountForRuleType(RULE_TYPE);
    }

    public long cumulativeClassesSize() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        return pegaClassLoaderTelemetry.getCumulativeSizeForRuleType(RULE_TYPE);
    }

}
