/*
 * FTSException subtype for a search request that could not be resolved; unlike
 * FTSSearchRequestFailedException, it does not cover query parse errors, since the parse exception
 * extends the other class.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSSearchRequestResolveException extends FTSException
{
	static final public String COPYRIGHT = "Copyright (c) 2017 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSSearchRequestResolveException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSSearchRequestResolveException()
  {
  }

  public FTSSearchRequestResolveException(String message)
  {
    super(message);
  }
  
  public FTSSearchRequestResolveException(String message, Throwable e)
  {
    super(message, e);
  }

}
