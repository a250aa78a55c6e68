/*
 * Decides whether two doubles relate in the way a comparator says, where the comparator is a
 * symbol or an English phrase matched without regard to case. invoke casts the first and third
 * arguments to Double and the second to String, then delegates to the static method. That method
 * rejects NaN inputs before looking at the comparator and throws for any comparator it does not
 * recognise.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.runtime.Function;

public class compareTwoNumbers_080101__1528024515684030372 extends pega_rules_expressionevaluators implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

    public compareTwoNumbers_080101__1528024515684030372()
    {
    }

    public Object invoke(Object[] aArgs)
        throws Exception
    {
        // Unboxing with doubleValue throws NullPointerException if either number argument is null,
        // and an argument that is not a Double fails the cast.
        Boolean pzReturnValue = Boolean.valueOf(compareTwoNumbers08_01_01(((Double)aArgs[0]).doubleValue(), (String)aArgs[1], ((Double)aArgs[2]).doubleValue()));
        return pzReturnValue;
    }

    public static final boolean compareTwoNumbers08_01_01(double lValue, String comparator, double rValue)
    {
        // NaN is rejected because every comparison with NaN is false except !=, so without this
        // check "!=" would report true for NaN against itself.
        if(java.lang.Double.isNaN(lValue))
            throw new PRAppRuntimeException("Pega-RULES", 0.0D, (new StringBuilder(" The first value ")).append(lValue).append(" is not a valid number").toString());
        if(java.lang.Double.isNaN(rValue))
            throw new PRAppRuntimeException("Pega-RULES", 0.0D, (new StringBuilder(" The second value ")).append(rValue).append(" is not a valid number").toString());
        // Symbols are matched exactly, and primitive double semantics apply: 0.0 and -0.0 are
        // equal, and "=" on 0.1+0.2 against 0.3 yields false.
        if(comparator.equals(">"))
            if(lValue > rValue)
                return true;
            else
                return false;
        if(comparator.equals("<"))
            if(lValue < rValue)
                return true;
            else
                return false;
        if(comparator.equals("="))
            if(lValue == rValue)
                return true;
            else
                return false;
        if(comparator.equals(">="))
            if(lValue >= rValue)
                return true;
            else
                return false;
        if(comparator.equals("<="))
            if(lValue <= rValue)
                return true;
            else
                return false;
        if(comparator.equals("!="))
            if(lValue != rValue)
                return true;
            else
                return false;
        // Phrases match after upper-casing; the phrase set is numeric, such as "IS GREATER THAN",
        // where the date function uses "IS AFTER".
        String uComparator = comparator.toUpperCase();
        if(uComparator.equals("IS GREATER THAN"))
            if(lValue > rValue)
                return true;
            else
                return false;
        if(uComparator.equals("IS LESS THAN"))
            if(lValue < rValue)
                return true;
            else
                return false;
        if(uComparator.equals("EQUALS") || uComparator.equals("IS EQUAL TO"))
            if(lValue == rValue)
                return true;
            else
                return false;
        if(uComparator.equals("IS GREATER THAN OR EQUAL TO"))
            if(lValue >= rValue)
                return true;
            else
                return false;
        if(uComparator.equals("IS LESS THAN OR EQUAL TO"))
            if(lValue <= rValue)
                return true;
            else
                return false;
        if(uComparator.equals("DOES NOT EQUAL") || uComparator.equals("IS NOT EQUAL TO"))
        {
            if(lValue != rValue)
                return true;
            else
                return false;
        } else
        {
            // Reached for every unrecognised comparator; the message starts with a space, as in "
            // Invalid comparator foo".
            throw new PRAppRuntimeException("Pega-RULES", 0.0D, (new StringBuilder(" Invalid comparator ")).append(comparator).toString());
        }
    }

    /**
     * Returns the shared static array itself rather than a copy.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Index 4 and index 2 feed getRuleSetForUnqualifiedVersion, in that order.
     */
    private static final String pzMetadataString[] = {
        "compareTwoNumbers", "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS COMPARETWONUMBERS #20180713T131438.384 GMT", "08-01-01", "20180713T131438.384 GMT", "Pega-RULES", "Final"
    };

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }
}
