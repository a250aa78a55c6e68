/*
 * Declares two operations and an enum that pairs them with privilege names. One clears a named
 * cache on the current node and the other clears caches on all cluster nodes; each returns a
 * PegaManagementStringResult.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IAppCentricCacheManagementAPI
{

    /** Just a simple copyright and version statement */
    public final static String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
    public final static String VERSION = ModuleVersion.register("$Id: IAppCentricCacheManagementAPI.java 0 2019-10-10 14:59:46Z - $");

    /**
     * All three constants use CACHE_ADMIN_PRIVILEGE, and only clearCacheOnAllNodes also sets a
     * cluster privilege, so getClusterPrivilegeName returns null for the other two.
     * manageAppCentricCache has no method of that name in this interface.
     */
    public static enum AppCentricCacheMgmt implements SystemOperation
    {
           manageAppCentricCache(AppCentricCacheMgmt.CACHE_ADMIN_PRIVILEGE),

           clearCache(AppCentricCacheMgmt.CACHE_ADMIN_PRIVILEGE),

           clearCacheOnAllNodes(AppCentricCacheMgmt.CACHE_ADMIN_PRIVILEGE,"pzClusterAdministrator");


        String mPrivilegeName;

        String mClusterPrivilegeName;

        /**
         * This is a private compile-time constant, so the enum constants above can name it through
         * the qualified form before its declaration and receive the inlined value.
         */
        private static final String CACHE_ADMIN_PRIVILEGE = "pzCacheAdministrator";

        private AppCentricCacheMgmt(String permission)
        {
            mPrivilegeName = permission;
            mClusterPrivilegeName = null;
        }

        private AppCentricCacheMgmt(String privilegeName, String clusterPermission)
        {
            mPrivilegeName = privilegeName;
            mClusterPrivilegeName = clusterPermission;
        }

        @Override
        public String getPrivilegeName()
        {
            return mPrivilegeName;
        }

        @Override
        public String getClusterPrivilegeName()
        {
            return mClusterPrivilegeName;
        }

    }

    /**
     * Clears specified cache on current node
     * @param cacheName, the cacheName
     * @return {@link PegaManagementStringResult}
     */
    public PegaManagementStringResult clearCache(String cacheName);

    /**
     * Clears caches on all the nodes in a cluster
     * @return {@link PegaManagementStringResult}
     */
    public PegaManagementStringResult clearCacheOnAllNodes();

}
