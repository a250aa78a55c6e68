package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when there's a fatal problem with the cache
 */
public class CacheException extends DatabaseException
{
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public CacheException(String aProblemDescr, String aActionDescr)
  {
    // The problem description becomes the only insert, and the action description is used as the
    // description.
    super(null, "Database-Cache", new String[]{aProblemDescr}, 30, aActionDescr, (String)null, (String[])null);
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public CacheException(String aProblemDescr)
  {
    // Uses a fixed generic description.
    super(null, "Database-Cache", new String[]{aProblemDescr}, 30, "Encountered a problem with the cache", (String)null, (String[])null);
  }
  
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: CacheException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
  
}
