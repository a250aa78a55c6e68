/*
 * Looks up localized text through the PublicAPI passed as the third argument. invoke casts the two
 * strings and the API out of the argument array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getLocalizedText_080101_2899628552464337284 extends pega_rules_utilities implements Function{

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getLocalizedText08_01_01((String)aArgs[0], (String)aArgs[1], (PublicAPI)aArgs[2]);
		return pzReturnValue;
	}


	public static final String getLocalizedText08_01_01(String text, String property, PublicAPI tools){

		// Argument order is swapped here. The function takes text first and property second, but
		// getLocalizedTextForString receives property first, so callers must keep to the
		// function's own order. A null tools throws NullPointerException.
		return tools.getLocalizedTextForString(property, text);
	}



	private static final String[] pzMetadataString = new String[] {
		"getLocalizedText",
		"RULE-UTILITY-FUNCTION UTILITIES GETLOCALIZEDTEXT #20180713T131443.168 GMT",
		"08-01-01",
		"20180713T131443.168 GMT",
		"Pega-RULES",
		"Yes",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
