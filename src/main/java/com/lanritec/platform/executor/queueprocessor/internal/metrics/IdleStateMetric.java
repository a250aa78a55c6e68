package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.AbstractMetric;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Tracks how much of a fixed measurement window was spent with no tasks running. A busy stopwatch
 * runs while at least one task is running.
 */
public class IdleStateMetric extends AbstractMetric<MetricConfiguration>
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final Stopwatch busyStateStopwatch = Stopwatch.createUnstarted();
  private final Stopwatch measurementWindowStopwatch = Stopwatch.createStarted();
  private long lastWindowIdleTime = -1;
  private final long measurementWindowSize;
  private int runningTaskCount = 0;
  
  protected IdleStateMetric(Builder builder)
  {
    super(new MetricConfiguration(builder));
    measurementWindowSize = builder.measurementWindowSize;
    // The window is the divisor of the idle percentage, so zero or a negative value is rejected at
    // construction.
    Preconditions.checkArgument(measurementWindowSize > 0);
  }
  
  /**
   * Mark task started. Adjusts running task counter. starts busy state stopwatch, if idle state detected 
   */
  public void markTaskStarted()
  {
    // enabled() is checked outside the lock, so a disabled metric skips both counting and
    // synchronization.
    if(this.enabled())
    {
      synchronized (this)
      {
        runningTaskCount++;
        // Only the transition from 0 to 1 running tasks starts the stopwatch. Starting an already
        // running Stopwatch throws IllegalStateException, so overlapping tasks must not restart
        // it.
        if(runningTaskCount == 1)
        {
          busyStateStopwatch.start();
        }
      }
    }
  }
  
  /**
   * Mark task finished. Adjusts running task counter. Stops busy state stopwatch if there are no running tasks.
   */
  public void markTaskFinished()
  {
    if(this.enabled())
    {
      synchronized (this)
      {
        runningTaskCount--;
        // Only the transition to 0 stops the stopwatch. Calls must pair with markTaskStarted, or
        // the count goes negative, and stopping an already stopped Stopwatch throws.
        if(runningTaskCount == 0)
        {
          busyStateStopwatch.stop();
        }
      }
    }
  }

  /**
   * The absolute amount of idle time measured. Value of measurement window is used if no time measured yet.
   */
  public long getIdleTime()
  {
    // Until the first window ends, the busy time so far is used. Once a window has ended, its idle
    // time, scaled to the window size, is kept and returned until the next window ends. Example:
    // window 60000 ms, busy 15000 ms gives idle 60000 - 15000 = 45000 ms.
    synchronized (this)
    {
      rollMeasurementWindow();
      return lastWindowIdleTime >= 0 ? lastWindowIdleTime
          : measurementWindowSize - busyStateStopwatch.elapsed(TimeUnit.MILLISECONDS);
    }
  }
  
  private void rollMeasurementWindow()
  {
    long busyTime = busyStateStopwatch.elapsed(TimeUnit.MILLISECONDS);
    long windowTime = measurementWindowStopwatch.elapsed(TimeUnit.MILLISECONDS);
    if(windowTime >= measurementWindowSize)
    {
      lastWindowIdleTime = measurementWindowSize - busyTime * measurementWindowSize / windowTime;
      measurementWindowStopwatch.reset().start();
      boolean busy = busyStateStopwatch.isRunning();
      busyStateStopwatch.reset();
      if(busy)
      {
        busyStateStopwatch.start();
      }
    }
  }
  
  /**
   * The percentage of idle time regarding measurement window. Value 100% is returned if no time measured yet.
   */
  public double getIdleTimePercentage()
  {
    // Example: 45000 idle out of a 60000 ms window gives 45000 * 100 / 60000 = 75.0.
    return getIdleTime() * 100.D / measurementWindowSize;
  }
  
  public static class Builder extends MetricBuilder<IdleStateMetric, Builder>
  {
    private final long measurementWindowSize;
    
    public Builder(long measurementWindowSize, TimeUnit measurementWindowUnit)
    {
      // The window is normalized to milliseconds, matching the MILLISECONDS unit reported in
      // measurements. For example, (1, MINUTES) becomes 60000.
      this.measurementWindowSize = measurementWindowUnit.toMillis(measurementWindowSize);
    }

    @Override
    public IdleStateMetric create()
    {
      return new IdleStateMetric(this);
    }
  }
  
  @Override
  public MetricSnapshot snapshot()
  {
    return new Snapshot(this);
  }
  
  public static class Snapshot extends MetricSnapshot
  {
    private final long measurementWindowSize;
    private final long idleTime;
    private final double idleTimePercentage;
    
    protected Snapshot(IdleStateMetric metric)
    {
      super(metric.configuration().name());
      this.measurementWindowSize = metric.measurementWindowSize;
      // Idle time and the percentage are read in two steps without the lock, so a task starting or
      // finishing in between can make them slightly inconsistent.
      this.idleTime = metric.getIdleTime();
      this.idleTimePercentage = metric.getIdleTimePercentage();
    }

    public long getMeasurementWindowSize()
    {
      return measurementWindowSize;
    }

    public long getIdleTime()
    {
      return idleTime;
    }

    public double getIdleTimePercentage()
    {
      return idleTimePercentage;
    }

    @Override
    public List<Measurement> measurements()
    {
      return ImmutableList.<Measurement>builder()
          .add(Measurement.measurement("unit", Quantity.Time.MILLISECONDS.name()))
          .add(Measurement.measurement("measurementWindow", measurementWindowSize))
          .add(Measurement.measurement("idleTime", idleTime))
          .add(Measurement.measurement("idleTimePercentage", idleTimePercentage))
          .build();
    }
  }
}
