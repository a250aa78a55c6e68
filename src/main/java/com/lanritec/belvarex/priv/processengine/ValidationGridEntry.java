/*
 * Holds one cell of the validation grid: the clipboard page of the validation placed there and a
 * flag that starts false and can only be set, never cleared. A validation spanning several stages
 * is stored as separate entries that each wrap the same page.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ValidationGridEntry {


    public final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
    public final static String VERSION = ModuleVersion.register("$Id: ValidationGridEntry.java 0 2019-10-10 14:59:48Z - $");

    private ClipboardPage validatePage = null;
    private boolean isVisited = false;

    public ValidationGridEntry(ClipboardPage vPage){
        super();
        validatePage = vPage;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public void setVisited() {
        isVisited = true;
    }

    public ClipboardPage getValidatePage() {
        return validatePage;
    }

}
