/*
 * Adds table-qualified names of columns listed in a semicolon-separated setting to a list
 * property, and always returns "0". The setting is read from the Declare_AESSettings page, with a
 * built-in list used when the value is null. Tokens are deduplicated in first-seen order, and one
 * value per column is added to the target property when a target name is given.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AppendToLowGranularityColumnsList_090101_7734346734277070473 extends pegaaes_pegaaes implements Function
{
    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    @Override
    public Object invoke(Object[] aArgs)
            throws Exception
    {
        // aArgs must hold the API, the target property name and the table name, in that order.
        String pzReturnValue = AppendToLowGranularityColumnsList_090101_7734346734277070473.AppendToLowGranularityColumnsList09_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2]);
        return pzReturnValue;
    }

    public static final String AppendToLowGranularityColumnsList09_01_01(PublicAPI tools, String aTargetProperty, String aTableName)
    {
        ClipboardPage decl_AESSettings = tools.findPage("Declare_AESSettings");
        String colsToNotRecommend = decl_AESSettings.getProperty("LowGranularityColumns").getStringValue();
        // The fallback applies only to null; an empty string yields no tokens, so nothing is
        // added.
        if(colsToNotRecommend == null)
            colsToNotRecommend = "pxObjClass;pyRuleSet;pyRuleSetVersion";
        StringTokenizer st = new StringTokenizer(colsToNotRecommend, ";");
        List noRecommendList = new ArrayList();
        // Collect the column names without duplicates
        while(st.hasMoreTokens())
        {
            String temp = st.nextToken();
            // List.contains checks each earlier token, so "a;b;a" becomes [a, b] and each column
            // is added once.
            if(!noRecommendList.contains(temp))
                noRecommendList.add(temp);
        }

        // When the target is null, only parsing happens and the result is still "0".
        if(aTargetProperty != null)
        {
            ClipboardProperty prop = tools.getProperty(aTargetProperty);
            for(int i = 0; i < noRecommendList.size(); i++)
                prop.add(StringUtils.concat(0, aTableName, ".", noRecommendList.get(i)));

        }
        return "0";
    }
    private static final String[] pzMetadataString =
            {"AppendToLowGranularityColumnsList", "RULE-UTILITY-FUNCTION PEGAAES APPENDTOLOWGRANULARITYCOLUMNSLIST--(PUBLICAPI,STRING,STRING) #20210617T022801.523 GMT", "09-01-01", "20210617T022801.523 GMT", "PegaAES", "Final"};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
                pzMetadataString[4], pzMetadataString[2]
        });
    }
}
