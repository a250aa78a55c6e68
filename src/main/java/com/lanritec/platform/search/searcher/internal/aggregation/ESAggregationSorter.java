/*
 * Produces the orders in which the generator builds group levels and metric sub-aggregations,
 * sorting copies with ESSortableFieldComparator so the search content's own lists stay untouched.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.Collections;
import java.util.List;

class ESAggregationSorter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  List<GroupField> orderGroupFields(final SearchContent searchContent) {
    // Group fields are reversed before the stable sort, so fields the comparator ties end up in
    // reverse input order.
    final List<GroupField> orderedGrouping = Lists.newArrayList(Lists.reverse(searchContent.getGroupFields()));
    orderedGrouping.sort(new ESSortableFieldComparator());
    return orderedGrouping;
    
  }
  
  List<AggregateField> orderAggregationFields(final SearchContent content) {
    final List<AggregateField> aggregations = Lists.newArrayList(content.getAggregateFields());
    // Metrics use the comparator reversed, and ties keep their input order.
    aggregations.sort(Collections.reverseOrder(new ESSortableFieldComparator()));
    return aggregations;
  }

}
