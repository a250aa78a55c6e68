/*
 * Base for query model elements, each of which links to an optional source element, forming a
 * chain. Equality, hashing and toString all derive from that link, and subclasses extend
 * createToStringHelper to add their own fields. Iteration is handed to QueryElementIterator,
 * starting from this element.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

public abstract class AbstractQueryElement implements QueryElement {

    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    /**
     * May be null; getSourceElement wraps it in an Optional instead of exposing null.
     */
    protected final QueryElement sourceElement;

    protected AbstractQueryElement(QueryElement aSourceElement) {
        sourceElement = aSourceElement;
    }

    @Override
    public Iterator<QueryElement> iterator() {
        return new QueryElementIterator(this, null);
    }

    public Optional<QueryElement> getSourceElement() {
        return Optional.ofNullable(sourceElement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps two different subclasses unequal
        // even when they share a source element.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractQueryElement that = (AbstractQueryElement) o;
        return Objects.equals(sourceElement, that.sourceElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceElement);
    }

    @Override
    public String toString() {
        return createToStringHelper()
          .add("sourceElement", sourceElement)
          .toString();
    }

    protected MoreObjects.ToStringHelper createToStringHelper() {
        // omitNullValues keeps a null sourceElement out of the output.
        return MoreObjects.toStringHelper(this)
          .omitNullValues();
    }
}
