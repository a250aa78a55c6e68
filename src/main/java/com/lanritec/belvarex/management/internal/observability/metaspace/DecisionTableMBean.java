/*
 * Exposes class counts and sizes for the DECISION_TABLE rule type, both current and cumulative.
 * Each getter fetches the telemetry provider from the loader held by the base class and forwards
 * this class's rule type constant, so the bean holds no figures of its own.
 */
package com.lanritec.belvarex.management.internal.observability.metaspace;

import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.exec.external.util.RuleTypeConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DecisionTableMBean extends AbstractClassStatsMBean {
    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Every getter passes this value; changing it retargets the whole bean.
     */
    private static final RuleTypeConstants RULE_TYPE = RuleTypeConstants.DECISION_TABLE;

    /**
     * Performs no lookup; the loader is resolved on the first getter call.
     */
    public DecisionTableMBean() {
    }
    /**
     * The provider is looked up on each call; only the loader itself is cached by the base class.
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
