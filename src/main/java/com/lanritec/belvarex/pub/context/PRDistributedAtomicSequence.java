/*
 * Declares named long sequences shared across the cluster: callers check that one exists by name,
 * start it at an initial value, and draw IDs by a given increment.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

@Deprecated
public interface PRDistributedAtomicSequence 
{
  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedAtomicSequence.java 0 2019-10-10 14:59:53Z - $");
  
  public boolean isAtomicSequenceExist(String aName);
  
  public void startAtomicSequence(String aName, long aInitialValue);
  
  public long getAtomicSequenceID(String aName, long increment);
  
}
