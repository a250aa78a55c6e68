/*
 * Engine runnable that executes one job's activity on a prepared thread and reports the outcome.
 * run is the engine entry point and delegates to execute. execute builds the activity config and
 * an execution context, gives the thread a context if it has none, calls the shared
 * ActivityExecutor and marks success. Failures become JobExecutionException, which run rethrows as
 * a PRRuntimeException; other throwables go to the health monitor. Post-execution handlers get the
 * context whether the activity succeeded or failed.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobExecutionException;

import java.util.Map;
import java.util.Objects;

public class ActivityProcessor
  implements EngineRunnable
{
  private static final String VERSION = "$Id$";
  private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
  private final ActivityExecutor executor;
  protected final IPRThread currentThread;
  private final JobScheduleConfig jsConfig;
  private final JobSchedulerPALService palService;
  private final PRSessionProviderForModules sessionProvider;
  private final Iterable<PostExecutionHandler<JSExecutionContext>> postHandlers;
  
  public ActivityProcessor(JobScheduleConfig jsConfig, ActivityExecutor executor, PRSessionProviderForModules sessionProvider, JobSchedulerPALService palService, IPRThread thread, Iterable<PostExecutionHandler<JSExecutionContext>> postHandlers)
  {
    this.jsConfig = jsConfig;
    this.executor = executor;
    this.sessionProvider = sessionProvider;
    this.currentThread = thread;
    this.palService = palService;
    // Only the handler list is null-checked, so a null list fails at construction rather than in
    // the finally block; the other arguments are stored unchecked.
    this.postHandlers = Objects.requireNonNull(postHandlers);
  }
  
  public void execute()
  {
    ActivityExecutionConfig activityExecutionConfig = new ActivityExecutionConfig(this.jsConfig, this.currentThread);
    // Created outside the try so the finally block can still pass it to the post handlers.
    JSExecutionContext context = new JSExecutionContext(this.jsConfig, activityExecutionConfig, this.palService, this.currentThread);
    // Try-with-resources closes the context before the catch and finally blocks run, so handlers
    // receive a context that is already closed.
    try (JSExecutionContext executionContext = context)
    {
      // A thread with no context gets one from the session provider before the activity runs.
      if (this.currentThread.retrieveContext() == null) {
        this.sessionProvider.getInitialExecutable(this.currentThread);
      }
      executeActivity(activityExecutionConfig);
      // Reached only when executeActivity returns normally; on any exception the context is never
      // marked successful.
      executionContext.setCompletedSuccessfully();
    }
    catch (RuleNotFoundException e)
    {
      // A missing rule gets a message naming the activity, class and access group instead of the
      // generic one.
      throwAsJobExecutionException(e);
    }
    catch (Exception e)
    {
      oLog.error(e, "Activity execution failed for Jobscheduler '%s'", new Object[] { this.jsConfig.getName() });
      throw new JobExecutionException("Unable to execute the Activity", e);
    }
    finally
    {
      // Runs on both success and failure; an exception thrown by a handler replaces any exception
      // thrown from the catch blocks.
      runPostExecutionHandlers(context);
    }
  }
  
  private void executeActivity(ActivityExecutionConfig activityExecutionConfig)
    throws PRException
  {
    logActivityExecutionInitialized();
    this.executor.executeActivity(this.jsConfig, activityExecutionConfig);
    logActivityExecutionFinished();
  }
  
  private void logActivityExecutionFinished()
  {
    oLog.info("Activity execution finished for Jobscheduler '%s'", new Object[] { this.jsConfig.getName() });
  }
  
  private void logActivityExecutionInitialized()
  {
    oLog.info("Activity execution initiated for Jobscheduler '%s' with accessgroup: %s", new Object[] { this.jsConfig.getName(), this.jsConfig.isUseSystemRuntimeContext() ? "System-Runtime-Context" : this.jsConfig.getAccessGroup() });
  }
  
  private void runPostExecutionHandlers(JSExecutionContext context)
  {
    this.postHandlers.forEach(handler -> handler.afterExecution(context));
  }
  
  private void throwAsJobExecutionException(PRRuntimeError e)
  {
    // Example: activity Purge, class Work-X and group App:Users give Unable to run activity: Purge
    // ,Class: Work-X ,Access Group: App:Users.
    String message = String.format("Unable to run activity: %s ,Class: %s ,Access Group: %s", new Object[] { this.jsConfig.getActivityName(), this.jsConfig.getAssociatedClass(), this.jsConfig.getAccessGroup() });
    oLog.error(message, new Object[0]);
    oLog.debug(message, new Object[0]);
    throw new JobExecutionException(message, e);
  }
  
  /**
   * Engine callback that ignores all its arguments and returns null on success.
   * JobExecutionException is wrapped in a PRRuntimeException; any other throwable is first
   * reported as a critical error and then rethrown unchanged.
   */
  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    try
    {
      execute();
      return null;
    }
    catch (JobExecutionException e)
    {
      throw new PRRuntimeException(e);
    }
    catch (Throwable th)
    {
      PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(th);
      
      throw th;
    }
  }
}
