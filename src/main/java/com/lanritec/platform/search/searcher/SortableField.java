/*
 * Lets a field report its sort description, if it has one.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.platform.datastore.query.model.SortDescription;

import java.util.Optional;

public interface SortableField {
    Optional<SortDescription> getSortDescription();
}
