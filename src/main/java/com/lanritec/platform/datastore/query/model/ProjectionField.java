/*
 * A select-list entry: a Field name plus an alias, which doubles as its label, and an optional
 * sort description. Every constructor except the name-and-alias one chains to the three-argument
 * form; that one sets sorting to null.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents an entry in the projection of a select clause
 */
public class ProjectionField extends Field {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    private final String alias;

    private final SortDescription sorting;

    /**
     * Uses the name as the alias, so getLabel returns the name.
     */
    public ProjectionField(String aName, SortDescription aSort) {
        this(aName, aName, aSort);
    }

    /**
     * For example, ("amount", "amt", 1, DESC) wraps order 1 and DESC into a new SortDescription.
     */
    public ProjectionField(String aName, String aAlias, int aOrder, SortType aSortType) {
        this(aName, aAlias, new SortDescription(aOrder, aSortType));
    }

    public ProjectionField(String aName, String aAlias, SortDescription aSort) {
        super(aName);
        alias = aAlias;
        sorting = aSort;
    }

    public ProjectionField(String aName, String aAlias) {
        super(aName);
        alias = aAlias;
        sorting = null;
    }

    public String getAlias() {
        return alias;
    }

    public String getLabel() {
        return getAlias();
    }

    public Optional<SortDescription> getSortDescription() {
        return Optional.ofNullable(sorting);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectionField that = (ProjectionField) o;
        // The alias is compared through getLabel and sorting through Optionals, which match when
        // both are empty or both wrap equal descriptions.
        return Objects.equals(getName(), that.getName()) &&
          Objects.equals(getLabel(), that.getLabel()) &&
          Objects.equals(getSortDescription(), that.getSortDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getLabel(), sorting);
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper()
          .add("alias/label", alias)
          .add("sorting", sorting);
    }
}
