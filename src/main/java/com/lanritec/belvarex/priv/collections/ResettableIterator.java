/*
 * Iterator with one extra operation, reset, whose effect is left to each implementation;
 * EmptyIterator is one of them.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

public abstract interface ResettableIterator
extends Iterator
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: ResettableIterator.java 0 2019-10-10 14:59:41Z - $");

  public abstract void reset();
}
