package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/** 
  * 
  * Interface for exposing or indexing instances such that they are visible to the system 
 */ 
public interface Exposer
{
  /**
   * The two operations return whether every instance succeeded, and they do not throw.
   */
  static final String VERSION = ModuleVersion.register("$Id: Exposer.java 69724 2013-09-24 19:19:02Z DevFoxtrot $");
  /**
   * Expose all instances in the pega archive
   * @return True if everything went ok, otherwise false
   */  
  public boolean expose();
  /**
   * Reindex all instances in the pega archive
   * @return True if everything went ok, otherwise false
   */  
  public boolean reindex();
  /**
   * Sets the type of reindex to perform
   * @param sReindexType The reindex type (full, fulldiscard, null)
   */
  
  @Deprecated
  public void setReindexType(String sReindexType);
}
