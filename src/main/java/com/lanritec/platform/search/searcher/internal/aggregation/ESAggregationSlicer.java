/*
 * Cuts the From/Size window out of already packaged aggregation rows and returns it as an
 * immutable copy.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

class ESAggregationSlicer implements UnaryOperator<List<SearchResult>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final SlicingInfo slice;

  ESAggregationSlicer(final SlicingInfo slice) {
    // A null slice fails here with NullPointerException, at construction rather than in apply.
    this.slice = Objects.requireNonNull(slice);
  }

  @Override
  public List<SearchResult> apply(List<SearchResult> searchResults) {
    return skipSlicing(searchResults) ? ImmutableList.of() : slice(searchResults);
  }

  private boolean skipSlicing(List<SearchResult> searchResults) {
    // A zero size, no rows, or a start at or beyond the end each give an empty list, which also
    // keeps subList from getting an out-of-range start.
    return slice.getSize() == 0 || searchResults.isEmpty() || searchResults.size() <= slice.getFrom();
  }

  private List<SearchResult> slice(List<SearchResult> searchResults) {
    // Size is clipped to the rows left: with 10 rows, from 8 and size 5 this gives min(2, 5) = 2,
    // so rows 8 and 9 are returned.
    final int sliceSize = Math.min(searchResults.size() - slice.getFrom(), slice.getSize());
    return ImmutableList.copyOf(searchResults.subList(slice.getFrom(), slice.getFrom() + sliceSize));
  }

}
