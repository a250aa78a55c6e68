/*
 * Hands out 1-based positions for each alias family, each counter pre-incremented from zero. The
 * grouping follows ESAggregateAliasGenerator, so a number always belongs to the alias name built
 * with it.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.PropertyType;

import java.util.function.Function;

class ESAggregateIndexer implements Function<ESAggregateField, Integer> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Counters belong to this instance; a new indexer restarts every family at 1.
   */
  private final AliasIndex index = new AliasIndex();

  @Override
  public Integer apply(ESAggregateField field) {
    return nextIndex(field);
  }

  public int nextIndex(ESAggregateField field) {
    // A null field has no aggregate type, so it draws from a separate untyped counter.
    if (field == null) {
      return ++index.untyped;
    }

    switch (field.getAggregateType()) {
      case COUNT:
      case COUNTDISTINCT:
        return ++index.count;
      case MAX:
      case MIN:
        return getIndexForMinMax(field.getPropertyType());
      default:
        return ++index.value;
    }
  }

  private int getIndexForMinMax(PropertyType propertyType) {
    switch (propertyType) {
      case DATETIME:
        return ++index.dateTime;
      case DATE:
        return ++index.date;
      case TEXT:
      case PASSWORD:
      case IDENTIFIER:
      case TEXTENCRYPTED:
        return ++index.text;
      case TIMEOFDAY:
        return ++index.timeOfDay;
      case TRUEFALSE:
        return ++index.trueFalse;
      // Other MIN and MAX types share the value counter with SUM, AVG and the other default
      // aggregates, matching the shared pySummaryValue alias.
      default:
        return ++index.value;
    }
  }

  private static class AliasIndex {
    int text;
    int trueFalse;
    int date;
    int dateTime;
    int timeOfDay;
    int count;
    int value;
    int untyped;
  }
}
