/*
 * Adds to the read-only HotFixInstallInfo view the methods a scan uses to fill in a hotfix result:
 * adding code, rule, schema and data NRR entries, and setting criticality, product name and
 * version, and the FNIBUM flag.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;

public interface IHotFixInstallInfo extends HotFixInstallInfo
{
    public static final String VERSION =
        ModuleVersion.register("$Id: IHotFixInstallInfo.java 117260 2014-12-17 20:12:42Z DavisWalsh $");
    
    public void addCodeChange(CodeInstallInfo codeChange);
    public void addRuleChange(RuleInstallInfo ruleChange);
    public void addSchemaChange(RuleInstallInfo schemaChange);
    public void addDataNRRChange(RuleInstallInfo dataNRRChange);
    public void setCriticality(int value);
    public void setProductName(String name);
    public void setProductVersion(String version);
    /**
     * With no argument, this can only set the flag, never clear it.
     */
    public void setIsFNIBUM();
}
