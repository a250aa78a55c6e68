/*
 * Initializes the executor's declarative common data using the running thread's context, with
 * forced info log lines before and after.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Initialize declarative common cache.
 */
public class DeclarativeCommonsTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines share that
   * category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativeCommonsTask.java 92766 2014-06-10 10:18:28Z JaneDoe $");

  public DeclarativeCommonsTask()
  {
    mAction = IStartupTask.ACTION.LOAD_DECLARATIVECOMMON;
  }

  @Override
  public void runTask()
  {
    oLog.infoForced("load getDeclarativeCommon  ..starting");
    // initialize takes an IPRThread, so the context from ThreadContainer is cast to it. A context
    // of another type throws ClassCastException before the done line is logged.
    PREngineProvider.getExec().getDeclarativeCommon().initialize((IPRThread) ThreadContainer.get());
    oLog.infoForced("load getDeclarativeCommon  ..done");
  }
}
