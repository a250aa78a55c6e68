/*
 * Event handed to query-item handlers, whose getResult returns the value stored under a given
 * name.
 */
package com.lanritec.belvarex.data.external.access.paas;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface PaaSQueryItemEventAPI
{
  public static final String VERSION = ModuleVersion.register("$Id: PaaSQueryItemEventAPI.java 28680 2012-06-04 11:39:03Z JohnSmith $");

  public Object getResult(String aName);
}
