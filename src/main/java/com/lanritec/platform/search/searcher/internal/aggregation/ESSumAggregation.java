/*
 * Builds an Elasticsearch sum aggregation for a search field, after the inherited input check; the
 * aggregation is named by the field's alias and sums over the field's name.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;

/**
 * Converter of Sum aggregate to elastic search Sum aggregation
 */
class ESSumAggregation extends AbstractESAggregation {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final Function<Field, SumAggregationBuilder> factory;

  ESSumAggregation() {
    // Default factory: for alias "total" and name "amount", apply yields
    // sum("total").field("amount").
    this(field -> AggregationBuilders.sum(field.getAlias()));
  }

  private ESSumAggregation(Function<Field, SumAggregationBuilder> factory) {
    this.factory = factory;
  }

  @Override
  public SumAggregationBuilder apply(Field field) {
    validateInput(field);
    return factory.apply(field).field(field.getName());
  }
}
