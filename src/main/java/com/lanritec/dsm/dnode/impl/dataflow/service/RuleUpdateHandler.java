/*
 * Reacts to a changed rule definition by finding the data flow runs that reference it and updating
 * the stored runtime data of each managed run. onRuleUpdate does nothing outside a web
 * environment. Otherwise it lazily creates a single-thread executor and queues a task that, in a
 * PRPC context, skips checked-out rules and calls handleRun for each referencing run id. handleRun
 * compares the run's current ultimate primary source with the stored one and swaps in a FAIL or
 * UPDATE intention. After a successful swap it sends an IntentChangedMessage asynchronously.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowUtils;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.AdditionalRuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Warning;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.util.RuleUpdateHandlerUtils;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RuleUpdateHandler {

  private static final Logger log = LoggerFactory.getLogger(RuleUpdateHandler.class);
  private static final String TRACK_REFERENCES_EXECUTOR = "AsyncTrackRuleReferences";

  private final ReferencingRunFinder finder;
  private final DataFlowEventListener dataFlowEventListener;
  /**
   * Not final: the injected constructor leaves it null so initializeExecutors creates it on first
   * use, while the test constructor supplies it directly.
   */
  private ExecutorService trackRunsExecutorService;
  private final DataFlowRunPersistenceManager persistenceManager;

  @Inject
  RuleUpdateHandler(
      DataFlowRunPersistenceManager persistenceManager,
      ReferencingRunFinder referencingRunFinder,
      DataFlowEventListener dataFlowEventListener) {
    this.persistenceManager = persistenceManager;
    this.finder = referencingRunFinder;
    this.dataFlowEventListener = dataFlowEventListener;
  }

  @VisibleForTesting RuleUpdateHandler(
      DataFlowRunPersistenceManager persistenceManager,
      ReferencingRunFinder referencingRunFinder,
      ExecutorService trackRunsExecutorService,
      DataFlowEventListener eventListener) {
    this.persistenceManager = persistenceManager;
    this.finder = referencingRunFinder;
    this.trackRunsExecutorService = trackRunsExecutorService;
    this.dataFlowEventListener = eventListener;
  }

  /**
   * Synchronized so concurrent first calls to onRuleUpdate create only one executor; later calls
   * see a non-null field and do nothing.
   */
  private synchronized void initializeExecutors() {
    if (trackRunsExecutorService == null) {
      trackRunsExecutorService = PrpcExecutors.newSingleThreadExecutor(TRACK_REFERENCES_EXECUTOR);
    }
  }

  void onRuleUpdate(ClipboardPage definition) {
    if (!ServiceHelper.isWebEnvironment()) {
      return;
    }

    initializeExecutors();

    // The single thread handles rule updates one at a time in submission order; the Future from
    // submit is discarded, so a failure inside the task never reaches the caller.
    trackRunsExecutorService.submit(
        () -> ServiceHelper.executeInPrpcContext(getRunnable(definition))
    );
  }

  void cleanUp() {
    shutdownExecutor(trackRunsExecutorService);
  }

  /**
   * The executor is null when no rule update arrived under the injected constructor; shutdownNow
   * also interrupts a running task and drops queued ones.
   */
  private void shutdownExecutor(ExecutorService executorService) {
    if (executorService != null && !executorService.isShutdown()) {
      executorService.shutdownNow();
    }
  }

  private PrpcRunnable<Void> getRunnable(ClipboardPage definition) {
    return new PrpcRunnable<Void>() {
      @Override public Void run(PublicAPI tools) {
        String handle = definition.getString("pzInsKey");

        if (isCheckedOut(tools, definition)) {
          log.info("Ignoring a detected change of a checked out rule [{}].", handle);
          return null;
        }

        List<String> referencingRuns = finder.getReferencingRuns(tools, handle);
        // Runs are handled one after another in the same task; a run with missing runtime data or
        // config is logged and skipped without stopping the rest.
        referencingRuns.forEach(runId -> handleRun(tools, runId));
        return null;
      }
    };
  }

  private void handleRun(PublicAPI tools, String runId) {
    Optional<RuntimeData> runData = persistenceManager.getRuntimeDataPersistence()
        .getForRun(tools, runId);
    if (!runData.isPresent()) {
      log.error("Cannot find runtime data for run [{}]", runId);
      return;
    }

    com.google.common.base.Optional<DataFlowRunConfig> runConfig = persistenceManager
        .getRunPersistence().getRunConfig(tools, runId);
    if (!runConfig.isPresent()) {
      log.error("Cannot find run config for run [{}]", runId);
      return;
    }

    // Unmanaged runs are left untouched, so neither a warning nor an intention is written for
    // them.
    if (!runConfig.get().isManaged()) {
      log.info("Skipping, [{}] is not a managed run", runId);
      return;
    }

    // The builder starts from the stored runtime data, so fields not set below keep their current
    // values when swapped back.
    RuntimeData.Builder updatedBuilder = RuntimeData.newBuilder(runData.get());

    ClipboardPage newUltimatePrimarySource = getUltimatePrimarySource(runConfig.get());
    Intention intention;
    // Example: stored primary source class A, rule R. If the data flow now resolves to A.S, the
    // names differ, so the run gets FAIL and the stored source becomes A.S with a warning. If it
    // still resolves to A.R, the run gets UPDATE.
    boolean hasPrimarySourceChanged = hasPrimarySourceChanged(
        newUltimatePrimarySource, runData.get().getAdditionalRuntimeData()
    );
    if (hasPrimarySourceChanged) {
      AdditionalRuntimeData additionalRuntimeData = runData.get().getAdditionalRuntimeData();
      String oldRuleName = additionalRuntimeData.getPrimarySourceRuleName();
      String oldClassName = additionalRuntimeData.getPrimarySourceClass();

      String className = newUltimatePrimarySource.getString("pyInputClass");
      String ruleName = newUltimatePrimarySource.getString("pyRuleName");

      log.info(
          "Handling rule change for data flow run [{}]. "
              + "Primary source was changed [{}.{}] -> [{}.{}]",
          runId, oldClassName, oldRuleName, className, ruleName
      );

      String primarySourceChangedWarning = String.format(
          "Primary source was changed for the data flow changed from [%s.%s] -> [%s.%s]. "
              + "Will fail the run.", oldClassName, oldRuleName, className, ruleName
      );
      intention = Intention.FAIL;

      updatedBuilder.withPrimarySource(className, ruleName).addWarning(
          new Warning(primarySourceChangedWarning)
      );
    } else {
      log.info("Handling rule change for data flow run [{}]. Primary source was not changed",
          runId
      );
      intention = Intention.UPDATE;
    }

    // The intention is only written when the run's current state allows it; otherwise the built
    // data keeps the intention it already carried.
    if (intention.canBeSetOnStatus(runData.get().getState())) {
      updatedBuilder.withIntention(intention);
    }

    // Only the intention and additional-data fields are swapped; a failed swap is logged below and
    // not retried.
    RuntimeDataPersistence.SwapResult result = persistenceManager.getRuntimeDataPersistence().compareAndSwap(
        tools, updatedBuilder.build(), "pyIntention", "pyAdditionalData"
    );

    if (!result.isSuccessful()) {
      log.error("Failed to handle rule update for run {}", runId);
    } else {
      // The event follows the intention in the built data, not the local variable, so a refused
      // intention leaves the event to the intention already stored; any other intention sends
      // nothing.
      Optional<Intention> updateIntention = updatedBuilder.build().getIntention();

      if (updateIntention.orElse(null) == Intention.UPDATE) {
        dataFlowEventListener.handleEventAsync(
            new IntentChangedMessage(runId, Intention.UPDATE, EventDescription.of(
                getClass(), "Update run because data flow rule updated"))
        );
      } else if (updateIntention.orElse(null) == Intention.FAIL) {
        dataFlowEventListener.handleEventAsync(
            new IntentChangedMessage(runId, Intention.FAIL, EventDescription.of(
                getClass(), "Fail run because primary source of data flow was updated")));
      }
    }
  }

  /**
   * Resolves the primary source under the run's own user id and access group rather than the
   * context of the rule-update task.
   */
  ClipboardPage getUltimatePrimarySource(DataFlowRunConfig runConfig) {
    return ServiceHelper.executeInPrpcContext(
        new PrpcRunnable<ClipboardPage>(
            runConfig.getUserId(), runConfig.getAccessGroup()) {
              @Override public ClipboardPage run(PublicAPI tools) {
                return DataFlowUtils.getUltimatePrimarySource(
                    tools, runConfig.getClassName(), runConfig.getRuleName()
                );
              }
        }
    );
  }

  boolean isCheckedOut(PublicAPI tools, ClipboardPage definition) {
    return RuleUpdateHandlerUtils.isCheckedOutRecord(tools, definition);
  }

  private boolean hasPrimarySourceChanged(
      ClipboardPage newUltimatePrimarySource, AdditionalRuntimeData additionalRuntimeData
  ) {
    String className = newUltimatePrimarySource.getString("pyInputClass");
    String ruleName = newUltimatePrimarySource.getString("pyRuleName");

    // Either name differing counts as a change; a null stored name makes equals return false, so
    // the source counts as changed.
    return !ruleName.equals(additionalRuntimeData.getPrimarySourceRuleName()) ||
        !className.equals(additionalRuntimeData.getPrimarySourceClass());
  }
}
