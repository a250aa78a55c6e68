/*
 * Immutable, serializable value holding the import source, ruleset and ruleset version that an
 * installation needs.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * What a rule installation installs: the import source (an archive or a directory of archives)
 * and the ruleset and version the install rules run in.
 */
public class InstallOptions implements Serializable
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    private final String mImportSource;
    private final String mRuleSet;
    private final String mRuleSetVersion;

    /**
     * The values are stored without checks, so null or empty strings pass straight through to
     * whatever reads the getters.
     */
    public InstallOptions(String aImportSource, String aRuleSet, String aRuleSetVersion)
    {
        mImportSource = aImportSource;
        mRuleSet = aRuleSet;
        mRuleSetVersion = aRuleSetVersion;
    }

    public String getImportSource()
    {
        return mImportSource;
    }

    public String getRuleSet()
    {
        return mRuleSet;
    }

    public String getRuleSetVersion()
    {
        return mRuleSetVersion;
    }
}
