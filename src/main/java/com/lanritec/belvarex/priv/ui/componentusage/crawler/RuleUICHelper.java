package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class RuleUICHelper extends BaseHelper {
	  // instantiate a logger for debugging purposes
	  private final static LogHelper oLog = new LogHelper(RuleUICHelper.class);
	  
		/**
		 * These entry points are intentionally empty; this helper is only used for target lookups
		 * through getComponentId.
		 */
		@Override public void processByName(String aRuleName,  String callerRule){}

		@Override	public void processByName(String ruleName,  String ruleVersion, String callerRule){}
		@Override	public void processByKey(String pzInsKey) {}

		/**
		 * handle target name lookup. Opens the UI component definition rule given by the two keys
		 * and returns its target property.
		 * @param key1
		 * @param key2
		 * @return target property name or null if the rule could not be opened
		 */
		public String getComponentId(String key1, String key2 ) {
			oLog.info("getComponentId(" + key1 + ", " + key2+")");

			String targetNameResult = null ;
			// open UC rule
			ClipboardPage aUCPage = openRule3Key(key1 , key2, "Rule-UIComponent-Definition", "RuleUICHelper.getComponentKeys()");
			// get target name
			if (aUCPage != null) {
				// Null also when the rule opens but has no target property, so callers cannot tell
				// the two cases apart.
				targetNameResult = aUCPage.getStringIfPresent("pyTargetProperty");
			}

			return targetNameResult;
		}

	}
