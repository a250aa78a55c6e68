/*
 * One serializable row of decision data that exposes its raw text, reads and stores named string
 * values, and tests whether its raw text contains a value.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public interface DecisionDataRow extends Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: DecisionDataRow.java 0 2019-10-10 14:59:39Z - $");

	String getRaw();

	String getProperty(String string);

	public boolean contains(String value);
	
	public void putString(String propertyName, String propertyValue);
}
