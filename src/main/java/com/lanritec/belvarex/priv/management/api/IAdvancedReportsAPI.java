package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * Interface for following advanced reports
 * 1. MRU Report
 * 2. property Usage Report
 * 3. Conclusion Cache Report
 * 4. Database Reports
 */
public interface IAdvancedReportsAPI
{

    /** Just a simple copyright and version statement */
    public final static String COPYRIGHT        = "Copyright (c) 2018  Pegasystems Inc.";
    public final static String VERSION          = "$Id: IAdvancedReportsAPI.java 0 2019-10-10 14:59:46Z - $";

    /**
     * Enumeration of the different permissions which are
     * used to check the permissions during the System and Reports management invocations
     */
    public static enum AdvancedReportsMgmt implements SystemOperation
    {
        /**
         * Every operation here needs only the single observer privilege. None sets a cluster
         * privilege, so getClusterPrivilegeName returns null for all of them.
         */
        manageAdvancedReports (AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),

        downloadMRUReport (AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),
        downloadPropertyReferenceReport (AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),
        downloadConclusionCacheReport (AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),
        downloadDatabaseReport(AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),
        downloadTableReport(AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE),
        downloadClassReport(AdvancedReportsMgmt.ADVANCED_REPORTS_OBSERVER_PRIVILEGE);

        String mPrivilegeName;

        String mClusterPrivilegeName;

        /**
         * A static field in an enum cannot be read by its simple name from a constructor argument,
         * but it can be used qualified with the type name in the constant list, as done above.
         */
        private static final String ADVANCED_REPORTS_OBSERVER_PRIVILEGE = "pzReportObserver";

        /**
         * A one-argument constant has no cluster-wide privilege, so its cluster privilege is null.
         */
        private AdvancedReportsMgmt(String privilegeName)
        {
            mPrivilegeName = privilegeName;
            mClusterPrivilegeName = null;
        }

        /**
         * This two-argument form is unused by the constants above, but it is kept so that a
         * cluster privilege can be added to a constant later.
         */
        private AdvancedReportsMgmt(String permission, String clusterPermission)
        {
            mPrivilegeName = permission;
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

    };

    /**
     * Downloads MRU report from the specified node as bytes
     * @param nodeId, the node id
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadMRUReport(String nodeId);

    /**
     * Download Property Reference report from the specified node as bytes
     * @param nodeId, the node id
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadPropertyReferenceReport(String nodeId);

    /**
     * Downloads Conclusion Cache Report from the specified node and ruleset version as bytes
     * @param nodeId, the nodeId
     * @param ruleset, the ruleset
     * @param versionId, the version
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadConclusionCacheReport(String nodeId, String ruleset, String versionId);

    /**
     * Downloads the database report as bytes
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadDatabaseReport();

    /**
     * Downloads Database Table Report from the specified node,database and table as bytes
     * @param nodeId, the nodeId
     * @param databaseName, the databaseName
     * @param tableName, the tableName
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadTableReport(String nodeId, String databaseName, String tableName);

    /**
     * Downloads Database Class Report for the specified class as bytes
     * @param classname, the name of class
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult downloadClassReport(String classname);
}
