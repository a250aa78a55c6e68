/*
 * Declares REST calls to the BI service: getting a login token, logging out, unpublishing, a
 * health check and index statistics, mostly returned as clipboard pages.
 */
package com.lanritec.belvarex.priv.biconnect;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface BIRestConnectAPI {
    String VERSION = ModuleVersion.register("$Id:PegaBIRestAPI$");
    String getLoginToken(String clipboardPageName, String key);
    ClipboardPage unPublish();
    ClipboardPage checkBIHealth();

    ClipboardPage getBIIndexStats();

    ClipboardPage logout(String token);
}
