/*
 * Works out whether a grid cell's control should be treated as formatted, and writes the answer
 * into the caller's output buffer instead of returning it. A cell with an explicit pyFormat, or
 * with an empty column name, stays formatted. Otherwise the property's control is looked up in the
 * dictionary, and a standard control or no control at all makes it unformatted. invoke unpacks the
 * cell, buffer and page-list class from aArgs positions 0 to 2 and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;

public class pzIsFormattedControl_080101__4808447459987614458 extends pega_uiengine_harness implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		pzIsFormattedControl08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[0], (StringBuffer) aArgs[1], (String) aArgs[2]);
		return null;
	}

	public static final void pzIsFormattedControl08_01_01(ClipboardProperty cp_thisCell, StringBuffer aDocument, String strPageListPropertyClass)
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		// The standard-control list is rebuilt on every call, and membership is an exact,
		// case-sensitive string match.
		ArrayList stdControls = new ArrayList();
		stdControls.add("pxTextInput");
		stdControls.add("pxTextArea");
		stdControls.add("pxDateTime");
		stdControls.add("pxCurrency");
		stdControls.add("pxDisplayText");
		stdControls.add("pxInteger");
		stdControls.add("pxLabel");
		stdControls.add("pxLink");
		stdControls.add("pxNumber");
		stdControls.add("pxObfuscated");
		stdControls.add("pxPercentage");
		stdControls.add("pxHidden");
		ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
		String strFormat = pg_thisCell.getString("pyFormat");
		String strColumnName = pg_thisCell.getString("pyValue");
		boolean bFormattedControl = true;
		// The lookup happens only for a named column with an empty format; a non-empty pyFormat
		// keeps the flag true without a dictionary call.
		if(!strColumnName.equals("") && strFormat.equals(""))
		{
			// Asks the dictionary for the pyStreamName of strColumnName as defined on
			// strPageListPropertyClass; that value is then compared against the list as the
			// control name.
			String controlName = tools.getDictionary().fromDefinition(strPageListPropertyClass, strColumnName, "pyStreamName");
			if(controlName.equals(""))
			bFormattedControl = false;
			else
			if(stdControls.contains(controlName))
			bFormattedControl = false;
		}
		// Example: pyValue Amount, an empty pyFormat and control pxCurrency append "
		// bformattedControl ='false'". The leading space and the quoted value are written
		// verbatim.
		aDocument.append((new StringBuilder(" bformattedControl ='")).append(bFormattedControl).append("'").toString());
	}

	// Build information for rule pzIsFormattedControl
	private static final String[] pzMetadataString = {"pzIsFormattedControl", "RULE-UTILITY-FUNCTION HARNESS PZISFORMATTEDCONTROL #20180713T133341.276 GMT", "08-01-01", "20180713T133341.276 GMT", "Pega-UIEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
