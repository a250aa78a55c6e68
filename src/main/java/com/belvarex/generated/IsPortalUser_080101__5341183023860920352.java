package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class IsPortalUser_080101__5341183023860920352 extends pega_rules_settings implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_settings.class);

	public IsPortalUser_080101__5341183023860920352() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsPortalUser08_01_01();
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION SETTINGS ISPORTALUSER #20180713T131441.537 GMT
	 * IsPortalUser
	 *
	 * Utility to determine if the user requesting is a Portal User.
	 * @return boolean Returns true when the requesting user is a Portal User; False, if the requesting user is not a portal user.
	 */
	public static final boolean IsPortalUser08_01_01() {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		boolean bErr = false;
		boolean isPortalUser = false;

		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
			if (tools != null) {
				// Only requestors of type PORTAL, compared ignoring case, can be portal users; all
				// others return false with nothing logged.
				if (tools.getRequestor().getTypeName().equalsIgnoreCase("PORTAL")) {
					ParameterPage paramPage = tools.getParameterPage();
					if (paramPage != null) {
						if (oLog.isDebugEnabled())
							oLog.debug(paramPage.toString());
						// A portal requestor marked as outside a portlet is not counted as a
						// portal user.
						boolean pyOutsidePortlet = paramPage.getAsBoolean("pyOutsidePortlet");
						isPortalUser = !pyOutsidePortlet;
					} else {
						// A portal requestor with no parameter page is counted as a portal user.
						isPortalUser = true;
					}
				}
			} else {
				bErr = true;
			}
		} else {
			bErr = true;
		}

		// A missing thread or missing PublicAPI is logged at fatal level, and false is still
		// returned.
		if (bErr) {
			oLog.fatal(" Could not obtain the tools reference");
		}
		return isPortalUser;
	}

	private static final String pzMetadataString[] = {
		"IsPortalUser", "RULE-UTILITY-FUNCTION SETTINGS ISPORTALUSER #20180713T131441.537 GMT", "08-01-01", "20180713T131441.537 GMT", "Pega-RULES", "Final"
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the Rule Set that should be used for the version of this Rule with an unqualified
	 * timestamp.
	 * @return String[]
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {
			pzMetadataString[4], pzMetadataString[2]
		};
	}

}
