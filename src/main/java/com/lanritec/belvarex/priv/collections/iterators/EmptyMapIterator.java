/*
 * Shares a single instance that serves as both a MapIterator and a ResettableIterator, with all
 * behaviour inherited from AbstractEmptyIterator.
 */
package com.lanritec.belvarex.priv.collections.iterators;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.MapIterator;
import com.lanritec.belvarex.priv.collections.ResettableIterator;

public class EmptyMapIterator
extends AbstractEmptyIterator
implements MapIterator, ResettableIterator
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: EmptyMapIterator.java 0 2019-10-10 14:59:41Z - $");
  public static final MapIterator INSTANCE = new EmptyMapIterator();

  /**
   * A protected constructor keeps outside code on INSTANCE but still allows subclasses.
   */
  protected EmptyMapIterator() {}
}
