/*
 * Base for distributed maps that stores the map name, the one value class the map accepts and a
 * maximum object size, and checks entries before use: validateEntry runs the key check, then the
 * value check. Keys must be non-null and of a class whose name is in a supported set that holds
 * only String here. Values must be non-null instances of the value class. Null input raises
 * NullPointerException, and a wrong class raises IllegalArgumentException.
 */
package com.lanritec.platform.datagrid.map;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Base abstract class for DistributedMap implementations
 *
 * @param <K>
 * @param <V>
 */
public abstract class AbstractDistributedMap<K extends Serializable, V extends Serializable> implements DistributedMap<K, V>
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractDistributedMap.java 203443 2016-07-14 09:34:06Z jdoe $");

  private static final String NULL_KEY_IS_NOT_ALLOWED = "Null key is not allowed!";

  private static final String NULL_VALUE_IS_NOT_ALLOWED = "Null value is not allowed!";

  private final String mapName;

  private final Class<?> objectClass;

  private final int maxObjectSize;

  /**
   * Matched by exact class name, so a subclass of a listed class is refused; the set is filled
   * only in the constructor.
   */
  private final Set<String> gSupportedKeyClasses;

  public AbstractDistributedMap(String mapName, Class<?> objectClass, int maxObjectSize)
  {
    this.mapName = mapName;
    this.objectClass = objectClass;
    this.maxObjectSize = maxObjectSize;
    this.gSupportedKeyClasses = new HashSet<>();
    this.gSupportedKeyClasses.add(String.class.getName());
  }

  private <T extends Object> boolean canUseObjectOfClassAsKey(Class<T> aKeyClass)
  {
    return gSupportedKeyClasses.contains(aKeyClass.getName());
  }

  public String getMapName()
  {
    return mapName;
  }

  public int getMaxObjectSize()
  {
    return maxObjectSize;
  }

  @VisibleForTesting
  public boolean validateMapEntry(K key, V value)
  {
    validateEntry(key, value);
    return true;
  }

  protected void validateEntry(K key, V value)
  {
    validateKey(key);
    validateValue(value);
  }

  protected void validateKey(Object aKey)
  {
    // The null check runs first, so getClass on the next line is never reached with a null key.
    validateForNullKey(aKey);
    if (!canUseObjectOfClassAsKey(aKey.getClass()))
    {
      throw new IllegalArgumentException("Distributed map not supported for key with class : " + aKey.getClass().getName());
    }
  }

  /**
   * Validates the Key, if key is null throws NullPointerException
   * 
   * @param aKey
   */
  protected void validateForNullKey(Object aKey)
  {
    if (aKey == null)
    {
      throw new NullPointerException(NULL_KEY_IS_NOT_ALLOWED);
    }
  }

  protected void validateValue(Object aValue)
  {
    if (aValue == null)
    {
      throw new NullPointerException(NULL_VALUE_IS_NOT_ALLOWED);
    }
    // isInstance accepts subclasses of the value class, unlike the exact name match used for keys;
    // with objectClass Number, for example, an Integer value passes.
    if (!objectClass.isInstance(aValue))
    {
      throw new IllegalArgumentException(String.format("Distributed map <%s> does not support values with class <%s>.", mapName, aValue.getClass()
          .getName()));
    }
  }

}
