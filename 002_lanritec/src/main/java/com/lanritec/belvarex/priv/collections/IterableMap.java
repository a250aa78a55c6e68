/*
 * Extends the raw Map contract with mapIterator, which hands out a MapIterator so callers can walk
 * keys and values together and replace values in place.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public abstract interface IterableMap
extends Map
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: IterableMap.java 0 2019-10-10 14:59:41Z - $");

  public abstract MapIterator mapIterator();
}
