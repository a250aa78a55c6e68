/*
 * Immutable value carrying an application name, a ruleset name and an ordered set of class names,
 * assembled through the nested Builder. build hands the builder to the private constructor, which
 * copies the builder's set. A builder may therefore keep adding names after build without changing
 * instances already built.
 */
package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds all the relevant information that must be extracted from both Work and Data model facades
 */
public class RelevantInformation {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String applicationName;

    private final String rulesetName;

    /**
     * Case and data class names.
     */
    private final Set<String> classNames;

    private RelevantInformation(Builder builder) {
        this.applicationName = builder.applicationName;
        this.rulesetName = builder.rulesetName;
        // ImmutableSet.copyOf keeps the LinkedHashSet's insertion order and rejects null elements,
        // so a null class name makes build throw NullPointerException.
        this.classNames = ImmutableSet.copyOf(builder.classNames);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates empty instance of relevant information
     * @return relevant information
     */
    public static RelevantInformation empty() {
        // The name and ruleset stay null and the class set is empty.
        return new Builder().build();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getRulesetName() {
        return rulesetName;
    }

    public Set<String> getClassNames() {
        return classNames;
    }

    /**
     * Collects the values of a relevant information instance.
     */
    public static class Builder {

        private String applicationName;

        private String rulesetName;

        /**
         * A LinkedHashSet drops duplicate names and keeps first-insertion order; for example,
         * adding A, B and then A again gives [A, B].
         */
        private final Set<String> classNames = new LinkedHashSet<>();

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder ruleSetName(String rulesetName) {
            this.rulesetName = rulesetName;
            return this;
        }

        public Builder addClassName(String className) {
            this.classNames.add(className);
            return this;
        }

        public RelevantInformation build() {
            return new RelevantInformation(this);
        }
    }
}
