/*
 * Read-only view of what the cache holds for one class: counts and lists of rule keys, watched
 * properties and required rules, the rules tied to each watched property, and a digested key.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface ICacheClassDetails
{

	public static final String VERSION = ModuleVersion.register("$Id: ICacheClassDetails.java 28676 2012-06-04 11:23:43Z devuser2 $");
	public String getClassName();

	public int getRuleCount();

	public int getPropertyCount();

	public int getRequiredRulesCount();

	public List getRuleKeys();

	public List getWatchedProperties();

	public List getRulesForWatchedProperty(String aPropertyName);

	public List getRequiredRules();

	public String getDigestedKey();
}
