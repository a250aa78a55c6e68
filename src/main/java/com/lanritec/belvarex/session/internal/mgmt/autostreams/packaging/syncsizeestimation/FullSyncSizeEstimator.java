/*
 * Predicts the size of a full sync from the sizes of earlier full syncs for the same access group
 * and channel, held in one node-wide instance. insertData appends a sample of operator, assignment
 * count and size, keeping at most MAX_SAMPLES per key, and predictSize fits a straight line of
 * size over assignment count. When the asking user has a sample, the slope is applied from that
 * user's latest sample; otherwise the fitted line's intercept is used. Both methods are
 * synchronized on the single instance, which guards the shared map.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.syncsizeestimation;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the download size of a full sync before it is built, from the sizes of the full syncs
 * already served on this node for the same access group and channel. The size grows with the
 * number of assignments packaged, so the estimate is the least-squares line of size over
 * assignment count; the operator's own last sync, when known, sets the line's offset. The most
 * recent samples are kept per access group and channel.
 */
public final class FullSyncSizeEstimator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * One estimator for the node; the package-private constructor allows other instances only within
   * this package.
   */
  private static final FullSyncSizeEstimator INSTANCE = new FullSyncSizeEstimator();
  /**
   * When a 201st sample arrives for a key, the oldest is dropped, so the fit follows recent syncs.
   */
  static final int MAX_SAMPLES = 200;
  /** Returned when nothing is known yet for the access group and channel. */
  public static final long UNKNOWN = -1L;

  private final Map<String, Deque<Sample>> samples = new HashMap<>();

  FullSyncSizeEstimator()
  {
  }

  public static FullSyncSizeEstimator getInstance()
  {
    return INSTANCE;
  }

  private static String key(String accessGroupKey, String channelId)
  {
    // Access group and channel joined by "|", e.g. "AG1|web".
    return accessGroupKey + "|" + channelId;
  }

  public synchronized void insertData(String accessGroupKey, String channelId, String operator, int assignmentsCount, long downloadSize)
  {
    Deque<Sample> list = samples.computeIfAbsent(key(accessGroupKey, channelId), k -> new ArrayDeque<>());
    list.addLast(new Sample(operator, assignmentsCount, downloadSize));
    if (list.size() > MAX_SAMPLES)
    {
      list.removeFirst();
    }
  }

  public synchronized long predictSize(String accessGroupKey, String channelId, String userID, int assignmentsCount)
  {
    Deque<Sample> list = samples.get(key(accessGroupKey, channelId));
    if (list == null || list.isEmpty())
    {
      return UNKNOWN;
    }
    double n = list.size();
    double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
    Sample own = null;
    for (Sample s : list)
    {
      sumX += s.assignments;
      sumY += s.size;
      // The products are taken in double so that large counts and sizes do not overflow int or
      // long arithmetic.
      sumXX += (double) s.assignments * s.assignments;
      sumXY += (double) s.assignments * s.size;
      if (s.operator != null && s.operator.equals(userID))
      {
        // The last matching sample wins, and since samples are appended in order it is the user's
        // most recent one.
        own = s;
      }
    }
    // The denominator is zero whenever every sample has the same assignment count, including a
    // single sample.
    double denominator = n * sumXX - sumX * sumX;
    // With a single assignment count seen the slope is unknown: sizes are taken as flat.
    double slope = denominator == 0 ? 0 : (n * sumXY - sumX * sumY) / denominator;
    double estimate;
    if (own != null)
    {
      // E.g. own sample of 5000 at 10 assignments with slope 100, asked for 12 assignments: 5000 +
      // 100 * 2 = 5200.
      estimate = own.size + slope * (assignmentsCount - own.assignments);
    }
    else
    {
      // E.g. samples (10, 2000) and (20, 3000): slope 100, intercept (5000 - 100 * 30) / 2 = 1000,
      // so 15 assignments predict 2500.
      double intercept = (sumY - slope * sumX) / n;
      estimate = intercept + slope * assignmentsCount;
    }
    // The estimate is rounded, and a negative value, possible with a steep slope and few
    // assignments, is returned as 0.
    return Math.max(0L, Math.round(estimate));
  }

  private static final class Sample
  {
    final String operator;
    final int assignments;
    final long size;

    Sample(String operator, int assignments, long size)
    {
      this.operator = operator;
      this.assignments = assignments;
      this.size = size;
    }
  }
}
