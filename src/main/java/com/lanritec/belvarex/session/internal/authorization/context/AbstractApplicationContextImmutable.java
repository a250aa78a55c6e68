/*
 * Base for application contexts that cannot be changed. Every alter method throws
 * IllegalStateException, refresh and reset return false, the change count is always zero and the
 * context is never customizable. mAppInfo and mDefineTimeWrapper are protected and are not
 * assigned here. The getAccess overloads with fewer arguments fill in defaults and forward to the
 * four-argument form, and branch ruleset names are gathered from the application chain once and
 * cached.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractApplicationContextImmutable implements IContextInternal
{
    private static final String VERSION = ModuleVersion.register("$Id: AbstractApplicationContextImmutable.java 172368 2016-01-23 17:47:32Z jdoe $");

	protected AppInfo mAppInfo;
    
    protected DefineTimeWrapper mDefineTimeWrapper;
    
    /**
     * Cache for getAllBranchRulesetNames; null until the first call fills it.
     */
    protected Set<String> allBranchRuleset;
    
    public AppInfo getAppInfo()
    {
        return mAppInfo;
    }
    
    
    public DefineTimeWrapper getDefineTimeWrapper()
    {
    	return mDefineTimeWrapper;
    }
    
    /**
     * Walks from this context's application through each getBuiltOn parent, collecting the name of
     * every ruleset whose isTypeBranch is true. A name found at several levels appears once
     * because the result is a set. The set is built on the first call and that same instance is
     * returned afterwards, so a later change of mAppInfo is not reflected.
     */
    public Set<String> getAllBranchRulesetNames()
    {
    	if(allBranchRuleset != null)
    	{
    		return allBranchRuleset;
    	}
		Set<String> branchRuleSets = new HashSet<String>();
    	for (AppInfo it = getAppInfo(); it != null; it = it.getBuiltOn())
    	{
    		for (RuleSetSpecification rss : it.getRuleSets()) 
            {
    			if(rss.isTypeBranch())
    			{
    				branchRuleSets.add(rss.getName());
    			}
    		}
    	}
    	allBranchRuleset = branchRuleSets;
    	return allBranchRuleset;
    }

    
	public boolean alterRuleSetList(int aAlterMode, List<String> aInput, AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment)
    {
        throw new IllegalStateException("BasicApplicationContext instances may not be modified");
    }

    
    public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
    {
        throw new IllegalStateException("PersonalApplicationContext instances may not be modified");
    }

    
    public boolean alterRoleList(int aAlterMode, List aInput)
    {
        throw new IllegalStateException("PersonalApplicationContext instances may not be modified");
    }

    
    public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
    {
        throw new IllegalStateException("PersonalApplicationContent instances may not be modified");
    }

    /**
     * The shorter overloads pass -1 when no level is given and a null thread when no thread is
     * given.
     */
    public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName)
    {
        return getAccess(aForTenant, aClassName, -1, (PRThread)null);
    }

    public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, int aDepLevel)
    {
        return getAccess(aForTenant, aClassName, aDepLevel, (PRThread)null);
    }

    public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, PRThread aThread)
    {
        return getAccess(aForTenant, aClassName, -1, aThread);
    }
    
    public boolean isCustomizable()
    {
        return false;
    }
    
    public boolean refresh()
    {
        return false;
    }

    public boolean reset()
    {
        return false;
    }
    
    public int getChangeCount()
    {
        return 0;
    }
}
