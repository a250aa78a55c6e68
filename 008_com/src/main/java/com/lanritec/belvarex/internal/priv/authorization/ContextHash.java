/*
 * Serializable, mutable holder for a single hash string, which may be null.
 */
package com.lanritec.belvarex.internal.priv.authorization;

import java.io.Serializable;

public class ContextHash implements Serializable
{
  private static final String VERSION = "$Id: ContextHash.java 160687 2015-10-29 08:32:48Z DanielHart $"; //$NON-NLS-1$

  private static final long serialVersionUID = 3964009172463472542L;
  /**
   * Volatile so readers on other threads see the latest set value without locking.
   */
  private volatile String mHash = null; // null is allowed

  public String getHash()
  {
    return mHash;
  }

  public void setHash(String aValue)
  {
    mHash = aValue;
  }

  @Override
  public String toString()
  {
    return mHash;
  }
}
