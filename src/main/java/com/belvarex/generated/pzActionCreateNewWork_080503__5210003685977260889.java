/*
 * Builds the action list for a create-work action and registers its request parameters, either
 * directly at run time or as Java source for later execution. When pyGenJava is null it reads the
 * settings from pgActionAPI, registers parameters on a dispatched action request and passes output
 * fragments to the append helpers; otherwise it emits equivalent Java statements into the
 * FirstUseAssembler taken from pyGenJava. The fragments form a bracketed list: action name, class,
 * an empty field, flow, flow parameters, element, target, conflict-check flag, an options object
 * and case-initialisation parameters. Each isLiteral check is linked once through method handles
 * and cached in LinkageCell.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Function entry point: invoke unpacks a fixed nine-element argument array and delegates to the
 * static worker.
 */
public class pzActionCreateNewWork_080503__5210003685977260889
        extends pega_uiengine_pzcontrol
        implements Function {
    /**
     * The logger is keyed on the parent class, so encoding errors are reported under
     * pega_uiengine_pzcontrol rather than this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


    public Object invoke(Object[] paramObjectArray)
            throws Exception {
        // Positions 0 to 8 must match the worker's parameters in order. The three Boolean slots
        // are unboxed, so a null there throws NullPointerException, and a wrong type throws
        // ClassCastException. The result is always null.
        pzActionCreateNewWork08_05_03((ClipboardPage)paramObjectArray[0], (ClipboardPage)paramObjectArray[1], (Boolean)paramObjectArray[2], (Boolean)paramObjectArray[3], (Boolean)paramObjectArray[4], (List)paramObjectArray[5], (IAutoStreamRuntime) paramObjectArray[6], (ClipboardPage)paramObjectArray[7], (StringBuffer)paramObjectArray[8]);
        return null;
    }


    /**
     * cellPage, bIsGrid, bIsRowAction and propRefList are only forwarded to the value appender.
     * pzAuto is used only when pyGenJava is null, and conditionBuffer is only handed to
     * pzSetMobileTransition.
     */
    public static final void pzActionCreateNewWork08_05_03(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, IAutoStreamRuntime pzAuto, ClipboardPage pyGenJava, StringBuffer conditionBuffer) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        StreamBuilderToolKit sbTools = null;

        FirstUseAssembler assembler = null;
        // isRunTime is the single switch between the two modes. Each later step has a run-time
        // branch and a matching source-emitting branch, and the two must stay in step.
        boolean isRunTime = true;
        if (pyGenJava != null) {
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
            isRunTime = false;
        } else {
            // sbTools is set only in run-time mode and stays null while generating, so it may only
            // be used inside isRunTime branches.
            sbTools = (StreamBuilderToolKit)tools;
        }

        String className = pgActionAPI.getString("pyClassName");
        String flowName = pgActionAPI.getString("pyFlowName");
        String elementName = pgActionAPI.getString("pyElementName");
        String targetElement = pgActionAPI.getString("pyTargetElement");
        String randomClass = UUID.randomUUID().toString();
        boolean ruleType = "".equals(elementName);

        IActionRequest actionRequest = null;
        IActionRequest actionRequestD = null;

        if (isRunTime) {
            // The base request carries the fixed activity and action parameters plus the
            // client-supplied portalThreadName. actionRequestD is created from it and collects the
            // per-action parameters registered below.
            actionRequest = pzAuto.getActionRequest();
            actionRequest.registerFixedParameter("pyActivity", "@baseclass.doUIAction");
            actionRequest.registerClientParameter("portalThreadName");
            actionRequest.registerFixedParameter("action", "createNewWork");
            actionRequestD = actionRequest.createDispatchedActionRequest();
        } else {
            // Opens a block in the generated source; the final statement of this method closes it.
            // The emitted statements declare local actionRequest and actionRequestD, so later
            // emitted lines can refer to them by name.
            pzActionAppendln("{", assembler, false, false);

            pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();", assembler, true, false);

            pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"@baseclass.doUIAction\");", assembler, false, false);

            pzActionAppendln("actionRequest.registerClientParameter(\"portalThreadName\");", assembler, false, false);

            pzActionAppendln("actionRequest.registerFixedParameter(\"action\", \"createNewWork\");", assembler, false, false);

            pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequestD = actionRequest.createDispatchedActionRequest();", assembler, false, false);
        }

        // Runs before the list is opened, in both modes.
        pzSetMobileTransition(pgActionAPI, pyGenJava, conditionBuffer);
        // Opens the outer list, the argument list and the first quoted field. Each later separator
        // constant closes one quoted field and opens the next.
        pzActionAppendConstant("[\"createNewWork\",[\"", assembler);

        pzActionAppendValue(className, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);

        // A non-literal class name is registered as a client parameter. A literal one registers
        // dynamicContainerID instead, but only when a target element is set.
        if (!isLiteralName(className)) {
            if (isRunTime) {
                actionRequestD.registerClientParameter(className);
            } else {
                pzActionAppendln(new StringBuilder().append("actionRequestD.registerClientParameter(\"").append(className).append("\");").toString(), assembler, false, false);
            }
        } else if (!"".equals(targetElement)) {
            if (isRunTime) {
                actionRequestD.registerFixedParameter("dynamicContainerID", className);
            } else {
                pzActionAppendln(new StringBuilder().append("actionRequestD.registerFixedParameter(\"dynamicContainerID\",\"").append(className).append("\");").toString(), assembler, false, false);
            }
        }

        // Closes the class field, leaves one empty field and opens the flow field. For example,
        // literal class MyClass and flow NewFlow give "MyClass","","NewFlow".
        pzActionAppendConstant("\",\"\",\"", assembler);

        pzActionAppendValue(flowName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);

        // Same rule as for the class name. When both values are literal and a target element is
        // set, dynamicContainerID is registered with the class name and then again with the flow
        // name, and the target step may register it once more.
        if (!isLiteralFlow(flowName)) {
            if (isRunTime) {
                actionRequestD.registerClientParameter(flowName);
            } else {
                pzActionAppendln(new StringBuilder().append("actionRequestD.registerClientParameter(\"").append(flowName).append("\");").toString(), assembler, false, false);
            }
        } else if (!"".equals(targetElement)) {
            if (isRunTime) {
                actionRequestD.registerFixedParameter("dynamicContainerID", flowName);
            } else {
                pzActionAppendln(new StringBuilder().append("actionRequestD.registerFixedParameter(\"dynamicContainerID\",\"").append(flowName).append("\");").toString(), assembler, false, false);
            }
        }

        pzActionAppendConstant("\",\"", assembler);
        // Flow parameters come from pzRuleParameters, or from pyFlowParameters for navigation
        // actions, and the entry pages use different property names in the two cases. If the
        // property is absent, the field stays empty.
        ClipboardProperty cpParameters = pgActionAPI.getIfPresent("pzRuleParameters");

        if (bIsNavigationAction) {
            cpParameters = pgActionAPI.getIfPresent("pyFlowParameters");
        }


        if (cpParameters != null) {
            Iterator cpIter = cpParameters.iterator();
            StringBuffer strParamUrl = new StringBuffer();
            String strParamName = "";
            String strParamValue = "";

            while (cpIter.hasNext()) {
                ClipboardProperty cpProp = (ClipboardProperty)cpIter.next();
                if (bIsNavigationAction) {
                    strParamValue = cpProp.getPageValue().getString("pyValue");
                    strParamName = cpProp.getPageValue().getString("pyName");
                } else {
                    strParamValue = cpProp.getPageValue().getString("pyParametersParamValue");
                    strParamName = cpProp.getPageValue().getString("pyParametersParamName");
                }
                // Each parameter is written as &name=value, so the field reads like a query
                // string, for example &Priority=10&Owner=x.
                pzActionAppendConstant(new StringBuilder().append("&").append(strParamName).append("=").toString(), assembler);

                if (isRunTime) {
                    // Strips one pair of surrounding double quotes, so "abc" with its quotes
                    // becomes abc. A value quoted on one side only is left as it is.
                    strParamValue = strParamValue.replaceAll("^\"(.*)\"$", "$1");
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again. For example, say "hi" becomes say \"hi\".
                    strParamValue = strParamValue.replace("\\", "\\\\").replace("\"", "\\\"");
                    if (!bIsNavigationAction) {
                        try {
                            // Only non-navigation parameters with a non-empty name and value are
                            // registered. They are registered with the escaped value before it is
                            // URL-encoded.
                            if (!("".equals(strParamName)) && !("".equals(strParamValue))) {
                                actionRequestD.registerFixedParameter(strParamName, strParamValue);
                            }
                            // URL encoding affects only the output, so a b&c becomes a+b%26c.
                            // UTF-8 is a required charset on every Java platform, so the catch is
                            // not expected to run; if it did, the unencoded value would still be
                            // written.
                            strParamValue = URLEncoder.encode(strParamValue, "UTF-8");
                        }

                        catch (UnsupportedEncodingException e) {
                            oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
                        }
                    }
                    // Navigation parameters reach the output escaped but are neither registered
                    // nor URL-encoded.
                    pzActionAppendConstant(strParamValue, assembler);
                } else {
                    // In generation mode actionRequestD is null. The string "actionRequestD" names
                    // the variable declared in the emitted source, and strParamName is the key
                    // under which the value is to be registered.
                    pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, false, false, true, actionRequestD, "actionRequestD", strParamName, assembler);
                }
            }
        }
        pzActionAppendConstant("\",\"", assembler);

        // Non-literal element names go through the value appender. Literal ones are written with
        // appendFormatted at run time, or as an emitted tools.appendFormatted call that names
        // FMT_NORMAL where the run-time branch passes (byte)1.
        if (!isLiteralElement(elementName)) {
            pzActionAppendValue(elementName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        } else if (isRunTime) {
            sbTools.appendFormatted(elementName, (byte)1);
        } else {
            pzActionAppendln(new StringBuilder().append("tools.appendFormatted(\"").append(elementName).append("\",StreamBuilder.FMT_NORMAL);").toString(), assembler, false, false);
        }

        pzActionAppendConstant("\",\"", assembler);

        pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);

        // A literal, non-empty target element registers dynamicContainerID; a non-literal target
        // is only written to the output.
        if ((isLiteralTarget(targetElement)) && (!"".equals(targetElement))) {
            if (isRunTime) {
                actionRequestD.registerFixedParameter("dynamicContainerID", targetElement);
            } else {
                pzActionAppendln(new StringBuilder().append("actionRequestD.registerFixedParameter(\"dynamicContainerID\",\"").append(targetElement).append("\");").toString(), assembler, false, false);
            }
        }

        // getStringIfPresent can yield null when the property is absent, hence the null check
        // below. An absent or empty value leaves the conflict-check field empty.
        String conflictCheck = pgActionAPI.getStringIfPresent("pySkipConflictCheck");

        pzActionAppendConstant("\",\"", assembler);

        if ((conflictCheck != null) && (!"".equals(conflictCheck))) {
            if (isRunTime) {
                sbTools.appendFormatted(conflictCheck, (byte)1);
            } else {
                pzActionAppendln(new StringBuilder().append("tools.appendFormatted(\"").append(conflictCheck).append("\",StreamBuilder.FMT_NORMAL);").toString(), assembler, false, false);
            }
        }

        // Closes the conflict-check field and opens the options object, which holds at most a
        // target entry.
        pzActionAppendConstant("\",{", assembler);

        String pyIsTargetMicroDC = pgActionAPI.getString("pyIsTargetMicroDC");
        String pyTargetName = pgActionAPI.getString("pyTargetName");
        String pyACName = pgActionAPI.getString("pyACName");

        // For a micro dynamic container, pyACName is replaced by the updated name from the UI
        // engine reached through tools. A pyTargetName of dynamicContainer then overrides either
        // value.
        if ((pyIsTargetMicroDC != null) && ("true".equals(pyIsTargetMicroDC))) {
            pyACName = ((PegaAPI)tools).getUIEngine().getDCInstance().getUpdatedACName(pyACName);
        }

        if ("dynamicContainer".equals(pyTargetName)) {
            pyACName = pyTargetName;
        }

        // The target key is left out when the name is empty, which gives {}. Otherwise the object
        // reads, for example, {"target":"dynamicContainer"}.
        if (!"".equals(pyACName)) {
            pzActionAppendConstant(new StringBuilder().append("\"target\":\"").append(pyACName).append("\"").toString(), assembler);
        }

        pzActionAppendConstant("}", assembler);

        pzActionAppendConstant(",\"", assembler);
        // Case-initialisation parameters come from pyCaseInitProperties, or from
        // pyCaseInitialisationProperties for navigation actions. Both use pyName and pyValue on
        // each entry page.
        ClipboardProperty caseParameters = pgActionAPI.getIfPresent("pyCaseInitProperties");

        if (bIsNavigationAction) {
            caseParameters = pgActionAPI.getIfPresent("pyCaseInitialisationProperties");
        }

        if (caseParameters != null) {
            Iterator cpIter = caseParameters.iterator();
            StringBuffer strParamUrl = new StringBuffer();
            String strParamName = "";
            String strParamValue = "";

            while (cpIter.hasNext()) {
                ClipboardProperty cpProp = (ClipboardProperty)cpIter.next();
                strParamValue = cpProp.getPageValue().getString("pyValue");
                strParamName = cpProp.getPageValue().getString("pyName");

                // A leading dot is dropped, so .Status becomes Status, both in the output and as
                // the registered key.
                if (strParamName.indexOf(".") == 0) {
                    strParamName = strParamName.substring(1, strParamName.length());
                }

                pzActionAppendConstant(new StringBuilder().append("&").append(strParamName).append("=").toString(), assembler);

                // The quoting, escaping, registration and encoding rules are the same as for the
                // flow parameters above.
                if (isRunTime) {
                    strParamValue = strParamValue.replaceAll("^\"(.*)\"$", "$1");
                    strParamValue = strParamValue.replace("\\", "\\\\").replace("\"", "\\\"");
                    if (!bIsNavigationAction) {
                        try {
                            if (!("".equals(strParamName)) && !("".equals(strParamValue))) {
                                actionRequestD.registerFixedParameter(strParamName, strParamValue);
                            }
                            strParamValue = URLEncoder.encode(strParamValue, "UTF-8");
                        }

                        catch (UnsupportedEncodingException e) {
                            oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
                        }
                    }

                    pzActionAppendConstant(strParamValue, assembler);
                }
                else {
                    pzActionAppendValue(strParamValue, cellPage,
                            bIsGrid, bIsRowAction, propRefList, false,
                            false, true, actionRequestD, "actionRequestD",
                            strParamName, assembler);
                }
            }
        }

        // Registration comes after the target element and the case parameters because both may
        // still add parameters to the dispatched request.
        if (isRunTime) {
            pzAuto.registerActionRequest(actionRequest);
        } else {
            // The emitted registration line comes at the same point in the generated source, after
            // all emitted actionRequestD registrations.
            pzActionAppendln("pzAuto.registerActionRequest(actionRequest);", assembler, false, false);
        }
        // Closes the last field and the argument list. Only navigation actions get a second
        // closing bracket.
        pzActionAppendConstant("\"", assembler);
        pzActionAppendConstant("]", assembler);
        if (bIsNavigationAction) {
            pzActionAppendConstant("]", assembler);
        }

        // Closes the block opened at the start of generation. It passes true as the final flag,
        // unlike every other emitted line here.
        if (!isRunTime)
            pzActionAppendln("}", assembler, false, true);
    }

    /**
     * Six entries. pzGetMetaData returns this shared array itself, not a copy.
     */
    private static final String[] pzMetadataString = { "pzActionCreateNewWork", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONCREATENEWWORK--(CLIPBOAR3CE8D5DAF912A080776B9E3ABD0E6989 #20201111T135644.110 GMT", "08-05-03", "20201111T135644.110 GMT", "Pega-UIEngine", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
     * Returns a new two-element array holding the fifth entry and then the third, so callers can
     * change it without touching the metadata.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { pzMetadataString[4],
                pzMetadataString[2] };
    }

    /**
     * Links the isLiteral library function on first use and caches the call site in slot 0. A
     * linkage failure is cached too, so every later call rethrows the same LinkageError instead of
     * retrying.
     */
    private static boolean isLiteralName(String value) {
        LinkageCell hi = LinkageCell.cells.get(0); if (hi == null) try { hi = LinkageCell.keep(0, LinkageCell.site(caller1(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (java.lang.LinkageError)null); } catch (java.lang.LinkageError failure) { hi = LinkageCell.keep(0, null, failure); } try {
            // invokeExact needs the exact (String)boolean type, which site checks when linking.
            // Checked throwables from the target are rethrown unchecked through pass.
            return (boolean)((java.lang.invoke.CallSite)hi.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) { throw LinkageCell.<java.lang.RuntimeException>pass(t); }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all four isLiteral sites. A failed lookup is
     * turned into a LinkageError and cached.
     */
    private static java.lang.invoke.MethodHandle caller1() {
        LinkageCell h = LinkageCell.cells.get(1); if (h == null) try { h = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (java.lang.LinkageError)null); } catch (java.lang.ReflectiveOperationException e) { h = LinkageCell.keep(1, null, LinkageCell.failure(e)); } catch (java.lang.LinkageError e) { h = LinkageCell.keep(1, null, e); } return (java.lang.invoke.MethodHandle)h.get();
    }

    private static java.lang.invoke.MethodType linkFunctionType() {
        // Bootstrap signature: lookup, name, call type and extra arguments, returning a CallSite.
        java.lang.Class<?>[] argt = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argt);
    }

    private static java.lang.invoke.MethodType isLiteralType() {
        java.lang.Class<?>[] argt = {java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, argt);
    }

    /**
     * Same as isLiteralName, but with its own slot 2, so each check links separately even though
     * all four resolve the same function.
     */
    private static boolean isLiteralFlow(String value) {
        LinkageCell hi = LinkageCell.cells.get(2); if (hi == null) try { hi = LinkageCell.keep(2, LinkageCell.site(caller1(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (java.lang.LinkageError)null); } catch (java.lang.LinkageError failure) { hi = LinkageCell.keep(2, null, failure); } try {
            return (boolean)((java.lang.invoke.CallSite)hi.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) { throw LinkageCell.<java.lang.RuntimeException>pass(t); }
    }

    /**
     * Same linkage pattern, using slot 3.
     */
    private static boolean isLiteralElement(String value) {
        LinkageCell hi = LinkageCell.cells.get(3); if (hi == null) try { hi = LinkageCell.keep(3, LinkageCell.site(caller1(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (java.lang.LinkageError)null); } catch (java.lang.LinkageError failure) { hi = LinkageCell.keep(3, null, failure); } try {
            return (boolean)((java.lang.invoke.CallSite)hi.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) { throw LinkageCell.<java.lang.RuntimeException>pass(t); }
    }

    /**
     * Same linkage pattern, using slot 4.
     */
    private static boolean isLiteralTarget(String value) {
        LinkageCell hi = LinkageCell.cells.get(4); if (hi == null) try { hi = LinkageCell.keep(4, LinkageCell.site(caller1(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (java.lang.LinkageError)null); } catch (java.lang.LinkageError failure) { hi = LinkageCell.keep(4, null, failure); } try {
            return (boolean)((java.lang.invoke.CallSite)hi.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) { throw LinkageCell.<java.lang.RuntimeException>pass(t); }
    }

    // Lazily links and caches the call sites and handles used for the isLiteral library calls.
    private static final class LinkageCell
    {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        /**
         * Only one of the two is meaningful: either a linked value or the error that linking
         * raised.
         */
        final Object value; final java.lang.LinkageError error;

        LinkageCell(Object value, java.lang.LinkageError error) {
            this.value = value; this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored, so when threads race, the losers drop their
         * own result and return the winner's.
         */
        static LinkageCell keep(int slot, Object value, java.lang.LinkageError error) { cells.compareAndSet(slot, null, new LinkageCell(value, error)); return cells.get(slot); }

        Object get() {
            // Rethrows a cached failure on every call.
            if (this.error != null) throw this.error; return this.value;
        }

        /**
         * Invokes the bootstrap with args and checks that the result is a CallSite whose target
         * type equals args[2], the requested type. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (java.lang.Error e) { throw e; } catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }

        }

        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();

                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args)); } catch (java.lang.Error e) { throw e; }
            catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }

        }

        /**
         * Returns a LinkageError cause as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError, with the cause attached.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError)e.getCause();
             java.lang.LinkageError t = new java.lang.IncompatibleClassChangeError(e.getMessage());
             if (e instanceof java.lang.IllegalAccessException) t = new java.lang.IllegalAccessError(e.getMessage());
             if (e instanceof java.lang.NoSuchMethodException) t = new java.lang.NoSuchMethodError(e.getMessage());
             if (e instanceof java.lang.NoSuchFieldException) t = new java.lang.NoSuchFieldError(e.getMessage());
             t.initCause((e.getCause() == null) ? e : e.getCause());
            return t;
        }

        /**
         * The generic cast lets a checked Throwable be thrown without declaring it. The return
         * type only lets callers write throw pass(t).
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable x) throws T { throw (T)x; }

    }
}
