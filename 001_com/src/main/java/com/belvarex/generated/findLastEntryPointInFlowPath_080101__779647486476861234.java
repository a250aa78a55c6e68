/*
 * Walks a flow-path list backwards to find the step a user could jump back to. The result goes
 * only into the parameter page of tools; nothing is returned. invoke unpacks the runtime arguments
 * and calls the static search. The search loops only while the TaskName parameter is empty, so a
 * caller must clear TaskName, flowPath and FoundNonClickableAssignment first, or it ends at once.
 * Assignment, flow, split-for-each and other step types are each handled differently, and
 * completed nested paths are searched through findLastEntryPointInCompletedFlowPath. The helpers
 * at the end link two library checks on first use and cache them in a three-slot atomic array.
 */
package com.belvarex.generated;

/**************************************************************************************************
 * CAUTION: This is a GENERATED Class
**************************************************************************************************/



public class findLastEntryPointInFlowPath_080101__779647486476861234 extends pega_processengine_flowutilities implements com.lanritec.belvarex.pub.runtime.Function
{

    /**
     * Logger keyed to the shared flow-utilities class rather than to this class.
     */
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_processengine_flowutilities.class);



    /**
     * Expects aArgs[0] to be the runtime API and aArgs[1] the flow-path list; a wrong type raises
     * ClassCastException and a shorter array raises ArrayIndexOutOfBoundsException. Always returns
     * null because the outcome lives in parameters.
     */
    public java.lang.Object invoke(Object[] aArgs) throws Exception
    {
        findLastEntryPointInFlowPath08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)(aArgs[0]), (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)(aArgs[1]));
        return null;
    }



    /**
     * List positions run from 1 to size, so position 0 is never read. Parameters written are
     * TaskName and FAProcessOnJump for the chosen step, flowPath when a nested completed path
     * yields a task, and FoundNonClickableAssignment once a non-clickable assignment has been
     * passed.
     */
    public static final void findLastEntryPointInFlowPath08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardProperty flowPath)
    {

        // An empty path returns without touching any parameter.
        if ((flowPath.size() == 0))
        {
            return ;
        } 
        // The scan normally starts one below the last entry and so skips the final step; with 5
        // entries it visits 4, 3, 2, 1.
        int idx = (flowPath.size() - 1);
        // The last entry is read only for its step type; the empty check above guarantees that the
        // entry exists.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage pgLastTask = flowPath.getPageValue(flowPath.size());
        java.lang.String lastStepType = pgLastTask.getString(".pyStepType");

        // A trailing split-for-each is included: with 5 entries the scan then starts at 5. Later,
        // idx equal to size marks this case, so the split step itself is not chosen, only tasks
        // inside its completed branches.
        if ((lastStepType.equals("SPLITFOREACH")))
        {
            idx = flowPath.size();
        } 
        // The loop ends as soon as any branch sets TaskName, or after position 1 has been handled.
        for (; (tools.getParamValue("TaskName").equals("") && (idx > 0)); idx--)
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage pgTask = flowPath.getPageValue(idx);
            java.lang.String strStepType = pgTask.getString(".pyStepType");
            boolean bDisplayable = false;

            // An assignment with an empty display flag counts as displayable by default; every
            // other case needs the flag itself to be true.
            if ((pgTask.getProperty(".pyDisplay").equals("") && strStepType.equals("ASSIGNMENT")))
            {
                bDisplayable = true;
            }
            else
            {
                bDisplayable = pgTask.getProperty(".pyDisplay").toBoolean();
            } 
            boolean bDisabled = pgTask.getProperty(".pyDisabled").toBoolean();
            boolean bClickable = (bDisplayable && (!bDisabled));
            java.lang.String flowStep = pgTask.getString(".pyFlowStep");

            // A clickable assignment is chosen at once. A non-clickable one sets a flag that lets
            // an earlier non-assignment step be chosen in the final else branch.
            if (strStepType.equals("ASSIGNMENT"))
            {

                if (bClickable)
                {
                    tools.putParamValue("TaskName", flowStep);
                    boolean bProcessFA = pgTask.getProperty(".pyFAProcessOnJump").toBoolean();
                    tools.putParamValue("FAProcessOnJump", java.lang.Boolean.toString(bProcessFA));
                }
                else
                {
                    tools.putParamValue("FoundNonClickableAssignment", "true");
                } 
            }
            else if (strStepType.equals("FLOW"))
            {
                // The sub-flow is skipped when its flow data names an interest page that is absent
                // from the top-level page.
                boolean bCheckOnThisFlow = true;
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty pyFlowData = pgTask.getIfPresent(".pyFlowData");

                if ((pyFlowData != null))
                {
                    java.lang.String intPageName = pyFlowData.getPageValue().getString(".pyInterestPage");

                    if (!intPageName.equals(""))
                    {
                        com.lanritec.belvarex.pub.clipboard.ClipboardProperty intPageRef = flowPath.getTopLevelPage().getIfPresent(intPageName);

                        if ((intPageRef == null))
                        {
                            bCheckOnThisFlow = false;
                        } 
                    } 
                } 

                if (bCheckOnThisFlow)
                {
                    // The sub-flow's own completed path is searched first, so a task inside the
                    // sub-flow wins over the sub-flow step itself.
                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSubFlowPath = pgTask.getIfPresent("pyCompletedSubFlowPath");

                    if ((completedSubFlowPath != null))
                    {
                        // A step SubA and a nested result X give SubA/X.
                        java.lang.String path = new StringBuilder().append(flowStep).append("/").append(findLastEntryPointInCompletedFlowPath(tools, completedSubFlowPath)).toString();

                        if (!tools.getParamValue("TaskName").equals(""))
                        {
                            // The path is kept only when the nested search set TaskName. It is
                            // stored in the flowPath parameter without its final character.
                            path = path.substring(0, (path.length() - 1));
                            tools.putParamValue("flowPath", path);
                        } 
                    } 

                    // The sub-flow step itself is chosen only if nothing inside it was.
                    if ((bClickable && tools.getParamValue("TaskName").equals("")))
                    {
                        tools.putParamValue("TaskName", flowStep);
                        boolean bProcessFA = pgTask.getProperty(".pyFAProcessOnJump").toBoolean();
                        tools.putParamValue("FAProcessOnJump", java.lang.Boolean.toString(bProcessFA));
                    } 
                } 
            }
            else if (strStepType.equals("SPLITFOREACH"))
            {
                // Declared outside the branch loop so the interest page of the last branch
                // examined is still available for the check after the loop.
                java.lang.String intPageName = "";
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSplitForEachPath = pgTask.getIfPresent("pyCompletedSplitForEachPath");

                if ((completedSplitForEachPath != null))
                {
                    int splitLength = completedSplitForEachPath.size();

                    if ((splitLength > 0))
                    {
                        // Branches are examined from last to first and stop once TaskName is set.
                        for (int sidx = splitLength; (tools.getParamValue("TaskName").equals("") && (sidx > 0)); sidx--)
                        {
                            com.lanritec.belvarex.pub.clipboard.ClipboardPage splitPage = completedSplitForEachPath.getPageValue(sidx);
                            boolean bCheckOnThisFlow = true;
                            // An empty interest page means the branch is always examined;
                            // otherwise the named page must be present on the top-level page.
                            intPageName = splitPage.getString(".pyFlowData.pyInterestPage");

                            if (!intPageName.equals(""))
                            {
                                com.lanritec.belvarex.pub.clipboard.ClipboardProperty intPageRef = flowPath.getTopLevelPage().getIfPresent(intPageName);

                                if ((intPageRef == null))
                                {
                                    bCheckOnThisFlow = false;
                                } 
                            } 

                            if (bCheckOnThisFlow)
                            {
                                com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSubFlowPath = splitPage.getIfPresent("pyCompletedSubFlowPath");

                                if ((completedSubFlowPath != null))
                                {
                                    // A step Split, a subscript 2 and a nested result X give
                                    // Split(2)/X.
                                    java.lang.String splitsubscript = splitPage.getString(".pyCompletedSubFlowSubscript");
                                    java.lang.String path =
                                        new StringBuilder().append(flowStep).append("(").append(splitsubscript).append(")/").append(findLastEntryPointInCompletedFlowPath(tools, completedSubFlowPath)).toString();

                                    if (!tools.getParamValue("TaskName").equals(""))
                                    {
                                        path = path.substring(0, (path.length() - 1));
                                        tools.putParamValue("flowPath", path);
                                    } 
                                } 
                            } 

                        } 
                    } 
                } 


                // When the split was the trailing entry (idx equals size), the split step itself
                // is never chosen.
                if ((idx != flowPath.size()))
                {

                    if ((bClickable && tools.getParamValue("TaskName").equals("")))
                    {
                        boolean bCheckOnThisFlow = true;

                        // The trailing subscript is stripped from the last branch's interest page
                        // name, and the property it names must exist and be non-empty.
                        if (!intPageName.equals(""))
                        {
                            intPageName = whatComesBeforeLast(intPageName, '(');
                            com.lanritec.belvarex.pub.clipboard.ClipboardProperty intPageRef = flowPath.getTopLevelPage().getIfPresent(intPageName);

                            if (((intPageRef == null) || (intPageRef.size() == 0)))
                            {
                                bCheckOnThisFlow = false;
                            } 
                        }
                        else if ((pgTask.getString(".pyCurrentSplitSubscript").equals("") && isScreenFlow(flowPath.getParentPage().getString(".pyCategory"))))
                        {
                            bCheckOnThisFlow = false;
                        } 

                        if (bCheckOnThisFlow)
                        {
                            tools.putParamValue("TaskName", flowStep);
                            boolean bProcessFA = pgTask.getProperty(".pyFAProcessOnJump").toBoolean();
                            tools.putParamValue("FAProcessOnJump", java.lang.Boolean.toString(bProcessFA));
                        } 
                    } 
                } 
            }
            else if (bClickable)
            {

                if (tools.getParamValue("FoundNonClickableAssignment").equals("true"))
                {
                    tools.putParamValue("TaskName", flowStep);
                    boolean bProcessFA = pgTask.getProperty(".pyFAProcessOnJump").toBoolean();
                    tools.putParamValue("FAProcessOnJump", java.lang.Boolean.toString(bProcessFA));
                } 
            } 

        } 

    } 

    /**
     * getRuleSetForUnqualifiedVersion pairs entry 4 with entry 2.
     */
    private static final java.lang.String[] pzMetadataString = new String[]{"findLastEntryPointInFlowPath", "RULE-UTILITY-FUNCTION FLOWUTILITIES FINDLASTENTRYPOINTINFLOWPATH #20180713T133139.060 GMT", "08-01-01", "20180713T133139.060 GMT", "Pega-ProcessEngine", "Final"};

    /**
     * Returns the shared static array itself, so a caller that writes into it changes it for every
     * later caller.
     */
    public final java.lang.String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static java.lang.String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    /**
     * Links the library function on first use and caches it in slot 0. If two threads link at
     * once, compareAndSet keeps only the first result, so every caller uses the same call site.
     */
    private static java.lang.String whatComesBeforeLast(java.lang.String arg0, char arg1) {
        CallSiteLinkage linked = CallSiteLinkage.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(
                    0,
                    CallSiteLinkage.createCallSite(
                        linkFunctionHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "whatComesBeforeLast",
                        whatComesBeforeLastType(),
                        "pega_rules_string",
                        "whatComesBeforeLast--(String,char)"), null);
            } catch (java.lang.LinkageError error) {
                // A linkage failure is cached too, so later calls rethrow the same error instead
                // of linking again.
                linked = CallSiteLinkage.store(0, null, error);
            }
        }

        java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)linked.get();
        java.lang.invoke.MethodHandle target = callSite.getTarget();

        try {
            // invokeExact needs exactly the (String,char)String type, which createCallSite has
            // already checked against whatComesBeforeLastType.
            return (java.lang.String)target.invokeExact(arg0, arg1);
        } catch (java.lang.Throwable throwable) {
            // rethrow passes checked throwables through without declaring them.
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Finds the static linkFunction bootstrap once and caches it in slot 1; both linked functions
     * share it.
     */
    private static java.lang.invoke.MethodHandle linkFunctionHandle() {
        CallSiteLinkage linked = CallSiteLinkage.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(
                    1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                // Reflective failures become a matching LinkageError so the cache holds one error
                // type.
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(exception));
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.store(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle)linked.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, MethodType, Object[]) returning CallSite.
     */
    private static java.lang.invoke.MethodType linkFunctionType() {
        Class[] parameters = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType whatComesBeforeLastType() {
        Class[] parameters = new Class[]{java.lang.String.class, char.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Same pattern as whatComesBeforeLast, cached in slot 2, for the category check.
     */
    private static boolean isScreenFlow(java.lang.String arg0) {
        CallSiteLinkage linked = CallSiteLinkage.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(
                    2,
                    CallSiteLinkage.createCallSite(
                        linkFunctionHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "IsScreenFlow",
                        isScreenFlowType(),
                        "pega_procom_pegaprocomutilities",
                        "IsScreenFlow--(String)"), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }

        java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)linked.get();
        java.lang.invoke.MethodHandle target = callSite.getTarget();

        try {
            return (boolean)target.invokeExact(arg0);
        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    private static java.lang.invoke.MethodType isScreenFlowType() {
        Class[] parameters = new Class[]{java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Each slot holds either a linked value or the error from linking it: slot 0 is the string
     * function, slot 1 the bootstrap handle and slot 2 the category check.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray cells =
            new java.util.concurrent.atomic.AtomicReferenceArray(3);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage get(int cell) {
            return (CallSiteLinkage)cells.get(cell);
        }

        static CallSiteLinkage store(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet from null makes the first stored entry win and ignores later ones; the
            // read after it returns that winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return get(cell);
        }

        /**
         * Throws the cached error, or otherwise returns the cached value.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments[2] is the expected MethodType. A call site of another type, or a result that
         * is not a CallSite, is rejected, and failures that are not Errors are wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object createCallSite(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... arguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof java.lang.invoke.CallSite) {
                    if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                } else {
                    throw new java.lang.ClassCastException();
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object createConstant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class)arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new java.lang.BootstrapMethodError();
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error subclass matching the
         * exception is chosen, with IncompatibleClassChangeError as the default, and the cause is
         * chained.
         */
        static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)exception.getCause();
            } else {
                java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof java.lang.IllegalAccessException) {
                    result = new java.lang.IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof java.lang.NoSuchMethodException) {
                    result = new java.lang.NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof java.lang.NoSuchFieldException) {
                    result = new java.lang.NoSuchFieldError(exception.getMessage());
                }

                result.initCause(exception.getCause() == null ? exception : exception.getCause());
                return result;
            }
        }

        /**
         * The unchecked cast to T lets any throwable escape undeclared; the RuntimeException
         * return type only lets callers write throw.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
