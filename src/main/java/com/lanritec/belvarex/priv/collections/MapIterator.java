/*
 * Iterator that adds getKey, getValue and setValue beside next, so a caller can read and replace
 * map entries while walking them. hasNext, next and remove are redeclared with Iterator's
 * signatures.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

public abstract interface MapIterator
extends Iterator
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: MapIterator.java 0 2019-10-10 14:59:41Z - $");

  public abstract boolean hasNext();

  public abstract Object next();

  public abstract Object getKey();

  public abstract Object getValue();

  public abstract void remove();

  public abstract Object setValue(Object aValue);
}
