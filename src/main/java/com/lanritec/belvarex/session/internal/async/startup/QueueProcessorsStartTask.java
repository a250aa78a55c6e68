/*
 * Starts the queue processors of a node through startQueueProcessors, with the node and thread
 * context taken from suppliers at run time. The constructors match those of
 * QueueProcessorsInitializationTask, and the default one reads the node from the current thread's
 * requestor, cast to PegaNode.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Starts the queue processors of the current node. Their registration is done
 * separately by QueueProcessorsInitializationTask.
 */
public class QueueProcessorsStartTask extends StartupTask
{
  private static final LogHelper oLog = new LogHelper(IStartupTask.class);

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PegaNode> pegaNodeSupplier;
  private final Supplier<PRThread> prThreadSupplier;

  public QueueProcessorsStartTask(Supplier<PegaNode> pegaNodeSupplier, Supplier<PRThread> prThreadSupplier)
  {
    // A null supplier is rejected with NullPointerException when the task is built.
    this.pegaNodeSupplier = Objects.requireNonNull(pegaNodeSupplier);
    this.prThreadSupplier = Objects.requireNonNull(prThreadSupplier);

    mAction = IStartupTask.ACTION.INITIALIZE_QUEUE_PROCESSORS;
  }

  public QueueProcessorsStartTask()
  {
    // Both lookups are deferred in lambdas, so the requestor, node and cast are evaluated only
    // when runTask runs.
    this(() -> (PegaNode) ThreadContainer.get().getRequestor().getNode(), ThreadContainer::get);
  }

  @Override
  public void runTask()
  {
    oLog.info("QueueProcessors starting");
    // Uses whatever node and thread the suppliers return at this moment, calling each supplier
    // once per run.
    pegaNodeSupplier.get().startQueueProcessors(prThreadSupplier.get());
    oLog.info("QueueProcessors starting done" );
  }
}
