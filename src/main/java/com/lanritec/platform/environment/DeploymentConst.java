/*
 * Holds a shared predicate for recognising placeholder setting values. The class only holds
 * constants.
 */
package com.lanritec.platform.environment;

import java.util.function.Predicate;

/**
 * Constants of a deployment's settings.
 */
public final class DeploymentConst {

    /**
     * Matches a setting value that stands for no value: blank, or "none" in any case (the value a
     * deployment template leaves in place of an id it does not set).
     */
    public static final Predicate<String> IS_NONE =
            value -> value == null || value.trim().isEmpty() || "none".equalsIgnoreCase(value.trim());

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private DeploymentConst() {
    }
}
