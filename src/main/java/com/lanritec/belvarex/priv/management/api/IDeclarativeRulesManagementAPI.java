/*
 * Declares declarative rules cache calls for summary, listing, clearing and drill-down detail, and
 * the enum that holds the privilege for each operation name. Detail calls narrow by ruleset name
 * and version, then by class name; getRuleDetail takes the ruleset and class but no version. Every
 * constant needs a cache privilege, and only clearOnAllNodes adds the cluster administrator
 * privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IDeclarativeRulesManagementAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IDeclarativeRulesManagementAPI.java 0 2019-10-10 14:59:46Z - $");    
    
    public PegaManagementStringResult getSummary(String nodeID);
    
    /**
     * Takes a search string instead of a node ID, unlike getSummary and clear.
     */
    public PegaManagementStringResult listCaches(String searchString);
    
    public PegaManagementStringResult clear(String nodeID);
    
    /**
     * Takes no node ID, matching the constant that carries the cluster administrator privilege.
     */
    public PegaManagementStringResult clearOnAllNodes();
    
    public PegaManagementStringResult getRulesetCacheDetail(String rulesetName, String rulesetVersion);
    
    public PegaManagementStringResult getClassCacheDetail(String rulesetName, String rulesetVersion, String className);
    
    public PegaManagementStringResult getRuleDetail(String rulesetName, String className);
    
    public enum DeclarativeRulesMgmt implements SystemOperation
    {
        manageDeclarativeRules("pzCacheObserver"), 
        getSummary("pzCacheObserver"),
        listCaches("pzCacheObserver"),
        getDeclarativeNetWorkClearJobInfo("pzCacheObserver"),
        /**
         * Clearing needs the administrator privilege; every other constant needs only the observer
         * privilege.
         */
        clear("pzCacheAdministrator"), 
        clearOnAllNodes("pzCacheAdministrator", "pzClusterAdministrator"),
        getClassCacheDetail("pzCacheObserver"),
        getRuleDetail("pzCacheObserver"),
        getRulesetCacheDetail("pzCacheObserver");  

        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String RULES_ADMIN_PRIVILEGE = "pzCacheAdministrator";
        private static final String RULES_OBSERVER_PRIVILEGE = "pzCacheObserver";

        /**
         * Gives a null cluster privilege, as for every constant except clearOnAllNodes.
         */
        DeclarativeRulesMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }
        
        DeclarativeRulesMgmt(String sPrivilegeName, String sClusterPrivilege) {
            mPrivilegeName = sPrivilegeName ;
            mClusterPrivilegeName = sClusterPrivilege ; 
        }

        public String getPrivilegeName()
        {
            return mPrivilegeName;
        }
        
        public String getClusterPrivilegeName()
        {
            return mClusterPrivilegeName;
        }
    }       
}
