package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;

/**
 * Compare two items (series, dimen or cateogry) by the order in which they were found
 * @see {@link Comparator}
 */
public class FoundOrderComparator
  implements Comparator <ItemOutput>
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(ItemOutput item1, ItemOutput item2) {
    // Subtraction is fine here since orders are small non-negative counters or -1.
    return item1.getOrder() - item2.getOrder();
  }
}
