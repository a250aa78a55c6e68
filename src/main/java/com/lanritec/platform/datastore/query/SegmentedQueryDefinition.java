package com.lanritec.platform.datastore.query;

import com.lanritec.platform.datastore.query.util.SegmentedQueryVisitor;

/**
 * Common base type of a query instance which has a well defined condition segment, while restrictions to projection, grouping etc.
 * may vary.
 */
public interface SegmentedQueryDefinition extends QueryDefinition {

    /**
     * @return element representing the query condition segment
     */
    QueryElement getSegment();

    /**
     * Visitor dispatch for segmented queries.
     */
    void accept(SegmentedQueryVisitor visitor);
}
