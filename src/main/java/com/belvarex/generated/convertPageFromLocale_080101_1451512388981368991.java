/*
 * Exposes ContentBuilder.convertPageFromLocale as a callable function that takes a page and a flag
 * and returns the boolean it produces unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Rule utility function: convertPageFromLocale implementation class.
 */
public class convertPageFromLocale_080101_1451512388981368991 extends pega_wb_reportcontentbuilder
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// The second element must be a Boolean; unboxing a null there throws NullPointerException
		// before the conversion runs.
		boolean pzReturnValue = convertPageFromLocale08_01_01((ClipboardPage)aArgs[0],((Boolean)aArgs[1]).booleanValue());
		return pzReturnValue;
	}

	
	public static final boolean convertPageFromLocale08_01_01(ClipboardPage pgContentPage, boolean bRestorePage)
	{
		// No checks are made here, so a null page and the meaning of the flag and result are left
		// entirely to ContentBuilder.
		return (ContentBuilder.convertPageFromLocale(pgContentPage, bRestorePage));
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"convertPageFromLocale",
			"RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER CONVERTPAGEFROMLOCALE #20180713T131743.718 GMT",
			"08-01-01",
			"20180713T131743.718 GMT",
			"Pega-WB",
			"Final"
	};
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
