/*
 * Wraps ContentBuilder.getListSelectClause as a one-argument function. invoke casts the first
 * array slot to a ClipboardPage, and the static method forwards it and casts the result to String.
 * pzGetMetaData hands out the shared metadata array itself, while getRuleSetForUnqualifiedVersion
 * builds a fresh pair from it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getListSelectClause_080101__1510212709839350558 extends pega_wb_reportcontentbuilder implements Function{

	private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getListSelectClause08_01_01((ClipboardPage)aArgs[0]);
		return pzReturnValue;
	}


	public static final String getListSelectClause08_01_01(ClipboardPage pgParamsPage){

		return (String)ContentBuilder.getListSelectClause(pgParamsPage);
	}



	private static final String[] pzMetadataString = new String[] {
		"getListSelectClause",
		"RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETLISTSELECTCLAUSE #20180713T131743.770 GMT",
		"08-01-01",
		"20180713T131743.770 GMT",
		"Pega-WB",
		"Final",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	// The pair is index 4 then index 2 of the metadata array. A caller that edits the array
    	// returned by pzGetMetaData changes what this returns.
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
