/*
 * Records usage of paragraph rules: the key lookup opens the rule and hands its page to crawlPage,
 * which marks it used as a Paragraph rule component, while the two-key name lookup delegates to
 * the shared implementation with class Rule-HTML-Paragraph and the one-key lookup only logs an
 * error.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

class RuleParaHelper extends BaseHelper {

	// instantiate a logger for debugging purposes
	private final static LogHelper oLog = new LogHelper(ApplicationHelper.class);

	@Override
	public void processByName(String aRuleName, String callerRule) {
		oLog.error("processByName() called with 1 key");
	}

	@Override
	public void processByName( String ruleName, String ruleClass, String callerRule) {
		oLog.info("processByName("+ruleName+", "+ruleClass +")");
		// invoke common implementation to process rule
		processByNameImpl( ruleClass , ruleName, "Rule-HTML-Paragraph", callerRule);
		oLog.info("processByName("+ruleName+", "+ruleClass +") ... done");
	}

	@Override
	public void processByKey( String pzInsKey ) {
		oLog.info("processByKey("+pzInsKey + ")");
		ClipboardPage aPara = openRuleByKey( pzInsKey );
		// crawlPage ignores its second argument, so null is passed.
		crawlPage( aPara, null );
		oLog.info("processByKey("+pzInsKey + ") ... done");
	}

	@Override
	protected void crawlPage(ClipboardPage aRulePage, String dummy) {
		// A rule that could not be opened is skipped without marking anything used.
		if (aRulePage == null)  
			return;
		// indicate use
		setUsed("Paragraph", ComponentStore.ComponentCategory.RULE, aRulePage);
	}
}
