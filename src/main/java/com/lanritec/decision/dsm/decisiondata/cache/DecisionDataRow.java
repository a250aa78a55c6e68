/*
 * One serializable row of decision data, offering its raw text, a property value by name, a
 * contains test, and storing a named value.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public interface DecisionDataRow extends Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: DecisionDataRow.java 124223 2015-02-12 13:45:37Z SamTaylor $");

	public abstract String getRaw();
	public abstract String getProperty(String propertyName);
	public abstract boolean contains(String stringValue);
	public void putString(String propertyName, String propertyValue);
}
