/*
 * Creates Elasticsearch bucket orders for a terms aggregation from sort descriptions: one order
 * per sorted metric, keyed by its alias, and a compound order that may also insert ordering by the
 * bucket term itself. Ascending is chosen only for SortType ASC, and any other sort type gives
 * descending.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.LinkedList;
import java.util.List;

import org.elasticsearch.search.aggregations.bucket.terms.Terms;

class ESBucketTermOrderProducer {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  Terms.Order createOrder(final AggregateField aggregateField, final SortDescription sortDescription) {
    return Terms.Order.aggregation(aggregateField.getAlias(), isAsc(sortDescription));
  }

  Terms.Order createCompoundOrder(final List<Terms.Order> termOrders, final GroupField groupField, final SearchContent content) {

    final List<AggregateField> aggregateFields = content.getAggregateFields();
    // A copy, so inserting the term order leaves the caller's list unchanged.
    final List<Terms.Order> orders = new LinkedList<>(termOrders);

    if (groupField.getSortDescription().isPresent()) {
      insertGroupFieldOrder(groupField.getSortDescription().get(), aggregateFields, orders);
    }
    
    return Terms.Order.compound(orders);
  }

  private void insertGroupFieldOrder(SortDescription groupFieldSortDescription, List<AggregateField> aggregateFields, List<Terms.Order> orders) {
    int index = findInsertionIndexForGroupFieldSorting(orders, aggregateFields, groupFieldSortDescription.getSortOrder());
    orders.add(index, Terms.Order.term(isAsc(groupFieldSortDescription)));
  }

  /**
   * Walks the aggregate fields, passing those whose sort order is below the group's: with a group
   * sort order of 2 and fields sorted 1 and 3, the walk passes index 0 and stops at 1, so the term
   * order goes between them; an unsorted field or an equal sort order stops the walk, so a tie
   * puts the term first.
   */
  private int findInsertionIndexForGroupFieldSorting(final List<Terms.Order> orders, final List<AggregateField> aggregateFields, final int termSortOrder) {
    int index = 0;

    for (int i = 0; i < orders.size();) {
      if (!aggregateFields.get(i).getSortDescription().isPresent() || termSortOrder <= aggregateFields.get(i).getSortDescription().get().getSortOrder()) {
        break;
      }
      index = ++i;
    }
    return index;
  }

  private boolean isAsc(final SortDescription desc) {
    return desc.getSortType() == SortType.ASC;
  }

}
