/*
 * Base for the metric transforms that turn a Field into an Elasticsearch aggregation builder;
 * validateInput throws IllegalArgumentException for a null field or a blank alias or name before
 * any builder is made.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.Field;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

abstract class AbstractESAggregation implements Function<Field, AbstractAggregationBuilder> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected void validateInput(final Field field) {
    Preconditions.checkArgument(field != null);
    Preconditions.checkArgument(StringUtils.isNotBlank(field.getAlias()));
    Preconditions.checkArgument(StringUtils.isNotBlank(field.getName()));
  }
}
