/*
 * Last builder on the summary path: the aggregate calls of DefaultListQueryDefinitionBuilder
 * create it with a list element and one aggregate, and build wraps them in a summary element whose
 * source is that list element.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.logicalqueryservice.query.SummaryQueryDefinitionBuilder;

import java.util.Objects;

/**
 * Builds the summary query of one aggregate over the rows of a list query.
 */
class DefaultSummaryQueryDefinitionBuilder implements SummaryQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ListQueryElement listElement;
  private final AggregateField aggregate;

  DefaultSummaryQueryDefinitionBuilder(ListQueryElement listElement, AggregateField aggregate) {
    // Both parts are required at construction, so build never produces a summary without a source
    // list or an aggregate.
    this.listElement = Objects.requireNonNull(listElement);
    this.aggregate = Objects.requireNonNull(aggregate);
  }

  @Override
  public SummaryQueryDefinition build() {
    // The aggregate list always has exactly one entry here.
    return new SegmentedSummaryQueryDefinition(new SummaryQueryElement(listElement, ImmutableList.of(aggregate)));
  }
}
