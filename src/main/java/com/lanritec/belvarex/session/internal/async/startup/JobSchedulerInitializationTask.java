/*
 * Registers the job schedulers through the job scheduler life-cycle manager, reached from a
 * PegaExecutor by way of its job scheduler manager. The executor comes from a supplier that is
 * called only inside runTask, so building the task never touches the modules provider. The
 * package-private constructor lets a caller supply its own executor.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * <p>The <code>{@link JobSchedulerInitializationTask}</code> registers the Job Schedulers through the job scheduler
 * life cycle manager during startup.</p>
 */
public class JobSchedulerInitializationTask extends StartupTask
{
  private static final String VERSION = ModuleVersion.register("$Id: JobSchedulerInitializationTask.java 174982 2016-02-09 11:31:57Z JohnRoe $");

  // we need it as supplier for proper lazy initialization
  private final Supplier<PegaExecutor> pegaExecutorSupplier;

  public JobSchedulerInitializationTask()
  {
    this(() -> PRModulesProvider.get().getPegaExecutor());
  }

  @VisibleForTesting
  JobSchedulerInitializationTask(Supplier<PegaExecutor> pegaExecutorSupplier)
  {
    // requireNonNull makes construction fail at once with NullPointerException if the supplier is
    // null, instead of failing later inside runTask.
    this.pegaExecutorSupplier = Objects.requireNonNull(pegaExecutorSupplier);

    mAction = IStartupTask.ACTION.INITIALIZE_JOB_SCHEDULER;
  }

  @Override
  public void runTask()
  {
    // The supplier is called on every run, and the default lambda reads the executor from the
    // modules provider at that moment.
    PegaExecutor pegaExecutor = pegaExecutorSupplier.get();
    pegaExecutor.getJobSchedulerManager().getJobSchedulerLifeCycleManager().registerJobSchedulers();
  }
}
