/*
 * The concrete row type that DefaultDecisionData builds and stores; it adds no behaviour of its
 * own and passes both constructors through to the base row.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DefaultDecisionDataRow extends AbstractDecisionDataRow
{
	public static final String VERSION = ModuleVersion.register("$Id: DefaultDecisionDataRow.java 0 2019-10-10 14:59:39Z - $");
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
