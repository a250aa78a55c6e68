/*
 * Turns an aggregate field into a summary column alias. The alias family depends on the aggregate
 * type, and for MIN and MAX also on the property type; the number comes from that family's counter
 * in ESAggregateIndexer. Every apply call advances a counter, so COUNT, SUM, COUNT give
 * pySummaryCount(1), pySummaryValue(1), pySummaryCount(2).
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.PropertyType;

import java.util.function.Function;
import java.util.function.Supplier;

class ESAggregateAliasGenerator
  implements Function<ESAggregateField, String>, Supplier<Function<ESAggregateField, Integer>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final Function<ESAggregateField, Integer> indexer = new ESAggregateIndexer();

  @Override
  public String apply(ESAggregateField field) {
    // A null field is rejected here with IllegalArgumentException, so the indexer's null branch is
    // never reached through apply.
    Preconditions.checkArgument(field != null);
    Integer index = indexer.apply(field);

    // These groupings match ESAggregateIndexer, so each alias family is paired with its own
    // counter.
    switch (field.getAggregateType()) {
      case COUNT:
      case COUNTDISTINCT:
        return "pySummaryCount(" + index + ")";
      case MAX:
      case MIN:
        return getColumnAliasForMinMax(field.getPropertyType(), index);
      default:
        return "pySummaryValue(" + index + ")";
    }
  }

  /**
   * Returns the same indexer, so indices drawn through it also advance the counters apply uses.
   */
  @Override
  public Function<ESAggregateField, Integer> get() {
    return indexer;
  }

  /**
   * The property type must be set; a null one makes the enum switch throw NullPointerException.
   */
  private String getColumnAliasForMinMax(PropertyType propertyType, Integer index) {
    switch (propertyType) {
      case DATETIME:
        return "pySummaryDateTime(" + index + ")";
      case DATE:
        return "pySummaryDate(" + index + ")";
      case TEXT:
      case PASSWORD:
      case IDENTIFIER:
      case TEXTENCRYPTED:
        return "pySummaryText(" + index + ")";
      case TIMEOFDAY:
        return "pySummaryTime(" + index + ")";
      case TRUEFALSE:
        return "pySummaryBoolean(" + index + ")";
      default:
        return "pySummaryValue(" + index + ")";
    }
  }
}
