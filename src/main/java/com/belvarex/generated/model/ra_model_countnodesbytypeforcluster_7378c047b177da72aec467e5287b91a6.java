/*
 * Builds per-group node counts on the ActualNodeTypeCount page from the pxResults list of the
 * D_ActiveNodesForCluster data page, which is keyed by Param.ClusterName and by a Param.Interval
 * read from a system setting. perform walks that list, scoping both SOURCE and TARGET to the
 * current result page, and hands each page to forEach_1, which skips any nodeID already recorded
 * in NodeTypeCount.ProcessedNodes. For a new node, when_1 records its ID, then either creates
 * (when_2) or increments (otherwise_1) the CountForNodeType entry keyed by the page's
 * pyTextValue(1), and appends the node ID as a new ActiveNodes page. Helpers return CODE_CONTINUE,
 * CODE_EXIT_ITERATION or CODE_EXIT_MODEL to steer the loop, and each frame that sets the shared
 * myStepPage is popped in a finally block that resets it. After the loop the NodeTypeCount page is
 * removed.
 */
package com.belvarex.generated.model;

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
 * One instance runs the transform through perform; the context, step page and rule key it holds
 * are all reset by cleanForReuse, so the same instance can be run again for another context.
 */
public class ra_model_countnodesbytypeforcluster_7378c047b177da72aec467e5287b91a6 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

    /**
     * Used only to log failures while evaluating the two when conditions, just before they are
     * rethrown as IndeterminateConditionalException.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.CountNodesByTypeForCluster.PegaAES_Data_NodeTypeCount.Model");

    /**
     * Delegates to cleanForReuse so a new instance and a reused one start from the same state.
     */
    public ra_model_countnodesbytypeforcluster_7378c047b177da72aec467e5287b91a6(PegaAPI aContext){
        cleanForReuse(aContext);
    }

    /**
     * Runs three steps in order (set the interval, loop over the active nodes, drop NodeTypeCount)
     * between modelProlog and modelEpilog; modelEpilog sits in the finally block, so it runs even
     * when a step throws or the loop asks for an early exit.
     */
    public void perform() {

	  HashStringMap modelKeys = new HashStringMap();
	  modelKeys.putString("pxObjClass", "Rule-Obj-Model");

        RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;

        pega.modelProlog(pz_CurrentTraceInfo);
        // The flag is on when any one of the four data transform or action begin/end trace events
        // is enabled for this rule.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

        // myStepPage starts as the caller's step page; helpers overwrite it as they push frames,
        // and it is restored after step 3.
        myStepPage = tools.getStepPage();
        try {

            // SOURCE and TARGET may be null here because the IfPresent lookup runs before any loop
            // context exists; they are passed only to the trace calls.
            ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1", "Set Param.Interval", source_1, target_1);
            // Param.Interval gets the string returned by the system-setting call, whose third
            // argument is the text "10". This must run before the data page lookup below, which is
            // keyed on this param, so a different interval selects a different data page instance.
            tools.putParamValue("Interval", 'T', (String) pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", null, null, new Object[] { "PegaAES", "NodeDetectionInterval", Integer.toString(10) }));


		  actionEpilog(pz_CurrentTraceInfo, "1", "Set Param.Interval", source_1, target_1);
            ClipboardProperty pz_1;
            ClipboardProperty foreach_prop_1 = null;
            // getIfPresent can yield null when the data page has no pxResults; the loop is then
            // skipped, but step 2's prolog and epilog are still traced.
            pz_1 = pega.findDataPage("D_ActiveNodesForCluster", true, "ClusterName", tools.getParamValue("ClusterName"), "Interval", tools.getParamValue("Interval")).getIfPresent("pxResults");
            foreach_prop_1 = pz_1;
            actionProlog(pz_CurrentTraceInfo, "2", "For Each Page In", null, pz_1);
            if ( foreach_prop_1 != null ) {
                Iterator it = foreach_prop_1.iterator();
                ClipboardPage ctxt_page_1;
                ClipboardProperty p1;
                // The counter is 1-based: the first page sets pyForEachCount to "1", and the same
                // value is passed to every helper for that page.
                int iForEachCounter=0;
                l1: while (it.hasNext()) {
                    iForEachCounter++;
                    tools.putParamValue("pyForEachCount", Integer.toString(iForEachCounter));
                    p1 = (ClipboardProperty)it.next();
                    ctxt_page_1 = p1.getPageValue();
                    // Each pop flag is set only from the result of its own push, so the finally
                    // block pops just the contexts this iteration actually pushed, even when
                    // forEach_1 throws.
                    boolean pop_ctxt_page_1 = false;
                    boolean pop_ctxt_page_2 = false;
                    try {
                        ClipboardPage ctxt_page_target_1 = null;
                        ctxt_page_target_1 = ctxt_page_1;
                        // TARGET and SOURCE both point to the same current result page, so helpers
                        // read .nodeID and .pyTextValue(1) from it whichever context their frame
                        // is built on.
                        pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET", "D_ActiveNodesForCluster[ClusterName:param.ClusterName,Interval:Param.Interval].pxResults(<CURRENT>)", ctxt_page_target_1);
                        ClipboardPage ctxt_page_source_1 = null;
                        ctxt_page_source_1 = ctxt_page_1;
                        pop_ctxt_page_2 = pega.pushScopedStepContext("SOURCE", "D_ActiveNodesForCluster[ClusterName:param.ClusterName,Interval:Param.Interval].pxResults(<CURRENT>)", ctxt_page_source_1);
                        // There is no case for CODE_CONTINUE; that code falls out of the switch
                        // and the loop moves on to the next page.
                        switch (forEach_1(iForEachCounter, foreach_prop_1.getReference(), pz_CurrentTraceInfo)){
                        //CODE_CONTINUE - do nothing
                            case CODE_EXIT_ITERATION:
                                // Leaves the whole loop, not just this page; step 3 still runs
                                // afterwards.
                                break l1;
                            case CODE_EXIT_MODEL:
                                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                                // Returns before step 3, so NodeTypeCount is left on the
                                // clipboard; the finally blocks still pop the contexts and call
                                // modelEpilog.
                                return;
                        }
                    } finally {
                        if (pop_ctxt_page_1) {
                            pega.popScopedStepContext("TARGET");
                        }
                        if (pop_ctxt_page_2) {
                            pega.popScopedStepContext("SOURCE");
                        }
                    }
                }
            }


		  actionEpilog(pz_CurrentTraceInfo, "2", "For Each Page In", null, pz_1);
            actionProlog(pz_CurrentTraceInfo, "3", "Remove NodeTypeCount", null, null);
            // This transform reads and writes NodeTypeCount only through its ProcessedNodes list,
            // so the page is removed once every node page has been visited. If no such page is
            // found, nothing is removed.
            myStepPage = tools.findPage("NodeTypeCount");
            if ( myStepPage != null){
                // An embedded page is removed through its parent property so the parent no longer
                // refers to it; a top-level page has no parent property and is removed directly.
                ClipboardProperty parentProp = myStepPage.getParentProperty();
                if( parentProp != null){
                    parentProp.removeFromClipboard();
                }
                else{
                    myStepPage.removeFromClipboard();
                }
            }
            // Restores the caller's step page, which the NodeTypeCount lookup replaced.
            myStepPage = tools.getStepPage();
            actionEpilog(pz_CurrentTraceInfo, "3", "Remove NodeTypeCount", null, null);
        }
        catch (RuntimeException anyException) {
            // Only runtime exceptions are traced as the action end before being rethrown; the
            // finally block still closes the model trace.
            traceActionEnd(pz_CurrentTraceInfo, null, anyException);
            throw anyException;
        } finally {
            modelEpilog(pz_CurrentTraceInfo);
        }
    }


    /**
     * When the current node is new, returns when_1's control code unchanged, tracing the two exit
     * codes on the way; otherwise returns CODE_CONTINUE without touching any page.
     */
    private int forEach_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo){
        //When clause conditions
        if (whenCondition_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            ClipboardPage target_2 = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.1", "When", null, target_2);
            switch (when_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)){
                case CODE_EXIT_ITERATION :
                    traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                    return CODE_EXIT_ITERATION;
                case CODE_EXIT_MODEL :
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return CODE_EXIT_MODEL;
                default:
                    actionEpilog(pz_CurrentTraceInfo, "2.1", "When", null, target_2);
                    break;
            }
        }
        return CODE_CONTINUE;
    }

    /**
     * Tests whether the current node page's nodeID is absent from NodeTypeCount.ProcessedNodes;
     * returns true for a node not yet seen in this run.
     */
    private boolean whenCondition_1 (int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame ctxt_frame_4 = null;
        boolean _pz_result;
        try {
            // Pushes a frame whose step page is the TARGET context, so the relative .nodeID
            // resolves against the current result page.
            ctxt_frame_4 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_4.getStepPage();

            boolean pz_CheckMessage_1 = true;
            PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "!@ValueListContains(NodeTypeCount.ProcessedNodes,.nodeID)");
                try {
                    // Negated membership test: with ProcessedNodes holding n1 and n2, nodeID n3
                    // yields true, while n1 yields false and that page is skipped.
                    _pz_result = !((Boolean) pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains", null, null, new Object[] { pega.findPageWithException("NodeTypeCount", "PegaAES-Data-NodeTypeCount").getProperty("ProcessedNodes"), scalarValueQuery_2.resolveToString(tools, myStepPage, 'T') }));
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "!@ValueListContains(NodeTypeCount.ProcessedNodes,.nodeID)", _pz_result);
                } catch(RuntimeException anyException) {
                    oLog.error("Exception caught while evaluating when", anyException);
                    // Any runtime failure during evaluation becomes an
                    // IndeterminateConditionalException whose message starts with the when
                    // expression, followed by the cause's message.
                    throw new IndeterminateConditionalException("!@ValueListContains(NodeTypeCount.ProcessedNodes,.nodeID) " + anyException.getMessage(), anyException);
                }
            } finally {
                // Runs whether or not evaluation threw, and receives the check flag and the When
                // frame pushed above.
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
            }
        } finally {
            // Resets myStepPage from the popped context frame in every outcome, including a thrown
            // exception.
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_4);
        }
        return _pz_result;
    }

    /**
     * Handles one new node page: records its ID, creates or increments the group count, appends
     * the ID to the group's ActiveNodes and sets that new entry's content. It returns an exit code
     * only when when_2 or otherwise_1 returns one; otherwise it returns CODE_CONTINUE.
     */
    private int when_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo){
        //Set
        ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.1", "Set NodeTypeCount.ProcessedNodes(<APPEND>)", source_2, target_3);
        String pzSourceVar4 = "";
        PRStackFrame ctxt_frame_6 = null;
        try{
            // The value is read in a SOURCE frame and written in a TARGET frame; in this loop both
            // frames rest on the current node page.
            ctxt_frame_6 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_6.getStepPage();
            pzSourceVar4 = scalarValueQuery_2.resolveToString(tools, myStepPage, 'T');
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_6);
        }
        PRStackFrame ctxt_frame_5 = null;
        try{
            ctxt_frame_5 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_5.getStepPage();
            // Appending the ID here is what makes whenCondition_1 reject the same nodeID on any
            // later page of the list.
            pega.setViaPropRef(".ProcessedNodes(<append>)", pRef_5, pega.findPageWithException("NodeTypeCount", "PegaAES-Data-NodeTypeCount"), pzSourceVar4, "sTN", false, true);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_5);
        }
        actionEpilog(pz_CurrentTraceInfo, "2.1.1", "Set NodeTypeCount.ProcessedNodes(<APPEND>)", source_2, target_3);
        // True when no CountForNodeType entry exists yet for this page's key, which selects
        // initialization; false selects the increment branch.
        if (whenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            ClipboardPage target_4 = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.1.2", "When", null, target_4);
            switch (when_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)){
                case CODE_EXIT_ITERATION:
                    traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                    return CODE_EXIT_ITERATION;
                case CODE_EXIT_MODEL:
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return CODE_EXIT_MODEL;
                default:
                    actionEpilog(pz_CurrentTraceInfo, "2.1.2", "When", null, target_4);
                    break;
            }
        }
        else {
            ClipboardPage target_5 = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.1.3", "Otherwise", null, target_5);
            switch (otherwise_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)){
                case CODE_EXIT_ITERATION :
                    traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                    return CODE_EXIT_ITERATION;
                case CODE_EXIT_MODEL:
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return CODE_EXIT_MODEL;
                default:
                    actionEpilog(pz_CurrentTraceInfo, "2.1.3", "Otherwise", null, target_5);
                    break;
            }
        }
        //Set
        ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.4", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).ActiveNodes(<APPEND>).NodeId", source_3, target_6);
        String pzSourceVar7 = "";
        PRStackFrame ctxt_frame_10 = null;
        try{
            ctxt_frame_10 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_10.getStepPage();
            pzSourceVar7 = scalarValueQuery_2.resolveToString(tools, myStepPage, 'T');
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_10);
        }
        PRStackFrame ctxt_frame_9 = null;
        try{
            ctxt_frame_9 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_9.getStepPage();
            // The group key pyTextValue(1) is resolved twice, once into the path text and once
            // into the reference segments. With key X the path is
            // .CountForNodeType(X).ActiveNodes(<append>).NodeId, which adds a new ActiveNodes page
            // whose NodeId is this node's ID.
            pega.setViaPropRef(new StringBuilder(".CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(").ActiveNodes(<append>).NodeId").toString(), new String[]{"", "", "CountForNodeType", String.valueOf(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')), "ActiveNodes", "<append>", "NodeId", ""}, pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount"), pzSourceVar7, "sTN", false, true);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_9);
        }
        actionEpilog(pz_CurrentTraceInfo, "2.1.4", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).ActiveNodes(<APPEND>).NodeId", source_3, target_6);
        //Set the class of the last appended active node page
        ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.5", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).ActiveNodes(<LAST>).pxObjClass", source_4, target_7);
        String pz_11 = "";
        PRStackFrame ctxt_frame_14 = null;
        try{
            ctxt_frame_14 = pega.pushStackFrame("\"PegaAES-Data-NodeChanges\"", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_14.getStepPage();
            // The class name is a fixed literal; the frame pushed around it does not affect the
            // value.
            pz_11 = "PegaAES-Data-NodeChanges";
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_14);
        }
        // A temporary page of that class; its content is copied onto the newly appended
        // ActiveNodes entry below.
        ClipboardPage tempPage_1 = tools.createPage(pz_11,"");
        ClipboardProperty pz_10 = null;
        PRStackFrame ctxt_frame_13 = null;
        try{
            ctxt_frame_13 = pega.pushStackFrame("ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).ActiveNodes(<LAST>).pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_13.getStepPage();
            // <last> picks the ActiveNodes page just appended in step 2.1.4, so this step must
            // follow it; the pxObjClass property is fetched only to reach its parent page.
            pz_10 = pega.getViaPropRef(new StringBuilder(".CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(").ActiveNodes(<last>).pxObjClass").toString(), new String[]{"", "", "CountForNodeType", String.valueOf(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')), "ActiveNodes", "<last>", "pxObjClass", ""}, pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount"), false, false);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_13);
        }
        ClipboardPage targetPage_1 = pz_10.getParentPage();
        // Copies the temporary page onto the appended entry, and the dictionary then validates
        // that entry.
        targetPage_1.putAll(tempPage_1, (byte)1);
        tools.getDictionary().validate(targetPage_1, false);
        actionEpilog(pz_CurrentTraceInfo, "2.1.5", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).ActiveNodes(<LAST>).pxObjClass", source_4, target_7);
        return CODE_CONTINUE;
    }

    /**
     * Returns true when ActualNodeTypeCount.CountForNodeType(key) has no value, key being the
     * current page's pyTextValue(1).
     */
    private boolean whenCondition_2 (int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame ctxt_frame_15 = null;
        boolean _pz_result;
        try {
            ctxt_frame_15 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_15.getStepPage();

            boolean pz_CheckMessage_2 = true;
            PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "!@Utilities.PropertyHasValue(tools,\"ActualNodeTypeCount.CountForNodeType(\"+.pyTextValue(1)+\")\")");
                try {
                    // With key X the tested reference is ActualNodeTypeCount.CountForNodeType(X);
                    // the result is negated, so a missing entry gives true.
                    _pz_result = !((Boolean) pega.resolveMethodCall("PropertyHasValue--(PublicAPI,String)", "PropertyHasValue", null, "Utilities", new Object[] { tools, new StringBuilder("ActualNodeTypeCount.CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(")").toString() }));
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "!@Utilities.PropertyHasValue(tools,\"ActualNodeTypeCount.CountForNodeType(\"+.pyTextValue(1)+\")\")", _pz_result);
                } catch(RuntimeException anyException) {
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new IndeterminateConditionalException("!@Utilities.PropertyHasValue(tools,\"ActualNodeTypeCount.CountForNodeType(\"+.pyTextValue(1)+\")\") " + anyException.getMessage(), anyException);
                }
            } finally {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
            }
        } finally {
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_15);
        }
        return _pz_result;
    }

    /**
     * Handles the first node of a group: sets Count to 1 and NodeType to the group key on the
     * CountForNodeType entry, then returns CODE_CONTINUE.
     */
    private int when_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo){
        //Set
        ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.2.1", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).Count", source_5, target_8);
        int pzSourceVar13 = 0;
        PRStackFrame ctxt_frame_17 = null;
        try{
            ctxt_frame_17 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_17.getStepPage();
            // The value is the constant 1 whatever the SOURCE page holds; later nodes of the same
            // group go through otherwise_1 instead.
            pzSourceVar13 = 1;
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_17);
        }
        PRStackFrame ctxt_frame_16 = null;
        try{
            ctxt_frame_16 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_16.getStepPage();
            pega.setViaPropRef(new StringBuilder(".CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(").Count").toString(), new String[]{"", "", "CountForNodeType", String.valueOf(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')), "Count", ""}, pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount"), pzSourceVar13, "sNN", false, true);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_16);
        }
        actionEpilog(pz_CurrentTraceInfo, "2.1.2.1", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).Count", source_5, target_8);
        //Set
        ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.2.2", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).NodeType", source_6, target_9);
        String pzSourceVar15 = "";
        PRStackFrame ctxt_frame_21 = null;
        try{
            ctxt_frame_21 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_21.getStepPage();
            pzSourceVar15 = scalarValueQuery_8.resolveToString(tools, myStepPage, 'T');
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_21);
        }
        PRStackFrame ctxt_frame_20 = null;
        try{
            ctxt_frame_20 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_20.getStepPage();
            // NodeType stores the same key that subscripts the entry, so entry X gets NodeType X.
            pega.setViaPropRef(new StringBuilder(".CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(").NodeType").toString(), new String[]{"", "", "CountForNodeType", String.valueOf(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')), "NodeType", ""}, pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount"), pzSourceVar15, "sTN", false, true);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_20);
        }
        actionEpilog(pz_CurrentTraceInfo, "2.1.2.2", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).NodeType", source_6, target_9);
        return CODE_CONTINUE;
    }

    /**
     * Handles later nodes of an existing group by writing the read Count plus one; a count read as
     * 2 is written back as 3. Returns CODE_CONTINUE.
     */
    private int otherwise_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo){
        //Set
        ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1.3.1", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).Count", source_7, target_10);
        int pzSourceVar17 = 0;
        PRStackFrame ctxt_frame_25 = null;
        try{
            ctxt_frame_25 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage =  ctxt_frame_25.getStepPage();
            // The count is read through scalarValueQuery_18 against the primary page, with the
            // group key passed as the CountForNodeType subscript; the write below targets the
            // ActualNodeTypeCount page.
            pzSourceVar17 = scalarValueQuery_18.resolveToInt(tools, tools.getPrimaryPage(), 'N', scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')) + 1;
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_25);
        }
        PRStackFrame ctxt_frame_24 = null;
        try{
            ctxt_frame_24 = pega.pushStackFrame("PegaAES-Data-NodeHealth", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =  ctxt_frame_24.getStepPage();
            pega.setViaPropRef(new StringBuilder(".CountForNodeType(").append(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')).append(").Count").toString(), new String[]{"", "", "CountForNodeType", String.valueOf(scalarValueQuery_8.resolveToString(tools, myStepPage, 'T')), "Count", ""}, pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount"), pzSourceVar17, "sNN", false, true);
        }
        finally{
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_24);
        }
        actionEpilog(pz_CurrentTraceInfo, "2.1.3.1", "Set ActualNodeTypeCount.CountForNodeType(.pyTextValue(1)).Count", source_7, target_10);
        return CODE_CONTINUE;
    } //End Method



    /**
     * The metadata map returned by getMetadata; the static block fills it once with a single
     * entry.
     */
    private static final Map oMetaData = new HashMap(1);
    /**
     * Filled in the static block and returned as is by getUsedRules, so every caller gets the same
     * array instance.
     */
    private static final String oDependencies[];
    /**
     * Filled in the static block and returned as is by getDependentRuleInfos, so every caller gets
     * the same array instance.
     */
    private static final DependentRuleInfo oDependentRuleInfos[];
    /**
     * Control codes passed between the step helpers and perform: carry on, leave the loop, or
     * leave the whole transform.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * The current step page, which relative references resolve against; it is reassigned whenever
     * a stack frame is pushed or popped, and cleanForReuse sets it to null.
     */
    private ClipboardPage myStepPage;

    public Map getMetadata() {
        return oMetaData;
    }

    public void fuaInit() {}

    public void fuaDestroy() {}

    public String[] getUsedRules() {
        return oDependencies;
    }

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "b47ea71589f7335b85ff67e36eee4399";
    }

    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-NodeTypeCount";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array on each call, rule set name first and version second, from
     * the trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * tools and pega both become the same context object; clearing myStepPage and the rule key
     * keeps state from a previous run out of the next perform.
     */
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    static {
        // The map's only entry.
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = (new String[] {
            "Rule-Obj-Model:COUNTNODESBYTYPEFORCLUSTER"
        });
        oDependentRuleInfos = (new DependentRuleInfo[] {
            new DependentRuleInfo("COUNTNODESBYTYPEFORCLUSTER", "Rule-Obj-Model", "PEGAAES-DATA-NODETYPECOUNT", false, "", "NodeDetection_20190822T155303057", "01-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-NODETYPECOUNT COUNTNODESBYTYPEFORCLUSTER #20190827T190117.581 GMT", "!COUNTNODESBYTYPEFORCLUSTER", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -908074489)
        });
    }

    /**
     * Reference segments for .ProcessedNodes(<append>), passed with the path text in step 2.1.1's
     * append.
     */
    public static final String[] pRef_5 = new String[]{"", "", "ProcessedNodes", "<append>"};

    /**
     * Reads nodeID from whichever page it is resolved against, the current result page wherever
     * this transform uses it.
     */
    private static final ScalarValueQuery scalarValueQuery_2 = FUAUtil.createQueryBuilder().scalarProperty("nodeID").buildScalarValueQuery();

    /**
     * Reads CountForNodeType(subscript).Count, with the subscript supplied as an argument when it
     * is resolved.
     */
    private static final ScalarValueQuery scalarValueQuery_18 = FUAUtil.createQueryBuilder().pageGroup("CountForNodeType").scalarProperty("Count").buildScalarValueQuery();

    /**
     * Reads the first entry of the pyTextValue value list, which serves as the group key in every
     * count, NodeType and ActiveNodes step.
     */
    private static final ScalarValueQuery scalarValueQuery_8 = FUAUtil.createQueryBuilder().scalarList("pyTextValue", 1).buildScalarValueQuery();

    /**
     * Trace identity used by perform and by both unqualified-version getters. Static fields
     * initialize in textual order, so this one is set after the static block, which does not use
     * it.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-NODETYPECOUNT COUNTNODESBYTYPEFORCLUSTER #20190827T190117.581 GMT", "PegaAES-Data-NodeTypeCount CountNodesByTypeForCluster", "NodeDetection_20190822T155303057", "01-01-01", "20190918T135156.047 GMT");
}
