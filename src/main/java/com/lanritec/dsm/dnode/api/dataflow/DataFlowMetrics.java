/*
 * Collects the run-time metrics of one data flow run: its job status and first failure, records
 * processed, SLA violations, processing, idle and flush stopwatches, a run timer, lag, and one
 * metrics entry per stage in stage order. The execution side drives it through paired calls:
 * startedProcessing and stoppedProcessing alternate the processing and idle watches,
 * startingRecord and finishedRecord time a single record, and the status methods move the job
 * state, which is frozen once an end state is reached. The cached CPU-time speed is recomputed
 * when the record count changes and when execution stops. Snapshots are combined with merge, diff
 * and copy, which pair stage entries by index and build the result through the private Builder. A
 * snapshot can be marked stale so that merges ignore its rates.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.primitives.Longs;
import com.lanritec.dsm.dnode.api.metrics.Counter;
import com.lanritec.dsm.dnode.api.metrics.ExponentialMovingAverage;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.metrics.JsonSerializableMetric;
import com.lanritec.dsm.dnode.api.metrics.Metric;
import com.lanritec.dsm.dnode.api.metrics.Stopwatch;
import com.lanritec.dsm.dnode.api.metrics.Timer;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataFlowMetrics aggregates all the metrics associated with a Data Flow Run as well as
 * all the DataFlow Shape's (stage) Metrics, and the state of the run (DF Job Status).
 */
public class DataFlowMetrics extends JsonSerializableMetric<DataFlowMetrics> {

  private static final Logger log = LoggerFactory.getLogger(DataFlowMetrics.class);

  /**
   * Caps how many later failures statusFail attaches as suppressed exceptions to the first
   * recorded error.
   */
  private static final int ERROR_SUPPRESSED_LIMIT = 3;

  /**
   * Wall clock in milliseconds, used only for lastUpdateTime.
   */
  @JsonIgnore
  private final Clock clock;
  /**
   * Nanosecond source shared by the timer, the three stopwatches and the per-record timing in
   * startingRecord and finishedRecord.
   */
  @JsonIgnore
  private final Ticker ticker;

  private final Counter recordsProcessed;

  /**
   * Started by the first statusInProgress and stopped by the completed, stopped, paused and failed
   * transitions.
   */
  private final Timer timer;
  private final Counter slaViolations;
  @JsonProperty("processingWatch")
  private final Stopwatch processingWatch;
  @JsonProperty("flushWatch")
  private final Stopwatch flushWatch;
  @JsonProperty("idleWatch")
  private final Stopwatch idleWatch;

  /**
   * Normally written through changeStatus, which refuses changes after an end state; setStatus
   * writes it directly.
   */
  private volatile JobStatus status;

  /**
   * Records per second of processing-watch time, cached by calculateCpuTimeSpeed rather than
   * computed on read.
   */
  private double cpuTimeSpeed;
  /**
   * Order matters: merge, diff and canMerge pair entries by index, not by stage id.
   */
  private final List<DataFlowStageMetrics> stageMetrics;
  private volatile Throwable error;
  @JsonProperty("withDetailedMetrics")
  private boolean withDetailedMetrics = false;

  /**
   * Milliseconds from the clock, refreshed on status changes, record counts, lag changes and
   * enabling detailed metrics.
   */
  private long lastUpdateTime;

  // Tracks the processing time of each input record from source to destination
  private final ExponentialMovingAverage movingAverage;
  /**
   * The value -1 means no lag has been reported yet; mergeLag and diffLag treat any negative value
   * as unset.
   */
  private long lag;

  /**
   * True only on snapshots made by asStale or on merges where both sides were stale.
   */
  private final boolean stale;

  // Time in nanoseconds when the input record started to be processed,
  // this is used to calculate the input records' total processing time.
  @JsonIgnore
  private long startedProcessingNanos = -1;

  /**
   * Used by Jackson when reading JSON, with the system UTC clock and the system ticker.
   */
  @JsonCreator
  public DataFlowMetrics(@JsonProperty("stageMetrics") List<DataFlowStageMetrics> stageMetrics) {
    this(Clock.systemUTC(), Ticker.systemTicker(), stageMetrics);
  }

  @VisibleForTesting public DataFlowMetrics(Clock clock, Ticker ticker, List<DataFlowStageMetrics> stageMetrics) {
    this.clock = clock;
    this.ticker = ticker;
    // The caller's list is copied into a new synchronized list, so later changes to the caller's
    // list do not reach this object.
    this.stageMetrics = Collections.synchronizedList(new ArrayList<>(stageMetrics));
    this.recordsProcessed = new Counter(0);
    this.status = JobStatus.NEW;
    this.timer = new Timer(ticker);
    this.slaViolations = new Counter(0);
    this.processingWatch = new Stopwatch(ticker);
    this.flushWatch = new Stopwatch(ticker);
    this.idleWatch = new Stopwatch(ticker);
    this.cpuTimeSpeed = 0.0d;
    this.movingAverage = new ExponentialMovingAverage();
    this.stale = false;
    // Starts the update time at construction, and lag at -1 meaning unset.
    this.lastUpdateTime = getTime();
    this.lag = -1L;
  }

  /**
   * Takes the builder's objects as they are, without copying, so the caller of build owns what it
   * passed in.
   */
  private DataFlowMetrics(Builder builder) {
    this.clock = builder.clock;
    this.ticker = builder.ticker;
    this.status = builder.status;
    this.error = builder.error;
    this.recordsProcessed = builder.recordsProcessed;
    this.timer = builder.timer;
    this.slaViolations = builder.slaViolations;
    this.stageMetrics = builder.stageMetrics;
    this.withDetailedMetrics = builder.withDetailedMetrics;
    this.processingWatch = builder.processingWatch;
    this.flushWatch = builder.flushWatch;
    this.idleWatch = builder.idleWatch;
    this.cpuTimeSpeed = builder.cpuTimeSpeed;
    this.movingAverage = builder.movingAverage;
    this.stale = builder.stale;
    this.lag = builder.lag;
    this.lastUpdateTime = builder.lastUpdateTime;
  }

  /**
   * A stale side contributes no rate. If both are stale, m2's rate is returned. Otherwise the
   * rates add, for example 10 and 20 records per second merge to 30.
   */
  private double mergeCpuTimeSpeed(DataFlowMetrics m1, DataFlowMetrics m2) {
    if (m1.stale) return m2.cpuTimeSpeed;
    if (m2.stale) return m1.cpuTimeSpeed;
    return m1.cpuTimeSpeed + m2.cpuTimeSpeed;
  }

  private double diffCpuTimeSpeed(DataFlowMetrics m1, DataFlowMetrics m2) {
    // A stale baseline contributes nothing to subtract, so the current rate is kept as is;
    // otherwise the rates are diffed weighted by the records processed on each side.
    if (m2.stale) return m1.cpuTimeSpeed;
    // Example: a rate of 30 over 300 records diffed against 20 over 100 gives (9000 - 2000) / 200
    // = 35 for the 200 new records.
    return weightedDiff(m1.cpuTimeSpeed, m1.getRecordsProcessed(), m2.cpuTimeSpeed, m2.getRecordsProcessed());
  }

  /**
   * Counters, timer and stopwatches are copied into new objects. The moving average is the
   * source's own instance. Stage entries are made stale one by one, or, when not stale, the list
   * is copied but its entries are shared.
   */
  private DataFlowMetrics(DataFlowMetrics metrics, boolean stale) {
      clock = metrics.clock;
      ticker = metrics.ticker;
      this.stale = stale;
      status = metrics.status;
      error = metrics.error;
      recordsProcessed = new Counter(metrics.recordsProcessed.get());
      timer = new Timer(metrics.timer);
      slaViolations = new Counter(metrics.slaViolations.get());
      stageMetrics = stale
        ? Collections.synchronizedList(metrics.stageMetrics.stream().map(DataFlowStageMetrics::asStale).collect(Collectors.toList()))
        : Collections.synchronizedList(new ArrayList<>(metrics.stageMetrics));
      withDetailedMetrics = metrics.withDetailedMetrics;
      processingWatch = new Stopwatch(metrics.processingWatch);
      flushWatch = new Stopwatch(metrics.flushWatch);
      idleWatch = new Stopwatch(metrics.idleWatch);
      cpuTimeSpeed = metrics.cpuTimeSpeed;
      movingAverage = metrics.movingAverage;
      lastUpdateTime = metrics.lastUpdateTime;
      lag = metrics.lag;
    }

  /**
   * The snapshot keeps every value, but merges then drop its CPU speed and give it zero weight in
   * the moving average, and diffs against it keep the current CPU speed unchanged.
   */
  public DataFlowMetrics asStale() {
    return new DataFlowMetrics(this, true);
  }

  public boolean isStale() {
    return stale;
  }

  // Calculates the value which, combined with (value2, weight2), gives the same weighted
  // result as just (value1, weight1):
  //
  // (value1 * weight1 - value2 * weight2) / (weight1 - weight2)
  //
  // NaN values are treated as zeroes.
  // Returns 0 when weight1 <= weight2, and value1 when value2 is zero.
  double weightedDiff(double value1, long weight1, double value2, long weight2) {
    // If one of the values is NaN, consider it as just zero.
    value1 = Double.isNaN(value1) ? 0d : value1;
    value2 = Double.isNaN(value2) ? 0d : value2;

    // No meaningful diff when weight1 does not exceed weight2
    if (weight1 <= weight2) return 0;

    // If value2 is zero, there's nothing to subtract.
    if (value2 == 0) return value1;

    // Example: value1 30 at weight 300 and value2 20 at weight 100 give (9000 - 2000) / 200 = 35.
    return (value1 * weight1 - value2 * weight2) / (weight1 - weight2);
  }

  /**
   * Unset stays unset only when both sides are unset. Otherwise a negative side counts as zero,
   * for example -1 and 5 merge to 5.
   */
  private long mergeLag(long lag1, long lag2) {
    if (lag1 < 0 && lag2 < 0) return -1;
    return Math.max(lag1, 0) + Math.max(lag2, 0);
  }

  /**
   * The result can be negative, for example lags 2 and 5 give -3, while 3 against an unset -1
   * gives 3.
   */
  private long diffLag(long lag1, long lag2) {
    if (lag1 < 0 && lag2 < 0) return -1;
    return Math.max(lag1, 0) - Math.max(lag2, 0);
  }

  /**
   * When the stage layouts differ, the list with the newer lastUpdateTime field is returned as is,
   * with ties going to m2. Otherwise canMerge has ensured equal sizes and matching ids and keys at
   * each index, so the entries can be merged pairwise.
   */
  private static List<DataFlowStageMetrics> mergeStageMetrics(DataFlowMetrics m1, DataFlowMetrics m2) {
    if (!m1.canMerge(m2)) {
      log.warn("Unable to merge data flow shape metrics, choosing latest metrics [{}]", Longs.max(m1.lastUpdateTime, m2.lastUpdateTime));
      return m1.lastUpdateTime > m2.lastUpdateTime ? m1.stageMetrics : m2.stageMetrics;
    }

    List<DataFlowStageMetrics> stageMetrics = Collections.synchronizedList(new ArrayList<>(m1.stageMetrics.size()));
    for (int i = 0; i < m1.stageMetrics.size(); i++) {
      DataFlowStageMetrics sm1 = m1.stageMetrics.get(i);
      DataFlowStageMetrics sm2 = m2.stageMetrics.get(i);
      stageMetrics.add(sm1.merge(sm2));
    }
    return stageMetrics;
  }

  /**
   * When the stage layouts differ, this side's own list is returned unchanged instead of a diff.
   */
  private static List<DataFlowStageMetrics> diffStageMetrics(DataFlowMetrics m1, DataFlowMetrics m2) {
    if (!m1.canMerge(m2)) {
      log.warn("Unable to diff data flow shape metrics, choosing latest metrics [{}]", m1.lastUpdateTime);
      return m1.stageMetrics;
    }

    List<DataFlowStageMetrics> stageMetrics = Collections.synchronizedList(new ArrayList<>(m1.stageMetrics.size()));
    for (int i = 0; i < m1.stageMetrics.size(); i++) {
      DataFlowStageMetrics sm1 = m1.stageMetrics.get(i);
      DataFlowStageMetrics sm2 = m2.stageMetrics.get(i);
      stageMetrics.add(sm1.diff(sm2));
    }

    return stageMetrics;
  }

  /**
   * Each entry is copied with its own copy method, so the result shares no stage objects with the
   * input.
   */
  private static List<DataFlowStageMetrics> copyStageMetrics(List<DataFlowStageMetrics> other) {
    List<DataFlowStageMetrics> resultMetrics = Collections.synchronizedList(new ArrayList<>(other.size()));
    for (DataFlowStageMetrics otherEntry : other) {
      resultMetrics.add(otherEntry.copy());
    }
    return resultMetrics;
  }

  /**
   * Concatenates without merging: all source sub-flow stages first, then the main flow's stages,
   * then the destination sub-flow stages. The stage objects themselves are shared, and the
   * returned list is a plain, unsynchronized ArrayList.
   */
  public static List<DataFlowStageMetrics> getMergedStageMetrics(List<DataFlowStageMetrics> mainFlowStages,
                                                                 List<DataFlowMetrics> sourceSubFlows,
                                                                 List<DataFlowMetrics> destinationSubFlows) {
    List<DataFlowStageMetrics> allStageMetrics = new ArrayList<>();

    for (DataFlowMetrics flowMetrics : sourceSubFlows) {
      allStageMetrics.addAll(flowMetrics.getAllStageMetrics());
    }
    allStageMetrics.addAll(mainFlowStages);

    for (DataFlowMetrics flowMetrics : destinationSubFlows) {
      allStageMetrics.addAll(flowMetrics.getAllStageMetrics());
    }

    return allStageMetrics;
  }

  /**
   * Returns the larger of this object's update time and each stage's last record timestamp.
   */
  public long getLastUpdateTime() {
    long lastMetricUpdateTime = lastUpdateTime;
    for (DataFlowStageMetrics stageMetric : stageMetrics) {
      lastMetricUpdateTime = Math.max(lastMetricUpdateTime, stageMetric.getLastRecordTimestamp());
    }
    return lastMetricUpdateTime;
  }

  private long getTime() {
    return clock.millis();
  }

  /**
   * Linear scan returning the first entry with this id, or null when none matches. A null stageId
   * throws NullPointerException.
   */
  public DataFlowStageMetrics getStageMetrics(String stageId) {
    for (DataFlowStageMetrics metrics : stageMetrics) {
      if (stageId.equals(metrics.getStageId())) {
        return metrics;
      }
    }
    return null;
  }

  /**
   * Stages that received no records are skipped. Among the rest, the one with the highest
   * execution time wins, and on a tie the earlier stage is kept. The result is empty when no stage
   * has input.
   */
  public Optional<DataFlowStageMetrics> getSlowestStageMetrics() {
    DataFlowStageMetrics result = null;
    for (DataFlowStageMetrics metrics : stageMetrics) {
      if (metrics.getRecordsIn() == 0) continue;
      if (result == null || result.getExecutionTime() < metrics.getExecutionTime()) {
        result = metrics;
      }
    }
    return Optional.ofNullable(result);
  }

  /**
   * Enables detailed metrics on this metrics object and all of its stage metrics.
   */
  public void enableDetailedMetrics() {
    for (DataFlowStageMetrics metrics : stageMetrics) {
      metrics.enableDetailedMetrics();
    }
    this.withDetailedMetrics = true;
    this.lastUpdateTime = getTime();
  }

  /**
   * A null status is ignored. Unlike the status methods, this skips the end-state guard and leaves
   * lastUpdateTime untouched.
   */
  public void setStatus(JobStatus status) {
    if (status != null) {
      this.status = status;
    }
  }

  @JsonIgnore
  public List<DataFlowStageMetrics> getAllStageMetrics() {
    return stageMetrics;
  }

  public JobStatus getStatus() {
    return status;
  }

  @JsonIgnore
  public Throwable getError() {
    return error;
  }

  public long getRecordsProcessed() {
    return recordsProcessed.get();
  }

  public long getSlaViolations() {
    return slaViolations.get();
  }

  /**
   * Starting an already running watch is a no-op, so repeated calls do not restart the processing
   * time.
   */
  void startedProcessing() {
    this.idleWatch.stop();
    this.processingWatch.startIfNotRunning();
  }

  /**
   * Overwrites any pending start, so only the latest startingRecord counts toward the next
   * finishedRecord.
   */
  void startingRecord() {
    startedProcessingNanos = ticker.read();
  }

  /**
   * Only counts when a start is pending. Example: a start at 1000 ns and a finish at 4000 ns feed
   * 3000 ns into the moving average. Durations of zero or less are dropped, and resetting to -1
   * makes a second finish without a new start a no-op.
   */
  void finishedRecord() {
    if (startedProcessingNanos != -1) {
      long inputRecordProcessedTimeNanos = ticker.read() - startedProcessingNanos;
      if (inputRecordProcessedTimeNanos > 0) {
        movingAverage.update(inputRecordProcessedTimeNanos);
      }
      startedProcessingNanos = -1;
    }
  }

  /**
   * Mirror of startedProcessing: wall time not spent processing accrues on the idle watch.
   */
  void stoppedProcessing() {
    this.processingWatch.stop();
    this.idleWatch.startIfNotRunning();
  }

  public double getMovingAverage() {
    return movingAverage.getRate();
  }

  @JsonIgnore
  public long getProcessingTimeNanos() {
    return processingWatch.getElapsedNanos();
  }

  @JsonIgnore
  public long getIdleTimeNanos() {
    return idleWatch.getElapsedNanos();
  }

  /**
   * All watches are stopped before the CPU speed is recomputed, so the final rate uses the
   * complete processing time.
   */
  void stoppedExecution() {
    this.processingWatch.stop();
    this.idleWatch.stop();
    this.flushWatch.stop();
    calculateAvgTimePerRecordAndCpuSpeed();
  }

  void startedFlushing() {
    this.flushWatch.startIfNotRunning();
  }

  void stoppedFlushing() {
    this.flushWatch.stop();
  }

  @JsonIgnore
  public long getFlushTimeNanos() {
    return flushWatch.getElapsedNanos();
  }

  @JsonIgnore
  public long getFlushCount() {
    return flushWatch.getTimesCalled();
  }

  /**
   * Adds up the error counts of all stages in an int.
   */
  public int getErrorsCount() {
    int errors = 0;
    for (DataFlowStageMetrics stageMetric : getAllStageMetrics()) {
      errors += stageMetric.getErrorsCount();
    }
    return errors;
  }

  /**
   * The timer is stopped only if it ran and is not yet stopped. The status change is still ignored
   * if another end state came first.
   */
  public void statusCompleted() {
    if (!timer.stopped() && timer.started()) {
      timer.stop();
    }
    log.debug("Setting metrics status to COMPLETED");
    changeStatus(JobStatus.COMPLETED);
  }

  /**
   * Starts the timer only the first time, so resuming after a pause does not restart it.
   */
  void statusInProgress() {
    if(!timer.started()) {
      timer.start();
    }
    changeStatus(JobStatus.IN_PROGRESS);
  }

  public void statusStopped() {
    if (!timer.stopped() && timer.started()) {
     timer.stop();
    }
    changeStatus(JobStatus.STOPPED);
  }

  public void statusStopping() {
    changeStatus(JobStatus.STOPPING);
  }

  public void statusPaused() {
    if (!timer.stopped() && timer.started()) {
      timer.stop();
    }
    changeStatus(JobStatus.PAUSED);
  }

  /**
   * Skipped when already paused, so a late pausing signal cannot move a paused job back to
   * pausing.
   */
  public void statusPausing() {
    if(status != JobStatus.PAUSED) {
      changeStatus(JobStatus.PAUSING);
    }
  }


  /**
   * The first error becomes the primary one. Later distinct errors are attached as suppressed
   * exceptions, up to three of them, and the same instance is never attached twice. The error is
   * recorded even when changeStatus ignores the status change.
   */
  public void statusFail(Throwable error) {
    if (!timer.stopped() && timer.started()) {
      timer.stop();
    }
    changeStatus(JobStatus.FAILED);
    if (this.error == null) {
      this.error = error;
    } else if (this.error != error && this.error.getSuppressed().length < ERROR_SUPPRESSED_LIMIT) {
      this.error.addSuppressed(error);
    }
  }

  /**
   * Synchronized so concurrent transitions cannot both pass the end-state check. The update time
   * is refreshed even when the change is ignored.
   */
  private synchronized void changeStatus(JobStatus newStatus) {
    if (status != null && status.isEndState()) {
      log.debug("It is not possible to update the status of an already finished metrics. Current status [{}]. Attempt: [{}]. Ignoring change.", status, newStatus);
    } else {
      log.debug("Setting metrics status to [{}]", newStatus);
      status = newStatus;
    }
    this.lastUpdateTime = getTime();
  }

  /**
   * The count is incremented before the speed is recomputed, so the new rate includes this record.
   */
  public long recordProcessed() {
    lastUpdateTime = getTime();
    long records = recordsProcessed.incrementAndGet();
    calculateAvgTimePerRecordAndCpuSpeed();
    return records;
  }

  /**
   * Adds count and returns the new running total.
   */
  public long slaViolations(int count) {
    return slaViolations.addAndGet(count);
  }

  @JsonIgnore
  public double getSLAViolationPercentage() {
    // Example: 5 violations over 200 records give 2.5.
    long processed = recordsProcessed.get();
    if (processed == 0) {
      return 0.0;
    }
    return 100.0 * slaViolations.get() / processed;
  }

  private void calculateAvgTimePerRecordAndCpuSpeed() {
    calculateCpuTimeSpeed();
  }

  /**
   * Example: 500 records over 2e9 ns of processing give 250 records per second. With no processing
   * time yet, the previous value is kept instead of dividing by zero.
   */
  private void calculateCpuTimeSpeed() {
    long totalProcessingTime = getTotalProcessingTimeNanos();
    if (totalProcessingTime != 0) {
      cpuTimeSpeed = (((double) getRecordsProcessed()) / (double) totalProcessingTime) * 1e9d;
    }
  }

  public Timer getTimer() {
    return timer;
  }

  public double getWallTimeSpeed(long elapsedTimeInMillis) {
    // The record count is multiplied by 1000 in long arithmetic before the cast. Example: 600
    // records over 3000 ms give 200 per second.
    return elapsedTimeInMillis == 0L ? 0d : (double) (getRecordsProcessed() * 1000) / elapsedTimeInMillis;
  }

  public double getCpuTimeSpeed() {
    return cpuTimeSpeed;
  }

  public double getAvgTimePerRecord() {
    long processed = getRecordsProcessed();
    if(processed != 0) {
      // Gives microseconds per record. Example: 2e9 ns over 500 records gives 4000.
      return (0.001 * getTotalProcessingTimeNanos())/processed;
    } else {
      return 0.0;
    }
  }

  private long getTotalProcessingTimeNanos() {
    return processingWatch.getElapsedNanos();
  }

  /**
   * A null other is mergeable. A non-DataFlowMetrics argument throws IllegalArgumentException.
   * Otherwise stages must match in count and, at each index, in stage id and data flow keys.
   */
  public boolean canMerge(Metric o) {
    if(o == null) {
      return true;
    }
    Preconditions.checkArgument(o instanceof DataFlowMetrics, "Other metric has to be DataFlowMetrics");
    DataFlowMetrics other = (DataFlowMetrics) o;

    if (stageMetrics.size() != other.stageMetrics.size()) {
      return false;
    }

    for (int i = 0; i < stageMetrics.size(); i++) {
      DataFlowStageMetrics sm1 = stageMetrics.get(i);
      DataFlowStageMetrics sm2 = other.stageMetrics.get(i);
      if (!sm1.getStageId().equals(sm2.getStageId()) || !sm1.getDataFlowKeys().equals(sm2.getDataFlowKeys())) {
        return false;
      }
    }

    return true;
  }

  @Override
  public DataFlowMetrics merge(DataFlowMetrics other) {
    // A null other yields an independent copy of this object.
    if (other == null) return copy();
    return mergeInternal(other);
  }

  private DataFlowMetrics mergeInternal(DataFlowMetrics other) {
    // Status, error and detailed flag come from this side. Detailed metrics stay on only if both
    // sides have them, and staleness only if both are stale. Moving averages are weighted by
    // record counts, with zero weight for a stale side. Because the builder has no clock setter,
    // the result uses the system UTC clock.
    return new Builder()
      .withTicker(ticker)
      .withStatus(status)
      .withThrowable(error)
      .withRecordsProcessed(recordsProcessed.merge(other.recordsProcessed))
      .withTimer(timer.merge(other.timer))
      .withSLAViolations(slaViolations.merge(other.slaViolations))
      .withStageMetrics(mergeStageMetrics(this, other))
      .withDetailedMetrics(withDetailedMetrics && other.withDetailedMetrics)
      .withProcessingWatch(processingWatch.merge(other.processingWatch))
      .withFlushWatch(flushWatch.merge(other.flushWatch))
      .withIdleWatch(idleWatch.merge(other.idleWatch))
      .withCpuTimeSpeed(mergeCpuTimeSpeed(this, other))
      .withExponentialMovingAverage(movingAverage.merge(stale ? 0 : getRecordsProcessed(), other.movingAverage, other.stale ? 0 : other.getRecordsProcessed()))
      .withStale(stale && other.stale)
      .withLag(mergeLag(lag, other.lag))
      .withLastUpdateTime(Math.max(lastUpdateTime, other.lastUpdateTime))
      .build();
  }

  @Override
  public DataFlowMetrics diff(DataFlowMetrics other) {
    // A null baseline yields an independent copy of this object.
    if (other == null) return copy();
    return diffInternal(other);
  }

  @Override
  public DataFlowMetrics copy() {
    // Every part is copied, including each stage entry, so later updates to this object do not
    // reach the copy.
    return new Builder()
      .withTicker(ticker)
      .withStatus(status)
      .withThrowable(error)
      .withRecordsProcessed(recordsProcessed.copy())
      .withTimer(timer.copy())
      .withSLAViolations(slaViolations.copy())
      .withStageMetrics(copyStageMetrics(stageMetrics))
      .withDetailedMetrics(withDetailedMetrics)
      .withProcessingWatch(processingWatch.copy())
      .withFlushWatch(flushWatch.copy())
      .withIdleWatch(idleWatch.copy())
      .withCpuTimeSpeed(cpuTimeSpeed)
      .withExponentialMovingAverage(movingAverage.copy())
      .withStale(stale)
      .withLag(lag)
      .withLastUpdateTime(lastUpdateTime)
      .build();
  }

  private DataFlowMetrics diffInternal(DataFlowMetrics other) {
    // Counters, timer and watches subtract the baseline, while status, error, flags, staleness and
    // update time are kept from this side.
    return new Builder()
      .withTicker(ticker)
      .withStatus(status)
      .withThrowable(error)
      .withRecordsProcessed(recordsProcessed.diff(other.recordsProcessed))
      .withTimer(timer.diff(other.timer))
      .withSLAViolations(slaViolations.diff(other.slaViolations))
      .withStageMetrics(diffStageMetrics(this, other))
      .withDetailedMetrics(withDetailedMetrics)
      .withProcessingWatch(processingWatch.diff(other.processingWatch))
      .withFlushWatch(flushWatch.diff(other.flushWatch))
      .withIdleWatch(idleWatch.diff(other.idleWatch))
      .withCpuTimeSpeed(diffCpuTimeSpeed(this, other))
      .withExponentialMovingAverage(movingAverage.diff(other.movingAverage))
      .withStale(stale)
      .withLag(diffLag(lag, other.lag))
      .withLastUpdateTime(lastUpdateTime)
      .build();
  }

  /**
   * Goes through setStatus rather than changeStatus, so metrics in an end state can be reset to
   * NEW for another run.
   */
  public void resetForExecution() {
    setStatus(JobStatus.NEW);
    timer.resetStopped();
  }

  /**
   * The speed and update time change only when the count actually changes.
   */
  public void setRecordsProcessed(long recordsProcessed) {
    long previous = getRecordsProcessed();
    this.recordsProcessed.set(recordsProcessed);
    if(previous != recordsProcessed) {
      calculateAvgTimePerRecordAndCpuSpeed();
      this.lastUpdateTime = getTime();
    }
  }

  public static DataFlowMetrics from(String json) {
    return fromJson(json, DataFlowMetrics.class);
  }

  /**
   * Setting the first lag over the unset -1 does not refresh lastUpdateTime. Later differing
   * values do, including a reset back to -1.
   */
  public void setLag(long newLag) {
    if (lag == -1) {
      lag = newLag;
    } else if (lag != newLag) {
      lag = newLag;
      this.lastUpdateTime = getTime();
    }
  }

  public long getLag() {
    return lag;
  }

  /**
   * The clock always defaults to the system UTC clock because there is no setter for it. build
   * rejects a null ticker with NullPointerException, but accepts other fields left null.
   */
  private static class Builder {
    private Clock clock = Clock.systemUTC();
    private Ticker ticker;
    private Counter recordsProcessed;
    private Timer timer;
    private Counter slaViolations;
    private Stopwatch processingWatch;
    private Stopwatch flushWatch;
    private Stopwatch idleWatch;
    private JobStatus status;
    private double cpuTimeSpeed;
    private List<DataFlowStageMetrics> stageMetrics;
    private Throwable error;
    private boolean withDetailedMetrics = false;
    private long lastUpdateTime;
    private long lag;
    private boolean stale;
    private ExponentialMovingAverage movingAverage;

    private Builder withTicker(Ticker ticker) {
      this.ticker = ticker;
      return this;
    }

    private Builder withRecordsProcessed(Counter recordsProcessed) {
      this.recordsProcessed = recordsProcessed;
      return this;
    }

    private Builder withTimer(Timer timer) {
      this.timer = timer;
      return this;
    }

    private Builder withExponentialMovingAverage(ExponentialMovingAverage movingAverage) {
      this.movingAverage = movingAverage;
      return this;
    }

    private Builder withSLAViolations(Counter slaViolations) {
      this.slaViolations = slaViolations;
      return this;
    }

    private Builder withProcessingWatch(Stopwatch processingWatch) {
      this.processingWatch = processingWatch;
      return this;
    }

    private Builder withFlushWatch(Stopwatch flushWatch) {
      this.flushWatch = flushWatch;
      return this;
    }

    private Builder withIdleWatch(Stopwatch idleWatch) {
      this.idleWatch = idleWatch;
      return this;
    }

    private Builder withStatus(JobStatus status) {
      this.status = status;
      return this;
    }

    private Builder withCpuTimeSpeed(double cpuTimeSpeed) {
      this.cpuTimeSpeed = cpuTimeSpeed;
      return this;
    }

    private Builder withStageMetrics(List<DataFlowStageMetrics> stageMetrics) {
      this.stageMetrics = stageMetrics;
      return this;
    }

    private Builder withThrowable(Throwable error) {
      this.error = error;
      return this;
    }

    private Builder withDetailedMetrics(boolean withDetailedMetrics) {
      this.withDetailedMetrics = withDetailedMetrics;
      return this;
    }

    private Builder withLastUpdateTime(long lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
      return this;
    }

    private Builder withLag(long lag) {
      this.lag = lag;
      return this;
    }

    private Builder withStale(boolean stale) {
      this.stale = stale;
      return this;
    }

    private DataFlowMetrics build() {
      Preconditions.checkNotNull(ticker);
      return new DataFlowMetrics(this);
    }
  }
}
