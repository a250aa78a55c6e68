/*
 * Serializable counter holding one long; incrementAndGet adds one in place and returns the same
 * object rather than a copy, and getSequence reads the current value.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

class MessageSequence implements Serializable
{
  public static final String    VERSION             = ModuleVersion.register("$Id: MessageSequence.java 0 2019-10-10 14:58:58Z - $");

  private static final long     serialVersionUID    = -6255550429758811024L;
  
  private long mSequence = 0L;
  
  /**
   * @param aSequence - initial sequence number
   */
  MessageSequence(long aSequence)
  {
    mSequence = aSequence;
  }
  
  MessageSequence incrementAndGet()
  {
    mSequence++;
    return this;
  }

  long getSequence()
  {
    return mSequence;
  }
}
