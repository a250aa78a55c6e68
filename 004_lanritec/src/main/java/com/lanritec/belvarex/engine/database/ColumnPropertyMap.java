/*
 * Translates database column names into property names for one class using its own copy of a
 * column-to-property map. A null map marks the mapping as trivial, so each column name is returned
 * as the property name. merge builds a new instance with extra entries laid over the copy and
 * leaves the receiver unchanged.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ColumnPropertyMap
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: ColumnPropertyMap.java,v 1.8 2007/02/22 15:53:52 jdoe Exp $");
  
  // Upper-case form of the stream property name, matched as a column name when it is not mapped
  private static final String UPPER_CASE_STREAM_NAME = StringUtils.toUpperCase(null,"pzPVStream"); //NON-NLS-1

  private final String mClassName;
  private final Map mMap;
  
  ColumnPropertyMap ( String aClassName, Map aMap )
  {
    this.mClassName = aClassName;
    if (aMap == null)
      this.mMap = null;
    else
      this.mMap = new HashMap( aMap );
  }
      
  /**
   * When a map is present an unmapped column yields null, except that the upper-case stream column
   * still resolves to "pzPVStream".
   */
  String get ( String aColumnName )
  {
    if (this.mMap == null)
      return aColumnName;

    String propertyName = (String) this.mMap.get(aColumnName);
    if (propertyName == null && aColumnName.equals(UPPER_CASE_STREAM_NAME))
      return "pzPVStream";
    return propertyName;
  }  
  
  boolean isTrivial()
  {
    return this.mMap == null;
  }
  
  /**
   * A trivial map stays trivial. Otherwise entries of aPropertyMap replace any existing entries
   * for the same columns.
   */
  ColumnPropertyMap merge ( Map aPropertyMap )
  {
    if (this.mMap == null) return this;    
    Map newMap = new HashMap(this.mMap);
    newMap.putAll(aPropertyMap);
    return new ColumnPropertyMap(mClassName, newMap);
  }
  
  Collection getMappings()
  {
    return mMap==null ? null : Collections.unmodifiableCollection(mMap.entrySet());
  }

  boolean isColumnInMap( String aColumnName )
  {
    return mMap.containsKey(aColumnName);
  }
}
