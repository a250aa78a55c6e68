/*
 * Initializes the deploy repository manager's cache during startup, with log lines before and
 * after the call.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;

public class RepositoryManagerInitializationTask extends StartupTask {

  private static final String VERSION =
      ModuleVersion.register("$Id: RepositoryManagerInitializationTask.java $");
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);

  public RepositoryManagerInitializationTask() {
    super();
    // Sets the action that identifies this task to the startup framework.
    mAction = IStartupTask.ACTION.INITIALIZE_REPOSITORY_MANAGER;
  }

  @Override
  public void runTask() {
    oLog.infoForced("Initialize repository manager ..starting");
    try {
      // An Exception is logged and swallowed here, so it never reaches the retry path in
      // StartupTask.run, and the task counts as finished; an Error still propagates.
      PREngineProvider.getDeploy().getRepositoryManager().initCache();
    } catch (Exception e) {
      // Failures are logged only; startup continues
      oLog.error("Unable to initialize repository manager", e);
    }

    oLog.infoForced("Initialize repository manager ..done");
  }
}
