/*
 * Shares one iterator object through two fields, RESETTABLE_INSTANCE and INSTANCE, typed as
 * ResettableIterator and as plain Iterator. All iteration behaviour is inherited from
 * AbstractEmptyIterator.
 */
package com.lanritec.belvarex.priv.collections.iterators;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.ResettableIterator;

import java.util.Iterator;

public class EmptyIterator
extends AbstractEmptyIterator
implements ResettableIterator
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: EmptyIterator.java 0 2019-10-10 14:59:41Z - $");
  public static final ResettableIterator RESETTABLE_INSTANCE = new EmptyIterator();
  /**
   * Must stay below RESETTABLE_INSTANCE, since static fields initialise in source order and an
   * earlier position would copy null.
   */
  public static final Iterator INSTANCE = RESETTABLE_INSTANCE;

  /**
   * A protected constructor steers callers to the shared instances while still permitting
   * subclasses.
   */
  protected EmptyIterator() {}
}
