package com.lanritec.belvarex.priv.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This is internal application used in belvarex, not intended to use by user.
 *
 */
public interface SearcherAPI {
    /**
     * Registered with ModuleVersion when the interface is initialized, as in the other types of
     * this package.
     */
    final String VERSION = ModuleVersion.register("$Id: SearcherAPI.java 20546 2012-02-10 09:45:57Z samriverton $");
    /**
     * Takes its inputs from the given parameter page and returns nothing, so any result must come
     * back through pages or side effects.
     */
    void search(ClipboardPage parameterPage);
}
