/*
 * Applies one activation or passivation event to the requestor's PAL. Each constructor picks the
 * statistic set for its kind of event from the finder and keeps the event's metric. performUpdate
 * then increments the count (and the on-demand count for a requested passivation), adds the
 * elapsed time when there is one, and updates the average, last and peak sizes. Each event needs
 * one constructor call and one performUpdate call; a second performUpdate counts the event twice.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Records a requestor's activation or passivation in the requestor's PAL: the count, the time the
 * data took, and the size of the data as average, last and peak. A passivation asked for by a
 * request also counts as an on-demand passivation.
 */
class PALUpdater
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IPAL pal;
  private final PassivationMetric metric;
  private final PALStatistic count;
  private final PALDurationStatistic dataTime;
  private final PALStatistic sizeAverage;
  private final PALStatistic sizeLast;
  private final PALStatistic sizePeak;
  private final PALStatistic onDemandCount;

  PALUpdater(PALStatisticFinder finder, RequestorActivationEvent event)
  {
    this.pal = (IPAL) event.getRequestor().getPAL();
    this.metric = event.getMetric();
    this.count = finder.getActivationCount();
    this.dataTime = finder.getActivationDataTime();
    this.sizeAverage = finder.getActivationSizeAverage();
    this.sizeLast = finder.getActivationSizeLast();
    this.sizePeak = finder.getActivationSizePeak();
    // Activations have no on-demand counter; the null makes performUpdate skip it.
    this.onDemandCount = null;
  }

  PALUpdater(PALStatisticFinder finder, RequestorPassivationEvent event)
  {
    this.pal = (IPAL) event.getRequestor().getPAL();
    this.metric = event.getMetric();
    this.count = finder.getPassivationCount();
    this.dataTime = finder.getPassivationDataTime();
    this.sizeAverage = finder.getPassivationSizeAverage();
    this.sizeLast = finder.getPassivationSizeLast();
    this.sizePeak = finder.getPassivationSizePeak();
    // Only REQUEST passivations count as on demand; REMOVAL and INACTIVITY leave this null.
    this.onDemandCount = event.getReason() == PassivationReason.REQUEST ? finder.getPassivationOnDemandCount() : null;
  }

  void performUpdate()
  {
    ((PALCount) pal.getStatVal(count)).increment();
    if (onDemandCount != null)
    {
      ((PALCount) pal.getStatVal(onDemandCount)).increment();
    }
    // A metric without a timer adds no time, but the event is still counted and its size still
    // recorded.
    if (metric.getTimeElapsed() != null)
    {
      ((PALDuration) pal.getStatVal(dataTime)).add(metric.getTimeElapsed());
    }
    // The size counts toward the average even when it is 0.
    long size = metric.getDataSize();
    ((PALCountAverage) pal.getStatVal(sizeAverage)).addCountToAverage(size);
    PALCount last = (PALCount) pal.getStatVal(sizeLast);
    // Cleared first so that last holds only this event's size, not a running sum.
    last.clear();
    last.add((int) size);
    PALCount peak = (PALCount) pal.getStatVal(sizePeak);
    // The peak changes only for a strictly larger size: with a peak of 5000, a size of 3000 or
    // 5000 leaves it alone, while 7000 replaces it.
    if (size > peak.getCount())
    {
      peak.clear();
      peak.add((int) size);
    }
  }
}
