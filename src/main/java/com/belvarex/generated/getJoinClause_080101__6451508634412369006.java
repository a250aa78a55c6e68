/*
 * Exposes report join-clause building as a callable function. invoke unpacks a four-slot argument
 * array and casts each slot. The static method then passes the values straight to
 * ContentBuilder.getJoinClause and casts the result to String. The metadata array supplies the
 * identifying strings for pzGetMetaData and getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getJoinClause_080101__6451508634412369006 extends pega_wb_reportcontentbuilder implements Function{

	private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

	public Object invoke(Object[] aArgs) throws Exception{
		// aArgs must hold a page, a page, a Boolean and a page, in that order. A wrong type gives
		// ClassCastException, and a null third slot throws NullPointerException when it is unboxed
		// to boolean.
		String pzReturnValue = getJoinClause08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (ClipboardPage)aArgs[3]);
		return pzReturnValue;
	}


	public static final String getJoinClause08_01_01(ClipboardPage pgParamsPage, ClipboardPage pgData, boolean bTranslateFromLocale, ClipboardPage pgViewPage){

		return (String)ContentBuilder.getJoinClause(pgParamsPage, pgData, bTranslateFromLocale, pgViewPage);
	}



	private static final String[] pzMetadataString = new String[] {
		"getJoinClause",
		"RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETJOINCLAUSE #20180713T131743.766 GMT",
		"08-01-01",
		"20180713T131743.766 GMT",
		"Pega-WB",
		"Final",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
