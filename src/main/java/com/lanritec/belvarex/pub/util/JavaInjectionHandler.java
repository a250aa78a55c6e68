/*
 * Contract for screening Java source text for code injection; one overload returns a String, while
 * the others return nothing and take rule context: ruleset version, applies-to class, rule name
 * and optionally rule type.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface JavaInjectionHandler {
	public static final String VERSION = ModuleVersion
			.register("$Id: JavaInjectionHandler.java 0 2019-10-10 14:59:57Z - $");

	public abstract String checkForJavaCodeInjection(String javaCode);

	public abstract void checkForJavaCodeInjection(String javaCode, String createdRuleSetVersion, String appliesToClass,
			String rulename);

	public abstract void checkForJavaCodeInjection(String javaCode, String createdRuleSetVersion, String appliesToClass,
			String rulename, String ruleType);
}
