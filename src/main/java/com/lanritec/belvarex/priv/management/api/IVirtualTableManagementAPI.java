/*
 * Declares rule operations for virtual tables, each paired with the privileges it needs. The
 * VTableMgmt constants share their names with the three interface methods and carry, through
 * SystemOperation, a privilege name and a cluster privilege name. getRuleDetail needs only the
 * observer privilege and has no cluster privilege, while reassembleRule and reloadRule need the
 * cache administrator privilege plus the cluster administrator privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IVirtualTableManagementAPI
{

    public static final String COPYRIGHT = "Copyright (c) 217  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: IVirtualTableManagementAPI.java 0 2019-10-10 14:59:46Z - $");

    public enum VTableMgmt implements SystemOperation
    {
        getRuleDetail("pzCacheObserver"),
        reassembleRule("pzCacheAdministrator", "pzClusterAdministrator"),
        reloadRule("pzCacheAdministrator", "pzClusterAdministrator");

        String mPrivilegeName;
        String mClusterPrivilegeName;

        private final static String CACHE_ADMIN_PRIVILEGE = "pzCacheAdministrator";
        private final static String CACHE_OBSERVER_PRIVILEGE = "pzCacheObserver";
        /**
         * In this single-privilege form the cluster privilege is left null, and
         * getClusterPrivilegeName then returns that null.
         */
        VTableMgmt(String inPrivilege)
        {
            mPrivilegeName = inPrivilege;
            mClusterPrivilegeName = null;
        }

        VTableMgmt(String inPrivilege, String inClusterPrivilege)
        {
            mPrivilegeName = inPrivilege;
            mClusterPrivilegeName = inClusterPrivilege;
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
     * Unlike reloadRule and reassembleRule, this takes a node id and the rule's class and instance
     * id rather than a simple class name and a rule name.
     */
    public PegaManagementStringResult getRuleDetail(String aNodeId,
        String aPxObjClass,
        String aPxInsId);

    public PegaManagementStringResult reloadRule(String simpleClassName, String ruleName);

    public PegaManagementStringResult reassembleRule(String simpleClassName, String ruleName);

}
