/*
 * Builds a cardinality (distinct count) aggregation named by the field's alias after validateInput
 * checks the field; as with the value count, a field name of "*" targets pxObjClass instead.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;

class ESCountDistinctAggregation extends AbstractESAggregation {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Function<String, CardinalityAggregationBuilder> factory;

  ESCountDistinctAggregation() {
    this(AggregationBuilders::cardinality);
  }

  private ESCountDistinctAggregation(final Function<String, CardinalityAggregationBuilder> factory) {
    this.factory = factory;
  }

  @Override
  public CardinalityAggregationBuilder apply(Field field) {
    this.validateInput(field);
    String fieldName =  "*".equals(field.getName()) ? "pxObjClass" : field.getName();
    return factory.apply(field.getAlias()).field(fieldName);
  }
}
