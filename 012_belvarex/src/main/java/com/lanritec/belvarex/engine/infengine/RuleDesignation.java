/*
 * Holds the settings of one rule, read once from a ParameterPage when a subclass is constructed
 * and exposed through getters. The evaluation method is stored as one character, which
 * ruleEvaluationMethodToString maps to a readable name. Only getActivityKeys also counts how often
 * it is called, and getAccessCount reports that count.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The RuleDesignation class represents an action associated with the recalculation
 * of a set of dependent rules.
 *
 * @see com.lanritec.belvarex.engine.infengine.NetworkNode
 * @see com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation
 */
public class RuleDesignation {
	public static final java.lang.String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	public static final java.lang.String VERSION = ModuleVersion.register("$Id: RuleDesignation.java,v 1.14 2006/04/26 21:10:14 jdoe Exp $");

	/**
	 * Codes compared against mEvaluationMethod, which the constructor takes as the first character
	 * of the ruleEvaluationMethod setting, so any string starting with q yields EVALUATE_QUEUED.
	 */
	public static final char EVALUATE_NOW = 'n';
	public static final char EVALUATE_QUEUED = 'q';
	public static final char EVALUATE_AGENT = 'a';
	protected final String mRuleKey;
	protected final int mFormulaIndex;
	protected final StringMap mActivityKeys;
	protected final StringMap mElseActivityKeys;
	protected final StringMap mActivityParams;
	protected final StringMap mElseActivityParams;
	protected final char mEvaluationMethod;
	protected final int mFlavor;
	protected StringMap mWhenRuleKeys;
	protected String mRuleSet;
	protected String mRulePurpose;
	protected String mRuleSetVersion;
	protected String mRuleClassName;
	protected String mPageContextClassName;
	// Stats
	private long mAccessCount = 0;

	/**
	 * Reads each field from a fixed setting name. flavor and formulaRowIndex go through
	 * getAsInteger, and the StringMap settings are cast directly, so a setting of another type
	 * fails here with ClassCastException.
	 */
	protected RuleDesignation(ParameterPage aSettings) {
		mFlavor = aSettings.getAsInteger("flavor");
		mRuleKey = aSettings.getString("ruleKey");
		mFormulaIndex = aSettings.getAsInteger("formulaRowIndex");
		mActivityKeys = (StringMap) aSettings.get("activityKeys");
		mElseActivityKeys = (StringMap) aSettings.get("elseActivityKeys");
		mActivityParams = (StringMap) aSettings.get("activityCallParams");
		mElseActivityParams = (StringMap) aSettings.get("elseActivityCallParams");
		// An empty ruleEvaluationMethod string makes charAt(0) throw
		// StringIndexOutOfBoundsException, so construction needs at least one character there.
		mEvaluationMethod = aSettings.getString("ruleEvaluationMethod").charAt(0);
		mWhenRuleKeys = (StringMap) aSettings.get("whenRuleKeys");
		mRuleSet = aSettings.getString("ruleSet");
		mRulePurpose = aSettings.getString("rulePurpose");
		mRuleSetVersion = aSettings.getString("ruleSetVersion");
		mRuleClassName = aSettings.getString("className");
		mPageContextClassName = aSettings.getString("pageContextClass");
	}

	public StringMap getWhenRuleKeys() {
		return mWhenRuleKeys;
	}

	public char getEvaluationMethod() {
		return mEvaluationMethod;
	}

	public int getFlavor() {
		return mFlavor;
	}

	public String getRuleKey() {
		return mRuleKey;
	}

	public int getFormulaIndex() {
		return mFormulaIndex;
	}

	public StringMap getActivityKeys() {
		++mAccessCount;
		return mActivityKeys;
	}

	public StringMap getElseActivityKeys() {
		return mElseActivityKeys;
	}

	public StringMap getActivityParams() {
		return mActivityParams;
	}

	public StringMap getElseActivityParams() {
		return mElseActivityParams;
	}

	public long getAccessCount() {
		return mAccessCount;
	}

	/**
	 * Maps a code to its display name; for example 'a' gives "batch agent". Any character outside
	 * the three constants throws rather than returning null.
	 */
	public static String ruleEvaluationMethodToString(char aEvaluationMethod) {
		String lMethod = null;

		switch (aEvaluationMethod) {
		case EVALUATE_NOW:
			lMethod = "now";
			break;
		case EVALUATE_QUEUED:
			lMethod = "queued";
			break;
		case EVALUATE_AGENT:
			lMethod = "batch agent";
			break;
		default:
			// The rejected character is reported as a one-character string alongside the parameter
			// name.
			throw new InvalidParameterException(
					"aEvaluationMethod",
					(new StringBuffer()).append("").append(aEvaluationMethod).toString(),
					"RuleDesignation", "Unrecognized evaluation method.");
		}

		return lMethod;
	}

	public String getRuleSet() {
		return mRuleSet;
	}

	public String getRuleSetVersion() {
		return mRuleSetVersion;
	}

	/**
	 * @return the purpose of the rule
	 */
	public String getRulePurpose() {
		return mRulePurpose;
	}

	/**
	 * @return the class name of the rule
	 */
	public String getRuleClassName() {
		return mRuleClassName;
	}

	/**
	 * @return page context class for the rule
	 */
	public String getPageContextClassName() {
		return mPageContextClassName;
	}
}
