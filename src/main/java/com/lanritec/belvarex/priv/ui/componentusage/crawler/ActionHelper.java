/*
 * Walks the action sets on a UI rule page, marks each action as used, and crawls the rules each
 * action opens. processByPage is the working entry point; the name and key entry points only log
 * an error. crawlPage looks up five helpers from helpFactory on the first page it sees. It then
 * goes through pyActionSets and their pyActions and hands each action page to processAction.
 * processAction switches on the action name, takes the target class from the action's pyActionAPI
 * page or falls back to the caller's ruleClass, and passes the owning rule's pzInsKey on as the
 * caller.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.component.Control;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

class ActionHelper extends BaseHelper {

    private static final LogHelper oLog = new LogHelper(ActionHelper.class);
    /**
     * These cached helpers stay null until crawlPage fills them; processAction uses them without
     * checks, so it is only reached through crawlPage.
     */
    private IDiscoveryHelper navruleHelper = null;
    private IDiscoveryHelper harnessHelper = null;
    private IDiscoveryHelper flowactionHelper = null;
    private IDiscoveryHelper sectionHelper = null;
    private IDiscoveryHelper flowHelper = null;

    @Override
    public void processByName(String aRuleName, String callerRule) {
        oLog.error("processByName() called with 1 key");
    }

    @Override
    public void processByName(String aRuleClass, String aRuleName, String callerRule) {
        oLog.error("processByName() called with 2 keys");
    }

    @Override
    public void processByKey(String aPzInsKey) {
        oLog.error("processByKey() called");
    }

    void processByPage(ClipboardPage containerPage, String ruleClass) {
        oLog.info("processByPage()");
        crawlPage(containerPage, ruleClass);
        oLog.info("processByPage() ... done");
    }

    // Handles cPages from pyActionSets
    @Override
    protected void crawlPage(ClipboardPage cPage, String ruleClass) {
        if (cPage != null) {
            ClipboardProperty actionsetsProp, actionsProp;
            Iterator<ClipboardProperty> actionsetsIt, actionsIt;
            // The top-level page's pzInsKey is logged because cPage may be an embedded page with
            // no key of its own.
            oLog.info("crawlPage(" + cPage.getTopLevelPage().getStringIfPresent("pzInsKey") + ", " + cPage.getReference() + ", ruleClass=" + ruleClass + ")");

            // Each helper is fetched once, on the first non-null page, and then reused for every
            // later page.
            if (harnessHelper == null) {
                harnessHelper = helpFactory.getHelper("HarnessHelper");
            }
            if (navruleHelper == null) {
                navruleHelper = helpFactory.getHelper("NavRuleHelper");
            }
            if (flowactionHelper == null) {
                flowactionHelper = helpFactory.getHelper("FlowactionHelper");
            }
            if (sectionHelper == null) {
                sectionHelper = helpFactory.getHelper("SectionHelper");
            }
            if (flowHelper == null) {
                flowHelper = helpFactory.getHelper("FlowHelper");
            }
            actionsetsProp = cPage.getIfPresent("pyActionSets");
            if (actionsetsProp != null) {
                actionsetsIt = actionsetsProp.iterator();
                while (actionsetsIt.hasNext()) {
                    // Each element of pyActionSets is a page; its pyActions list is optional, and
                    // its actions are processed in list order.
                    ClipboardPage actionsetPage = actionsetsIt.next().getPageValue();
                    actionsProp = actionsetPage.getIfPresent("pyActions");
                    if (actionsProp != null) {
                        actionsIt = actionsProp.iterator();
                        while (actionsIt.hasNext()) {
                            processAction(actionsIt.next().getPageValue(), ruleClass);
                        }
                    }
                }
            }
            oLog.info("crawlPage(" + cPage.getTopLevelPage().getStringIfPresent("pzInsKey") + ") ... done");
        }
    }

    private void processAction(ClipboardPage actnPage, String ruleClass) {
        oLog.debug("processAction(): found action " + actnPage.getStringIfPresent("pyAction") + " on page " + actnPage.getReference() + ", ruleClass=" + ruleClass);

        // All action parameters come from this embedded page, and each case below reads it without
        // a null check.
        ClipboardPage pyActionAPI = actnPage.getPage("pyActionAPI");
        String action = actnPage.getStringIfPresent("pyAction");
        String actnClass = null;
        String usingPage = null;
        String modalTemplate = null;
        String laTarget = null;
        // The owning rule's key is used rather than the action page's, so nested action pages
        // still report the rule that holds them.
        String callingRule = actnPage.getTopLevelPage().getStringIfPresent("pzInsKey");

        if (action != null) {
            // Every non-null action name is counted as an ACTION component, including names with
            // no case below; for those, nothing further is crawled.
            setUsed(action, ComponentStore.ComponentCategory.ACTION);
            switch (action) {
                case "refresh":
                    // Process the section targeted by the refresh action
                    if ("otherSection".equals(pyActionAPI.getStringIfPresent("pyTarget"))) {
                        actnClass = pyActionAPI.getStringIfPresent("pyActivityClass");
                        if (actnClass == null) {
                            actnClass = ruleClass;
                        }
                        sectionHelper.processByName(actnClass, pyActionAPI.getStringIfPresent("pySection"), callingRule);
                    }
                    break;
                case "showMenu":
                    String format = pyActionAPI.getStringIfPresent("pyFormat");
                    // The menu control is marked used and reported with the menu's pyFormat, then
                    // the navigation rule named by pyDataSource is crawled.
                    Control menuCmpnt = (Control) store.getComponentByID("pxMenu", ComponentStore.ComponentCategory.CONTROL);
                    menuCmpnt.setUsed(format);
                    trReport.addComponent(menuCmpnt, format);
                    actnClass = pyActionAPI.getStringIfPresent("pyActivityClass");
                    if (actnClass == null) {
                        actnClass = ruleClass;
                    }
                    navruleHelper.processByName(actnClass, pyActionAPI.getStringIfPresent("pyDataSource"), callingRule);
                    break;
                case "localAction":
                    usingPage = pyActionAPI.getStringIfPresent("pyUsingPage");
                    // A non-empty using page switches the class to pyClass. Because this reassigns
                    // the ruleClass parameter, the custom template section below is also looked up
                    // in that class; a null or empty using page keeps the caller's class.
                    if (usingPage != null && usingPage.length() > 0) {
                        ruleClass = pyActionAPI.getStringIfPresent("pyClass");
                    }
                    flowactionHelper.processByName(ruleClass, pyActionAPI.getStringIfPresent("pyLocalAction"), callingRule);
                    // See if we need to process a custom dialog
                    modalTemplate = pyActionAPI.getStringIfPresent("pyCustomTemplateName");
                    if (modalTemplate != null && modalTemplate.length() > 0) {
                        sectionHelper.processByName(ruleClass, modalTemplate, callingRule);
                        // If we are in an overlay or modal layout, set it to used
                        laTarget = pyActionAPI.getStringIfPresent("pyLATarget");
                        if ("overlay".equals(laTarget)) {
                            setUsed("Overlay", ComponentStore.ComponentCategory.LAYOUT, pyActionAPI);
                        } else if ("true".equals(laTarget)) {
                            setUsed("ModalDialog", ComponentStore.ComponentCategory.LAYOUT, pyActionAPI);
                        }
                    }
                    break;
                case "showHarness":
                    actnClass = pyActionAPI.getStringIfPresent("pyActivityClass");
                    if (actnClass == null) {
                        actnClass = ruleClass;
                    }

                    harnessHelper.processByName(actnClass, pyActionAPI.getStringIfPresent("pyHarnessName"), callingRule);
                    break;
                case "openLanding":
                    // Unlike the cases above, the class here comes from pyClassName, and the
                    // harness name comes from the nested pyDisplay page.
                    actnClass = pyActionAPI.getStringIfPresent("pyClassName");
                    if (actnClass == null) {
                        actnClass = ruleClass;
                    }
                    harnessHelper.processByName(actnClass, pyActionAPI.getPage("pyDisplay").getStringIfPresent("pyHarnessName"), callingRule);
                    break;
                case "launchFlowInModal":
                    // This mirrors localAction, switching to pyClass on a non-empty using page.
                    // Here, though, a custom template always marks ModalDialog, with no pyLATarget
                    // check.
                    usingPage = pyActionAPI.getStringIfPresent("pyUsingPage");
                    if (usingPage != null && usingPage.length() > 0) {
                        ruleClass = pyActionAPI.getStringIfPresent("pyClass");
                    }
                    flowHelper.processByName(ruleClass, pyActionAPI.getStringIfPresent("pySelectedFlow"), callingRule);

                    // See if we need to process a custom dialog
                    modalTemplate = pyActionAPI.getStringIfPresent("pyCustomTemplateName");
                    if (modalTemplate != null && modalTemplate.length() > 0) {
                        sectionHelper.processByName(ruleClass, modalTemplate, callingRule);
                        // If we are in a modal layout, set it to used
                        setUsed("ModalDialog", ComponentStore.ComponentCategory.LAYOUT, pyActionAPI);
                    }
                    break;
                case "reportDefinition":
                    // Add in Report Viewer.
                    harnessHelper.processByName("Code-Pega-List", "DisplayReport", callingRule);
                    sectionHelper.processByName("Code-Pega-List", "pzRRListBodyWithoutPaginationRK", callingRule);
                    break;
            }
        }
    }
}
