/*
 * Declares a show-me harness insert hook and a call that returns a section's stream as a String,
 * with an option to skip that insert.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IAutoStreamRuleRuntime {
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IAutoStreamRuleRuntime.java 0 2019-10-10 14:59:48Z - $");

	public void includeShowMeHarnessInsert();
	
	public String getSectionStream(String aSection, String aNamespace, boolean aSkipShowMeInsert, String aTarget);
}
