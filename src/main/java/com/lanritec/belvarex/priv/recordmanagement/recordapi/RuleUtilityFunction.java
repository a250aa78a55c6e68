package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Class to support Rule-Utility-Function class
 *
 * This a very{@link AbstractRule} minimal version of its super class
 *
 */
public class RuleUtilityFunction extends AbstractRule implements RunnableRecordAPI {

    /**
     * Class Version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: RuleUtilityFunction.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Class for interface support
     *
     * @return The obejct class for support by this module
     */
    @Override
    public String getObjClass() {
        return "Rule-Utility-Function";
    }

    /**
     * Copies pzOriginalInstanceKey to the return page
     *
     * @param aStepPage
     *            the open time rules parameter settings
     * @param returnPage
     *            Results page
     */
    @Override
    protected void copyToSaveReturnPage(ClipboardPage aStepPage, ClipboardPage returnPage) {
        // Carries the open time key onto the return page before the base class adds its own
        // values.
        copyParamToPage(aStepPage, returnPage, "pzOriginalInstanceKey");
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
        // Saved at open so the original key survives a later change of pzInsKey.
        aStepPage.putString("pzOriginalInstanceKey", aStepPage.getString("pzInsKey"));
    }

}
