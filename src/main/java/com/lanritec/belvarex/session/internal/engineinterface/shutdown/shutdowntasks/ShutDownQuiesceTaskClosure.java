/*
 * run reaches the node through the task passed to the constructor and always returns null,
 * whatever requestor, bases, inputs or info it is given.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Begins a quiesce of the node, unless one is already under way, and waits for it to complete,
 * under the locked batch requestor; for ShutDownQuiesceTask.exec, which then checks completion.
 * The shutdown itself asks for it, so the quiesce administrator's access is not checked.
 */
final class ShutDownQuiesceTaskClosure implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ShutDownQuiesceTask mTask;

  ShutDownQuiesceTaskClosure(ShutDownQuiesceTask aTask)
  {
    mTask = aTask;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    IPRNode node = ShutDownQuiesceTask.access$000(mTask);
    // Begins a quiesce only when none is in progress, so an ongoing quiesce is not restarted.
    // Either way run then blocks in waitForQuiesceComplete, keeping the calling thread until the
    // node reports the quiesce complete.
    if (!node.isInQuiesceState()) {
      node.beginQuiesce(false);
    }
    node.waitForQuiesceComplete();
    return null;
  }
}
