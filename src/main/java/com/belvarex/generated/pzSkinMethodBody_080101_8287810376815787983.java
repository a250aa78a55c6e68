/*
 * Exposes a static method through the Function interface: invoke casts the first two array entries
 * to PublicAPI and ClipboardPage, calls that method, whose body is empty, and returns null in
 * every case.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzSkinMethodBody_080101_8287810376815787983 extends com.belvarex.generated.pega_uiengine_pzskinfua implements com.lanritec.belvarex.pub.runtime.Function
 {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzskinfua.class);

	public java.lang.Object invoke(Object[] aArgs) throws Exception
	{
		// An array with fewer than two entries throws ArrayIndexOutOfBoundsException, a wrong type
		// throws ClassCastException, and null entries cast without error.
		pzSkinMethodBody08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1]);
		return null;
	}

	public final static void pzSkinMethodBody08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext){
	}

    private static final String[] pzMetadataString = 
        {
        "pzSkinMethodBody","RULE-UTILITY-FUNCTION PZSKINFUA PZSKINMETHODBODY #20180713T133348.023 GMT","08-01-01","20180713T133348.023 GMT","Pega-UIEngine","Final"
        };

	public final String[] pzGetMetaData()
	{
		// Gives out the static array itself, so any change a caller makes persists for later
		// calls.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Always a new array: index 4 first, then index 2, which holds "08-01-01".
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}
	
}
