package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;
import java.util.Date;

/**
 * Compare two items (series, dimen or cateogry) that contain a string representation
 * @see {@link Comparator}
 */
public class NaturalOrderComparator
  implements Comparator <ItemOutput>
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  @SuppressWarnings("unchecked")
  public int compare(ItemOutput item1, ItemOutput item2) {
    String str1 = (item1.getText() == null ? "" : item1.getText()); //$NON-NLS-1$
    String str2 = (item2.getText() == null ? "" : item2.getText()); //$NON-NLS-1$
    if (str1.isEmpty() && str2.isEmpty())
      return 0;
    if (str1.isEmpty())
      return 1; // str1 is blank, so goes to the end
    if (str2.isEmpty())
      return -1; // str2 is blank, so goes to the end
    if (item1.getObject() instanceof Boolean && !(item2.getObject() instanceof Boolean))
      return -1;
    if (!(item1.getObject() instanceof Boolean) && item2.getObject() instanceof Boolean)
      return 1;
    if (item1.getObject() instanceof Date && !(item2.getObject() instanceof Date))
      return -1;
    if (!(item1.getObject() instanceof Date) && item2.getObject() instanceof Date)
      return 1;
    if (item1.getObject() instanceof Number && !(item2.getObject() instanceof Number))
      return -1;
    if (!(item1.getObject() instanceof Number) && item2.getObject() instanceof Number)
      return 1;
    // Numbers compare as doubles, so an Integer 2 and a Double 2.0 are equal.
    if (item1.getObject() instanceof Number)
      return Double.valueOf(((Number) item1.getObject()).doubleValue()).compareTo(((Number) item2.getObject()).doubleValue());
    else if (item1.getObject() == null || item2.getObject() == null)
      return str1.compareTo(str2);
    else
      return ((Comparable) item1.getObject()).compareTo(item2.getObject());
  }
}
