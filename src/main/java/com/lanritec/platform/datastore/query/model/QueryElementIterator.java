/*
 * Iterates the source chain of query elements lazily, working out each next element only when the
 * previous one is returned.
 */
package com.lanritec.platform.datastore.query.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks from an element back through the elements it was derived from: the element itself, then
 * its source element, then that one's source, and so on. The walk ends at the first element that
 * has no source, or before the given end element when one is given.
 */
class QueryElementIterator implements Iterator<QueryElement> {

    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    private final QueryElement end;

    private QueryElement next;

    QueryElementIterator(QueryElement aFirst, QueryElement aEnd) {
        end = aEnd;
        // Elements are compared by identity, so an equal copy of the end doesn't stop the walk.
        // When the first element is the end, the iteration is empty.
        next = aFirst == aEnd ? null : aFirst;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public QueryElement next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        QueryElement current = next;
        QueryElement source = current.getSourceElement().orElse(null);
        // With a null end, the walk runs until an element with no source; for example, a list over
        // a terminal gives the list, then the terminal.
        next = source == end ? null : source;
        return current;
    }
}
