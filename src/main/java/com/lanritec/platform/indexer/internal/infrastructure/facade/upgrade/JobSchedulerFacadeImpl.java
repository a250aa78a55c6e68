/*
 * Checks, enables and disables job schedulers and deletes their overrides by opening records by
 * key through a fresh PRThreadFacade for the current thread. A job counts as enabled when its
 * Rule-Async-JobScheduler record has pyIsEnabled "true", or, failing that, when a
 * System-JobScheduler-Override record for the same name does. The scheduler record must exist, or
 * an IndexerException is thrown, while a missing override is only logged. Database errors become
 * DatabaseIndexingException with messages built from the class and job name in the key map.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.FacadeToolset;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The default implementation.
 */
public class JobSchedulerFacadeImpl implements JobSchedulerFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(JobSchedulerFacadeImpl.class);

  /**
   * Caller names passed to checkPageInstance so a class mismatch can be traced to the method that
   * attempted the write or delete.
   */
  private static final String WRITE_CALLER = JobSchedulerFacade.class.getSimpleName() + ".writeJobSchedulerPage";
  private static final String DELETE_CALLER =
      JobSchedulerFacade.class.getSimpleName() + ".deleteJobScheduleOverridePage";

  private final Supplier<PRThreadFacade> threadSupplier;

  /**
   * Constructor used by dependency injection to create the instance.
   */
  @Inject
  public JobSchedulerFacadeImpl() {
    // Each get creates a new facade over the thread current at that moment.
    this(() -> new PRThreadFacadeImpl(ThreadContainer.get()));
  }

  /**
   * Testing constructor.
   *
   * @param threadSupplier {@link PRThreadFacade} supplier
   */
  @VisibleForTesting
  JobSchedulerFacadeImpl(Supplier<PRThreadFacade> threadSupplier) {
    this.threadSupplier = threadSupplier;
  }

  /**
   * For example, scheduler "false" with override "true" gives true, scheduler "true" gives true
   * without reading the override, and no override gives false.
   */
  @Override
  public boolean isEnabled(String jobName) {
    // exception may be thrown
    final boolean jobEnabled = this.getStatusOrElse(this.prepareJobSchedulerKeys(jobName), () -> {
      // The default action throws, so a missing scheduler record aborts the check even if an
      // override exists.
      throw new IndexerException("Unable to find '" + jobName + "' job scheduler. Checking its status is impossible.");
    });

    // The || short-circuits, so the override is looked up only when the scheduler itself is not
    // enabled.
    return jobEnabled || this.getStatusOrElse(this.prepareJobSchedulerOverrideKeys(jobName), () -> false);
  }

  @Override
  public void enableJobScheduler(String jobName) {
    ClipboardPage jobScheduler = this.fetchJobSchedulerPage(this.prepareJobSchedulerKeys(jobName));
    if (null == jobScheduler) {
      throw new IndexerException("Unable to find '" + jobName + "' job scheduler. Enabling is impossible.");
    }
    // Written as the string "true", the exact value getStatusOrElse compares against.
    jobScheduler.putString("pyIsEnabled", "true");
    this.writeJobSchedulerPage(jobScheduler);
  }

  @Override
  public void disableJobScheduler(String jobName) {
    ClipboardPage jobScheduler = this.fetchJobSchedulerPage(this.prepareJobSchedulerKeys(jobName));
    if (null == jobScheduler) {
      throw new IndexerException("Unable to find '" + jobName + "' job scheduler. Disabling is impossible.");
    }
    jobScheduler.putString("pyIsEnabled", "false");
    this.writeJobSchedulerPage(jobScheduler);
  }

  @Override
  public void deleteJobSchedulerOverride(String jobName) {
    final ClipboardPage overrideJob = this.fetchJobSchedulerPage(this.prepareJobSchedulerOverrideKeys(jobName));
    // A missing override is not an error; the method only logs a warning and returns.
    if (null != overrideJob) {
      try {
        this.deleteJobScheduleOverridePage(overrideJob);
      } catch (DatabaseException exception) {
        throw new DatabaseIndexingException(
            "Unable to delete System-JobScheduler-Override instance with name '" + jobName + "' due to a database error.",
            exception
        );
      }
    } else {
      if (oLog.isWarnEnabled()) {
        oLog.warn("Override job scheduler for '%s' does not exist. Deletion is not necessary.", jobName);
      }
    }
  }

  /**
   * A null result is returned as is; each caller decides whether absence is an error or a default.
   */
  private ClipboardPage fetchJobSchedulerPage(StringMap keys) {
    try {
      return this.threadSupplier.get().openByKeys(keys);
    } catch (DatabaseException exception) {
      throw new DatabaseIndexingException(
          "Unable to find " + this.getClassName(keys) + " instance with name '" + this.getJobName(keys) +
              "' due to a database error.",
          exception
      );
    }
  }

  private void writeJobSchedulerPage(ClipboardPage page) {
    try {
      FacadeToolset.checkPageInstance(page, "Rule-Async-JobScheduler", WRITE_CALLER);
      this.threadSupplier.get().savePage(page);
    } catch (DatabaseException exception) {
      // The message names the job by the page's pyPurpose.
      final String name = page.getString("pyPurpose");
      throw new DatabaseIndexingException(
          "Unable to write Rule-Async-JobScheduler instance with name '" + name + "' due to a database error.",
          exception
      );
    }
  }

  private void deleteJobScheduleOverridePage(ClipboardPage page) throws DatabaseException {
    // The page's class is checked before deleting so only override records are removed through
    // this path.
    FacadeToolset.checkPageInstance(page, "System-JobScheduler-Override", DELETE_CALLER);
    this.threadSupplier.get().deletePage(page);
  }

  private boolean getStatusOrElse(StringMap keys, Supplier<Boolean> defaultAction) {
    ClipboardPage jobScheduler = this.fetchJobSchedulerPage(keys);
    if (null == jobScheduler) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("Cannot find the instance '%s' of %s.", this.getJobName(keys), this.getClassName(keys));
      }
      return defaultAction.get();
    }
    // Only the exact string "true" counts; "TRUE", an empty value or null all yield false.
    return "true".equals(jobScheduler.getString("pyIsEnabled"));
  }

  private StringMap prepareJobSchedulerKeys(String jobName) {
    StringMap oKey = new HashStringMap();
    // Scheduler records are keyed by pyPurpose, while override records use pxPurpose, so
    // getJobName has to handle both.
    oKey.put("pxObjClass", "Rule-Async-JobScheduler");
    oKey.put("pyPurpose", jobName);

    return oKey;
  }

  private StringMap prepareJobSchedulerOverrideKeys(String jobName) {
    StringMap oKey = new HashStringMap();
    oKey.put("pxObjClass", "System-JobScheduler-Override");
    oKey.put("pxPurpose", jobName);

    return oKey;
  }

  private String getJobName(StringMap keys) {
    // Tries pyPurpose first, since scheduler keys carry it, and otherwise falls back to pxPurpose
    // from override keys.
    if (keys.containsKey("pyPurpose")) {
      return keys.getString("pyPurpose");
    }
    return keys.getString("pxPurpose");
  }

  private String getClassName(StringMap keys) {
    return keys.getString("pxObjClass");
  }

}
