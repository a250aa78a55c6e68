/*
 * Returns the Set that the stream API type reports from getNewOnlyOnceNames. It is reached by
 * casting the PublicAPI argument to that type.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Set;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getNewOnlyOnceNames_080101__7752040120394285820 extends pega_rules_pegarulesutilities implements Function{

	private static final LogHelper oLog = new LogHelper(pega_rules_pegarulesutilities.class);

	public Object invoke(Object[] aArgs) throws Exception{
		Set pzReturnValue = getNewOnlyOnceNames08_01_01((PublicAPI)aArgs[0]);
		return pzReturnValue;
	}


	public static final Set getNewOnlyOnceNames08_01_01(PublicAPI aTools){

		// The tools object must implement that stream API type. Any other PublicAPI fails with
		// ClassCastException, and a null one fails with NullPointerException on the call.
		return ((PegaStreamAPI)aTools).getNewOnlyOnceNames();
	}



	private static final String[] pzMetadataString = new String[] {
		"getNewOnlyOnceNames",
		"RULE-UTILITY-FUNCTION PEGARULESUTILITIES GETNEWONLYONCENAMES #20180713T131441.414 GMT",
		"08-01-01",
		"20180713T131441.414 GMT",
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
