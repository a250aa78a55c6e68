/*
 * Tests two strings for equality or inequality, using the comparator "equals" or "does not equal"
 * matched without regard to case. invoke casts its three arguments to String and delegates to the
 * static method, which returns false instead of throwing for null inputs or unknown comparators.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class compareTwoStrings_080101_1886091009931491112 extends pega_rules_expressionevaluators implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

    public compareTwoStrings_080101_1886091009931491112()
    {
    }

    public Object invoke(Object[] aArgs)
        throws Exception
    {
        Boolean pzReturnValue = Boolean.valueOf(compareTwoStrings08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2]));
        return pzReturnValue;
    }

    public static final boolean compareTwoStrings08_01_01(String lValue, String comparator, String rValue)
    {
        try
        {
            // The comparator ignores case but compareTo does not, so "Abc" equals "abc" returns
            // false.
            if(comparator.compareToIgnoreCase("equals") == 0)
                if(lValue.compareTo(rValue) == 0)
                    return true;
                else
                    return false;
            if(comparator.compareToIgnoreCase("does not equal") == 0)
                if(lValue.compareTo(rValue) == 0)
                    return false;
                else
                    return true;
        }
        catch(java.lang.NullPointerException npe)
        {
            // A null comparator or a null lValue lands here, and so does a null rValue, because
            // compareTo throws on it; for example, "does not equal" with rValue null returns
            // false.
            return false;
        }
        // Any other comparator falls through to false rather than throwing, which differs from the
        // number and date functions.
        return false;
    }

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Index 4 and index 2 are returned by getRuleSetForUnqualifiedVersion, in that order.
     */
    private static final String pzMetadataString[] = {
        "compareTwoStrings", "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS COMPARETWOSTRINGS #20180713T131438.388 GMT", "08-01-01", "20180713T131438.388 GMT", "Pega-RULES", "Final"
    };

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }
}
