/*
 * Carries a case-sensitivity flag beside the field name and includes it in equality, hashing and
 * the debug text.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * An operand as it stands in a filter: a selection field that also knows whether the filter
 * compares its values case sensitively.
 */
public class FilterField extends SelectionField {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    private final boolean caseSensitive;

    public FilterField(String aName, boolean aCaseSensitive) {
        super(aName);
        caseSensitive = aCaseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only after super.equals returned true, and a differing flag makes
        // the fields unequal.
        return super.equals(o) && caseSensitive == ((FilterField) o).caseSensitive;
    }

    @Override
    public int hashCode() {
        // Objects.hash adds a different term for true than for false. Two fields with the same
        // name but a different flag therefore always hash differently.
        return Objects.hash(getName(), caseSensitive);
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper()
          .add("caseSensitive", caseSensitive);
    }
}
