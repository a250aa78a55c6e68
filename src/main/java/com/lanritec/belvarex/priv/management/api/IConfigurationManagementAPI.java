/*
 * Declares a contract for reading configuration settings, by configuration type, by tier, or as
 * JSON for a node, and for reading prconfig file bytes. Results come back as clipboard pages or as
 * byte or string result wrappers. The nested enum names each configuration operation and the
 * privilege names a caller needs to run it.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IConfigurationManagementAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    /**
     * The constant holds whatever ModuleVersion.register returns for the id string, computed once
     * when the interface is initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IConfigurationManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public ClipboardPage getConfigurationSettings(String configType);
    
    public ClipboardPage getConfigurationSettingsForTier(String tierName);
    
    public PegaManagementBytesResult getPRConfigFile(String confFile);
    
    public PegaManagementBytesResult getPRConfigFileForTier(String tierName);
    
    /**
     * This is the only method keyed by node identifier and API version rather than by type, file
     * or tier.
     */
    public PegaManagementStringResult getConfigurationSettingsInJSON(String nodeId, String apiVersion);

    /**
     * Every constant except getPRConfigFile also carries a cluster privilege. getPRConfigFile gets
     * null from getClusterPrivilegeName.
     */
    public enum ConfigurationMgmt implements SystemOperation
    {
        /**
         * Arguments are the privilege name first and the cluster privilege name second.
         */
        manageConfigurations("pzSysConfObserver", "pzClusterObserver"), 
        getConfigurationSettings("pzSysConfObserver", "pzClusterObserver"),
        getConfigurationSettingsInJSON("pzSysConfObserver", "pzClusterObserver"),
        getPRConfigFile("pzSysConfObserver");

        /**
         * Set once by whichever constructor the constant uses.
         */
        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        /**
         * The administrator privilege here is not assigned to any constant below; all operations
         * need only the observer privilege.
         */
        private static final String SYSCONF_ADMIN_PRIVILEGE = "pzSysConfAdministrator";
        private static final String SYSCONF_OBSERVER_PRIVILEGE = "pzSysConfObserver";

        /**
         * Used only by getPRConfigFile, leaving its cluster privilege null.
         */
        ConfigurationMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }
        
        ConfigurationMgmt(String sPrivilegeName, String sClusterPrivilege) {
            mPrivilegeName = sPrivilegeName ;
            mClusterPrivilegeName = sClusterPrivilege ; 
        }

        /**
         * Returns the first constructor argument, which is the same observer name for every
         * constant.
         */
        public String getPrivilegeName()
        {
            return mPrivilegeName;
        }
        
        /**
         * Null for getPRConfigFile, which uses the one-argument constructor.
         */
        public String getClusterPrivilegeName()
        {
            return mClusterPrivilegeName;
        }
    }
            
}
