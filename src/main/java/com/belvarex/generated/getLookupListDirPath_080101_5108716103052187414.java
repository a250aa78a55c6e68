/*
 * Resolves the lookup-list root directory for the current thread and takes no arguments. It finds
 * the thread-bound PRThread, takes its public API, and reads the root from that API's static
 * content utilities.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getLookupListDirPath_080101_5108716103052187414 extends pega_wb_lookuplist implements Function{

	private static final LogHelper oLog = new LogHelper(pega_wb_lookuplist.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getLookupListDirPath08_01_01();
		return pzReturnValue;
	}


	public static final String getLookupListDirPath08_01_01(){
		// pega stays null when no thread is bound to ThreadContainer, so the no-thread case and
		// the no-API case both reach the single check below.
		PegaAPI pega = null;
		PRThread thisThread = ThreadContainer.get();
		if(thisThread != null){
			pega = (PegaAPI)thisThread.getPublicAPI();
		}
		if(pega == null){
			// PRRuntimeError is thrown whenever either lookup fails, so a path is only ever read
			// from a live API.
			throw new PRRuntimeError("Can't get a PublicAPI reference in Rule-Utility-Function LookupList.getDirectoryName.");
		}

		return pega.getStaticContentUtils().getLookupListRoot();
	}



	private static final String[] pzMetadataString = new String[] {
		"getLookupListDirPath",
		"RULE-UTILITY-FUNCTION LOOKUPLIST GETLOOKUPLISTDIRPATH #20180713T131743.625 GMT",
		"08-01-01",
		"20180713T131743.625 GMT",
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
