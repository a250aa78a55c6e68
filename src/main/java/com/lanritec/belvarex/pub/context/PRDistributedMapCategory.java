package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* PRDistributedMapCategory class is use as a means to reference existing defined Categories.
* These categories can be config options in top level Distributed Maps, and 
* this class has few common abstract of these Categories which is use by the Presence framework.
* Any implementation of custom Map Category (maps with unique names) can implement this interface
**/
public interface PRDistributedMapCategory 
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedMapCategory.java 0 2019-10-10 14:59:53Z - $");
  
  /**
  *  The eviction policies for Distributed Maps
  */
  public static enum PRDistributedMapEvictionPolicy
  {
    /**
     * Evicts the least recently used entries.
     */
    LRU,
    /**
     * Evicts the least frequently used entries.
     */
    LFU,
    /**
     * Entries are never evicted by policy.
     */
    NONE;
  }
  
  /**
   * Returns the name that maps use to refer to this category.
   */
  public String getCategoryName();
  
  /**
   * Returns the entry lifetime, in seconds.
   */
  public int getTimeToLiveSeconds();
  
  /**
   * Returns which eviction rule applies to maps in this category.
   */
  public PRDistributedMapEvictionPolicy getEvictionPolicy();
  
  /**
   * Reports whether maps in this category keep a near cache.
   */
  public boolean isNearCacheEnabled();
  
}
