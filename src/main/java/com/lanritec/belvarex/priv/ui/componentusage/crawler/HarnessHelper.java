package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Crawls a harness rule, records it and passes its included sections and footer actions to the
 * section helper.
 */
class HarnessHelper extends BaseHelper {

    public final static String VERSION = ModuleVersion.register("$Id: HarnessHelper.java 0 2019-10-10 14:59:51Z - $");
    private final static LogHelper oLog = new LogHelper(HarnessHelper.class);

    private IDiscoveryHelper sectionHelper = null;;

    /**
     * Open rule. Crawl details and update cache.
     * 
     * @param ruleClass
     * @param ruleName
     * @param callerRule
     */
    @Override
    public void processByName(String ruleClass, String ruleName, String callerRule) {
        oLog.info("processByName(" + ruleClass + ", " + ruleName+", "+callerRule+")");
        ClipboardPage page = processByNameImpl(ruleClass, ruleName, "Rule-HTML-Harness", callerRule);

    	// Process those instances that match the circumstance
    	processCircumstancedInstances(page, ruleClass, callerRule, true);
        oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
    }

    /**
     * Open rule by key. Crawl details and update cache.
     * 
     * @param pzInsKey
     */
    @Override
    public void processByKey(String pzInsKey) {
        oLog.info("processByKey(" + pzInsKey + ")");

        ClipboardPage page = openRuleByKey(pzInsKey);
        crawlPage(page, page == null ? null : page.getStringIfPresent("pyClassName"));
        oLog.info("processByKey(" + pzInsKey + ") ... done");
    }

    /**
     * Not supported for harnesses; only logs an error.
     * 
     * @param aRuleName
     * @param callerRule
     */
    @Override
    public void processByName(String aRuleName, String callerRule) {
        oLog.error("processByName() called with 1 key");
    }

    /**
     * Update usage of this harness and crawl the sections and footer
     * actions it uses.
     * 
     * @param hPage
     * @param ruleClass
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void crawlPage(ClipboardPage hPage, String ruleClass) {

        if (hPage != null) {
            oLog.info("crawlPage(" + hPage.getStringIfPresent("pzInsKey") + ")");
            String enableTemplate;
            // Initialise helpers if required
            if (sectionHelper == null)
                sectionHelper = helpFactory.getHelper("SectionHelper");

            // record this Harness
            setUsed("Harness", ComponentStore.ComponentCategory.RULE, hPage);

            // Do we need to expand include sections?
            enableTemplate = hPage.getStringIfPresent("pyEnableTemplate");
            // Sets a shared flag while this harness is crawled. It is removed again below for
            // the same settings, so it does not stay in modelGlobals for later crawls.
            if ("yes".equals(enableTemplate) || "default".equals(enableTemplate))
                modelGlobals.put("harnesstemplateenabled", true);

            // see what sections are used; skip the dirty check section if pyIgnoreDirty
            if (!hPage.getBoolean("pyIgnoreDirty"))
                sectionHelper.processByName(ruleClass, "pyDirtyCheckConfirm", hPage.getStringIfPresent("pzInsKey"));

            ClipboardProperty pySections = null;
            ClipboardProperty listProp = null;

            pySections = hPage.getIfPresent("pySections");
            if (pySections != null) {
                // process sections
                Iterator<ClipboardProperty> sectionsIt = pySections.iterator();

                while (sectionsIt.hasNext()) {
                    ClipboardPage sectionPage = sectionsIt.next().getPageValue();
                    // Each section body list is walked for pyInclude entries, which are handed to
                    // the section helper.
                    pagelistLooper2KeyCall(sectionPage, "pySectionBody", sectionHelper, ruleClass, null, null,
                            "pyInclude");
                }
            }

            final String layoutType = hPage.getStringIfPresent("pyLayoutType");
            // Footer actions are only read for harness layouts. This relies on the factory
            // returning a SectionHelper for "SectionHelper".
            if ("harness".equals(layoutType)) {
                listProp = hPage.getIfPresent("pyFooterActions");
                if (listProp != null) {
                    Iterator<ClipboardProperty> actionsIt = listProp.iterator();
                    while (actionsIt.hasNext()) {
                        // process actions
                        ((SectionHelper) sectionHelper).processPyTable(actionsIt.next().getPageValue(), ruleClass,
                                hPage);
                    }
                }
            }

            // Remove Global
            if ("yes".equals(enableTemplate) || "default".equals(enableTemplate))
                modelGlobals.remove("harnesstemplateenabled");

            oLog.info("crawlPage(" + hPage.getStringIfPresent("pzInsKey") + ") ... done");
        } // if hPage != null
    }
}
