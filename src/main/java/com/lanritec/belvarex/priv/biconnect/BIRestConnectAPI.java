/*
 * Declares REST calls to the BI service for login and logout with a token, unpublishing, health
 * checks and index statistics, most returning the response as a clipboard page.
 */
package com.lanritec.belvarex.priv.biconnect;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface BIRestConnectAPI
{
    String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    String VERSION = ModuleVersion.register("$Id: BIRestConnectAPI.java 0 2019-10-10 14:59:41Z - $");


    public String getLoginToken(String theUserName, String thePassword);

    public ClipboardPage unPublish();

    public ClipboardPage checkBIHealth();

    /**
     * BIStatusInfoAPI hands the returned page to EntityStatsParser, which reads JSON from its
     * pyRawMessage property.
     */
    public ClipboardPage getBIIndexStats();
    
    public ClipboardPage logout(String token);
    
}
