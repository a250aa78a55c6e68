package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PropertyExists_080101_8911103916129192734 extends pega_rules_default implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = PropertyExists08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/* Check if a Clipboard Property exists on the step page of the current thread.
	   */
	public static final boolean PropertyExists08_01_01(String strReference) {
		PublicAPI tools = null;
		// The PublicAPI comes from the thread-bound context, so this variant works only on a
		// thread that has a PRThread.
		PRThread thisThread = ThreadContainer.get();
		// If we've got a Thread, get a reference to the PublicAPI
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		} else {
			// With no current thread this throws instead of returning false.
			throw new PRAppRuntimeException(pzMetadataString[4], 0.0, "Unable to obtain current thread");
		}
		ClipboardPage stepPage = tools.getStepPage();
		// A missing step page or an empty or null reference gives false rather than an error.
		if (stepPage == null || strReference == null || (strReference.length() == 0)) {
			return false;
		}
		// getIfPresent is used so that the lookup does not create the property as a side effect.
		if (stepPage.getIfPresent(strReference) != null) {
			return true;
		} else {
			return false;
		}
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"PropertyExists", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION DEFAULT PROPERTYEXISTS--(STRING) #20180713T131438.135 GMT", //$NON-NLS-1$
	"08-01-01", //$NON-NLS-1$
	"20180713T131438.135 GMT", //$NON-NLS-1$
	"Pega-RULES", //$NON-NLS-1$
	"Yes", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
