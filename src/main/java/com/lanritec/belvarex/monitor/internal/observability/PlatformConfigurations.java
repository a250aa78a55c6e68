package com.lanritec.belvarex.monitor.internal.observability;

import java.util.Optional;

/**
 * Platform configurations abstraction. Acts as registry of available platform configurations.
 */
@FunctionalInterface
public interface PlatformConfigurations {

    /**
     * Gets platform configuration for given module.
     *
     * @param module module class
     * @return platform configuration for module wrapped by optional
     */
    Optional<PlatformConfiguration> getConfiguration(Class module);

}
