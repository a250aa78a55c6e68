/*
 * Base class for startup tasks: run executes the subclass's runTask while holding the batch
 * requestor, inside a critical area and a startup timer, and then records the outcome. An
 * Exception triggers another run through StartupTaskUtil until the retry count reaches
 * getMaxRetryCount, after which the task is marked finished as failed; an Error marks it failed
 * and is rethrown. Subclasses must set mAction in their constructor, because run and getType read
 * it.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

public abstract class StartupTask implements IStartupTask {

  /**
   * Applies to every task unless a subclass overrides getMaxRetryCount.
   */
  protected static int DEFAULT_MAX_RETRY_COUNT = 5;

  private static final String VERSION =
      ModuleVersion.register("$Id: StartupTask.java 153685 2015-09-15 08:56:15Z DevUser $");

  public static final LogHelper oLog = new LogHelper(IStartupTask.class);

  protected ACTION mAction;

  @Override
  public void run() {
    // Captured so the anonymous runnable can pass this task to StartupTaskUtil.
    final IStartupTask task = this;
    PREngineProvider.getSession().doWithRequestorLocked("BATCH", -1, -1L, null, null, null, null,
        new EngineRunnable() {
          @Override
          public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs,
              Map aInfo) {
            int formerState =
                PREngineProvider.getExec().getDeclarativeCommon().beginCriticalArea(null);

            long startTimestamp = System.currentTimeMillis();
            StartupTimeTracker.getInstance().start(mAction.name());
            try {

              runTask();

              StartupTaskUtil.markFinishStartupTask(task.getType(), true);
              oLog.infoForced("Startup Task: [" + mAction.getClassName() + "] completed in "
                  + (System.currentTimeMillis() - startTimestamp) + " ms");
            } catch (Exception e) {
              oLog.error(
                  "Error in the execution of Startup Task: [" + mAction.getClassName() + "]", e);
              Integer retryCount = StartupTaskUtil.getRetryCount(task);
              // Example: with the default of 5, retry counts 0 through 4 lead to another run, and
              // a count of 5 marks the task failed with the exception.
              if (getMaxRetryCount() > retryCount) {
                oLog.info("Startup Task: [" + mAction.getClassName() + "] going for retry: ("
                    + retryCount + ").");
                StartupTaskUtil.runTask(mAction);
                StartupTaskUtil.incrementRetryCount(task);
              } else {
                StartupTaskUtil.markFinishStartupTask(task.getType(), false, e);
              }
            } catch (Error e) {
              StartupTaskUtil.markFinishStartupTask(task.getType(), false, e);
              throw e;
            } finally {
              // Stop tracking the time taken by this task
              StartupTimeTracker.getInstance().end(mAction.name());

              PREngineProvider.getExec().getDeclarativeCommon()
                  .endCriticalArea(null, formerState);
            }
            return null;
          }
        });
  }

  protected int getMaxRetryCount() {
    return DEFAULT_MAX_RETRY_COUNT;
  }

  @Override
  public abstract void runTask();

  @Override
  public ACTION getType() {
    return mAction;
  }
}
