/*
 * Receives change events from a PRDistributedMap after addEntryListener registers it, with one
 * callback for each of added, removed, updated and evicted; the event's UNKNOWN type has no
 * callback of its own.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.EventListener;

public interface PRDistributedMapEntryListener<K, V> extends EventListener
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedMapEntryListener.java 0 2019-10-10 14:59:53Z - $");

  void entryAdded(PRDistributedMapEntryEvent<K, V> event);

  void entryRemoved(PRDistributedMapEntryEvent<K, V> event);

  void entryUpdated(PRDistributedMapEntryEvent<K, V> event);

  void entryEvicted(PRDistributedMapEntryEvent<K, V> event);
}
