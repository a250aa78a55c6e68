/*
 * Declares builders of error message strings: a section message and messages for failed section
 * includes, when expressions and runtime helpers.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IExceptionMessages {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IExceptionMessages.java 0 2019-10-10 14:59:49Z - $");

	public String getSectionMsg();

	public String sectionIncludeExpMsg(String aId, String aRef);

	public String whenExpressionExpMsg(String aId, String aRef,
			String aClassname);

	public String runtimeHelperExpMsg(String aClassname, String aMode);
}
