/*
 * Crawls an application rule: it marks the application as used and crawls every case type listed
 * in pyWorkMetaData. It then crawls every starting flow found on the D_StartingFlows data page of
 * the current thread. Entry is by name plus version, looked up under the application rule class,
 * or by instance key through openRuleByKey; the one-name processByName only logs an error.
 * crawlPage ignores its second parameter.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

class ApplicationHelper extends BaseHelper {

    private static final LogHelper oLog = new LogHelper(ApplicationHelper.class);

    @Override
    public void processByName(String aRuleName, String callerRule) {
        oLog.error("processByName() called with 1 key");
    }

    @Override
    public void processByName(String ruleName, String ruleVersion, String callerRule) {
        oLog.info("processByName(" + ruleName + ", " + ruleVersion + ")");
        // Applications are identified by name and version together, so this two-key overload is
        // the lookup path; AccessgroupHelper calls it with the group's default application.
        processByNameImpl(ruleName, ruleVersion, "Rule-Application", callerRule);
        oLog.info("processByName(" + ruleName + ", " + ruleVersion + ") ... done");
    }

    @Override
    public void processByKey(String pzInsKey) {
        oLog.info("processByKey(" + pzInsKey + ")");
        ClipboardPage page = openRuleByKey(pzInsKey);
        // null is passed for the unused class argument, and crawlPage does nothing when
        // openRuleByKey returns a null page.
        crawlPage(page, null);
        oLog.info("processByKey(" + pzInsKey + ") ... done");
    }

    @Override
    protected void crawlPage(ClipboardPage appage, String dummy) {
        if (appage != null) {
            ClipboardPage page;
            ClipboardProperty pyworkmetadata, pxresults;
            Iterator<ClipboardProperty> it = null;
            String callerRule = appage.getStringIfPresent("pzInsKey");

            // set application as used
            setUsed("Application", ComponentStore.ComponentCategory.RULE, appage);

            // process all casetypes defined in this application
            pyworkmetadata = appage.getIfPresent("pyWorkMetaData");
            if (pyworkmetadata != null) {
                it = pyworkmetadata.iterator();
                while (it.hasNext()) {
                    page = it.next().getPageValue();
                    String casetypeKey = page.getStringIfPresent("pyWorkTypeImplementationClassName");
                    // Each case type's implementation class is the lookup class, always paired
                    // with the fixed name "pyDefault".
                    helpFactory.getHelper("CasetypeHelper").processByName(casetypeKey, "pyDefault", callerRule);
                }
            }

            // process the starting flows
            PRThread threadH = ThreadContainer.get();
            PublicAPI tools = threadH.getPublicAPI();
            ClipboardPage dstartingflows = tools.findPage("D_StartingFlows");
            if (dstartingflows != null) {
                pxresults = dstartingflows.getIfPresent("pxResults");
                if (pxresults != null) {
                    it = pxresults.iterator();
                    while (it.hasNext()) {
                        page = it.next().getPageValue();
                        String flowType = page.getStringIfPresent("pyFlowType");
                        String className = page.getStringIfPresent("pyClassName");
                        // pyFlowType fills the flow-name slot, after the class, the same slot
                        // ActionHelper fills from pySelectedFlow.
                        helpFactory.getHelper("FlowHelper").processByName(className, flowType, callerRule);
                    }
                }
            } else {
                oLog.info("Could not find D_StartingFlows data page");
            }
        }
    }
}
