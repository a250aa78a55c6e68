/*
 * Answers whether any page in a page list has a given property whose string value equals a target,
 * optionally ignoring case. It scans the list in order, skips pages lacking the property and stops
 * at the first match; an empty list gives false. invoke takes the target, property name, list
 * property and a Boolean flag from aArgs positions 0 to 3.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzIsInPageList_080101_6674212792398349728 extends pega_rules_utilities implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsInPageList08_01_01((String) aArgs[0], (String) aArgs[1], (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[2], ((java.lang.Boolean) aArgs[3]).booleanValue());
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsInPageList08_01_01(String lookFor, String lookAt, ClipboardProperty lookIn, boolean ignoreCase)
	{
		boolean retValue = false;
		Iterator it = lookIn.iterator();
		while(it.hasNext())
		{
			ClipboardProperty next = (ClipboardProperty)it.next();
			ClipboardPage nextPage = next.getPageValue();
			// Pages where this returns null lack the property, so they are skipped instead of
			// compared.
			ClipboardProperty prop = nextPage.getIfPresent(lookAt);
			if(prop == null)
			continue;
			// Example: lookFor abc matches a value ABC only when ignoreCase is true. The
			// case-sensitive equals below is reached only when the flag is false.
			if(ignoreCase)
			{
				if(!prop.getStringValue().equalsIgnoreCase(lookFor))
				continue;
				retValue = true;
				break;
			}
			if(!prop.getStringValue().equals(lookFor))
			continue;
			retValue = true;
			break;
		}
		return retValue;
	}

	// Build information for rule pzIsInPageList
	private static final String[] pzMetadataString = {"pzIsInPageList", "RULE-UTILITY-FUNCTION UTILITIES PZISINPAGELIST #20180713T131444.760 GMT", "08-01-01", "20180713T131444.760 GMT", "Pega-RULES", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
