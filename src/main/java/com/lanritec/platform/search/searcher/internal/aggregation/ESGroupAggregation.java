/*
 * Builds the terms aggregation for one group field. Nested grouping is built from the inside out.
 * The innermost level is made with the size-only constructor, and each outer level receives the
 * builder of the level below it, which it adds as a sub-aggregation of every bucket.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.searcher.GroupField;

import java.util.function.Function;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * One level of grouping: a terms aggregation named by the group field's alias, with a bucket for
 * each value of the field (up to the size) holding the level below, if any. A sorted group field
 * orders its buckets by value.
 */
class ESGroupAggregation implements Function<GroupField, TermsAggregationBuilder> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * null for the innermost level.
   */
  private final TermsAggregationBuilder subGroup;

  /**
   * The largest number of buckets, that is distinct field values, this level returns.
   */
  private final int size;

  /**
   * The innermost level.
   */
  ESGroupAggregation(final int size) {
    this(null, size);
  }

  /**
   * A level that holds the given level in each of its buckets.
   */
  ESGroupAggregation(final TermsAggregationBuilder subGroup, final int size) {
    this.subGroup = subGroup;
    this.size = size;
  }

  @Override
  public TermsAggregationBuilder apply(final GroupField field) {
    // A null field fails at once with an IllegalArgumentException.
    Preconditions.checkArgument(field != null);
    // The alias names the aggregation, so the result buckets are found under it; the field name
    // picks the index field.
    final TermsAggregationBuilder group = AggregationBuilders.terms(field.getAlias()).field(field.getName()).size(size);
    if (null != subGroup) {
      group.subAggregation(subGroup);
      // Terms.Order.term(true) orders the buckets by value ascending, and false orders them
      // descending; a field without a sort description keeps the default order.
      field.getSortDescription().ifPresent(sort -> group.order(Terms.Order.term(sort.getSortType() == SortType.ASC)));
    }
    return group;
  }
}
