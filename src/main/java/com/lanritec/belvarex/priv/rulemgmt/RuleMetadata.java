/*
 * Bundles four strings that describe a rule: its type, instance name, ruleset name and instance
 * key. Each getter carries a @Getter annotation that names a property for it. Equality and hashing
 * use only insKey, so two objects with the same key are equal and land in the same hash bucket
 * even when their other fields differ.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

public class RuleMetadata implements PRWrappable
{
		
	//version for reference purpose
	public static final String VERSION = ModuleVersion.register("$Id: RuleMetadata.java 0 2019-10-10 14:59:48Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2014  Example Software Inc.";
	
	private static final long serialVersionUID = 55377734L;

	/**
	 * The fields are set only by the constructor, which does no null checks.
	 */
	private String ruleType;
	private String insName;
	private String rulesetName;
	private String insKey;
	
	public RuleMetadata(String ruleType, String insName, String rulesetName, String insKey)
	{
		this.ruleType = ruleType;
		this.insName = insName;
		this.rulesetName = rulesetName;
		this.insKey = insKey;
	}

	/**
	 * The annotation ties this getter to the property name pxRuleObjClass, and the other getters
	 * are tagged the same way.
	 */
	@Getter(propertyName="pxRuleObjClass")
	public String getRuleType()
	{
		return this.ruleType;
	}

	@Getter(propertyName="pxInstanceName")
	public String getInsName()
	{
		return this.insName;
	}

	@Getter(propertyName="pxRuleSetName")
	public String getRulesetName()
	{
		return this.rulesetName;
	}

	@Getter(propertyName="pxInsKey")
	public String getInsKey()
	{
		return this.insKey;
	}

	@Override
	public int hashCode()
	{
		// Only insKey is hashed, to stay consistent with equals. A null key gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((insKey == null) ? 0 : insKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof check lets a subclass instance compare equal to a RuleMetadata that has
		// the same key.
		if (!(obj instanceof RuleMetadata))
			return false;
		RuleMetadata other = (RuleMetadata) obj;
		// Two objects whose insKey is null are equal to each other.
		if (insKey == null)
		{
			if (other.insKey != null)
				return false;
		} else if (!insKey.equals(other.insKey))
			return false;
		return true;
	}

}
