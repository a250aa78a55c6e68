/*
 * FTSException subtype for an index request that is still in progress, built empty, from a
 * message, or from a message and cause, all passed straight to FTSException.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSIndexRequestInProgressException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSIndexRequestInProgressException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSIndexRequestInProgressException()
  {
  }

  public FTSIndexRequestInProgressException(String message)
  {
    super(message);
  }

  public FTSIndexRequestInProgressException(String message, Throwable t)
  {
    super(message, t);
  }


}
