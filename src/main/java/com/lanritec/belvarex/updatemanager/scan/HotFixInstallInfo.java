package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.util.List;

/**
 * Read-only view of one hotfix and its scanned entries. IHotFixInstallInfo adds the mutators.
 */
public interface HotFixInstallInfo {

    public static final String VERSION =
        ModuleVersion.register("$Id: HotFixInstallInfo.java 117260 2014-12-17 20:12:42Z DavisWalsh $");

    /**
     * Get identifier for this hotfix
     * @return Hotfix identifier
     */
    public String getID();

    /**
     * Get the installation status for this hotfix
     * @return Installation status
     */
    public HotfixInstallStatus.HotFixInstallStatus getStatus();

    /**
     * Get the code changes included in this hotfix
     * @return List of code changes
     */
    public List<CodeInstallInfo> getCodeChanges();
    /**
     * Rule, schema and data changes share one entry type, RuleInstallInfo, and are kept only in
     * separate lists.
     */
    public List<RuleInstallInfo> getRuleChanges();
    public List<RuleInstallInfo> getSchemaChanges();
    public List<RuleInstallInfo> getDataNRRChanges();

    public String getDescription();

    /**
     * Is this hotfix marked critical?
     * @return true if hotfix marked critical
     */
    public boolean isCritical();
    
    /**
     * Get name for hotfix scope
     * @return Product (or group) name
     */
    public String getProductName();
    /**
     * Get version for hotfix scope
     * @return Product (or group) version
     */
    public String getProductVersion();
    
   /**
    * Whether the hotfix is implemented by FNIBUM
    * @return True if it is implemented by FNIBUM
    */
    public boolean isFNIBUM();
}
