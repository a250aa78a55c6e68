/*
 * Finds the step a user can go back to from a named flow, climbing to parent flows when that flow
 * offers none, and returns the step name or an empty string. invoke unpacks the runtime API, the
 * step page and the flow name, and returns the static method's result. The method clears TaskName,
 * flowPath and FoundNonClickableAssignment, then calls findLastEntryPointInFlowPath on each flow's
 * path and reads TaskName back; that parameter carries the result between the calls. Two helpers
 * run the same screen-flow check through separate cached slots of a three-slot atomic array.
 */
package com.belvarex.generated;

/**************************************************************************************************
 * CAUTION: This is a GENERATED Class
**************************************************************************************************/



public class findPreviousEntryPoint_080101_888568405097192865 extends pega_processengine_flowutilities implements com.lanritec.belvarex.pub.runtime.Function
{

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_processengine_flowutilities.class);



    /**
     * aArgs must hold the runtime API, the step page and the flow name in that order, or the casts
     * fail.
     */
    public java.lang.Object invoke(Object[] aArgs) throws Exception
    {
        java.lang.String pzReturnValue = findPreviousEntryPoint08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)(aArgs[0]), (com.lanritec.belvarex.pub.clipboard.ClipboardPage)(aArgs[1]), (java.lang.String)(aArgs[2]));
        return pzReturnValue;
    }



    /**
     * Returns empty when flowName is empty, when no flow of that name is on the step page, or when
     * a parent named in the issuing chain is missing.
     */
    public static final java.lang.String findPreviousEntryPoint08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, java.lang.String flowName)
    {

        if (flowName.equals(""))
        {
            return "";
        } 
        // The reset is needed because the path search loops only while TaskName is empty; a stale
        // value would end it before any step is examined.
        tools.putParamValue("TaskName", "");
        tools.putParamValue("flowPath", "");
        tools.putParamValue("FoundNonClickableAssignment", "false");
        // Flows are looked up by name in the pxFlow group; flowName Main gives .pxFlow(Main).
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty currentFlowRef = myStepPage.getIfPresent((new StringBuilder()).append(".pxFlow(").append(flowName).append(")").toString());

        if ((currentFlowRef == null))
        {
            return "";
        } 
        com.lanritec.belvarex.pub.clipboard.ClipboardPage currentFlow = currentFlowRef.getPageValue();
        boolean bCheckOnThisFlow = true;
        java.lang.String intPageName = currentFlow.getString(".pyFlowInterestPage");

        // A flow whose interest page is named but absent is not searched, though its parents still
        // are.
        if (!intPageName.equals(""))
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty intPageRef = myStepPage.getIfPresent(intPageName);

            if ((intPageRef == null))
            {
                bCheckOnThisFlow = false;
            } 
        } 

        if (bCheckOnThisFlow)
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty flowPath = currentFlow.getProperty(".pyFlowPath");
            findLastEntryPointInFlowPath(tools, flowPath);
        } 


        // Climbs the pyIssuedFromFlow chain from child to parent until a step is found or a flow
        // names no parent.
        if (tools.getParamValue("TaskName").equals(""))
        {
            java.lang.String strParentFlow = currentFlow.getString("pyIssuedFromFlow");
            java.lang.String thisCategory = currentFlow.getString("pyCategory");

            for (; (tools.getParamValue("TaskName").equals("") && (!strParentFlow.equals(""))); )
            {
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty parentFlow = myStepPage.getIfPresent((new StringBuilder()).append(".pxFlow(").append(strParentFlow).append(")").toString());

                // A parent that is named but missing ends the whole search with an empty result.
                if ((parentFlow == null))
                {
                    return "";
                } 
                com.lanritec.belvarex.pub.clipboard.ClipboardPage parentFlowPage = parentFlow.getPageValue();
                java.lang.String parentCategory = parentFlowPage.getString("pyCategory");
                // The category is taken from the starting flow only. When it passes the
                // screen-flow check and the parent's category does not, the climb stops, so the
                // search does not leave that flow for a parent of another kind.
                boolean bIsScreenFlow = isScreenFlow(thisCategory);

                if ((bIsScreenFlow && (!isScreenFlowAlt(parentCategory))))
                {
                    break;
                } 
                bCheckOnThisFlow = true;
                intPageName = parentFlowPage.getString(".pyFlowInterestPage");

                if (!intPageName.equals(""))
                {
                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty intPageRef = myStepPage.getIfPresent(intPageName);

                    if ((intPageRef == null))
                    {
                        bCheckOnThisFlow = false;
                    } 
                } 

                if (bCheckOnThisFlow)
                {
                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty parentFlowPath = parentFlowPage.getProperty(".pyFlowPath");
                    findLastEntryPointInFlowPath(tools, parentFlowPath);

                    // The flowName parameter records which parent flow supplied the step, so the
                    // caller can tell it apart from the starting flow.
                    if (!tools.getParamValue("TaskName").equals(""))
                    {
                        tools.putParamValue("flowName", strParentFlow);
                    } 
                } 

                // Moves one level up for the next pass.
                strParentFlow = parentFlowPage.getString("pyIssuedFromFlow");
            } 
        } 


        // The result is whatever TaskName holds; it is empty when no flow offered a step.
        return tools.getParamValue("TaskName");
    } 

    /**
     * getRuleSetForUnqualifiedVersion pairs entry 4 with entry 2.
     */
    private static final java.lang.String[] pzMetadataString = new String[]{"findPreviousEntryPoint", "RULE-UTILITY-FUNCTION FLOWUTILITIES FINDPREVIOUSENTRYPOINT #20180713T133139.070 GMT", "08-01-01", "20180713T133139.070 GMT", "Pega-ProcessEngine", "Yes"};

    /**
     * Returns the shared static array itself, not a copy.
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
     * Links the category check on first use and caches it in slot 0; a linkage failure is cached
     * and rethrown on later calls.
     */
    private static boolean isScreenFlow(java.lang.String arg0) {
        CallSiteLinkage linked = CallSiteLinkage.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(
                    0,
                    CallSiteLinkage.createCallSite(
                        linkFunctionHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "IsScreenFlow",
                        isScreenFlowType(),
                        "pega_procom_pegaprocomutilities",
                        "IsScreenFlow--(String)"), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.store(0, null, error);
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

    /**
     * Finds the static linkFunction bootstrap once and caches it in slot 1; both checks share it.
     */
    private static java.lang.invoke.MethodHandle linkFunctionHandle() {
        CallSiteLinkage linked = CallSiteLinkage.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(
                    1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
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

    private static java.lang.invoke.MethodType isScreenFlowType() {
        Class[] parameters = new Class[]{java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Links the same function with the same signature as isScreenFlow but caches it in slot 2, so
     * it is linked separately.
     */
    private static boolean isScreenFlowAlt(java.lang.String arg0) {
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

    /**
     * Each slot holds either a linked value or the error from linking it: slot 0 and slot 2 are
     * the two category-check call sites, slot 1 the bootstrap handle.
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
            // compareAndSet from null makes the first stored entry win under concurrent linking;
            // the read after it returns that winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return get(cell);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments[2] is the expected MethodType. A mismatched call site or a result that is not
         * a CallSite is rejected, and failures that are not Errors are wrapped in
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
         * The unchecked cast lets any throwable escape undeclared; the return type only lets
         * callers write throw.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
