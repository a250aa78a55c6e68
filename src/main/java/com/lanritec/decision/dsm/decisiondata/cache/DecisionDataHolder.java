/*
 * A mutable holder for a single DecisionData. The same field can be reached directly and through
 * the getter and setter.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DecisionDataHolder
{

	public static final String VERSION = ModuleVersion.register("$Id: DecisionDataHolder.java 0 2019-10-10 14:59:39Z - $");

	public DecisionData decisionData;

	public DecisionData getDecisionData()
	{
		return decisionData;
	}

	public void setDecisionData(DecisionData decisionData)
	{
		this.decisionData = decisionData;
	}
}
