package com.lanritec.belvarex.data.internal.dictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <p>This class describes a column-to-property mapping.</p>
 *
 *
 */
final class ColumnPropertyMap
{
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ColumnPropertyMap.java 98660 2014-07-22 13:34:02Z MorganTeller $");

  /**
   * Upper-cased name of the stream column; an unmapped column with this name is mapped back to pzPVStream.
   */
  private static final String UPPER_CASE_STREAM_NAME   = com.lanritec.belvarex.pub.util.StringUtils.toUpperCase(null, "pzPVStream");
  
  private final String mClassName;
  private final Map    mMap;

  /**
   * <p>Constructs a column-to-property map from the specified map.</p>
   * @param aClassName  the name of the class
   * @param aMap  a map of column names to property names
   */
  ColumnPropertyMap(String aClassName, Map aMap)
  {
    mClassName = aClassName;
    if (aMap == null)
    {
      mMap = null;
    }
    else
    {
      // Copying keeps later changes to the caller's map from changing this mapping; a null map
      // instead marks the mapping as trivial, where every column maps to itself.
      mMap = new HashMap(aMap); // copy of the passed-in map
    }
  }

  /**
   * <p>Returns the mapped column's property name, if this column has been mapped. If this map is trivial,
   * the column name passed-in is returned.</p>
   * @param aColumnName the column's name
   * @return the column's mapped property name, the column name if this map is trivial, or null if the column is not mapped.
   */
  String get(String aColumnName)
  {
    if (mMap == null)
    {
      // A trivial map is an identity map, so the column name is returned unchanged, even for
      // columns no map lists.
      return aColumnName;
    }

    String     propertyName = (String) mMap.get(aColumnName);
    
    // Fallback lookup: an unmapped column whose name equals the upper-cased stream name, as a
    // database may report it, still maps to pzPVStream; any other unmapped column gives null.
    if (propertyName == null && aColumnName.equals(UPPER_CASE_STREAM_NAME))
    {
      return "pzPVStream";
    }
    return propertyName;
  }

  /**
   * <p>Returns true if this map is null (or equivalently, trivial).</p>
   * @return true if this map is trivial, false otherwise
   */
  boolean isTrivial()
  {
    return mMap == null;
  }

  /**
   * Returns a new column-to-property map which contains the additional columns,
   * overriding any existing column mappings. If this map is trivial, this map is returned.
   * @param aPropertyMap additional column-to-property map whose values are added to the new map
   * @return a new column-to-property map from this map plus the additional columns.
   */
  ColumnPropertyMap merge(Map aPropertyMap)
  {
    if (mMap == null)
    {
      // A trivial map stays trivial, so the additions are dropped.
      return this;
    }
    Map newMap = new HashMap(mMap);
    // Entries from aPropertyMap replace existing entries for the same column, and the result is a
    // new object, so this map stays unchanged.
    newMap.putAll(aPropertyMap);
    return new ColumnPropertyMap(mClassName, newMap);
  }

  /**
   * <p>Returns a new column-to-property map which contains the additional columns. Unlike {@link #merge}, this method will not 
   * override existing column mappings to a different property name. If this map is trivial, this map is returned.</p>
   * @param aPropertyMap additional column-to-property map whose column mappings are added to the new map
   * @return a new column-to-property map from this map plus the additional columns.
   */
  ColumnPropertyMap mergeAdditions(Map aPropertyMap)
  {
    if (mMap == null)
    {
      return this;
    }
    Map newMap = new HashMap(mMap);

    Set potentialAdditions = aPropertyMap.keySet();
    for (Object potentialAddition : potentialAdditions)
    {
      String potentialOverride = (String) aPropertyMap.get(potentialAddition);
      String currentValue      = (String) mMap.get(potentialAddition);
      // An addition is taken for a new column, or when it differs from the current property name
      // only in letter case, so the new case wins; a mapping to a different property is kept.
      if (currentValue == null || currentValue.equalsIgnoreCase(potentialOverride))
      {
        newMap.put(potentialAddition, potentialOverride);
      }
    }
    return new ColumnPropertyMap(mClassName, newMap);
  }

  /**
   * <p>Returns a collection of all column name to property name mappings, if there are any.</P>
   * @return an unmodifiable collection of all column to property mappings if there are any (null otherwise)
   */
  Collection getMappings()
  {
    // Callers cannot change the entries through this view, but it reflects the internal map rather
    // than a snapshot.
    return (mMap == null) ? null : Collections.unmodifiableCollection(mMap.entrySet());
  }

  /**
   * <p>Returns true if the column is explicitly mapped in this map.</p>
   * @return true if this map is not trivial and contains the column, false otherwise
   */
  boolean isColumnInMap(String columnName)
  {
    return mMap != null && mMap.containsKey(columnName);
  }

  @Override
  public String toString()
  {
    return (mMap == null) ? "<trivial map>" : mMap.toString();
  }
}
