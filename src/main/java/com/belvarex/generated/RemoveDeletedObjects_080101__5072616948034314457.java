package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class RemoveDeletedObjects_080101__5072616948034314457 extends pega_appdefinition_utilities implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_appdefinition_utilities.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		RemoveDeletedObjects08_01_01((ClipboardProperty) aArgs[0]);
		return null;
	}

	/* Removes the entries whose page has pyDeletedObject set from the given page list.
	   */
	public static final void RemoveDeletedObjects08_01_01(ClipboardProperty pListToAdd) {
		// Nothing to do for an empty list
		if (pListToAdd.size() == 0) {
			return;
		}

		for (Iterator itResults = pListToAdd.iterator(); itResults.hasNext(); ) {
			ClipboardProperty objOneResult = (ClipboardProperty) itResults.next();
			// Every entry is assumed to hold a page value.
			ClipboardPage objResultPage = objOneResult.getPageValue();
			boolean deletedObject = objResultPage.getBoolean("pyDeletedObject");
			if (deletedObject) {
				// The entry is removed by its index in the list while the loop's own iterator is
				// still advancing over that same list.
				pListToAdd.remove(objOneResult.indexOf());
			}
		}
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"RemoveDeletedObjects", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION UTILITIES REMOVEDELETEDOBJECTS #20180713T142134.478 GMT", //$NON-NLS-1$
	"08-01-01", //$NON-NLS-1$
	"20180713T142134.478 GMT", //$NON-NLS-1$
	"Pega-AppDefinition", //$NON-NLS-1$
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
