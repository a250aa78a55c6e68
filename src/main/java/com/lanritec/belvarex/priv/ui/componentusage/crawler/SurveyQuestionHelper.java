package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This Helper is called for a PegaQ-Question rule, as referenced by PegaQ-Survey rule(s).
 */
class SurveyQuestionHelper extends BaseHelper {

    static final LogHelper oLog = new LogHelper(SurveyQuestionHelper.class);
    boolean oldSurvey = false;

    void setOldSurvey (boolean old) {
        this.oldSurvey = old;
    }

    @Override
    public void processByName(final String aRuleName, final String callerRule) {
        // Only the two-key overload does any work here; this one-key form only logs an error and
        // records nothing.
        oLog.error("processByName() called with 1 key");
    }

    /**
     * Primary entry method - called with rule class and rule name.
     * Then calls processByNameImpl() to create entry if one does not already exist
     * and open the page.
     * If open is successful, calls crawlPage() to do the real work.
     *
     * @see BaseHelper#processByNameImpl(String,String,String,String)
     * @see BaseHelper#crawlPage(ClipboardPage,String)
     */
    @Override
    public void processByName(final String ruleClass, final String ruleName, final String callerRule) {
        oLog.info("processByName(" + ruleClass + ", " + ruleName + ")");
        processByNameImpl(ruleClass, ruleName, "Rule-PegaQ-Question", callerRule);
        oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
    }

    /**
     * Alternate entry method - called with pzInsKey of the rule to open
     */
    @Override
    public void processByKey(final String pzInsKey) {

        oLog.info("processByKey(" + pzInsKey + ")");
        ClipboardPage page = openRuleByKey(pzInsKey);
        // The class read from the opened page is what crawlPage passes on to a referenced section,
        // so a page without pyClassName passes null along.
        String ruleClass = page != null ? page.getStringIfPresent("pyClassName") : null;
        crawlPage(page, ruleClass);
    }

    /**
     * Locate all component usages within the PegaQ-Question rule.
     * Mapping of QuestionLayout to control name is done in this method (since there are only 3 values).
     *
     * @param qPage - the PegaQ-Question rule page
     * @param ruleClass - class passed on to the referenced section
     */
    @Override
    protected void crawlPage(final ClipboardPage qPage, String ruleClass) {

        if (qPage != null) {
            String pzIK = qPage.getStringIfPresent("pzInsKey");
            oLog.info("crawlPage() page=" + qPage.getReference() + ", pzIK="+pzIK + ", passed class=" + ruleClass);

            // Question Layout = plain text, rich text, or a section
            String qMode = qPage.getStringIfPresent("QuestionLayout");
            // A question page without QuestionLayout is switched as an empty string, so it
            // reaches the default branch.
            switch (qMode == null ? "" : qMode) {
            case "plain":
                setUsed("pxDisplayText", ComponentStore.ComponentCategory.CONTROL);
                break;
            case "rte":
                // The flag is set through setOldSurvey() for each survey crawled, so an old-style
                // survey's rich-text question records "label" instead of "pxLabel".
                setUsed(oldSurvey ? "label" : "pxLabel", ComponentStore.ComponentCategory.CONTROL);
                break;
            case "section":
                String sectionName = qPage.getStringIfPresent("DisplayTextSection");
                (helpFactory.getHelper("SectionHelper")).processByName(ruleClass, sectionName, pzIK);
                break;
            default:
                // Unknown layouts are only logged, and the answer mode is still processed below.
                oLog.info("QH.processByName(" + pzIK +") unhandled question mode " + qMode);
                    break;
            }

            // Answer style = many options
            String aMode = qPage.getStringIfPresent("Mode");
            // Like the layout switch, a missing Mode value is switched as an empty string and
            // reaches the default branch.
            switch (aMode == null ? "" : aMode) {
                case "checkbox":
                    setUsed("pxCheckbox", ComponentStore.ComponentCategory.CONTROL);
                    break;
                case "dropdown":
                    setUsed("pxDropdown", ComponentStore.ComponentCategory.CONTROL);
                    break;
                case "freeform":
                    setUsed("pxTextInput", ComponentStore.ComponentCategory.CONTROL);
                    break;
                case "radio":
                    setUsed("pxRadioButtons", ComponentStore.ComponentCategory.CONTROL);
                    // A radio answer also records pxLink unless HideClearSelectionForRadio is
                    // true; the link presumably provides the clear-selection option.
                    if (!qPage.getBoolean("HideClearSelectionForRadio")) {
                        setUsed("pxLink", ComponentStore.ComponentCategory.CONTROL);
                    }
                    break;
                default:
                    oLog.info("QH.processByName(" + pzIK +") unhandled answer mode " + aMode);
                    break;
            }
        }
    }
}
