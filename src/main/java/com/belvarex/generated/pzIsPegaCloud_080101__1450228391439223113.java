/*
 * Returns the isPegaCloud flag of the current thread's PublicAPI, cast to PegaAPI. invoke takes no
 * arguments and boxes the primitive result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsPegaCloud_080101__1450228391439223113 extends pega_rulesengine_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

	public Object invoke(Object[] params) throws Exception {

		boolean pzReturnValue = pzIsPegaCloud08_01_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsPegaCloud08_01_01() {
		// The caller must run where ThreadContainer.get() returns a thread, and that thread's
		// PublicAPI must be a PegaAPI; otherwise this throws instead of answering false.
		PRThread thrHandle = ThreadContainer.get();

		PublicAPI tools = thrHandle.getPublicAPI();

		return ((PegaAPI) tools).isPegaCloud();
	}

	private static final String[] pzMetadataString = { "pzIsPegaCloud",
			"RULE-UTILITY-FUNCTION UTILITIES PZISPEGACLOUD--() #20180713T132726.225 GMT", "08-01-01",
			"20180713T132726.225 GMT", "Pega-RulesEngine", "Final" };

	public final String[] pzGetMetaData() {
		// Returns the same static array on every call.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
