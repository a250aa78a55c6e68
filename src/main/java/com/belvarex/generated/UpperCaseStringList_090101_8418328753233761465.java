/*
 * Converts every string entry of a named list property to upper case in place and reports how many
 * entries it holds. invoke takes the runtime API and the property name from the argument array and
 * passes them to the static method. The static method returns "-1" when no API is given, "-2" when
 * the property lookup yields null, and otherwise the entry count as a string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class UpperCaseStringList_090101_8418328753233761465 extends pegaaes_pegaaes implements Function {
    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    public Object invoke(Object[] aArgs) throws Exception {

        String pzReturnValue = UpperCaseStringList09_01_01((PublicAPI) (aArgs[0]), (String) (aArgs[1]));
        return pzReturnValue;
    }

    public static final String UpperCaseStringList09_01_01(PublicAPI tools, final String aPropName) {

        if (tools == null)
            return "-1";

        ClipboardProperty prop = tools.getProperty(aPropName);

        if (prop == null)
            return "-2";

        // Positions run from 1 through size inclusive, so the list is read one-based; an empty
        // list skips the loop and the method returns "0".
        for (int i = 1; i <= prop.size(); i++)
            prop.getPropertyValue(i).setValue(prop.getStringValue(i).toUpperCase());

        return Integer.toString(prop.size());


    }

    /**
     * pzGetMetaData returns this same array; getRuleSetForUnqualifiedVersion builds a new array
     * from entries 4 and 2, in that order.
     */
    private static final String pzMetadataString[] = { "UpperCaseStringList", "RULE-UTILITY-FUNCTION PEGAAES UPPERCASESTRINGLIST #20210617T022802.555 GMT", "09-01-01", "20210617T022802.555 GMT", "PegaAES", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }

}
