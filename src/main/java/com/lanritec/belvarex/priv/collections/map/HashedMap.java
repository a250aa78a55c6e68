/*
 * A serializable hashed map whose constructors all pass their settings to AbstractHashedMap. Java
 * serialization is customised: the default fields are written first and the stream then goes to
 * doWriteObject, and reading follows the same order through doReadObject.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * The general purpose hashed map of this package, serializable; the base of the maps that
 * keep their own bookkeeping per entry.
 */
public class HashedMap extends AbstractHashedMap implements Serializable
{
  public static final String VERSION = ModuleVersion.register("$Id: HashedMap.java 0 2019-10-10 14:59:41Z - $");

  /**
   * Fixed so that streams written before a recompile still read back.
   */
  private static final long serialVersionUID = -1788199231038721040L;

  public HashedMap()
  {
    super(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR, DEFAULT_THRESHOLD);
  }

  public HashedMap(int aInitialCapacity)
  {
    super(aInitialCapacity);
  }

  public HashedMap(int aInitialCapacity, float aLoadFactor)
  {
    super(aInitialCapacity, aLoadFactor);
  }

  public HashedMap(Map aMap)
  {
    super(aMap);
  }

  private void writeObject(ObjectOutputStream aOut) throws IOException
  {
    // Default fields go first, so that readObject can restore them before doReadObject reads what
    // doWriteObject wrote.
    aOut.defaultWriteObject();
    doWriteObject(aOut);
  }

  private void readObject(ObjectInputStream aIn) throws IOException, ClassNotFoundException
  {
    aIn.defaultReadObject();
    doReadObject(aIn);
  }
}
