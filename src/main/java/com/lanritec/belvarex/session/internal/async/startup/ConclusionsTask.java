/*
 * A startup task that, when run, registers the conclusion types, then loads and builds the
 * engine's conclusions with the calling engine thread and logs how many of each it handled.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 * Loads the engine's own conclusions into the conclusion cache when the startup task executor
 * does not load them: the same types its conclusion initializers load (class info, property info,
 * override, field value, rule file binary, and the access info built for the engine's classes).
 */
public class ConclusionsTask extends StartupTask
{
  /**
   * Named after IStartupTask rather than this class, so these lines share the startup tasks'
   * logger.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);
  private static final String VERSION = ModuleVersion.register("$Id: ConclusionsTask.java $");

  public ConclusionsTask()
  {
    // The action marks this task as the conclusion load among the startup tasks.
    mAction = IStartupTask.ACTION.LOAD_PEGACONCLUSIONS;
  }

  public void runTask()
  {
    oLog.infoForced("load PegaConclusions ..starting");
    PRThread prThread = ThreadContainer.get();
    ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();
    // The loads look each type up by its name (RuleFileBinary, ...), which finds it only once
    // its class has registered it.
    conclusionCache.registerConclusionTypes();
    // Loading comes before building, and both counts go into the closing log line.
    long loaded = conclusionCache.loadPegaConclusions(prThread);
    long built = conclusionCache.buildPegaConclusions(prThread);
    oLog.infoForced("load PegaConclusions ..done: " + loaded + " loaded, " + built + " built");
  }

}
