/*
 * Slice kind of the segmented definition: withSegment keeps the slice kind when the normalizer
 * rebuilds it, and accept calls the visitor's overload for slice definitions.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.SliceQueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.util.SegmentedQueryVisitor;

/**
 * The slice query definition the query builders produce.
 */
class SegmentedSliceQueryDefinition extends AbstractSegmentedQueryDefinition implements SliceQueryDefinition {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  SegmentedSliceQueryDefinition(QueryElement segment) {
    super(segment);
  }

  @Override
  SegmentedSliceQueryDefinition withSegment(QueryElement newSegment) {
    return new SegmentedSliceQueryDefinition(newSegment);
  }

  @Override
  public void accept(SegmentedQueryVisitor visitor) {
    // Overload resolution on this type picks the visitor method for slice definitions.
    visitor.visit(this);
  }
}
