/*
 * Builds a string fragment that splices a layout test ID call into an emitted Java string literal.
 * The ID comes from the section page's pyAutomationID, with "-" and the suffix appended when a
 * suffix is given. The result is empty when there is no page or no ID.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenerateAutomationID_080101_5773053929008414595
extends pega_uiengine_harness
implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue = pzGenerateAutomationID08_01_01((ClipboardPage)aArgs[0], (String)aArgs[1], (Boolean)aArgs[2]);
        return pzReturnValue;
    }

    public static final String pzGenerateAutomationID08_01_01(ClipboardPage aSectionPage, String suffix, Boolean isLayout) {
        String autoID = "";
        String addSuffix = "";
        // An empty or null suffix adds nothing, so there is no trailing "-".
        if (suffix != null && !suffix.isEmpty()) {
            addSuffix+="-" + suffix;
        }
        if (aSectionPage != null) {
            autoID = aSectionPage.getStringIfPresent("pyAutomationID");
        }
        if (autoID != null && !autoID.isEmpty() && !autoID.equals("")) {
            // The fragment starts by closing a quote and ends by reopening one, so it only works
            // inside a quoted literal. For ID "btnSave" and suffix "1" it yields: " +
            // pzSection.getLayout().getTestIdIfEnabled("btnSave-1") + ".
            String returnAutoID = " \" + pzSection.getLayout().getTestIdIfEnabled(\"" + autoID + addSuffix + "\") + \" ";
            return returnAutoID;
        }
        return "";
    }
    
    private static final String[] pzMetadataString = new String[] {
        "pzGenerateAutomationID",
        "RULE-UTILITY-FUNCTION HARNESS PZGENERATEAUTOMATIONID--(CLIPBOARDPAGE,STRING,BOOLEAN) #20180713T133339.618 GMT",
        "08-01-01",
        "20180713T133339.618 GMT",
        "Pega-UIEngine",
        "Final",
    };

    public final String[] pzGetMetaData() { return pzMetadataString; }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
       return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
