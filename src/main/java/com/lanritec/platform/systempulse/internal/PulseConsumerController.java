/*
 * Owns the queue, the PulseConsumer that drains it, and the single daemon thread that runs it.
 * Pulses can be added before start and wait in the queue until the consumer thread begins.
 * shutdown first sets the consumer's flag and then interrupts the thread, which stops a consumer
 * blocked waiting for pulses.
 */
package com.lanritec.platform.systempulse.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.lanritec.belvarex.cluster.internal.pulseprocessor.PRPulseDispatcher;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class PulseConsumerController {

  private static final String VERSION = ModuleVersion.register("$Id: PulseConsumerController.java 205287 2016-07-26 11:46:02Z AlexMorgan $");

  private BlockingQueue<PRPulse> messageQueue;
  private ExecutorService executorService;
  private PulseConsumer pulseConsumer;

  @Inject
  public PulseConsumerController(PRPulseDispatcher pulseDispatcher) {
    // A single thread processes batches one at a time, and as a daemon it does not keep the JVM
    // alive.
    this.executorService =
        Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("PegaPULSE-consumer-#%d")
                .build());
    // Its capacity is Integer.MAX_VALUE, so add in addPulseToQueue does not block the caller.
    this.messageQueue = new LinkedBlockingQueue<>();
    this.pulseConsumer = new PulseConsumer(pulseDispatcher, this.messageQueue);
  }

  public void addPulseToQueue(PRPulse pulse) {
    messageQueue.add(pulse);
  }

  /**
   * This is the same queue the consumer drains, so a pulse put here is sent on to the dispatcher.
   */
  public BlockingQueue<PRPulse> getQueue() {
    return messageQueue;
  }

  public void start() {
    this.executorService.execute(this.pulseConsumer);
  }

  public void shutdown() {
    this.pulseConsumer.shutdown();
    // shutdownNow interrupts the consumer thread, ending a take that would otherwise wait for
    // another pulse.
    this.executorService.shutdownNow();
  }
}
