/*
 * Runs on a background thread and forwards queued pulses to the dispatcher in batches. Each pass
 * blocks until at least one PRPulse is queued, drains whatever else is waiting, flattens their
 * messages into one list in queue order and makes one processPulseMessages call. The shutdown flag
 * is only checked between batches, so a thread blocked waiting for a pulse ends only when it is
 * interrupted, which leaves run. A RuntimeException from one batch is logged and the loop goes on
 * to the next batch.
 */
package com.lanritec.platform.systempulse.internal;

import com.lanritec.belvarex.cluster.internal.pulseprocessor.PRPulseDispatcher;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulse;
import com.lanritec.belvarex.pub.context.PRPulseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class PulseConsumer implements Runnable {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final LogHelper oLog = new LogHelper("SystemPulse");

  PRPulseDispatcher pulseDispatcher;
  BlockingQueue<PRPulse> messageQueue;

  /**
   * Volatile so that a shutdown() call from another thread is seen by the loop in run.
   */
  volatile boolean shutdown;

  public PulseConsumer(PRPulseDispatcher pulseDispatcher, BlockingQueue<PRPulse> messageQueue) {
    this.pulseDispatcher = pulseDispatcher;
    this.messageQueue = messageQueue;
    shutdown = false;
  }

  @Override
  public void run() {
    // InterruptedException is caught outside the loop, so an interrupt during take ends run
    // instead of starting another batch.
    try {
      while (!shutdown) {
        try {
          sendPulseMessagesToDispatcher();
        } catch (RuntimeException e) {
          // The failed batch is not retried, because its pulses were already taken off the queue.
          oLog.warn("Failed to process batch of pulse messages", e);
        }
      }
    } catch (InterruptedException e) {
      oLog.warn(
          Thread.currentThread().getName()
              + " was interrupted while waiting for incoming pulse messages - this is expected during shutdown");
    }
  }

  public void shutdown() {
    shutdown = true;
  }

  void sendPulseMessagesToDispatcher() throws InterruptedException {
    List<PRPulse> pulseList = getQueuedPulses();
    List<PRPulseMessage> allMessages = getMessagesFromPulses(pulseList);
    if (oLog.isInfoEnabled()) {
      int n = allMessages.size();
      // For example, n = 3 logs "messages", while n = 1 or n = 0 logs "message"; n is 0 when every
      // drained pulse carries no messages.
      oLog.info("Processing batch of size [" + n + "] pulse message" + (n>1?"s":""));
    }
    if (oLog.isTraceEnabled()) {
      allMessages.forEach(message->
        oLog.trace(message.toString()));
    }
    pulseDispatcher.processPulseMessages(allMessages);
    if (oLog.isInfoEnabled()) {
      oLog.info("Pulse Processing complete.");
    }
  }

  /**
   * Returns a non-empty list: take waits for one pulse, then drainTo adds every other pulse
   * already queued without waiting, so four queued pulses become a single batch of four.
   */
  List<PRPulse> getQueuedPulses() throws InterruptedException {
    List<PRPulse> pulseList = new ArrayList<>();
    PRPulse nextPulse = messageQueue.take();
    pulseList.add(nextPulse);
    messageQueue.drainTo(pulseList);
    return pulseList;
  }

  List<PRPulseMessage> getMessagesFromPulses(List<PRPulse> pulseList) {
    List<PRPulseMessage> allMessages = new ArrayList<>();
    // Keeps queue order, with each pulse's messages in turn; a pulse with no messages adds
    // nothing.
    for (PRPulse messageList : pulseList) {
      allMessages.addAll(messageList.getPulseMessages());
    }
    return allMessages;
  }

}
