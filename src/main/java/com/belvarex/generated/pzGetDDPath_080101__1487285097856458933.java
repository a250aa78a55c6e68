package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.regex.Matcher;

/**
 * <p>
 * This Java Class represents the generated implementation of the <code>PEGA_REPORTING_REPORTDATA.PZGETDDPATH</code> rule.
 * </p>
 * <p> The specific overload of the "pzGetDDPath" rule which this Java class represents accepts
 * four arguments which are typed as follows:
 * </p>
 * <ol>
 * <li>The first argument is a plain <code>Integer</code> singleton.</li>
 * <li>The second argument is a <code>String</code> singleton.</li>
 * <li>The third argument is a <code>ClipboardPage</code> singleton.</li>
 * <li>The fourth argument is a <code>String</code> singleton.</li>
 * </ol>
 * <p> This rule returns a value of type <code>String</code>.</p>
 */
public class pzGetDDPath_080101__1487285097856458933 extends pega_reporting_reportdata implements Function {
    //  The logger for this rule
    private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

    /**
     * Invoke the function.
     *
     * @return The return value.
     */
    @Override
    public Object invoke(Object[] aArgs)
            throws Exception {
        String pzReturnValue;
        pzReturnValue = pzGetDDPath08_01_01((java.lang.Integer) aArgs[0], (java.lang.String) aArgs[1], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[2], (java.lang.String) aArgs[3]);
        return pzReturnValue;
    }


    /**
     * <p>
     * The rule's code refers to its parameters as follows:
     * <ol>
     * <li>The first argument is denoted by the name &quot;nUIIndex&quot; and is of type Integer class.</li>
     * <li>The second argument is denoted by the name &quot;strDDValue&quot; and is of type String class.</li>
     * <li>The third argument is denoted by the name &quot;pgUIBody&quot; and is of type ClipboardPage class/Page.</li>
     * <li>The fourth argument is denoted by the name &quot;strParentDDPath&quot; and is of type String class.</li>
     * </ol>
     */
    public static final String pzGetDDPath08_01_01(int nUIIndex, String strDDValue, ClipboardPage pgUIBody, String strParentDDPath) {
        String strDDPath = strParentDDPath;
        // An index of 0 or less, or a "total" value in any case, returns the parent path
        // unchanged.
        if (nUIIndex > 0) {
            if (!strDDValue.equalsIgnoreCase("total")) {
                // nUIIndex is a 1-based index into pyUIFields. The field's pyGroupOrder picks
                // which {n} placeholder is replaced.
                ClipboardPage pgUIFields = pgUIBody.getProperty(".pyUIFields(" + nUIIndex + ")").getPageValue();
                int grporder = pgUIFields.getInteger(".pyGroupOrder");
                // This escapes $ and \ so the value is inserted literally. Without it, "$5" would
                // be read as a group reference and fail.
                strDDValue = Matcher.quoteReplacement(strDDValue);
                // Replaces every occurrence of the placeholder. For example, with group order 2,
                // "a={1}&b={2}" and the value "X" give "a={1}&b=X".
                strDDPath = strParentDDPath.replaceAll("\\{" + grporder + "\\}", strDDValue);
            }
        }
        return strDDPath;
    }


    //  The resolved metadata for this rule.
    private static final String[] pzMetadataString =
            {
                    "pzGetDDPath",
                    "RULE-UTILITY-FUNCTION REPORTDATA PZGETDDPATH #20180713T134328.940 GMT",

                    "08-01-01",
                    "20180713T134328.940 GMT",

                    "Pega-Reporting",
                    "Final",
            };

    /**
     * Returns the rule metadata.
     *
     * @return The metadata string.
     */
    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }


    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
