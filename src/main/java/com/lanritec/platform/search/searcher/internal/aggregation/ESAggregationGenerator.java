/*
 * Turns a search request's aggregate and group fields into the Elasticsearch aggregation builders
 * to send. The sorter first orders the metric fields, and each is mapped by aggregate type to one
 * of six metric transforms held in a shared static table. Without group fields those metric
 * builders are returned side by side. With group fields they all sit under one terms builder made
 * from the first ordered group field, which is then passed through ESGroupAggregation with each
 * further group field in turn. The order producer turns the metric and group sort descriptions
 * into the bucket order of that first terms builder.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.Field;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

class ESAggregationGenerator implements Function<SearchContent, Collection<AbstractAggregationBuilder>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Built once for the class and unmodifiable, so the six transform instances are shared by every
   * generator; a type missing from it fails in toAggregationBuilder.
   */
  private static final Map<AggregateType, Function<Field, AbstractAggregationBuilder>> SUPPORTED_AGGREGATIONS = createAggregationMappings();
  private ESAggregationSorter esAggregationSorter;
  private ESBucketTermOrderProducer esBucketTermOrderProducer;

  ESAggregationGenerator(final ESAggregationSorter esAggregationSorting, final ESBucketTermOrderProducer esBucketTermOrderProducer) {
    this.esAggregationSorter = esAggregationSorting;
    this.esBucketTermOrderProducer = esBucketTermOrderProducer;
  }

  @Override
  public Collection<AbstractAggregationBuilder> apply(final SearchContent content) {
    Preconditions.checkArgument(content != null);
    // Neither aggregate nor group fields means there is nothing to aggregate, so an empty
    // immutable list comes back rather than null.
    if (!hasAggregations(content)) {
      return ImmutableList.of();
    }
    final Optional<TermsAggregationBuilder> grouping = toGrouping(content);
    // With grouping, the metric builders already sit inside the one terms builder, so only it is
    // returned; otherwise the key set of the linked map keeps the sorter's order.
    return grouping.isPresent() ? ImmutableList.of(grouping.get()) : toAggregationBuilders(content).keySet();
  }

  private boolean hasAggregations(final SearchContent content) {
    return !content.getAggregateFields().isEmpty() || !content.getGroupFields().isEmpty();
  }

  private Optional<TermsAggregationBuilder> toGrouping(final SearchContent content) {
    if (content.getGroupFields().isEmpty()) {
      return Optional.empty();
    }
    final Iterator<GroupField> iter = esAggregationSorter.orderGroupFields(content).iterator();
    // The list is a reordered copy of the group fields checked non-empty above, so this first
    // next() cannot fail; this first field is the one that receives the metric sub-aggregations.
    TermsAggregationBuilder group = toLeafGroup(content, iter.next());
    while (iter.hasNext()) {
      // Each later field is applied with the builder built so far, and the result replaces it, so
      // the builder returned comes from the last ordered field; every level gets the slice's
      // absolute size.
      group = new ESGroupAggregation(group, content.getSlicingInfo().getAbsoluteSize()).apply(iter.next());
    }
    return Optional.of(group);
  }

  private TermsAggregationBuilder toLeafGroup(final SearchContent content, final GroupField groupField) {
    final TermsAggregationBuilder group = new ESGroupAggregation(content.getSlicingInfo().getAbsoluteSize()).apply(groupField);
    final List<Terms.Order> termOrders = Lists.newArrayList();
    // Every metric builder is attached as a sub-aggregation, but only fields carrying a sort
    // description add a bucket order, in the sorter's order.
    for (final Map.Entry<AbstractAggregationBuilder, AggregateField> aggregation : toAggregationBuilders(content).entrySet()) {
      final Optional<SortDescription> sorting = aggregation.getValue().getSortDescription();
      sorting.ifPresent(sortingDesc -> termOrders.add(esBucketTermOrderProducer.createOrder(aggregation.getValue(), sortingDesc)));
      group.subAggregation(aggregation.getKey());
    }
    // With no sorted metric the terms builder keeps its default order even if the group field
    // itself is sorted, because the group's own term order is only merged in inside
    // createCompoundOrder.
    if (!termOrders.isEmpty()) {
      group.order(esBucketTermOrderProducer.createCompoundOrder(termOrders, groupField, content));
    }
    return group;
  }

  private Map<AbstractAggregationBuilder, AggregateField> toAggregationBuilders(final SearchContent content) {
    // A linked map keeps the sorter's order and ties each new builder back to its field, so the
    // caller can read that field's sort description.
    final Map<AbstractAggregationBuilder, AggregateField> builders = Maps.newLinkedHashMapWithExpectedSize(content.getAggregateFields().size());
    for (final AggregateField aggregation : esAggregationSorter.orderAggregationFields(content)) {
      builders.put(toAggregationBuilder(aggregation), aggregation);
    }
    return builders;
  }

  private AbstractAggregationBuilder toAggregationBuilder(final AggregateField aggregation) {
    final Optional<Function<Field, AbstractAggregationBuilder>> aggregationTransform = Optional.ofNullable(SUPPORTED_AGGREGATIONS.get(aggregation.getAggregateType()));
    // An aggregate type absent from the table throws IllegalStateException here instead of
    // producing a builder.
    Preconditions.checkState(aggregationTransform.isPresent());
    return aggregationTransform.get().apply(aggregation);
  }

  private static Map<AggregateType, Function<Field, AbstractAggregationBuilder>> createAggregationMappings() {
    final Map<AggregateType, Function<Field, AbstractAggregationBuilder>> mapping = Maps.newEnumMap(AggregateType.class);
    mapping.put(AggregateType.COUNT, new ESCountAggregation());
    mapping.put(AggregateType.COUNTDISTINCT, new ESCountDistinctAggregation());
    mapping.put(AggregateType.MAX, new ESMaxAggregation());
    mapping.put(AggregateType.MIN, new ESMinAggregation());
    mapping.put(AggregateType.AVG, new ESAvgAggregation());
    mapping.put(AggregateType.SUM, new ESSumAggregation());
    return Collections.unmodifiableMap(mapping);
  }

}
