/*
 * Turns the textual mode of a rule generation request into one of three constants that callers can
 * switch on.
 */
package com.lanritec.platform.integrationengine.rulegeneration;

/**
 * The mode of a rule generation request (pyMode of the request's pyDataClass page): generate the
 * rules of a new data source, update the rules of an existing one, or replace them.
 */
public enum RuleGenMode {
    NEW, UPDATE, REPLACE;

    /**
     * The mode whose name matches the given value, ignoring case; null when the value is blank or
     * names no mode.
     */
    public static RuleGenMode getByMode(String mode) {
        if (mode != null) {
            for (RuleGenMode value : values()) {
                // The input is trimmed for each comparison, so " update " gives UPDATE, while an
                // empty or all-space value matches no name and ends in null.
                if (value.name().equalsIgnoreCase(mode.trim())) {
                    return value;
                }
            }
        }
        return null;
    }
}
