/*
 * Immutable, serializable key of an adaptive model configuration, compared by name and class
 * together; either part may be null.
 */
package com.lanritec.decision.adm.client;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an adaptive model configuration: the rule's name (purpose) and the class it applies
 * to.
 */
public final class ConfigurationId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String configurationName;
    private final String appliesToClass;

    public ConfigurationId(String configurationName, String appliesToClass) {
        this.configurationName = configurationName;
        this.appliesToClass = appliesToClass;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public String getAppliesToClass() {
        return appliesToClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigurationId)) {
            return false;
        }
        ConfigurationId other = (ConfigurationId) o;
        // Objects.equals lets two ids with null parts in the same places be equal.
        return Objects.equals(configurationName, other.configurationName) && Objects.equals(appliesToClass, other.appliesToClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configurationName, appliesToClass);
    }

    @Override
    public String toString() {
        // Class first, then name: class "Class-A" and name "Sales" give "Class-A.Sales"; a null
        // part prints as "null".
        return appliesToClass + "." + configurationName;
    }
}
