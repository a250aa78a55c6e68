/*
 * Keeps per-stage counters for a data flow: records in and out, error count, total execution time
 * in nanoseconds, an exponential moving average of per-record time, the last output timestamp, and
 * optional detailed stopwatches. The package-private hooks onRecordIn, onRecordOut,
 * updateExecutionTime and incrementErrorCount change a live instance. copy, asStale, merge and
 * diff each build a new instance through the private Builder, either copying or combining every
 * counter. merge and diff accept only metrics with the same stage id and data flow keys. The stale
 * flag drops a snapshot's record count from the moving-average weighting when snapshots are
 * merged.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lanritec.dsm.dnode.api.BatchRecordException;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.metrics.Counter;
import com.lanritec.dsm.dnode.api.metrics.ExponentialMovingAverage;
import com.lanritec.dsm.dnode.api.metrics.JsonSerializableMetric;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;

import java.time.Clock;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class DataFlowStageMetrics extends JsonSerializableMetric<DataFlowStageMetrics>
{
  /**
   * Shared with every derived instance and handed to PerformanceMetrics when detailed metrics are
   * enabled; kept out of JSON together with the clock.
   */
  @JsonIgnore
  private final Ticker ticker;
  /**
   * Supplies the wall-clock milliseconds that onRecordOut stamps.
   */
  @JsonIgnore
  private final Clock clock;
  private final RuleKeys dataFlowKeys;
  private final String stageId;
  private String stageName = "unknown stage";
  private final ExponentialMovingAverage movingAverage;
  private final Counter recordsIn;
  private final Counter recordsOut;
  private final Counter errorsCount;
  /**
   * Volatile so that threads reading metrics see the latest value written by onRecordOut; it stays
   * 0 until the first record goes out.
   */
  private volatile long lastRecordTimestamp;
  /**
   * Starts as the shared non-measuring instance; enableDetailedMetrics replaces it with a
   * measuring one.
   */
  private PerformanceMetrics internalMetrics;
  /**
   * Sum of the positive nanosecond durations passed to either updateExecutionTime overload.
   */
  private final AtomicLong executionTime;
  @JsonProperty("withDetailedMetrics")
  private boolean withDetailedMetrics;

  /**
   * True only on snapshots built by asStale, or on merges where both sides are stale; a stale side
   * adds zero weight to the moving-average merge.
   */
  private final boolean stale;

  public DataFlowStageMetrics(String stageId) {
    this(stageId, null);
  }

  public DataFlowStageMetrics(Clock clock, Ticker ticker, String stageId) {
    this(clock, ticker, stageId, null);
  }

  /**
   * JSON creator: only stageId and dataFlowKeys are read, so the counters restart at zero and the
   * system UTC clock and system ticker are used.
   */
  @JsonCreator
  public DataFlowStageMetrics(@JsonProperty("stageId") String stageId,
      @JsonProperty("dataFlowKeys") RuleKeys dataFlowKeys) {
    this(Clock.systemUTC(), Ticker.systemTicker(), stageId, dataFlowKeys);
  }

  public DataFlowStageMetrics(Clock clock, Ticker ticker, String stageId, RuleKeys dataFlowKeys) {
    this.ticker = ticker;
    this.clock = clock;
    // Null keys become a placeholder pair, so the dataFlowKeys.equals calls in tryMerge and
    // tryDiff always have a receiver.
    this.dataFlowKeys = dataFlowKeys == null ? new RuleKeys("<unknown>", "<unknown>") : dataFlowKeys;
    this.lastRecordTimestamp = 0;
    this.movingAverage = new ExponentialMovingAverage();
    this.recordsIn = new Counter(0);
    this.recordsOut = new Counter(0);
    this.errorsCount = new Counter(0);
    this.stageId = stageId;
    this.executionTime = new AtomicLong();
    this.internalMetrics = PerformanceMetrics.NonMeasuringMetrics.INSTANCE;
    this.withDetailedMetrics = false;
    this.stale = false;
  }

  /**
   * Takes the builder's objects as given; copy and asStale pass fresh copies of every counter,
   * while ticker and clock stay shared.
   */
  private DataFlowStageMetrics(Builder builder) {
    this.ticker = builder.ticker;
    this.clock = builder.clock;
    this.dataFlowKeys = builder.dataFlowKeys;
    this.stageId = builder.stageId;
    this.stageName = builder.stageName;
    this.lastRecordTimestamp = builder.lastRecordTimestamp;
    this.recordsIn = builder.recordsIn;
    this.recordsOut = builder.recordsOut;
    this.movingAverage = builder.movingAverage;
    this.internalMetrics = builder.internalMetrics;
    this.errorsCount = builder.errorsCount;
    this.executionTime = builder.executionTime;
    this.withDetailedMetrics = builder.withDetailedMetrics;
    this.stale = builder.stale;
  }

  /**
   * Snapshot with copied counters and stale set, so merging it later gives its records no weight
   * in the moving average.
   */
  DataFlowStageMetrics asStale() {
    return new Builder()
        .withTicker(ticker)
        .withClock(clock)
        .withRuleKeys(dataFlowKeys)
        .withStageId(stageId)
        .withStageName(stageName)
        .withLastRecordTimestamp(lastRecordTimestamp)
        .withRecordsIn(recordsIn.copy())
        .withRecordsOut(recordsOut.copy())
        .withInternalMetrics(internalMetrics.copy())
        .withErrorsCount(errorsCount.copy())
        .withMovingAverage(movingAverage.copy())
        .withExecutionTime(new AtomicLong(executionTime.get()))
        .withDetailedMetrics(withDetailedMetrics)
        .stale(true)
        .build();
  }

  public String getStageId() {
    return stageId;
  }

  public RuleKeys getDataFlowKeys() {
    return dataFlowKeys;
  }

  /**
   * Discards the current internal metrics and starts a measuring PerformanceMetrics on this
   * instance's ticker.
   */
  public void enableDetailedMetrics() {
    internalMetrics = new PerformanceMetrics(ticker);
    withDetailedMetrics = true;
  }

  public PerformanceMetrics getInternalMetrics() {
    return internalMetrics;
  }

  public void setStageName(String stageName) {
    this.stageName = stageName;
  }

  public String getStageName() {
    return stageName;
  }

  public long getRecordsIn() {
    return recordsIn.get();
  }

  public long getRecordsOut() {
    return recordsOut.get();
  }

  public long getErrorsCount() {
    return errorsCount.get();
  }

  /**
   * Execution time is in nanoseconds, so the 1e-3 factor gives microseconds per record: 5,000,000
   * ns over 1,000 records gives 5.0. With no records in, it returns 0.0 instead of dividing by
   * zero.
   */
  public double getAvgTimePerRecord() {
    long recordsIn = getRecordsIn();
    return recordsIn != 0 ? 1e-3 * (double) getExecutionTime() / recordsIn : 0.0;
  }

  public double getMovingAverage() {
    return movingAverage.getRate();
  }

  @JsonIgnore
  public Map<String, Double> getInternalMetricsAverageTimeInMicros() {
    // Each stopwatch total is scaled by 1e-3 and divided by records in: 2,000,000 over 100 records
    // gives 20.0 microseconds. The map is empty unless detailed metrics are on.
    if (withDetailedMetrics) {
      return ImmutableMap.copyOf(
          Maps.transformValues(internalMetrics.getStopwatches(), time -> 1e-3 * time / getRecordsIn()));
    } else {
      return Collections.emptyMap();
    }
  }

  public long getExecutionTime() {
    return executionTime.get();
  }

  public long getLastRecordTimestamp() {
    return lastRecordTimestamp;
  }

  void onRecordIn() {
    recordsIn.incrementAndGet();
  }

  /**
   * Records the wall-clock time in milliseconds of the latest record sent out.
   */
  void onRecordOut() {
    recordsOut.incrementAndGet();
    lastRecordTimestamp = clock.millis();
  }

  /**
   * Zero or negative durations are ignored, so neither the total nor the moving average changes.
   */
  void updateExecutionTime(long timeInNanos) {
    if (timeInNanos > 0) {
      executionTime.addAndGet(timeInNanos);
      movingAverage.update(timeInNanos);
    }
  }

  /**
   * Batch form: the whole duration goes into the total, and the moving average gets the per-record
   * mean by integer division. For example, 1,000 ns over 3 records feeds 333. Any non-positive
   * time or count skips both updates.
   */
  void updateExecutionTime(long timeInNanos, long records) {
    if (timeInNanos > 0 && records > 0) {
      executionTime.addAndGet(timeInNanos);
      movingAverage.update(timeInNanos / records);
    }
  }

  /**
   * If t carries a BatchRecordException, one error is counted per individual record exception, so
   * an empty list adds nothing. Any other throwable counts as one error.
   */
  void incrementErrorCount(Throwable t) {
    Optional<BatchRecordException> brException = BatchRecordException.getFromThrowable(t);
    if (!brException.isPresent()) {
      errorsCount.incrementAndGet();
    } else {
      ImmutableList<Exception> individualExceptions = brException.get().getIndividualRecordExceptions();
      errorsCount.addAndGet(individualExceptions.size());
    }
  }

  /**
   * Stage metrics can be merged only if they have the same stageId and data flow keys.
   *
   * @return merged metrics
   */
  @Override
  public DataFlowStageMetrics merge(DataFlowStageMetrics other) {
    // A null argument yields a copy of this instance rather than an error.
    if (other == null) {
      return copy();
    }
    Optional<DataFlowStageMetrics> merged = tryMerge(other);
    if (merged.isPresent()) {
      return merged.get();
    }
    throw new IllegalArgumentException("Stages are different. Only metrics from the same stage can be merged");
  }

  /**
   * A match needs equal stageId and dataFlowKeys, and stageName is not compared; other must not be
   * null.
   */
  public Optional<DataFlowStageMetrics> tryMerge(DataFlowStageMetrics other) {
    if (stageId.equals(other.stageId) &&
        dataFlowKeys.equals(other.dataFlowKeys)) {
      return Optional.of(mergeInternal(other));
    } else {
      return Optional.absent();
    }
  }

  /**
   * Rules: the stage name comes from other and the later timestamp wins (for example, 1,200 beats
   * 900). Counters are combined by their own merge, execution times are summed, and the moving
   * average is weighted by each side's records in. The detailed flag and stale stay set only if
   * both sides have them.
   */
  private DataFlowStageMetrics mergeInternal(DataFlowStageMetrics other) {
    return new Builder()
        .withTicker(ticker)
        .withClock(clock)
        .withRuleKeys(dataFlowKeys)
        .withStageId(stageId)
        .withStageName(other.stageName)
        .withLastRecordTimestamp(lastRecordTimestamp > other.lastRecordTimestamp ?
            lastRecordTimestamp : other.lastRecordTimestamp)
        .withRecordsIn(recordsIn.merge(other.recordsIn))
        .withRecordsOut(recordsOut.merge(other.recordsOut))
        .withMovingAverage(movingAverage.merge(stale ? 0 : getRecordsIn(), other.movingAverage, other.stale ? 0 : other.getRecordsIn()))
        .withInternalMetrics(internalMetrics.merge(other.internalMetrics))
        .withErrorsCount(errorsCount.merge(other.errorsCount))
        .withExecutionTime(new AtomicLong(executionTime.get() + other.executionTime.get()))
        .withDetailedMetrics(withDetailedMetrics && other.withDetailedMetrics)
        .stale(stale && other.stale)
        .build();
  }

  /**
   * Returns the difference between these metrics and the other metrics of the same stage.
   */
  @Override
  public DataFlowStageMetrics diff(DataFlowStageMetrics other) {
    // A null argument yields a copy of this instance.
    if (other == null) {
      return copy();
    }
    Optional<DataFlowStageMetrics> diffed = tryDiff(other);
    if (diffed.isPresent()) {
      return diffed.get();
    }
    throw new IllegalArgumentException("Stages are different. Only metrics from the same stage can be merged");
  }

  @Override
  public DataFlowStageMetrics copy() {
    return new Builder()
        .withTicker(ticker)
        .withClock(clock)
        .withRuleKeys(dataFlowKeys)
        .withStageId(stageId)
        .withStageName(stageName)
        .withLastRecordTimestamp(lastRecordTimestamp)
        .withRecordsIn(recordsIn.copy())
        .withRecordsOut(recordsOut.copy())
        .withMovingAverage(movingAverage.copy())
        .withInternalMetrics(internalMetrics.copy())
        .withErrorsCount(errorsCount.copy())
        .withExecutionTime(new AtomicLong(executionTime.get()))
        .withDetailedMetrics(withDetailedMetrics)
        .stale(stale)
        .build();
  }

  /**
   * Uses the same identity check as tryMerge; other must not be null.
   */
  public Optional<DataFlowStageMetrics> tryDiff(DataFlowStageMetrics other) {
    if (stageId.equals(other.stageId) &&
        dataFlowKeys.equals(other.dataFlowKeys)) {
      return Optional.of(diffInternal(other));
    } else {
      return Optional.absent();
    }
  }

  /**
   * Subtracts other's counters from this one's; for example, 9,000 ns minus 4,000 ns of execution
   * time leaves 5,000. Name, timestamp, detailed flag and stale come from this side only.
   */
  private DataFlowStageMetrics diffInternal(DataFlowStageMetrics other) {
    return new Builder()
        .withTicker(ticker)
        .withClock(clock)
        .withRuleKeys(dataFlowKeys)
        .withStageId(stageId)
        .withStageName(stageName)
        .withLastRecordTimestamp(lastRecordTimestamp)
        .withRecordsIn(recordsIn.diff(other.recordsIn))
        .withRecordsOut(recordsOut.diff(other.recordsOut))
        .withMovingAverage(movingAverage.diff(other.movingAverage))
        .withInternalMetrics(internalMetrics.diff(other.internalMetrics))
        .withErrorsCount(errorsCount.diff(other.errorsCount))
        .withExecutionTime(new AtomicLong(executionTime.get() - other.executionTime.get()))
        .withDetailedMetrics(withDetailedMetrics)
        .stale(stale)
        .build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataFlowStageMetrics that = (DataFlowStageMetrics) o;
    // Compares the same fields that hashCode hashes. Clock, moving average and stale are left out,
    // so a stale snapshot can equal its live source when their counters match.
    return lastRecordTimestamp == that.lastRecordTimestamp &&
        withDetailedMetrics == that.withDetailedMetrics &&
        ticker.equals(that.ticker) &&
        Objects.equals(dataFlowKeys, that.dataFlowKeys) &&
        stageId.equals(that.stageId) &&
        Objects.equals(stageName, that.stageName) &&
        recordsIn.equals(that.recordsIn) &&
        recordsOut.equals(that.recordsOut) &&
        errorsCount.equals(that.errorsCount) &&
        internalMetrics.equals(that.internalMetrics) &&
        executionTime.get() == that.executionTime.get();
  }

  @Override
  public int hashCode() {

    return Objects.hash(ticker, dataFlowKeys, stageId, stageName, recordsIn, recordsOut, errorsCount,
        lastRecordTimestamp, internalMetrics, executionTime.get(), withDetailedMetrics);
  }

  /**
   * Used by copy, asStale, merge and diff to set every field of a new instance directly.
   */
  private static class Builder {
    private Ticker ticker;
    private Clock clock;
    private RuleKeys dataFlowKeys;
    private String stageId;
    private String stageName = "unknown stage";
    private Counter recordsIn;
    private Counter recordsOut;
    private boolean stale;
    private ExponentialMovingAverage movingAverage;
    private Counter errorsCount;
    private long lastRecordTimestamp;
    private PerformanceMetrics internalMetrics;
    private AtomicLong executionTime;
    private boolean withDetailedMetrics;

    @SuppressWarnings("SameParameterValue")
    private Builder withTicker(Ticker ticker) {
      this.ticker = ticker;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withRuleKeys(RuleKeys dataFlowKeys) {
      this.dataFlowKeys = dataFlowKeys;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withStageId(String stageId) {
      this.stageId = stageId;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withStageName(String stageName) {
      this.stageName = stageName;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withRecordsIn(Counter recordsIn) {
      this.recordsIn = recordsIn;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withRecordsOut(Counter recordsOut) {
      this.recordsOut = recordsOut;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder stale(boolean stale) {
      this.stale = stale;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withMovingAverage(ExponentialMovingAverage movingAverage) {
      // Copies again, so the built instance always owns its own moving average, even when handed a
      // live one.
      this.movingAverage = movingAverage.copy();
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withErrorsCount(Counter errorsCount) {
      this.errorsCount = errorsCount;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withLastRecordTimestamp(long lastRecordTimestamp) {
      this.lastRecordTimestamp = lastRecordTimestamp;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withInternalMetrics(PerformanceMetrics internalMetrics) {
      this.internalMetrics = internalMetrics;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withExecutionTime(AtomicLong executionTime) {
      this.executionTime = executionTime;
      return this;
    }

    @SuppressWarnings("SameParameterValue")
    private Builder withDetailedMetrics(boolean withDetailedMetrics) {
      this.withDetailedMetrics = withDetailedMetrics;
      return this;
    }

    /**
     * Only ticker and stageId are checked. A missing counter fails only when it is first used.
     */
    private DataFlowStageMetrics build() {
      Preconditions.checkNotNull(ticker);
      Preconditions.checkNotNull(stageId);
      return new DataFlowStageMetrics(this);
    }
  }
}
