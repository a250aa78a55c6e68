/*
 * Finalizes data flow threads once they end. handle maps each ThreadExecutionResult's status to
 * partition updates, assignment declines or a runtime-data failure intent, and releases a
 * partition only while the same session still owns it. If finalization throws, the result's
 * attempt counter is bumped and it joins a shared thread-safe list. handleFailed later retries
 * that list and reports the highest attempt count still pending.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.DataFlowExecutionResult;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadCompletionHandler {

  private static final Logger log = LoggerFactory.getLogger(ThreadCompletionHandler.class);

  private final ServiceRegistry serviceRegistry;
  private final PartitionPersistence partitionPersistence;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final DataFlowEventListener dataFlowEventListener;

  /**
   * Shared between handle and handleFailed. A CopyOnWriteArrayList lets adds and removes from
   * other threads run while a retry pass iterates.
   */
  private final List<ThreadExecutionResult> failedAttempts;

  @Inject
  public ThreadCompletionHandler(
      ServiceRegistry serviceRegistry,
      PartitionPersistence partitionPersistence,
      RuntimeDataPersistence runtimeDataPersistence,
      DataFlowEventListener dataFlowEventListener) {

    this.serviceRegistry = serviceRegistry;
    this.partitionPersistence = partitionPersistence;
    this.runtimeDataPersistence = runtimeDataPersistence;
    this.dataFlowEventListener = dataFlowEventListener;

    this.failedAttempts = new CopyOnWriteArrayList<>();
  }

  /**
   * Returns true once finalized. Any Throwable, Errors included, is logged, counted and queued for
   * handleFailed, and false is returned.
   */
  public boolean handle(PublicAPI tools, ThreadExecutionResult result) {
    try {
      handleResult(tools, result);
      return true;
    } catch (Throwable t) {
      log.error("Failed to finalize data flow thread for run [{}]", result.getRunId(), t);

      result.attemptFailed();
      failedAttempts.add(result);
      return false;
    }
  }

  @VisibleForTesting
  List<ThreadExecutionResult> getFailedAttempts() {
    return new ArrayList<>(failedAttempts);
  }

  /**
   * Retries a copy so removals during the pass don't disturb iteration. The maximum is taken
   * afterwards over what is left: for example, if one entry succeeds and another fails again going
   * from 1 to 2 attempts, the result is 2, and 0 means nothing is pending.
   */
  public int handleFailed(PublicAPI tools) {
    handleFailed(tools, new ArrayList<>(failedAttempts));
    return failedAttempts.stream().mapToInt(ThreadExecutionResult::getAttempts).max().orElse(0);
  }

  /**
   * Entries that fail again stay queued with their counter bumped. ThreadExecutionResult does not
   * override equals, so remove drops this exact instance.
   */
  private void handleFailed(PublicAPI tools, List<ThreadExecutionResult> failed) {
    for (ThreadExecutionResult result : failed) {
      try {
        handleResult(tools, result);
      } catch (Throwable t) {
        log.error("Failed to finalize data flow thread for run [{}]", result.getRunId(), t);

        result.attemptFailed();
        continue; // keep it in the list for the next attempt
      }

      log.info("Successfully handled thread for run [{}]", result.getRunId());
      failedAttempts.remove(result);
    }
  }

  private void handleResult(PublicAPI tools, ThreadExecutionResult result) throws KeyValueStoreException {
    DataFlowExecutionResult executionResult = result.getDataFlowExecutionResult();

    JobStatus status = executionResult.getCompletionStatus();
    Partition[] partitions = executionResult.getPartitions();

    // Batch execution failures and CANNOT_EXECUTE keep the result's completion status. Stream
    // execution and init failures always record FAILED.
    switch (executionResult.getStatus()) {
      case SUCCESS:
        updatePartitions(tools, status, null, "Execution finished", partitions);
        break;
      case EXECUTION_FAILED:
        if (result.getRunType().isBatch()) {
          String reason = getReason("Data flow execution failed: ", executionResult.getFailure());
          updatePartitions(tools, status, executionResult.getFailure(), reason, partitions);
        } else {
          // For a stream run, this node's session first gives up its assignment for the run, then
          // the partitions are released.
          declineAssignment(result.getRunId(), result.getInstanceName());

          String reason = getReason("Stream data flow execution failed: ", executionResult.getFailure());
          updatePartitions(tools, JobStatus.FAILED, executionResult.getFailure(), reason, partitions);

          log.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Stream data flow execution failed for run [{}] " +
              "with partitions {}", result.getRunId(), getPartitionValuesAsString(partitions), executionResult.getFailure());
        }
        break;
      case INIT_FAILED:
        if (result.getRunType().isBatch()) {
          handleFailedBatchRunInitialization(tools, result, partitions);
        } else {
          handleFailedStreamRunInitialization(tools, result, partitions);
        }
        break;
      case CANNOT_EXECUTE:
        // Unlike updatePartitions, this does not check who owns the partitions now; it clears node
        // and session on the given copies as they are.
        unassignPartitions(tools, status, partitions);
        break;
      default:
        // nothing to do
    }
  }

  private void unassignPartitions(PublicAPI tools, JobStatus status, Partition... partitions) {
    Partition[] updated = Stream.of(partitions)
            .map(p -> Partition.builder(p)
                    .onNode("")
                    .withSessionId("")
                    .withStatus(status)
                    .build())
            .toArray(Partition[]::new);

    partitionPersistence.update(tools, EventDescription.of(getClass(), "Unassigned partitions since they couldn't execute"), updated);
  }

  /**
   * Only used to make the failure log lines readable.
   */
  private String getPartitionValuesAsString(Partition[] partitions) {
    return Arrays.stream(partitions)
            .map(Partition::getValuesOrBlank)
            .collect(Collectors.toList())
            .toString();
  }

  /**
   * Commons-lang getMessage yields the short class name and the message, e.g. prefix +
   * "IllegalStateException: boom"; for a null error it yields an empty string.
   */
  private String getReason(String prefix, Throwable error) {
    return prefix + ExceptionUtils.getMessage(error);
  }

  /**
   * Looks up the session registered as "DataFlow." + instanceName. It does nothing if that session
   * is absent or holds no assignment for this run.
   */
  private void declineAssignment(String runId, String instanceName) throws KeyValueStoreException {
    Optional<Session> session = serviceRegistry.getSessionByName("DataFlow." + instanceName);
    if (session.isPresent()) {
      Assignment assignment = Assignment.get(runId, serviceRegistry.getKeyValueStore());
      Assignment.SessionAssignment sessionAssignment = assignment.getSessionAssignments().get(session.get().getId());
      if (sessionAssignment != null) {
        Assignment.SessionAssignment.decline(session.get().getId(), assignment, session.get().getKeyValueStore());
      }
    }
  }

  /**
   * Re-reads each partition first. If it is gone, or now carries a different session id, another
   * session has taken it and it is skipped, so its state is not overwritten. persistence.update is
   * still called, possibly with an empty array.
   */
  private void updatePartitions(PublicAPI tools, JobStatus status, Throwable error, String reason, Partition... partitions) {
    List<Partition> partitionsToUpdate = new ArrayList<>();
    for (Partition partition : partitions) {
      Partition refreshed = partitionPersistence.get(tools, partition.getRunId(), partition.getValuesOrEmptyPlaceholder());
      if (refreshed == null || !refreshed.getSessionId().equals(partition.getSessionId())) {
        log.warn("Lost partition {}, now belongs to {}", partition, refreshed);
        continue;
      }

      Partition.PartitionBuilder builder = Partition.builder(refreshed)
              .onNode("")
              .withSessionId("")
              .withStatus(status)
              .withLastUpdateTime(new Date());

      // Error details are stored only for FAILED, so a SUCCESS with a null error, or a failure
      // recorded under another status, leaves them unset.
      if (error != null && status == JobStatus.FAILED) {
        builder.withErrorMessage(ExceptionUtils.getMessage(error))
            .withErrorStackTrace(ExceptionUtils.getFullStackTrace(error));
      }

      partitionsToUpdate.add(builder.build());
    }

    partitionPersistence.update(tools, EventDescription.of(getClass(), reason), partitionsToUpdate.toArray(new Partition[0]));
  }

  /**
   * Partitions are failed first. The run itself is switched to a FAIL intention only if the
   * runtime data still exists and is neither already failing nor failed.
   */
  private void handleFailedBatchRunInitialization(PublicAPI tools, ThreadExecutionResult result, Partition[] partitions) {
    DataFlowExecutionResult executionResult = result.getDataFlowExecutionResult();

    Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(tools, result.getRunId());
    if (runtimeData.isPresent()) {
      String reason = getReason("Data flow execution failed while the thread was initializing: ", executionResult.getFailure());
      updatePartitions(tools, JobStatus.FAILED, executionResult.getFailure(), reason, partitions);

      // Already failed runs need no further notification
      if (runtimeData.get().getIntention().orElse(null) != Intention.FAIL && runtimeData.get().getState() != RunState.FAILED) {
        RuntimeData toUpdate = RuntimeData.newBuilder(runtimeData.get())
                .withIntention(Intention.FAIL)
                .withFailure(executionResult.getFailure())
                .withFailureMessage(reason)
                .build();

        // The compare-and-swap touches only pyIntention and pyAdditionalData. If another process
        // changed the record in between, the swap fails, so only the winner sends the
        // IntentChangedMessage and listeners are notified once.
        RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, toUpdate, "pyIntention", "pyAdditionalData");
        if (swapResult.isSuccessful()) {
          IntentChangedMessage msg = new IntentChangedMessage(result.getRunId(), Intention.FAIL, EventDescription.of(getClass(), reason));
          dataFlowEventListener.handleEventAsync(msg);
        } else {
          log.info("Another process updated the batch run [{}] failure state already", result.getRunId());
        }
      }

      log.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Batch data flow initialization failed for run [{}] " +
              "with partitions {}", result.getRunId(), getPartitionValuesAsString(partitions), executionResult.getFailure());
    } else {
      log.info("Cannot handle execution result of run [{}] as no run time data is available anymore", result.getRunId());
    }
  }

  private void handleFailedStreamRunInitialization(PublicAPI tools, ThreadExecutionResult result, Partition[] partitions) {
    Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(tools, result.getRunId());
    if (!runtimeData.isPresent()) {
      log.info("Cannot handle execution result of run [{}] as no run time data is available anymore", result.getRunId());
      return;
    }

    // Returns before touching partitions, so a READY stream run keeps its partitions unchanged.
    if (runtimeData.get().getState() == RunState.READY) {
      // nothing to update while the run is in the ready state
      return;
    }

    DataFlowExecutionResult executionResult = result.getDataFlowExecutionResult();

    String reason = getReason("Stream data flow execution failed while the thread was initializing:", executionResult.getFailure());
    updatePartitions(tools, JobStatus.FAILED, executionResult.getFailure(), reason, partitions);

    log.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Stream data flow initialization failed for run [{}] with partitions {}",
            result.getRunId(), getPartitionValuesAsString(partitions), executionResult.getFailure());
  }
}
