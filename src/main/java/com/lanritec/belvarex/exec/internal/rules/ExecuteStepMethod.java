package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides Java source that executes an activity step.
 */
public interface ExecuteStepMethod
{
	/**
	 * Implementations emit the Java source for a single activity step method.
	 */
	static final String VERSION = ModuleVersion.register("$Id: ExecuteStepMethod.java 69724 2013-09-24 19:19:02Z JohnDoe $");
	/**
	 * Generate the Java code for an activity step method.
	 **/
	void executeActivityMethod( ActivityAssemblerContext aContext );
}
