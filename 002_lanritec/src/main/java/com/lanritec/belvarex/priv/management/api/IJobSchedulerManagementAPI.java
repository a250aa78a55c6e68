/*
 * Declares the job scheduler management calls and a nested enum that ties each operation name to
 * the privilege it needs. Callers read JobInfo lists, pick eligible nodes for a job key, and
 * start, stop or query a job, each call taking the job key as a String. Every constant is built
 * with the one-argument constructor, so its cluster privilege is always null.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.JobInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;
import java.util.Set;

public interface IJobSchedulerManagementAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  public static final String VERSION = "$Id: IJobSchedulerManagementAPI.java 0 2019-10-10 14:59:46Z - $";

  public List<JobInfo> getAllJobInfo();

  public String traceJobNow(String jobKey, String jobNodeId);

  public Set<String> getEligibleNodeIdsForJob(String jobKey);

  public String getAnyNodeIdforJob(String jobKey);

  public boolean stopJob(String jobKey);

  public boolean startJob(String jobKey);
  
  public boolean fetchCurrentJobStatus(String jobKey);
  
  /**
   * Returns nothing, so any JobInfo output has to reach the caller through the jobInfoList it
   * supplies.
   */
  public void populateJobInfo(ClipboardProperty jobProperty, List<JobInfo> jobInfoList);

  public enum JobSchedulerMgmt implements SystemOperation
  {
    /**
     * The observer privilege covers the read operations, and the administrator privilege covers
     * tracing, node lookup, start and stop.
     */
    manageJobs("pzJobSchedulerObserver"), getAllJobInfo("pzJobSchedulerObserver"), traceJobNow("pzJobSchedulerAdministrator"), 
    getEligibleNodeIdsForJob("pzJobSchedulerAdministrator"), getAnyNodeIdForJob("pzJobSchedulerAdministrator"), 
    stopJob("pzJobSchedulerAdministrator"), startJob("pzJobSchedulerAdministrator"), 
    fetchCurrentJobStatus("pzJobSchedulerObserver"),populateJobInfo("pzJobSchedulerObserver");

    String mPrivilegeName;
    String mClusterPrivilegeName;

    public static final String JOB_SCHEDULER_ADMIN_PRIVILEGE = "pzJobSchedulerAdministrator";

    public static final String JOB_SCHEDULER_OBSERVER_PRIVILEGE = "pzJobSchedulerObserver";

    /**
     * Leaves mClusterPrivilegeName null, so getClusterPrivilegeName returns null for that
     * constant.
     */
    JobSchedulerMgmt(String sPrivilegeName)
    {
      mPrivilegeName = sPrivilegeName;
      mClusterPrivilegeName = null;
    }

    JobSchedulerMgmt(String sPrivilegeName, String sClusterPrivilege)
    {
      mPrivilegeName = sPrivilegeName;
      mClusterPrivilegeName = sClusterPrivilege;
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
