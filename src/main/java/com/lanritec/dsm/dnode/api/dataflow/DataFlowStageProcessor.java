/*
 * Base for stage logic in a data flow: subclasses implement onNext and forward results with yield
 * or associateAndYield, both of which hand each record to nextStage in order. Stage identity and
 * metrics are read from the DataFlowStage given to setDataFlowStage, with placeholders when none
 * is set. onInit reads preview mode, an executor and a key-value store factory from the parameter
 * page. onError and onCompleted pass straight to the next stage; onCompleted first updates the
 * stage's execution time.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactory;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowRecordContext;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the processing code behind a data flow stage; passes its output records to the next stage.
 */
public abstract class DataFlowStageProcessor extends DataSubscriber<ClipboardPage>
{
  private static final Logger log = LoggerFactory.getLogger(DataFlowStageProcessor.class);

  /**
   * Shared no-op metrics returned by getMetrics when no stage is set, so subclasses can time code
   * without checking for null.
   */
  private static final PerformanceMetrics NON_MEASURING_METRICS = new PerformanceMetrics.NonMeasuringMetrics();
  private final DataSubscriber<ClipboardPage> nextStage;
  @SuppressWarnings("WeakerAccess")
  protected ExecutorService executor;
  /**
   * Null until setDataFlowStage is called; most accessors fall back to placeholders in that case.
   */
  private DataFlowStage stage;
  private boolean previewMode;
  private KeyValueStoreFactory<byte[], byte[]> keyValueStoreFactory;

  public DataFlowStageProcessor(DataSubscriber<ClipboardPage> nextStage) {
    super(nextStage);
    this.nextStage = nextStage;
  }

  public void setDataFlowStage(DataFlowStage stage) {
    this.stage = stage;
  }

  public String getStageName() {
    return stage == null ? "<unknown>" : stage.getMetrics().getStageName();
  }

  /**
   * Returns the stage's internal PerformanceMetrics.
   * If no stage is set, a non-measuring implementation is returned.
   */
  public PerformanceMetrics getMetrics() {
    return stage == null ? NON_MEASURING_METRICS : stage.getMetrics().getInternalMetrics();
  }

  public String getStageId() {
    return stage == null ? "<unknown>" : stage.getId();
  }

  public RuleKeys getDataFlowKeys() {
    return stage == null ? RuleKeys.UNKNOWN : stage.getDataFlowKeys();
  }

  @Deprecated
  public RunConfiguration getRunConfig() {
    // Reads the configuration from the calling thread's DataFlowThreadContext and returns null
    // when the thread has none.
    Optional<DataFlowThreadContext> threadContext = DataFlowThreadContext.get();
    if (threadContext.isPresent()) {
      return threadContext.get().getRunConfiguration();
    }
    return null;
  }

  @Override
  public void onInit(PublicAPI pAPI) {
    // If pAPI or its parameter page is null, all three fields keep their earlier values.
    if (pAPI != null) {
      ParameterPage pp = pAPI.getParameterPage();
      if (pp != null) {
        // Preview mode is set only when OPERATION equals "Preview" exactly; a missing value gives
        // false.
        previewMode = "Preview".equals(pp.get("OPERATION"));
        // The unchecked casts throw ClassCastException if a parameter holds another type; a
        // missing parameter leaves the field null.
        executor = (ExecutorService) pp.get("ExecutorService");
        keyValueStoreFactory = (KeyValueStoreFactory<byte[], byte[]>) pp.get("KeyValueStoreFactory");
      }
    }
  }

  @Override
  public abstract void onNext(PublicAPI pAPI, ClipboardPage clipboard);

  @Override
  public void onError(PublicAPI pAPI, Throwable error) {
    nextStage.onError(pAPI, error);
  }

  @Override
  public void onCompleted(PublicAPI pAPI) {
    if (stage != null) {
      // The stage's execution time is updated before completion is forwarded downstream.
      stage.updateExecutionTime();
    }
    nextStage.onCompleted(pAPI);
  }

  /**
   * Returns a new tracker on each call.
   */
  public MetricTracker getMetricTracker() {
    return new StandardStageMetricTracker();
  }

  /**
   * Needs a stage to be set; this accessor has no placeholder fallback.
   */
  public JobStatus getStatus() {
    return stage.getStatus();
  }

  /**
   * Links each output to the input record through DataFlowRecordContext before forwarding it, so
   * derived records carry their input's context.
   */
  public void associateAndYield(PublicAPI pAPI, ClipboardPage inputRecord, ClipboardPage... outputRecords) {
    for (ClipboardPage record : outputRecords) {
      DataFlowRecordContext.associate(inputRecord, record);
      nextStage.onNext(pAPI, record);
    }
  }

  public void associateAndYield(PublicAPI pAPI, ClipboardPage inputRecord, Collection<ClipboardPage> records) {
    for (ClipboardPage record : records) {
      DataFlowRecordContext.associate(inputRecord, record);
      nextStage.onNext(pAPI, record);
    }
  }

  /**
   * Forwards records unchanged and without linking them to any input record.
   */
  public void yield(PublicAPI pAPI, ClipboardPage... records) {
    for (ClipboardPage record : records) {
      nextStage.onNext(pAPI, record);
    }
  }

  public void yield(PublicAPI pAPI, Collection<ClipboardPage> records) {
    for (ClipboardPage record : records) {
      nextStage.onNext(pAPI, record);
    }
  }

  public boolean isPreview() {
    return previewMode;
  }

  public KeyValueStoreFactory<byte[], byte[]> getKeyValueStoreFactory() {
    return keyValueStoreFactory;
  }
}
