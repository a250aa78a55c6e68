/*
 * Keeps an atomic count of connections taken minus connections closed. processMessage feeds it
 * from GetConnectionEvent and ConnectionClosedEvent only, and any other event leaves it unchanged.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.GetConnectionEvent;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the JDBC connections handed out and not yet closed (database/reportConnectionCount) and
 * warns each time a connection is taken while that count stands above the threshold.
 */
public class ThresholdListener implements DataStoreListener {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger logger = LoggerFactory.getLogger(ThresholdListener.class);

  private final int threshold;
  /**
   * Atomic, so events from many threads are counted correctly without a lock.
   */
  private final AtomicInteger outstanding = new AtomicInteger();

  public ThresholdListener(int aThreshold) {
    this.threshold = aThreshold;
  }

  @Override
  public void processMessage(Event event) {
    if (event instanceof GetConnectionEvent) {
      int count = outstanding.incrementAndGet();
      // Compares the count just taken. With threshold 10, the 11th open connection warns with 11,
      // and every further take warns again until closes bring the count back to 10 or below.
      if (count > threshold) {
        logger.warn("{} connections are outstanding, more than the threshold of {}; connection {} taken from {}",
            count, threshold, ((GetConnectionEvent) event).getConnectionId(),
            ((GetConnectionEvent) event).getDataSourceIdentity());
      }
    } else if (event instanceof ConnectionClosedEvent) {
      outstanding.decrementAndGet();
    }
  }

  int outstandingConnections() {
    return outstanding.get();
  }
}
