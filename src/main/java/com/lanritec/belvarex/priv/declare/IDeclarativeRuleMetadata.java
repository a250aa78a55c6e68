/*
 * Exposes rule metadata: the rule definition page, property names for the when-change list and its
 * container, the execution class, and an int scope.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IDeclarativeRuleMetadata {

	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";

	public static final String VERSION = "$Id: IDeclarativeRuleMetadata.java 0 2019-10-10 14:59:43Z - $";

	public ClipboardPage getRuleDefinition();

	public String getWhenChangeListPropName();

	public String getWhenChangeContainerPropName();

	public String getExecutionClass();
	
	public int getScope();
}
