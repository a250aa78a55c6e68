package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class IndexInPageList_080101_3870182613111903329 extends pega_rules_utilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		int pzReturnValue = IndexInPageList08_01_01((String) aArgs[0], (String) aArgs[1], (ClipboardProperty) aArgs[2]);
		return pzReturnValue;
	}
/**
 *
 *Loop through an array looking for value.
 *
 *@param lookFor String value to look for
 *@param lookAt Where in the page to look for the value.
 *@param lookIn Where to look for the value
 *@return index of the found page, or -1 for not found
 */
public static final int IndexInPageList08_01_01(String lookFor, String lookAt, ClipboardProperty lookIn)
{
    int retValue = -1;

    Iterator it = lookIn.iterator();
    while (it.hasNext())
    {
        ClipboardProperty next = (ClipboardProperty)it.next();
        ClipboardPage nextPage = next.getPageValue();

        // Pages that lack the property are skipped instead of failing. The comparison is exact and
        // case-sensitive.
        ClipboardProperty prop = nextPage.getIfPresent(lookAt);

        // A null lookFor never matches, because equals is called on the property's value and
        // equals(null) is false.
        if((prop != null) && (prop.getStringValue().equals(lookFor)))
        {
            // The list's own index of the first match is returned and the scan stops there. No
            // match gives -1.
            retValue = next.indexOf();
            break;
        }
    }

  return retValue;
}

	private static final String[] pzMetadataString =
	{
		"IndexInPageList",
		"RULE-UTILITY-FUNCTION UTILITIES INDEXINPAGELIST #20180713T131444.378 GMT",
		"08-01-01",
		"20180713T131444.378 GMT",
		"Pega-RULES",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
