package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

/**
 * 	AppRulesetQueryUtil checks the queried ruleset pages for the targeted ruleset version.
 */
public interface AppRulesetQueryUtil {

	static final String VERSION = ModuleVersion.register(
	        "$Id$");

	/**
	 * Checks whether the targeted ruleset version is present.
	 * 
	 * @param threadPage
	 * 					Page used for the query
	 * @param targetRuleset
	 * 					Ruleset version to look for
	 * @return TRUE if and only if targetRuleset is found
	 */
	public boolean containsRuleSetVersion(ClipboardPage threadPage, RuleSetSpecification targetRuleset);

}
