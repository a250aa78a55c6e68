/*
 * Extends the BI REST connect API with publishing by application name, returning a clipboard page.
 */
package com.lanritec.platform.indexer.storage.pegabi;

import com.lanritec.belvarex.priv.biconnect.BIRestConnectAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface PegaBIRestConnectAPI extends BIRestConnectAPI  {

    String VERSION = "$Id:$";

    ClipboardPage publish(String pegaBIAppName);
}
