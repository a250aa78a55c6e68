/*
 * Restricts HashStringMap so that put stores only non-null String names with non-null values,
 * raising an exception for anything else instead of storing it.
 */
package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Map;

/**
 * Subclass of HashStringMap to disallow someone from setting arbitrary objects in there
 * ... exceptions are raised.
 */
public class ComplexStringMapImpl extends HashStringMap implements ComplexStringMap
{
  public ComplexStringMapImpl()
  {
     super();
  }

  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ComplexStringMapImpl.java 0 2019-10-10 14:59:03Z - $");

  public ComplexStringMapImpl(int aInitialCapacity)
  {
    super(aInitialCapacity);
  }

  public ComplexStringMapImpl(Map aMap)
  {
    super(aMap);
  }

  public Object put( Object aName, Object aValue )
  {
    // Both checks run before clearCachedStrings, so a rejected call reaches neither it nor
    // mContent; the return value is whatever mContent.put returns.
    if ((aName == null) || (aValue == null))
      throw new NullPointerException();
    if (!(aName instanceof String))
      throw new ClassCastException();

    clearCachedStrings();
    return mContent.put( aName, aValue );
  }

}
