/*
 * Declares job scheduler operations (listing job info, tracing, starting, stopping and fixing
 * jobs, and finding eligible nodes) and pairs each with a privilege through the nested enum. The
 * enum constants carry the privilege names that a SystemOperation consumer reads. Every constant
 * here leaves the cluster privilege null, and only startJob is marked to be disabled during an
 * upgrade.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.JobInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IJobSchedulerManagementAPI {
  public static final String VERSION = "$Id:$";

  public List<JobInfo> getAllJobInfo();

  /**
   * Node-scoped trace that returns a String, beside the overload below that takes only the job
   * name and returns a ClipboardPage.
   */
  public String traceJobNow(String jobName, String nodeId);

  public ClipboardPage traceJobNow(String jobName);

  /** Returns list of nodes on which the specified job is eligible for execution. */
  public Set<String> getEligibleNodeIdsForJob(String jobName);

  public String getAnyNodeIdforJob(String jobName);

  public boolean stopJob(String jobName);

  public boolean startJob(String jobName);

  public Map<Boolean, String> fixJob(String jobName);
  
  public boolean fetchCurrentJobStatus(String jobName);

  public void populateJobInfo(ClipboardProperty jobInfoslist, List<JobInfo> jobs);

  public AlertConfig getAlertDefaultConfig(String alertType) ;
  
  /**
   * The {@link JobSchedulerMgmt} enum defines the mapping of each API call in this API to a
   * privilege name. This is needed for fine-grained access control.
   *
   */
  public enum JobSchedulerMgmt implements SystemOperation {

    manageJobs("pzJobSchedulerObserver"),
    getAllJobInfo("pzJobSchedulerObserver"),
    traceJobNow("pzJobSchedulerAdministrator"),
    getEligibleNodeIdsForJob("pzJobSchedulerAdministrator"),
    getAnyNodeIdForJob("pzJobSchedulerAdministrator"),
    stopJob("pzJobSchedulerAdministrator"),
    /**
     * Passes null explicitly so that the three-argument constructor can set the upgrade flag to
     * true.
     */
    startJob("pzJobSchedulerAdministrator", null, true),
    fixJob("pzJobSchedulerAdministrator"),
    fetchCurrentJobStatus("pzJobSchedulerObserver"),
    populateJobInfo("pzJobSchedulerObserver"),
    getAlertDefaultConfig("pzJobSchedulerObserver")
    ;

    String mPrivilegeName;
    String mClusterPrivilegeName;
    /**
     * Read by disableDuringUpgrade(); it defaults to false and is overwritten by the
     * three-argument constructor.
     */
    private boolean disabledDuringUpgrades = false;

    public static final String JOB_SCHEDULER_ADMIN_PRIVILEGE = "pzJobSchedulerAdministrator";
    public static final String JOB_SCHEDULER_OBSERVER_PRIVILEGE = "pzJobSchedulerObserver";

    /**
     * The one-argument form delegates through the two-argument form, so the cluster privilege is
     * null and the upgrade flag is false.
     */
    JobSchedulerMgmt(String privilegeName) {
      this(privilegeName, null);
    }

    JobSchedulerMgmt(String privilegeName, String clusterPrivilegeName) {
      this(privilegeName, clusterPrivilegeName, false);
    }

    /**
     * Only this constructor writes the fields; startJob is the one constant that reaches it with
     * true.
     */
    JobSchedulerMgmt(
        String privilegeName, String clusterPrivilegeName, boolean disabledDuringUpgrades) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
      this.disabledDuringUpgrades = disabledDuringUpgrades;
    }

    @Override
    public String getPrivilegeName() {
      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }

    @Override
    public boolean disableDuringUpgrade() {
      return disabledDuringUpgrades;
    }
  }
}
