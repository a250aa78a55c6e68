package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents a parsing error of the search query syntax, either unsupported syntax or malformed query.
 * 
 */
public class FTSSearchQueryParseException extends FTSSearchRequestFailedException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSSearchQueryParseException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSSearchQueryParseException()
  {
  }

  public FTSSearchQueryParseException(String message)
  {
    super(message);
  }
  
  public FTSSearchQueryParseException(String message, Throwable e)
  {
    super(message, e);
  }

}
