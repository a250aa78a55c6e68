/*
 * Asks the executor's declarative cache manager to load the global declarative classes, using the
 * running thread's context, with forced info log lines before and after.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class GlobalDeclarativeClassesTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines share that
   * category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: GlobalDeclarativeClassesTask.java 92766 2014-06-10 10:18:28Z JaneDoe $");

  public GlobalDeclarativeClassesTask()
  {
    mAction = IStartupTask.ACTION.LOAD_GLOBALDECLARATIVECLASSES;
  }

  @Override
  public void runTask()
  {
    oLog.infoForced("load global declarative classes ..starting");
    // The context is cast to IPRThread for loadGlobalDeclarativeClasses; a context of another type
    // throws ClassCastException.
    PREngineProvider.getExec().getDeclarativeCacheManager().loadGlobalDeclarativeClasses((IPRThread) ThreadContainer.get());
    oLog.infoForced("load global declarative classes ..done");
  }
}
