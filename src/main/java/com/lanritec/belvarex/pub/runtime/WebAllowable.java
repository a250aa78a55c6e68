/*
 * Adds to GeneratedJava one yes-or-no query, isAllowedInWeb, which each implementer answers for
 * itself; the interface keeps no state.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface WebAllowable
  extends GeneratedJava
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: WebAllowable.java 0 2019-10-10 14:59:56Z - $");
  
  public abstract boolean isAllowedInWeb();
}
