/*
 * Fills the application alias cache by calling loadApplications on an AppAliasCache, with forced
 * info log lines before and after the call. The no-argument constructor gets the cache from the
 * modules provider's web module. The two-argument constructor takes the cache and the action
 * directly, so a caller can pass in its own instance.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.application.AppAliasCache;

public class AppAliasCacheStartupTask extends StartupTask
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * The cache that runTask loads; it is set once in the constructor.
   */
  private AppAliasCache aliasCache;
  private LogHelper oLog = new LogHelper(AppAliasCacheStartupTask.class);

  AppAliasCacheStartupTask()
  {
    this(PRModulesProvider.get().getWeb().getAppAliasCache(), IStartupTask.ACTION.LOAD_APPALIAS_CACHE);
  }

  AppAliasCacheStartupTask(AppAliasCache aAppAliasCache, IStartupTask.ACTION loadApplications)
  {
    aliasCache = aAppAliasCache;
    // mAction is inherited from StartupTask; this constructor stores whatever action it is given,
    // including null.
    mAction = loadApplications;
  }

  @Override
  public void runTask()
  {
    oLog.infoForced("Loading ApplicationAlias Cache..");
    aliasCache.loadApplications();
    oLog.infoForced("Finished loading ApplicationAlias Cache..");
  }
}
