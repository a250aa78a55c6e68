package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Walks a queue of ClipboardPage items. Start with first, then call next.
 */
public interface PRQueueIterator
{
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRQueueIterator.java 0 2019-10-10 14:59:54Z - $");
  /**
  * Return the first ClipboardPage in the queue
  */
  public ClipboardPage first();
  /**
  * Return the first ClipboardPage in the queue
  */
  public ClipboardPage first(boolean readOnly);
  /**
  * Return the next ClipboardPage in the queue
  @return the next ClipboardPage in the queue
  */
  public ClipboardPage next(boolean readOnly);
  /**
  * Return the next ClipboardPage in the queue
  @return the next ClipboardPage in the queue
  */
  public Object next();
}
