/*
 * Single access point that hands out the job scheduler's collaborators: the life-cycle manager, a
 * pulse listener, the operation service, the job information provider and the alert service.
 */
package com.lanritec.platform.executor.jobscheduler;

import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;

public abstract interface JobSchedulerManager
{
  static final String VERSION = "$Id:$";
  
  JobSchedulerLifeCycleManager getJobSchedulerLifeCycleManager();
  
  PulseListener getPulseEventDispatcherService();
  
  JobSchedulerOperationService getJobSchedulerOperationService();
  
  JobInformationProvider getJobInformationProvider();
  
  JobSchedulerAlertService getJobSchedulerAlertService();
}
