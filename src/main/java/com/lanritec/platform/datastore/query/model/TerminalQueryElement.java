/*
 * Holds the first step of a query chain: a class name and the association names joined to it, with
 * no source element. Visitors reach it through accept, and it is compared by value.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.List;
import java.util.Objects;

/**
 * The start of a query: the class whose records are read, with the associations joined to it.
 * It has no source element.
 */
public class TerminalQueryElement extends AbstractQueryElement {
    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    private final String className;
    private final List<String> associations;

    public TerminalQueryElement(String aClassName, List<String> aAssociations) {
        // Passes null as the source, unlike the list and summary elements, which require one.
        super(null);
        // The class name is required. The association list is copied, and a null list throws.
        className = Objects.requireNonNull(aClassName);
        associations = ImmutableList.copyOf(aAssociations);
    }

    public String getClassName() {
        return className;
    }

    /**
     * Association names, in the order they were joined.
     */
    public List<String> getAssociations() {
        return associations;
    }

    @Override
    public void accept(QueryElementVisitor aVisitor) {
        aVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        TerminalQueryElement that = (TerminalQueryElement) o;
        // Both the class name and the order of the associations take part in equality.
        return className.equals(that.className) && associations.equals(that.associations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), className, associations);
    }

    @Override
    protected MoreObjects.ToStringHelper createToStringHelper() {
        return super.createToStringHelper()
          .add("className", className)
          .add("associations", associations);
    }
}
