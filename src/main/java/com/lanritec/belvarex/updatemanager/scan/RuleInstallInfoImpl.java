/*
 * Stores the install result of one rule entry, adding a key and a rule set to the shared data kept
 * by EntryInstallInfoAbstract. HotFixInstallInfoImpl lists these entries by their key.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.util.Date;

public class RuleInstallInfoImpl extends EntryInstallInfoAbstract implements RuleInstallInfo
{   
    private static final long serialVersionUID = -4847100818146140941L;
    
    private static final String VERSION =
        ModuleVersion.register("$Id: RuleInstallInfoImpl.java 117260 2014-12-17 20:12:42Z DavisWalsh $");

    private final String key;
    private final String ruleSet;

    public RuleInstallInfoImpl(
	    String id,
        HotfixInstallStatus.HotFixEntryInstallStatus status,
        String key,
        String className,
        String ruleSet,
        Date updateDateTime, Date saveDateTime)
    {
        // Every rule entry passes true as the third argument to the parent; the className
        // parameter is not passed on or kept.
        super(id, status, true, updateDateTime, saveDateTime);
        
        this.key = key;
        this.ruleSet = ruleSet;
    }
    
    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getRuleSet()
    {
        return ruleSet;
    }
}
