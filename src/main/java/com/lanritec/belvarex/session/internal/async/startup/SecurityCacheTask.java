/*
 * Initializes the executor's security cache provider with the thread taken from the thread
 * container, with log lines before and after.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 * Upon startup this will work with SecurityCacheProvider and start the security cache
 */
public class SecurityCacheTask extends StartupTask {

  public static final LogHelper oLog = new LogHelper(IStartupTask.class);

  private static final String VERSION =
      ModuleVersion.register("$Id: SecurityPolicyCacheTask.java 199008 2016-06-20 10:35:12Z DevUser $");

  /**
   * Sets the action under which the framework tracks and retries this task.
   */
  public SecurityCacheTask() {
    super();
    mAction = IStartupTask.ACTION.LOAD_SECURITYCACHE;
  }

  @Override
  public void runTask() {
    // Any Exception, including one from reading the thread container, is logged and swallowed, so
    // a failed load does not reach StartupTask.run's retry path; errors still propagate.
    try {
      PRThread prThread = ThreadContainer.get();
      oLog.infoForced("load SecurityPolicyCache ..starting");

      PREngineProvider.getExec().getSecurityCacheProvider().initialize(prThread);
      oLog.infoForced("load SecurityPolicyCache ..done");

    } catch (Exception ex) {
      oLog.error("Failed to initialize SecurityCacheProvider", ex);
    }
  }
}
