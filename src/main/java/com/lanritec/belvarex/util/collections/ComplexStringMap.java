package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Map;

/**
 *
 * This version of HashStringMap allows for values which are not of the type String.
 */

public class ComplexStringMap extends HashStringMap
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION  = ModuleVersion.register("$Id: ComplexStringMap.java,v 1.1 2006/05/01 21:04:51 user2 Exp $");

  public ComplexStringMap()
  {
    super();
  }

  public ComplexStringMap(int aInitialCapacity)
  {
    super(aInitialCapacity);
  }

  public ComplexStringMap(Map aMap)
  {
    super(aMap);
  }

  /**
   * Associates the specified value with the specified key in this map.
   *
   * @param   aName   key with which the specified value is to be associated.
   * @param   aValue  value to be associated with the specified key.
   * @return  the value previously mapped to this key.
   * @throws  NullPointerException if the specified <code>name</code> or <code>value</code> is <code>null</code>.
   * @throws  ClassCastException if the specified <code>aName</code> is <strong>not</strong> of type String.
   */
  public Object put(Object aName, Object aValue)
  {
    //throw exception for invalid argument:
    if (! (aName != null && aValue != null))
      throw new NullPointerException();
    // The key must be a String, but the value may be any non-null Object. Both checks run before
    // the cached Strings are cleared, so a rejected put leaves the map and its cache unchanged.
    if (! (aName instanceof String))
      throw new ClassCastException();

    //clear the cached Strings:
    clearCachedStrings();

    //execute the put operation:
    return mContent.put(aName, aValue);
  }
}
