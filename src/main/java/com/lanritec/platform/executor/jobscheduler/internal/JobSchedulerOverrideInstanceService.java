package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.executor.jobscheduler.JobState;

import java.util.Map;

/**
 * Service to persist or read the Overriden status of Scheduler Jobs
 * 
 * 
 */
public interface JobSchedulerOverrideInstanceService {

  /**
   * Read the {@link JobState} for the given name
   * 
   * @param name - Name of the Job
   * @return Optional<JobState>
   * 
   * @throws DatabaseException
   */
  Optional<JobState> findOverrideInstance(String name) throws DatabaseException;

  /**
   * Save the pxIsEnabled status against any given name
   * 
   * @param name
   * @param enabled
   * @throws DatabaseException
   */
  void saveOverrideInstance(String name, boolean enabled) throws DatabaseException;

  /**
   * Delete System-JobScheduler-Override for a given Name
   * 
   * @param name Name of the Job i.e pxPurpose
   * @throws DatabaseException
   */
  void deleteOverrideInstance(String name) throws DatabaseException;

  /**
   * Read all the override instances and return map of Job name vs pxIsEnabled status
   * 
   * @return Map<String, Boolean> Job name vs pxIsEnabled false indicates the job has been disabled
   * @throws DatabaseException
   */
  Map<String, Boolean> readOverrideInstances() throws DatabaseException;

}
