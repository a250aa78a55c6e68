package com.lanritec.belvarex.priv.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Instances of this class are used to hold trace information about rules.
 * The information in this class is used to make entries in the trace showing
 * the paths of rule executions.
 *
 * Since instances of this class may need to be sent across boundaries (this
 * information needs to be bundled with trace entries), they must implement
 * java.io.Serializable, and the types of all its members should be
 * Serializable types.
 */
public class RuleTraceInfo implements Serializable {

	/** The instance key of the rule. */
	private final String mInsKey;

	/** The key name of the rule. */
	private final String mKeyName;

	/** The rule set name associated with the rule */
	private final String mRuleSetName;

	/** The rule set version associated with the rule */
	private final String mRuleSetVersion;

	/** The time the rule was last updated */
	private final String mUpdateDateTime;

	/**
	 * Constructor used to collect all pertinent information about rules
	 * which is later used to create trace.
	 *
	 * @param aInsKey         The instance key of the rule
	 * @param aKeyName        The key name of the rule
	 * @param aRuleSetName    The rule set name
	 * @param aRuleSetVersion The rule set version
	 * @param aUpdateDateTime The time the rule was last updated
	 */
	public RuleTraceInfo(
		final String aInsKey,
	    final String aKeyName,
	    final String aRuleSetName,
	    final String aRuleSetVersion,
	    final String aUpdateDateTime)
	{
		// Every field is final and only set here, so instances are immutable as far as this class
		// goes. That matters because they travel with serialized trace entries.
		mInsKey = aInsKey;
		mKeyName = aKeyName;
		mRuleSetName = aRuleSetName;
		mRuleSetVersion = aRuleSetVersion;
		mUpdateDateTime = aUpdateDateTime;
	}

	/** Revision control string. */
	private static final String VERSION = ModuleVersion
	    .register("$Id: RuleTraceInfo.java 44598 2013-01-25 15:19:43Z BobExample $");

	/**
	 * Serialization ID (serial version UID) used for serialization purposes.
	 */
	private static final long serialVersionUID = -1083708165325269633L;

	/**
	 * The getters are final, so subclasses such as ActivityTraceInfo cannot change how the base
	 * rule identity is reported.
	 */
	public final String getInsKey()
	{
	  return mInsKey;
	}

	public final String getKeyName()
	{
	  return mKeyName;
	}

	public final String getRuleSetName()
	{
	  return mRuleSetName;
	}

	public final String getRuleSetVersion()
	{
	  return mRuleSetVersion;
	}

	public final String getUpdateDateTime()
	{
	  return mUpdateDateTime;
	}
}
