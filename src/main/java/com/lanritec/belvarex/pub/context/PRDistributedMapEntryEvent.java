package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* The PRDistributedMapEntryEvent class manages this event being triggered on a Map cache entry 
**/
public interface PRDistributedMapEntryEvent<K, V> 
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
  
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedMapEntryEvent.java 0 2019-10-10 14:59:53Z - $");
  
  /**
   * Event type for Distributed Map's Entry changed event. 
   * These are EntryAdded, EntryRemoved, EntryUpdated, EntryEvicted.
   */
  public static enum PRDistributedMapEntryEventType
  {
    /**
     * An entry was added to the map.
     */
    ADDED,
    /**
     * An entry was removed from the map.
     */
    REMOVED,
    /**
     * An existing entry's value changed. getOldValue is meaningful for this type.
     */
    UPDATED,
    /**
     * An entry was evicted under the map's eviction policy.
     */
    EVICTED,
    /**
     * Fallback for an event that matches none of the other types.
     */
    UNKNOWN;
  }

  /**
  * Return the name of this Map cache.
  */
  public String getName();
  
  /**
  * Return the key of this event (which is the key of the Map Cache)
  */
  public K getKey();
  
  /**
  * Return the old value of this update (if it is in Updated event type)
  */
  public V getOldValue();
  
  /**
  * Return the new value of this update (if it is in Updated event type)
  */
  public V getValue();
  
  /**
  * Return the type of event of this event for the Map cache entry.
  */
  public PRDistributedMapEntryEventType getEventType();
  
  /**
   * Return the description of this event that can be use for trouble shooting and logging purposes.
   */
  public String toString();

}
