package com.lanritec.platform.datastore.query;

import java.util.Optional;

/**
 * Represents a query element (for example the query itself, a query condition, a projection)
 */
public interface QueryElement extends Iterable<QueryElement> {

    /**
     * Returns the element this one was derived from, if any.
     */
    Optional<QueryElement> getSourceElement();

    /**
     * Visitor dispatch; each element calls the visit overload for its own type.
     */
    void accept(QueryElementVisitor visitor);
}
