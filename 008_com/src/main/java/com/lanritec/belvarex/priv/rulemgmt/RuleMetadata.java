/*
 * Holds four strings describing a rule (type, instance name, ruleset, key), set once in the
 * constructor with no setters. Equality and hashing use only insKey, so two objects with the same
 * key but different types or names count as equal and collapse to one entry in a hash-based set.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

public class RuleMetadata implements PRWrappable{
	private static final String VERSION = ModuleVersion.register("$Id: RuleMetadata.java 117562 2014-12-19 09:03:14Z PatKay $");
	private static final long serialVersionUID = 55377734L;
	private String ruleType;
	private String insName;
	private String rulesetName;
	private String insKey;
	public RuleMetadata(String ruleType, String insName, String rulesetName, String insKey) {
		super();
		this.ruleType = ruleType;
		this.insName = insName;
		this.rulesetName = rulesetName;
		this.insKey = insKey;
	}
	public String getRuleType() {
		return ruleType;
	}
	public String getInsName() {
		return insName;
	}
	public String getRulesetName() {
		return rulesetName;
	}
	public String getInsKey() {
		return insKey;
	}
	// identity is based on insKey only
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For a key whose hash is 5 this gives 31*1+5 = 36; a null key gives 31.
		result = prime * result + ((insKey == null) ? 0 : insKey.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RuleMetadata))
			return false;
		RuleMetadata other = (RuleMetadata) obj;
		// Two null keys count as equal.
		if (insKey == null) {
			if (other.insKey != null)
				return false;
		} else if (!insKey.equals(other.insKey))
			return false;
		return true;
	}
	
}
