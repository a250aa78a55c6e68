package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class IndexInPageListWhen_080101_1504607219239311649 extends pega_rules_utilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		int pzReturnValue = IndexInPageListWhen08_01_01((String) aArgs[0], (ClipboardProperty) aArgs[1]);
		return pzReturnValue;
	}
/**
 *
     * Loop through an array looking for a condition index.
 *
 * @param whenName When rule name.
 * @param lookIn Where to look for the value.
 * @return index of the found page, or -1 for not found
 */
public static final int IndexInPageListWhen08_01_01(String				whenName, 
                                                           ClipboardProperty	lookIn)
{
   int retValue = -1;
   // The tools are taken from the current thread instead of from an argument, so this must run on
   // a thread that has a thread container.
   PublicAPI tools = ThreadContainer.get().getPublicAPI();

   // Each element of the list property is itself a property that holds a page. The when rule is
   // evaluated against that page.
   Iterator it = lookIn.iterator();
   while(it.hasNext())
   {
       ClipboardProperty next = (ClipboardProperty) it.next();
       ClipboardPage nextPage = next.getPageValue();

      if(callWhen(tools, whenName, nextPage))
      {
         // The list's own index of the first match is returned, not a loop counter, and the scan
         // stops there. An empty list, or one where no element matches, gives -1.
         retValue = next.indexOf();
         break;
      }
   }

   return retValue;
}

	private static final String[] pzMetadataString =
	{
		"IndexInPageListWhen",
		"RULE-UTILITY-FUNCTION UTILITIES INDEXINPAGELISTWHEN #20180713T131444.381 GMT",
		"08-01-01",
		"20180713T131444.381 GMT",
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
