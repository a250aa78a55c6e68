/*
 * Base of the list, summary and slice query definitions. Each holds one segment, and the
 * normalizer rebuilds a definition of the same kind around a processed segment through
 * withSegment.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;

import java.util.Objects;

/**
 * A query definition made of its segment: the outermost query element, whose source elements
 * lead back to the class the query reads. Two definitions of the same kind with equal segments
 * are equal.
 */
abstract class AbstractSegmentedQueryDefinition implements SegmentedQueryDefinition {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final QueryElement segment;

  AbstractSegmentedQueryDefinition(QueryElement segment) {
    // A null segment fails at construction, so getSegment, equals and hashCode never see null.
    this.segment = Objects.requireNonNull(segment);
  }

  @Override
  public QueryElement getSegment() {
    return segment;
  }

  /**
   * A definition of the same kind over the given segment.
   */
  abstract AbstractSegmentedQueryDefinition withSegment(QueryElement newSegment);

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof keeps a list definition and a summary
    // definition over the same segment unequal.
    if (o == null || getClass() != o.getClass()) return false;
    return segment.equals(((AbstractSegmentedQueryDefinition) o).segment);
  }

  @Override
  public int hashCode() {
    // The class name goes into the hash so that it agrees with equals, which also compares kinds.
    return Objects.hash(getClass().getName(), segment);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("segment", segment).toString();
  }
}
