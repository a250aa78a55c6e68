/*
 * Exposes two raw Maps of request data and takes in a reason string and, one call at a time, the
 * names of parameters marked as covered.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface IURLAccessContext {
  
  public static final String VERSION = ModuleVersion.register("$Id: IURLAccessContext.java 94166 2014-06-17 19:03:24Z SamRivers $");
  
  public Map getQueryData();
  public Map getAdditionalParameters();
  
  public void setReason(String reason);
  
  public void parameterCovered(String parameter);
}
