/*
 * Builds one summary row per node. For each entry in the pxResults list of the
 * CDHAggregateNodeReportPg page, it appends a page to the primary page's pxResults and fills it
 * with NodeID, a summed AggregateValue and RecordsTotal. perform drives the outer loop and binds
 * the SOURCE and TARGET scoped step contexts; forEachResult runs the numbered steps for one row;
 * forEachAggregate adds each pxPages entry's first pySummaryValue into the RecordsTotal parameter;
 * two condition/action pairs then subtract an email or SMS error total chosen by Param.RunType.
 * The steps share state through parameters such as pyForEachCount, RecordsTotal and ErrorTotal,
 * and through the myStepPage field. Every pushed stack frame or scoped context is undone in a
 * finally block, so the stack stays balanced on exceptions and early exits.
 */
package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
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
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs as a reusable activity: the constructor or cleanForReuse binds the context, perform does
 * the work, and the static tables below answer the metadata, dependency and trace queries without
 * any per-instance setup.
 */
public class ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
    /**
     * Written to only when evaluating a RunType condition throws, just before that failure is
     * rethrown as an IndeterminateConditionalException.
     */
    private static final LogHelper log = new LogHelper("Rule_Obj_Model.MapChannelsStagedPerNode.Code_Pega_List.Model");
    
    /**
     * Delegates to cleanForReuse, so a new instance and a reused one start from the same state.
     */
    public ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f(final PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }
    
    @Override
    public void perform() {
        final HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        // The same static trace info is passed to every prolog, epilog and trace call, so all
        // steps report under one rule identity; modelProlog here is paired with modelEpilog in the
        // finally block at the end of perform.
        final RuleTraceInfo traceInfo = ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.defaultTraceInfo;
        this.pega.modelProlog(traceInfo);
        // Step-level tracing is switched on when any one of the four begin or end events is
        // enabled for this rule.
        this.setDataTransformBeingTraced(this.pega.isTraceEnabled("Data Transform Begin", traceInfo) || this.pega.isTraceEnabled("Data Transform End", traceInfo) || this.pega.isTraceEnabled("Action Begin", traceInfo) || this.pega.isTraceEnabled("Action End", traceInfo));
        // myStepPage starts as the caller's step page; every later step swaps in the page of a
        // pushed frame and restores it from the matching pop.
        this.myStepPage = this.tools.getStepPage();
        try {
            ClipboardProperty targetProperty = null;
            // New result pages are appended to this list on the primary page, one per source row.
            final ClipboardProperty primaryResults = this.tools.getPrimaryPage().getProperty("pxResults");
            targetProperty = primaryResults;
            ClipboardProperty sourceResults = null;
            // getIfPresent can yield null when the report page has no pxResults; the check below
            // then skips the loop, but the prolog and epilog for action 1 are still traced.
            final ClipboardProperty sourceResultsProp = this.pega.findPageWithException("CDHAggregateNodeReportPg", "Code-Pega-List").getIfPresent("pxResults");
            sourceResults = sourceResultsProp;
            // Action 1 is closed by the epilog only on normal completion; an exit with code 2
            // closes it through traceActionEnd instead.
            this.actionProlog(traceInfo, "1", "Append and Map to", sourceResultsProp, targetProperty);
            if (sourceResults != null) {
                final Iterator collectionIt = sourceResults.iterator();
                // The row counter is 1-based and is written to pyForEachCount at the start of each
                // row, so step 1.1 can copy it into Param.Index (third row gives "3").
                int currentLoopOffset = 1;
                while (collectionIt.hasNext()) {
                    this.tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
                    final ClipboardPage sourcePage = ((ClipboardProperty) collectionIt.next()).getPageValue();
                    // The pop flags record whether each push really happened, so the finally
                    // blocks pop only what was pushed and never unbalance the context stack.
                    boolean popSourcePage = false;
                    try {
                        ClipboardPage sourceStepPage = null;
                        sourceStepPage = sourcePage;
                        // Binds the current source row as SOURCE for everything forEachResult
                        // reads.
                        popSourcePage = this.pega.pushScopedStepContext("SOURCE", "CDHAggregateNodeReportPg.pxResults(<CURRENT>)", sourceStepPage);
                        boolean popTargetPage = false;
                        try {
                            ClipboardPage targetPage = null;
                            // appends a new page to the primary page's result list
                            targetPage = targetProperty.getPageValue(-1);
                            // A class is filled in only when the appended page has none, so a
                            // class already set on the page is kept.
                            if ("".equals(targetPage.getString("pxObjClass"))) {
                                targetPage.putString("pxObjClass", "PegaAES-Data-CDHSnapshot-Details");
                            }
                            // Binds the appended page as TARGET, which is where forEachResult
                            // writes NodeID, AggregateValue and RecordsTotal.
                            popTargetPage = this.pega.pushScopedStepContext("TARGET", "Primary.pxResults", targetPage);
                            // Code 2 ends the whole model at once: the end is traced, the epilog
                            // at the bottom is skipped, and the finally blocks still pop both
                            // scoped contexts and run modelEpilog.
                            if (this.forEachResult(currentLoopOffset, sourceResults.getReference(), traceInfo) == 2) {
                                this.traceActionEnd(traceInfo, "Exit Data Transform", null);
                                return;
                            }
                        }
                        finally {
                            if (popTargetPage) {
                                this.pega.popScopedStepContext("TARGET");
                            }
                        }
                        // The counter advances only after a row completes; an exception from
                        // forEachResult leaves it unchanged and propagates out of perform.
                        ++currentLoopOffset;
                    }
                    finally {
                        if (popSourcePage) {
                            this.pega.popScopedStepContext("SOURCE");
                        }
                    }
                }
            }
            this.actionEpilog(traceInfo, "1", "Append and Map to", sourceResultsProp, targetProperty);
        }
        catch (RuntimeException e) {
            this.traceActionEnd(traceInfo, null, e);
            throw e;
        }
        finally {
            this.modelEpilog(traceInfo);
        }
    }
    
    // Maps one aggregate node report result onto the newly appended target page
    private int forEachResult(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        // Runs steps 1.1 to 1.12 for one source row, in that order. Each step reads under a frame
        // pushed over SOURCE and writes under a frame pushed over TARGET, and each frame's pop
        // restores myStepPage. forEachCounter is the 1-based row index from perform. The method
        // returns 0 to go on to the next row or 2 to end the model.
        final ClipboardPage indexSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage indexTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.1", "Set Param.Index", indexSource, indexTarget);
        // Step 1.1 copies the row number from pyForEachCount into Param.Index before the inner
        // page loop overwrites pyForEachCount.
        String indexValue = "";
        PRStackFrame indexSourceFrame = null;
        try {
            indexSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = indexSourceFrame.getStepPage();
            indexValue = this.tools.getParamValue("pyForEachCount");
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(indexSourceFrame);
        }
        PRStackFrame indexTargetFrame = null;
        try {
            indexTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = indexTargetFrame.getStepPage();
            this.tools.putParamValue("Index", 'T', indexValue);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(indexTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.1", "Set Param.Index", indexSource, indexTarget);
        final ClipboardPage totalSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage totalTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.2", "Set Param.RecordsTotal", totalSource, totalTarget);
        // Step 1.2 resets RecordsTotal to 0 before the page loop sums into it; without this, each
        // row would start from the previous row's total.
        int recordsTotal = 0;
        PRStackFrame totalSourceFrame = null;
        try {
            totalSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = totalSourceFrame.getStepPage();
            recordsTotal = 0;
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalSourceFrame);
        }
        PRStackFrame totalTargetFrame = null;
        try {
            totalTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = totalTargetFrame.getStepPage();
            this.tools.putParamValue("RecordsTotal", 'R', recordsTotal);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.2", "Set Param.RecordsTotal", totalSource, totalTarget);
        ClipboardProperty loopPages = null;
        ClipboardProperty pagesProp = null;
        PRStackFrame pagesFrame = null;
        try {
            // This frame is pushed over TARGET, but the read below goes through
            // CDHAggregateNodeReportPg directly, so the step page is not what gets read.
            pagesFrame = this.pega.pushStackFrame("CDHAggregateNodeReportPg.pxResults(<CURRENT>).pxPages", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = pagesFrame.getStepPage();
            // Addresses the row by index rather than through SOURCE: forEachCounter 3 builds
            // ".pxResults(3).pxPages", with the matching segment array, on the report page.
            pagesProp = this.pega.getViaPropRef(new StringBuilder().append(".pxResults(").append(forEachCounter).append(").pxPages").toString(), new String[] { "", "", "pxResults", String.valueOf(forEachCounter), "pxPages", "" }, this.pega.findPageWithException("CDHAggregateNodeReportPg", "Code-Pega-List"), false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(pagesFrame);
        }
        loopPages = pagesProp;
        this.actionProlog(traceInfo, "1.3", "For Each Page In", null, pagesProp);
        // When the row has no pxPages list, the loop is skipped and RecordsTotal stays 0, so the
        // later steps write 0.
        if (loopPages != null) {
            final Iterator collectionIt = loopPages.iterator();
            int currentLoopOffset = 1;
            try {
            pageLoop:
                while (collectionIt.hasNext()) {
                    // The inner loop reuses pyForEachCount for its own 1-based page counter; the
                    // outer row number is written back in the finally block below.
                    this.tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
                    final ClipboardPage loopPage = ((ClipboardProperty) collectionIt.next()).getPageValue();
                    boolean popLoopTarget = false;
                    boolean popLoopSource = false;
                    try {
                        PRStackFrame switchTargetFrame = null;
                        try {
                            // Rebinds TARGET to the current pxPages entry on top of the row-level
                            // TARGET, so forEachAggregate runs against the page entry.
                            switchTargetFrame = this.pega.pushStackFrame("\"switching to update TARGET\"", null, this.pega.getScopedStepContext("TARGET"), false, false);
                            this.myStepPage = switchTargetFrame.getStepPage();
                            ClipboardPage loopTargetPage = null;
                            loopTargetPage = loopPage;
                            popLoopTarget = this.pega.pushScopedStepContext("TARGET", "CDHAggregateNodeReportPg.pxResults(<CURRENT>).pxPages(<CURRENT>)", loopTargetPage);
                        }
                        finally {
                            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(switchTargetFrame);
                        }
                        PRStackFrame switchSourceFrame = null;
                        try {
                            switchSourceFrame = this.pega.pushStackFrame("\"switching to update SOURCE\"", null, this.pega.getScopedStepContext("SOURCE"), false, false);
                            this.myStepPage = switchSourceFrame.getStepPage();
                            ClipboardPage loopSourcePage = null;
                            loopSourcePage = loopPage;
                            // SOURCE is bound to the same entry as TARGET, so forEachAggregate
                            // reads the summary value and writes the total within one page
                            // context.
                            popLoopSource = this.pega.pushScopedStepContext("SOURCE", "CDHAggregateNodeReportPg.pxResults(<CURRENT>).pxPages(<CURRENT>)", loopSourcePage);
                        }
                        finally {
                            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(switchSourceFrame);
                        }
                        // Code 1 stops only this page loop, skips the remaining pages and goes on
                        // to step 1.4. Code 2 ends the whole model by returning 2 to perform. Any
                        // other code moves on to the next page.
                        switch (this.forEachAggregate(currentLoopOffset, loopPages.getReference(), traceInfo)) {
                            case 1: {
                                break pageLoop;
                            }
                            case 2: {
                                this.traceActionEnd(traceInfo, "Exit Data Transform", null);
                                return 2;
                            }
                            default: {
                                ++currentLoopOffset;
                                break;
                            }
                        }
                    }
                    finally {
                        // Popping both here after every page returns TARGET and SOURCE to the
                        // row-level pages, which steps 1.4 onward need so that they write to the
                        // appended result page.
                        if (popLoopTarget) {
                            this.pega.popScopedStepContext("TARGET");
                        }
                        if (popLoopSource) {
                            this.pega.popScopedStepContext("SOURCE");
                        }
                    }
                }
            }
            finally {
                // Restores the outer row number into pyForEachCount even if the page loop exits
                // early or throws.
                this.tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
            }
        }
        this.actionEpilog(traceInfo, "1.3", "For Each Page In", null, pagesProp);
        final ClipboardPage nodeSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage nodeTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.4", "Set .NodeID", nodeSource, nodeTarget);
        // Step 1.4 reads NodeID from the source row through nodeIdQuery and writes it to .NodeID
        // on the appended page.
        String nodeId = "";
        PRStackFrame nodeSourceFrame = null;
        try {
            nodeSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = nodeSourceFrame.getStepPage();
            nodeId = ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.nodeIdQuery.resolveToString(this.tools, this.myStepPage, 'T');
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(nodeSourceFrame);
        }
        PRStackFrame nodeTargetFrame = null;
        try {
            nodeTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = nodeTargetFrame.getStepPage();
            this.pega.setViaPropRef(".NodeID", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_10, this.myStepPage, nodeId, "sTN256", false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(nodeTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.4", "Set .NodeID", nodeSource, nodeTarget);
        final ClipboardPage aggSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage aggTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.5", "Set .AggregateValue", aggSource, aggTarget);
        // Step 1.5 copies the summed RecordsTotal into .AggregateValue; with two pages carrying
        // summary values 4 and 7, it writes 11.
        String recordsTotalValue = "";
        PRStackFrame aggSourceFrame = null;
        try {
            aggSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = aggSourceFrame.getStepPage();
            recordsTotalValue = this.tools.getParamValue("RecordsTotal");
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(aggSourceFrame);
        }
        PRStackFrame aggTargetFrame = null;
        try {
            aggTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = aggTargetFrame.getStepPage();
            this.pega.setViaPropRef(".AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_13, this.myStepPage, recordsTotalValue, "sRN", false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(aggTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.5", "Set .AggregateValue", aggSource, aggTarget);
        final ClipboardPage recSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage recTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.6", "Set .RecordsTotal", recSource, recTarget);
        // Step 1.6 writes the same sum to .RecordsTotal, so that field keeps the raw total even
        // after a channel branch lowers AggregateValue.
        String recordsTotalCopy = "";
        PRStackFrame recSourceFrame = null;
        try {
            recSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = recSourceFrame.getStepPage();
            recordsTotalCopy = this.tools.getParamValue("RecordsTotal");
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(recSourceFrame);
        }
        PRStackFrame recTargetFrame = null;
        try {
            recTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = recTargetFrame.getStepPage();
            this.pega.setViaPropRef(".RecordsTotal", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_16, this.myStepPage, recordsTotalCopy, "sRN", false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(recTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.6", "Set .RecordsTotal", recSource, recTarget);
        final ClipboardPage curSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage curTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.7", "Set param.currentcount", curSource, curTarget);
        // Step 1.7 stores the same RecordsTotal, read as a BigDecimal, into Param.currentcount.
        BigDecimal currentCount = null;
        PRStackFrame curSourceFrame = null;
        try {
            curSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = curSourceFrame.getStepPage();
            currentCount = this.tools.getParamAsBigDecimal('R', "RecordsTotal");
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(curSourceFrame);
        }
        PRStackFrame curTargetFrame = null;
        try {
            curTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = curTargetFrame.getStepPage();
            this.tools.putParamValue("currentcount", 'E', currentCount);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(curTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.7", "Set param.currentcount", curSource, curTarget);
        final ClipboardPage countSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage countTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.8", "Set param.totalcount", countSource, countTarget);
        // Step 1.8 reads AggregateValue from the D_CDHMetricsAggregate data page, keyed by RunType
        // from the D_MetricsContext page and ClusterName from CurrentCluster on the OperatorID
        // page, and stores it in Param.totalcount.
        String totalCount = "";
        PRStackFrame countSourceFrame = null;
        try {
            countSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = countSourceFrame.getStepPage();
            // The keys are resolved from the named pages, not from the current step page, so the
            // same data page is requested for every row within one run.
            totalCount = ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.aggregateValueQuery.resolveToString(this.tools, this.pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.runTypeQuery.resolveToString(this.tools, this.pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T'), "ClusterName", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.clusterQuery.resolveToString(this.tools, this.pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R');
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(countSourceFrame);
        }
        PRStackFrame countTargetFrame = null;
        try {
            countTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = countTargetFrame.getStepPage();
            this.tools.putParamValue("totalcount", 'R', totalCount);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(countTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.8", "Set param.totalcount", countSource, countTarget);
        // At most one channel branch runs, email taking precedence; when RunType matches neither,
        // AggregateValue keeps the plain sum from step 1.5.
        if (this.whenEmailStagingCondition(forEachCounter, iterationTarget, traceInfo)) {
            final ClipboardPage whenTarget = this.pega.getScopedStepContext("TARGET");
            this.actionProlog(traceInfo, "1.9", "When", null, whenTarget);
            // A code of 2 from either branch is passed straight up so that perform also stops.
            if (this.whenEmail(forEachCounter, iterationTarget, traceInfo) == 2) {
                this.traceActionEnd(traceInfo, "Exit Data Transform", null);
                return 2;
            }
            this.actionEpilog(traceInfo, "1.9", "When", null, whenTarget);
        }
        else if (this.whenSmsStagingCondition(forEachCounter, iterationTarget, traceInfo)) {
            final ClipboardPage otherwiseWhenTarget = this.pega.getScopedStepContext("TARGET");
            this.actionProlog(traceInfo, "1.10", "Otherwise When", null, otherwiseWhenTarget);
            if (this.whenSms(forEachCounter, iterationTarget, traceInfo) == 2) {
                this.traceActionEnd(traceInfo, "Exit Data Transform", null);
                return 2;
            }
            this.actionEpilog(traceInfo, "1.10", "Otherwise When", null, otherwiseWhenTarget);
        }
        final ClipboardPage errSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage errTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.12", "Set Param.ErrorTotal", errSource, errTarget);
        // Step 1.12 resets ErrorTotal to 0 after whichever branch ran, so the parameter is zero
        // when the row finishes.
        int errorTotal = 0;
        PRStackFrame errSourceFrame = null;
        try {
            errSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = errSourceFrame.getStepPage();
            errorTotal = 0;
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(errSourceFrame);
        }
        PRStackFrame errTargetFrame = null;
        try {
            errTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = errTargetFrame.getStepPage();
            this.tools.putParamValue("ErrorTotal", 'R', errorTotal);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(errTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.12", "Set Param.ErrorTotal", errSource, errTarget);
        // A completed row always reports 0, so perform goes on to the next source row.
        return 0;
    }
    
    // Adds the summary value of the current page to Param.RecordsTotal
    private int forEachAggregate(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        // Step 1.3.1 runs once per pxPages entry, with SOURCE and TARGET both bound to that entry.
        // It always returns 0, so the page loop continues.
        final ClipboardPage sumSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        final ClipboardPage sumTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.3.1", "Set Param.RecordsTotal", sumSource, sumTarget);
        BigDecimal recordsTotal = null;
        PRStackFrame sumSourceFrame = null;
        try {
            sumSourceFrame = this.pega.pushStackFrame("", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = sumSourceFrame.getStepPage();
            // Adds the first element of the page's pySummaryValue list to the running total; pages
            // carrying 4 and then 7 take RecordsTotal from 0 to 4 and then to 11.
            recordsTotal = this.tools.getParamAsBigDecimal('R', "RecordsTotal").add(ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.sumQuery.resolveToBigDecimal(this.tools, this.myStepPage, 'R'));
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(sumSourceFrame);
        }
        PRStackFrame sumTargetFrame = null;
        try {
            sumTargetFrame = this.pega.pushStackFrame("", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = sumTargetFrame.getStepPage();
            // Writing the total back is what lets the next page's call see the running sum and
            // lets steps 1.5 and 1.6 read the final value.
            this.tools.putParamValue("RecordsTotal", 'R', recordsTotal);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(sumTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.3.1", "Set Param.RecordsTotal", sumSource, sumTarget);
        return 0;
    }
    
    /**
     * True only when Param.RunType equals "EmailStaging" exactly, compared case-sensitively with
     * String.equals. The check runs under a frame over TARGET and a second frame pushed for the
     * condition.
     */
    private boolean whenEmailStagingCondition(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        PRStackFrame whenFrame = null;
        boolean whenResult;
        try {
            whenFrame = this.pega.pushStackFrame("context switch for when", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = whenFrame.getStepPage();
            boolean checkMessage = true;
            // This condition frame is handed to the FUAUtil check in the finally block, which runs
            // whether or not the evaluation succeeded.
            PRStackFrame modelConditionFrame = this.pega.pushStackFrame("When", null, false, true);
            try {
                this.pega.activityStepWhenExpressionProlog(traceInfo, "Param.RunType==\"EmailStaging\"");
                try {
                    final boolean emailStaging = this.tools.getParamValue("RunType").equals("EmailStaging");
                    this.pega.activityStepWhenExpressionEpilog(traceInfo, "Param.RunType==\"EmailStaging\"", emailStaging);
                    whenResult = emailStaging;
                }
                catch (RuntimeException e) {
                    ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.log.error("Exception caught while evaluating when", e);
                    throw new IndeterminateConditionalException("Param.RunType==\"EmailStaging\" " + e.getMessage(), e);
                }
            }
            finally {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, checkMessage, modelConditionFrame);
            }
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(whenFrame);
        }
        // whenResult is assigned only on the success path; the failure path leaves by the throw
        // above and never reaches this return.
        return whenResult;
    }
    
    private int whenEmail(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        // Steps 1.9.1 and 1.9.2 lower this row's AggregateValue by the email error count for the
        // node.
        ClipboardPage errorSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage errorTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.9.1", "Set Param.ErrorTotal", errorSource, errorTarget);
        String errorTotal = "";
        PRStackFrame emailSourceFrame = null;
        try {
            emailSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = emailSourceFrame.getStepPage();
            // The error count is the AggregateValue of the first pxResults entry of
            // D_CDHMetricsDetails, keyed by this row's NodeID from SOURCE, RunType "Email" and the
            // operator's CurrentCluster.
            errorTotal = ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.summaryValueQuery.resolveToString(this.tools, this.pega.findDataPage("D_CDHMetricsDetails", false, "NodeID", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.nodeIdQuery.resolveToString(this.tools, this.myStepPage, 'T'), "RunType", "Email", "ClusterName", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.clusterQuery.resolveToString(this.tools, this.pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R');
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(emailSourceFrame);
        }
        PRStackFrame emailTargetFrame = null;
        try {
            emailTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = emailTargetFrame.getStepPage();
            this.tools.putParamValue("ErrorTotal", 'R', errorTotal);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(emailTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.9.1", "Set Param.ErrorTotal", errorSource, errorTarget);
        errorSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        errorTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.9.2", "Set .AggregateValue", errorSource, errorTarget);
        BigDecimal aggregateValue = null;
        PRStackFrame diffSourceFrame = null;
        try {
            diffSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = diffSourceFrame.getStepPage();
            // last aggregate minus the error total, never below zero
            aggregateValue = BigDecimal.ZERO;
            // Compares the AggregateValue on the last entry of the primary list, which is the page
            // appended for this row and filled at step 1.5, with ErrorTotal. Only a strictly
            // greater value is reduced: 120 and 20 give 100, while 20 and 20 or 15 and 20 leave
            // the preset zero.
            if (this.pega.getBigDecimalViaPropRef(".pxResults(<last>).AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_36, this.tools.getPrimaryPage(), false, false, false).compareTo(this.tools.getParamAsBigDecimal('R', "ErrorTotal")) > 0) {
                aggregateValue = this.pega.getBigDecimalViaPropRef(".pxResults(<last>).AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_36, this.tools.getPrimaryPage(), false, false, false).subtract(this.tools.getParamAsBigDecimal('R', "ErrorTotal"));
            }
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(diffSourceFrame);
        }
        PRStackFrame diffTargetFrame = null;
        try {
            diffTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = diffTargetFrame.getStepPage();
            // Only AggregateValue changes; RecordsTotal from step 1.6 keeps the unadjusted sum.
            this.pega.setViaPropRef(".AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_13, this.myStepPage, aggregateValue, "sRN", false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(diffTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.9.2", "Set .AggregateValue", errorSource, errorTarget);
        return 0;
    }
    
    /**
     * Mirrors the email condition, true only when Param.RunType equals "SMSStaging" exactly, with
     * the same logging and rethrow when the evaluation fails.
     */
    private boolean whenSmsStagingCondition(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        PRStackFrame whenFrame = null;
        boolean whenResult;
        try {
            whenFrame = this.pega.pushStackFrame("context switch for when", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = whenFrame.getStepPage();
            boolean checkMessage = true;
            PRStackFrame modelConditionFrame = this.pega.pushStackFrame("When", null, false, true);
            try {
                this.pega.activityStepWhenExpressionProlog(traceInfo, "Param.RunType==\"SMSStaging\"");
                try {
                    final boolean smsStaging = this.tools.getParamValue("RunType").equals("SMSStaging");
                    this.pega.activityStepWhenExpressionEpilog(traceInfo, "Param.RunType==\"SMSStaging\"", smsStaging);
                    whenResult = smsStaging;
                }
                catch (RuntimeException e) {
                    ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.log.error("Exception caught while evaluating when", e);
                    throw new IndeterminateConditionalException("Param.RunType==\"SMSStaging\" " + e.getMessage(), e);
                }
            }
            finally {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, checkMessage, modelConditionFrame);
            }
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(whenFrame);
        }
        return whenResult;
    }
    
    private int whenSms(final int forEachCounter, final String iterationTarget, final RuleTraceInfo traceInfo) {
        // Steps 1.10.1 and 1.10.2 mirror the email branch but look up the node's error count with
        // RunType "SMS".
        ClipboardPage errorSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage errorTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.10.1", "Set Param.ErrorTotal", errorSource, errorTarget);
        String errorTotal = "";
        PRStackFrame smsSourceFrame = null;
        try {
            smsSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = smsSourceFrame.getStepPage();
            // Same D_CDHMetricsDetails lookup as the email branch, keyed by NodeID, RunType "SMS"
            // and the operator's CurrentCluster; the first result's AggregateValue becomes
            // ErrorTotal.
            errorTotal = ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.summaryValueQuery.resolveToString(this.tools, this.pega.findDataPage("D_CDHMetricsDetails", false, "NodeID", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.nodeIdQuery.resolveToString(this.tools, this.myStepPage, 'T'), "RunType", "SMS", "ClusterName", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.clusterQuery.resolveToString(this.tools, this.pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R');
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(smsSourceFrame);
        }
        PRStackFrame smsTargetFrame = null;
        try {
            smsTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = smsTargetFrame.getStepPage();
            this.tools.putParamValue("ErrorTotal", 'R', errorTotal);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(smsTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.10.1", "Set Param.ErrorTotal", errorSource, errorTarget);
        errorSource = this.pega.getScopedStepContextIfPresent("SOURCE");
        errorTarget = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(traceInfo, "1.10.2", "Set .AggregateValue", errorSource, errorTarget);
        BigDecimal aggregateValue = null;
        PRStackFrame smsDiffSourceFrame = null;
        try {
            smsDiffSourceFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = smsDiffSourceFrame.getStepPage();
            // last aggregate minus the error total, never below zero
            aggregateValue = BigDecimal.ZERO;
            // Same floor-at-zero rule as the email branch: with an AggregateValue of 50 and an
            // ErrorTotal of 8 the result is 42, and any ErrorTotal of 50 or more leaves it at 0.
            if (this.pega.getBigDecimalViaPropRef(".pxResults(<last>).AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_36, this.tools.getPrimaryPage(), false, false, false).compareTo(this.tools.getParamAsBigDecimal('R', "ErrorTotal")) > 0) {
                aggregateValue = this.pega.getBigDecimalViaPropRef(".pxResults(<last>).AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_36, this.tools.getPrimaryPage(), false, false, false).subtract(this.tools.getParamAsBigDecimal('R', "ErrorTotal"));
            }
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(smsDiffSourceFrame);
        }
        PRStackFrame smsDiffTargetFrame = null;
        try {
            smsDiffTargetFrame = this.pega.pushStackFrame("PegaAES-Data-CDHSnapshot-Details", null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = smsDiffTargetFrame.getStepPage();
            // Overwrites .AggregateValue on the appended row page bound as TARGET.
            this.pega.setViaPropRef(".AggregateValue", ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.pRef_13, this.myStepPage, aggregateValue, "sRN", false, true);
        }
        finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(smsDiffTargetFrame);
        }
        this.actionEpilog(traceInfo, "1.10.2", "Set .AggregateValue", errorSource, errorTarget);
        return 0;
    }
    
    /**
     * Returned by getMetadata; it holds a single entry set in the static block.
     */
    private static final Map metaData;
    private static final String[] dependencies;
    private static final DependentRuleInfo[] dependentRuleInfos;
    /**
     * These name the return codes that the loops test as literals: 0 goes on to the next item, 1
     * leaves the current page loop, 2 ends the whole model.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Holds the step page for the frame currently pushed; each push assigns it and each pop in a
     * finally block restores it, and cleanForReuse clears it.
     */
    private ClipboardPage myStepPage;
    
    @Override
    public Map getMetadata() {
        return ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.metaData;
    }
    
    /**
     * Nothing to set up or release here, because cleanForReuse resets all per-use state.
     */
    @Override
    public void fuaInit() {
    }
    
    @Override
    public void fuaDestroy() {
    }
    
    @Override
    public String[] getUsedRules() {
        return ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.dependencies;
    }
    
    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.dependentRuleInfos;
    }
    
    public static String getFUAContentHash() {
        return "58e9eef6f869a09046bd7959c3666a66";
    }
    
    /**
     * The rule applies to Code-Pega-List, the same class required for the CDHAggregateNodeReportPg
     * lookups.
     */
    @Override
    public String getDefinitionAppliesToClass() {
        return "Code-Pega-List";
    }
    
    @Override
    public String getAspect() {
        return "Model";
    }
    
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.defaultTraceInfo;
    }
    
    /**
     * Returns a two-element array holding the rule set name and then its version, both taken from
     * defaultTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.defaultTraceInfo.getRuleSetName(), ra_model_mapchannelsstagedpernode_beeb4345ef07a7bfb541b02bff1cb79f.defaultTraceInfo.getRuleSetVersion() };
    }
    
    /**
     * Binds one context as both pega and tools and clears myStepPage and currentRuleKey, so a
     * reused instance carries nothing over from its previous run.
     */
    @Override
    public void cleanForReuse(final PegaAPI aContext) {
        final PegaAPI tools = aContext;
        this.pega = tools;
        this.tools = tools;
        this.myStepPage = null;
        this.currentRuleKey = "";
    }
    
    String currentRuleKey = "";
    /**
     * Each pRef array holds the path segments of a dotted property reference and is passed to
     * get/setViaPropRef together with its string form; pRef_36, for example, mirrors
     * ".pxResults(<last>).AggregateValue".
     */
    public static final String[] pRef_16;
    public static final String[] pRef_34;
    public static final String[] pRef_10;
    public static final String[] pRef_13;
    public static final String[] pRef_36;
    /**
     * These queries are built once in the static block and shared by all instances; each is
     * resolved against whatever page the caller supplies.
     */
    private static final ScalarValueQuery runTypeQuery;
    private static final ScalarValueQuery clusterQuery;
    private static final ScalarValueQuery nodeIdQuery;
    private static final ScalarValueQuery aggregateValueQuery;
    private static final ScalarValueQuery sumQuery;
    private static final ScalarValueQuery summaryValueQuery;
    private static final RuleTraceInfo defaultTraceInfo;
    
    static {
        (metaData = new HashMap(1)).put(".pyCallSuperClassModel", "false");
        // getUsedRules returns this list, naming this model as the one rule it uses.
        dependencies = new String[] { "Rule-Obj-Model:MAPCHANNELSSTAGEDPERNODE" };
        dependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("MAPCHANNELSSTAGEDPERNODE", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "CDHMetrics_20200814T132934378", "01-01-01", "RULE-OBJ-MODEL CODE-PEGA-LIST MAPCHANNELSSTAGEDPERNODE #20200915T115805.186 GMT", "!MAPCHANNELSSTAGEDPERNODE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -160828247) };
        pRef_16 = new String[] { "", "", "RecordsTotal", "" };
        pRef_34 = new String[] { "", "", "pxResults", "1", "AggregateValue", "" };
        pRef_10 = new String[] { "", "", "NodeID", "" };
        pRef_13 = new String[] { "", "", "AggregateValue", "" };
        pRef_36 = new String[] { "", "", "pxResults", "<last>", "AggregateValue", "" };
        // runTypeQuery reads the RunType property, used to key the aggregate data page in step
        // 1.8.
        runTypeQuery = FUAUtil.createQueryBuilder().scalarProperty("RunType").buildScalarValueQuery();
        // clusterQuery reads CurrentCluster from the operator page, supplying the ClusterName key
        // for every data page lookup.
        clusterQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentCluster").buildScalarValueQuery();
        nodeIdQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeID").buildScalarValueQuery();
        aggregateValueQuery = FUAUtil.createQueryBuilder().scalarProperty("AggregateValue").buildScalarValueQuery();
        // sumQuery reads the first element of the pySummaryValue list on a pxPages entry, the
        // value that forEachAggregate adds to RecordsTotal.
        sumQuery = FUAUtil.createQueryBuilder().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        // summaryValueQuery reads AggregateValue from the first pxResults entry of a data page,
        // giving the channel error count.
        summaryValueQuery = FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarProperty("AggregateValue").buildScalarValueQuery();
        defaultTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST MAPCHANNELSSTAGEDPERNODE #20200915T115805.186 GMT", "Code-Pega-List MapChannelsStagedPerNode", "CDHMetrics_20200814T132934378", "01-01-01", "20200923T081925.298 GMT");
    }
}
