/*
 * Decides whether an assignment should defer its commit. The current thread must exist and both
 * pages must be present; the defer flag is read from the active flow's entry on the work page, or
 * from the assignment page when that entry is missing, and a true flag must then pass a decision
 * tree evaluated against the assignment page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class determineDeferCommit_080101_8500660189507266192 extends pega_procom_pegaprocomutilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = determineDeferCommit08_01_01(
			(ClipboardPage) aArgs[0], 
			(ClipboardPage) aArgs[1]
		);
		return pzReturnValue;
	}

	public static final boolean determineDeferCommit08_01_01 (
		ClipboardPage assignPage,
		ClipboardPage workPage
	)
	{
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
			
			if (assignPage == null || workPage == null) {
				return false;
			}
		} else {
			// Without a thread context this throws rather than returning false, even when the
			// pages are null.
			throw new PRAppRuntimeException("Pega-RULES", 0.0, "Unable to obtain current thread");
		}

		boolean bDeferCommit = false;

		String strActiveFlow = assignPage.getString("pxFlowName");
		// With an empty flow name neither page is read and the result stays false.
		if (strActiveFlow.length() > 0) { // prefer the active flow's setting, fall back to the assignment's
			// Example: flow name Approve gives the reference .pxFlow(Approve) on the work page.
			ClipboardProperty flowPageRef = workPage.getIfPresent(new StringBuilder(".pxFlow(").append(strActiveFlow).append(")").toString());
			
			if (flowPageRef != null) {
				ClipboardPage pg_activeflow = flowPageRef.getPageValue();
				
				bDeferCommit = pg_activeflow.getProperty("pyDeferCommit").toBoolean();
			} else {
				bDeferCommit = assignPage.getProperty(".pyDeferCommit").toBoolean();
			}
		}

		if (bDeferCommit) {
			// Only the exact string "true" from the tree counts; any other result returns false.
			if( pega_rules_decisiontree.ObtainValue(tools, assignPage, "PerformCriteria", "true", true).equals("true") ) {
				return true;
			} else {
				return false;
			}
		}

		// Reached when the defer flag is false.
		return false;
	}

	private static final String[] pzMetadataString = {
		"determineDeferCommit",
		"RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES DETERMINEDEFERCOMMIT #20180713T132452.782 GMT",
		"08-01-01",
		"20180713T132452.782 GMT",
		"Pega-ProCom",
		"Final"
	};


	/**
	 * @see com.lanritec.belvarex.pub.runtime.Function#pzGetMetaData()
	 */
	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
