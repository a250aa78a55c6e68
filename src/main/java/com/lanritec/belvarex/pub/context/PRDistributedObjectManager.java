package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * This interface is one main entry point to the management of distributed objects in the cluster.
 * Others include PRDistributedAtomicSequence and PRDistributedMessageManager.
 **/
@Deprecated
public interface PRDistributedObjectManager 
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  
  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedObjectManager.java 0 2019-10-10 14:59:53Z - $");
  
  /**
   * Returns the named map, whose values are of aClass and limited to maxObjectSize.
   */
  public abstract <T extends Serializable> PRDistributedMap getDistributedMap(String aName, Class<T> aClass, int maxObjectSize);
  /**
   * Reports whether a map matching the same name, class and size arguments already exists.
   */
  public abstract <T extends Serializable> boolean containsDistributedMap(String aName, Class<T> aClass, int maxObjectSize);
  
}
