/*
 * Immutable value object for a selection result; equality and hashing cover the ruleset, the
 * version and the valid flag together.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;

import java.util.Objects;

/**
 * The ruleset and version a record is saved into, and whether that choice is valid. A blank
 * version marks a ruleset for which no version could be chosen.
 */
public final class RulesetVersionPair implements IRulesetVersionPair {

    private final String ruleset;
    private final String version;
    private final boolean valid;

    public RulesetVersionPair(String ruleset, String version, boolean valid) {
        this.ruleset = ruleset;
        this.version = version;
        this.valid = valid;
    }

    @Override
    public String getRuleset() {
        return ruleset;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equal only to another RulesetVersionPair; an instance of another IRulesetVersionPair
        // implementation with the same values is not equal.
        if (!(o instanceof RulesetVersionPair)) {
            return false;
        }
        RulesetVersionPair that = (RulesetVersionPair) o;
        // Objects.equals lets a null ruleset or version compare equal to null.
        return valid == that.valid && Objects.equals(ruleset, that.ruleset) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleset, version, valid);
    }

    @Override
    public String toString() {
        // ("Sales", "01-02-03", true), for example, prints "Sales:01-02-03", and the empty invalid
        // pair prints ": (not valid)".
        return ruleset + ":" + version + (valid ? "" : " (not valid)");
    }
}
