/*
 * A daemon thread that loops on the node's completion attempt and sleeps a fixed interval after
 * each failed one. Being a daemon, it does not keep the JVM running.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * After an immediate-drain quiesce, tries once a second to complete the node's quiesce until no
 * non-admin requestor is active; cancelling the quiesce interrupts it.
 */
final class QuiesceCompleteTimer extends Thread
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Milliseconds between attempts, the polling interval of waitForQuiesceComplete. */
  private static final long CHECK_INTERVAL = 1000L;

  private final PRNodeImpl mNode;

  QuiesceCompleteTimer(PRNodeImpl aNode)
  {
    super("QuiesceCompleteTimer");
    setDaemon(true);
    mNode = aNode;
  }

  @Override
  public void run()
  {
    try {
      // Every attempt is passed false, and the loop ends as soon as one returns true.
      while (!mNode.attemptCompleteQuiesce(false)) {
        Thread.sleep(CHECK_INTERVAL);
      }
    } catch (InterruptedException e) {
      // An interrupt during the sleep ends the thread with this log line and no further attempt.
      IPRNode.quiesceLog.info("Quiesce completion timer stopped before the quiesce completed");
    }
  }
}
