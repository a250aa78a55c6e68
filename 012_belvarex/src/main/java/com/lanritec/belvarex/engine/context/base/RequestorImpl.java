package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class RequestorImpl extends RequestorTrace
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Sample Software Ltd.";
  /**
   * The registration call runs once, during static initialization of this class.
   */
  public static final String VERSION =
    ModuleVersion.register("$Id: RequestorImpl.java,v 1.4 2006/04/26 21:10:52 rroe Exp $");
  private static final LogHelper oLog = new LogHelper(RequestorImpl.class);
}
