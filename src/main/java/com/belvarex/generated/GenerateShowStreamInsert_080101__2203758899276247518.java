/*
 * Appends the markup that brings a harness insert into a stream. With JSP syntax this is a single
 * scriptlet call on the section; otherwise save directives for the handle, the key, the method
 * status and the object class come first, then an include that reads them.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class GenerateShowStreamInsert_080101__2203758899276247518 extends pega_procom_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs must hold the output buffer, then a non-null Boolean.
		GenerateShowStreamInsert08_01_01((StringBuffer) aArgs[0], (Boolean) aArgs[1]);
		return null;
	}

	public final static void GenerateShowStreamInsert08_01_01(final StringBuffer aDocument, final boolean aUseJSPSyntax)
	{
		if (aUseJSPSyntax)
		{
			aDocument.append("\n<%pzAuto.getSection().includeShowMeHarnessInsert();%>");
		}
		else
		{
			aDocument.append("\n{save insHandle='{$Stream-Handle}'}");
			// The saved key joins the object class, class name and stream name as
			// class=className.streamName.
			aDocument.append("\n{save key='{$stream-definition(pxObjClass)}={$stream-definition(pyClassName)}.{$stream-definition(pyStreamName)}'}");
			aDocument.append("\n{save methodStatus='{$stream-definition(pyMethodStatus)}'}");
			aDocument.append("\n{save objClass = '{$stream-definition(pxObjClass)}'}");
			aDocument.append("\n{include ShowMe-HarnessInsert}");
		}
	}

	private static final String[] pzMetadataString = { "GenerateShowStreamInsert",
			"RULE-UTILITY-FUNCTION HARNESS GENERATESHOWSTREAMINSERT--(STRINGBUFFER,BOOLEAN) #20180713T132451.012 GMT", "08-01-01", "20180713T132451.012 GMT", "Pega-ProCom", "Yes" };

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	static public String[] getRuleSetForUnqualifiedVersion()
	{
		// A new array is returned on each call, so callers cannot change the shared metadata
		// through it.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
