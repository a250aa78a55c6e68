/*
 * Declares a single method mapping an id and a PublicAPI to a ClipboardPage.
 */
package com.lanritec.belvarex.priv.application;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface ApplicationUtils {

    public ClipboardPage getOperatorRecord(String id, PublicAPI api);
}
