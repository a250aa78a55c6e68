package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;

import java.util.Optional;

/**
 * This class decides which background processing startup strategy should be used based on a current value
 * of the corresponding setting.
 */
public final class BackgroundProcessingStartupStrategy {

    // section for definition of the system setting, which controls that startup strategy
    @VisibleForTesting
    static final String OWNING_RULE_SET = "Pega-Engine";
    @VisibleForTesting
    static final String SETTING_NAME = "backgroundProcessing/startIfNodeTierConsistent";
    private static final boolean DEFAULT_SETTING_VALUE = true;


    private BackgroundProcessingStartupStrategy() {

    }

    /**
     * Represents if the topology-based strategy is enabled.
     *
     * @return true if a new topology-based strategy is enabled and false if the legacy one is enabled
     */
    public static boolean isTopologyBasedStartupEnabled(final SystemSettings systemSettings) {
        // The setting defaults to true. A missing value also yields true, and any text other than
        // "true" in any letter case parses as false.
        return Optional.ofNullable(systemSettings.getDynamic(OWNING_RULE_SET, SETTING_NAME, DEFAULT_SETTING_VALUE))
                .map(Boolean::parseBoolean)
                .orElse(true);
    }
}
