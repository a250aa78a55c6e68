/*
 * Registers the queue processors of a node, passing a thread context. Both the node and the thread
 * come from suppliers that are called only when runTask runs. The default constructor takes the
 * node from the current thread's requestor and the thread from ThreadContainer, while the
 * two-argument constructor lets a caller supply both. Starting the processors is done separately,
 * by QueueProcessorsStartTask through startQueueProcessors.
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

public class QueueProcessorsInitializationTask extends StartupTask
{
  private static final LogHelper oLog = new LogHelper(IStartupTask.class);

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PegaNode> pegaNodeSupplier;
  private final Supplier<PRThread> prThreadSupplier;

  public QueueProcessorsInitializationTask(Supplier<PegaNode> pegaNodeSupplier, Supplier<PRThread> prThreadSupplier)
  {
    // A null supplier is rejected with NullPointerException when the task is built.
    this.pegaNodeSupplier = Objects.requireNonNull(pegaNodeSupplier);
    this.prThreadSupplier = Objects.requireNonNull(prThreadSupplier);

    mAction = IStartupTask.ACTION.INITIALIZE_QUEUE_PROCESSORS;
  }

  public QueueProcessorsInitializationTask()
  {
    // The PegaNode cast sits inside the lambda, so a node of another type throws
    // ClassCastException when runTask runs, not at construction.
    this(() -> (PegaNode) ThreadContainer.get().getRequestor().getNode(), ThreadContainer::get);
  }

  @Override
  public void runTask()
  {
    oLog.info("register QueueProcessors ..starting");
    // The node supplier is called before the thread supplier, and each is called once per run.
    pegaNodeSupplier.get().registerQueueProcessors(prThreadSupplier.get());
    oLog.info("register QueueProcessors ..done" );
  }
}
