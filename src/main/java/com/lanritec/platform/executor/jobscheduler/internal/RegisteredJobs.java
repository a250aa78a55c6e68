/*
 * Keeps job schedule configurations in a concurrent map keyed by the upper-cased purpose, so
 * lookups, stores and removals ignore the case of the purpose string. store adds or replaces an
 * entry, removeRegisterJob deletes one and getRegisterJob reads one. Each logs through the
 * scheduler lifecycle logger, and a missing entry causes a warning rather than an exception. The
 * bulk accessors return read-only live views, and equality and hashing follow the map contents.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RegisteredJobs {

  private static final String VERSION = "$Id$";
  static final String REQUESTED_JOB_IS_MISSING = "Registered job storage is missing requested job configuration \"%s\".\n%s";
  static final String REMOVE_MISSING_JOB = "Registered job storage is missing job configuration \"%s\". Removal has failed.";
  static final String REMOVE_JOB = "Registered job storage removed job configuration \"%s\" = %s.";
  static final String STORE_JOB = "Registered job storage stored job configuration \"%s\" = %s.";
  static final String REPLACE_JOB = "Registered job storage replaced job configuration \"%s\" = %s -> %s.";
  static final String DUMP_STATE = "Registered job storage state:\n%s";

  /**
   * ConcurrentHashMap rejects null keys and values, so storing a null configuration throws
   * NullPointerException.
   */
  private final ConcurrentMap<String, JobScheduleConfig> registeredJobs = new ConcurrentHashMap<>();

  /**
   * Returns null when no entry exists. The warning then logs the key and the whole storage through
   * toString.
   */
  public JobScheduleConfig getRegisterJob(String purpose) {

    String key = generateKey(purpose);
    JobScheduleConfig cfg =registeredJobs.get(key);
    
    if(null == cfg) {
      JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn(REQUESTED_JOB_IS_MISSING, key, this);
    }
    
    return cfg;
  }

  public void removeRegisterJob(String purpose) {
    String key = generateKey(purpose);
    // remove returns the previous value, so a single call both deletes the entry and shows whether
    // the key existed.
    JobScheduleConfig cfg = registeredJobs.remove(key);

    if (null == cfg) {
      JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn(REMOVE_MISSING_JOB, key, this);
    } else {
      JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(REMOVE_JOB, key, cfg);
      dumpState();
    }
  }

  public void store(String purpose, JobScheduleConfig jobScheduleConfig) {
    String key = generateKey(purpose);
    // put returns the replaced value, which decides between the store log line and the replace log
    // line. An existing entry is overwritten without complaint.
    JobScheduleConfig oldValue = registeredJobs.put(key, jobScheduleConfig);

    if (null == oldValue) {
      JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(STORE_JOB, key, jobScheduleConfig);
    } else {
      JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(REPLACE_JOB, key, oldValue, jobScheduleConfig);
    }

    dumpState();
  }

  public Map<String, JobScheduleConfig> getAllResolvedJobsInfo() {
    // An unmodifiable view over the live map: callers cannot change it, but they see later stores
    // and removals.
    return Collections.unmodifiableMap(registeredJobs);
  }

  public Set<String> findAllRegisterJobs() {
    return Collections.unmodifiableSet(registeredJobs.keySet());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RegisteredJobs that = (RegisteredJobs) o;
    return Objects.equals(registeredJobs, that.registeredJobs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(registeredJobs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).addValue(registeredJobs).toString();
  }

  /**
   * For example, "report" and "Report" both become the key "REPORT". A null purpose throws
   * NullPointerException.
   */
  private String generateKey(String purpose) {
    return purpose.toUpperCase();
  }
  
  private void dumpState() {
    // Logs the full map through toString at trace level after each successful change.
    JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace(DUMP_STATE, this);
  }

}
