package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import java.util.Iterator;

@SuppressWarnings("all")
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PopulateEachCategoryOfScorecard24Hours.PegaAES_Data_Scorecard_Snapshot.Model");
    private ClipboardPage myStepPage = null;

    public static final String[] pRef_14;
    public static final String[] pRef_13;
    public static final String[] pRef_15;
    public static final String[] pRef_11;
    public static final String[] pRef_119;
    public static final String[] pRef_12;
    static private final ScalarValueQuery scalarValueQuery_71;

    /**
     * Builds the display text for .TimeSaved and writes it onto the TARGET page. The text comes
     * from the gap between the date resolved by scalarValueQuery_71 on the SOURCE page and the
     * current time. It always returns 0, so this branch never ends the transform early.
     */
    private int otherwiseWhen_1(final int forEachCounter, final String py_IterationTarget, final RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "5.1.5.27.1", "Set .TimeSaved", source, target);
        final String timeSaved;
        String string;
        PRStackFrame sf = null;
        try {
            // The date is read on a PegaAES-Work-Action frame over SOURCE, and the text is built
            // there too. Only after that frame is popped does the result get written, on a
            // separate frame over TARGET.
            sf = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = sf.getStepPage();
            // Builds "<hours> HR <minutes> MIN" from the elapsed time and strips ".0"
            string = (String)pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
                    new Object[]{new StringBuilder(Double.toString(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null,
                                            new Object[]{scalarValueQuery_71.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "h"})).doubleValue()))
                            .append(" HR ").append(BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null,
                                            new Object[]{scalarValueQuery_71.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "m"})).doubleValue())
                            .remainder(BigDecimal.valueOf(60L)).format(-1, -1)).append(" MIN").toString(), ".0", ""});
        } finally {
            // Popping in finally restores myStepPage even when the date math throws. Later steps
            // that read myStepPage depend on this.
            myStepPage = pega.popStackFrameAndReturnStepPage(sf);
        }
        // The hours part is the raw double difference, which can carry a fraction. The minutes
        // part is the total minutes modulo 60. For 2.5 hours, "2.5 HR 30 MIN" comes out. The later
        // replaceAll of ".0" turns "3.0 HR 0 MIN" into "3 HR 0 MIN".
        timeSaved = string;
        PRStackFrame sf2 = null;
        try {
            sf2 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = sf2.getStepPage();
            pega.setViaPropRef(".TimeSaved", pRef_119, myStepPage, timeSaved, "sTN", false, true);
        } finally {
            myStepPage = pega.popStackFrameAndReturnStepPage(sf2);
        }
        actionEpilog(pz_CurrentTraceInfo, "5.1.5.27.1", "Set .TimeSaved", source, target);
        return 0;
    }

    /**
     * Returns 2 only when when_6 asks to exit the data transform. Otherwise it returns 0 so the
     * caller keeps going.
     */
    private int otherwise_1(final RuleTraceInfo pz_CurrentTraceInfo) {
        if (this.whenCondition_6(pz_CurrentTraceInfo)) {
            ClipboardPage target = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "6.1", "When", null, target);
            if (this.when_6(pz_CurrentTraceInfo) == 2) {
                this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return 2;
            }
            actionEpilog(pz_CurrentTraceInfo, "6.1", "When", null, target);
        }
        return 0;
    }

    private boolean whenCondition_6(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean result = false;
        boolean checkMessage = true;
        // This frame is handed to the indeterminate-condition check in finally, so it runs on both
        // the success path and the throwing path.
        PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
        try {
            String atWhenExpression = "@LengthOfPageList(.ActionPlanByApplication24Hrs)&gt;0";
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,atWhenExpression);
            try {
                result = (Integer)pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", null, null, new Object[]{myStepPage.getProperty("ActionPlanByApplication24Hrs")}) > 0;
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,atWhenExpression,result);

            } catch (RuntimeException anyException) {
                this.oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("@LengthOfPageList(.ActionPlanByApplication24Hrs)&gt;0 " + anyException.getMessage(), anyException);
            }

        } finally {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);}
        return result;
    }

    /**
     * Appends one category to CategorizedScorecard.Categories and fills it from the CategoryLabel,
     * ReactionImpactLabel, CategoryColor and ShowCategoryRangeAndTotalTime parameters. It then
     * maps every ActionPlanByApplication24Hrs entry into that category's ActionItemDetails.
     */
    private int when_6(final RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage labelSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage labelTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.1", "Set CategorizedScorecard.Categories(<APPEND>).pyLabel", labelSource, labelTarget);
        // Only this step uses <append>, and every later step addresses <last>. This one must
        // therefore stay first, or the later values would land on the previously appended
        // category.
        pega.setViaPropRef(".Categories(<append>).pyLabel", pRef_11, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryLabel"), "sTN64", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.1", "Set CategorizedScorecard.Categories(<APPEND>).pyLabel", labelSource, labelTarget);
        ClipboardPage reactionSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage reactionTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.2", "Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel", reactionSource, reactionTarget);
        pega.setViaPropRef(".Categories(<last>).ReactionTimeOrImpactLabel", pRef_12, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ReactionImpactLabel"), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.2", "Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel", reactionSource, reactionTarget);
        ClipboardPage colorSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage colorTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.3", "Set CategorizedScorecard.Categories(<LAST>).RowNumberColor", colorSource, colorTarget);
        pega.setViaPropRef(".Categories(<last>).RowNumberColor", pRef_13, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryColor"), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.3", "Set CategorizedScorecard.Categories(<LAST>).RowNumberColor", colorSource, colorTarget);
        ClipboardPage rangeSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage rangeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.4", "Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime", rangeSource, rangeTarget);
        pega.setViaPropRef(".Categories(<last>).ShowCategoryRangeAndTotalTime", pRef_14, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ShowCategoryRangeAndTotalTime"), "sSN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.4", "Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime", rangeSource, rangeTarget);
        ClipboardProperty targetProperty = null;
        // The ActionItemDetails list of the just-appended category is resolved once here. Each
        // loop pass then appends to it.
        final ClipboardProperty actionItemDetails = pega.getViaPropRef(".Categories(<last>).ActionItemDetails", pRef_15, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), false, false);
        targetProperty = actionItemDetails;
        ClipboardProperty foreachProperty = null;
        ClipboardProperty actionPlans = myStepPage.getIfPresent("ActionPlanByApplication24Hrs");
        foreachProperty = actionPlans;
        actionProlog(pz_CurrentTraceInfo, "6.1.5", "Append and Map to", foreachProperty, targetProperty);
        // If ActionPlanByApplication24Hrs is absent, nothing gets mapped, but the category row
        // added above still stays in place.
        if (foreachProperty != null) {
            Iterator py_p0_cpp_ForEachLoopIterator = foreachProperty.iterator();
            int py_ForEachCounter = 1;
            while (py_p0_cpp_ForEachLoopIterator.hasNext()) {
                // pyForEachCount is 1-based and is set before each mapping. It only advances after
                // forEach_2 returns something other than 2.
                tools.putParamValue("pyForEachCount", Integer.toString(py_ForEachCounter));
                ClipboardProperty currentEntry = (ClipboardProperty)py_p0_cpp_ForEachLoopIterator.next();
                ClipboardPage currentPage = currentEntry.getPageValue();
                boolean sourcePushed = false;
                try {
                    ClipboardPage tmp = null;
                    tmp = currentPage;
                    sourcePushed = pega.pushScopedStepContext("SOURCE", ".ActionPlanByApplication24Hrs(<CURRENT>)", tmp);
                    boolean targetPushed = false;
                    try {
                        ClipboardPage targetPage = null;
                        // getPageValue(-1) is passed as the TARGET for the current entry, and that
                        // TARGET is labelled
                        // CategorizedScorecard.Categories(<LAST>).ActionItemDetails.
                        targetPage = targetProperty.getPageValue(-1);
                        targetPushed = pega.pushScopedStepContext("TARGET", "CategorizedScorecard.Categories(<LAST>).ActionItemDetails", targetPage);
                        // A return of 2 from forEach_2 stops the loop and the whole transform. The
                        // finally blocks still pop TARGET and then SOURCE, in reverse order of
                        // pushing.
                        if (this.forEach_2(py_ForEachCounter, foreachProperty.getReference(), pz_CurrentTraceInfo) == 2) {
                            this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            return 2;
                        } else {
                            ++py_ForEachCounter;
                        }
                    } finally {
                        // A pop happens only if the push actually succeeded. This keeps the
                        // scoped-context stack balanced.
                        if (targetPushed) {
                            pega.popScopedStepContext("TARGET");
                        }
                    }
                } finally {
                    if (sourcePushed) {
                        pega.popScopedStepContext("SOURCE");
                    }
                }
            }
        }
        actionEpilog(pz_CurrentTraceInfo, "6.1.5", "Append and Map to", foreachProperty, targetProperty);
        return 0;
    }

}
