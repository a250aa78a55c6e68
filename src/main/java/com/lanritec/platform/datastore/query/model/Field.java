/*
 * Holds a query field's name as a value: equality and hash depend only on that name and the exact
 * class, and toString is built from a helper that subclasses can extend.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A field of a query, named by its property.
 */
public class Field {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    private final String name;

    public Field(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact-class check, a subclass instance never equals a plain Field with
        // the same name, and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Field that = (Field) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return createStringHelper().toString();
    }

    /**
     * Subclasses can override this to add their own properties, and toString shows them.
     */
    protected MoreObjects.ToStringHelper createStringHelper() {
        return MoreObjects.toStringHelper(this)
          .add("name", name);
    }
}
