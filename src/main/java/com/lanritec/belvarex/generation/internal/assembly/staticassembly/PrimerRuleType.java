/*
 * Carries the rule-type settings of a priming request in read-only fields. Each list may be null,
 * and hasRuleInsKeys and hasPxInsIds both report a null or an empty list as false.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The rule-type part of a priming request: the rule type, the rule keys and pxInsId patterns that
 * are included or excluded, the rules to assemble for every descendant of their applies-to class,
 * and the rules added as they are.
 */
public class PrimerRuleType
{
    private static final String VERSION = ModuleVersion.register("$Id: PrimerRuleType.java $"); //$NON-NLS-1$

    private final String mType;

    private final List<String> mRuleInsKeys;

    /**
     * Says whether mRuleInsKeys is a list to include or a list to exclude; it is stored whether or
     * not the list has entries.
     */
    private final boolean mIncludeRuleInsKeys;

    private final List<String> mPxInsIds;

    /**
     * The same choice for mPxInsIds, set independently of the rule-key flag.
     */
    private final boolean mIncludePxInsIds;

    private final List<String> mAdRuleInsKeys;

    private final List<String> mDirectRuleInsKeys;

    /**
     * The lists are stored as given and not copied, so changes the caller makes to them later show
     * through the getters.
     */
    public PrimerRuleType(String aType, List<String> aRuleInsKeys, boolean aIncludeRuleInsKeys, List<String> aPxInsIds, boolean aIncludePxInsIds,
            List<String> aAdRuleInsKeys, List<String> aDirectRuleInsKeys)
    {
        mType = aType;
        mRuleInsKeys = aRuleInsKeys;
        mIncludeRuleInsKeys = aIncludeRuleInsKeys;
        mPxInsIds = aPxInsIds;
        mIncludePxInsIds = aIncludePxInsIds;
        mAdRuleInsKeys = aAdRuleInsKeys;
        mDirectRuleInsKeys = aDirectRuleInsKeys;
    }

    public String getType()
    {
        return mType;
    }

    public boolean hasRuleInsKeys()
    {
        // Checking for both null and empty lets callers test once before reading getRuleInsKeys,
        // which can still return null.
        return mRuleInsKeys != null && !mRuleInsKeys.isEmpty();
    }

    public List<String> getRuleInsKeys()
    {
        return mRuleInsKeys;
    }

    public boolean isIncludeRuleInsKeys()
    {
        return mIncludeRuleInsKeys;
    }

    public boolean hasPxInsIds()
    {
        return mPxInsIds != null && !mPxInsIds.isEmpty();
    }

    public List<String> getPxInsIds()
    {
        return mPxInsIds;
    }

    public boolean isIncludePxInsIds()
    {
        return mIncludePxInsIds;
    }

    /** Rules assembled for every descendant class of their applies-to class */
    public List<String> getAdRuleInsKeyes()
    {
        return mAdRuleInsKeys;
    }

    public List<String> getDirectRuleInsKeys()
    {
        return mDirectRuleInsKeys;
    }
}
