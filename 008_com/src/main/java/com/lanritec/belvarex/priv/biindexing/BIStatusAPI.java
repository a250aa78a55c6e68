/*
 * Declares per-application BI indexing status calls: look up one entity's status, get the whole
 * app's status object, or clear the status held for an app.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface BIStatusAPI {
  public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id:$");
  
  public abstract EntityStatusInfo getEntityStatus(String appName, String entityName);

  public abstract BIStatusInfoAPI getBIStatusInfo(String appName);

  public abstract void clearBIStatusInfo(String appName);

}
