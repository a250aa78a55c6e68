/*
 * Declares a single operation that lists all nodes of the cluster as a PegaManagementStringResult.
 * An enum names it and a manageClusterMembers entry, each with privilege names.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IClusterMembersManagementAPI
{

    /** Just a simple copyright and version statement */
    public final static String COPYRIGHT        = "Copyright (c) 2017  Pegasystems Inc.";
    public final static String VERSION          = ModuleVersion.register("$Id: IClusterMembersManagementAPI.java 0 2019-10-10 14:59:46Z - $");


    public static enum ClusterMembersMgmt implements SystemOperation
    {
       manageClusterMembers(ClusterMembersMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE),

       /**
        * Only this constant sets a cluster privilege. manageClusterMembers uses the one-argument
        * constructor, so its getClusterPrivilegeName returns null.
        */
       getListOfAllNodes(ClusterMembersMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE,"pzClusterObserver");

       /**
        * Declared after the constants that use it. This compiles and yields the literal because
        * the qualified reference is to a compile-time constant, inlined at each use.
        */
       private static final String SYSTEMINFO_OBSERVER_PRIVILEGE = "pzSystemInfoObserver";

       String mPrivilegeName;

       String mClusterPrivilegeName;

       private ClusterMembersMgmt(String privilegeName)
       {
           mPrivilegeName = privilegeName;
           mClusterPrivilegeName = null;
       }

       private ClusterMembersMgmt(String privilegeName, String clusterPrivilegeName)
       {
           mPrivilegeName = privilegeName;
           mClusterPrivilegeName = clusterPrivilegeName;
       }

       @Override
       public String getPrivilegeName() {
           return mPrivilegeName;
       }


       @Override
       public String getClusterPrivilegeName() {
           return mClusterPrivilegeName;
       }

   }

    /**
     * Get the list of all nodes in a cluster
     * @return node id's for each node in the cluster
     */
    public PegaManagementStringResult getListOfAllNodes();

}
