/*
 * Walks the pxResults list on the D_RecentMaintenanceMode page, fills display fields on each
 * maintenance record, and then sorts the list. perform pushes the current page as both the SOURCE
 * and TARGET scoped context and calls forEach_1. forEach_1 computes Hours and Minutes from
 * StartTime and EndTime. It then runs exactly one of four status branches (SCHEDULED, CANCELLED,
 * INPROGRESS, FINISHED) and finally shortens unit words in RelativeTime. Property reads and writes
 * in the step methods run inside pushed stack frames, which borrow the shared myStepPage field and
 * restore it in finally blocks, so pushes and pops must stay paired. Tracer prolog and epilog
 * calls bracket each step.
 */
package com.belvarex.generated.model;

/**
 * One instance runs the transform each time perform is called. It keeps its per-run context in
 * tools, pega and myStepPage, and cleanForReuse resets all three so the same instance can serve a
 * new context.
 */
public class ra_model_preparemaintenancemode_059a634e537ae6801a0cbbda3d56c4f0
extends com.lanritec.belvarex.pub.runtime.AbstractModel
implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.MetadataAvail
{
    /**
     * Static logger shared by all instances. It records a failed sort and any RuntimeException
     * raised while a when condition is evaluated.
     */
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_Model.PrepareMaintenanceMode.Code_Pega_List.Model");


    /**
     * Binds the new instance to its context by calling cleanForReuse, so a fresh instance starts
     * in the same state as a recycled one: both context fields set, no step page, empty rule key.
     */
    public ra_model_preparemaintenancemode_059a634e537ae6801a0cbbda3d56c4f0(com.lanritec.belvarex.priv.PegaAPI aContext)
    {
        super();
        cleanForReuse(aContext);
    }


    /**
     * Returns the static oMetaData map itself, not a copy, so every caller and every instance sees
     * the one map filled by the static initializer below.
     */
    @Override
    public java.util.Map getMetadata()
    {
        return oMetaData;
    }


    /**
     * Entry point with two steps: step 1 is the For Each over pxResults, and step 2 is the Sort.
     * modelProlog and modelEpilog bracket both. A RuntimeException from any step is traced with
     * traceActionEnd and rethrown unchanged. The finally block runs modelEpilog on success, on an
     * exception, and on the early return taken when a step reports CODE_EXIT_MODEL.
     */
    @Override
    public void perform()
    {
        com.lanritec.belvarex.pub.util.HashStringMap modelKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        // Local alias of the static trace info. It is handed down to forEach_1 and to every
        // condition and step method it calls.
        com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;

        pega.modelProlog(pz_CurrentTraceInfo);
        // Marks the transform as traced when any one of the four begin or end events, for data
        // transforms or for actions, is enabled. A single enabled event is enough.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // Starts from the caller's step page. The step methods overwrite myStepPage while their
        // frames are pushed and put back the popped value afterwards.
        this.myStepPage = tools.getStepPage();


        try {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty foreachProperty = null;

            // getIfPresent leaves the property null when the data page has no pxResults. The null
            // check below then skips the loop, while the step 1 prolog and epilog are still
            // traced.
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty resultsProperty = pega.findPageWithException("D_RecentMaintenanceMode", "Code-Pega-List").getIfPresent("pxResults");
            foreachProperty = resultsProperty;
            // Opens the trace of step 1, the For Each, with the list property as its target.
            actionProlog(pz_CurrentTraceInfo, "1", "For Each Page In", null, resultsProperty);
            if (foreachProperty != null) {
                // Iterates over the list property itself. An empty list runs no iteration, but
                // step 1 is still traced and the Sort still runs.
                java.util.Iterator collectionIt = foreachProperty.iterator();
                // One-based position of the page being visited. It becomes the pyForEachCount
                // parameter and the forEachCounter argument, and it advances only when forEach_1
                // returns neither exit code.
                int currentLoopOffset = 1;
                // The label lets CODE_EXIT_ITERATION leave the whole while loop from inside the
                // switch; a plain break there would only end the switch.
                forEachLoop:
                while (collectionIt.hasNext()) {
                    // Publishes the position as a string parameter before any step of the
                    // iteration runs, for example "1" on the first page and "2" on the second.
                    tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
                    // Each list element is a property, and the page inside it is the maintenance
                    // record that the steps read and write.
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage recentPage = ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) collectionIt.next()).getPageValue();
                    // These flags record whether each scoped push succeeded, so the finally block
                    // pops only the contexts that were actually pushed.
                    boolean popTargetContext = false;
                    boolean popSourceContext = false;
                    try {
                        com.lanritec.belvarex.pub.clipboard.ClipboardPage targetPage = null;

                        targetPage = recentPage;
                        // The same record becomes both TARGET and SOURCE. Values computed from
                        // SOURCE and written to TARGET therefore land on the one page being
                        // visited.
                        popTargetContext = pega.pushScopedStepContext("TARGET", "D_RecentMaintenanceMode.pxResults(<CURRENT>)", targetPage);
                        com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage = null;

                        sourcePage = recentPage;
                        // SOURCE is pushed after TARGET. If the SOURCE push throws, the finally
                        // block still pops TARGET because popTargetContext is already set.
                        popSourceContext = pega.pushScopedStepContext("SOURCE", "D_RecentMaintenanceMode.pxResults(<CURRENT>)", sourcePage);

                        // forEach_1 reads the record through the scoped contexts, not through its
                        // arguments. The counter and the list reference are only passed on to the
                        // condition and step methods.
                        switch(forEach_1(currentLoopOffset, foreachProperty.getReference(), pz_CurrentTraceInfo)) {
                            case CODE_EXIT_ITERATION:
                                // CODE_EXIT_ITERATION ends the entire loop, so the remaining pages
                                // are not visited. The step 1 epilog and the Sort step still run
                                // afterwards.
                                break forEachLoop;
                            case CODE_EXIT_MODEL:
                                // CODE_EXIT_MODEL returns before the Sort step. The inner finally
                                // still pops the scoped contexts, and the outer finally still
                                // calls modelEpilog.
                                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                                return;
                            default:
                                currentLoopOffset++;
                                break;
                        }
                    }
                    finally {
                        // Runs on every way out of an iteration, whether normal, an exit code or
                        // an exception, so no scoped context from this page stays pushed for the
                        // next page or for the caller.
                        if (popTargetContext) {
                            pega.popScopedStepContext("TARGET");
                        }
                        if (popSourceContext) {
                            pega.popScopedStepContext("SOURCE");
                        }
                    }
                }
            }
            // Closes the step 1 trace with the same step label and list that its prolog used.
            actionEpilog(pz_CurrentTraceInfo, "1", "For Each Page In", null, resultsProperty);

            com.lanritec.belvarex.pub.clipboard.ClipboardProperty sortedResults = null;

            // Looks the list up again for the Sort step. Unlike step 1, this uses getProperty
            // instead of getIfPresent.
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty sortResults = pega.findPageWithException("D_RecentMaintenanceMode", "Code-Pega-List").getProperty("pxResults");
            sortedResults = sortResults;
            // When Action Begin tracing is on, the prolog also receives a closure built on this
            // model. Otherwise the overload without the closure is called.
            if(!pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) {
            actionProlog(pz_CurrentTraceInfo, "2", "Sort", null, sortedResults);
            }
            else {
            actionProlog(pz_CurrentTraceInfo, "2", "Sort", null, sortedResults, new RaModelPreparemaintenancemode059a634e537ae6801a0cbbda3d56c4f0Closure(this));
            }
            
            // A missing list or a list of zero or one page is left as it is. Two or more pages are
            // sorted.
            if (sortedResults != null && sortedResults.size() > 1) {
            // SortingByStatusWeight is the primary key and StartTime the secondary key. The
            // branches set the weight to 1 for SCHEDULED, 5 for INPROGRESS and 9 for both
            // CANCELLED and FINISHED, so cancelled and finished records share a weight and only
            // StartTime orders them among themselves.
            String[] sortKeys = new String[]{".SortingByStatusWeight", ".StartTime"};

            // The flags line up index by index with sortKeys: true for the weight, false for
            // StartTime. Changing one key means changing the flag and the comparator at the same
            // index.
            boolean[] sortOrder = new boolean[]{true, false};
            // Both comparison functions are chosen from the properties on the page at index 1 and
            // then applied to the whole list. That one record's properties decide how each key is
            // compared.
            String[] sortComparator = new String[]{((com.lanritec.belvarex.priv.PegaAPI) tools).getSortComparisonFunction(sortedResults.getPageValue(1).getProperty(".SortingByStatusWeight")), ((com.lanritec.belvarex.priv.PegaAPI) tools).getSortComparisonFunction(sortedResults.getPageValue(1).getProperty(".StartTime"))};
            // A false result is only logged. The transform carries on, the Sort epilog still runs,
            // and the list keeps whatever order the sort left it in.
            boolean sorted = pega.sortPageList(sortedResults, sortKeys, sortOrder, sortComparator);
            if (!sorted) {
            oLog.error("An error occured while sorting the PageList 'D_RecentMaintenanceMode.pxResults' in the DataTransform 'Code-Pega-List.PrepareMaintenanceMode'.");
            }
            }
            // Mirrors the prolog choice above, keyed on Action End tracing and passing a second
            // closure.
            if(!pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)) {
            actionEpilog(pz_CurrentTraceInfo, "2", "Sort", null, sortedResults);
            }
            else {
            actionEpilog(pz_CurrentTraceInfo, "2", "Sort", null, sortedResults, new RaModelPreparemaintenancemode059a634e537ae6801a0cbbda3d56c4f0Closure2(this));
            }
            
        }
        catch(RuntimeException e) {
            // Records the failure against the currently open trace action, then rethrows the same
            // exception object.
            traceActionEnd(pz_CurrentTraceInfo, null, e);
            throw(e);
        }
        finally {
            // Once the try block is entered, this matches the earlier modelProlog on every
            // outcome, including the CODE_EXIT_MODEL return.
            modelEpilog(pz_CurrentTraceInfo);
        }
    }


    /**
     * Runs every step for one record in a fixed order. First it sets Hours and Minutes, then it
     * runs exactly one of four status branches, then eight independent checks that shorten unit
     * words in RelativeTime. If a step returns an exit code, the remaining steps are skipped and
     * the code goes back to perform after the exit is traced. Otherwise the method returns
     * CODE_CONTINUE.
     */
    private int forEach_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        // The scoped pages are fetched here only for the trace calls. The computation below pushes
        // its own frames on those same pages.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage hoursSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage hoursTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.1", "Set .Hours", hoursSource, hoursTarget);
        // Set property .Hours
        int hours = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame hoursSourceFrame = null;
        try {
            // Pushes a frame whose step page is the SOURCE record, so the StartTime and EndTime
            // queries resolve against that record.
            hoursSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = hoursSourceFrame.getStepPage();
            // Hours is the whole-hours part of the StartTime-to-EndTime difference taken in unit
            // 'm': the difference divided by 60, floored, then narrowed to int. A difference of
            // 135 gives 135 / 60 = 2.25, which floors to 2.
            hours = com.lanritec.belvarex.priv.FUAUtil.intValue((com.lanritec.ibm.icu.math.BigDecimal) pega.resolveMethodCall("floor--(BigDecimal)", "floor", null, null, new Object[]{com.lanritec.belvarex.priv.FUAUtil.divide(com.lanritec.ibm.icu.math.BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, "DateTime", new Object[]{startTimeQuery.resolveToString(tools, this.myStepPage, 'M'), endTimeQuery.resolveToString(tools, this.myStepPage, 'M'), String.valueOf('m')})).doubleValue()), com.lanritec.ibm.icu.math.BigDecimal.valueOf(60l))}));
        }
        finally {
            // Sets myStepPage to the page returned by the pop, even when the computation threw, so
            // later steps resolve against the page that was current before the push.
            this.myStepPage = pega.popStackFrameAndReturnStepPage(hoursSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame hoursTargetFrame = null;
        try {
            // The write uses a second frame on the TARGET page. In this loop TARGET holds the same
            // record as SOURCE.
            hoursTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = hoursTargetFrame.getStepPage();
            // Writes the int to Hours on the target page through the pRef_12 reference.
            pega.setViaPropRef(".Hours", pRef_12, this.myStepPage, hours, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(hoursTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.1", "Set .Hours", hoursSource, hoursTarget);

        // Minutes gets its own SOURCE and TARGET frame pair. It does not reuse the Hours result
        // and asks for the difference again.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage minutesSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage minutesTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.2", "Set .Minutes", minutesSource, minutesTarget);
        // Set property .Minutes
        int minutes = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame minutesSourceFrame = null;
        try {
            minutesSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = minutesSourceFrame.getStepPage();
            // Minutes is the remainder of the same unit 'm' difference modulo 60, so together with
            // Hours it splits the interval. A difference of 135 gives 135 rem 60 = 15, next to
            // Hours 2.
            minutes = com.lanritec.belvarex.priv.FUAUtil.intValue(com.lanritec.ibm.icu.math.BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, "DateTime", new Object[]{startTimeQuery.resolveToString(tools, this.myStepPage, 'M'), endTimeQuery.resolveToString(tools, this.myStepPage, 'M'), String.valueOf('m')})).doubleValue()).remainder(com.lanritec.ibm.icu.math.BigDecimal.valueOf(60l)));
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(minutesSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame minutesTargetFrame = null;
        try {
            minutesTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = minutesTargetFrame.getStepPage();
            pega.setViaPropRef(".Minutes", pRef_15, this.myStepPage, minutes, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(minutesTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.2", "Set .Minutes", minutesSource, minutesTarget);

        // Exactly one of the next four branches runs. The first test that holds wins, and the
        // final else, FINISHED, takes any record that matched none of the three tests. Each branch
        // sets Status, SortingByStatusWeight, RelativeTime and IsEditable.
        if (whenCondition_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            // stepTarget is the TARGET page and is used only for the When trace entries.
            actionProlog(pz_CurrentTraceInfo, "1.4", "When", null, stepTarget);
            switch (when_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                // Traces the end of the For Each here because perform's labelled break does not
                // trace that exit itself.
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                // Closes the When trace on normal continuation. The exit paths above end it with
                // traceActionEnd instead.
                actionEpilog(pz_CurrentTraceInfo, "1.4", "When", null, stepTarget);
            }
        }
        else if (otherwiseWhenCondition_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.6", "Otherwise When", null, stepTarget);
            switch (otherwiseWhen_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.6", "Otherwise When", null, stepTarget);
            }
        }
        else if (otherwiseWhenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.8", "Otherwise When", null, stepTarget);
            switch (otherwiseWhen_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.8", "Otherwise When", null, stepTarget);
            }
        }
        else {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.9", "Otherwise", null, stepTarget);
            switch (otherwise_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.9", "Otherwise", null, stepTarget);
            }
        }


        // From here on the checks are plain ifs, not else-ifs, so each one sees RelativeTime as
        // the earlier checks left it. The plural word is handled before the singular. "3 days"
        // first becomes "3d", and the later " day" check no longer matches. In the reverse order,
        // " day" would match first and leave "3ds".
        if (whenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.11", "When", null, stepTarget);
            switch (when_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.11", "When", null, stepTarget);
            }
        }
        // Singular day check. After the plural step it matches text such as "Starts in 1 day",
        // which becomes "Starts in 1d".
        if (whenCondition_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.12", "When", null, stepTarget);
            switch (when_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.12", "When", null, stepTarget);
            }
        }
        // Hours follow the same plural-first order. "5 hours" becomes "5h" here, so the next check
        // finds no " hour" in it.
        if (whenCondition_4(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.13", "When", null, stepTarget);
            switch (when_4(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.13", "When", null, stepTarget);
            }
        }
        // Singular hour: "1 hour" becomes "1h".
        if (whenCondition_5(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.14", "When", null, stepTarget);
            switch (when_5(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.14", "When", null, stepTarget);
            }
        }
        // Minutes: "12 minutes" becomes "12m", and the singular check that follows then finds no "
        // minute".
        if (whenCondition_6(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.15", "When", null, stepTarget);
            switch (when_6(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.15", "When", null, stepTarget);
            }
        }
        // Singular minute: "1 minute" becomes "1m".
        if (whenCondition_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.16", "When", null, stepTarget);
            switch (when_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.16", "When", null, stepTarget);
            }
        }
        // Seconds: "30 seconds" becomes "30s". A CANCELLED record has an empty RelativeTime, so
        // none of the eight checks match it and it stays empty.
        if (whenCondition_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.17", "When", null, stepTarget);
            switch (when_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.17", "When", null, stepTarget);
            }
        }
        // Singular second: "1 second" becomes "1s".
        if (whenCondition_9(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.18", "When", null, stepTarget);
            switch (when_9(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.18", "When", null, stepTarget);
            }
        }
        // No step asked to exit, so perform advances the counter and moves to the next page.
        return CODE_CONTINUE;
    }


    /**
     * SCHEDULED test, evaluated with the TARGET record as the step page. CompareDates gets
     * StartTime first and the current time second. Because && short-circuits, IsEnabled is read
     * only when that comparison is true. The text passed to the tracer and to the exception
     * mirrors the expression, so change both together. A RuntimeException is logged and rethrown
     * as IndeterminateConditionalException carrying that text and the original message.
     */
    private boolean whenCondition_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        // Set to true before the condition runs and handed to the indeterminate-condition check in
        // the finally block.
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            // This frame sits on the TARGET record, so the condition reads the same page that the
            // chosen branch will write.
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            // Second frame, labelled When and pushed without a step page. This method hands it to
            // activityPreTranIndeterminateConditionalCheck in the finally block.
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@CompareDates(.StartTime,@DateTime.CurrentDateTime())&amp;&amp;.IsEnabled");
                try {

                    // The current time is formatted into a date-time string at the moment of
                    // evaluation, so each call reads the clock again.
                    boolean result = ((Boolean) pega.resolveMethodCall("CompareDates--(String,String)", "CompareDates", null, null, new Object[]{startTimeQuery.resolveToString(tools, this.myStepPage, 'M'), com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis())})).booleanValue()&&isEnabledQuery.resolveToBoolean(tools, this.myStepPage, 'S');
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@CompareDates(.StartTime,@DateTime.CurrentDateTime())&amp;&amp;.IsEnabled", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@CompareDates(.StartTime,@DateTime.CurrentDateTime())&amp;&amp;.IsEnabled " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    // Runs whether the condition returned a value or threw.
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            // Pops the TARGET frame last and restores myStepPage after both a normal return and an
            // exception.
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * SCHEDULED branch. It sets Status to SCHEDULED, the weight to 1, RelativeTime to "Starts in "
     * plus the formatted distance to StartTime, and IsEditable to true. Each property follows the
     * same pattern: compute inside a SOURCE frame, write inside a TARGET frame, and trace around
     * both.
     */
    private int when_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.4.1", "Set .Status", statusSource, statusTarget);
        // Set property .Status
        String statusValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame statusSourceFrame = null;
        try {
            statusSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = statusSourceFrame.getStepPage();
            // The value is a constant, yet the SOURCE frame is still pushed and popped around it,
            // like the computed values.
            statusValue = "SCHEDULED";
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame statusTargetFrame = null;
        try {
            statusTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = statusTargetFrame.getStepPage();
            pega.setViaPropRef(".Status", pRef_20, this.myStepPage, statusValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.4.1", "Set .Status", statusSource, statusTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.4.2", "Set .SortingByStatusWeight", weightSource, weightTarget);
        // Set property .SortingByStatusWeight
        int weightValue = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame weightSourceFrame = null;
        try {
            weightSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = weightSourceFrame.getStepPage();
            // Weight 1 is the lowest that any branch assigns and is given only to SCHEDULED. The
            // other branches use 5 and 9.
            weightValue = 1;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame weightTargetFrame = null;
        try {
            weightTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = weightTargetFrame.getStepPage();
            pega.setViaPropRef(".SortingByStatusWeight", pRef_23, this.myStepPage, weightValue, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.4.2", "Set .SortingByStatusWeight", weightSource, weightTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.4.3", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            // Takes the difference between now and StartTime in unit 'S', makes it non-negative
            // with abs, converts it to a long and formats it with pyFormatElapsedTime. StartTime
            // is read directly with getString here, not through startTimeQuery. Because of abs, a
            // difference of -7200 and one of 7200 give the same text.
            relativeTimeValue = "Starts in " + ((String) pega.resolveMethodCall("pyFormatElapsedTime--(long)", "pyFormatElapsedTime", "Pega-DecisionEngine", "VBD", new Object[]{pega.resolveMethodCall("LongValue--(double)", "LongValue", null, null, new Object[]{Double.valueOf(((com.lanritec.ibm.icu.math.BigDecimal) pega.resolveMethodCall("abs--(BigDecimal)", "abs", null, null, new Object[]{com.lanritec.ibm.icu.math.BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, "DateTime", new Object[]{com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis()), this.myStepPage.getString("StartTime"), String.valueOf('S')})).doubleValue())})).doubleValue())})}));
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.4.3", "Set .RelativeTime", relativeSource, relativeTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.4.4", "Set .IsEditable", editableSource, editableTarget);
        // Set property .IsEditable
        boolean editableValue = false;
        com.lanritec.belvarex.pub.context.PRStackFrame editableSourceFrame = null;
        try {
            editableSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = editableSourceFrame.getStepPage();
            // Scheduled records are marked editable.
            editableValue = true;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame editableTargetFrame = null;
        try {
            editableTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = editableTargetFrame.getStepPage();
            pega.setViaPropRef(".IsEditable", pRef_29, this.myStepPage, editableValue, "sSN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.4.4", "Set .IsEditable", editableSource, editableTarget);

        return CODE_CONTINUE;
    }
    /**
     * CANCELLED test. It is true when IsEnabled resolves equal to interpretBoolean("false"). The
     * SCHEDULED test requires IsEnabled, so any record matching this value lands here whatever its
     * StartTime and EndTime are.
     */
    private boolean otherwiseWhenCondition_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".IsEnabled==\"false\"");
                try {

                    boolean result = (isEnabledQuery.resolveToBoolean(tools, this.myStepPage, 'S') == tools.interpretBoolean("false"));
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".IsEnabled==\"false\"", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException(".IsEnabled==\"false\" " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }
    /**
     * CANCELLED branch. It sets Status to CANCELLED, the weight to 9 and IsEditable to false, and
     * clears RelativeTime to the empty string.
     */
    private int otherwiseWhen_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.6.1", "Set .Status", statusSource, statusTarget);
        // Set property .Status
        String statusValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame statusSourceFrame = null;
        try {
            statusSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = statusSourceFrame.getStepPage();
            statusValue = "CANCELLED";
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame statusTargetFrame = null;
        try {
            statusTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = statusTargetFrame.getStepPage();
            pega.setViaPropRef(".Status", pRef_20, this.myStepPage, statusValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.6.1", "Set .Status", statusSource, statusTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.6.2", "Set .SortingByStatusWeight", weightSource, weightTarget);
        // Set property .SortingByStatusWeight
        int weightValue = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame weightSourceFrame = null;
        try {
            weightSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = weightSourceFrame.getStepPage();
            // Weight 9 is shared with FINISHED, so the sort orders cancelled and finished records
            // together by StartTime alone.
            weightValue = 9;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame weightTargetFrame = null;
        try {
            weightTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = weightTargetFrame.getStepPage();
            pega.setViaPropRef(".SortingByStatusWeight", pRef_23, this.myStepPage, weightValue, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.6.2", "Set .SortingByStatusWeight", weightSource, weightTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.6.3", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        // No SOURCE frame is pushed for RelativeTime here. The empty string is written straight
        // through a TARGET frame, and an empty RelativeTime makes all eight unit checks in
        // forEach_1 false.
        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.6.3", "Set .RelativeTime", relativeSource, relativeTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.6.4", "Set .IsEditable", editableSource, editableTarget);
        // Set property .IsEditable
        boolean editableValue = false;
        com.lanritec.belvarex.pub.context.PRStackFrame editableSourceFrame = null;
        try {
            editableSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = editableSourceFrame.getStepPage();
            // Cancelled records are not editable.
            editableValue = false;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame editableTargetFrame = null;
        try {
            editableTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = editableTargetFrame.getStepPage();
            pega.setViaPropRef(".IsEditable", pRef_29, this.myStepPage, editableValue, "sSN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.6.4", "Set .IsEditable", editableSource, editableTarget);

        return CODE_CONTINUE;
    }

    /**
     * INPROGRESS test. CompareDates(EndTime, now) and CompareDates(now, StartTime) must both hold,
     * and IsEnabled must be true. The clock is read separately for each comparison, so the two
     * "now" strings can differ if time passes between them. Because && short-circuits, the later
     * parts are skipped once one part is false.
     */
    private boolean otherwiseWhenCondition_2(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@CompareDates(.EndTime,@DateTime.CurrentDateTime())&amp;&amp;@CompareDates(@DateTime.CurrentDateTime(),.StartTime)&amp;&amp;.IsEnabled");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("CompareDates--(String,String)", "CompareDates", null, null, new Object[]{endTimeQuery.resolveToString(tools, this.myStepPage, 'M'), com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis())})).booleanValue()&&((Boolean) pega.resolveMethodCall("CompareDates--(String,String)", "CompareDates", null, null, new Object[]{com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis()), startTimeQuery.resolveToString(tools, this.myStepPage, 'M')})).booleanValue()&&isEnabledQuery.resolveToBoolean(tools, this.myStepPage, 'S');
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@CompareDates(.EndTime,@DateTime.CurrentDateTime())&amp;&amp;@CompareDates(@DateTime.CurrentDateTime(),.StartTime)&amp;&amp;.IsEnabled", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@CompareDates(.EndTime,@DateTime.CurrentDateTime())&amp;&amp;@CompareDates(@DateTime.CurrentDateTime(),.StartTime)&amp;&amp;.IsEnabled " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * INPROGRESS branch. It sets Status to INPROGRESS, the weight to 5, RelativeTime to "Ends in "
     * plus the formatted distance to EndTime, and IsEditable to true. Then, as nested step 1.8.5,
     * it appends ClusterName when IsEnabled is true. It is the only branch with a nested step, and
     * it forwards that step's exit codes the way forEach_1 does.
     */
    private int otherwiseWhen_2(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.8.1", "Set .Status", statusSource, statusTarget);
        // Set property .Status
        String statusValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame statusSourceFrame = null;
        try {
            statusSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = statusSourceFrame.getStepPage();
            statusValue = "INPROGRESS";
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame statusTargetFrame = null;
        try {
            statusTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = statusTargetFrame.getStepPage();
            pega.setViaPropRef(".Status", pRef_20, this.myStepPage, statusValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.8.1", "Set .Status", statusSource, statusTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.8.2", "Set .SortingByStatusWeight", weightSource, weightTarget);
        // Set property .SortingByStatusWeight
        int weightValue = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame weightSourceFrame = null;
        try {
            weightSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = weightSourceFrame.getStepPage();
            // Weight 5 sits between SCHEDULED at 1 and CANCELLED or FINISHED at 9 on the primary
            // sort key.
            weightValue = 5;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame weightTargetFrame = null;
        try {
            weightTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = weightTargetFrame.getStepPage();
            pega.setViaPropRef(".SortingByStatusWeight", pRef_23, this.myStepPage, weightValue, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.8.2", "Set .SortingByStatusWeight", weightSource, weightTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.8.3", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            // Same computation as the SCHEDULED text, but measured to EndTime and prefixed with
            // "Ends in ". For example, "Ends in 5 hours" later becomes "Ends in 5h".
            relativeTimeValue = "Ends in " + ((String) pega.resolveMethodCall("pyFormatElapsedTime--(long)", "pyFormatElapsedTime", "Pega-DecisionEngine", "VBD", new Object[]{pega.resolveMethodCall("LongValue--(double)", "LongValue", null, null, new Object[]{Double.valueOf(((com.lanritec.ibm.icu.math.BigDecimal) pega.resolveMethodCall("abs--(BigDecimal)", "abs", null, null, new Object[]{com.lanritec.ibm.icu.math.BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, "DateTime", new Object[]{com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis()), this.myStepPage.getString("EndTime"), String.valueOf('S')})).doubleValue())})).doubleValue())})}));
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.8.3", "Set .RelativeTime", relativeSource, relativeTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.8.4", "Set .IsEditable", editableSource, editableTarget);
        // Set property .IsEditable
        boolean editableValue = false;
        com.lanritec.belvarex.pub.context.PRStackFrame editableSourceFrame = null;
        try {
            editableSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = editableSourceFrame.getStepPage();
            editableValue = true;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame editableTargetFrame = null;
        try {
            editableTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = editableTargetFrame.getStepPage();
            pega.setViaPropRef(".IsEditable", pRef_29, this.myStepPage, editableValue, "sSN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.8.4", "Set .IsEditable", editableSource, editableTarget);

        // Nested When. Its exit codes are traced and returned to forEach_1, which passes them on
        // to perform.
        if (whenCondition_10(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage stepTarget = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1.8.5", "When", null, stepTarget);
            switch (when_10(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
              case CODE_EXIT_ITERATION:
                traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
                return CODE_EXIT_ITERATION;
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;
              case CODE_CONTINUE: // fall through.  Nothing else to do,
                // We just need to continue execution.
              default:
                actionEpilog(pz_CurrentTraceInfo, "1.8.5", "When", null, stepTarget);
            }
        }

        return CODE_CONTINUE;
    }
    /**
     * Tests IsEnabled alone on the TARGET record. It uses the same frames, tracing and exception
     * wrapping as the other conditions.
     */
    private boolean whenCondition_10(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".IsEnabled");
                try {

                    boolean result = isEnabledQuery.resolveToBoolean(tools, this.myStepPage, 'S');
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".IsEnabled", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException(".IsEnabled " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Appends the current record's ClusterName, read as text from the SOURCE page, as a new entry
     * in pyPreparedValues on the D_RecentMaintenanceMode page. Entries follow list order before
     * the Sort step runs. With in-progress, enabled records on clusters A then B, the list gains A
     * then B. The same name on two records is appended twice, because nothing here compares
     * entries.
     */
    private int when_10(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage appendSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage appendTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.8.5.1", "Set D_RecentMaintenanceMode.pyPreparedValues(<APPEND>)", appendSource, appendTarget);
        // Append .ClusterName to D_RecentMaintenanceMode.pyPreparedValues
        String clusterValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame appendSourceFrame = null;
        try {
            appendSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = appendSourceFrame.getStepPage();
            clusterValue = clusterNameQuery.resolveToString(tools, this.myStepPage, 'T');
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(appendSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame appendTargetFrame = null;
        try {
            appendTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = appendTargetFrame.getStepPage();
            // The write goes to the data page found by name, not to the TARGET frame's page,
            // although the TARGET frame is still pushed. pRef_51 carries the <append> marker in
            // its fourth slot.
            pega.setViaPropRef(".pyPreparedValues(<append>)", pRef_51, pega.findPageWithException("D_RecentMaintenanceMode", "Code-Pega-List"), clusterValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(appendTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.8.5.1", "Set D_RecentMaintenanceMode.pyPreparedValues(<APPEND>)", appendSource, appendTarget);

        return CODE_CONTINUE;
    }

    /**
     * FINISHED branch for records that matched none of the earlier tests. It sets Status to
     * FINISHED, the weight to 9, RelativeTime to "Finished " plus the formatted distance to
     * EndTime plus " ago", and IsEditable to false.
     */
    private int otherwise_1(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage statusTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.9.1", "Set .Status", statusSource, statusTarget);
        // Set property .Status
        String statusValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame statusSourceFrame = null;
        try {
            statusSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = statusSourceFrame.getStepPage();
            statusValue = "FINISHED";
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame statusTargetFrame = null;
        try {
            statusTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = statusTargetFrame.getStepPage();
            pega.setViaPropRef(".Status", pRef_20, this.myStepPage, statusValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(statusTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.9.1", "Set .Status", statusSource, statusTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage weightTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.9.2", "Set .SortingByStatusWeight", weightSource, weightTarget);
        // Set property .SortingByStatusWeight
        int weightValue = 0;
        com.lanritec.belvarex.pub.context.PRStackFrame weightSourceFrame = null;
        try {
            weightSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = weightSourceFrame.getStepPage();
            weightValue = 9;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame weightTargetFrame = null;
        try {
            weightTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = weightTargetFrame.getStepPage();
            pega.setViaPropRef(".SortingByStatusWeight", pRef_23, this.myStepPage, weightValue, "sNN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(weightTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.9.2", "Set .SortingByStatusWeight", weightSource, weightTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.9.3", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            // Only this branch adds the " ago" suffix. The later unit checks shorten words inside
            // the formatted part, so "Finished 3 days ago" becomes "Finished 3d ago".
            relativeTimeValue = "Finished " + ((String) pega.resolveMethodCall("pyFormatElapsedTime--(long)", "pyFormatElapsedTime", "Pega-DecisionEngine", "VBD", new Object[]{pega.resolveMethodCall("LongValue--(double)", "LongValue", null, null, new Object[]{Double.valueOf(((com.lanritec.ibm.icu.math.BigDecimal) pega.resolveMethodCall("abs--(BigDecimal)", "abs", null, null, new Object[]{com.lanritec.ibm.icu.math.BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, "DateTime", new Object[]{com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(System.currentTimeMillis()), this.myStepPage.getString("EndTime"), String.valueOf('S')})).doubleValue())})).doubleValue())})})) + " ago";
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.9.3", "Set .RelativeTime", relativeSource, relativeTarget);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage editableTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.9.4", "Set .IsEditable", editableSource, editableTarget);
        // Set property .IsEditable
        boolean editableValue = false;
        com.lanritec.belvarex.pub.context.PRStackFrame editableSourceFrame = null;
        try {
            editableSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = editableSourceFrame.getStepPage();
            // Finished records are not editable, as with CANCELLED.
            editableValue = false;
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame editableTargetFrame = null;
        try {
            editableTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = editableTargetFrame.getStepPage();
            pega.setViaPropRef(".IsEditable", pRef_29, this.myStepPage, editableValue, "sSN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(editableTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.9.4", "Set .IsEditable", editableSource, editableTarget);

        return CODE_CONTINUE;
    }


    /**
     * True when RelativeTime on the TARGET record contains " days", leading space included. It
     * reads the value the status branch wrote earlier in this iteration, so it must run after that
     * branch.
     */
    private boolean whenCondition_2(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" days\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " days"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" days\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" days\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " days" with "d" in RelativeTime, removing the leading space as well. For example,
     * "Starts in 3 days" becomes "Starts in 3d".
     */
    private int when_2(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.11.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            // Reads through relativeTimeQuery on the SOURCE page, which in this loop is the record
            // the previous step wrote through TARGET.
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " days", "d"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.11.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Singular day test. It runs after the plural replacement, so it matches only text still
     * holding " day", such as "1 day".
     */
    private boolean whenCondition_3(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" day\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " day"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" day\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" day\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " day" with "d", so "Ends in 1 day" becomes "Ends in 1d".
     */
    private int when_3(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.12.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " day", "d"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.12.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Plural hours test, placed before the singular one so that " hours" is replaced as a whole
     * word.
     */
    private boolean whenCondition_4(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" hours\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " hours"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" hours\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" hours\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " hours" with "h", so "Finished 5 hours ago" becomes "Finished 5h ago".
     */
    private int when_4(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.13.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " hours", "h"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.13.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Singular hour test. After the plural step it finds only a lone " hour".
     */
    private boolean whenCondition_5(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" hour\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " hour"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" hour\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" hour\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " hour" with "h", so "Starts in 1 hour" becomes "Starts in 1h".
     */
    private int when_5(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.14.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " hour", "h"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.14.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Plural minutes test, run before the singular one for the same reason as days and hours.
     */
    private boolean whenCondition_6(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" minutes\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " minutes"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" minutes\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" minutes\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " minutes" with "m", so "Ends in 12 minutes" becomes "Ends in 12m".
     */
    private int when_6(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.15.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " minutes", "m"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.15.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Singular minute test. After the plural step it matches only a lone " minute".
     */
    private boolean whenCondition_7(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" minute\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " minute"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime,\" minute\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime,\" minute\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " minute" with "m", so "1 minute" becomes "1m".
     */
    private int when_7(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.16.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " minute", "m"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.16.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Plural seconds test. Its trace text has a space after the comma; the Java test beside it
     * uses the same " seconds" argument as the label.
     */
    private boolean whenCondition_8(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime, \" seconds\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " seconds"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime, \" seconds\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime, \" seconds\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " seconds" with "s", so "Starts in 30 seconds" becomes "Starts in 30s".
     */
    private int when_8(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.17.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " seconds", "s"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.17.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }
    /**
     * Singular second test, the last of the eight checks. After the plural step it matches only a
     * lone " second".
     */
    private boolean whenCondition_9(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {
        boolean checkMessage;

        com.lanritec.belvarex.pub.context.PRStackFrame contextFrame = null;
        try {
            contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = contextFrame.getStepPage();
            checkMessage = true;
            com.lanritec.belvarex.pub.context.PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime, \" second\")");
                try {

                    boolean result = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " second"})).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@String.contains(.RelativeTime, \" second\")", result);
                    return result;
                }
                catch (java.lang.RuntimeException anyException){
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@String.contains(.RelativeTime, \" second\") " + anyException.getMessage(),anyException);
                }
            }
            finally {
                    com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
            }
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
        }
    }


    /**
     * Replaces " second" with "s", so "1 second" becomes "1s".
     */
    private int when_9(int forEachCounter, String py_IterationTarget, com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeSource = pega.getScopedStepContextIfPresent("SOURCE");
        com.lanritec.belvarex.pub.clipboard.ClipboardPage relativeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1.18.1", "Set .RelativeTime", relativeSource, relativeTarget);
        // Set property .RelativeTime
        String relativeTimeValue = "";
        com.lanritec.belvarex.pub.context.PRStackFrame relativeSourceFrame = null;
        try {
            relativeSourceFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("SOURCE"), false, false);
            this.myStepPage = relativeSourceFrame.getStepPage();
            relativeTimeValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{relativeTimeQuery.resolveToString(tools, this.myStepPage, 'T'), " second", "s"});
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeSourceFrame);
        }

        com.lanritec.belvarex.pub.context.PRStackFrame relativeTargetFrame = null;
        try {
            relativeTargetFrame = pega.pushStackFrame("PegaAES-Data-MaintenanceMode", null, pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = relativeTargetFrame.getStepPage();
            pega.setViaPropRef(".RelativeTime", pRef_27, this.myStepPage, relativeTimeValue, "sTN", false, true);
        }
        finally {
            this.myStepPage = pega.popStackFrameAndReturnStepPage(relativeTargetFrame);
        }

        actionEpilog(pz_CurrentTraceInfo, "1.18.1", "Set .RelativeTime", relativeSource, relativeTarget);

        return CODE_CONTINUE;
    }


    /**
     * Map created with capacity 1 and holding the single entry put by the static block below.
     * getMetadata returns this same object.
     */
    private static final java.util.Map oMetaData = new java.util.HashMap(1);
    static {
        oMetaData.put(".pyCallSuperClassModel", "true");
    }
    /**
     * No per-instance setup happens here. The constructor and cleanForReuse bind the context.
     */
    @Override
    public void fuaInit()
    {

    }
    /**
     * Nothing is released here. The instance holds only context references and the current step
     * page.
     */
    @Override
    public void fuaDestroy()
    {

    }


    /**
     * Single-entry array naming this rule, returned as it is by getUsedRules.
     */
    private static final String[] oDependencies = new String[] {
        "Rule-Obj-Model:PREPAREMAINTENANCEMODE",
    };


    /**
     * Returns the static array itself, shared by every caller.
     */
    @Override
    public String[] getUsedRules()
    {
        return oDependencies;
    }


    /**
     * One descriptor for this rule, returned by getDependentRuleInfos.
     */
    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo oDependentRuleInfos[] =  {
        new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PREPAREMAINTENANCEMODE","Rule-Obj-Model","CODE-PEGA-LIST",false,"","MaintenanceMode_20190128T125516584","02-01-19","RULE-OBJ-MODEL CODE-PEGA-LIST PREPAREMAINTENANCEMODE #20210708T130231.452 GMT","!PREPAREMAINTENANCEMODE" ,true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1949079716),
    };


    /**
     * Returns the static descriptor array itself, not a copy.
     */
    @Override
    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }


    /**
     * Fixed content-hash string for the class. It is static, so it can be read without an
     * instance.
     */
    public static String getFUAContentHash()
    {
        return "7c277fb690cb970abf328cae52169d0e";
    }


    /**
     * Names Code-Pega-List as the class this definition applies to, the same class used when
     * perform looks up D_RecentMaintenanceMode.
     */
    @Override
    public String getDefinitionAppliesToClass()
    {
        return "Code-Pega-List";
    }


    /**
     * Reports this rule's aspect as Model.
     */
    @Override
    public String getAspect()
    {
        return "Model";
    }


    /**
     * Returns the shared static trace info, the same object perform passes to its tracer calls.
     */
    @Override
    public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }


    /**
     * Builds a new two-element array on each call: the ruleset name first, then the ruleset
     * version, both read from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return(new String[]{oTraceInfo.getRuleSetName(),oTraceInfo.getRuleSetVersion()});
    }


    /**
     * Rebinds the instance to a context. tools and pega receive the same context object, the step
     * page is cleared and the rule key is emptied. The constructor calls it, and it must have run
     * before perform, because perform and every step method call through tools and pega.
     */
    @Override
    public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        // Cleared so that no page from an earlier run carries over. perform sets it again from the
        // context before its first step.
        myStepPage = null;

        pz_CurrentRuleKey = "";
    }


    // Result codes returned by the step methods
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Package-private rule key, reset to the empty string by cleanForReuse.
     */
    String pz_CurrentRuleKey = "";
    /**
     * A step returns this to stop the For Each loop. perform breaks out of the labelled loop and
     * still runs the Sort step.
     */
    private static final int CODE_EXIT_ITERATION = 1;
    /**
     * Normal result. perform advances the counter and continues with the next page.
     */
    private static final int CODE_CONTINUE = 0;
    /**
     * The page the current frame resolves against. Each step method sets it from a pushed frame
     * and restores it from the pop in a finally block, so code between a push and its pop must not
     * keep a reference to it.
     */
    private com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage;
    /**
     * Property reference for Status. The property name sits in the third slot, and every status
     * branch writes through this reference.
     */
    public static final String[] pRef_20 = { "","","Status","", };
    /**
     * Property reference for RelativeTime, shared by the status branches and the eight unit
     * replacements.
     */
    public static final String[] pRef_27 = { "","","RelativeTime","", };
    /**
     * Property reference for IsEditable, written by all four status branches.
     */
    public static final String[] pRef_29 = { "","","IsEditable","", };
    /**
     * Unlike the other references, this one carries the <append> marker in its fourth slot.
     * when_10 uses it to add to pyPreparedValues.
     */
    public static final String[] pRef_51 = { "","","pyPreparedValues","<append>", };
    /**
     * Property reference for Minutes, written once per record by forEach_1.
     */
    public static final String[] pRef_15 = { "","","Minutes","", };
    /**
     * Property reference for Hours, written once per record by forEach_1.
     */
    public static final String[] pRef_12 = { "","","Hours","", };
    /**
     * Property reference for the primary sort key, set to 1, 5 or 9 by the status branches.
     */
    public static final String[] pRef_23 = { "","","SortingByStatusWeight","", };
    /**
     * Static queries built once per class. Each one resolves a named scalar against the step page
     * it is given, which is why the step methods push a frame before calling them.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery endTimeQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("EndTime").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery isEnabledQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("IsEnabled").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery clusterNameQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
    /**
     * Page-list query for pxResults in its if-present form. The query declared a few lines below
     * builds the same list without ifPresent.
     */
    private static final com.lanritec.platform.clipboard.query.PropertyQuery pxResultsIfPresentQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().pageList("pxResults", 1).ifPresent().buildPropertyQuery();
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery startTimeQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("StartTime").buildScalarValueQuery();
    /**
     * Reads RelativeTime as text. The eight unit checks and their replacements use it, each on the
     * value the previous step left.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery relativeTimeQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("RelativeTime").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.PropertyQuery pxResultsQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().pageList("pxResults", 1).buildPropertyQuery();
    /**
     * Static trace info identifying this rule to the tracer and shared by all instances. perform,
     * getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion all read from it.
     */
    private final static com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST PREPAREMAINTENANCEMODE #20210708T130231.452 GMT","Code-Pega-List PrepareMaintenanceMode", "MaintenanceMode_20190128T125516584","02-01-19","20210708T130231.452 GMT");

}
