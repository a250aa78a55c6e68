/*
 * Writes Java source text into aDocument. When that code runs, it copies a section's declare
 * parameters onto the parameter page, then stores a decParamList summary and the section page
 * name. Literal values are emitted as quoted strings, values prefixed with "param." as parameter
 * reads, and other dotted values as property reads. When the tokenizer collects property
 * references and auto-refresh is on, extra code registers them with the change tracker for the
 * current AJAX track ID. A literal test and a control-action tokenizer from other libraries are
 * linked on first use and cached in slots 0 and 2 of a three-slot array, with slot 1 holding the
 * shared bootstrap handle.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateDeclareParams_080101__8409138436025514977
        extends pega_uiengine_harness
        implements Function {
    private static final LogHelper oLog =
            new LogHelper(pega_uiengine_harness.class);

    /**
     * Arguments are taken by position. The Boolean in aArgs[4] is unboxed, so null there throws
     * NullPointerException. The result is always null, because all output goes into the buffer.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        pzGenerateDeclareParams08_01_01((StringBuffer)aArgs[0],
                                        (ClipboardProperty)aArgs[1],
                                        (String)aArgs[2],
                                        (ClipboardProperty)aArgs[3],
                                        (Boolean)aArgs[4]);
        return null;
    }

    public static final void pzGenerateDeclareParams08_01_01(StringBuffer aDocument,
                                                             ClipboardProperty cp_SectionParams,
                                                             String sectionPageName,
                                                             ClipboardProperty cp_declareParams,
                                                             boolean bPassCurrentParamPage) {
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
            tools = thisThread.getPublicAPI();

        List propRefList = new ArrayList();

        // True when either pzIsGrid or pzFromGrid is set and the repeat direction is not
        // "Horizontal". For example, pzFromGrid true with "Vertical" gives true. The flag is only
        // handed to the tokenizer.
        boolean bIsGrid =
            (tools.getParamAsBoolean('T', "pzIsGrid") || tools.getParamAsBoolean('T',
                                                                                 "pzFromGrid")) &&
            !"Horizontal".equals(tools.getParamValue("strRepeatDirection"));

        // Writing happens only when the current parameter page is not passed, the page name is
        // non-empty, declare parameters exist and the thread treats the name as a declarative
        // page. Otherwise aDocument is left untouched.
        if (bPassCurrentParamPage || sectionPageName == null ||
            "".equals(sectionPageName) || cp_declareParams == null ||
            !((PegaThread)tools.getThread()).isDeclarativePageName(sectionPageName))
            return;

        Iterator decParamsIter = cp_declareParams.iterator();
        // "{" doubles as an empty marker: a comma is added before an entry only once the list
        // differs from "{". For example, literals a=1 and b=x give "{'a':'1','b':'x'}".
        String decParamList = "{";
        // Opens a block in the generated code so its statements are grouped. The matching "}" is
        // appended after the two trailing putParamValue calls.
        aDocument.append("{");
        while (decParamsIter.hasNext()) {
            ClipboardProperty cp_thisDecParams =
                (ClipboardProperty)decParamsIter.next();
            String decParamName = cp_thisDecParams.getName();
            String decParamValue = cp_thisDecParams.getStringValue();
            // Empty values and the pyTempPlaceHolder entry produce neither a statement nor a list
            // entry.
            if (decParamValue.equals("") ||
                decParamName.equalsIgnoreCase("pyTempPlaceHolder"))
                continue;
            // Surrounding double quotes are removed only when both the first and the last
            // character are quotes. For example, "abc" wrapped in quotes becomes abc and is
            // emitted as tools.putParamValue("name","abc");.
            if (linkIsLiteral(decParamValue)) {
                if (decParamValue.charAt(0) == '"' &&
                    decParamValue.charAt(decParamValue.length() - 1) == '"')
                    decParamValue =
                            decParamValue.substring(1, decParamValue.length() -
                                                    1);
                if (!"{".equals(decParamList))
                    decParamList =
                            new StringBuilder().append(decParamList).append(",").toString();
                decParamList =
                        new StringBuilder().append(decParamList).append("'").append(decParamName).append("':'").append(decParamValue).append("'").toString();
                aDocument.append(new StringBuilder().append("tools.putParamValue(\"").append(decParamName).append("\",\"").append(decParamValue).append("\");").toString());
                continue;
            }
            // A non-literal value with no dot falls through both branches and emits nothing.
            int dotIndex = decParamValue.indexOf(".");
            if (dotIndex != -1) {
                // The prefix is trimmed and compared ignoring case. For example, " Param .Foo"
                // becomes tools.getParamValueCSF("Foo"). Parameter references get no decParamList
                // entry.
                if (decParamValue.substring(0, dotIndex).trim().equalsIgnoreCase("param"))
                    decParamValue =
                            new StringBuilder().append("tools.getParamValueCSF(\"").append(decParamValue.substring(dotIndex +
                                                                                                                   1).trim()).append("\")").toString();
                else {
                    if (!"{".equals(decParamList))
                        decParamList =
                                new StringBuilder().append(decParamList).append(",").toString();
                    // The tokenizer output is spliced between "\"+ " and " +\"". Because
                    // decParamList is later written inside a quoted literal, the spliced code is
                    // joined to the string rather than quoted. propRefList is passed only here, so
                    // only this call can make it non-empty.
                    decParamList =
                            new StringBuilder().append(decParamList).append("'").append(decParamName).append("':'\"+ ").append(linkControlActionTokenizer(decParamValue,
                                                                                                                                                          propRefList,
                                                                                                                                                          bIsGrid)).append(" +\"'").toString();
                    // The raw reference is wrapped as an expression that reads the property's
                    // string value at run time.
                    decParamValue =
                            new StringBuilder().append("tools.getProperty(\"").append(decParamValue).append("\").getStringValue()").toString();
                }
                // Shared by the parameter and property cases. The value is an expression here, so
                // unlike the literal case it is written without quotes.
                aDocument.append(new StringBuilder().append("tools.putParamValue(\"").append(decParamName).append("\",").append(decParamValue).append(");").toString());
            }
        }
        decParamList =
                new StringBuilder().append(decParamList).append("}").toString();
        // decParamList and the section page name are stored after every per-parameter statement.
        // Both sit inside quoted literals in the generated code.
        aDocument.append(new StringBuilder().append("tools.putParamValue(\"decParamList\",\"").append(decParamList).append("\");").toString());
        aDocument.append(new StringBuilder().append("tools.putParamValue(\"sectionPageNameBase\",\"").append(sectionPageName).append("\");").toString());
        aDocument.append("}");

        // Tracking code is added only when the tokenizer collected references and
        // bDisableAutoRefresh is not set. The declare-parameter block above is written in either
        // case.
        if (propRefList.isEmpty())
            return;

        boolean bDisableAutoRefresh =
            tools.getParamAsBoolean('T', "bDisableAutoRefresh");
        if (bDisableAutoRefresh)
            return;
        Iterator caPropRefList = propRefList.iterator();

        // The generated code does the tracking only when AJAXTrackID is non-empty. It registers
        // each collected property with -1. The whole block is wrapped in a try whose catch is
        // empty, so tracking errors are dropped and the rest of the generated code still runs.
        aDocument.append("try{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_controlAction = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
        // The loop has no braces: each reference appends exactly one trackValueChanges line.
        while (caPropRefList.hasNext())
            aDocument.append(new StringBuilder().append("\tct_controlAction.trackValueChanges(tools.getProperty(\"").append((String)caPropRefList.next()).append("\"), -1);").toString());
        aDocument.append("}}catch(Exception e){}");
    }

    /**
     * getRuleSetForUnqualifiedVersion depends on this order, reading element 4 as the ruleset name
     * and element 2 as the version.
     */
    private static final String[] pzMetadataString =
    { "pzGenerateDeclareParams",
      "RULE-UTILITY-FUNCTION HARNESS PZGENERATEDECLAREPARAMS--(STRINGFDC1A05E906C7D1540A87AB36D46644C #20180713T133339.722 GMT",
      "08-01-01", "20180713T133339.722 GMT", "Pega-UIEngine", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
     * Returns the ruleset name and ruleset version of this rule.
     *
     * @return String[] with the first string being the name of the ruleset and
     *         the second string being the version
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    /**
     * Slot 0 holds this link's outcome. A failed link is stored and rethrown on every later call
     * rather than retried. The result is read as a primitive boolean, matching literalType
     * exactly, as invokeExact requires.
     */
    private static boolean linkIsLiteral(String value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null)
            try {
                linked =
                        CallSiteLinker.keep(0, CallSiteLinker.site(linkerHandle(),
                                                                   MethodHandles.lookup(),
                                                                   "isLiteral",
                                                                   literalType(),
                                                                   "pega_rules_string",
                                                                   "isLiteral--(String)"),
                                            null);
            } catch (LinkageError le) {
                linked =
                        CallSiteLinker.keep(0, null, le);
            }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches the linkFunction bootstrap in slot 1 for both call sites. Reflective lookup failures
     * become LinkageErrors through failure.
     */
    private static MethodHandle linkerHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null)
            try {
                linked =
                        CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,
                                                                                 "linkFunction",
                                                                                 linkerType()),
                                            null);
            } catch (ReflectiveOperationException e) {
                linked =
                        CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError le) {
                linked =
                        CallSiteLinker.keep(1, null, le);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType linkerType() {
        Class<?>[] parameters =
        { MethodHandles.Lookup.class, String.class, MethodType.class,
          Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType literalType() {
        Class<?>[] parameters = { String.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 2 holds this link's outcome. The caller's list and grid flag are passed straight
     * through, and the String result must match tokenizerType for invokeExact.
     */
    private static String linkControlActionTokenizer(String text,
                                                     List refs,
                                                     boolean isGrid) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null)
            try {
                linked =
                        CallSiteLinker.keep(2, CallSiteLinker.site(linkerHandle(),
                                                                   MethodHandles.lookup(),
                                                                   "pzControlActionTokenizer",
                                                                   tokenizerType(),
                                                                   "pega_uiengine_pzcontrol",
                                                                   "pzControlActionTokenizer--(String,java.util.List,boolean)"),
                                            null);
            } catch (LinkageError le) {
                linked =
                        CallSiteLinker.keep(2, null, le);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(text,
                                                                            refs,
                                                                            isGrid);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType tokenizerType() {
        Class<?>[] parameters =
        { String.class, List.class, boolean.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each cell is filled at most once, either with a linked value or with the LinkageError that
     * stopped the linking.
     */
    private final static class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells =
            new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value,
                       LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If two threads link the same cell at once, compareAndSet keeps the first outcome and
         * both receive it.
         */
        static CallSiteLinker keep(int cell,
                                   Object value,
                                   LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null,
                                    new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2].
         * Mismatches and other non-Errors surface as BootstrapMethodError, which the callers catch
         * as a LinkageError and cache.
         */
        static Object site(MethodHandle bootstrap,
                           Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a bootstrap whose first of at least two parameters is a Lookup. It converts the
         * result to the Class in arguments[2] and wraps any failure in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap,
                               Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps each reflective exception to the matching LinkageError subtype, with
         * IncompatibleClassChangeError for any other kind. It keeps the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Erasure makes the cast to T a no-op, so t is rethrown exactly, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
