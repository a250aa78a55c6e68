/*
 * Works out the data type keyword for one report column. It reads the pyUIFields entry at the
 * given index from the report definition on the primary page. An explicit pyDataType on that entry
 * is used when it is set. Otherwise the method asks the data dictionary for the type of the
 * underlying property. Two library functions are reached through call sites that are linked on
 * first use and cached in a three-slot atomic array: slot 0 holds the property-path call, slot 2
 * the class/property split, and slot 1 the bootstrap handle that both links share.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateDatatype_080101_9019508804211833095
        extends pega_reporting_reportdata
        implements Function {
    private static final LogHelper oLog =
            new LogHelper(pega_reporting_reportdata.class);

    /**
     * aArgs[0] must be a ClipboardPage and aArgs[1] an Integer, or the casts throw
     * ClassCastException. The Integer is unboxed for the int parameter, so a null index throws
     * NullPointerException.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue =
            (String)pzGenerateDatatype08_01_01((ClipboardPage)aArgs[0],
                                               (Integer)aArgs[1]);
        return pzReturnValue;
    }

    public static final String pzGenerateDatatype08_01_01(ClipboardPage primPage,
                                                          int uiIndex) {
        PublicAPI tools = null;
        // A PublicAPI is needed later for the dictionary lookup. Without a thread context or API
        // the method fails here with PRRuntimeError before it reads any page.
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
            tools = thisThread.getPublicAPI();
        if (tools == null)
            throw new PRRuntimeError("Can't get a PublicAPI reference in Rule-Utility-Function ReportData.pzColumnNode");
        // "string" is the result whenever no rule below matches. For example, the property is
        // missing from its class (pi is null), or its type code is none of those checked.
        String strDataType = "string";

        // For uiIndex 3 the path is ".pyReportDefinition.pyUI.pyBody.pyUIFields(3)". The index is
        // put into the path as given, so it uses whatever numbering the clipboard list uses.
        ClipboardPage cbpThisFieldAsPage =
            (primPage.getProperty(new StringBuilder().append(".pyReportDefinition.pyUI.pyBody.pyUIFields(").append(uiIndex).append(")").toString()).getPageValue());
        ClipboardPage pgReportDefinition =
            primPage.getProperty(".pyReportDefinition").getPageValue();
        // The column's data type comes either from the type set on the
        // pyUIFields entry or from the internal type of the property
        String strSelectionProperty =
            cbpThisFieldAsPage.getString("pyFieldName");
        String strTempDataType =
            cbpThisFieldAsPage.getString(".pyDataType");
        // if there is no data type set, derive it from the property definition
        if (!strSelectionProperty.startsWith("@@") &&
            strTempDataType.equals("")) {
            linkPropPathInPage(strSelectionProperty);
            // Element 0 of the returned array is used as the class name and element 1 as the
            // property name. Both are resolved against the report definition page, not the primary
            // page.
            String[] strClassPropertyName =
                linkClassAndProperty(pgReportDefinition,
                                     strSelectionProperty);
            String strFieldClassName = strClassPropertyName[0];
            String strFieldPropertyName = strClassPropertyName[1];

            ClassInfo ci =
                tools.getDictionary().getClassInfo(strFieldClassName);
            PropertyInfo pi = ci.getPropertyInfo(strFieldPropertyName);
            if (pi != null) {
                // The date-time and date branches stop the chain. A property that reports
                // hasTypeDateTime() with a code other than 'M' keeps "string" and never reaches
                // the single-letter checks below.
                if (pi.hasTypeDateTime()) {
                    if (pi.getType() == 'M') {
                        strDataType = "datetime";
                    }
                } else if (pi.hasTypeDate()) {
                    if (pi.getType() == 'D') {
                        strDataType = "date";
                    }
                } else if (pi.getType() == 'C') {
                    strDataType = "timeofday";
                } else if (pi.getType() == 'S') {
                    strDataType = "trueorfalse";
                } else if (pi.getType() == 'E' || pi.getType() == 'R' ||
                           pi.getType() == 'A') {
                    strDataType = "decimal";
                } else if (pi.getType() == 'N' || pi.getType() == 'N') {
                    strDataType = "numeric";
                }
            }
        } else if (strTempDataType.equalsIgnoreCase("Date Time") ||
                   strTempDataType.equalsIgnoreCase("DateTime")) {
            strDataType = "datetime";
        } else if (strTempDataType.equalsIgnoreCase("Date")) {
            strDataType = "date";
        } else if (strTempDataType.equalsIgnoreCase("Time of Day") ||
                   strTempDataType.equalsIgnoreCase("TimeOfDay")) {
            strDataType = "timeofday";
        } else if (strTempDataType.equalsIgnoreCase("True False") ||
                   strTempDataType.equalsIgnoreCase("TrueFalse") ||
                   strTempDataType.equalsIgnoreCase("boolean")) {
            strDataType = "trueorfalse";
        } else if (strTempDataType.equalsIgnoreCase("decimal") ||
                   strTempDataType.equalsIgnoreCase("double") ||
                   strTempDataType.equalsIgnoreCase("amount")) {
            strDataType = "decimal";
        } else if (strTempDataType.equalsIgnoreCase("number") ||
                   strTempDataType.equalsIgnoreCase("numeric") ||
                   strTempDataType.equalsIgnoreCase("integer")) {
            strDataType = "numeric";
        } else
            strDataType = strTempDataType;
        return strDataType;
    }

    /**
     * Positions matter: getRuleSetForUnqualifiedVersion reads element 4 as the ruleset name and
     * element 2 as the version.
     */
    private static final String[] pzMetadataString =
    { "pzGenerateDatatype",
      "RULE-UTILITY-FUNCTION REPORTDATA PZGENERATEDATATYPE #20180713T134328.874 GMT",
      "08-01-01", "20180713T134328.874 GMT", "Pega-Reporting", "Final" };

    /**
     * The shared static array itself is returned, so a caller that writes into it changes the
     * metadata every later caller sees.
     */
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
     * The first call builds the call site and stores either it or the LinkageError in slot 0.
     * Later calls reuse that outcome, so a failed link throws the same error on every call and is
     * never retried.
     */
    private static String linkPropPathInPage(String propPath) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null)
            try {
                linked =
                        CallSiteLinker.keep(0, CallSiteLinker.site(linkerHandle(),
                                                                   MethodHandles.lookup(),
                                                                   "pzgetPropPathInPage",
                                                                   propPathType(),
                                                                   "pega_reporting_reportdata",
                                                                   "pzgetPropPathInPage--(String)"),
                                            null);
            } catch (LinkageError le) {
                linked =
                        CallSiteLinker.keep(0, null, le);
            }
        try {
            // invokeExact needs the cast and the argument to match propPathType exactly. site has
            // already checked that the target has that type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(propPath);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged, checked ones included. The throw keyword only
            // satisfies the compiler, because pass never returns.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 1 caches the static linkFunction handle used as the bootstrap for both call sites.
     * Reflective exceptions are turned into LinkageErrors by failure, so they are cached and
     * rethrown like any other link failure.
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

    /**
     * The bootstrap signature is (Lookup, String, MethodType, Object[]) returning CallSite. site
     * hands it the lookup, the function name and the expected type first, then the library and
     * signature strings.
     */
    private static MethodType linkerType() {
        Class<?>[] parameters =
        { MethodHandles.Lookup.class, String.class, MethodType.class,
          Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType propPathType() {
        Class<?>[] parameters = { String.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String[] linkClassAndProperty(ClipboardPage page,
                                                 String propName) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null)
            try {
                linked =
                        CallSiteLinker.keep(2, CallSiteLinker.site(linkerHandle(),
                                                                   MethodHandles.lookup(),
                                                                   "pzGetClassNameAndPropertyName",
                                                                   classAndPropertyType(),
                                                                   "pega_reporting_reportdata",
                                                                   "pzGetClassNameAndPropertyName--(ClipboardPage,String)"),
                                            null);
            } catch (LinkageError le) {
                linked =
                        CallSiteLinker.keep(2, null, le);
            }
        try {
            return (String[])((CallSite)linked.get()).getTarget().invokeExact(page,
                                                                              propName);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType classAndPropertyType() {
        Class<?>[] parameters =
        { ClipboardPage.class, String.class };
        return MethodType.methodType(String[].class, parameters);
    }

    /**
     * Holds one link outcome: a value or an error, never replaced once stored.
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
         * compareAndSet stores only into an empty cell. If two threads link at once, the first
         * stored outcome wins and both callers get that one back from the cell.
         */
        static CallSiteLinker keep(int cell,
                                   Object value,
                                   LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null,
                                    new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        /**
         * A stored error is thrown on every access, so a cell that failed once fails the same way
         * for the life of the class.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * arguments[2] is the expected MethodType, after the lookup and the name. A result that is
         * not a CallSite, or whose target type differs, raises an exception. Any non-Error is
         * wrapped in BootstrapMethodError, a LinkageError, so the callers' catch blocks cache it.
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
         * Rejects a bootstrap with fewer than two parameters or whose first is not a Lookup. It
         * passes the bootstrap's result through an identity handle for the Class in arguments[2],
         * so a value of another type fails the conversion and is wrapped in BootstrapMethodError.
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
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError and NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The cause is set to the original's cause, or to the
         * exception itself when it has none.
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
         * The cast to T is erased at run time, which lets a checked exception escape methods that
         * do not declare it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
