package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.JobInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface provides various options to manage job scheduler jobs.
 */
public interface IJobSchedulerManagementAPI {


	/**
	 * Unlike the agent and cluster interfaces, this VERSION is a plain literal and is not passed
	 * to ModuleVersion.register.
	 */
	String VERSION = "$Id:$";
	
	/**
	 * Gets all the job info for those jobs that are eligible to run on any node in the cluster.
     * OOTBXML Requires privilege: pzJobSchedulerObserver
     * @return the all job info defined in the cluster
     */
	List<JobInfo> getAllJobInfo();
	
	
	/**
	 * trace job immediately.
     * OOTBXML Requires privilege: pzJobSchedulerAdministrator
	 *
	 * @param jobName The job name which needs to be traced
	 * @param nodeId node which has the job running
	 * @return the trace result
	 */
	String traceJobNow(String jobName, String nodeId);
	
	/**
	 * trace job immediately.
     * OOTBXML Requires privilege: pzJobSchedulerAdministrator
	 *
	 * @param jobName The job name which needs to be traced
	 * @return the trace result page
	 */
	ClipboardPage traceJobNow(String jobName);
	
	
	/**
	 * Gets the ids of the nodes eligible for executing the 
	 * system job.
     * OOTBXML Requires priviledge: pzJobSchedulerAdministrator
	 * @param jobName get nodeIds eligible for a job
	 * @return set of nodeIds eligible for a job
	 */
	Set<String> getEligibleNodeIdsForJob(String jobName);

	/**
	 * Gets the id of any node eligible for executing the 
	 * system job.
	 *
	 * @param jobName get nodeIds eligible for a job
	 * @return nodeId eligible for a job
	 */
	String getAnyNodeIdforJob(String jobName);
	
	/**
	 * This API can be invoked from an OOTBXML activity and requires
	 * Performer to have pzJobSchedulerAdministrator Privileges
	 * @param jobName the job name
	 * @return the result of the operation
	 */	
	boolean stopJob(String jobName);

	/**
	 * This API can be invoked from an OOTBXML activity and requires
	 * Performer to have pzJobSchedulerAdministrator Privileges
	 * @param jobName the job name
	 * @return the result of the operation
	 */	
	boolean startJob(String jobName);

	

    /**
     * Fix job.
     *
     * @param jobName the job name
     * @return the map
     */
    Map<Boolean, String> fixJob(String jobName);

	/**
	 * This API fetches the current job status.
	 *
	 * @param jobName the job name
	 * @return the current job status
	 */
	boolean fetchCurrentJobStatus(String jobName);


	/**
	 * Populate jobinfo.
	 *
	 * @param source the source
	 * @param jobsInfo the jobs info
	 */
	void populateJobInfo(ClipboardProperty source,  List<JobInfo> jobsInfo);
	
	/**
	 * Gets the alert default config.
	 *
	 * @param jobName the job name for which the default config needs to be fetched
	 * @return the alert default config
	 */
	AlertConfig getAlertDefaultConfig(String jobName);

	/**
	 * The enum JobSchedulerMgmt.
	 */
	public static enum JobSchedulerMgmt implements SystemOperation{

		
		/**
		 * manage jobscheduler.
		 * Operations available: View consolidated information about all the job schedules
		 */
		manageJobs("pzJobSchedulerObserver"),

		/**
		 * get all job infos for the cluster
		 */
		getAllJobInfo("pzJobSchedulerObserver"),
		
		/**
		 * trace a job on the current node.
		 * Operations : Trace a selected job on the selected node
		 */
		traceJobNow("pzJobSchedulerAdministrator"),
		
		/**
		 * Gets all eligible node ids for a job.
		 */
		getEligibleNodeIdsForJob("pzJobSchedulerAdministrator"),
		
		/**
		 * Gets any node id for a job.
		 */
		getAnyNodeIdForJob("pzJobSchedulerAdministrator"),

		/**
		 * Stop a job.
		 * Operations : Stop a currently running job and mark the job as stopped
		 */
		stopJob("pzJobSchedulerAdministrator"),
		
		/**
		 * Start a job.
		 * Operations : Start a job if not currently running and set 
		 * and mark the job as running.
		 */
		startJob("pzJobSchedulerAdministrator", null, true),
		
		/**
		 * Fix the errors related to a job.
		 * Operations : Fix the errors related to a job.
		 */
		fixJob("pzJobSchedulerAdministrator"),
		
		/**
		 * Fetch the latest job status.
		 */
		fetchCurrentJobStatus("pzJobSchedulerObserver"),

		/**
		 * Populate the job info.
		 */
		populateJobInfo("pzJobSchedulerObserver"),
		
		/**
		 * Get the Alerts default config.
		 */
		getAlertDefaultConfig("pzJobSchedulerObserver");
		
		/**
         * Instantiates a new operation.
         *
         * @param privilegeName the privilege name
         */
        private JobSchedulerMgmt(String privilegeName) {
                // Delegates to the three-argument constructor, so every field is assigned in one
                // place and the cluster privilege defaults to null.
                this(privilegeName, null);
        }
        
        /**
         * Instantiates a new operation.
         *
         * @param privilegeName the privilege name
         * @param clusterPrivilegeName the cluster privilege name
         */
        private JobSchedulerMgmt(String privilegeName, String clusterPrivilegeName) {
                // The upgrade flag defaults to false; only startJob opts in through the full
                // constructor.
                this(privilegeName, clusterPrivilegeName, false);
        }
        
        /**
         * Instantiates a new operation.
         *
         * @param privilegeName the privilege name
         * @param clusterPrivilegeName the cluster privilege name
         * @param disabledDuringUpgrades if true, operation is disabled during upgrades
         */
        private JobSchedulerMgmt(String privilegeName, String clusterPrivilegeName, boolean disabledDuringUpgrades) {
        	// The fields are declared below the constructors, which Java allows inside an enum
        	// body; the assignments here replace the field initialiser of false.
        	this.mPrivilegeName = privilegeName;
        	this.mClusterPrivilegeName = clusterPrivilegeName;
        	this.disabledDuringUpgrades = disabledDuringUpgrades;
        }
        
        /**
         * Name of the privilege to access operation on the current node
         */
        String mPrivilegeName;

        /**
         * Name of the privilege to access operation on peer nodes
         */
        String mClusterPrivilegeName;
        
        /**
		 * if true, operation should be disabled during Upgrades on current node
		 */
        private boolean disabledDuringUpgrades = false;

        /** Penultimate names of the administrator privilege to the JobScheduler management operations */
        public static final String JOB_SCHEDULER_ADMIN_PRIVILEGE = "pzJobSchedulerAdministrator";

        /** Penultimate names of the observer privilege to the JobScheduler management operations */
        public static final String JOB_SCHEDULER_OBSERVER_PRIVILEGE = "pzJobSchedulerObserver";
        
        /**
         * The privilege name is fixed per constant when the enum is initialised.
         */
        @Override
		public String getPrivilegeName(){
        	return mPrivilegeName;
        }
        
        /**
         * Always null in this enum, because no constant supplies a cluster privilege name.
         */
        @Override
		public String getClusterPrivilegeName() {

			return mClusterPrivilegeName;
		}

        /**
         * True only for startJob, so starting a job is the only job operation blocked during
         * upgrades.
         */
        @Override
		public boolean disableDuringUpgrade() {

			return disabledDuringUpgrades;
		}
	};
}
