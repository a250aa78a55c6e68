package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Runtime exception thrown when there's a fatal problem with the cache
 */
public class CacheRuntimeException extends PRRuntimeError
{
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public CacheRuntimeException(String aMsg)
  {
    super(aMsg);
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public CacheRuntimeException(String aMsg, Throwable aCause)
  {
    // The message comes first and the cause second, which is the reverse of the
    // DatabaseException-style constructors.
    super(aMsg, aCause);
  }
  
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: CacheRuntimeException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;

}
