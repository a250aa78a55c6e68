package com.lanritec.belvarex.monitor.internal.observability;

import java.util.Optional;

/**
 * Platform configuration abstraction.
 */
@FunctionalInterface
public interface PlatformConfiguration {

    /**
     * Gets property value.
     *
     * @param propertyName property name
     * @return property value wrapped by optional
     */
    Optional<String> getProperty(String propertyName);

}
