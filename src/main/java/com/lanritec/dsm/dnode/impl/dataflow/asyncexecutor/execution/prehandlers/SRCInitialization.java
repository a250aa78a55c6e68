/*
 * Before a queue processor run, either puts the thread into the system runtime context through the
 * resolve manager, or writes "false" to pzRunInSystemRuntimeContext on the thread page. The
 * config's runInSRC flag chooses between the two.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;

public class SRCInitialization implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SystemRuntimeContextRulesResolveManager srcRulesResolveMgr;

  public SRCInitialization(SystemRuntimeContextRulesResolveManager srcRulesResolveMgr) {
    this.srcRulesResolveMgr = srcRulesResolveMgr;
  }

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config) {
    setSystemRuntimeContext(config);
  }

  private void setSystemRuntimeContext(QueueProcessorExecutionConfig config) {
    PRThread thread = config.getAPI().getThread();
    // Only one branch runs. In the enabled case this handler writes nothing to the thread page
    // itself and leaves the setup to the manager.
    if (config.runInSRC()) {
      srcRulesResolveMgr.setContextInThread(thread);
    } else {
      thread.getThreadPage().putString("pzRunInSystemRuntimeContext", Boolean.toString(false));
    }
  }
}
