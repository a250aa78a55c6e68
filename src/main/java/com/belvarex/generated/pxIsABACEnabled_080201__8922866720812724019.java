/*
 * Reports whether attribute-based access control is on for the current thread. It answers true
 * when there is no thread context, and otherwise asks the thread's authorization policy engine.
 * invoke boxes the primitive answer for the generic function interface.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;

public class pxIsABACEnabled_080201__8922866720812724019 extends pega_rulesengine_utilities implements Function {

	private static final LogHelper oLog = new LogHelper (pega_rulesengine_utilities.class);

	/**
	 * pxIsABACEnabled pxIsABACEnabled08.02.01   @BaseRef @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		boolean pzReturnValue = pxIsABACEnabled08_02_01(); // boolean
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pxIsABACEnabled08_02_01() {

		// Starts as true so that a caller with no thread context gets the enabled answer and not
		// an exception.
		boolean isABACEnabled = true;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null)
		{
			isABACEnabled = thisThread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled();
		}
		return isABACEnabled;
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxIsABACEnabled"        // pzRuleName
          , "RULE-UTILITY-FUNCTION UTILITIES PXISABACENABLED--() #20181115T091148.003 GMT"        // pzRuleKey
          , "08-02-01"        // pzVersion
          , "20181115T091148.003 GMT"        // pzVersionDate
          , "Pega-RulesEngine"        // pzRuleSetName
          , "Final"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns elements 4 and 2 of the metadata array, in that order, in a new two-element array on
	 * each call.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
