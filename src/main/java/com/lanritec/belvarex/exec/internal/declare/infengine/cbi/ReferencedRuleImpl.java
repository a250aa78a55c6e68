package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Simple implementation of the interface to information about a referenced rule.
 *
 */
public class ReferencedRuleImpl implements ReferencedRule {


    public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ReferencedRuleImpl.java 0 2019-10-10 14:59:00Z - $");

    private final String mRuleObjClass;
    private final String mRuleAppliesTo;
    private final String mRulePurpose;
    private final int mHashcode;

    /**
     * Creates a new ReferencedRuleImpl object.
     *
     * @param aObjClass the rule's object class
     * @param aAppliesTo the class the rule applies to
     * @param aPurpose the rule's purpose
     */
    public ReferencedRuleImpl(String aObjClass, String aAppliesTo, String aPurpose)
    {
        mRuleObjClass = aObjClass;
        mRuleAppliesTo = aAppliesTo;
        mRulePurpose = aPurpose;
        // All three arguments must be non-null, since each one's hashCode is taken here. The sum
        // is fixed at construction because every field is final.
        mHashcode = mRuleObjClass.hashCode() + mRuleAppliesTo.hashCode() + mRulePurpose.hashCode();
    }

    /**
     * {@inheritDoc} 
     */
    public String getObjClass()
    {
        return mRuleObjClass;
    }

    /**
     * {@inheritDoc} 
     */
    public String getAppliesTo()
    {
        return mRuleAppliesTo;
    }

    /**
     * {@inheritDoc} 
     */
    public String getPurpose()
    {
        return mRulePurpose;
    }

    /**
     * @return size of internal member variables
     */
    public int estimateSize()
    {
        int size = 0;

        // Three references are counted here; the cached int hash is not included in the estimate.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 3;
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleObjClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleAppliesTo, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRulePurpose, true, false);

        return size;
    }

    /**
     * Two rules are equal when their objclass, applies-to class and purpose are all equal.
     */
    @Override
    public final boolean equals(Object aInput)
    {
        if (!(aInput instanceof ReferencedRuleImpl))
            return false;
        
        ReferencedRuleImpl other = (ReferencedRuleImpl) aInput;
        return mHashcode == other.mHashcode && mRuleObjClass.equals(other.mRuleObjClass)
            && mRuleAppliesTo.equals(other.mRuleAppliesTo) && mRulePurpose.equals(other.mRulePurpose);
    }

    @Override
    public final int hashCode()
    {
        return mHashcode;
    }


}
