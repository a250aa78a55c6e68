/*
 * Answers true when the pyIsSDM parameter is set. Otherwise it answers true only when the current
 * portal's entry in the pyDisplay list of the Declare_pyDisplay page carries a pyLayout property.
 * The portal is named by the portalName parameter, or by pxPortal on the pxThread page when that
 * parameter is empty. Without a current thread it throws instead of answering.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsPortalSDM_080101_1594349541496099726 extends pega_uiengine_portal implements Function {

	private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

	public Object invoke(Object[] params) throws Exception {

		boolean pzReturnValue = pzIsPortalSDM08_01_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsPortalSDM08_01_01() {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();

			// A true parameter returns at once, before any clipboard page is looked up.
			if (tools.getParamAsBoolean('S', "pyIsSDM")) {

				return true;
			}

			ClipboardPage pg_Declare_pyDisplay = tools.findPage("Declare_pyDisplay", true);
			if (pg_Declare_pyDisplay != null) {
				String portalName = tools.getParamValue("portalName");
				// Only the empty string triggers the fallback; pxThread must then exist, and its
				// pxPortal value is used as the list key.
				if ("".equals(portalName)) {
					portalName = tools.findPage("pxThread").getString("pxPortal");
				}

				ClipboardProperty cp_pyDisplay = pg_Declare_pyDisplay.getIfPresent("pyDisplay");

				if (cp_pyDisplay != null) {
					// The portal name selects one page from pyDisplay; only the presence of
					// pyLayout on it is tested, and its value is never read.
					ClipboardPage pg_pyDisplay = cp_pyDisplay.getPageValue(portalName);

					ClipboardProperty cp_signaturePageGroupForSDM = pg_pyDisplay.getIfPresent("pyLayout");

					if (cp_signaturePageGroupForSDM != null) {
						return true;
					}
				}
			}

			// Reached when Declare_pyDisplay, its pyDisplay list or the portal's pyLayout is
			// absent.
			return false;
		} else {
			// A missing thread raises PRAppRuntimeException rather than returning false.
			throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
		}
	}

	private static final String[] pzMetadataString = { "pzIsPortalSDM",
			"RULE-UTILITY-FUNCTION PORTAL PZISPORTALSDM #20180713T133342.933 GMT", "08-01-01",
			"20180713T133342.933 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
