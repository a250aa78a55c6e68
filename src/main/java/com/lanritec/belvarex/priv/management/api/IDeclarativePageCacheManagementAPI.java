/*
 * Declares the declarative page cache management calls and the enum that names the privilege for
 * each. Every interface method has a same-named enum constant: read calls need the cache observer
 * privilege and clear calls need the cache administrator privilege. Node-scoped calls take a
 * nodeID. Only clearCacheOnAllNodes and clearPageOnAllNodes, which take no node, add the cluster
 * administrator privilege. All results come back as string results.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IDeclarativePageCacheManagementAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IDeclarativePageCacheManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public PegaManagementStringResult getSummaryOfDeclarativePageCache(String nodeID);
    
    public PegaManagementStringResult getNodePages(String nodeID);
    
    public PegaManagementStringResult clearCache(String nodeID);
    
    public PegaManagementStringResult clearCacheOnAllNodes();
    
    /**
     * Targets one cached page by pageKey on one node; clearPageOnAllNodes takes the same key
     * without a node.
     */
    public PegaManagementStringResult clearPage(String nodeID, String pageKey);
    
    public PegaManagementStringResult clearPageOnAllNodes(String pageKey);
    
    public PegaManagementStringResult getPageDefinitions(String nodeID);
    
    public PegaManagementStringResult getRulesetListHashAssociations(String nodeID);
    
    /**
     * Both detail lookups take the node and the page key, unlike getNodePages and
     * getPageDefinitions, which take only the node.
     */
    public PegaManagementStringResult getNodePageDetails(String nodeID, String pageKey);
    
    public PegaManagementStringResult getPageDefinitionDetails(String nodeID, String pageKey);
    
    /*
     * These are the actions for which we will block based on Java system operation privileges
     */
    public enum DeclarativePageCacheMgmt implements SystemOperation
    {
        clearCache("pzCacheAdministrator"),
        clearCacheOnAllNodes("pzCacheAdministrator", "pzClusterAdministrator"), 
        clearPage("pzCacheAdministrator"),
        clearPageOnAllNodes("pzCacheAdministrator", "pzClusterAdministrator"),
        getNodePageDetails("pzCacheObserver"),
        getNodePages("pzCacheObserver"),
        getPageDefinitionDetails("pzCacheObserver"),
        getPageDefinitions("pzCacheObserver"),
        getRulesetListHashAssociations("pzCacheObserver"),
        getSummaryOfDeclarativePageCache("pzCacheObserver");        

        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String DECLARATIVE_PAGE_CACHE_ADMIN_PRIVILEGE = "pzCacheAdministrator";
        private static final String DECLARATIVE_PAGE_CACHE_OBSERVER_PRIVILEGE = "pzCacheObserver";

        /**
         * Leaves the cluster privilege null for the eight node-scoped constants.
         */
        DeclarativePageCacheMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }
        
        /**
         * Used only by the two OnAllNodes constants.
         */
        DeclarativePageCacheMgmt(String sPrivilegeName,String sClusterPrivilege) {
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
