/*
 * FTSException subtype for a failed search request and parent of FTSSearchQueryParseException, so
 * catching it also catches query parse errors; it forwards message and cause to FTSException.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSSearchRequestFailedException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSSearchRequestFailedException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSSearchRequestFailedException()
  {
  }

  public FTSSearchRequestFailedException(String message)
  {
    super(message);
  }
  
  public FTSSearchRequestFailedException(String message, Throwable e)
  {
    super(message, e);
  }

}
