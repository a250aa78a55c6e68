package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Implementations need a public no-argument constructor, and may declare their own static
 * POOL_DEFAULT_SIZE and POOL_LIMIT_SIZE.
 */
public interface GenericPoolable {
  public static final String VERSION = ModuleVersion.register("$Id: GenericPoolable.java 0 2019-10-10 14:59:45Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";
  
  //      default size and limit for pool -- expected to be "static final int"
  public static final int     POOL_DEFAULT_SIZE = 10;
  public static final int     POOL_LIMIT_SIZE = 20;
  
  //      Note:  default no-arg constructor is required
  
  public void cleanForReuse();
}
