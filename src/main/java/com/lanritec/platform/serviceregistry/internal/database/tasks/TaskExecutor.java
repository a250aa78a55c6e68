/*
 * Runs the heartbeat and the two cleaners on the injected scheduler. Every second, after a
 * ten-second start delay, execute asks each task in turn whether it is due and runs it. Tasks run
 * one after another in the same call, so a long heartbeat delays the cleaners' polls.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class TaskExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper log = new LogHelper(TaskExecutor.class);

  private final ScheduledExecutorService executor;
  private final ImmutableList<Task> tasks;
  private final AtomicBoolean initialized;

  @Inject
  public TaskExecutor(ScheduledExecutorService executor,
                      Heartbeat heartbeat,
                      EphemeralEntryCleaner ephemeralEntryCleaner,
                      FailedServiceCleaner failedServiceCleaner) {
    this.executor = executor;
    this.tasks = ImmutableList.of(heartbeat, ephemeralEntryCleaner, failedServiceCleaner);
    this.initialized = new AtomicBoolean(false);
  }

  public void start() {
    // compareAndSet makes repeated start calls schedule only once.
    if (initialized.compareAndSet(false, true)) {
      executor.scheduleAtFixedRate(this::execute, 10, 1, TimeUnit.SECONDS);
    }
  }

  public void shutdown() {
    executor.shutdown();
    // Shutting tasks down before waiting lets Heartbeat, whose safe-mode wait ends once its
    // executor is shut down, finish a run in progress.
    for (Task task : tasks) {
      task.shutdown();
    }
    try {
      // Waits without limit, logging once per minute.
      while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
        log.warn("Waiting for task executor to shutdown");
      }
    } catch (InterruptedException e) {
      log.error("Task executor shutdown interrupted", e);
      Thread.currentThread().interrupt();
    }
  }

  @VisibleForTesting
  public void execute() {
    for (Task task : tasks) {
      try {
        if (task.shouldExecute()) {
          task.execute();
        }
      } catch (Throwable t) {
        log.error(t, "Task [%s] failed. Will try again in the next interval", task.getName());
      }
    }
  }

  @VisibleForTesting
  public boolean isInitialized() {
    return initialized.get();
  }

  @VisibleForTesting
  ImmutableList<Task> getTasks() {
    return tasks;
  }
}
