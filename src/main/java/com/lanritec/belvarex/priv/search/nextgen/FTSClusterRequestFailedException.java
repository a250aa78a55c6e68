/*
 * FTSException subtype for a failed cluster request, declared by ClusterAPI.getUsableSpace; it can
 * be built empty, from a message, or from a message and cause, with no severity form.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSClusterRequestFailedException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2015 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSClusterRequestFailedException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSClusterRequestFailedException()
  {
  }

  public FTSClusterRequestFailedException(String message)
  {
    super(message);
  }

  public FTSClusterRequestFailedException(String message, Throwable t)
  {
    super(message, t);
  }


}
