/*
 * FTSException subtype for a failed conflicts check; its constructors forward nothing, a message,
 * or a message and cause to FTSException, so a lower-level error can be kept as the cause.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSConflictsCheckFailedException extends FTSException {
	
	static final public String COPYRIGHT = "Copyright (c) 2017 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSConflictsCheckFailedException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSConflictsCheckFailedException()
  {
  }

  public FTSConflictsCheckFailedException(String message)
  {
    super(message);
  }

  public FTSConflictsCheckFailedException(String message, Throwable t)
  {
    super(message, t);
  }

}
