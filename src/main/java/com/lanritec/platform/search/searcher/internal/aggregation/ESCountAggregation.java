/*
 * Builds a value count aggregation named by the field's alias after validateInput checks the
 * field.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCountAggregationBuilder;

class ESCountAggregation extends AbstractESAggregation {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Function<String, ValueCountAggregationBuilder> factory;

  ESCountAggregation() {
    this(AggregationBuilders::count);
  }

  private ESCountAggregation(final Function<String, ValueCountAggregationBuilder> factory) {
    this.factory = factory;
  }


  /**
   * Creates value count aggregation builder
   * @param field to be counted
   */
  @Override
  public ValueCountAggregationBuilder apply(Field field) {
    this.validateInput(field);
    // A name of "*" is replaced with pxObjClass, which becomes the counted field; any other name
    // is used as given.
    String fieldName =  "*".equals(field.getName()) ? "pxObjClass" : field.getName();
    return factory.apply( field.getAlias()).field(fieldName);
  }
}
