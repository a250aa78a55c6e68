/*
 * Describes one declarative rule for the network: its key, flavor, formula index, activity keys
 * and parameters, when-rule keys, evaluation method and ruleset details. One constructor reads
 * these from named parameters, another derives them from a DeclarativeRule, and a third clones a
 * constraint designation for a single constraint row. Every field except the access count is set
 * at construction, and the access count grows with each getActivityKeys call.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.engine.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.engine.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.engine.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

public class RuleDesignation {
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: RuleDesignation.java,v 1.18 2007/04/26 22:02:31 rroe Exp $");

	/**
	 * One-letter codes for the evaluation method; ruleEvaluationMethodToString turns them into
	 * display text and throws on any other character.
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

	/**
	 * Counts calls to getActivityKeys; no other getter changes it.
	 */
	private long mAccessCount = 0;
	/**
	 * Null when built from a parameter page. The row constructor casts it to ConstraintRule, so it
	 * must hold one there.
	 */
	private final DeclarativeRule mSourceRule;

	/**
	 * Each value is read by parameter name. ruleEvaluationMethod must be non-empty, because only
	 * its first character is kept.
	 */
	protected RuleDesignation(ParameterPage aSettings)
	{
		mSourceRule = null;
		mFlavor = aSettings.getAsInteger("flavor");
		mRuleKey = aSettings.getString("ruleKey");
		mFormulaIndex = aSettings.getAsInteger("formulaRowIndex");
		mActivityKeys = (StringMap) aSettings.get("activityKeys");
		mElseActivityKeys = (StringMap) aSettings.get("elseActivityKeys");
		mActivityParams = (StringMap) aSettings.get("activityCallParams");
		mElseActivityParams = (StringMap) aSettings.get("elseActivityCallParams");
		mEvaluationMethod = aSettings.getString("ruleEvaluationMethod").charAt(0);
		mWhenRuleKeys = (StringMap) aSettings.get("whenRuleKeys");
		mRuleSet = aSettings.getString("ruleSet");
		mRulePurpose = aSettings.getString("rulePurpose");
		mRuleSetVersion = aSettings.getString("ruleSetVersion");
		mRuleClassName = aSettings.getString("className");
		mPageContextClassName = aSettings.getString("pageContextClass");
	}

	protected RuleDesignation(DeclarativeRule aSource) {
		mSourceRule = aSource;
		mFlavor = aSource.getLegacyFlavorConst();
		mRuleKey = aSource.getInsKey();
		// Expression rules use index 0, while other flavors start at 1, which matches the row
		// constructor's nIndex + 1 numbering.
		mFormulaIndex = (aSource instanceof ExpressionRule ? 0 : 1);
		mActivityKeys = aSource.getActivityKeys(0);
		// Else-activity keys, activity parameters and else-activity parameters come only from
		// OnChange rules; for other flavors they are null.
		mElseActivityKeys = aSource instanceof OnChangeRule ? ((OnChangeRule) aSource).getElseActivityKeys(0) : null;
		mActivityParams = aSource instanceof OnChangeRule ? ((OnChangeRule) aSource).getActivityParams(0) : null;
		mElseActivityParams = aSource instanceof OnChangeRule ? ((OnChangeRule) aSource).getElseActivityParams(0) : null;
		// Only trigger rules supply their own evaluation method; every other flavor evaluates now.
		mEvaluationMethod = aSource instanceof TriggerRule ? ((TriggerRule) aSource).getLegacyEvaluationMethod() : EVALUATE_NOW;
		mWhenRuleKeys = aSource.getWhenRuleKeys();
		mRuleSet = aSource.getRuleSet();
		mRulePurpose = aSource.getPurpose();
		mRuleSetVersion = aSource.getRuleSetVersion();
		mRuleClassName = aSource.getAppliesTo();
		mPageContextClassName = aSource.getPageContextClass();
	}

	/**
	 * Copies the shared rule data from aSource but takes the activity keys of constraint row
	 * nIndex and shifts the index by one, so nIndex 2 gives formula index 3. The else and
	 * parameter maps are left null.
	 */
	protected RuleDesignation(RuleDesignation aSource, int nIndex) {
		final ConstraintRule crRef;
		mSourceRule = aSource.mSourceRule;
		crRef = (ConstraintRule) mSourceRule;
		mFlavor = aSource.mFlavor;
		mRuleKey = aSource.mRuleKey;
		mFormulaIndex = nIndex + 1;
		mActivityKeys = crRef.getActivityKeys(nIndex);
		mElseActivityKeys = null;
		mActivityParams = null;
		mElseActivityParams = null;
		mEvaluationMethod = aSource.mEvaluationMethod;
		mWhenRuleKeys = aSource.mWhenRuleKeys;
		mRuleSet = aSource.mRuleSet;
		mRulePurpose = aSource.mRulePurpose;
		mRuleSetVersion = aSource.mRuleSetVersion;
		mRuleClassName = aSource.mRuleClassName;
		mPageContextClassName = aSource.mPageContextClassName;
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

	/**
	 * Each call adds one to the access count reported by getAccessCount.
	 */
	public StringMap getActivityKeys() {
		mAccessCount++;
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
	 * Maps 'n' to "now", 'q' to "queued" and 'a' to "batch agent"; any other character throws
	 * InvalidParameterException instead of returning null.
	 */
	public static String ruleEvaluationMethodToString(char aEvaluationMethod) {
		String method = null;
		switch (aEvaluationMethod) {
		case EVALUATE_NOW: {
			method = "now";
			break;
		}
		case EVALUATE_QUEUED: {
			method = "queued";
			break;
		}
		case EVALUATE_AGENT: {
			method = "batch agent";
			break;
		}
		default: {
			throw new InvalidParameterException("aEvaluationMethod", aEvaluationMethod + "", "RuleDesignation", "Unrecognized evaluation method.");
		}
		}
		return method;
	}

	public String getRuleSet() {
		return mRuleSet;
	}

	public String getRuleSetVersion() {
		return mRuleSetVersion;
	}

	public String getRulePurpose() {
		return mRulePurpose;
	}

	public String getRuleClassName() {
		return mRuleClassName;
	}

	public String getPageContextClassName() {
		return mPageContextClassName;
	}

}
