/*
 * List kind of the segmented definition: withSegment keeps the list kind when the normalizer
 * rebuilds it, and accept calls the visitor's overload for list definitions.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.util.SegmentedQueryVisitor;

/**
 * The list query definition the query builders produce.
 */
class SegmentedListQueryDefinition extends AbstractSegmentedQueryDefinition implements ListQueryDefinition {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  SegmentedListQueryDefinition(QueryElement segment) {
    super(segment);
  }

  @Override
  SegmentedListQueryDefinition withSegment(QueryElement newSegment) {
    return new SegmentedListQueryDefinition(newSegment);
  }

  @Override
  public void accept(SegmentedQueryVisitor visitor) {
    // Overload resolution on this type picks the visitor method for list definitions.
    visitor.visit(this);
  }
}
