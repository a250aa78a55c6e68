/*
 * Value key for a referencing rule, with equality and hash over applies-to class and name, fit for
 * sets and map keys.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A data flow rule that references an updated rule: its applies-to class and its name, which the
 * runs of the rule are found by. Equal class and name are the same rule, so a rule reached along
 * several references is counted once.
 */
final class ReferencingRule {

    final String appliesTo;
    final String ruleName;

    ReferencingRule(String appliesTo, String ruleName) {
        this.appliesTo = appliesTo;
        this.ruleName = ruleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReferencingRule)) {
            return false;
        }
        ReferencingRule other = (ReferencingRule) o;
        // Objects.equals lets either field be null, and two nulls match.
        return Objects.equals(appliesTo, other.appliesTo) && Objects.equals(ruleName, other.ruleName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, keeping equal rules in the same bucket.
        return Objects.hash(appliesTo, ruleName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("appliesTo", appliesTo).add("ruleName", ruleName).toString();
    }
}
