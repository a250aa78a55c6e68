/*
 * Initializes the executor's declarative page definition cache with the running thread's context,
 * logging at forced info level before and after.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 * Initialize declarative page definition cache.
 */
public class DeclarativePageDefinitionsCacheTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines share that
   * category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionsCacheTask.java 92766 2014-06-10 10:18:28Z JaneDoe $");

  public DeclarativePageDefinitionsCacheTask()
  {
    mAction = IStartupTask.ACTION.LOAD_DECLARATIVEPAGEDEFINITIONCACHE;
  }

  @Override
  public void runTask()
  {
    oLog.infoForced("load Declarative Page Definition Cache  ..starting");
    // Unlike the other declarative tasks, this one passes the context from ThreadContainer to
    // initialize without casting it to IPRThread.
    PREngineProvider.getExec().getDeclarativePageDefinitionCache().initialize(ThreadContainer.get());
    oLog.infoForced("load Declarative Page Definition Cache  ..done");
  }

}
