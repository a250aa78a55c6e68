package com.lanritec.belvarex.priv.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 *
 * Holds context information about a rule. 
 *
 */
public class RuleTraceInfo implements Serializable {

    /**
     * Keep this value fixed while the serialized form is unchanged, so that older serialized
     * instances can still be read.
     */
    private static final long serialVersionUID = -1083708165325269633L;
    
	public static final String COPYRIGHT = "Copyright (c) 2006  Northwind Software";    
    public static final String VERSION = ModuleVersion.register("$Id: RuleTraceInfo.java 0 2019-10-10 14:59:51Z - $");
    
	/**
	 * The instance key of the property or activity
	 */
	private final String mInsKey;
	
	/**
	 * The key name of the property or activity
	 */
	private final String mKeyName;
	
	/**
	 * The ruleset of property or activity
	 */
	private final String mRuleSetName;
	
	/**
	 * The ruleset version of property or activity.
	 */
	private final String mRuleSetVersion;
	
	/**
	 * rule update date time
	 */
	private final String mUpdateDateTime;
	
	/**
	 * Creates a new <code>RuleTraceInfo</code>. 
	 * 
	 * @param insKey the instance key of the rule
	 * @param keyName the keyname of the rule
	 * @param ruleSetName the rule set of the rule
	 * @param ruleSetVersion the ruleset version of the rule
	 * @param updateDateTime the update date time
	 */
	public RuleTraceInfo(String insKey, String keyName, String ruleSetName, String ruleSetVersion, String updateDateTime){
		mInsKey = insKey;
		mKeyName = keyName;
		mRuleSetName = ruleSetName;
		mRuleSetVersion = ruleSetVersion;
		mUpdateDateTime = updateDateTime;
	}

	
	/**
	 * Gets the <code>insKey</code>.
	 *
	 * @return String: insKey value
	 */
	public final String getInsKey() {
		return mInsKey;
	}

	/**
	 * Gets the <code>keyName</code>.
	 *
	 * @return String: keyName value
	 */
	public final String getKeyName() {
		return mKeyName;
	}

	/**
	 * Gets the <code>ruleSetName</code>.
	 *
	 * @return String: ruleSetName value
	 */
	public final String getRuleSetName() {
		return mRuleSetName;
	}

	/**
	 * Gets the <code>ruleSetVersion</code>.
	 *
	 * @return String: ruleSetVersion value
	 */
	public final String getRuleSetVersion() {
		return mRuleSetVersion;
	}

	/**
	 * Gets the <code>updateDateTime</code>.
	 *
	 * @return String: updateDateTime value
	 */
	public final String getUpdateDateTime() {
		return mUpdateDateTime;
	}
}
