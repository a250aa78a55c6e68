/*
 * FTSException subtype for a failed index-creation request, built empty, from a message, or from a
 * message and cause, each passed unchanged to the matching FTSException constructor.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSCreateIndexRequestException extends FTSException
{
	
	static final public String COPYRIGHT = "Copyright (c) 2017 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSCreateIndexRequestException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSCreateIndexRequestException()
  {
  }

  public FTSCreateIndexRequestException(String message)
  {
    super(message);
  }

  public FTSCreateIndexRequestException(String message, Throwable t)
  {
    super(message, t);
  }

}
