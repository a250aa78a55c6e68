package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Class to support Rule-HTML-Harness class
 * <p>
 * This a very{@link AbstractRule} minimal version of its super class
 *
 */
public class RuleHTMLHarness extends AbstractRule implements RunnableRecordAPI {

    /**
     * Class Vasion
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: RuleHTMLHarness.java 174127 2016-02-03 22:07:43Z devuser $");

    public static final String OLDSTYLESHEETS = "pyOldStyleSheets";

    /**
     * Class for interface support
     *
     * @return The object class for support by this module
     */
    @Override
    public String getObjClass() {
        return "Rule-HTML-Harness";
    }

    /**
     * Copies pzOriginalInstanceKey, and pyOldStyleSheets when pzInvalidateCss is true, to the return page
     *
     * @param aStepPage
     *            the open time rules parameter settings
     * @param returnPage
     *            Results page
     */
    @Override
    protected void copyToSaveReturnPage(ClipboardPage aStepPage, ClipboardPage returnPage) {
        copyParamToPage(aStepPage, returnPage, "pzOriginalInstanceKey");
        // Assumes pzInvalidateCss is present on the step page; old style sheets are carried over
        // only when it equals true, ignoring case.
        if (aStepPage.getString("pzInvalidateCss").equalsIgnoreCase("true")) {
            copyParamToPage(aStepPage, returnPage, OLDSTYLESHEETS);
        }
        // Harness specific values are copied first, then the base class adds its own to the return
        // page.
        super.copyToSaveReturnPage(aStepPage, returnPage);
    }

    /**
     * Stores the pzInsKey as pzOriginalInstanceKey on the page
     *
     * @param aStepPage
     *            the open time rules
     */
    @Override
    protected void originalInsKey(ClipboardPage aStepPage) {
        // Keeps the key as it was at open time so save can report the original instance after a
        // rename.
        aStepPage.putString("pzOriginalInstanceKey", aStepPage.getString("pzInsKey"));
    }

}
