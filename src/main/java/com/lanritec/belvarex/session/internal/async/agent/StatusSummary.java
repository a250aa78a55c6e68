/*
 * The queue manager fills the package-visible counters directly, then reads them back by name
 * through getAsMap.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Totals of the System-Queue- items in one item status, summed by the queue manager over the
 * tables that hold queue classes: the item count, the number of distinct queue classes, the
 * attempts made and the creation times of the oldest and newest item.
 */
class StatusSummary
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Number of items in the status. */
  int mNumItems = 0;

  /** Number of distinct queue classes holding items in the status (summed per table). */
  int mQueueClasses = 0;

  /** Attempts recorded on the items. */
  int mRetries = 0;

  /** Creation time of the oldest item, null while no item was found. */
  Date mOldestAge = null;

  /** Creation time of the newest item, null while no item was found. */
  Date mMostRecent = null;

  /**
   * Supplies the thread whose date-time utilities format the two times.
   */
  private final QueueManagerImpl mQueueManager;

  StatusSummary(QueueManagerImpl aQueueManager)
  {
    mQueueManager = aQueueManager;
  }

  /**
   * The totals by name; the two times are formatted as date-time stamps with the queue manager's
   * thread, and are empty when the status holds no item.
   */
  Map getAsMap()
  {
    DateTimeUtils dtu = mQueueManager.mThread.getDateTimeUtils();
    Map summary = new HashMap();
    // Counts go in as Integer objects and times as formatted strings, so a status with no items
    // gives 0, 0, 0 and two empty strings.
    summary.put("NumItems", Integer.valueOf(mNumItems));
    summary.put("QueueClasses", Integer.valueOf(mQueueClasses));
    summary.put("Retries", Integer.valueOf(mRetries));
    summary.put("OldestAge", mOldestAge == null ? "" : dtu.formatDateTimeStamp(mOldestAge));
    summary.put("MostRecent", mMostRecent == null ? "" : dtu.formatDateTimeStamp(mMostRecent));
    return summary;
  }
}
