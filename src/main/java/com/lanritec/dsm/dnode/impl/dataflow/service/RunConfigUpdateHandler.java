/*
 * Applies a created, imported or changed saved run configuration to the run's persisted state.
 * activateOrCreateRun queues the work on the supplied executor, running it under the config's user
 * and access group inside a per-run lock. A ProcessedRunConfigUpdateMessage is sent once the
 * locked call returns. Single-case and batch runs only get missing records created. Other runs are
 * started when they have no runtime data, or are stopped, started or marked for update as their
 * managed option changes. Stops and runtime-data swaps are tried up to five times with a pause
 * between tries.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.ProcessedRunConfigUpdateMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.AdditionalRuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunConfigUpdateHandler {

  private static final Logger log = LoggerFactory.getLogger(DataFlowUpdateHandler.class);
  /**
   * Default pause between retries; the second constructor can replace it through
   * retryIntervalSupplier.
   */
  private static final long RETRY_INTERVAL_MILLIS = 500;
  /**
   * Both retry loops make at most this many tries, so with the default pause a run waits up to 5 ×
   * 500 ms = 2.5 s before giving up.
   */
  private static final int MAX_NUMBER_OF_UPDATE_RETRIES = 5;
  private final DataFlowRunManager runManager;
  private final Supplier<Long> retryIntervalSupplier;
  private final ExecutorService executorService;
  private final RunPersistence runPersistence;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final MetricsPersistence metricsPersistence;
  private final DataFlowRunPersistenceManager persistenceManager;
  private final DataFlowEventListener dataFlowEventListener;

  /**
   * Guice assisted injection: the factory's create call supplies the executor and the injector
   * supplies the rest.
   */
  @Inject
  RunConfigUpdateHandler(
      @Assisted ExecutorService executorService,
      DataFlowRunManager runManager,
      DataFlowRunPersistenceManager persistenceManager,
      DataFlowEventListener dataFlowEventListener) {
    this(executorService, runManager, persistenceManager, dataFlowEventListener, () -> RETRY_INTERVAL_MILLIS);
  }

  RunConfigUpdateHandler(
      ExecutorService executorService,
      DataFlowRunManager runManager,
      DataFlowRunPersistenceManager persistenceManager,
      DataFlowEventListener dataFlowEventListener,
      Supplier<Long> retryIntervalSupplier) {
    this.executorService = executorService;
    this.persistenceManager = persistenceManager;
    // The three persistence views are fetched once here and reused for every update.
    this.runPersistence = persistenceManager.getRunPersistence();
    this.runtimeDataPersistence = persistenceManager.getRuntimeDataPersistence();
    this.metricsPersistence = persistenceManager.getMetricsPersistence();
    this.dataFlowEventListener = dataFlowEventListener;
    this.runManager = runManager;
    this.retryIntervalSupplier = retryIntervalSupplier;
  }

  private void runAsyncWithLock(OperationWithLock.LockedOperation operation,
      DataFlowRunConfig updatedRunConfig) {
    String runId = updatedRunConfig.getRunId();

    executorService.execute(() -> {
      ServiceHelper.executeInPrpcContext(
          new PrpcRunnable<Void>(
              updatedRunConfig.getUserId(), updatedRunConfig.getAccessGroup()) {
                @Override public Void run(PublicAPI tools) {
                  // The lock is named per run id, so it only contends with other config updates of
                  // the same run, and acquiring it is not retried.
                  ServiceHelper.executeWithLockWithoutRetries(tools, operation,
                      "DataFlowRunConfigUpdateTopic_" + runId);

                  // Sent after the locked call returns, whatever the operation did; an exception
                  // escaping that call would skip this message.
                  dataFlowEventListener.handleEventAsync(
                      new ProcessedRunConfigUpdateMessage(runId)
                  );
                  return null;
                }
      });
    });
  }

  public void cleanUp() {
    // shutdown lets tasks already queued finish but rejects later activateOrCreateRun calls.
    executorService.shutdown();
  }

  void activateOrCreateRun(DataFlowRunConfig updatedRunConfig) {
    runAsyncWithLock(tools -> activateOrCreateRun(tools, updatedRunConfig), updatedRunConfig);
  }

  private void activateOrCreateRun(PublicAPI tools, DataFlowRunConfig updatedRunConfig) {
    String runId = updatedRunConfig.getRunId();

    if (updatedRunConfig.getRunType() == DataFlowRun.DataFlowRunType.SINGLE_CASE) {
      handleSingleCaseRun(tools, updatedRunConfig);
      return;
    }

    Optional<RuntimeData> runtimeDataOpt = runtimeDataPersistence.getForRun(tools, runId);
    // Batch runs only get runtime data created when it is missing; an existing batch run is left
    // unchanged.
    if (updatedRunConfig.getRunType() == DataFlowRun.DataFlowRunType.BATCH_RUN) {
      handleBatchRun(tools, updatedRunConfig, runtimeDataOpt.isPresent());
      return;
    }

    // A non-batch run with no runtime data is started straight from the new config.
    if (!runtimeDataOpt.isPresent()) {
      log.info("Activating newly imported saved run [{}]", updatedRunConfig.getRunId());
      runManager.start(tools, updatedRunConfig);
      return;
    }

    RuntimeData runtimeData = runtimeDataOpt.get();
    // Uses the run type stored in runtime data; non-streamable runs ignore managed-option changes.
    if (!runtimeData.getRunType().isStreamable()) {
      log.info("Ignoring manage and un manage run options update for batch run [{}]", runId);
      return;
    }

    AdditionalRuntimeData additionalRuntimeData = runtimeData.getAdditionalRuntimeData();
    // The managed flag saved at the last update is compared with the new config: true to false
    // means the run became unmanaged, false to true means it became managed, and an unchanged flag
    // gives neither.
    boolean runGotUnManaged =
        additionalRuntimeData.getPreviousIsManagedSetting()
            && !updatedRunConfig.isManaged();
    boolean runGotManaged =
        !additionalRuntimeData.getPreviousIsManagedSetting()
            && updatedRunConfig.isManaged();

    RunState runState = runtimeData.getState();
    // Example: saved true, config now false, state running: the run is stopped first, then the new
    // setting is saved. Became managed while STOPPED: the setting is saved before startById. Any
    // other running case only saves setting and intent; other stopped runs get nothing.
    if (runGotUnManaged && runState.isRunning()) {
      log.info("Stream run [{}] is updated to be unmanaged, will deactivate run",
          runtimeData.getRunId()
      );

      stopWithRetries(tools, updatedRunConfig.getRunId());
      updateManagedSettingAndIntentWithRetries(
          tools,
          runtimeData,
          updatedRunConfig,
          "Saved run options indicate run is unmanaged, stopping managed run");

    } else if (runGotManaged && runState == RunState.STOPPED) {
      log.info("Stream run [{}] is updated to be managed, will start run", runtimeData.getRunId());

      updateManagedSettingAndIntentWithRetries(tools,
          runtimeData,
          updatedRunConfig,
          "Saved run options indicate run is managed, starting managed run");

      runManager.startById(tools, updatedRunConfig.getRunId());
    } else if (runState.isRunning()) {
      log.info("Stream run [{}] got updated while running", runtimeData.getRunId());
      updateManagedSettingAndIntentWithRetries(tools, runtimeData, updatedRunConfig,
          "Saved run options");
    }
  }

  private void handleBatchRun(
      PublicAPI tools, DataFlowRunConfig runConfig, boolean isRuntimeDataPresent
  ) {
    if (isRuntimeDataPresent) {
      return;
    }

    // New batch runs start STOPPED with IDLE intention, built from the config.
    RuntimeData runtimeData = RuntimeData.newBuilder(RuntimeData.from(runConfig))
        .withState(RunState.STOPPED).withIntention(Intention.IDLE).build();
    log.info("Creating batch run [{}] as [{}]", runtimeData.getRunId(), runtimeData.getState());
    runtimeDataPersistence.insert(tools, runtimeData);
  }

  private void handleSingleCaseRun(PublicAPI tools, DataFlowRunConfig updatedRunConfig) {
    String runId = updatedRunConfig.getRunId();
    // Nothing happens when the work object exists; otherwise metrics decide: none means the run is
    // deleted, some means a work object and READY runtime data are recreated.
    if (!runPersistence.getWorkObject(tools, runId).isPresent()) {
      Metrics metrics = metricsPersistence.getForRun(tools, runId).firstOrNull(tools);
      if (metrics == null) {
        log.info("Deleting single case run options of run [{}], as no metrics or work object "
            + "are present", runId);
        persistenceManager.deleteRun(tools, runId);
      } else {
        log.info("Creating work object for updated or imported single case run [{}]",
            updatedRunConfig.getRunId());

        // The config copy is marked with ignoreUpdateHandler, and the runtime data is keyed by the
        // returned work object's id with activation time set to now.
        WorkObject workObject = runPersistence
            .getOrCreate(tools,
                DataFlowRunConfig.builder(updatedRunConfig).ignoreUpdateHandler().build(), "");
        RuntimeData runtimeData =
            RuntimeData.newBuilder(workObject.getId()).withState(RunState.READY).withRunType(
                RuntimeData.RunType.SINGLE_CASE).withActivationTime(new Date()).build();
        runtimeDataPersistence.insert(tools, runtimeData);
      }
    }
  }

  private void stopWithRetries(PublicAPI tools, String runId) {
    // The initial value only survives if no try is made; each try overwrites it.
    Response response = Response.INVALID_STATE;
    for (int retryCount = 0; retryCount < MAX_NUMBER_OF_UPDATE_RETRIES; retryCount++) {
      response = runManager.stop(tools, runId);
      // SUCCESS ends the loop, any response other than RETRY goes to failWhenUnsuccessful at once,
      // and RETRY waits one interval before the next try. Five RETRY answers end with
      // failWhenUnsuccessful called on RETRY after the loop.
      if (response == Response.SUCCESS) {
        log.info(
            "Successfully stopped run [{}] in try [{}/{}]",
            runId,
            retryCount + 1,
            MAX_NUMBER_OF_UPDATE_RETRIES
        );
        break;
      } else if (response != Response.RETRY) {
        response.failWhenUnsuccessful(runId, "Un managing run");
      }

      log.info(
          "Retrying stopping for run [{}], try [{}/{}]",
          runId,
          retryCount + 1,
          MAX_NUMBER_OF_UPDATE_RETRIES
      );
      Uninterruptibles.sleepUninterruptibly(retryIntervalSupplier.get(), TimeUnit.MILLISECONDS);
    }

    response.failWhenUnsuccessful(runId, "Un managing run");
  }

  private void updateManagedSettingAndIntentWithRetries(
      PublicAPI tools,
      RuntimeData oldRuntimeData,
      DataFlowRunConfig updatedRunConfig,
      String reason) {
    String runId = updatedRunConfig.getRunId();
    // Taken from the runtime data passed in, not from the copies re-read below, so a run that
    // already had UPDATE intent gets no second message.
    boolean hasAlreadyUpdateIntent = oldRuntimeData.getIntention().orElse(null) == Intention.UPDATE;

    RuntimeDataPersistence.SwapResult swapResult = null;

    for (int retryCount = 0; retryCount < MAX_NUMBER_OF_UPDATE_RETRIES; retryCount++) {
      // Each try re-reads the stored runtime data so a retry builds on the latest values; if none
      // is found the passed-in data is used.
      RuntimeData updatedRuntimeData = runtimeDataPersistence
              .getForRun(tools, runId).orElse(oldRuntimeData);

      RuntimeData.MiniBuilder builder = RuntimeData.newBuilder(updatedRuntimeData)
              .withPreviousIsManagedSetting(updatedRunConfig.isManaged());

      // The managed setting is always written, but UPDATE intent only where the current state
      // allows it.
      if (Intention.UPDATE.canBeSetOnStatus(updatedRuntimeData.getState())) {
        builder.withIntention(Intention.UPDATE);
      }

      updatedRuntimeData = builder.build();

      swapResult = runtimeDataPersistence.compareAndSwap(
              tools, updatedRuntimeData, "pyIntention", "pyAdditionalData");

      // Only the intention and additional-data fields are swapped; a failure pauses one interval
      // and tries again with freshly read data.
      if (!swapResult.isSuccessful()) {
        log.info("Retrying update intent for run [{}], try [{}/{}]", runId, retryCount + 1,
            MAX_NUMBER_OF_UPDATE_RETRIES);
        Uninterruptibles.sleepUninterruptibly(retryIntervalSupplier.get(), TimeUnit.MILLISECONDS);
      } else {
        log.info(
            "Updated run time data of run [{}] successfully with updated managed setting in [{}] retries",
            updatedRunConfig.getRunId(), retryCount);
        if (!hasAlreadyUpdateIntent) {
          sendUpdatedIntentMessage(updatedRuntimeData, reason);
        }
        break;
      }
    }

    // swapResult is null only if no try ran; after five failed swaps the error is logged and the
    // method returns without throwing.
    if (swapResult != null && !swapResult.isSuccessful()) {
      log.error(
              "Could not successfully update run time data to set managed setting to [{}] of run "
                      + "[{}] after [{}] retries",
              updatedRunConfig.isManaged(), runId, MAX_NUMBER_OF_UPDATE_RETRIES
      );
    }
  }

  /**
   * Sends only when the written data carries UPDATE intent, so a run whose state refused UPDATE
   * produces no message.
   */
  private void sendUpdatedIntentMessage(RuntimeData updatedRunTimeData, String reason) {
    Optional<Intention> intention = updatedRunTimeData.getIntention();

    if (intention.isPresent() && intention.get() == Intention.UPDATE) {
      dataFlowEventListener.handleEventAsync(
          new IntentChangedMessage(updatedRunTimeData.getRunId(), intention.get(),
              EventDescription.of(getClass(), reason)
          )
      );
    }
  }

  /**
   * Each create call builds a handler bound to the given executor, with the other dependencies
   * injected.
   */
  public interface RunConfigUpdateHandlerFactory {
    RunConfigUpdateHandler create(ExecutorService executorService);
  }

}
