package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The StaleRequestorError is thrown when an attempt is made to use 
 * a Requestor that has been invalidated. 
 *
 */
public class StaleRequestorError extends Error
{
  /**
   * Extends Error, not Exception, so ordinary catch(Exception) blocks do not catch it.
   */
  private static final long serialVersionUID = -4351831800513202149L;

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: StaleRequestorError.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Constructor for StaleRequestorError
   */
  public StaleRequestorError()
  {
      super();
  }

  /**
   * Constructor for StaleRequestorError
   */
  public StaleRequestorError(String aMessage)
  {
      super(aMessage);
  }

}
