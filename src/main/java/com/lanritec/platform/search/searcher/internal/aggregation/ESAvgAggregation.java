/*
 * Builds an average aggregation named by the field's alias over the field's name, after
 * validateInput has rejected a null field or a blank alias or name.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.avg.AvgAggregationBuilder;

class ESAvgAggregation extends AbstractESAggregation {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Function<Field, AvgAggregationBuilder> factory;

  ESAvgAggregation() {
    this(field -> AggregationBuilders.avg(field.getAlias()));
  }

  /**
   * Takes the builder factory directly so tests can supply their own; the default constructor's
   * factory names the builder by alias.
   */
  @VisibleForTesting
  ESAvgAggregation(final Function<Field, AvgAggregationBuilder> factory) {
    this.factory = factory;
  }

  @Override
  public AvgAggregationBuilder apply(final Field field) {
    validateInput(field);
    return factory.apply(field).field(field.getName());
  }
}
