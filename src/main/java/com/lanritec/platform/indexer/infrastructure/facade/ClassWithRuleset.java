/*
 * Value object pairing a class name with a ruleset name; equals and hashCode both cover the two
 * final fields and accept nulls through Objects, so instances work as set members or map keys.
 */
package com.lanritec.platform.indexer.infrastructure.facade;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Class name and ruleset name
 */
public class ClassWithRuleset {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String className;
    private final String ruleset;

    public ClassWithRuleset(String className, String ruleset) {
        this.className = className;
        this.ruleset = ruleset;
    }

    public String getClassName() {
        return className;
    }

    public String getRuleset() {
        return ruleset;
    }

    @Override
    public String toString() {
        // Joins with a colon, e.g. Work-A and R1 give Work-A:R1; a null field prints as null.
        return className + ":" + ruleset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a ClassWithRuleset.
        if (o == null || getClass() != o.getClass()) return false;
        ClassWithRuleset that = (ClassWithRuleset) o;
        return Objects.equals(className, that.className) &&
            Objects.equals(ruleset, that.ruleset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, ruleset);
    }
}
