/*
 * Builds one node snapshot per cluster and appends each one to the primary page's pxResults list,
 * as a data transform. perform walks every page in D_Clusters.pxResults. For each cluster,
 * processCluster copies the cluster name into a parameter and fills a working NodesSnapshot page.
 * It then applies CountNodesByTypeForCluster to a working ActualNodeTypeCount page and walks its
 * per-type counts and their active nodes, adding one Nodes entry per node through processNodeType,
 * processNode and appendNodeChange. Steps share data through parameters, the named SOURCE and
 * TARGET scoped contexts and the myStepPage field. Each step reports 0 to continue, 1 to leave the
 * enclosing loop or 2 to end the whole transform.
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
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per-run state in myStepPage and currentRuleKey. cleanForReuse resets that state each time
 * an instance is bound to a context, so perform must not rely on anything left over from an
 * earlier run.
 */
public class ra_model_preparecurrentnodessnapshots_4dc6e51c91c8d9bc57f164c202d4f85a extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PrepareCurrentNodesSnapshots.Code_Pega_List.Model");

    /**
     * Exposes the static metadata map that the first static initializer fills; that initializer
     * puts one entry, marking .pyCallSuperClassModel as true.
     */
    public Map getMetadata()
    {
        return oMetaData;
    }

    /**
     * Left empty, because the per-run fields are reset by cleanForReuse rather than here.
     */
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    /**
     * Returns the static dependency list, which holds one key: the key of this same model rule.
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
     * Returns a fixed string constant. The method is static, so the value can be read without
     * creating an instance.
     */
    public static String getFUAContentHash()
    {
        return "70f8bcb7de43119da90e9c0c55868543";
    }

    public String getDefinitionAppliesToClass()
    {
        return "Code-Pega-List";
    }

    public String getAspect()
    {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on every call, holding the rule-set name first and the
     * version second, both read from the shared oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() });
    }

    /**
     * Binds both tools and pega to the same context, so either name can be used for platform
     * calls. It clears myStepPage until perform reads the current step page, and empties
     * currentRuleKey. The constructor calls this too, so a new instance and a rebound one start in
     * the same state.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    public ra_model_preparecurrentnodessnapshots_4dc6e51c91c8d9bc57f164c202d4f85a(PegaAPI aContext)
    {
        super();
        cleanForReuse(aContext);
    }

    public void perform()
    {

        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo traceInfo = oTraceInfo;

        // Opens model tracing. It is paired with modelEpilog in the outer finally, which runs on a
        // normal end, on an early exit code 2 return and on a thrown exception.
        pega.modelProlog(traceInfo);

        // Turns data-transform tracing on when any one of the four begin or end events is enabled
        // for this rule, so later prolog and epilog calls know whether to record.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", traceInfo) || pega.isTraceEnabled("Data Transform End", traceInfo) || pega.isTraceEnabled("Action Begin", traceInfo) || pega.isTraceEnabled("Action End", traceInfo));

        // Captures the caller's step page before any frames are pushed; the step methods later
        // overwrite this shared field as they push and pop frames.
        myStepPage = tools.getStepPage();

        try
        {
 
//1: For Each Page In D_Clusters.pxResults
            {
                ClipboardProperty forEachProp = null;
                ClipboardProperty forEachResult = null;

                ClipboardPage clustersPage = pega.findPageWithException("D_Clusters", "PegaAES-Data-Cluster");

                // getIfPresent yields null when the clusters page has no pxResults. In that case
                // the loop body is skipped but step 1 is still traced through its prolog and
                // epilog.
                forEachResult = clustersPage.getIfPresent("pxResults");

                forEachProp = forEachResult;

                actionProlog(traceInfo, "1", "For Each Page In", null, forEachResult);

                if (forEachProp != null)
                {

                    Iterator forEachItr = forEachProp.iterator();
                    // The counter is one-based and only advances when an iteration returns 0. For
                    // example, with three clusters that all continue, pyForEachCount is set to 1,
                    // 2 and 3 in turn.
                    int forEachCounter = 1;

                    boolean isExitLoop = false;

                    while (forEachItr.hasNext())
                    {
                        // Publishes the current cluster position as a parameter before any nested
                        // step runs. The inner loops in processCluster and processNodeType
                        // overwrite it, then put this value back when they finish.
                        tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
                        ClipboardPage clusterPage = ((ClipboardProperty)forEachItr.next()).getPageValue();

                        boolean restoreContext = false;
                        boolean restoreSourceContext = false;

                        try
                        {
                            ClipboardPage targetPage = null;
                            ClipboardPage sourcePage = null;
                            targetPage = clusterPage;
                            // Points both TARGET and SOURCE at the current cluster page. The
                            // returned flags record whether each push took effect, so the finally
                            // block pops only what was actually pushed.
                            restoreContext = pega.pushScopedStepContext("TARGET", "D_Clusters.pxResults(<CURRENT>)", targetPage);
                            sourcePage = clusterPage;
                            restoreSourceContext = pega.pushScopedStepContext("SOURCE", "D_Clusters.pxResults(<CURRENT>)", sourcePage);

                            // Runs steps 1.1 to 1.7 for this cluster. The result code decides
                            // whether the loop continues, stops (1) or ends the whole transform
                            // (2).
                            int actionResult = processCluster(forEachCounter, forEachProp.getReference(), traceInfo);
                            switch(actionResult)
                            {
                            case 1:
                                isExitLoop = true;
                                break;
                            case 2:
                                traceActionEnd(traceInfo, "Exit Data Transform", null);
                                // Returning from inside the try still runs the finally that pops
                                // both contexts and the outer finally that calls modelEpilog; only
                                // the actionEpilog for step 1 is skipped.
                                return;
                            default:
                                forEachCounter++;
                                break;
                            }
                        }
                        finally
                        {
                            if (restoreContext)
                                pega.popScopedStepContext("TARGET");
                            if (restoreSourceContext)
                                pega.popScopedStepContext("SOURCE");
                        }

                        // The loop exit is checked after the finally block, so the TARGET and
                        // SOURCE contexts are already restored before iteration stops.
                        if (isExitLoop)
                            break;
                    }
                }
                actionEpilog(traceInfo, "1", "For Each Page In", null, forEachResult);

            }
        }
        catch (RuntimeException re)
        {
            // Records the failure in the trace before rethrowing, so the trace shows where the
            // transform stopped; modelEpilog still runs afterwards in the finally.
            traceActionEnd(traceInfo, null, re);
            throw re;
        }
        finally
        {
            modelEpilog(traceInfo);
        }
    }

    /**
     * Runs steps 1.1 to 1.7 for the cluster that SOURCE and TARGET point at, and returns 0, 1 or 2
     * to perform. It fills and counts two top-level working pages, adds a Nodes entry for each
     * active node, appends the snapshot to the primary pxResults, then removes both working pages.
     * Because they are removed, the next cluster's find-or-create lookup does not find this
     * cluster's pages.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private int processCluster(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

        ClipboardPage setSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage setTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.1", "Set Param.ClusterName", setSource, setTarget);
        String clusterName = "";
        PRStackFrame sourceFrame = null;
        try
        {

            // Reads through a frame whose step page comes from the SOURCE context, so the
            // ClusterName query resolves against the current cluster page.
            sourceFrame = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = sourceFrame.getStepPage();
            clusterName = clusterNameQuery.resolveToString(tools, myStepPage, 'T');

        }
        finally
        {
            // Popping inside finally keeps the frame stack balanced even if the query throws, and
            // restores myStepPage to the page returned by the pop.
            myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame);
        }
        PRStackFrame targetFrame = null;
        try
        {

            targetFrame = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = targetFrame.getStepPage();
            // Stores the cluster name as a parameter under TARGET's frame. The value is read here
            // but not copied onto any page in this step.
            tools.putParamValue("ClusterName", 'T', clusterName);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame);
        }
        ClipboardPage sourcePage = null;
        sourcePage = setSource;
        ClipboardPage targetPage = null;
        targetPage = setTarget;

        actionEpilog(traceInfo, "1.1", "Set Param.ClusterName", sourcePage, targetPage);

        boolean restoreContext = false;
        try
        {

//1.2: Update Page
            PRStackFrame switchFrame = null;
            try
            {

                // This outer frame only switches context for the TARGET update; the inner frame
                // evaluates the target page name, which here is the fixed text NodesSnapshot.
                switchFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = switchFrame.getStepPage();
                ClipboardPage snapshotPage = null;
                String snapshotPageName = "";
                PRStackFrame nameFrame = null;
                try
                {

                    nameFrame = pega.pushStackFrame("NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
                    myStepPage = nameFrame.getStepPage();
                    snapshotPageName = "NodesSnapshot";

                }
                finally
                {
                    myStepPage = pega.popStackFrameAndReturnStepPage(nameFrame);
                }
                // Find-or-create: the first lookup passes true, and a null result leads to a
                // second call with false. The page returned by that second call is stamped with
                // class PegaAES-Data-NodesSnapshot, so later steps find it with that class.
                snapshotPage = tools.findPage(snapshotPageName, true);
                if (snapshotPage == null)
                {
                    snapshotPage = tools.findPage(snapshotPageName, false);
                    snapshotPage.putString("pxObjClass", "PegaAES-Data-NodesSnapshot");
                }
                // Repoints TARGET at the snapshot page for the nested set actions. The finally
                // below pops it only when the push took effect, so TARGET is the cluster page
                // again for step 1.3.
                restoreContext = pega.pushScopedStepContext("TARGET", "NodesSnapshot", snapshotPage);

            }
            finally
            {
                myStepPage = pega.popStackFrameAndReturnStepPage(switchFrame);
            }

            ClipboardPage snapshotTarget = pega.getScopedStepContext("TARGET");

            actionProlog(traceInfo, "1.2", "Update Page", null, snapshotTarget);

            // Passes the cluster counter down unchanged. Codes 1 and 2 are handed straight up to
            // perform after tracing the end of the action.
            int actionResult = setSnapshotFields(forEachCounter, py_IterationTarget, traceInfo);
            switch(actionResult)
            {
            case 1:
                traceActionEnd(traceInfo, "For Each Page In", null);
                return 1;

            case 2:
                traceActionEnd(traceInfo, "Exit Data Transform", null);
                return 2;
            }

            actionEpilog(traceInfo, "1.2", "Update Page", null, snapshotTarget);

        }
        finally
        {
            if (restoreContext)
                pega.popScopedStepContext("TARGET");
        }
        boolean restoreContext2 = false;
        try
        {

//1.3: Update Page
            PRStackFrame switchFrame = null;
            try
            {

                switchFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = switchFrame.getStepPage();
                ClipboardPage countPage = null;
                String countPageName = "";
                PRStackFrame nameFrame = null;
                try
                {

                    nameFrame = pega.pushStackFrame("ActualNodeTypeCount", null, pega.getScopedStepContext("TARGET"), false, false);
                    myStepPage = nameFrame.getStepPage();
                    countPageName = "ActualNodeTypeCount";

                }
                finally
                {
                    myStepPage = pega.popStackFrameAndReturnStepPage(nameFrame);
                }
                // Uses the same find-or-create pattern as step 1.2, for the top-level
                // ActualNodeTypeCount page with class PegaAES-Data-NodeTypeCount.
                countPage = tools.findPage(countPageName, true);
                if (countPage == null)
                {
                    countPage = tools.findPage(countPageName, false);
                    countPage.putString("pxObjClass", "PegaAES-Data-NodeTypeCount");
                }
                restoreContext2 = pega.pushScopedStepContext("TARGET", "ActualNodeTypeCount", countPage);

            }
            finally
            {
                myStepPage = pega.popStackFrameAndReturnStepPage(switchFrame);
            }

            ClipboardPage countTarget = pega.getScopedStepContext("TARGET");

            actionProlog(traceInfo, "1.3", "Update Page", null, countTarget);

            // Fills the count page by applying the CountNodesByTypeForCluster data transform while
            // TARGET points at it.
            int actionResult = applyCountModel(forEachCounter, py_IterationTarget, traceInfo);
            switch(actionResult)
            {
            case 1:
                traceActionEnd(traceInfo, "For Each Page In", null);
                return 1;

            case 2:
                traceActionEnd(traceInfo, "Exit Data Transform", null);
                return 2;
            }

            actionEpilog(traceInfo, "1.3", "Update Page", null, countTarget);

        }
        finally
        {
            if (restoreContext2)
                pega.popScopedStepContext("TARGET");
        }

//1.4: For Each Page In ActualNodeTypeCount.CountForNodeType
        {
            ClipboardProperty forEachProp = null;
            ClipboardProperty forEachResult = null;

            ClipboardProperty countForNodeType = null;
            ClipboardPage nodeTypeCountPage;
            PRStackFrame propertyFrame = null;
            try
            {

                propertyFrame = pega.pushStackFrame("ActualNodeTypeCount.CountForNodeType", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = propertyFrame.getStepPage();
                // Reads CountForNodeType from the top-level ActualNodeTypeCount page that step 1.3
                // filled. A null result from getIfPresent skips the loop body below.
                nodeTypeCountPage = pega.findPageWithException("ActualNodeTypeCount", "PegaAES-Data-NodeTypeCount");
                countForNodeType = nodeTypeCountPage.getIfPresent("CountForNodeType");

            }
            finally
            {
                myStepPage = pega.popStackFrameAndReturnStepPage(propertyFrame);
            }
            forEachResult = countForNodeType;
            forEachProp = forEachResult;

            actionProlog(traceInfo, "1.4", "For Each Page In", null, forEachResult);

            if (forEachProp != null)
            {

                Iterator forEachItr = forEachProp.iterator();
                // Uses its own one-based counter; the cluster counter stays in forEachCounter so
                // it can be restored later.
                int loopCounter = 1;

                boolean isExitLoop = false;

                try
                {

                    while (forEachItr.hasNext())
                    {
                        tools.putParamValue("pyForEachCount", Integer.toString(loopCounter));
                        ClipboardPage currentPage = ((ClipboardProperty)forEachItr.next()).getPageValue();

                        boolean restoreTarget = false;
                        boolean restoreSource = false;

                        try
                        {
                            PRStackFrame targetSwitchFrame = null;
                            try
                            {

                                targetSwitchFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                                myStepPage = targetSwitchFrame.getStepPage();
                                ClipboardPage loopTarget = null;
                                loopTarget = currentPage;
                                // Points both TARGET and SOURCE at the current count entry, so
                                // processNodeType reads its node type and active nodes from that
                                // entry.
                                restoreTarget = pega.pushScopedStepContext("TARGET", "ActualNodeTypeCount.CountForNodeType(<CURRENT>)", loopTarget);

                            }
                            finally
                            {
                                myStepPage = pega.popStackFrameAndReturnStepPage(targetSwitchFrame);
                            }

                            PRStackFrame sourceSwitchFrame = null;
                            try
                            {

                                sourceSwitchFrame = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
                                myStepPage = sourceSwitchFrame.getStepPage();
                                ClipboardPage loopSource = null;
                                loopSource = currentPage;
                                restoreSource = pega.pushScopedStepContext("SOURCE", "ActualNodeTypeCount.CountForNodeType(<CURRENT>)", loopSource);

                            }
                            finally
                            {
                                myStepPage = pega.popStackFrameAndReturnStepPage(sourceSwitchFrame);
                            }

                            // Passes the type loop's position as the callee's forEachCounter;
                            // processNodeType uses it to restore pyForEachCount after its own node
                            // loop.
                            int actionResult = processNodeType(loopCounter, forEachProp.getReference(), traceInfo);
                            switch(actionResult)
                            {
                            // Code 1 ends only this type loop. processCluster then goes on to
                            // steps 1.5 to 1.7 and returns 0, so the cluster loop in perform keeps
                            // going.
                            case 1:
                                isExitLoop = true;
                                traceActionEnd(traceInfo, "For Each Page In", null);
                                break;
                            case 2:
                                traceActionEnd(traceInfo, "Exit Data Transform", null);
                                return 2;
                            default:
                                loopCounter++;
                                break;
                            }
                        }
                        finally
                        {
                            if (restoreTarget)
                                pega.popScopedStepContext("TARGET");
                            if (restoreSource)
                                pega.popScopedStepContext("SOURCE");
                        }

                        if (isExitLoop)
                            break;
                    }
                }
                finally
                {
                    // Restores the parameter to the cluster position once the type loop ends, even
                    // if it ends by exception. For example, on cluster 2 with three types the
                    // parameter goes 1, 2, 3 and then back to 2.
                    tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
                }
            }
            actionEpilog(traceInfo, "1.4", "For Each Page In", null, forEachResult);

        }
        ClipboardProperty resultsProperty = null;

        ClipboardProperty resultsValue;
        ClipboardProperty primaryResults;
        PRStackFrame resultsFrame = null;
        try
        {

            resultsFrame = pega.pushStackFrame("Primary.pxResults", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = resultsFrame.getStepPage();
            // Takes pxResults from the primary page with getProperty rather than getIfPresent, so
            // the append below has a property to add to.
            primaryResults = tools.getPrimaryPage().getProperty("pxResults");

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(resultsFrame);
        }
        resultsValue = primaryResults;
        resultsProperty = resultsValue;

        ClipboardPage snapshotSource = null;
        String snapshotName = "";
        PRStackFrame snapshotFrame = null;
        try
        {

            snapshotFrame = pega.pushStackFrame("NodesSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = snapshotFrame.getStepPage();
            snapshotName = "NodesSnapshot";

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(snapshotFrame);
        }
        // Looks up the existing snapshot only; if no NodesSnapshot page is found, step 1.5 is
        // skipped and nothing is appended for this cluster.
        snapshotSource = tools.findPage(snapshotName, true);
        if (snapshotSource != null)
        {

//1.5: Append to
            pega.pushScopedStepContext("SOURCE", snapshotSource.getName(), snapshotSource);

            actionProlog(traceInfo, "1.5", "Append to", snapshotSource, resultsProperty);

            // Adds the filled snapshot page to the primary pxResults list. This happens before
            // step 1.7 removes the working NodesSnapshot page.
            resultsProperty.add(snapshotSource);

            actionEpilog(traceInfo, "1.5", "Append to", snapshotSource, resultsProperty);

            pega.popScopedStepContext("SOURCE");

        }

//1.6: Remove ActualNodeTypeCount
        PRStackFrame removeCountFrame = null;
        try
        {

            removeCountFrame = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = removeCountFrame.getStepPage();

            actionProlog(traceInfo, "1.6", "Remove ActualNodeTypeCount", null, null);

            // Removes the working count page. If the page sits under a parent property, that
            // property is removed; otherwise the page itself is removed.
            myStepPage = tools.findPage("ActualNodeTypeCount");
            if (myStepPage != null)
            {
                ClipboardProperty parentProp = myStepPage.getParentProperty();
                if (parentProp != null)
                    parentProp.removeFromClipboard();
                else
                    myStepPage.removeFromClipboard();
            }
            // Resets myStepPage to the current step page, so the epilog and the frame pop do not
            // see the removed page.
            myStepPage = tools.getStepPage();

            actionEpilog(traceInfo, "1.6", "Remove ActualNodeTypeCount", null, null);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(removeCountFrame);
        }

//1.7: Remove NodesSnapshot
        PRStackFrame removeSnapshotFrame = null;
        try
        {

            removeSnapshotFrame = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = removeSnapshotFrame.getStepPage();

            actionProlog(traceInfo, "1.7", "Remove NodesSnapshot", null, null);

            // Removes the working snapshot the same way, after step 1.5 has appended it, so the
            // next cluster's step 1.2 creates a new snapshot page.
            myStepPage = tools.findPage("NodesSnapshot");
            if (myStepPage != null)
            {
                ClipboardProperty parentProp = myStepPage.getParentProperty();
                if (parentProp != null)
                    parentProp.removeFromClipboard();
                else
                    myStepPage.removeFromClipboard();
            }
            myStepPage = tools.getStepPage();

            actionEpilog(traceInfo, "1.7", "Remove NodesSnapshot", null, null);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(removeSnapshotFrame);
        }
        // Returns 0 once every step has run, including when the type loop stopped early with code
        // 1.
        return 0;
    }

    /**
     * Fills three fields on the snapshot page that TARGET points at: ClusterName copied from the
     * cluster page in SOURCE, Name set to the literal Current, and SnapshotDateTime set to the
     * current time. Each Set action reads under a SOURCE frame and writes under a TARGET frame,
     * and the method always returns 0.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private int setSnapshotFields(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

//1.2.1: Set .ClusterName
        ClipboardPage clusterSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage clusterTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.2.1", "Set .ClusterName", clusterSource, clusterTarget);
        String clusterName = "";
        PRStackFrame clusterSourceFrame = null;
        try
        {

            clusterSourceFrame = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = clusterSourceFrame.getStepPage();
            // SOURCE is still the cluster page here, because processCluster only repointed TARGET
            // at the snapshot page.
            clusterName = clusterNameQuery.resolveToString(tools, myStepPage, 'T');

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(clusterSourceFrame);
        }
        PRStackFrame clusterTargetFrame = null;
        try
        {

            clusterTargetFrame = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = clusterTargetFrame.getStepPage();
            // Writes through the reference text together with its path-segment array pRef_11,
            // which names ClusterName as the single property segment.
            pega.setViaPropRef(".ClusterName", pRef_11, myStepPage, clusterName, "sTN128", false, true);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(clusterTargetFrame);
        }
        ClipboardPage sourcePage = null;
        sourcePage = clusterSource;
        ClipboardPage targetPage = null;
        targetPage = clusterTarget;

        actionEpilog(traceInfo, "1.2.1", "Set .ClusterName", sourcePage, targetPage);

//1.2.2: Set .Name
        ClipboardPage nameSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage nameTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.2.2", "Set .Name", nameSource, nameTarget);
        String nameValue = "";
        PRStackFrame nameSourceFrame = null;
        try
        {

            nameSourceFrame = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nameSourceFrame.getStepPage();
            nameValue = "Current";

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nameSourceFrame);
        }
        PRStackFrame nameTargetFrame = null;
        try
        {

            nameTargetFrame = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nameTargetFrame.getStepPage();
            // Name always gets the fixed value Current, whichever cluster is being processed.
            pega.setViaPropRef(".Name", pRef_14, myStepPage, nameValue, "sTN", false, true);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nameTargetFrame);
        }
        sourcePage = null;
        sourcePage = nameSource;
        targetPage = null;
        targetPage = nameTarget;

        actionEpilog(traceInfo, "1.2.2", "Set .Name", sourcePage, targetPage);

//1.2.3: Set .SnapshotDateTime
        ClipboardPage dateSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage dateTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.2.3", "Set .SnapshotDateTime", dateSource, dateTarget);
        BigDecimal snapshotDateTime = null;
        PRStackFrame dateSourceFrame = null;
        try
        {

            dateSourceFrame = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = dateSourceFrame.getStepPage();
            // Formats the current clock time as a platform date-time string, then parses it back
            // into the BigDecimal form that the SnapshotDateTime write below receives.
            snapshotDateTime = FUAUtil.parseStringAsDateTime(pega, PRDateFormat.formatIDT(System.currentTimeMillis()));

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(dateSourceFrame);
        }
        PRStackFrame dateTargetFrame = null;
        try
        {

            dateTargetFrame = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = dateTargetFrame.getStepPage();
            // Uses pRef_17 as the path segments for SnapshotDateTime and passes the parsed
            // BigDecimal instead of a string.
            pega.setViaPropRef(".SnapshotDateTime", pRef_17, myStepPage, snapshotDateTime, "sMN", false, true);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(dateTargetFrame);
        }
        sourcePage = null;
        sourcePage = dateSource;
        targetPage = null;
        targetPage = dateTarget;

        actionEpilog(traceInfo, "1.2.3", "Set .SnapshotDateTime", sourcePage, targetPage);

        return 0;
    }

    /**
     * Applies the CountNodesByTypeForCluster data transform to the page TARGET points at, which
     * processCluster has set to ActualNodeTypeCount, and always returns 0.
     */
    private int applyCountModel(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

        PRStackFrame applyFrame = null;
        try
        {

//1.3.1: Apply Data Transform CountNodesByTypeForCluster
            applyFrame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = applyFrame.getStepPage();

            actionProlog(traceInfo, "1.3.1", "Apply Data Transform CountNodesByTypeForCluster", null, null);

            // The rule is looked up by the step page's class; a missing step page or an empty
            // class name falls back to Code-Pega-List.
            String className = null;
            if (myStepPage != null)
                className = myStepPage.getClassName();
            if (className == null || className.length() == 0)
                className = "Code-Pega-List";
            StringMap modelKeys = new HashStringMap(3);
            modelKeys.putString("pxObjClass", "Rule-Obj-Model");
            modelKeys.putString("pyModelName", "CountNodesByTypeForCluster");
            modelKeys.putString("pyClassName", className);
            // The keys name a model rule by pxObjClass, model name and class. No parameter page is
            // passed, so the applied transform works on this step page directly.
            tools.applyModel(myStepPage, modelKeys, null);

            actionEpilog(traceInfo, "1.3.1", "Apply Data Transform CountNodesByTypeForCluster", null, null);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(applyFrame);
        }
        return 0;
    }

    /**
     * Runs steps 1.4.1 and 1.4.2 for one CountForNodeType entry. It copies the entry's NodeType
     * into a parameter, then walks the entry's ActiveNodes, calling processNode for each node. A
     * code 2 from a node ends the whole transform, while a code 1 only ends the node loop.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private int processNodeType(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

//1.4.1: Set Param.NodeType
        ClipboardPage setSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage setTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.4.1", "Set Param.NodeType", setSource, setTarget);
        String nodeType = "";
        PRStackFrame sourceFrame = null;
        try
        {

            sourceFrame = pega.pushStackFrame("PegaAES-Data-NodeTypeCount", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = sourceFrame.getStepPage();
            // SOURCE points at the current count entry, so the NodeType query resolves against
            // that entry.
            nodeType = nodeTypeQuery.resolveToString(tools, myStepPage, 'T');

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame);
        }
        PRStackFrame targetFrame = null;
        try
        {

            targetFrame = pega.pushStackFrame("PegaAES-Data-NodeTypeCount", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = targetFrame.getStepPage();
            // Param.NodeType stays set for every node in the loop below; appendNodeChange reads it
            // back for each Nodes entry it creates.
            tools.putParamValue("NodeType", 'T', nodeType);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame);
        }
        ClipboardPage sourcePage = null;
        sourcePage = setSource;
        ClipboardPage targetPage = null;
        targetPage = setTarget;

        actionEpilog(traceInfo, "1.4.1", "Set Param.NodeType", sourcePage, targetPage);

//1.4.2: For Each Page In .ActiveNodes
        {
            ClipboardProperty forEachProp = null;
            ClipboardProperty forEachResult = null;

            ClipboardProperty activeNodes = null;
            ClipboardProperty activeNodesLookup;
            PRStackFrame propertyFrame = null;
            try
            {

                propertyFrame = pega.pushStackFrame(".ActiveNodes", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = propertyFrame.getStepPage();
                // ActiveNodes is read from the page that TARGET points at, which is the same count
                // entry; a null result from getIfPresent skips the node loop.
                activeNodesLookup = myStepPage.getIfPresent("ActiveNodes");
                activeNodes = activeNodesLookup;

            }
            finally
            {
                myStepPage = pega.popStackFrameAndReturnStepPage(propertyFrame);
            }
            forEachResult = activeNodes;
            forEachProp = forEachResult;

            actionProlog(traceInfo, "1.4.2", "For Each Page In", null, forEachResult);

            if (forEachProp != null)
            {

                Iterator forEachItr = forEachProp.iterator();
                int loopCounter = 1;

                boolean isExitLoop = false;

                try
                {

                    while (forEachItr.hasNext())
                    {
                        tools.putParamValue("pyForEachCount", Integer.toString(loopCounter));
                        ClipboardPage currentPage = ((ClipboardProperty)forEachItr.next()).getPageValue();

                        boolean restoreTarget = false;
                        boolean restoreSource = false;

                        try
                        {
                            PRStackFrame targetSwitchFrame = null;
                            try
                            {

                                targetSwitchFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                                myStepPage = targetSwitchFrame.getStepPage();
                                ClipboardPage loopTarget = null;
                                loopTarget = currentPage;
                                // Points TARGET and SOURCE at the current active node, so
                                // processNode reads that node's NodeId.
                                restoreTarget = pega.pushScopedStepContext("TARGET", ".ActiveNodes(<CURRENT>)", loopTarget);

                            }
                            finally
                            {
                                myStepPage = pega.popStackFrameAndReturnStepPage(targetSwitchFrame);
                            }

                            PRStackFrame sourceSwitchFrame = null;
                            try
                            {

                                sourceSwitchFrame = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
                                myStepPage = sourceSwitchFrame.getStepPage();
                                ClipboardPage loopSource = null;
                                loopSource = currentPage;
                                restoreSource = pega.pushScopedStepContext("SOURCE", ".ActiveNodes(<CURRENT>)", loopSource);

                            }
                            finally
                            {
                                myStepPage = pega.popStackFrameAndReturnStepPage(sourceSwitchFrame);
                            }

                            int actionResult = processNode(loopCounter, forEachProp.getReference(), traceInfo);
                            switch(actionResult)
                            {
                            case 1:
                                isExitLoop = true;
                                traceActionEnd(traceInfo, "For Each Page In", null);
                                break;
                            case 2:
                                traceActionEnd(traceInfo, "Exit Data Transform", null);
                                return 2;
                            default:
                                loopCounter++;
                                break;
                            }
                        }
                        finally
                        {
                            if (restoreTarget)
                                pega.popScopedStepContext("TARGET");
                            if (restoreSource)
                                pega.popScopedStepContext("SOURCE");
                        }

                        if (isExitLoop)
                            break;
                    }
                }
                finally
                {
                    // Restores the parameter to the type loop's position, passed in as
                    // forEachCounter, even if the node loop throws.
                    tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
                }
            }
            actionEpilog(traceInfo, "1.4.2", "For Each Page In", null, forEachResult);

        }
        return 0;
    }

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private int processNode(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

//1.4.2.1: Set Param.NodeId
        ClipboardPage setSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage setTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.4.2.1", "Set Param.NodeId", setSource, setTarget);
        String nodeId = "";
        PRStackFrame sourceFrame = null;
        try
        {

            sourceFrame = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = sourceFrame.getStepPage();
            // SOURCE is the active node page here, and the node's own NodeId property is resolved
            // from it.
            nodeId = nodeIdQuery.resolveToString(tools, myStepPage, 'T');

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame);
        }
        PRStackFrame targetFrame = null;
        try
        {

            targetFrame = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = targetFrame.getStepPage();
            tools.putParamValue("NodeId", 'T', nodeId);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame);
        }
        ClipboardPage sourcePage = null;
        sourcePage = setSource;
        ClipboardPage targetPage = null;
        targetPage = setTarget;

        actionEpilog(traceInfo, "1.4.2.1", "Set Param.NodeId", sourcePage, targetPage);

        boolean restoreContext = false;
        try
        {

//1.4.2.2: Update Page
            PRStackFrame switchFrame = null;
            try
            {

                switchFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
                myStepPage = switchFrame.getStepPage();
                ClipboardPage snapshotPage = null;
                String snapshotPageName = "";
                PRStackFrame nameFrame = null;
                try
                {

                    nameFrame = pega.pushStackFrame("NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
                    myStepPage = nameFrame.getStepPage();
                    snapshotPageName = "NodesSnapshot";

                }
                finally
                {
                    myStepPage = pega.popStackFrameAndReturnStepPage(nameFrame);
                }
                // The snapshot page from step 1.2 normally still exists at this point, because it
                // is only removed in step 1.7. The create branch only runs when that lookup
                // returns null.
                snapshotPage = tools.findPage(snapshotPageName, true);
                if (snapshotPage == null)
                {
                    snapshotPage = tools.findPage(snapshotPageName, false);
                    snapshotPage.putString("pxObjClass", "PegaAES-Data-NodesSnapshot");
                }
                // TARGET moves from the active node to the snapshot page for the duration of
                // appendNodeChange; the finally below puts it back before the node loop moves on.
                restoreContext = pega.pushScopedStepContext("TARGET", "NodesSnapshot", snapshotPage);

            }
            finally
            {
                myStepPage = pega.popStackFrameAndReturnStepPage(switchFrame);
            }

            ClipboardPage snapshotTarget = pega.getScopedStepContext("TARGET");

            actionProlog(traceInfo, "1.4.2.2", "Update Page", null, snapshotTarget);

            int actionResult = appendNodeChange(forEachCounter, py_IterationTarget, traceInfo);
            switch(actionResult)
            {
            case 1:
                traceActionEnd(traceInfo, "For Each Page In", null);
                return 1;

            case 2:
                traceActionEnd(traceInfo, "Exit Data Transform", null);
                return 2;
            }

            actionEpilog(traceInfo, "1.4.2.2", "Update Page", null, snapshotTarget);

        }
        finally
        {
            if (restoreContext)
                pega.popScopedStepContext("TARGET");
        }
        return 0;
    }

    /**
     * Adds one entry to the snapshot's Nodes list. NodeId is set through an append reference,
     * which creates the entry, and NodeType is then set on the last entry. The order matters:
     * reversing it would write NodeType onto the previous node's entry, or onto no entry when the
     * list is empty.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private int appendNodeChange(int forEachCounter, String py_IterationTarget, RuleTraceInfo traceInfo)
    {

//1.4.2.2.1: Set .Nodes(<APPEND>).NodeId
        ClipboardPage nodeIdSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage nodeIdTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.4.2.2.1", "Set .Nodes(<APPEND>).NodeId", nodeIdSource, nodeIdTarget);
        String nodeId = "";
        PRStackFrame nodeIdSourceFrame = null;
        try
        {

            nodeIdSourceFrame = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeIdSourceFrame.getStepPage();
            // The value comes from the parameter set in processNode, not from a page, so the
            // source frame only supplies context.
            nodeId = tools.getParamValue("NodeId");

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeIdSourceFrame);
        }
        PRStackFrame nodeIdTargetFrame = null;
        try
        {

            nodeIdTargetFrame = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeIdTargetFrame.getStepPage();
            // The <append> marker in both the reference text and pRef_28 makes this write add a
            // new Nodes entry holding the NodeId.
            pega.setViaPropRef(".Nodes(<append>).NodeId", pRef_28, myStepPage, nodeId, "sTN", false, true);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeIdTargetFrame);
        }
        ClipboardPage sourcePage = null;
        sourcePage = nodeIdSource;
        ClipboardPage targetPage = null;
        targetPage = nodeIdTarget;

        actionEpilog(traceInfo, "1.4.2.2.1", "Set .Nodes(<APPEND>).NodeId", sourcePage, targetPage);

//1.4.2.2.2: Set .Nodes(<LAST>).NodeType
        ClipboardPage nodeTypeSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage nodeTypeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(traceInfo, "1.4.2.2.2", "Set .Nodes(<LAST>).NodeType", nodeTypeSource, nodeTypeTarget);
        String nodeType = "";
        PRStackFrame nodeTypeSourceFrame = null;
        try
        {

            nodeTypeSourceFrame = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = nodeTypeSourceFrame.getStepPage();
            nodeType = tools.getParamValue("NodeType");

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeTypeSourceFrame);
        }
        PRStackFrame nodeTypeTargetFrame = null;
        try
        {

            nodeTypeTargetFrame = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = nodeTypeTargetFrame.getStepPage();
            // The <last> marker addresses the entry appended just above. For example, with two
            // Nodes entries before this call, the append creates a third entry and this sets
            // NodeType on that third entry.
            pega.setViaPropRef(".Nodes(<last>).NodeType", pRef_31, myStepPage, nodeType, "sTN", false, true);

        }
        finally
        {
            myStepPage = pega.popStackFrameAndReturnStepPage(nodeTypeTargetFrame);
        }
        sourcePage = null;
        sourcePage = nodeTypeSource;
        targetPage = null;
        targetPage = nodeTypeTarget;

        actionEpilog(traceInfo, "1.4.2.2.2", "Set .Nodes(<LAST>).NodeType", sourcePage, targetPage);

        return 0;
    }

    private static final Map oMetaData = new HashMap(1);
    private static final String oDependencies[];
    private static final DependentRuleInfo oDependentRuleInfos[];
    /**
     * These values match the result codes the step methods return and test: 0 continue, 1 leave
     * the enclosing loop, 2 end the transform.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Shared by every step method. Each frame push sets it from the new frame's step page, and
     * each pop sets it to the page the pop returns.
     */
    private ClipboardPage myStepPage;
    String currentRuleKey;

    static 
    {
        // Sets the single metadata entry that getMetadata exposes.
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = (new String[] {
            "Rule-Obj-Model:PREPARECURRENTNODESSNAPSHOTS"
        });
        // Describes this same model rule as its only dependent entry, using the rule name, rule
        // class and applies-to class shown.
        oDependentRuleInfos = (new DependentRuleInfo[] {
            new DependentRuleInfo("PREPARECURRENTNODESSNAPSHOTS", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "NodeDetection_20190822T155303057", "01-01-08", "RULE-OBJ-MODEL CODE-PEGA-LIST PREPARECURRENTNODESSNAPSHOTS #20200702T101720.496 GMT", "!PREPARECURRENTNODESSNAPSHOTS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1792525851)
        });
    }

    /**
     * Path segments for the property references passed to setViaPropRef: the property name sits at
     * index 2, and where present an index marker follows at 3 with the nested property at 4.
     */
    public static final String pRef_11[] = {
        "", "", "ClusterName", ""
    };
    public static final String pRef_28[] = {
        "", "", "Nodes", "<append>", "NodeId", ""
    };
    public static final String pRef_14[] = {
        "", "", "Name", ""
    };
    public static final String pRef_17[] = {
        "", "", "SnapshotDateTime", ""
    };
    public static final String pRef_31[] = {
        "", "", "Nodes", "<last>", "NodeType", ""
    };
    private static final ScalarValueQuery clusterNameQuery;
    private static final ScalarValueQuery nodeIdQuery;
    private static final ScalarValueQuery nodeTypeQuery;
    /**
     * The trace descriptor is shared by every call of perform and by the static rule-set accessor.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST PREPARECURRENTNODESSNAPSHOTS #20200702T101720.496 GMT", "Code-Pega-List PrepareCurrentNodesSnapshots", "NodeDetection_20190822T155303057", "01-01-08", "20200702T101720.496 GMT");

    static 
    {
        // Builds one scalar query per property. Each query is resolved against whichever step page
        // the caller's frame supplies, so a single instance serves every cluster, count entry and
        // node.
        clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
        nodeIdQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeId").buildScalarValueQuery();
        nodeTypeQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeType").buildScalarValueQuery();
    }

}
