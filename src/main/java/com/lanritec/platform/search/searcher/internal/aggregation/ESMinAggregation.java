/*
 * Builds a min aggregation named by the field's alias over the field's name, after validateInput
 * rejects a null field or a blank alias or name with IllegalArgumentException.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;

class ESMinAggregation extends AbstractESAggregation{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Function<Field, MinAggregationBuilder> factory;

  ESMinAggregation() {
    this(field -> AggregationBuilders.min(field.getAlias()));
  }

  private ESMinAggregation(final Function<Field, MinAggregationBuilder> factory) {
    this.factory = factory;
  }

  @Override
  public MinAggregationBuilder apply(Field field) {
    this.validateInput(field);
    // Unlike the count transforms, a "*" name is passed through unchanged.
    return factory.apply(field).field(field.getName());
  }
}
