/*
 * Answers true when either the isDCSPA or the pyIsSPA parameter is set. Otherwise it returns the
 * pyIsDCSPA value of the current portal's entry in the pyDisplay list of the Declare_pyDisplay
 * page. The portal is named by the portalName parameter, falling back to pxPortal on the pxThread
 * page when that parameter is empty. Without a current thread it throws.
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

public class pzIsPortalSPA_080101__8096703290109287856 extends pega_uiengine_portal implements Function {

	private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

	public Object invoke(Object[] params) throws Exception {

		boolean pzReturnValue = pzIsPortalSPA08_01_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsPortalSPA08_01_01() {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();

			// isDCSPA is checked first; either flag being true skips all clipboard lookups.
			if ((tools.getParamAsBoolean('S', "isDCSPA")) || (tools.getParamAsBoolean('S', "pyIsSPA"))) {

				return true;
			}

			ClipboardPage pg_Declare_pyDisplay = tools.findPage("Declare_pyDisplay", true);
			if (pg_Declare_pyDisplay != null) {
				String portalName = tools.getParamValue("portalName");
				// Only an empty portalName triggers the fallback, and pxThread must then exist.
				if ("".equals(portalName)) {
					portalName = tools.findPage("pxThread").getString("pxPortal");
				}

				ClipboardProperty cp_pyDisplay = pg_Declare_pyDisplay.getIfPresent("pyDisplay");

				if (cp_pyDisplay != null) {
					ClipboardPage pg_pyDisplay = cp_pyDisplay.getPageValue(portalName);

					// The value of pyIsDCSPA decides the answer here, whereas the SDM check tests
					// only whether a property is present.
					return pg_pyDisplay.getBoolean("pyIsDCSPA");
				}
			}

			// Reached only when Declare_pyDisplay or its pyDisplay list is absent.
			return false;
		} else {
			// A missing thread raises PRAppRuntimeException rather than returning false.
			throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
		}
	}

	private static final String[] pzMetadataString = { "pzIsPortalSPA",
			"RULE-UTILITY-FUNCTION PORTAL PZISPORTALSPA--() #20180713T133342.937 GMT", "08-01-01",
			"20180713T133342.937 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
