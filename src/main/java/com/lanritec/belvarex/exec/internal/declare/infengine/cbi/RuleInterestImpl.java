/*
 * Holds a read-only copy of three values from a RequiredRuleReference: required rule type, purpose
 * and source rule key. It gives these a natural order and value equality, both built from the same
 * three strings.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuleInterest;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Simple implementation of the RuleInterest interface, which enables interrogation 
 * of simple data members in a safe and efficient fashion.
 *
 */
public class RuleInterestImpl implements Comparable, RuleInterest {


    public static final String VERSION = ModuleVersion.register("$Id: RuleInterestImpl.java 0 2019-10-10 14:59:00Z - $");

    private String mRequiredRuleType;
    private String mRequiredPurpose;
    private String mSourceRuleKey;

    /**
     * Creates a new RuleInterestImpl object. */
    public RuleInterestImpl(RequiredRuleReference aRequiredEntry)
    {
        // All three values must be non-null, because compareTo, equals and hashCode call methods
        // on them directly and would throw NullPointerException otherwise.
        mRequiredRuleType = aRequiredEntry.getRequiredRuleObjClass();
        mRequiredPurpose = aRequiredEntry.getRequiredRulePurpose();
        mSourceRuleKey = aRequiredEntry.getSourceRuleInsKey();
    }

    /**
     * {@inheritDoc} 
     */
    public String getRequiredRuleType()
    {
        return mRequiredRuleType;
    }

    /**
     * {@inheritDoc} 
     */
    public String getRequiredRulePurpose()
    {
        return mRequiredPurpose;
    }

    /**
     * {@inheritDoc} 
     */
    public String getSourceRuleKey()
    {
        return mSourceRuleKey;
    }

    /**
     * {@inheritDoc} 
     */
    public int compareTo(Object aConsider)
    {
        if (aConsider instanceof RuleInterestImpl) {
            RuleInterestImpl riConsider = (RuleInterestImpl) aConsider;
            // Orders by rule type first, then purpose, then source rule key. For example, types A
            // and B are decided by type alone, while two entries of type A fall through to
            // comparing purpose.
            int nResult = mRequiredRuleType.compareTo(riConsider.mRequiredRuleType);

            if (nResult == 0) {
                nResult = mRequiredPurpose.compareTo(riConsider.mRequiredPurpose);
            }

            if (nResult == 0) {
                nResult = mSourceRuleKey.compareTo(riConsider.mSourceRuleKey);
            }

            return nResult;
        }

        // Any object that is not a RuleInterestImpl, null included, makes this method return -1,
        // so this instance sorts before it.
        return -1;
    }

    @Override
    public boolean equals(Object aConsider)
    {
        if (aConsider == null)
            return false;

        if (aConsider instanceof RuleInterestImpl) {
            RuleInterestImpl riConsider = (RuleInterestImpl) aConsider;
            return (riConsider.mRequiredPurpose.equals(mRequiredPurpose) && riConsider.mRequiredRuleType.equals(mRequiredRuleType) && riConsider.mSourceRuleKey.equals(mSourceRuleKey));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Summing the three hashes agrees with equals, which compares exactly these three fields,
        // so equal objects always share a hash.
        return mSourceRuleKey.hashCode() + mRequiredPurpose.hashCode() + mRequiredRuleType.hashCode();
    }

}
