/*
 * Bundles what one scheduled job needs to run its activity on a given thread, built from a
 * JobScheduleConfig. The constructor creates a primary clipboard page of the associated class and
 * copies the activity parameters into a ParameterPage. It stores the access group as null when the
 * system runtime context is chosen. The activity execution context is built on first request by
 * opening the activity's rule instance from the thread's database and reading its ruleset, ruleset
 * version and circumstance values. If that lookup fails or finds nothing, a context holding only
 * the class and activity name is used instead.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.Optional;

public class ActivityExecutionConfig {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOGGER = new LogHelper("JobSchedulerLifecycle");

  private final IPRThread thread;
  private final String accessGroup;
  private final ClipboardPage primaryPage;
  private final ParameterPage paramsPage;
  private final String activityClass;
  private final String activityName;

  private ActivityExecutionContext activityExecutionContext;

  public ActivityExecutionConfig(JobScheduleConfig jsConfig, IPRThread thread) {
    this.thread = thread;
    this.activityClass = jsConfig.getAssociatedClass();
    this.activityName = jsConfig.getActivityName();
    // Null marks the system runtime context, and useSystemRuntimeContext() tests exactly this
    // null. A job that uses a real access group must therefore never leave it null.
    this.accessGroup = jsConfig.isUseSystemRuntimeContext() ? null : jsConfig.getAccessGroup();
    // The primary page is created once, on the supplied thread, while the config is being built
    // rather than when it is first read.
    this.primaryPage = thread.createPage(jsConfig.getAssociatedClass(), "");
    this.paramsPage = createParamPage(jsConfig.getActivityParameters());
  }

  private static ParameterPage createParamPage(Map<String, String> map) {
    ParameterPage paramPage = new ParameterPage();
    paramPage.putAll(map);
    return paramPage;
  }

  public PublicAPI getApi() {
    return thread.getPublicAPI();
  }

  public String getActivityClass() {
    return activityClass;
  }

  public String getActivityName() {
    return activityName;
  }

  public IPRThread getThread() {
    return thread;
  }

  public String getAccessGroup() {
    return accessGroup;
  }

  public ClipboardPage getPrimaryPage() {
    return primaryPage;
  }

  public ParameterPage getParamsPage() {
    return paramsPage;
  }

  public boolean useSystemRuntimeContext() {
    return accessGroup == null;
  }

  public ActivityExecutionContext getActivityExecutionContext() {
    // The first call goes to the database and every later call reuses the cached result, including
    // a fallback context built after a failed lookup. Nothing here synchronizes this caching.
    if (activityExecutionContext == null) {
      activityExecutionContext = getActivityExecutionContext(activityClass, activityName);
    }
    return activityExecutionContext;
  }

  private ActivityExecutionContext getActivityExecutionContext(String className, String activityName) {
    // An empty Optional from the lookup falls through to the two-argument context, so this method
    // never returns null.
    return loadActivityMetaData(className, activityName)
            .map(page -> new ActivityExecutionContext(className, activityName,
                    page.getString("pyRuleSet"),
                    page.getString("pyRuleSetVersion"),
                    page.getString("pyCircumstanceVal")))
            .orElseGet(() -> new ActivityExecutionContext(className, activityName));
  }


  private Optional<ClipboardPage> loadActivityMetaData(String className, String activityName) {
    try {
      StringMap activityKey = new HashStringMap();
      activityKey.putString("pxObjClass", "Rule-Obj-Activity");
      activityKey.putString("pyClassName", getActivityClass());
      activityKey.putString("pyActivityName", getActivityName());
      // The key is built from the stored class and activity name, and the method arguments are
      // used only in the log message. A null result from open means no matching instance and
      // becomes an empty Optional.
      return Optional.ofNullable(getThread().getDatabase().open(activityKey, false));
    } catch (DatabaseException e) {
      // The DatabaseException is logged and not rethrown, so the caller falls back to the minimal
      // context instead of failing.
      LOGGER.error(e, "Could not load activity! Class name: %s, activity name: %s", className, activityName);
      return Optional.empty();
    }
  }
}
