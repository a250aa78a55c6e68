/*
 * Declares validating a navigation rule page and parsing a rule, given by class and name, into an
 * INativeNavigation.
 */
package com.lanritec.belvarex.priv.runtime.mobile.navigation;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface INavigationManager {

	boolean validateNavigationRule(ClipboardPage navigationRule);

	INativeNavigation parseNavigation(String navigationRuleClass,
			String navigationRuleName);

}
