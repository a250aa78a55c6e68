/*
 * Fans data flow messages out to registered listeners: each message goes first to every global
 * listener, then partition status transitions go to listeners implementing
 * PartitionStatusTransitionListener and run status transitions to those implementing
 * RunStatusTransitionListener. The listener lists are copy-on-write, so listeners can be added
 * while a dispatch is iterating. throttleLocalEvent sits in front of dispatch and lets a given
 * task, run and message id through at most once per interval. It keeps the last dispatch time for
 * each key in a concurrent map and prunes expired keys on each call.
 */
package com.lanritec.dsm.dnode.impl.dataflow.listener;

import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowRunMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.PartitionStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.service.PartitionStatusTransitionListener;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A way of observing events happened during the data Flow and notifying interested listeners.
 *
 * Events are handled on the executor service while it is running, and synchronously on the
 * calling thread once it has been shut down.
 */
public class DataFlowEventListener {

  /**
   * Ten minutes, which is 600,000 ms.
   */
  static final long THROTTLE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
  private final ExecutorService executorService;
  private final List<Listener> listeners;
  private final List<Listener<DataFlowMessage>> globalListeners;
  /**
   * Maps a throttle key to the clock time in milliseconds when that key was last dispatched.
   */
  private final Map<String, Long> throttledMessages;
  private final Clock clock;

  /**
   * Takes the clock as a parameter so throttling time can be supplied by the caller; the public
   * constructor uses the system UTC clock.
   */
  DataFlowEventListener(ExecutorService executorService, Clock clock) {
    this.executorService = executorService;
    this.listeners = new CopyOnWriteArrayList<>();
    this.globalListeners = new CopyOnWriteArrayList<>();
    this.throttledMessages = new ConcurrentHashMap<>();
    this.clock = clock;
  }

  public DataFlowEventListener(final ExecutorService executorService) {
    this(executorService, Clock.systemUTC());
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void addGlobalListener(Listener<DataFlowMessage> listener) {
    globalListeners.add(listener);
  }

  /**
   * Returns true when the event is suppressed and false when it is dispatched. The method is
   * synchronized, so the read, compare and put on the map cannot interleave between threads.
   */
  public synchronized boolean throttleLocalEvent(String taskName, String messageId,
      DataFlowRunMessage message) {

    // For example task "t", run "r1" and message "m" give the key "t_r1_m".
    String key = taskName + "_" + message.getRunId() + "_" + messageId;

    // drop entries whose throttle interval has expired
    throttledMessages.entrySet().stream()
        .filter(entry -> entry.getValue() + THROTTLE_INTERVAL_MILLIS < clock.millis())
        .forEach(entry -> {
          // Removing entries while streaming over a ConcurrentHashMap entry set is allowed,
          // because its iterators are weakly consistent.
          Long l = throttledMessages.remove(entry.getKey());
        });

    // A key that has not been seen defaults to -1, so any realistic clock time passes the check.
    // For example, a key dispatched at 1,000,000 is suppressed at 1,300,000 and dispatched again
    // at 1,600,000, because 1,600,000 >= 1,000,000 + 600,000.
    long lastTimeOccurred = throttledMessages.getOrDefault(key, -1L);
    if (clock.millis() >= lastTimeOccurred + THROTTLE_INTERVAL_MILLIS) {
      throttledMessages.put(key, clock.millis());
      handleEventAsync(message);
    } else {
      return true;
    }
    return false;
  }

  public void handleEventAsync(DataFlowMessage message) {
    if (!executorService.isShutdown()) {
      executorService.submit(() -> handleMessage(message));
    } else {
      // executor is shut down, handle the event on the calling thread
      handleMessage(message);
    }
  }

  private void handleMessage(DataFlowMessage message) {
    // Global listeners receive every message type, before the type-specific listeners, on the same
    // thread.
    globalListeners.forEach(listener -> listener.eventHappened(message));

    if (message instanceof PartitionStatusTransitionMessage) {
      // The listener list is raw-typed, so each message type selects its listeners by interface. A
      // message of any other type reaches only the global listeners.
      listeners.stream()
          .filter(PartitionStatusTransitionListener.class::isInstance)
          .map(PartitionStatusTransitionListener.class::cast)
          .forEach(l -> l.eventHappened((PartitionStatusTransitionMessage) message));
    } else if (message instanceof RunStatusTransitionMessage) {
      listeners.stream()
          .filter(RunStatusTransitionListener.class::isInstance)
          .map(RunStatusTransitionListener.class::cast)
          .forEach(l -> l.eventHappened((RunStatusTransitionMessage) message));
    }
  }
}
