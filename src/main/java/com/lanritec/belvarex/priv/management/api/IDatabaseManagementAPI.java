/*
 * Declares the database management summary calls, each in a form that takes a nodeId and in a form
 * without parameters, with an enum that maps operation names to privileges. The enum lists
 * separate _Cluster constants for the two summaries. Only those constants carry a cluster
 * privilege; the plain constants get null from the one-argument constructor.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IDatabaseManagementAPI
{
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IDatabaseManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public PegaManagementStringResult getSummaryOfDatabaseManagement(String nodeId);  
    
    public PegaManagementStringResult getSummaryOfDatabaseManagement();
    
    public PegaManagementStringResult getSummaryOfDatabaseConfigs(String nodeId);
    
    public PegaManagementStringResult getSummaryOfDatabaseConfigs();
    
    public enum DatabaseMgmt implements SystemOperation
    {
        manageDatabases("pzDatabaseObserver"),
        getSummaryOfDatabaseManagement("pzDatabaseObserver"), 
        /**
         * Needs the same database observer privilege as the plain constant, and adds the cluster
         * administrator privilege for the cluster-wide variant.
         */
        getSummaryOfDatabaseManagement_Cluster("pzDatabaseObserver", "pzClusterAdministrator"), 
        getSummaryOfDatabaseConfigs("pzDatabaseObserver"), 
        getSummaryOfDatabaseConfigs_Cluster("pzDatabaseObserver", "pzClusterAdministrator");

        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String DB_ADIM_PRIVILEGE = "pzDatabaseAdministrator";
        private static final String DB_OBSERVER_PRIVILEGE = "pzDatabaseObserver";

        /**
         * Gives a null cluster privilege; manageDatabases and the two node-scoped summary
         * constants use it.
         */
        DatabaseMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }
        
        DatabaseMgmt(String sPrivilegeName, String sClusterPrivilege) {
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
