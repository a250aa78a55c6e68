/*
 * Declares lookups for one entity's indexing status and for an application's aggregated status
 * object, plus a call that clears an application's status info.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface BIStatusAPI
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: BIStatusAPI.java 0 2019-10-10 14:59:41Z - $");

    public EntityStatusInfo getEntityStatus(String appId, String entityName);
    public BIStatusInfoAPI getBIStatusInfo(String appId);
    public void clearBIStatusInfo(String appId);
}
