/*
 * Runs a data-transform-style routine over node change records. It stamps Param.StartDateTime with
 * the current time, asks the D_NodeChangesForClusterAndNodeTypeEarlierThan data page (keyed by
 * Param.ClusterName, NodeType, NodeId and that time) whether it has any results, and if so walks
 * its pxResults in order. Each result page is pushed as both SOURCE and TARGET; seven of its
 * properties are copied into a NodeChanges page, which is appended to the primary page's pxResults
 * and then removed from the clipboard. A result whose .Source equals "PEGA0008" sets
 * Param.Pega8WasHit, and once that result has been appended the loop stops via the
 * CODE_EXIT_ITERATION return code. Every step is wrapped in actionProlog/actionEpilog tracing, and
 * every context switch pushes a stack frame whose step page is held in myStepPage until a finally
 * block pops it.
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
 * The instance is reusable: cleanForReuse rebinds it to a new context, so per-run state lives only
 * in tools, pega, myStepPage, pz_CurrentRuleKey and the parameter page, while the queries,
 * property references and metadata are static and shared by all instances.
 */
public class ra_model_updatenodetype_fb5fc937071bf7b0b67caa453ccab9a9 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    /**
     * Delegates all setup to cleanForReuse, so a new instance and a reused one start from the same
     * state.
     */
    public ra_model_updatenodetype_fb5fc937071bf7b0b67caa453ccab9a9(PegaAPI aContext)
    {
        cleanForReuse(aContext);
    }

    /**
     * Shared by the three when-evaluations, which log the failure here before wrapping it in an
     * IndeterminateConditionalException.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.UpdateNodeType.Code_Pega_List.Model");

    /**
     * Control returns early in two places: when the data page has no results, and when the loop
     * reports CODE_EXIT_MODEL. The finally block still runs modelEpilog in both cases, so the
     * prolog/epilog pair stays balanced.
     */
    public void perform()
    {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");

        // The trace info is read once into a local so the prolog, every step and the epilog all
        // report against the same object.
        RuleTraceInfo pz_CurrentTraceInfo = traceInfo;
        pega.modelProlog(pz_CurrentTraceInfo);

        // The flag is true when any one of the four begin/end trace events is enabled, so turning
        // on only "Action End" still marks this transform as traced.
        setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));

        // Seeds myStepPage with the caller's step page; later frame pushes overwrite it and their
        // pops restore it.
        myStepPage = tools.getStepPage();

        try
        {
            // The IfPresent variants may return null when no SOURCE or TARGET scope exists; the
            // trace calls receive those values as they are.
            ClipboardPage sourceStart = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetStart = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1", "Set Param.StartDateTime", sourceStart, targetStart);

                // This must come first because both the when-test and the loop pass
                // Param.StartDateTime to the data page as ChangeDate. For example, a run at
                // millisecond time t asks only for node changes earlier than t, formatted by
                // PRDateFormat.formatIDT.
                tools.putParamValue("StartDateTime", 'T', com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis()));
                
            actionEpilog(pz_CurrentTraceInfo, "1", "Set Param.StartDateTime", sourceStart, targetStart);

            
            //Activity step: condition
            if (!hasEarlierNodeChanges(pz_CurrentTraceInfo))
            {
            	// skip the post-when activity steps
                return;
            }
            
            
            // Reached only when the data page reported a result count above zero. The
            // non-IfPresent lookup is used here, so a TARGET scope is expected to exist.
            ClipboardPage targetWhen = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2", "When", null, targetWhen );
           
            
                // A CODE_EXIT_MODEL result ends the whole transform and skips the step-2 epilog;
                // CODE_CONTINUE falls through to it.
                if (processNodeChanges(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
                {
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }
                
            
            // Runs only on the CODE_CONTINUE path, which is also what processNodeChanges returns
            // after an early loop break.
            actionEpilog(pz_CurrentTraceInfo, "2", "When", null, targetWhen );
            


        }
        catch (RuntimeException e)
        {
            // Records the exception against the open action before rethrowing it unchanged, so
            // tracing shows where the run failed.
            traceActionEnd(pz_CurrentTraceInfo, null, e);
            throw e;
        }
        finally
        {
            // Pairs with modelProlog above and runs on normal completion, on either early return,
            // and on exceptions.
            modelEpilog(pz_CurrentTraceInfo);
        }
    }
    
    

    /**
     * Evaluates the when-condition "result count greater than zero" inside its own When stack
     * frame; the finally block hands that frame back through FUAUtil's check, whatever the
     * outcome.
     */
    private boolean hasEarlierNodeChanges(RuleTraceInfo pz_CurrentTraceInfo)
    {
        // Stays true on every path and is passed to the indeterminate-condition check in the
        // finally block.
        boolean pz_CheckMessage_1 = true;
        // This frame is closed by activityPreTranIndeterminateConditionalCheck, not by a pop in
        // this method.
        PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);

        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "D_NodeChangesForClusterAndNodeTypeEarlierThan[ClusterName:Param.ClusterName,NodeType:Param.NodeType,ChangeDate:Param.StartDateTime,NodeId:Param.NodeId].pxResultCount&gt;0");
            try
            {
                // Looks up the data page with the same four parameters as the loop and reads
                // pxResultCount as an integer. A count of 3 gives true and the loop runs; a count
                // of 0 gives false and perform returns without step 2.
                boolean result = resultCountQuery.resolveToInt(tools, pega.findDataPage("D_NodeChangesForClusterAndNodeTypeEarlierThan", false, "NodeType", tools.getParamValue("NodeType"), "NodeId", tools.getParamValue("NodeId"), "ClusterName", tools.getParamValue("ClusterName"), "ChangeDate", tools.getParamValue("StartDateTime")), 'N') > 0;
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "D_NodeChangesForClusterAndNodeTypeEarlierThan[ClusterName:Param.ClusterName,NodeType:Param.NodeType,ChangeDate:Param.StartDateTime,NodeId:Param.NodeId].pxResultCount&gt;0", result);
                return result;
            }
            catch (RuntimeException anyException)
            {
                // Any runtime failure in the lookup or the read becomes an
                // IndeterminateConditionalException whose message starts with the expression text,
                // with the original exception kept as the cause.
                oLog.error("Exception caught while evaluating when", anyException );
                throw new IndeterminateConditionalException("D_NodeChangesForClusterAndNodeTypeEarlierThan[ClusterName:Param.ClusterName,NodeType:Param.NodeType,ChangeDate:Param.StartDateTime,NodeId:Param.NodeId].pxResultCount&gt;0" + " " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            // Runs after both a returned result and a thrown exception, and receives the When
            // frame pushed above.
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
        }
    }
    
    /**
     * Drives the for-each over the data page's pxResults. It returns CODE_EXIT_MODEL only when a
     * page reports it, and otherwise returns CODE_CONTINUE, including when the loop is cut short
     * by CODE_EXIT_ITERATION.
     */
    private int processNodeChanges(RuleTraceInfo pz_CurrentTraceInfo)
    {

        ClipboardPage sourceNodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage targetNodeChanges = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.1", "Set Param.Pega8WasHit", sourceNodeChanges, targetNodeChanges);

            // Cleared before the loop so the per-page check in step 2.2.5 sees only hits set
            // during this run's iterations.
            tools.putParamValue("Pega8WasHit", 'T', false);
            
        actionEpilog(pz_CurrentTraceInfo, "2.1", "Set Param.Pega8WasHit", sourceNodeChanges, targetNodeChanges);

        
        ClipboardProperty pz_ResultsProp = null;
        ClipboardProperty pz_ForEachProp = null;

        // getIfPresent can yield null when the page has no pxResults; in that case the loop is
        // skipped but steps 2.2's prolog, epilog and CODE_CONTINUE still happen.
        pz_ResultsProp = pega.findDataPage("D_NodeChangesForClusterAndNodeTypeEarlierThan", true, "NodeType", tools.getParamValue("NodeType"), "NodeId", tools.getParamValue("NodeId"), "ClusterName", tools.getParamValue("ClusterName"), "ChangeDate", tools.getParamValue("StartDateTime")).getIfPresent("pxResults");

        pz_ForEachProp = pz_ResultsProp;
        
        actionProlog(pz_CurrentTraceInfo, "2.2", "For Each Page In", null, pz_ResultsProp);
   
        if (pz_ForEachProp != null)
        {
            Iterator collectionIt = pz_ForEachProp.iterator();
            // The counter is 1-based and is published as pyForEachCount before each page is
            // processed, so the first page sees "1".
            int loopCount = 1;

            // The label lets the CODE_EXIT_ITERATION case leave the whole loop from inside the
            // switch, not only the current page.
            Iterator_901766265 : while (collectionIt.hasNext())
            {
                tools.putParamValue("pyForEachCount", Integer.toString(loopCount));
                
                // Each element of the pxResults property is a property wrapper; its page value is
                // the result row being processed.
                ClipboardPage nodeChanges = ((ClipboardProperty)collectionIt.next()).getPageValue();
            
                // Start false so the finally block pops only scopes that were actually pushed,
                // even if a push throws.
                boolean pz_NeedToPopTarget = false;
                boolean pz_NeedToPopSource = false;

                try
                {
                    ClipboardPage nodeChanges_1 = null;
                    nodeChanges_1 = nodeChanges;
                    // The same result page is pushed as TARGET and, below, as SOURCE. The
                    // when-test then reads .Source from TARGET, and the copy step reads every
                    // field from SOURCE.
                    pz_NeedToPopTarget = pega.pushScopedStepContext("TARGET", "D_NodeChangesForClusterAndNodeTypeEarlierThan[ClusterName:Param.ClusterName,NodeType:Param.NodeType,ChangeDate:Param.StartDateTime,NodeId:Param.NodeId].pxResults(<CURRENT>)", nodeChanges_1);

                    ClipboardPage nodeChanges_2 = null;
                    nodeChanges_2 = nodeChanges;
                    pz_NeedToPopSource = pega.pushScopedStepContext("SOURCE", "D_NodeChangesForClusterAndNodeTypeEarlierThan[ClusterName:Param.ClusterName,NodeType:Param.NodeType,ChangeDate:Param.StartDateTime,NodeId:Param.NodeId].pxResults(<CURRENT>)", nodeChanges_2);

                    // The list's reference string is passed down as py_IterationTarget;
                    // processNodeChange and its helpers accept it but do not read it.
                    switch(processNodeChange(loopCount, pz_ResultsProp.getReference(), pz_CurrentTraceInfo))
                    {
                        case CODE_EXIT_ITERATION:
                            // Breaks out of the labelled loop, so no later result pages are
                            // processed. Execution continues to the step-2.2 epilog and
                            // CODE_CONTINUE.
                            break  Iterator_901766265;

                        case CODE_EXIT_MODEL:
                            traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            return CODE_EXIT_MODEL;

                        default:
                            // Reached for CODE_CONTINUE and any other code, so the counter
                            // advances only after a page completes normally.
                            loopCount++;
                    }
                }
                finally
                {
                    // Pops run in the finally block so a thrown exception in processNodeChange
                    // still unwinds both scopes pushed for this page.
                    if (pz_NeedToPopTarget)
                    {
                        pega.popScopedStepContext("TARGET");
                    }

                    if (pz_NeedToPopSource)
                    {
                        pega.popScopedStepContext("SOURCE");
                    }

                }
            }
        }

        

        // Reached after normal loop completion, an early break, or a null pxResults; it is skipped
        // only on CODE_EXIT_MODEL.
        actionEpilog(pz_CurrentTraceInfo, "2.2", "For Each Page In", null, pz_ResultsProp);
        
        return CODE_CONTINUE; 
        
    }
    /**
     * Handles one result page in five steps: flag PEGA0008 sources, copy fields into a NodeChanges
     * page, append that page to Primary.pxResults, remove NodeChanges, then stop the loop if the
     * flag is set. On entry, SOURCE and TARGET both hold the current result page.
     */
    private int processNodeChange(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {

        // a PEGA0008 change sets Param.Pega8WasHit
        if (isPega8Source(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
        {
            ClipboardPage targetWhen2 = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.2.1", "When", null, targetWhen2);
            
               // setPega8WasHit always returns CODE_CONTINUE, so neither case is taken with the
               // shown code. A CODE_CONTINUE result skips the switch and reaches the step epilog.
               switch(setPega8WasHit(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
               {
                   case CODE_EXIT_MODEL: 
                        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                        return CODE_EXIT_MODEL;
           
                   case CODE_EXIT_ITERATION:
                	   traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                        return CODE_EXIT_ITERATION;
                }
                
            actionEpilog(pz_CurrentTraceInfo, "2.2.1", "When", null, targetWhen2);
        }
        
        // Tracks whether TARGET was re-pointed at the NodeChanges page, so the finally block below
        // restores the result page only in that case.
        boolean pz_NeedToPopTarget = false;

        try
        {
            PRStackFrame nodeChanges = null;

            try
            {
                // Steps into TARGET (still the current result page) so the NodeChanges reference
                // below resolves in that context.
                nodeChanges = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = nodeChanges.getStepPage();
                ClipboardPage nodeChanges_3 = null;
                String pz_Reference = "";

                PRStackFrame nodeChanges_1 = null;

                try
                {
                    // The inner frame only sets the fixed reference name "NodeChanges"; its pop in
                    // the finally block restores the outer frame's step page.
                    nodeChanges_1 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
                    myStepPage = nodeChanges_1.getStepPage();
                    pz_Reference = "NodeChanges";
                }
                finally
                {
                    myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_1);
                } 

                // The first lookup, with the flag true, can return null.
                nodeChanges_3 = tools.findPage(pz_Reference, true);

                if (nodeChanges_3 == null)
                {
                    nodeChanges_3 = tools.findPage(pz_Reference, false);
                    // When the first lookup found nothing, the page from the second lookup is
                    // given class PegaAES-Data-NodeChanges before it becomes TARGET for the copy
                    // step.
                    nodeChanges_3.putString("pxObjClass", "PegaAES-Data-NodeChanges");
                }

                // From here until the finally block, TARGET is the NodeChanges page while SOURCE
                // remains the current result page. That pairing is what updateNodeChangePage
                // copies between.
                pz_NeedToPopTarget = pega.pushScopedStepContext("TARGET", "NodeChanges", nodeChanges_3);
            }
            finally
            {
                // Pops the outer frame even if the lookup or push above throws.
                myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges);
            } 
            
            ClipboardPage targetUpdate = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.2.2", "Update Page", null, targetUpdate);
               
                // updateNodeChangePage always returns CODE_CONTINUE, so both cases are defensive.
                // An early return here would still pop TARGET in the finally block but skip the
                // step epilog.
                switch(updateNodeChangePage(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
                { 
                   case CODE_EXIT_MODEL: 
                        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                        return CODE_EXIT_MODEL;
           
                   case CODE_EXIT_ITERATION:
                	   traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                        return CODE_EXIT_ITERATION;
                }
            actionEpilog(pz_CurrentTraceInfo, "2.2.2", "Update Page", null, targetUpdate);
        }
        finally
        {
            // Restores TARGET to the current result page, which the later steps and isPega8WasHit
            // rely on.
            if (pz_NeedToPopTarget)
            {
                pega.popScopedStepContext("TARGET");
            }
        }

        ClipboardProperty nodeChanges_2 = null;
        ClipboardProperty pz_ResultsProperty = null;

        PRStackFrame nodeChanges_7 = null;

        try
        {
            nodeChanges_7 = pega.pushStackFrame("Primary.pxResults", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_7.getStepPage();
            // The destination list comes from the primary page's pxResults, not from the data page
            // being iterated, so appended rows accumulate on the primary page.
            pz_ResultsProperty = tools.getPrimaryPage().getProperty("pxResults");
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_7);
        }
        
        nodeChanges_2 = pz_ResultsProperty;
        ClipboardPage nodeChanges_8 = null;
        String pz_Reference_1 = "";

        PRStackFrame nodeChanges_4 = null;

        try
        {
            // Resolves the NodeChanges reference from the SOURCE context this time.
            nodeChanges_4 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_4.getStepPage();
            pz_Reference_1 = "NodeChanges";
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_4);
        } 

        nodeChanges_8 = tools.findPage(pz_Reference_1, true);

        // Without a NodeChanges page nothing is appended and the step's trace calls are skipped
        // entirely.
        if (nodeChanges_8 != null)
        {
            // The page is pushed as SOURCE only for the append's trace calls, then popped right
            // after.
            pega.pushScopedStepContext("SOURCE", nodeChanges_8.getName(), nodeChanges_8);
            actionProlog(pz_CurrentTraceInfo, "2.2.3", "Append to", nodeChanges_8, nodeChanges_2);
            
                // Adds the NodeChanges page to Primary.pxResults; the page is removed from the
                // clipboard in step 2.2.4 right after this.
                nodeChanges_2.add(nodeChanges_8);
                
            actionEpilog(pz_CurrentTraceInfo, "2.2.3", "Append to", nodeChanges_8, nodeChanges_2);
            
            pega.popScopedStepContext("SOURCE");
        }

        PRStackFrame nodeChanges_9 = null;

        try
        {
            // The removal runs with TARGET (the result page) as the step context.
            nodeChanges_9 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_9.getStepPage();
            actionProlog(pz_CurrentTraceInfo, "2.2.4", "Remove NodeChanges", null, null);

            // myStepPage is borrowed to hold the found page; a null result means there is nothing
            // to remove.
            myStepPage = tools.findPage("NodeChanges");
            
            if (myStepPage != null)
            {
                // A page held by a parent property is removed through that property; a top-level
                // page is removed directly.
                ClipboardProperty parentProp = myStepPage.getParentProperty();
    
                if (parentProp != null)
                {
                    parentProp.removeFromClipboard();
                }
                else
                {
                    myStepPage.removeFromClipboard();
                }
            }

            // Resets myStepPage from the located page back to the current step page before the
            // frame is popped.
            myStepPage = tools.getStepPage();
            actionEpilog(pz_CurrentTraceInfo, "2.2.4", "Remove NodeChanges", null, null);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_9);
        } 
        
        // True once any page in this run had Source "PEGA0008", and Param.Pega8WasHit is never
        // cleared inside the loop. The loop therefore ends right after the first such page is
        // appended.
        if (isPega8WasHit(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
        {
            ClipboardPage targetWhen3 = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2.2.5", "When", null, targetWhen3);
            
               // exitForEach always returns CODE_EXIT_ITERATION, so when the flag is set this
               // returns that code and the step-2.2.5 epilog below is not reached.
               switch(exitForEach(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
               {

                   case CODE_EXIT_MODEL: 
                        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                        return CODE_EXIT_MODEL;
           
                   case CODE_EXIT_ITERATION:
	                   traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
	                	return CODE_EXIT_ITERATION;
                }
                
            actionEpilog(pz_CurrentTraceInfo, "2.2.5", "When", null, targetWhen3);
 
        }
        
        // Reached only when the flag was not set, so the caller moves on to the next result page.
        return CODE_CONTINUE;
    }

   

    /**
     * Tests the TARGET page's .Source inside a context-switch frame plus a When frame. Failures
     * are logged and rethrown as IndeterminateConditionalException, as in hasEarlierNodeChanges.
     */
    private boolean isPega8Source(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {
        PRStackFrame nodeChanges = null;

        try
        {
            nodeChanges = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges.getStepPage();
            boolean pz_CheckMessage_2 = true;
            PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);

            try
            {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".Source==\"PEGA0008\"");
                try
                {
                    // The comparison is an exact, case-sensitive string match on the value read as
                    // text.
                    boolean result = sourceQuery.resolveToString(tools, myStepPage, 'T').equals("PEGA0008");
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".Source==\"PEGA0008\"", result);
                    return result;
                }
                catch (RuntimeException anyException)
                {
                    oLog.error("Exception caught while evaluating when", anyException );
                    throw new IndeterminateConditionalException(".Source==\"PEGA0008\"" + " " + anyException.getMessage(), anyException);
                }
            }
            finally
            {
                // Closes the When frame before the outer finally pops the context-switch frame,
                // keeping the frames nested.
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
            }
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges);
        } 
    }


    /**
     * Sets Param.Pega8WasHit to true; the SOURCE frame only supplies the literal value, and the
     * TARGET frame is the context in which the parameter is written.
     */
    private int setPega8WasHit(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {
        ClipboardPage nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.1.1", "Set Param.Pega8WasHit", nodeChanges, nodeChanges_1);

        boolean pz_MergeValue = false;

        PRStackFrame nodeChanges_2 = null;

        try
        {
            nodeChanges_2 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_2.getStepPage();
            // The merged value is the constant true, not a value read from the SOURCE page.
            pz_MergeValue = true;
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_2);
        } 

        PRStackFrame nodeChanges_3 = null;

        try
        {
            nodeChanges_3 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_3.getStepPage();
            
            // Parameters persist across iterations, so this value stays true for every later
            // isPega8WasHit check in the same run.
            tools.putParamValue("Pega8WasHit", 'T', pz_MergeValue);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_3);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.1.1", "Set Param.Pega8WasHit", nodeChanges, nodeChanges_1);

        
        return CODE_CONTINUE;
    }
 
    
    /**
     * Copies seven properties, one at a time, from the SOURCE result page into the TARGET
     * NodeChanges page. Each copy reads inside a SOURCE frame and writes inside a TARGET frame, so
     * myStepPage points at the page being read or written at each moment.
     */
    private int updateNodeChangePage(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {
        ClipboardPage nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        
        actionProlog(pz_CurrentTraceInfo, "2.2.2.1", "Set .Action", nodeChanges, nodeChanges_1);

        String pz_MergeValue = "";

        PRStackFrame nodeChanges_2 = null;

        try
        {
            nodeChanges_2 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_2.getStepPage();
            // Reads .Action as text from the SOURCE step page; the character argument selects the
            // type it is read as.
            pz_MergeValue = actionQuery.resolveToString(tools, myStepPage, 'T');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_2);
        } 

        PRStackFrame nodeChanges_3 = null;

        try
        {
            nodeChanges_3 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_3.getStepPage();

            // Writes through the pRef_13 reference. The type code passed alongside begins with "s"
            // followed by the same letter used for the read.
            pega.setViaPropRef(".Action", pRef_13, myStepPage, pz_MergeValue, "sTN", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_3);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.1", "Set .Action", nodeChanges, nodeChanges_1);

        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.2.2", "Set .ChangeDate", nodeChanges, nodeChanges_1);

        String pz_MergeValue_1 = "";

        PRStackFrame nodeChanges_4 = null;

        try
        {
            nodeChanges_4 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_4.getStepPage();
            // ChangeDate is read with type 'M', unlike the text reads around it, and written with
            // a matching "sMN" code.
            pz_MergeValue_1 = changeDateQuery.resolveToString(tools, myStepPage, 'M');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_4);
        } 

        PRStackFrame nodeChanges_5 = null;

        try
        {
            nodeChanges_5 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_5.getStepPage();
            // The same read-then-write pattern recurs for each remaining field; only the query,
            // reference array and type code change.
            pega.setViaPropRef(".ChangeDate", pRef_17, myStepPage, pz_MergeValue_1, "sMN", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_5);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.2", "Set .ChangeDate", nodeChanges, nodeChanges_1);

        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.2.3", "Set .NodeId", nodeChanges, nodeChanges_1);

        String pz_MergeValue_2 = "";

        PRStackFrame nodeChanges_6 = null;

        try
        {
            nodeChanges_6 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_6.getStepPage();
            pz_MergeValue_2 = nodeIdQuery.resolveToString(tools, myStepPage, 'T');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_6);
        } 

        PRStackFrame nodeChanges_7 = null;

        try
        {
            nodeChanges_7 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_7.getStepPage();
            pega.setViaPropRef(".NodeId", pRef_21, myStepPage, pz_MergeValue_2, "sTN", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_7);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.3", "Set .NodeId", nodeChanges, nodeChanges_1);
        
        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.2.4", "Set .Source", nodeChanges, nodeChanges_1);

        String pz_MergeValue_3 = "";

        PRStackFrame nodeChanges_8 = null;

        try
        {
            nodeChanges_8 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_8.getStepPage();
            pz_MergeValue_3 = sourceQuery.resolveToString(tools, myStepPage, 'T');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_8);
        } 

        PRStackFrame nodeChanges_9 = null;

        try
        {
            nodeChanges_9 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage =nodeChanges_9.getStepPage();
            
            pega.setViaPropRef(".Source", pRef_24, myStepPage, pz_MergeValue_3, "sTN", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_9);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.4", "Set .Source", nodeChanges, nodeChanges_1);

        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.2.5", "Set .ClusterName", nodeChanges, nodeChanges_1);

        String pz_MergeValue_4 = "";

        PRStackFrame nodeChanges_10 = null;

        try
        {
            nodeChanges_10 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_10.getStepPage();
            pz_MergeValue_4 = clusterNameQuery.resolveToString(tools, myStepPage, 'T');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_10);
        } 

        PRStackFrame nodeChanges_11 = null;

        try
        {
            nodeChanges_11 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_11.getStepPage();
            // ClusterName is the only field written with a code carrying a numeric suffix; it is
            // passed through as given.
            pega.setViaPropRef(".ClusterName", pRef_28, myStepPage, pz_MergeValue_4, "sTN128", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_11);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.5", "Set .ClusterName", nodeChanges, nodeChanges_1);
        
        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2.2.2.6", "Set .pxCreateDateTime", nodeChanges, nodeChanges_1);

        String pz_MergeValue_5 = "";

        PRStackFrame nodeChanges_12 = null;

        try
        {
            nodeChanges_12 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_12.getStepPage();
            // pxCreateDateTime is copied from the result page rather than taken from the current
            // time.
            pz_MergeValue_5 = createDateQuery.resolveToString(tools, myStepPage, 'M');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_12);
        } 

        PRStackFrame nodeChanges_13 = null;

        try
        {
            nodeChanges_13 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_13.getStepPage();
            pega.setViaPropRef(".pxCreateDateTime", pRef_32, myStepPage, pz_MergeValue_5, "sMY", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_13);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.6", "Set .pxCreateDateTime", nodeChanges, nodeChanges_1);
        
        nodeChanges = pega.getScopedStepContextIfPresent("SOURCE");
        nodeChanges_1 = pega.getScopedStepContextIfPresent("TARGET");
        
        actionProlog(pz_CurrentTraceInfo, "2.2.2.7", "Set .IsMaintenanceMode", nodeChanges, nodeChanges_1);
        
        String pz_MergeValue_6 = "";
        PRStackFrame nodeChanges_14 = null;

        try
        {
            nodeChanges_14 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeChanges_14.getStepPage();
            // IsMaintenanceMode is read with type 'S' and written with "sSN", keeping its value
            // type distinct from the text fields.
            pz_MergeValue_6 = maintenanceQuery.resolveToString(tools, myStepPage, 'S');
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_14);
        } 

        PRStackFrame nodeChanges_15 = null;

        try
        {
            nodeChanges_15 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges_15.getStepPage();
            pega.setViaPropRef(".IsMaintenanceMode", pRef_36, myStepPage, pz_MergeValue_6, "sSN", false, true);
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges_15);
        } 

        actionEpilog(pz_CurrentTraceInfo, "2.2.2.7", "Set .IsMaintenanceMode", nodeChanges, nodeChanges_1);
        
        // No step in this method can stop the loop or the model, so it always returns
        // CODE_CONTINUE.
        return CODE_CONTINUE;
        
    }
    
    /**
     * Reads Param.Pega8WasHit as a boolean inside the same frame pattern as isPega8Source, with
     * failures wrapped as IndeterminateConditionalException.
     */
    private boolean isPega8WasHit(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {
        PRStackFrame nodeChanges = null;

        try
        {
            nodeChanges = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeChanges.getStepPage();
            boolean pz_CheckMessage_3 = true;
            PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);

            try
            {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.Pega8WasHit==true");
                try
                {
                    // The 'T' argument selects how the parameter is read; the value written
                    // earlier in the run decides the result.
                    boolean result = tools.getParamAsBoolean('T', "Pega8WasHit");
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.Pega8WasHit==true", result);
                    return result;
                }
                catch (RuntimeException anyException)
                {
                    oLog.error("Exception caught while evaluating when", anyException );
                    throw new IndeterminateConditionalException("Param.Pega8WasHit==true" + " " + anyException.getMessage(), anyException);
                }
            }
            finally
            {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_3, pz_modelTargetConditionFrame_3);
            }
        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeChanges);
        } 

       
    }

    /**
     * Does no work besides tracing and always returns CODE_EXIT_ITERATION. That code travels up
     * through processNodeChange to the labelled break in processNodeChanges.
     */
    private int exitForEach(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
    {
        actionProlog(pz_CurrentTraceInfo, "2.2.5.1", "Exit For Each", null, null);
        actionEpilog(pz_CurrentTraceInfo, "2.2.5.1", "Exit For Each", null, null);
        return CODE_EXIT_ITERATION;
    }

     /* METADATA */

    private static final Map oMetaData = new HashMap(1);
    /**
     * Filled in the static block; getUsedRules returns this array itself.
     */
    private static final String oDependencies[];
    private static final DependentRuleInfo oDependentRuleInfos[];
    /**
     * Return codes shared by every step method: 0 continues, 1 ends the for-each loop, 2 ends the
     * whole transform.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * The step page of the innermost pushed frame; each popStackFrameAndReturnStepPage assigns the
     * restored value back here.
     */
    private ClipboardPage myStepPage;

    /**
     * Returns the shared static map, which holds a single entry set in the static block.
     */
    public Map getMetadata()
    {
        return oMetaData;
    }

    /**
     * Neither lifecycle hook does anything; per-run setup happens in cleanForReuse.
     */
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    /**
     * Returns the static dependency array directly, so every caller sees the same array instance.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * A fixed string returned as is; it does not change while the class is loaded.
     */
    public static String getFUAContentHash()
    {
        return "19d2c63ad09c34d610cccc7c0f1d0561";
    }

    /**
     * The class name returned here matches the applies-to class given in the static block's rule
     * key.
     */
    public String getDefinitionAppliesToClass()
    {
        return "Code-Pega-List";
    }

    public String getAspect()
    {
        return "Model";
    }

    /**
     * Returns the same static trace info that perform uses for every prolog and epilog.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return traceInfo;
    }

    /**
     * Builds a new two-element array each call, holding the rule set name then its version from
     * traceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
    }

    /**
     * Binds both tools and pega to the same context and clears myStepPage and pz_CurrentRuleKey,
     * so no page or key from a prior run carries over.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /*  Property references used by this activity */

    public static final String pRef_36[] = { "", "", "IsMaintenanceMode", "" };
    /**
     * Each reference array holds the property name at index 2 and empty strings elsewhere;
     * setViaPropRef receives it together with the matching dotted property name.
     */
    public static final String pRef_21[] = { "", "", "NodeId", "" };
    public static final String pRef_28[] = { "", "", "ClusterName", "" };
    public static final String pRef_13[] = { "", "", "Action", "" };
    public static final String pRef_32[] = { "", "", "pxCreateDateTime", "" };
    public static final String pRef_17[] = { "", "", "ChangeDate", "" };
    public static final String pRef_24[] = { "", "", "Source", "" };
    
    /**
     * Each query reads one named scalar property from the page given at resolve time. They are
     * built once and shared, with the page and type chosen per call.
     */
    private static final ScalarValueQuery actionQuery = FUAUtil.createQueryBuilder().scalarProperty("Action").buildScalarValueQuery();
    private static final ScalarValueQuery sourceQuery = FUAUtil.createQueryBuilder().scalarProperty("Source").buildScalarValueQuery();
    private static final ScalarValueQuery maintenanceQuery = FUAUtil.createQueryBuilder().scalarProperty("IsMaintenanceMode").buildScalarValueQuery();
    private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
    private static final ScalarValueQuery resultCountQuery = FUAUtil.createQueryBuilder().scalarProperty("pxResultCount").buildScalarValueQuery();
    private static final ScalarValueQuery createDateQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
    private static final ScalarValueQuery nodeIdQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeId").buildScalarValueQuery();
    private static final ScalarValueQuery changeDateQuery = FUAUtil.createQueryBuilder().scalarProperty("ChangeDate").buildScalarValueQuery();
    
    /**
     * Assigned in the static block; getRuleSetForUnqualifiedVersion reads its rule set name and
     * version.
     */
    private static final RuleTraceInfo traceInfo;

    /**
     * Populates the metadata map, the single dependency entry, the dependent-rule info and the
     * trace info, all describing the same rule key; this must finish before any instance runs.
     */
    static
    {
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = (new String[] { "Rule-Obj-Model:UPDATENODETYPE" });
        oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("UPDATENODETYPE", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "NodeDetection_20190822T155303057", "01-01-08", "RULE-OBJ-MODEL CODE-PEGA-LIST UPDATENODETYPE #20200702T101721.638 GMT", "!UPDATENODETYPE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1258127265) };
        traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST UPDATENODETYPE #20200702T101721.638 GMT", "Code-Pega-List UpdateNodeType", "NodeDetection_20190822T155303057", "01-01-08", "20200702T101721.638 GMT");
    }

    /**
     * Package-private and reset to an empty string by cleanForReuse; nothing in this class reads
     * it.
     */
    String pz_CurrentRuleKey = "";
}
