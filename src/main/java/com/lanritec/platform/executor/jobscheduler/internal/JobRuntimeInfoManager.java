/*
 * A static facade over one DistributedMap named DEFAULT that holds JobRunTime records. A record is
 * stored either under a key built from the job name alone or under one built from the job name and
 * a node id, and these are separate entries. Every method fetches the map through the controller,
 * so setDistributedMapController must be called before any of them. The lock methods work on the
 * same keys as the get and set methods with the same arguments.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

public class JobRuntimeInfoManager {

    private  static final String VERSION =ModuleVersion.register("$Id:$");

    private static Cluster cluster;
    /**
     * Set only through the static setters and shared by every caller in the JVM.
     */
    private static DistributedMapController distributedMapController;


    public static final String DEFAULT="default";


    /**
     * Throwing here stops instances from being made, even through reflection.
     */
    private JobRuntimeInfoManager() {
        throw new IllegalStateException("JobRuntimeInfoManager is a utility class");
    }

    /**
     * Uses the node-scoped key and returns null both when the map is unavailable and when no
     * record exists.
     */
    public static JobRunTime getJobRuntimeInfo(String jobName, String nodeId)
    {
        DistributedMap<String,JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        if(jobsInfoMap == null)
        {
            return null;
        }
        return jobsInfoMap.get(generateKey(jobName, nodeId));
    }

    /**
     * Uses the key without a node id, so it never sees a record stored by the two-argument setter.
     */
    public static JobRunTime getJobRuntimeInfo(String jobName)
    {
        DistributedMap<String,JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        if(jobsInfoMap == null)
        {
            return null;
        }

        return jobsInfoMap.get(generateKey(jobName));

    }
     /**
      * Removes only the entry without a node id; records stored per node remain.
      */
     public static void removeJobRuntimeInfo(String jobName)
    {
         DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
         if(jobsInfoMap != null) {
             jobsInfoMap.remove(generateKey(jobName));
         }

    }

    /**
     * Replaces any record for the same job and node. jobRuntimeInfo must not be null, because its
     * job id forms the key.
     */
    public static void setJobRuntimeInfo(JobRunTime jobRuntimeInfo, String nodeId)
    {
        DistributedMap<String,JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        if(jobsInfoMap != null)
        {
            jobsInfoMap.put(generateKey(jobRuntimeInfo.getJobId(), nodeId), jobRuntimeInfo);
        }

    }

    public static void setJobRuntimeInfo(JobRunTime jobRuntimeInfo) {

        DistributedMap<String,JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        if(jobsInfoMap != null)
        {
            jobsInfoMap.put(generateKey(jobRuntimeInfo.getJobId()), jobRuntimeInfo);
        }
    }

    /**
     * Asks the controller on every call instead of caching the map. If the controller was never
     * set, this throws NullPointerException.
     */
    private static DistributedMap<String,JobRunTime> getDistributedMapForJobRuntimeInfo() {
        return distributedMapController.getOrCreateDistributedMap(DEFAULT, JobRunTime.class, -1 );
    }


    @VisibleForTesting
    static String generateKey(String jobName, String nodeId) {
        return StringUtils.toUpperCase(null, jobName + ":" + nodeId );
    }

    @VisibleForTesting
    static String generateKey(String jobName) {
        return StringUtils.toUpperCase(null,  jobName );
    }

    /**
     * Unlike get and set, this does not check for a null map. A true result must be paired with
     * releaseLockOnJobRuntimeInfo using the same job name and node id.
     */
    public static boolean acquireLockOnJobRuntimeInfo(String jobName, String nodeId) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        return jobsInfoMap.tryLock(generateKey(jobName, nodeId));
    }

    public static void releaseLockOnJobRuntimeInfo(String jobName, String nodeId) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        jobsInfoMap.unlock(generateKey(jobName, nodeId));
    }

    /**
     * Locks the entry without a node id, which is a different key from any node-scoped lock on the
     * same job.
     */
    public static boolean acquireLockOnJobRuntimeInfo(String jobName) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        return jobsInfoMap.tryLock(generateKey(jobName));
    }

    public static void releaseLockOnJobRuntimeInfo(String jobName) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMapForJobRuntimeInfo();
        jobsInfoMap.unlock(generateKey(jobName));
    }

    public static void setCluster(Cluster cluster) {
        JobRuntimeInfoManager.cluster = cluster;
    }

    public static void setDistributedMapController(DistributedMapController distributedMapController) {
        JobRuntimeInfoManager.distributedMapController = distributedMapController;
    }
}
