/*
 * Holds the job store and scheduled service used by the scheduler and hands them out only until
 * shutDown is called. After that, both getters throw SchedulerShutdownException. shutDown runs
 * three tasks in a fixed order: it clears the job store, then shuts down the scheduled service
 * with the caller's wait flag, then cleans up the jobs scheduled on the local cluster node. Only
 * the first shutDown call runs these tasks.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerShutdownException;
import com.lanritec.platform.executor.jobscheduler.util.CleanupClusterLevelSchedulers;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilitiesImpl;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.Collection;
import java.util.function.Consumer;

import javax.inject.Inject;

public class SchedulerResourcesAdapter
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  private static final String SCHEDULEDSERVICE_NULLVALUE_ERROR_MSG = " ScheduledService instance with a null value is not allowed!";

  /**
   * Interface providing {@link JobStore}
   */
  private final JobStore jobStore;
  /**
   * Interface providing {@link ScheduledService}
   */
  private final ScheduledService scheduledService;

  private volatile boolean shutdown;

  /**
   * set of tasks to be run at the time of shut down
   */
  private final Collection<Consumer<Boolean>> shutdownTasks;

  public SchedulerResourcesAdapter( final ScheduledService scheduledService, final Cluster cluster, final ServiceDiscovery serviceDiscovery, final DistributedMapController distributedMapController )
  {
    // Builds an InMemoryJobStore and a ClusterUtilitiesImpl from the same cluster, service
    // discovery and map controller, then delegates to the injected constructor.
    this( scheduledService, cluster, createJobStore( cluster, serviceDiscovery, distributedMapController ), new ClusterUtilitiesImpl( cluster,serviceDiscovery, distributedMapController, null  ) );
  }

  /**
   * constructor providing {@link ScheduledService}, cluster, {@link JobStore} and cluster utilities.
   *
   * @param scheduledService {@link ScheduledService}
   * @param jobStore {@link JobStore}
   */

  @Inject
  public SchedulerResourcesAdapter( final ScheduledService scheduledService, final Cluster cluster, final JobStore jobStore, final ClusterUtilities clusterUti )
  {
    super();
    // Only scheduledService is checked here; a null value fails with a NullPointerException
    // carrying the message before any field is set.
    Preconditions.checkNotNull( scheduledService, SCHEDULEDSERVICE_NULLVALUE_ERROR_MSG );
    this.jobStore = jobStore;
    this.scheduledService = scheduledService;
    // ImmutableList keeps the tasks in this order for closeAllResources. Each task receives the
    // wait flag, but only scheduledService::shutdown uses it.
    shutdownTasks = ImmutableList.of( ( Consumer<Boolean> ) ( ignored ) -> jobStore.clearAll(),
                                      ( Consumer<Boolean> ) scheduledService::shutdown,
                                      ( Consumer<Boolean> ) ( ignored ) -> {
                                         // The local member is looked up when the task runs at
                                         // shutdown, not when the adapter is built.
                                         final ClusterMember thisNode = cluster.getClusterManager().getLocalMember();
                                        // run clean up of those jobs that were scheduled on current node
                                        new CleanupClusterLevelSchedulers( clusterUti ) .onMemberDisconnect( thisNode );
                                      }  );
  }

  /**
   * Getting {@link JobStore}
   *
   * @return JobStore
   */
  public JobStore getJobStore()
  {
    validateState();
    return this.jobStore;
  }

  /**
   * Getting {@link ScheduledService}
   *
   * @return ScheduledService
   */
  public ScheduledService getScheduledService()
  {
    validateState();
    return this.scheduledService;
  }

  public void shutDown( boolean waitForJobsCompletion )
  {
    // A repeated call returns at once, so the tasks run only on the first call.
    if ( this.shutdown == true )
    {
      return;
    }
    // The flag is set before the tasks run, so the getters already throw while resources are being
    // closed. If a task throws, the flag stays true and a later shutDown does not retry.
    this.shutdown = true;
    closeAllResources( waitForJobsCompletion );
  }

  public boolean isShutdown()
  {
    return this.shutdown;
  }

  private static JobStore createJobStore( Cluster prCluster, final ServiceDiscovery serviceDiscovery, DistributedMapController distributedMapController )
  {
    return new InMemoryJobStore(prCluster, serviceDiscovery, distributedMapController );
  }

  private void closeAllResources( boolean waitForJobsCompletion )
  {
    // The tasks run one after another; an exception from one propagates out of forEach and skips
    // the tasks after it.
    shutdownTasks.forEach( ( task ) -> task.accept( waitForJobsCompletion ) );
  }

  private void validateState()
  {
    // This check backs both getters.
    if ( isShutdown() )
    {
      throw new SchedulerShutdownException();
    }
  }
}
