/*
 * Returns the push flag reached from the given PublicAPI through getUIEngine, getPushServiceUtils
 * and isPushEnabled, and false when any step of that chain fails. invoke passes its one argument
 * through as that PublicAPI.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsPushServiceEnabled_080101__4720555383628789981 extends pega_rulesengine_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

	public Object invoke(Object[] params) throws Exception {

		boolean pzReturnValue = pzIsPushServiceEnabled08_01_01(((PublicAPI) params[0]));
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsPushServiceEnabled08_01_01(PublicAPI tools) {
		try {
			// tools must be a PegaAPI, and each call in the chain must return an object for the
			// flag to be read.
			return ((PegaAPI) tools).getUIEngine().getPushServiceUtils().isPushEnabled();
		} catch (Exception e) {
			// Catching Exception covers a null tools, a failed cast or a null anywhere in the
			// chain, so every failure reads as not enabled.
			return false;
		}
	}

	private static final String[] pzMetadataString = { "pzIsPushServiceEnabled",
			"RULE-UTILITY-FUNCTION UTILITIES PZISPUSHSERVICEENABLED--(PUBLICAPI) #20180713T132726.233 GMT", "08-01-01",
			"20180713T132726.233 GMT", "Pega-RulesEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
