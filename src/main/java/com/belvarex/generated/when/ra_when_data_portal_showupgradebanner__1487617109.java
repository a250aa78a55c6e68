/*
 * Decides whether to show the upgrade banner by comparing a hash stored in the operator's
 * preferences with a hash of the current upgrade text. The constructor builds queries for
 * UpgradeBannerHash and UpgradeText. Evaluate resolves the stored hash from D_pxGetPreference and
 * the text from D_LoadUpgradeText, then requires both conditions below.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// Rule-Obj-When.Data-Portal.ShowUpgradeBanner
public class ra_when_data_portal_showupgradebanner__1487617109 extends AbstractWhen {

	public ra_when_data_portal_showupgradebanner__1487617109(Loadtime loadtime) {
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.upgradeBannerHashQuery = queryBuilderFactory.create().allowMissingPropertyException()
				.scalarProperty("UpgradeBannerHash").buildScalarValueQuery();
		this.upgradeTextQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("UpgradeText")
				.buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// The stored UpgradeBannerHash must differ from what getMD5HashForString returns for the
		// current UpgradeText, and that text must not be empty. Example: if the preference holds
		// the hash of the text now loaded, the first test fails and the banner stays hidden. Once
		// the text changes, the hashes differ and the banner shows unless the new text is "". The
		// text page is looked up once for hashing and again for the emptiness check.
		if (FUAUtil.compareTwoValues(
				this.upgradeBannerHashQuery.resolveToString(tools,
						pega.findPageWithException("D_pxGetPreference", "Data-Preference-Operator"), 'T'),
				FUAUtil.C2VOp.NE,
				(String) pega.resolveMethodCall("getMD5HashForString--(String)", "getMD5HashForString", null,
						"PegaAES",
						new Object[] { this.upgradeTextQuery.resolveToString(tools,
								pega.findPageWithException("D_LoadUpgradeText", "PegaAES-Data-Notification"), 'T') }))
				&& FUAUtil.compareTwoValues(
						this.upgradeTextQuery.resolveToString(tools,
								pega.findPageWithException("D_LoadUpgradeText", "PegaAES-Data-Notification"), 'T'),
						FUAUtil.C2VOp.NE, "")) {
			return true;
		} else {
			return false;
		}
	}

	private final ScalarValueQuery upgradeTextQuery;
	private final ScalarValueQuery upgradeBannerHashQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN DATA-PORTAL SHOWUPGRADEBANNER #20210617T023610.476 GMT", "Data-Portal ShowUpgradeBanner",
			"PegaAESService", "09-01-01", "20210617T023610.476 GMT");
}
