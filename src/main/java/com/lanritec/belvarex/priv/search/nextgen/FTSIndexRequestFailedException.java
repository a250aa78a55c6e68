/*
 * FTSException subtype for a failed index request; its three constructors take nothing, a message,
 * or a message and cause and forward them unchanged to FTSException.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSIndexRequestFailedException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSIndexRequestFailedException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSIndexRequestFailedException()
  {
  }

  public FTSIndexRequestFailedException(String message)
  {
    super(message);
  }

  public FTSIndexRequestFailedException(String message, Throwable t)
  {
    super(message, t);
  }


}
