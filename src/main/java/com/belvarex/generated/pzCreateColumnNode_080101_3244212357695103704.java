/*
 * Flattens a list of aggregate-group pages into a single list of result-value pages. The static
 * method first requires a PublicAPI from the current thread. It then walks each group: the group's
 * nested .pyAggGrouping list goes to pzCreateColumnNode with the same output list, and each page
 * in its .pyValues is then copied into a new Embed-ReportResultValues page appended to
 * cpNewValues. invoke adapts the generic Function call to this method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzCreateColumnNode_080101_3244212357695103704 extends pega_reporting_reportdata
		implements Function {
	private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

	/**
	 * args[0] must be the groups list and args[1] the output list, or the casts throw
	 * ClassCastException; the return value is always null.
	 */
	public Object invoke(Object[] args)
			throws Exception {
		pzCreateColumnNode08_01_01((ClipboardProperty) args[0],
				(ClipboardProperty) args[1]);
		return null;
	}

	/**
	 * Results are only appended to cpNewValues, which is never cleared, so an empty cpAggGroups
	 * leaves it unchanged.
	 */
	public static final void pzCreateColumnNode08_01_01(ClipboardProperty cpAggGroups,
			ClipboardProperty cpNewValues) {
		PublicAPI tools = null;
		PRThread thread = ThreadContainer.get();
		if (null != thread)
			tools = thread.getPublicAPI();
		// A missing thread context or API stops the call before any page is read.
		if (null == tools) {
			throw new PRRuntimeError(
					"Can't get a PublicAPI reference in Rule-Utility-Function ReportData.pzCreateColumnNode");
		}
		for (int i = 0; i < cpAggGroups.size(); i++) {
			// Clipboard lists are 1-based here, so loop index 0 reads page 1.
			ClipboardPage pgAggGroup = cpAggGroups.getPageValue(i + 1);
			// Nested groupings are collected first
			if (pgAggGroup.getProperty(".pyAggGrouping").size() > 0)
				pzCreateColumnNode(pgAggGroup.getProperty(".pyAggGrouping"),
						cpNewValues);
			ClipboardProperty cpValues = pgAggGroup.getProperty(".pyValues");

			for (int j = 0; j < cpValues.size(); j++) {
				ClipboardPage pgValue = cpValues.getPageValue(j + 1);
				ClipboardPage pgNewValue = tools.createPage(
						"Embed-ReportResultValues", "");
				// The new page is detached before it is filled and added to the output list.
				pgNewValue.removeFromClipboard();
				pgNewValue.putString(".pyValue",
						pgValue.getString(".pyValue"));
				pgNewValue.putString(".pzFunctionName",
						pgValue.getString(".pzFunctionName"));
				pgNewValue.putString(".pzUIIndex",
						pgValue.getString(".pzUIIndex"));
				pgNewValue.putString(".pzDDPath",
						pgValue.getString(".pzDDPath"));
				pgNewValue.putString(".pyPropertyReference",
						pgValue.getString(".pyPropertyReference"));
				pgNewValue.putString(".pzDataType",
						pgValue.getString(".pzDataType"));
				pgNewValue.putString(".pyAverageCountValue",
						pgValue.getString(".pyAverageCountValue"));
				pgNewValue.putString(".pyAverageSumValue",
						pgValue.getString(".pyAverageSumValue"));
				cpNewValues.add(pgNewValue);
			}
		}
	}

	private static final String[] pzMetadataString = {
			"pzCreateColumnNode",
			"RULE-UTILITY-FUNCTION REPORTDATA PZCREATECOLUMNNODE #20180713T134328.759 GMT",
			"08-01-01", "20180713T134328.759 GMT", "Pega-Reporting", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Returns a new array holding the fifth and then the third metadata entry, while
		// pzGetMetaData hands out the shared array itself.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
