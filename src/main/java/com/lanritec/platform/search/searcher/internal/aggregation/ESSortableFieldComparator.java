/*
 * Compares two fields by their optional sort description so that a sorted list runs from the least
 * to the most significant sort.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.search.searcher.SortableField;

import java.util.Comparator;
import java.util.Optional;

/**
 * Orders fields from the least to the most significant for sorting: fields without a sort come
 * first, then sorted fields from the highest sort order down to the lowest (sort order 1 is the
 * primary sort, so it comes last).
 */
class ESSortableFieldComparator implements Comparator<SortableField> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public int compare(final SortableField first, final SortableField second) {
    final Optional<SortDescription> firstSort = first.getSortDescription();
    final Optional<SortDescription> secondSort = second.getSortDescription();
    if (!firstSort.isPresent() || !secondSort.isPresent()) {
      // Boolean.compare orders false before true, so a field without a sort precedes one with a
      // sort, and two unsorted fields compare as equal.
      return Boolean.compare(firstSort.isPresent(), secondSort.isPresent());
    }
    // The arguments are swapped to give descending order. For sort orders 1 and 3, comparing the
    // first with the second gives Integer.compare(3, 1) = 1, so order 1 comes after 3.
    return Integer.compare(secondSort.get().getSortOrder(), firstSort.get().getSortOrder());
  }
}
