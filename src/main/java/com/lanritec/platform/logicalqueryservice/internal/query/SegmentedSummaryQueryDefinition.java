/*
 * Summary kind of the segmented definition: withSegment keeps the summary kind when the normalizer
 * rebuilds it, and accept calls the visitor's overload for summary definitions.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.util.SegmentedQueryVisitor;

/**
 * The summary query definition the query builders produce.
 */
class SegmentedSummaryQueryDefinition extends AbstractSegmentedQueryDefinition implements SummaryQueryDefinition {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  SegmentedSummaryQueryDefinition(QueryElement segment) {
    super(segment);
  }

  @Override
  SegmentedSummaryQueryDefinition withSegment(QueryElement newSegment) {
    return new SegmentedSummaryQueryDefinition(newSegment);
  }

  @Override
  public void accept(SegmentedQueryVisitor visitor) {
    // Overload resolution on this type picks the visitor method for summary definitions.
    visitor.visit(this);
  }
}
