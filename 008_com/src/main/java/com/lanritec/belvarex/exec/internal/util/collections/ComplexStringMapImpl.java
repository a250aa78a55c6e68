package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Map;

public class ComplexStringMapImpl
    extends HashStringMap
    implements ComplexStringMap
{

  private static final String VERSION = ModuleVersion.register("$Id: ComplexStringMapImpl.java 596 2009-10-05 15:57:42Z devuser $");

  public ComplexStringMapImpl()
  {
    super();
  }

  /**
   * The capacity is given as aInitialCapacity.
   * 
   * @param aInitialCapacity
   *          Specifies the initial capacity.
   */
  public ComplexStringMapImpl(int aInitialCapacity)
  {
    super(aInitialCapacity);
  }

/** Copy constructor */
  public ComplexStringMapImpl(Map aMap)
  {
    super(aMap);
  }

  /**
   * Maps the specified aName and aValue together into the Map.
   * 
   * @param aName
   *          Name of the key; must be a String.
   * @param aValue
   *          Value to map to this key.
   */
  public Object put(Object aName, Object aValue)
  {
    // Null names and null values are both rejected before anything else, so the map never holds a
    // null key or a null value.
    if ((aName == null) || (aValue == null))
      throw new NullPointerException();
    // Only String keys are accepted; any other key type fails here, before the map changes.
    if (! (aName instanceof String))
      throw new ClassCastException();

    // Cached strings are cleared before the content changes, so none of them can reflect the old
    // mapping.
    clearCachedStrings();

    return mContent.put(aName, aValue);
  }

}
