/*
 * Normalizes a key string passed as the first argument: when it contains "@@", one leading dot is
 * dropped and all double quotes are removed; otherwise the string is returned unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzNormalizeKey_080101_1841053769490060450 extends pega_uiengine_grid implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_uiengine_grid.class);

    public Object invoke(Object[] aArgs)
            throws Exception
    {
        String pzReturnValue = pzNormalizeKey08_01_01((String)aArgs[0]);
        return pzReturnValue;
    }

    public static final String pzNormalizeKey08_01_01(String strPropValue)
    {
        // A null argument throws NullPointerException here, before the try. For example, ."a@@b"
        // becomes a@@b, while .ab stays .ab.
        if (strPropValue.indexOf("@@") > -1)
        {
            try
            {
               if (strPropValue.startsWith("."))
                  strPropValue = strPropValue.substring(1);

               // replaceAll takes a regex, but a double quote has no special meaning in one, so
               // every double quote is removed.
               strPropValue = strPropValue.replaceAll("\"", "");
            }
            catch(Exception e)
            {
            	
            }
        }
        return strPropValue;
    }

    private static final String[] pzMetadataString = {"pzNormalizeKey","RULE-UTILITY-FUNCTION GRID PZNORMALIZEKEY #20180713T133337.799 GMT","08-01-01","20180713T133337.799 GMT","Pega-UIEngine","Final"};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}


}
