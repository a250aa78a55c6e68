/*
 * Clears the messages on a clipboard page and reports whether it did, returning false for a null
 * page or one that throws ReadOnlyException.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pxClearMessages_080101_1171666596990016860 extends pega_rules_default implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_default.class);




	public Object invoke(Object[] aArgs) throws Exception {
		Boolean  pzReturnValue = pxClearMessages08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0]);
		return pzReturnValue ;
	}



	public final static Boolean  pxClearMessages08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage pgHandle){


		try{
			// A null page gets no call and falls through to false, the same result as a read-only
			// page.
			if (pgHandle != null){
				pgHandle.clearMessages();
				return true;
			}
		}catch (com.lanritec.belvarex.pub.clipboard.ReadOnlyException e){
			/* Message not cleared */
		}
		// Reached both for a null page and after a read-only failure; any exception other than
		// ReadOnlyException propagates instead.
		return false;
	}



	private static final String[] pzMetadataString = {
			"pxClearMessages"
	,		"RULE-UTILITY-FUNCTION DEFAULT PXCLEARMESSAGES--(PAGE) #20180713T131438.204 GMT"
	,		"08-01-01"
	,		"20180713T131438.204 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
