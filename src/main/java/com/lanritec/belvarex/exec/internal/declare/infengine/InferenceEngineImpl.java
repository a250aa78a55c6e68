package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ExecutionPlanner;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareUtil;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.infengine.IndeterminateGoalException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the forward and backward chaining facilities of the inference engine over collected
 * variable changes, and resets change tracking once the changes have been processed.
 */
public class InferenceEngineImpl extends InferenceEngineCacheManager implements InferenceEngine
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: InferenceEngineImpl.java 0 2019-10-10 14:59:00Z - $");
    private static final LogHelper oLog = new LogHelper(InferenceEngineImpl.class);

    /**
     * Logs the incoming change set at debug level only and never alters it.
     */
    public void evaluationProlog(Collection aChangeSet)
    {
        if (oLog.isDebugEnabled())
            oLog.debug("prolog: " + aChangeSet);
    }

    /**
     * Clears the tracked state of each change for the given scope, then always empties the
     * collection, even when clearing fails part way.
     */
    public void evaluationEpilog(Collection aChangeSet, int aChangeScope)
    {
        // A null set has nothing to reset and nothing to empty.
        if (aChangeSet == null)
        {
            return;
        }
        if (aChangeSet.size() == 0) 
        {
            return;
        }
        // Each element must be a VariableChange whose property implements ClipboardPropertyAPI, or
        // the cast throws and the rest of the set is skipped.
        try
        {
            // clear the tracked state of every changed property
            Iterator iChangeSet = aChangeSet.iterator();

            while (iChangeSet.hasNext())
            {
                VariableChange vc = (VariableChange) iChangeSet.next();
                ClipboardProperty p = vc.getProperty();
                ((ClipboardPropertyAPI) p).clearTracked(aChangeScope);
            }
        }
        catch (Throwable t)
        {
            // The throwable is swallowed so that the finally block still empties the collection;
            // properties after the failing one keep their tracked state.
            oLog.error("Exception thrown while resetting changed properties.  Change lists will be cleared, but change tracking may behave unpredictibly.");
        }
        finally
        {
            aChangeSet.clear();
        }
    }

    /**
     * Forward chain on the current changed property set for a single flavor.
     * @param aFlavor The flavor to run for forward chaining
     * @param aChangeSet The Collection of VariableChange objects, changes that exist
     * @param aTools A pointer to the API for interacting with the clipboard and tools
     */
    public final void evaluateDeclarativeNetworks(int aFlavor, Collection aChangeSet, PublicAPI aTools)
    {
        // An empty set returns before a chaining engine is acquired, so no acquire/release pair
        // happens. A null set throws here instead.
        if (aChangeSet.size() == 0)
        {
            if (oLog.isDebugEnabled()) oLog.debug("evaluateDeclarativeNetworks(): Skipping forward chaining for flavor " + getFlavorName(aFlavor) + ", no changed variables found.");

            return;
        }
        else
        {
            if (oLog.isDebugEnabled()) oLog.debug("evaluateDeclarativeNetworks(): Starting forward chaining for flavor " + getFlavorName(aFlavor) + " on " + aChangeSet.size() + " changed variables.");
        }

        // Every acquire is paired with the release in the finally block below, whatever the
        // grouping or chaining throws.
        ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools, getManager());
        PegaAPI pega = (PegaAPI) aTools;

        try
        {
            // pre-process the change list into sublist on page-name groups
            HashMap hmPageGroups = new HashMap();
            HashMap hmOrphans = new HashMap();

            // group the changes into related sets
            groupVariableChanges(aChangeSet, hmPageGroups, hmOrphans);

            // iterate over page-based changes first
            Iterator iterPageBasedChangeGroups = hmPageGroups.entrySet().iterator();

            // Page-based groups run before class-only groups, so changes with a known top-level
            // page are chained first.
            while (iterPageBasedChangeGroups.hasNext())
            {
                Map.Entry meGroup = (Map.Entry) iterPageBasedChangeGroups.next();
                ClipboardPage cpTopLevelPage = (ClipboardPage) meGroup.getKey();
                List lstChanges = (List) meGroup.getValue();

                invokeForwardChaining(aFlavor, cpTopLevelPage.getClassName(), lstChanges, chainingEngine, pega);
            }

            // finally, iterate over the remaining class-based changes
            Iterator iterClassBasedChangeGroups = hmOrphans.entrySet().iterator();

            while (iterClassBasedChangeGroups.hasNext())
            {
                Map.Entry meGroup = (Map.Entry) iterClassBasedChangeGroups.next();
                String sTopLevelClass = (String) meGroup.getKey();
                List lstChanges = (List) meGroup.getValue();

                invokeForwardChaining(aFlavor, sTopLevelClass, lstChanges, chainingEngine, pega);
            }
        }
        finally
        {
            ChainingEngineFactory.release(chainingEngine);
        }
    }

    /**
     * Invokes backward chaining to establish a declarative value for the goal property.
     *
     * @param aTools A pointer to the API for interacting with the clipboard and tools
     * @param aGoalProperty The property for which a declarative value must be established.
     */
    public final void seekGoalValue(PublicAPI aTools, ClipboardProperty aGoalProperty)
    {
        seekGoalValue(aTools, aGoalProperty, false);
    }

    /**
     * Invokes backward chaining to establish a declarative value for the goal property.
     *
     * @param aTools A pointer to the API for interacting with the clipboard and tools
     * @param aGoalProperty The property for which a declarative value must be established.
     * @param aPreventMissingPropertyException When declarative networks exhaust all backward chaining avenues for satisfying the goal and it is undefined on the clipboard, should an exception be thrown?
     */
    public final void seekGoalValue(PublicAPI aTools, ClipboardProperty aGoalProperty, boolean aPreventMissingPropertyException)
    {
        seekGoalValue(aTools, aGoalProperty, null, aPreventMissingPropertyException);
    }

    /**
     * Invokes backward chaining to establish a declarative value for the goal property.  An
     * IndeterminateGoalException is thrown if the top-level page of the goal cannot be determined,
     * has no class, or no declarative rules are found to compute the goal.
     *
     * @param aTools A pointer to the API for interacting with the clipboard and tools
     * @param aGoalProperty The property for which a declarative value must be established.
     * @param aPreventMissingPropertyException When declarative networks exhaust all backward chaining avenues for satisfying the goal and it is undefined on the clipboard, should an exception be thrown?
     * @param aRAC A pre-calculated ReferenceAndContext object storing all the calculation work done on the reference during processing
     */
    public final void seekGoalValue(PublicAPI aTools, ClipboardProperty aGoalProperty, ReferenceAndContext aRAC, boolean aPreventMissingPropertyException)
    {
        // Tracing for backward chaining is keyed on the expressions event type and the activity
        // ruleset; both are computed once and reused for the start, check and end events.
        String type = RuleDeclareUtil.eventType("Rule-Declare-Expressions");
        String rs = ((IExecutable) aTools).getActivityRuleSet();
        PegaAPI pega = (PegaAPI) aTools;
        // Acquired before the null check on the goal, so the outer finally releases it even when
        // the goal is missing.
        ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools, getManager());

        try
        {
            // This dereferences the goal before the null check below, so a null goal with debug
            // enabled throws a NullPointerException rather than MissingPropertyException.
            if (oLog.isDebugEnabled())
                oLog.debug("seekGoalValue: " + aGoalProperty.getReference());

            if (aGoalProperty == null)
            {
                if (oLog.isDebugEnabled())
                    oLog.debug("seekGoalValue(): Goal property not specified.");

                throw new MissingPropertyException(null, "goal property");
            }

            // A supplied ReferenceAndContext replaces both the top-level page lookup and the
            // reference calculation; otherwise both are computed from the goal.
            ClipboardPage topLevelPage = (aRAC != null ? aRAC.mTopLevelPage : ((ClipboardObject) aGoalProperty).getTopLevelPage("Code-"));
            String goalReference = (aRAC != null ? aRAC.mReference.toString() : ((ClipboardPropertyAPI) aGoalProperty).getReferenceObject(topLevelPage).toString());

            if (pega.isTraceEnabled(type, rs))
                pega.logTraceEvent(type, getFlavorName(1), null, rs, StringUtils.concat(0, "Seeking property: ", goalReference), "Backward Chaining Start", false, pega.getPrimaryPage(), null, null);

            try
            {
                String topLevelClass = null;

                if (topLevelPage == null)
                {
                    // the page of this goal property cannot be identified
                    if (oLog.isDebugEnabled()) oLog.debug("seekGoalValue(): Cannot determine top-level page of goal property: " + goalReference);

                    throw new IndeterminateGoalException(null, goalReference, "cannot determine top-level page of goal property");
                }
                else
                {
                    topLevelClass = topLevelPage.getClassName();

                    // Without a class there is nowhere to look for declarative rules, so a null
                    // and an empty class name are both rejected.
                    if ((topLevelClass == null) || topLevelClass.equals(""))
                    {
                        // we have a clipboard page with no defined class, we don't know where to go for declarative definitions
                        throw new IndeterminateGoalException(null, goalReference, "top level page is classless");
                    }

                    if (oLog.isDebugEnabled()) oLog.debug("seekGoalValue(): Checking top level class " + topLevelClass + " for property: " + goalReference);
                }

                IPAL pal = (IPAL) aTools.getThread().getPAL();
                PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
                PALDuration declTimer = (PALDuration)pal.getStatVal(psf.getDeclarativeRulesInvokedTime());

                // Recursive timing lets nested declarative calls on the same thread share one
                // statistic; the stop below runs even when planning or chaining throws.
                declTimer.startRecursiveTiming();

                try
                {
                    // collect the work to be done on this goal seek
                    ExecutionPlanner epGoalSeek = new ExecutionPlanner((IPRThread) aTools.getThread(), 1, topLevelPage, goalReference, getManager());

                    // The planner is cleaned up in every path, including the no-work exception
                    // thrown just below.
                    try
                    {
                        // check to see if we have any work to be done
                        if (!epGoalSeek.isThereWorkToDo())
                        {
                            // insufficient work definitions to deduce the goal property
                            throw new IndeterminateGoalException(topLevelPage, aGoalProperty.getReference(), "no declarative rules found to compute goal");
                        }

                        if (pega.isTraceEnabled(type, rs))
                        pega.logTraceEvent(type, getFlavorName(1), null, rs, StringUtils.concat(0, "Checking class for networks: ", topLevelClass), "Backward Chaining", false, pega.getPrimaryPage(), null, null);

                        // derive the goal value using the planned work
                        chainingEngine.forceFeedDeriveGoalValue(epGoalSeek.convertToChainingEngineStyle(), aGoalProperty, aPreventMissingPropertyException);
                    }
                    finally
                    {
                        epGoalSeek.cleanup();
                    }
                }
                finally
                {
                    declTimer.stopTiming();
                }
            }
            finally
            {
                // The end trace event is written even when the seek throws, so every traced start
                // has a matching end.
                if (pega.isTraceEnabled(type, rs))
                    pega.logTraceEvent(type, getFlavorName(1), null, rs, "", "Backward Chaining End", false, pega.getPrimaryPage(), null, null);
            }
        }
        finally
        {
            ChainingEngineFactory.release(chainingEngine);
        }
    }

    /**
     * This method accepts a list of related change elements, the top level class from those elements,
     * and the chaining engine, and runs forward chaining for them.
     * @param aFlavor The execution flavor to run
     * @param aClassName The top-level class applicable to the contained changes
     * @param aChangeList A List of VariableChangeImpl objects, all related to the same top-level clipboard page
     * @param aEngine The chaining engine processing this aChangeList
     */
    private void invokeForwardChaining(int aFlavor, String aClassName, List aChangeList, ChainingEngine aEngine, PegaAPI aTools)
    {
        String sTopLevelClass = aClassName;
        String sActivityRuleSet = ((IExecutable) aTools).getActivityRuleSet();

        if (oLog.isDebugEnabled()) oLog.debug("invokeForwardChaining(): Evaluating network for " + aChangeList.size() + " changed variables in class: " + sTopLevelClass);

        if (oLog.isDebugEnabled()) oLog.debug("invokeForwardChaining(): Checking network: " + sTopLevelClass);

        String sDeclarativeType = getTracerFlavorName(aFlavor);

        // The changed property values are gathered only when tracing is on, since reading them
        // costs work.
        if (aTools.isTraceEnabled(sDeclarativeType, sActivityRuleSet))
        {
            HashStringMap hsmParams = new HashStringMap();
            hsmParams.putString("Name", "ChangedProperties");

            for (int i = 0; i < aChangeList.size(); i++)
            {
                VariableChangeImpl vcEntry = (VariableChangeImpl) aChangeList.get(i);
                String sValue = "";
                ClipboardProperty propChange = vcEntry.getProperty();

                if (propChange.isScalar())
                {
                    // Auto chaining is turned off while the value is read so that reading it for
                    // the trace cannot start chaining of its own; the previous setting is restored
                    // even if the read throws.
                    boolean bOrigSetting = ((IPRThread) aTools.getThread()).getDisableAutoChaining();

                    ((IPRThread) aTools.getThread()).setDisableAutoChaining(true);

                    try
                    {
                        sValue = propChange.getStringValue();
                    }
                    finally
                    {
                        ((IPRThread) aTools.getThread()).setDisableAutoChaining(bOrigSetting);
                    }
                }

                // Non-scalar properties are traced with an empty value.
                hsmParams.putString(vcEntry.getPropertyPath(), sValue);
            }

            aTools.logTraceEvent(sDeclarativeType, getFlavorName(aFlavor), null, sActivityRuleSet, StringUtils.concat(0, "Using network for class: ", sTopLevelClass), "Forward Chaining Start", false, aTools.getPrimaryPage(), null, hsmParams);
        }

        IPAL pal = (IPAL) aTools.getThread().getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        PALDuration declTimer = (PALDuration)pal.getStatVal(psf.getDeclarativeRulesInvokedTime());

        declTimer.startRecursiveTiming();

        try
        {
            // use this information to invoke the execution planner and process the changes
            ExecutionPlanner epForCollection = new ExecutionPlanner((IPRThread) aTools.getThread(), aFlavor, aChangeList, getManager());

            try
            {
                // With no planned work the engine is not invoked, but the start and end trace
                // events are still written.
                if (epForCollection.isThereWorkToDo())
                    aEngine.forceFeedProcessVariableChanges(aChangeList, epForCollection.convertToChainingEngineStyle());
            }
            finally
            {
                epForCollection.cleanup();
            }
        }
        finally
        {
            declTimer.stopTiming();
        }

        if (aTools.isTraceEnabled(sDeclarativeType, sActivityRuleSet))
            aTools.logTraceEvent(sDeclarativeType, getFlavorName(aFlavor), null, sActivityRuleSet, StringUtils.concat(0, "Using network for class: ", sTopLevelClass), "Forward Chaining End", false, aTools.getPrimaryPage(), null, null);

        if (oLog.isDebugEnabled()) oLog.debug("invokeForwardChaining(): Completed forward chaining.");
    }

    /**
     * Forward chain on the current property change set, running the flavors 1, 2 and 4 in that order.
     * Changes generated by chaining in flavors 1 and 2 are regrouped and processed by the following
     * flavors; if flavor 1 ran a 'first match in parents' expression or triggered auto populate,
     * processing restarts from flavor 1.  Afterwards the change tracking of all processed changes is
     * cleared and the change set is emptied.
     *
     * @param aChangeSet The Collection of VariableChange objects, changes that exist
     * @param aTools A pointer to the API for interacting with the clipboard and tools
     */
    protected void forwardChain(Collection aChangeSet, PublicAPI aTools)
    {
        evaluationProlog(aChangeSet);

        ChainingEngine ceProcessor = ChainingEngineFactory.acquire(aTools, getManager());
        List lstCombinedList = null;

        try
        {
            // pre-process the change list into sublist on page-name groups
            HashMap hmPageGroups = new HashMap();
            HashMap hmOrphans = new HashMap();

            // group the changes into related sets
            groupVariableChanges(aChangeSet, hmPageGroups, hmOrphans);

            PegaAPI paRef = (PegaAPI) aTools;
            int nFlavor;

            // Flavors run in the fixed order 1, 2, 4; i maps to the flavor, so adding a flavor
            // means changing both the bound and the mapping.
            for (int i = 0; i < 3; i++)
            {
                // enforce proper ordering
                nFlavor = -1;

                if (i == 0) nFlavor = 1;
                else if (i == 1) nFlavor = 2;
                else if (i == 2) nFlavor = 4;

                // iterate over page-based changes first
                Iterator iterPageBasedChangeGroups = hmPageGroups.entrySet().iterator();

                while (iterPageBasedChangeGroups.hasNext())
                {
                    Map.Entry meGroup = (Map.Entry) iterPageBasedChangeGroups.next();
                    ClipboardPage cpTopLevelPage = (ClipboardPage) meGroup.getKey();
                    List lstChanges = (List) meGroup.getValue();

                    invokeForwardChaining(nFlavor, cpTopLevelPage.getClassName(), lstChanges, ceProcessor, paRef);
                }

                // finally, iterate over the remaining class-based changes
                Iterator iterClassBasedChangeGroups = hmOrphans.entrySet().iterator();

                while (iterClassBasedChangeGroups.hasNext())
                {
                    Map.Entry meGroup = (Map.Entry) iterClassBasedChangeGroups.next();
                    String sTopLevelClass = (String) meGroup.getKey();
                    List lstChanges = (List) meGroup.getValue();

                    invokeForwardChaining(nFlavor, sTopLevelClass, lstChanges, ceProcessor, paRef);
                }

                // check to see if any changes were activated (generated by chaining)
                Map mapCurrentStepChangeList = ((IPRThread) aTools.getThread()).getStepChangeList();

                if (mapCurrentStepChangeList.size() != 0)
                {
                    // changes generated during the last flavor are not carried forward
                    if (nFlavor != 4)
                    {
                        // Only flavor 1 can restart the sequence. Setting i to -1 makes the loop
                        // increment bring it back to 0, which is flavor 1 again.
                        if ((nFlavor == 1) && (ceProcessor.ranFirstMatchExpression() || ceProcessor.triggeredAutoPopulate()))
                        {
                            oLog.info("re-running forward chaining due to 'first match in parents' expression evaluation or triggering auto populate.");
                            i = -1; // restarts the loop at the first flavor
                        }

                        // regroup changes activated for new execution
                        Collection colNewChanges = mapCurrentStepChangeList.values();

                        // ensure that this addition is noted by the next step
                        if (lstCombinedList == null)
                        {
                            // The combined list starts with the original changes so that the
                            // epilog clears tracking for both the original and the generated
                            // changes.
                            lstCombinedList = new ArrayList();

                            lstCombinedList.addAll(aChangeSet);
                        }

                        lstCombinedList.addAll(colNewChanges);
                        // New changes are merged into the existing groups, so later flavors see
                        // the earlier changes plus the generated ones.
                        groupVariableChanges(colNewChanges, hmPageGroups, hmOrphans);

                        // clear the element list filled up by running the processor with this set
                        mapCurrentStepChangeList.clear();
                    }
                }
            }
        }
        finally
        {
            // Tracking is cleared at scope 1 for every processed change, even when chaining
            // throws. The original set is emptied explicitly because the epilog empties only the
            // combined list when one exists.
            evaluationEpilog((lstCombinedList == null) ? aChangeSet : lstCombinedList, 1);
            aChangeSet.clear();
            ChainingEngineFactory.release(ceProcessor);
        }
    }

    /**
     * This method performs a simple grouping operation of the changes passed into this method.
     * @param aChangeSet aChangeSet A Collection of VariableChange objects, changes that exist
     * @param aPageBasedRefs Map of ClipboardPage to List of VariableChangeImpl for page-based multimap population
     * @param aOrphanRefs Map of class name to List of VariableChangeImpl for class-based (orphan) multimap population
     */
    private final void groupVariableChanges(Collection aChangeSet, Map aPageBasedRefs, Map aOrphanRefs)
    {
        Iterator iterChanges = aChangeSet.iterator();
        VariableChangeImpl vcEntry;

        while (iterChanges.hasNext())
        {
            // locate the page and/or top level class for the reference in the input map
            vcEntry = (VariableChangeImpl) iterChanges.next();

            ClipboardPage cpTopLevelPage = vcEntry.getTopLevelPage();

            // if a null 'page' was identified, the high level class must be used
            if (cpTopLevelPage == null)
            {
                // A change with no top-level page is grouped under its top-level class name;
                // several unrelated pages of one class therefore share a group.
                List lstChanges = (List) aOrphanRefs.get(vcEntry.getTopLevelClassName());

                // check for new/orphan class checks
                if (lstChanges == null)
                {
                    lstChanges = new ArrayList();

                    aOrphanRefs.put(vcEntry.getTopLevelClassName(), lstChanges);
                }

                lstChanges.add(vcEntry);
            }
            else
            {
                // append the list
                List lstChanges = (List) aPageBasedRefs.get(cpTopLevelPage);

                if (lstChanges == null)
                {
                    lstChanges = new ArrayList();

                    aPageBasedRefs.put(cpTopLevelPage, lstChanges);
                }

                lstChanges.add(vcEntry);
            }
        }

        // The change report covers every group in both maps, including groups from earlier calls.
        if (oLog.isInfoEnabled())
        {
            oLog.info("// ----- Change Report ----- //");

            Iterator iterPages = aPageBasedRefs.entrySet().iterator();

            while (iterPages.hasNext())
            {
                Map.Entry mePageToList = (Map.Entry) iterPages.next();
                ClipboardPage cpPage = (ClipboardPage) mePageToList.getKey();
                List lstChanges = (List) mePageToList.getValue();

                oLog.info("For page named \"" + cpPage.getName() + "\" of class " + cpPage.getClassName() + ":");

                for (int i = 0; i < lstChanges.size(); i++)
                {
                    oLog.info("\t" + lstChanges.get(i));
                }
            }

            Iterator iterOrphans = aOrphanRefs.entrySet().iterator();

            while (iterOrphans.hasNext())
            {
                Map.Entry meClassToList = (Map.Entry) iterOrphans.next();
                String sPageClass = (String) meClassToList.getKey();
                List lstChanges = (List) meClassToList.getValue();

                oLog.info("For unknown page of class \"" + sPageClass + "\":");

                for (int i = 0; i < lstChanges.size(); i++)
                {
                    oLog.info("\t" + lstChanges.get(i));
                }
            }

            oLog.info("// ----- End Change Report ----- //");
        }
    }


}
