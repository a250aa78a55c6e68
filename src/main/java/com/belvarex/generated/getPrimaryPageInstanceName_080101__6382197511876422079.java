/*
 * Finds the instance name of the current primary page. It reads the page's class, looks up that
 * class's definition in the database, and asks the database to build the name from the page and
 * that definition. A break anywhere in that chain gives an empty string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getPrimaryPageInstanceName_080101__6382197511876422079 extends pega_rules_page implements Function{

	private static final LogHelper oLog = new LogHelper(pega_rules_page.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getPrimaryPageInstanceName08_01_01((PublicAPI)aArgs[0]);
		return pzReturnValue;
	}

/**
 * This function fetches the instance name of the current primary page.
 *
 * @return String - the instance name, or an empty string if it cannot be determined
 */
	public static final String getPrimaryPageInstanceName08_01_01(PublicAPI tools){
		ClipboardPage thePage = tools.getPrimaryPage();
		if (thePage != null){
			String pxObjClass = thePage.getClassName();
	
			// A page with an empty class name cannot be looked up, so it falls through to the
			// empty result. A class that has no definition does the same.
			if (pxObjClass.length() > 0)
			{
				ClassDefinition instanceClass = tools.getDatabase().getClassDef(pxObjClass);
				if (instanceClass != null){
	
					// The result of getInstanceName is returned as is. Only the three guarded
					// cases above (no page, empty class, no definition) map to "".
					return tools.getDatabase().getInstanceName(thePage, instanceClass);
				}
			}
		}
		return "";
	}



	private static final String[] pzMetadataString = new String[] {
		"getPrimaryPageInstanceName",
		"RULE-UTILITY-FUNCTION PAGE GETPRIMARYPAGEINSTANCENAME #20180713T131440.146 GMT",
		"08-01-01",
		"20180713T131440.146 GMT",
		"Pega-RULES",
		"Yes",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
