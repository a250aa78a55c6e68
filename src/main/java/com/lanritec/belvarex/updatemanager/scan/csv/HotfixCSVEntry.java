/*
 * Holds one CSV row as a map from column to value, filled from either a property map or a
 * clipboard page by the same first-non-empty rule, and read back per column with an empty string
 * for gaps.
 */
package com.lanritec.belvarex.updatemanager.scan.csv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a scan result CSV file: the value of each column, taken from a map of property
 * values or from a clipboard page. A column whose properties hold no value stays empty.
 */
public class HotfixCSVEntry
{
  /**
   * Keyed by column object; HotfixCSVColumn does not override equals, so lookups need the same
   * column instances that were used when filling.
   */
  private final Map<HotfixCSVColumn, String> mValues = new HashMap<>();

  /**
   * Sets each column's value from the map, keyed by property name.
   */
  public void putAllFromMap(List<HotfixCSVColumn> aColumns, Map<String, String> aValues)
  {
    for (HotfixCSVColumn column : aColumns)
    {
      for (String propertyName : column.getPropertyNames())
      {
        String value = aValues.get(propertyName);
        // Example: properties [a, b] with a empty and b = X give X; with both empty or absent the
        // column is left unset.
        if (value != null && value.length() > 0)
        {
          mValues.put(column, value);
          break;
        }
      }
    }
  }

  /**
   * Sets each column's value from the properties of the page.
   */
  public void putAllFromPage(List<HotfixCSVColumn> aColumns, ClipboardPage aPage)
  {
    for (HotfixCSVColumn column : aColumns)
    {
      for (String propertyName : column.getPropertyNames())
      {
        ClipboardProperty property = aPage.getIfPresent(propertyName);
        // A property absent from the page counts the same as an empty value.
        String value = property == null ? null : property.getStringValue();
        if (value != null && value.length() > 0)
        {
          mValues.put(column, value);
          break;
        }
      }
    }
  }

  /**
   * The value of the column in this row, the empty string when it has none.
   */
  public String getValue(HotfixCSVColumn aColumn)
  {
    String value = mValues.get(aColumn);
    return value == null ? "" : value;
  }
}
