package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ConstraintRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.OnChangeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Objects of this class describe a data flow rule for use by the inference engine.
 *
 * <p>The data elements held here are "snapshots" copied from a concrete rule instance
 * when this object is constructed.
 * </p>
 */

public class RuleDesignation extends EagerDeclarativeCacheManagerMember {

    private static final String VERSION = ModuleVersion.register( "$Id: RuleDesignation.java 16561 2011-11-02 14:00:45Z BhavnaBalani $" );

    public static final char EVALUATE_NOW    = 'n';
    public static final char EVALUATE_QUEUED = 'q';
    public static final char EVALUATE_AGENT  = 'a';

    // Key of the rule.
    protected final String mRuleKey;

    // Which formula to use.
    protected final int mFormulaIndex;

    // Evaluation of rule invokes the following activity(s).
    protected final StringMap mActivityKeys;

    // Parameters (if any) to pass to the rule
    protected final StringMap mActivityParams;

    // For TRIGGER rules, where the rule should be evaluated; otherwise EVALUATE_NOW.
    protected final char mEvaluationMethod;

    // Legacy flavor constant of the rule.
    protected final int mFlavor;

    // Some data flow rules have a "When" condition that can be used to invalidate an operation.
    protected StringMap mWhenRuleKeys;
    protected String mRuleSet;      // For debugging purposes
    protected String mRulePurpose;      // For debugging purposes
    protected String mRuleSetVersion;
    protected String mRuleClassName;    // For debugging purposes

    // Note -- not all data flow rule types have a page context.
    protected String mPageContextClassName;

    // Number of calls to getActivityKeys().
    private long mAccessCount;

    // The rule this designation was built from.
    private final DeclarativeRuleInternal mSourceRule;

    protected RuleDesignation(DeclarativeRuleImpl aSource, DeclarativeCacheManagerImpl aManager) {
        super(aManager);

        mAccessCount = 0;

        mSourceRule = aSource;

        mFlavor     = aSource.getLegacyFlavorConst();
        mRuleKey    = aSource.getHandle();

        // Formula index 0 marks an expression rule and 1 every other rule; the constraint
        // constructor uses nIndex+1, so formula 0 of a constraint also gets 1.
        mFormulaIndex  = aSource instanceof ExpressionRule ? 0 : 1;
        mActivityKeys = aSource.getActivityKeys(0);
        // Activity parameters are read only from on-change and trigger rules; for all others they
        // are null.
        mActivityParams = aSource instanceof OnChangeRule ? ((OnChangeRuleImpl)aSource).getActivityParams(0)
                                                          : (aSource instanceof TriggerRule ? ((TriggerRuleImpl)aSource).getActivityParams(0) : null);
        // Only trigger rules carry their own evaluation method; every other rule is evaluated now.
        mEvaluationMethod = aSource instanceof TriggerRule
                            ? ((TriggerRuleImpl)aSource).getLegacyEvaluationMethod()
                            : EVALUATE_NOW;
        mWhenRuleKeys = aSource.getWhenRuleKeys();
        mRuleSet = aSource.getRuleSetName();
        mRulePurpose = aSource.getPurpose();
        mRuleSetVersion = aSource.getRuleSetVersion();
        mRuleClassName = aSource.getAppliesTo();
        mPageContextClassName = aSource.getPageContextClass();
    }

    /**
     * Alternate construction, of a RuleDesignation for one formula of the constraint rule
     * behind the starting RuleDesignation.
     * 
     * @param aSource   The rule designation to copy from.
     * @param nIndex    The index of the formula.
     * @param aManager  The declarative cache manager.
     */
    protected RuleDesignation(RuleDesignation aSource, int nIndex, DeclarativeCacheManagerImpl aManager) {
        super(aManager);
        mSourceRule    = aSource.mSourceRule;
        ConstraintRuleImpl crRef = (ConstraintRuleImpl)(mSourceRule);

        // Copy everything from the starting form...
        mFlavor        = aSource.mFlavor;
        mRuleKey       = aSource.mRuleKey;
        // ...except that the formula to be expanded is determined by the index.
        mFormulaIndex  = nIndex+1;
        mActivityKeys  = crRef.getActivityKeys(nIndex);
        mActivityParams = null; // Not used for constraint formulas
        mEvaluationMethod  = aSource.mEvaluationMethod;
        mWhenRuleKeys  = aSource.mWhenRuleKeys;
        mRuleSet       = aSource.mRuleSet;
        mRulePurpose   = aSource.mRulePurpose;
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

    public StringMap getActivityKeys() {
        // Each read is counted, so getAccessCount shows how often this designation was used; the
        // count is not synchronized.
        ++mAccessCount;
        return mActivityKeys;
    }

    public StringMap getActivityParams() {
        return mActivityParams;
    }

    public long getAccessCount() {
        return mAccessCount;
    }

    /**
     * Only the three EVALUATE_ constants are mapped; any other character throws
     * InvalidParameterException instead of returning null.
     */
    public static String ruleEvaluationMethodToString(char aEvaluationMethod) {
        String method = null;
        switch (aEvaluationMethod) {
            case EVALUATE_AGENT	:
                method	= "batch agent";
                break;
            case EVALUATE_NOW:
                method	= "now";
                break;
            case EVALUATE_QUEUED:
                method	= "queued";
                break;
            default			    :	//shouldnt happen
                throw new InvalidParameterException("aEvaluationMethod",    // parameter is NON-LOCALIZED
                                                    "" + aEvaluationMethod,
                                                    "RuleDesignation",
                                                    "Unrecognized evaluation method.");  // exception is NON-LOCALIZED
        }

        return method;
    }

    public String getRuleSet() {
        return mRuleSet;
    }

    public String getRuleSetVersion() {
        return mRuleSetVersion;
    }


    public String getRulePurpose(){
        return mRulePurpose;
    }

    public String getRuleClassName() {
        return mRuleClassName;
    }

}
