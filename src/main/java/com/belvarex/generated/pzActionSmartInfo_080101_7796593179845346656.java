/*
 * Function wrapper that passes its eight positional arguments to the inherited pzActionSmartInfo
 * with a trailing null, and exposes metadata whose ruleset and version come back from
 * getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

public class pzActionSmartInfo_080101_7796593179845346656 extends pega_uiengine_pzcontrol implements Function
{
	/**
	 * Argument order must match the static method; the four Boolean slots are unboxed and must not
	 * be null, and the result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzActionSmartInfo08_01_01((ClipboardPage)aArgs[0],(ClipboardPage)aArgs[1],(Boolean)aArgs[2],(Boolean)aArgs[3],(Boolean)aArgs[4],(Boolean)aArgs[5],(List)aArgs[6],(ClipboardPage)aArgs[7]);
		return null;
	}
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	public static final void pzActionSmartInfo08_01_01(ClipboardPage pgActionAPI,ClipboardPage cellPage,boolean bIsRowAction,boolean bIsGrid,boolean bIsNavigationAction,boolean bLocalize,List propRefList,ClipboardPage pyGenJava)
	{
		// The ninth argument is always passed as null.
		pzActionSmartInfo(pgActionAPI,cellPage,bIsRowAction,bIsGrid,bIsNavigationAction,bLocalize,propRefList,pyGenJava,null);
	}
	
	
	
	private static final String[] pzMetadataString=
	{
		"pzActionSmartInfo",
		"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSMARTINFO #20180713T133344.671 GMT",
		"08-01-01",
		"20180713T133344.671 GMT",
		"Pega-UIEngine",
		"Final"
	};
	
	@Override
	public final String[] pzGetMetaData(){return pzMetadataString;}
	/**
	 * Returns a new array holding element 4 first, then element 2.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};}
}
