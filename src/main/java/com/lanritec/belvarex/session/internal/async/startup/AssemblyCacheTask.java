/*
 * Reloads the generator's assembly cache using the thread context of the running thread, with
 * forced info log lines before and after the reload.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 * Reloads the assembly cache.
 */
public class AssemblyCacheTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines appear under that
   * logger's category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: AssemblyCacheTask.java 92766 2014-06-10 10:18:28Z JaneDoe $");

  public AssemblyCacheTask()
  {
    mAction = IStartupTask.ACTION.LOAD_ASSEMBLYCACHE;
  }

  public void runTask()
  {
    oLog.infoForced("load reloadCache ..starting");
    // ThreadContainer.get() is read on the thread that runs the task, so the reload works with
    // that thread's context.
    PREngineProvider.getGen().getAssemblyCache().reloadCache(ThreadContainer.get());
    oLog.infoForced("load reloadCache ..done");

  }

}
