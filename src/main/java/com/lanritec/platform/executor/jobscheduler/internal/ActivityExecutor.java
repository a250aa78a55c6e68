/*
 * Runs a job's configured activity on an engine thread after setting that thread's identity.
 * executeActivity follows a fixed sequence. It marks the requestor authenticated and switches to
 * either the system runtime context or the configured access group. It then stamps a correlation
 * id derived from job and activity settings and writes the job's operator identity onto the
 * requestor page. Finally it invokes the activity through the thread's API. All inputs come from
 * the two config objects and the thread they carry; the only field is the system runtime context
 * manager.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Joiner;
import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;

import java.util.Arrays;

public class ActivityExecutor
{
  private static final String VERSION = "$Id$";
  public static final String SYSTEM = "System";
  /**
   * Format for the user name that setUserOperator writes; a job named Purge yields Job(Purge).
   */
  public static final String JOB_SCHEDULER_NAME = "Job(%s)";
  private final SystemRuntimeContextManager systemRuntimeContextManager;
  
  ActivityExecutor(SystemRuntimeContextManager systemRuntimeContextManager)
  {
    this.systemRuntimeContextManager = systemRuntimeContextManager;
  }
  
  public void executeActivity(JobScheduleConfig jsConfig, ActivityExecutionConfig activityConfig)
    throws PRException
  {
    // The context switch runs first, so the activity invoked at the end runs under the chosen
    // access group or system context.
    switchContext(activityConfig);
    setCorrelationId(jsConfig, activityConfig);
    setUserOperator(jsConfig, activityConfig);
    runActivity(activityConfig);
  }
  
  private void setCorrelationId(JobScheduleConfig jsConfig, ActivityExecutionConfig activityConfig)
  {
    activityConfig.getThread().getRequestor().setCorrelationId(getCorrelationId(getCorrelationParams(jsConfig, activityConfig)));
  }
  
  private void runActivity(ActivityExecutionConfig activityConfig)
  {
    activityConfig.getApi().doActivity(getActivityDescription(activityConfig), activityConfig.getPrimaryPage(), activityConfig.getParamsPage());
  }
  
  private void switchContext(ActivityExecutionConfig activityExecutionConfig)
    throws PRException
  {
    authenticateUserInRequestor(activityExecutionConfig);
    IPRThread thread = activityExecutionConfig.getThread();
    // When the system runtime context is chosen, the configured access group is not applied.
    if (activityExecutionConfig.useSystemRuntimeContext())
    {
      this.systemRuntimeContextManager.setContextInThread(thread, false);
    }
    else
    {
      IAuthorization authorization = (IAuthorization)thread.getAuthorization();
      // If the group cannot be made active, the available groups are replaced by a one-element
      // list holding only that group, which is also passed as the second argument.
      if (!authorization.setActiveAccessGroup(thread, activityExecutionConfig.getAccessGroup())) {
        authorization.setAvailableAccessGroups(Collections.singletonList(activityExecutionConfig.getAccessGroup()), activityExecutionConfig.getAccessGroup());
      }
    }
  }
  
  private void setUserOperator(JobScheduleConfig jsConfig, ActivityExecutionConfig activityExecutionConfig)
  {
    ClipboardPage requestorPage = activityExecutionConfig.getThread().getRequestorPage();
    String userName = String.format("Job(%s)", new Object[] { jsConfig.getName() });
    // Both identifier fields get System, while both name fields get the job-specific Job(name)
    // string.
    requestorPage.putString("pxUserIdentifier", "System");
    requestorPage.putString("pyUserName", userName);
    requestorPage.putString("pxUserName", userName);
    requestorPage.putString("pyUserIdentifier", "System");
  }
  
  private void authenticateUserInRequestor(ActivityExecutionConfig config)
    throws PRSecurityException
  {
    config.getThread().getRequestor().getAuthentication().setUserAuthenticated(true);
  }
  
  private StringMap getActivityDescription(ActivityExecutionConfig activityConfig)
  {
    // Key that tells doActivity which activity rule to run: a fixed object class plus the
    // configured class and activity name.
    StringMap activityKey = new HashStringMap();
    activityKey.putString("pxObjClass", "Rule-Obj-Activity");
    activityKey.putString("pyClassName", activityConfig.getActivityClass());
    activityKey.putString("pyActivityName", activityConfig.getActivityName());
    return activityKey;
  }
  
  private Iterable<String> getCorrelationParams(JobScheduleConfig jsConfig, ActivityExecutionConfig activityExecutionConfig)
  {
    ActivityExecutionContext context = activityExecutionConfig.getActivityExecutionContext();
    // Eight values in fixed order: job name, rule set and its version, then the activity's class,
    // name, rule set, version and circumstance; reordering them changes every id.
    return Arrays.asList(new String[] { jsConfig.getName(), jsConfig.getRuleSet(), jsConfig.getRuleSetVersion(), context.getClassName(), context.getActivityName(), context.getRuleSetName(), context.getRuleSetVersion(), context.getCircumstance() });
  }
  
  private String getCorrelationId(Iterable<String> correlationParams)
  {
    // Values are joined with colons, with null written as the text null (for example
    // Purge:null:...), then digested and upper-cased.
    return EncryptionUtils.digestString(Joiner.on(':').useForNull("null").join(correlationParams)).toUpperCase();
  }
}
