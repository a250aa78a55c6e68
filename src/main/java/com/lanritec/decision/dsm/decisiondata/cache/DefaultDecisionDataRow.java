/*
 * The concrete row type used by DefaultDecisionData; both constructors pass straight to the
 * parent, which sizes its value array from the key index and may keep the raw text.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DefaultDecisionDataRow extends AbstractDecisionDataRow
{

	private static final String VERSION = ModuleVersion.register("$Id: DefaultDecisionDataRow.java 124223 2015-02-12 13:45:37Z SamTaylor $");

	private static final long serialVersionUID = -5753740120653031548L;

	public DefaultDecisionDataRow(PropertyIndex keys)
	{
		super(keys);
	}

	public DefaultDecisionDataRow(PropertyIndex keys, String rawData)
	{
		super(keys, rawData);
	}
}
