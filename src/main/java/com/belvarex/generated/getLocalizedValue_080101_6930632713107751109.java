/*
 * Returns the localized text of one clipboard property. invoke casts the first argument to
 * ClipboardProperty, and the static method reads getLocalizedText from it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getLocalizedValue_080101_6930632713107751109 extends pega_rules_string implements Function{

	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getLocalizedValue08_01_01((ClipboardProperty)aArgs[0]);
		return pzReturnValue;
	}


	public static final String getLocalizedValue08_01_01(ClipboardProperty aProp){

		// There is no null check, so a null property throws NullPointerException instead of giving
		// an empty string. Whatever getLocalizedText returns, null included, is passed back
		// unchanged.
		return aProp.getLocalizedText();
	}



	private static final String[] pzMetadataString = new String[] {
		"getLocalizedValue",
		"RULE-UTILITY-FUNCTION STRING GETLOCALIZEDVALUE #20180713T131441.622 GMT",
		"08-01-01",
		"20180713T131441.622 GMT",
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
