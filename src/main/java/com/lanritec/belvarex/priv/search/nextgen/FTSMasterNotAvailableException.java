/*
 * FTSException subtype for an unavailable master; besides the empty, message and
 * message-plus-cause forms, it accepts a severity together with the message.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSMasterNotAvailableException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSMasterNotAvailableException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSMasterNotAvailableException()
  {
  }

  public FTSMasterNotAvailableException(String message)
  {
    super(message);
  }

  /**
   * Uses FTSException's severity constructor, so PRRuntimeException receives null as its third
   * argument.
   */
  public FTSMasterNotAvailableException(int severity, String message)
  {
    super(severity, message);
  }

  public FTSMasterNotAvailableException(String message, Throwable t)
  {
    super(message, t);
  }


}
