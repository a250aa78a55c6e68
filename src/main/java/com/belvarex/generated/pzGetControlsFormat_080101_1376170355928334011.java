/*
 * Turns the formatting settings held on a read-only-mode page into one compact descriptor string
 * whose first token picks the kind: T for text, D for date or datetime, N for number, and NF for
 * anything else. The Function entry point unpacks a five-element argument array and delegates to
 * the static builder. The builder reads named properties and joins them with "&&", using "*" for
 * absent optional values. Three places reach a library isLiteral check through lazily linked
 * method handles. The nested Linkage class links each one on first use and caches the call site,
 * or its linkage error, in a shared four-slot array that later calls reuse.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>
 * This Java Class represents the generated implementation of the <code>PEGA_UIENGINE_PZCONTROL.PZGETCONTROLSFORMAT</code> rule.
 * </p>
 * <p> The specific overload of the "pzGetControlsFormat" rule which this Java class represents accepts
 * five arguments which are typed as follows:
 * </p>
 * <ol>
 * <li>The first argument is a <code>ClipboardPage</code> singleton.</li>
 * <li>The second argument is a <code>ClipboardPage</code> singleton.</li>
 * <li>The third argument is a <code>StringBuffer</code> singleton.</li>
 * <li>The fourth argument is a <code>Boolean</code> singleton.</li>
 * <li>The fifth argument is a <code>ClipboardPage</code> singleton.</li>
 * </ol>
 * <p> This rule returns a value of type <code>String</code>.</p>
 */
public class pzGetControlsFormat_080101_1376170355928334011 extends pega_uiengine_pzcontrol implements Function {
    //  The logger for this rule
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Invoke the function.
     *
     * @return The return value.
     */
    @Override
    public Object invoke(Object[] aArgs)
            throws Exception {
        String pzReturnValue;
        // Arguments are cast by position, so callers must supply them in the order the static
        // method declares. The Boolean at index 3 is unboxed into the boolean parameter, so a null
        // there throws NullPointerException.
        pzReturnValue = pzGetControlsFormat08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1], (java.lang.StringBuffer) aArgs[2], (java.lang.Boolean) aArgs[3], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[4]);
        return pzReturnValue;
    }


    /**
     * <p>
     * The rule's code refers to its parameters as follows:
     * <ol>
     * <li>The first argument is denoted by the name &quot;cellPage&quot; and is of type ClipboardPage class/Page.</li>
     * <li>The second argument is denoted by the name &quot;readOnlyModePage&quot; and is of type ClipboardPage class/Page.</li>
     * <li>The third argument is denoted by the name &quot;aDocument&quot; and is of type StringBuffer class.</li>
     * <li>The fourth argument is denoted by the name &quot;bLocalize&quot; and is of type Boolean class.</li>
     * <li>The fifth argument is denoted by the name &quot;pyGenJava&quot; and is of type ClipboardPage class/Page.</li>
     * </ol>
     */
    public static final String pzGetControlsFormat08_01_01(ClipboardPage cellPage, ClipboardPage readOnlyModePage, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava) {
        // formatType is dereferenced by equalsIgnoreCase with no null check, so the page must hold
        // pyFormatType. ctrlContent is read here but used only in the number branch.
        String formatType = readOnlyModePage.getStringIfPresent("pyFormatType");
        String ctrlContent = readOnlyModePage.getStringIfPresent("pyContent");
        if (formatType.equalsIgnoreCase("text")) {
            String prependStr = readOnlyModePage.getStringIfPresent("pyAutoPrepend");
            String appendStr = readOnlyModePage.getStringIfPresent("pyAutoAppend");
            // Absent prefix or suffix values become empty, so the equals checks below need no null
            // test.
            if (prependStr == null) {
                prependStr = "";
            }
            if (appendStr == null) {
                appendStr = "";
            }
            if (!prependStr.equals("")) {
                // A value that isLiteral rejects is treated as a property reference. It becomes
                // text that closes an enclosing double-quoted string, inserts a
                // tools.getProperty(...).getStringValue() expression, and reopens the string. For
                // example, pyLabel becomes "+tools.getProperty("pyLabel").getStringValue()+". A
                // literal instead has every double quote removed.
                if (!isLiteralLink0(prependStr)) {
                    prependStr = (new StringBuilder("\"+tools.getProperty(\"")).append(prependStr).append("\").getStringValue()+\"").toString();
                } else {
                    prependStr = prependStr.replaceAll("\"", "");
                }
            }
            if (!appendStr.equals("")) {
                // Same rewrite as the prefix, through its own cached call site in cell 2.
                if (!isLiteralLink1(appendStr)) {
                    appendStr = (new StringBuilder("\"+tools.getProperty(\"")).append(appendStr).append("\").getStringValue()+\"").toString();
                } else {
                    appendStr = appendStr.replaceAll("\"", "");
                }
            }
            boolean bObfuscate = readOnlyModePage.getBoolean("pyObfuscated");
            StringBuffer temp = new StringBuffer("");
            // The text descriptor is T&&flag&&prefix&&suffix&&localize, with "*" standing in for
            // an empty prefix or suffix. With neither set, the flag false and bLocalize true, the
            // result is T&&false&&*&&*&&true.
            temp.append("T");
            temp.append("&&");
            temp.append(bObfuscate);
            temp.append("&&");
            // The null tests here cannot fail after the defaults above; only emptiness decides
            // between the value and "*".
            if (prependStr != null && !prependStr.equals("")) {
                temp.append(prependStr);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            if (appendStr != null && !appendStr.equals("")) {
                temp.append(appendStr);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            temp.append((new Boolean(bLocalize)).toString());
            return temp.toString();
        } else if (formatType.equalsIgnoreCase("datetime") || formatType.equalsIgnoreCase("date")) {
            String DateTimeFormatCode = "";
            // The format code comes from pyDateTimeFormat for datetime and from pyDateFormat for
            // date.
            if (formatType.equalsIgnoreCase("datetime")) {
                DateTimeFormatCode = readOnlyModePage.getStringIfPresent("pyDateTimeFormat");
            } else {
                DateTimeFormatCode = readOnlyModePage.getStringIfPresent("pyDateFormat");
            }
            StringBuffer temp = new StringBuffer("");
            temp.append("D");
            temp.append("&&");
            temp.append(DateTimeFormatCode);
            temp.append("&&");
            // Only the DateTime-Custom code carries a pattern. The regex strips one pair of
            // surrounding double quotes and keeps a quote that sits on one side only. So "dd/MM"
            // in quotes gives D&&DateTime-Custom&&dd/MM&&datetime. Other codes get a single space,
            // which keeps the field count fixed.
            if ("DateTime-Custom".equalsIgnoreCase(DateTimeFormatCode)) {
                String CustDateTimeStr = readOnlyModePage.getStringIfPresent("pyCustDateTime");
                CustDateTimeStr = CustDateTimeStr.replaceAll("^\"(.*)\"$", "$1");
                temp.append(CustDateTimeStr);
            } else {
                temp.append(" ");
            }
            temp.append("&&");
            // formatType is appended in its original case, since the matching above ignores case.
            temp.append(formatType);
            return temp.toString();
        } else if (formatType.equalsIgnoreCase("number")) {
            boolean bSeparators = readOnlyModePage.getBoolean("pySeparators");
            String scale = readOnlyModePage.getStringIfPresent("pyScale");
            int decimalPrecision = 0;
            // A missing or non-numeric decimal-place value leaves precision at 0: "2" gives 2,
            // while "two" falls back to 0.
            if (readOnlyModePage.getStringIfPresent("pyDecimalPlaces") != null) {
                try {
                    decimalPrecision = Integer.parseInt(readOnlyModePage.getString("pyDecimalPlaces"));
                } catch (NumberFormatException exception) {
                    decimalPrecision = 0;
                }
            }
            String negativeFormat = readOnlyModePage.getStringIfPresent("pyNegativeFormat");
            String negativeFormatStyle = readOnlyModePage.getStringIfPresent("pyNegativeFormatStyle");
            String symbol = readOnlyModePage.getStringIfPresent("pySymbol");
            String symbolValue = readOnlyModePage.getStringIfPresent("pySymbolValue");
            String symbolPosition = readOnlyModePage.getStringIfPresent("pySymbolPosition");
            // An absent or empty symbol position defaults to left; it becomes the last field of
            // the currency group.
            if (symbolPosition == null || "".equals(symbolPosition)) {
                symbolPosition = "left";
            }
            StringBuffer temp = new StringBuffer("");
            // The number descriptor holds N, separators, precision, scale, negative format,
            // negative style, symbol, symbol value, rounding method, content and the localize
            // flag, each followed by "&&". A currency group joined by "_" comes last. Each
            // optional text field shows "*" when it is null or empty.
            temp.append("N");
            temp.append("&&");
            temp.append((new Boolean(bSeparators)).toString());
            temp.append("&&");
            temp.append((new Integer(decimalPrecision)).toString());
            temp.append("&&");
            if (scale != null && !scale.equals("")) {
                temp.append(scale);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            if (negativeFormat != null && !negativeFormat.equals("")) {
                temp.append(negativeFormat);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            if (negativeFormatStyle != null && !negativeFormatStyle.equals("")) {
                temp.append(negativeFormatStyle);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            if (symbol != null && !symbol.equals("")) {
                temp.append(symbol);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            if (symbolValue != null && !symbolValue.equals("")) {
                temp.append(symbolValue);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            String roundingMethod = readOnlyModePage.getStringIfPresent("pyRoundingMethod");
            // The rounding method is trimmed only for the emptiness test. A whitespace-only value
            // counts as absent, while a non-blank value is appended untrimmed.
            if (roundingMethod != null && !"".equals(roundingMethod.trim())) {
                temp.append(roundingMethod);
            } else {
                temp.append("*");
            }

            temp.append("&&");
            if (ctrlContent != null && !ctrlContent.equals("")) {
                temp.append(ctrlContent);
            } else {
                temp.append("*");
            }
            temp.append("&&");
            temp.append(bLocalize);
            temp.append("&&");

            // These currency values are read with getString and appended without placeholders;
            // StringBuffer.append writes "null" for a null String.
            String currencyType = readOnlyModePage.getString("pyCurrencyType");
            String otherCurrencySymbolValue = readOnlyModePage.getString("pyOtherCurrencySymbolValue");
            String currencyPosition = readOnlyModePage.getString("pyCurrencyPosition");
            String displayCurrencyAs = readOnlyModePage.getString("pyDisplayCurrencyAs");
            // Only a case-insensitive "true" turns on the trailing ISO code; any other value,
            // including none, gives false.
            boolean useTrailingIsoCode = "true".equalsIgnoreCase(readOnlyModePage.getString("pyUseTrailingIsoCode"));

            temp.append(currencyType);
            temp.append("_");
            // A non-literal other-currency symbol is emitted as a property lookup wrapped in
            // StringUtils.crossScriptingFilter and spliced into the enclosing quoted string. A
            // literal only loses one pair of surrounding quotes. For example, USD with a quoted
            // Fr, position left, display symbol, no ISO code and symbol position left ends in
            // USD_Fr_left_symbol_false_left.
            if (!isLiteralLink2(otherCurrencySymbolValue)) {
                temp.append((new StringBuilder("\"+StringUtils.crossScriptingFilter(tools.getProperty(\"")).append(otherCurrencySymbolValue).append("\").getStringValue())+\"").toString());
            } else {
                temp.append(otherCurrencySymbolValue.replaceAll("^\"(.*)\"$", "$1"));
            }
            temp.append("_");
            temp.append(currencyPosition);
            temp.append("_");
            temp.append(displayCurrencyAs);

            temp.append("_");
            temp.append(useTrailingIsoCode);

            temp.append("_");
            temp.append(symbolPosition);

            return temp.toString();
        } else {
            // Any format type other than text, date, datetime or number yields NF.
            return "NF";
        }
    }


    //  The resolved metadata for this rule.
    private static final String[] pzMetadataString =
            {
                    "pzGetControlsFormat",
                    "RULE-UTILITY-FUNCTION PZCONTROL PZGETCONTROLSFORMAT--(CLIPBOARDP67982A3A95FEBEAA95783F4B64F7D734 #20180713T133346.364 GMT",

                    "08-01-01",
                    "20180713T133346.364 GMT",

                    "Pega-UIEngine",
                    "Final",
            };

    /**
     * Returns the rule metadata.
     *
     * @return The metadata string.
     */
    @Override
    public final String[] pzGetMetaData() {
        // The same static array is returned on every call, so a caller that changes an element
        // changes it for all callers.
        return pzMetadataString;
    }


    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array from the metadata entries at index 4 and index 2, in that
        // order.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }


    // Calls the library function pega_rules_string.isLiteral through a lazily linked call site.
    private static boolean isLiteralLink0(String text) {
        // Cell 0 belongs to the prefix check, and a null cell means it is not linked yet. If two
        // threads both link, keep stores only the first result and both use it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        try {
            // The site's target was checked to have type (String)boolean, matching this exact call
            // shape, so invokeExact accepts it. A cached linkage error is rethrown by get instead.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target throws unchanged, checked exceptions included,
            // without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkerHandle() {
        // Cell 1 caches the bootstrap handle shared by all three isLiteral sites, so the lookup
        // result, or its failure, is reused after the first attempt.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError, so it
                // can be cached and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkerType() {
        // The bootstrap shape is lookup, name, method type and trailing Object[] data, returning a
        // CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType isLiteralType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }


    private static boolean isLiteralLink1(String text) {
        // Cell 2 serves the suffix check, with the same link-then-call steps as isLiteralLink0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(linkerHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    private static boolean isLiteralLink2(String text) {
        // Cell 3 serves the other-currency symbol check in the number branch.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(linkerHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    // Caches each linked value, or the linkage error, once per cell.
    private static final class Linkage {

        /**
         * Slots 0, 2 and 3 hold the three isLiteral call sites, and slot 1 holds the bootstrap
         * handle. A slot is filled at most once and never cleared.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;


        /**
         * Each stored entry carries either a linked value or the error that linking raised.
         */
        Linkage(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }


        static Linkage keep(int cell, Object value, LinkageError error) {

            // compareAndSet fills only an empty cell, so the first stored entry wins. Re-reading
            // the cell returns that winner even when this thread's own entry was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }


        Object get() {

            // A cached failure is rethrown on every access; linking is not retried.
            if (error != null)
                throw error;
            return value;
        }


        static Object site(MethodHandle bootstrap, Object... arguments) {

            try {
                // The arguments are lookup, name and expected type, followed by extra data passed
                // through to the bootstrap.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the expected MethodType. A site whose target type differs is
                // rejected, so the callers' invokeExact cannot see a mismatched type.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) {
                // Errors, including any LinkageError, pass through as they are; any other
                // throwable is wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }


        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {
                // Requires a bootstrap with at least two parameters and a Lookup first.
                // arguments[2] is taken as the expected class, and identity on that class casts
                // the bootstrap's result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }


        static LinkageError failure(ReflectiveOperationException thrown) {

            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to errors of the same kind, and
            // anything else maps to IncompatibleClassChangeError, with the root cause attached.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }


        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

            // The unchecked cast to T lets any Throwable escape without being declared. The method
            // never returns normally; its RuntimeException type only lets callers write throw
            // pass(...).
            throw (T) thrown;
        }
    }
}
