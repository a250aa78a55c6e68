/*
 * Wraps one required-rule definition read from a StringMap. The constructor copies six entries
 * into final fields and joins them into one descriptive sentence. That sentence then serves as the
 * object's identity for equals, hashCode and toString. The three getters feed RuleInterestImpl,
 * and estimateSize reports a byte estimate covering every field.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Internal helper for passing around references to things like Declare_RequiredRule.
 *
 */
public class RequiredRuleReference {


    public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: RequiredRuleReference.java 0 2019-10-10 14:59:00Z - $");


    private final String mChangeClass;
    private final String mChangeObjClass;
    private final String mChangePurpose;
    private final String mRuleInsKey;
    private final String mRuleSet;
    private final String mRuleSetVersion;
    /**
     * Built once in the constructor, and every other field is final too, so the hash and equality
     * derived from it never change after construction.
     */
    private final String mStringRep;
    
    /**
     * Creates a new RequiredRuleReference object.
     *
     * @param aDefinition a StringMap containing all the required entries
     */
    public RequiredRuleReference(StringMap aDefinition)
    {
        mChangeClass = aDefinition.getString("pxChangeClass");
        mChangeObjClass = aDefinition.getString("pxChangeObjClass");
        mChangePurpose = aDefinition.getString("pxChangePurpose");
        mRuleInsKey = aDefinition.getString("pxRuleKey");
        mRuleSet = aDefinition.getString("pxRuleSet");
        mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");
        // String concatenation turns any missing entry into the text null rather than failing. For
        // example, key K, ruleset RS, version 1, obj class R, purpose P and change class C give:
        // K[RS:1] is looking for a R named "P", with a base definition on C.
        mStringRep = mRuleInsKey + "[" + mRuleSet + ":" + mRuleSetVersion + "] is looking for a " + mChangeObjClass + " named \"" + mChangePurpose + "\", with a base definition on " + mChangeClass + ".";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object aInput)
    {
        if (aInput == null)
            return false;

        // Equality is judged on text alone, so an object of any type counts as equal when its
        // toString matches this sentence. This stays consistent with hashCode below.
        return mStringRep.equals(aInput.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode()
    {
        return mStringRep.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString()
    {
        return mStringRep;
    }

    public String getRequiredRuleObjClass()
    {
        return mChangeObjClass;
    }

    public String getRequiredRulePurpose()
    {
        return mChangePurpose;
    }

    public String getSourceRuleInsKey()
    {
        return mRuleInsKey;
    }

    /**
     * Returns the amount of bytes utilized by this entry, including 
     * all of the member strings.
     *
     * @return the size estimate, in bytes
     */
    public final int estimateSize()
    {
        int size = 0;

        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeObjClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangePurpose, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSet, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSetVersion, true, false);

        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, false, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleInsKey, false, false);

        // Seven matches the seven instance fields declared above; the static constants are not
        // part of an instance.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 7;

        return size;
    }

}
