/*
 * Rebuilds the instance filter held by the data engine's cache container, with forced info log
 * lines before and after; it uses no thread context.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 * Load instance filter async (in background threads).
 */
public class InstanceFilterTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines share that
   * category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: InstanceFilterTask.java 92766 2014-06-10 10:18:28Z JaneDoe $");
  
  /**
   * Set the task action.
   */
  public InstanceFilterTask()
  {
    mAction = IStartupTask.ACTION.LOAD_INSTANCEFILTER;
  }

  @Override
  public void runTask()
  {
    oLog.infoForced("load instance filter  ..starting");
    // The rebuild is called directly with no try block, so any exception leaves runTask and the
    // done line is not logged.
    PREngineProvider.getData().getCacheContainer().rebuildInstanceFilter();
    oLog.infoForced("load instance filter  ..done");
  }
}
