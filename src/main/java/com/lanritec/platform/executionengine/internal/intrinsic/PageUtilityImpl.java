/*
 * Removes a page from the clipboard on request, doing nothing when given null.
 */
package com.lanritec.platform.executionengine.internal.intrinsic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;

public class PageUtilityImpl implements PageUtility {

    public static final String COPYRIGHT ="Copyright (c) 2019  Example Corp.";

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void removePageFromClipboard(final ClipboardPage page) {
        // A null page is ignored without error, so callers need not check first.
        if (page != null) {
          page.removeFromClipboard();  
        }
    }

}
