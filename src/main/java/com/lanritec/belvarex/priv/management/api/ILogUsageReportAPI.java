/*
 * Declares one call that downloads a log usage report as bytes for a node and a start and end time
 * given as Strings, plus the enum of privileges that guards it. Both constants need the log usage
 * report observer privilege, and only downloadLogUsageReport also names the cluster observer
 * privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface ILogUsageReportAPI
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ILogUsageReportAPI.java 0 2019-10-10 14:59:46Z - $");
    
    /**
     * The time bounds are plain Strings, so this signature checks neither their format nor that
     * start comes before end.
     */
    public PegaManagementBytesResult downloadLogUsageReport(String nodeId, String startDateTime, String endDateTime);
    
    public enum LogUsageReportMgmt implements SystemOperation
    {
        manageLogUsageReport("pzLogUsageReportObserver"),
        downloadLogUsageReport("pzLogUsageReportObserver", "pzClusterObserver");
        
        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String LOG_USAGE_REPORT_ADMIN_PRIVILEGE = "pzLogUsageReportObserver";

        /**
         * Used by manageLogUsageReport, which leaves its cluster privilege null.
         */
        LogUsageReportMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }

        LogUsageReportMgmt(String sPrivilegeName, String sClusterPrivilege) {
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
