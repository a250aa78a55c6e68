/*
 * Runs one queue message with a guard against processing it twice. execute takes the requestor
 * lock and runs before, run and after in that order, with after reached through finally. before
 * starts PAL collection and asks the offset checker whether the message should run, keeping the
 * answer in continueExecution. run calls the executor and records any failure in errorMessage and
 * exceptionThrown. after then either reports a skipped message to the retry handler, or commits
 * the offset, or rolls back, retries and commits, and finally cleans up pages, moves the in-memory
 * offset and stops PAL. init reconciles stored partitions under the same lock.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDuplicateProcessingException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockingException;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class QueueProcessorOnlyOnceExecutionStrategy implements IQueueProcessorExecutionStrategy {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  static final LogHelper LOGGER = new LogHelper("QueueProcessorExecutor");

  /**
   * Names passed to removeAllPages in cleanUp at both thread and requestor level. The static block
   * fills the list once at class load, and every instance shares the same list.
   */
  private static final Vector<String> retainPages = new Vector();

  static {
    retainPages.add("Org");
    retainPages.add("OrgDivision");
    retainPages.add("Application");
    retainPages.add("AccessGroup");
  }

  private final PRSessionProviderForModules prSessionProvider;
  private final PublicAPI tools;
  private final ClipboardPage contextPage;
  private final ClipboardPage dataFlowConfig;
  /**
   * errorMessage and exceptionThrown carry the outcome from run into after. A blank errorMessage
   * is what after treats as success; exceptionThrown only decides rollback and is handed to the
   * retry handler.
   */
  private String errorMessage = null;
  private Throwable exceptionThrown = null;

  private final QueueProcessorMessageRetryHandler retryHandler;
  private QueueProcessorPALService palService;
  private final String queueProcessorName;

  private final IQueueProcessorExecutor qpExecutor;
  private final QueueProcessorPartitionDAO qpPartitionDAO;
  private final QueueProcessorOffsetChecker qpOffsetChecker;
  /**
   * Set by before. When false, run and after both take their skip paths, so neither the executor
   * nor the commit runs.
   */
  private boolean continueExecution = true;

  public QueueProcessorOnlyOnceExecutionStrategy(PRSessionProviderForModules prSessionProvider,
      PublicAPI aTools, ClipboardPage aContextPage, ClipboardPage aDataFlowConfig, IQueueProcessorExecutor qpExecutor,
      QueueProcessorMessageRetryHandler aRetryHandler,
      QueueProcessorPALService palService, QueueProcessorPartitionDAO qpPartitionDAO, QueueProcessorOffsetChecker qpOffsetChecker) {
    this.prSessionProvider = Objects.requireNonNull(prSessionProvider) ;
    // A DSMPegaAPI wrapper is unwrapped to its delegate, so every later call on tools goes to the
    // underlying API.
    tools = aTools instanceof DSMPegaAPI ? ((DSMPegaAPI) aTools).getDelegate() : aTools;
    contextPage = aContextPage;
    dataFlowConfig = aDataFlowConfig;
    retryHandler = aRetryHandler;
    this.palService = palService;
    // The pyPurpose value keys the offset lookups, the partition saves, the log lines and the PAL
    // label. A null dataFlowConfig fails here with NullPointerException.
    queueProcessorName = dataFlowConfig.getString("pyPurpose");
    this.qpExecutor = qpExecutor;
    this.qpPartitionDAO = qpPartitionDAO;
    this.qpOffsetChecker = qpOffsetChecker;
  }

  /**
   * Executed after parsing the queue item. Processes the item with the requestor locked.
   */
  @Override
  public void execute() {

    // Because after sits in finally, cleanup, the offset update and stopPAL still happen if before
    // or run throws. If before throws, run is skipped. The phases use tools captured at
    // construction, and the locked requestor is only used to restore state.
    this.prSessionProvider.doWithRequestorLocked(tools.getRequestor(), -1, REQUESTOR_LOCK_INTERVAL,
        null, null, null, null,
        (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {

          RequestorState.getInstance(aRequestor).restore();
          try {
            before();
            run();
          } finally {
            after();
          }

          return null;
        }, false, false, TenantIdentifier.oDefaultShared);
  }

  /*
   * Updates the QueueProcessor partition details if a mismatch is detected based on the DataFlow
   * partitions
   */
  @Override
  public void init() {
    this.prSessionProvider.doWithRequestorLocked(tools.getRequestor(), -1, REQUESTOR_LOCK_INTERVAL,
        null, null, null, null,
        (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {

          RequestorState.getInstance(aRequestor).restore();
          // Reconciliation uses the locked requestor's own thread API rather than the tools field.
          qpOffsetChecker.init(aRequestor.getThread().getPublicAPI(), queueProcessorName);
          return null;
        }, false, false, TenantIdentifier.oDefaultShared);
  }

  /**
   * Executed before running the queue item. Starts the PAL process and checks if the message item
   * should be processed based on QueueProcessor and DataFlow offsets.
   */
  @Override
  public void before() {
    palService.startPAL(tools.getThread());
    // Stores the offset checker's shouldProcessMessage answer through a double negation. Both run
    // and after read this field, so before must come first.
    continueExecution = !isMessageAlreadyProcessed();
  }

  private boolean isMessageAlreadyProcessed() {
    boolean shouldProcessMessage = qpOffsetChecker.shouldProcessMessage(queueProcessorName, contextPage, tools);
    return !shouldProcessMessage;
  }

  /**
   * Executed while running the item. Logic to execute the queue item.
   */
  @Override
  public void run() {
    if (!continueExecution) {
      logDebugMessage(String.format(
          "Skipping execution as message is already processed [QueueProcessor:%s] [MessageID : %s] , ",
          queueProcessorName, contextPage.getString("pzMessageID")));
      return;
    }

    try {
      // Locking failures are caught first so they log only at debug level and, through
      // shouldRollbackTransaction, skip rollback. Every other Throwable, Errors included, is
      // swallowed here and reaches after only through errorMessage.
      qpExecutor.execute(tools, contextPage, dataFlowConfig);
    } catch (QueueProcessorLockingException lockEx) {
      errorMessage = lockEx.getMessage();
      exceptionThrown = lockEx;

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(errorMessage, lockEx);
      }
    } catch (Throwable t) {
      // A blank message falls back to toString, so errorMessage is never blank once something was
      // caught. For example, a NullPointerException with a null message yields its class name, and
      // after still sees a failure.
      errorMessage = StringUtils.isBlank(t.getMessage()) ? t.toString() : t.getMessage();
      exceptionThrown = t;

      logErrorMessage(String.format(
          "Exception while processing [QueueProcessor:%s] [MessageID : %s] , ",
          queueProcessorName, contextPage.getString("pzMessageID")), t);
    }

  }

  /**
   * Executed after running the item. Checks for any errors, saves the offset details, commits the
   * transaction, handles retries and updates the in-memory offset. Handles the removal of user and
   * declarative pages.
   */
  @Override
  public void after() {
    if (!continueExecution) {
      afterExecutionSkipped();
      return;
    }

    // Proceed with "after execution logic"
    ProcessingStatus status = tools.getThread().getStepStatus();

    // severity 30 marks a failed activity step
    if (status != null && status.getWorstSeverity() == 30) {
      // A failed activity step becomes an error even without an exception, and it replaces any
      // message recorded by run.
      errorMessage = status.getWorstMessage();
      logDebugMessage("Activity step status failed");
    }

    if (StringUtils.isBlank(errorMessage)) {
      try {
        // Only a clean run commits here. If that commit fails, its message becomes errorMessage,
        // so the error block below still runs the retry handler.
        saveOffsetAndCommit(tools, queueProcessorName, contextPage);
      } catch (QueueProcessorTransactionFailedException ex) {
        errorMessage = ex.getMessage();
        exceptionThrown = ex;
      }
    }

    try {
      if (StringUtils.isNotBlank(errorMessage)) {
        if (shouldRollbackTransaction(exceptionThrown)) {
          rollbackCurrentTransaction();
        }
        // The retry handler runs before the second saveOffsetAndCommit, so its changes are
        // committed together with the offset. If this second commit fails, its exception leaves
        // after, but the finally block still runs.
        retryHandler.handleRetries(contextPage, tools, queueProcessorName, exceptionThrown, errorMessage);
        saveOffsetAndCommit(tools, queueProcessorName, contextPage);
      }
    } finally {
      cleanUp(tools.getThread());
      // This runs whether the message succeeded or not. For a message at stream position 42 on
      // partition 3, the cached processor offset for partition 3 becomes 42.
      updateInMemoryOffset();
      palService.stopPAL(tools.getThread(), queueProcessorName);
    }
  }

  private void afterExecutionSkipped() {
    LOGGER.debug(
        "[QueueProcessor:%s] [MessageID : %s] Skipping post execution as message is already processed.", queueProcessorName, contextPage.getString("pzMessageID"));

    int partitionID = contextPage.getInteger("pxStreamPartition");

    // Both offsets are read from the in-memory caches and show as null where the partition is
    // missing. The retry handler then sees this message wrapped in a
    // QueueProcessorDuplicateProcessingException.
    errorMessage = String.format("Message identified as potentially already processed. "
            + "[Queue: %s; Partition: %s; Message offset: %s; Data-flow offset: %s; Processor offset: %s]", queueProcessorName,
        partitionID,
        contextPage.getString("pxStreamPosition"),
        qpOffsetChecker.getDataFlowOffset(queueProcessorName, tools).getPartition(partitionID).map(PartitionState::getParitionOffset).orElse(null),
        qpOffsetChecker.getProcessorOffset(queueProcessorName, tools).getPartition(partitionID).map(PartitionState::getParitionOffset).orElse(null)
    );
    exceptionThrown = new QueueProcessorDuplicateProcessingException(errorMessage);

    retryHandler.handleRetries(contextPage, tools, queueProcessorName,
        new QueueProcessorDuplicateProcessingException(errorMessage), errorMessage);
  }

  private boolean shouldRollbackTransaction(Throwable exceptionThrown) {
    // Rollback is skipped for locking failures, and for failed commits because handleCommitFailure
    // has already rolled those back.
    return !(exceptionThrown instanceof QueueProcessorLockingException) && !(exceptionThrown instanceof QueueProcessorTransactionFailedException);
  }

  /**
   * Saves the current offset and commits the transaction. If the transaction fails, a rollback is
   * performed.
   */
  private void saveOffsetAndCommit(PublicAPI tools, String queueProcessorName, ClipboardPage contextPage) {
    try {
      // Any Exception from the save or the commit, DatabaseException included, triggers a rollback
      // and is rethrown wrapped in QueueProcessorTransactionFailedException.
      qpPartitionDAO.saveDeferred(tools, queueProcessorName, contextPage);
      tools.getDatabase().commit();
    } catch (Exception e) {
      LOGGER.error(
          String.format("Transaction commit failed. QP name: %s, Message ID: %s, Encountered error: %s ", queueProcessorName, contextPage.getString("pzMessageID"), e.getMessage()));
      handleCommitFailure(tools, queueProcessorName, contextPage);
      throw new QueueProcessorTransactionFailedException(e);
    }
  }

  private void handleCommitFailure(PublicAPI tools, String queueProcessorName, ClipboardPage contextPage) {
    try {
      tools.getDatabase().rollback();
    } catch (DatabaseException e) {
      String messageID = contextPage.getString("pzMessageID");
      LOGGER.error(String.format("Rollback after processing queue item, Message ID: %s, QP name: %s", messageID, queueProcessorName));
    }
  }

  private void updateInMemoryOffset() {
    Integer partitionID = contextPage.getInteger("pxStreamPartition");
    String offsetID = contextPage.getString("pxStreamPosition");

    // Long.parseLong throws NumberFormatException on a non-numeric position. Because this runs in
    // finally, that exception would replace any exception already leaving after.
    QueueProcessorPartitionData.get(queueProcessorName, tools, qpPartitionDAO).setPartition(new PartitionState(partitionID, Long.parseLong(offsetID)));
    logDebugMessage(
        String.format("Updated QP offset details in memory. Partition ID: %d, Offset ID: %s", partitionID, offsetID));
  }

  /**
   * The order is thread pages, requestor pages, requestor declarative pages, then thread
   * declarative pages. An exception at any step stops the remaining steps and is only logged, so
   * after still updates the offset and stops PAL.
   */
  private void cleanUp(PRThread thread) {
    try {
      IPRRequestor requestor = (IPRRequestor) thread.getRequestor();
      // Thread level clean up : clean up properties and pages
      thread.removeAllPages(retainPages);
      // Requestor level clean up
      requestor.removeAllPages(retainPages);
      // Remove declarative pages from the requestor level clipboard
      removeRequestorLevelDataPages(requestor);
      // Remove declarative pages from the thread level clipboard
      removeThreadLevelDataPages((IPRThread) thread);
    } catch (Exception e) {
      logErrorMessage("Error while removing user pages after running an item ", e);
    }
  }

  private void removeRequestorLevelDataPages(IPRRequestor requestor) {
    Set dataPageNames_Requestor = requestor.getDeclarativePageNames();
    logDebugMessage(String.format("Trying to clear requestor level datapages  %s", dataPageNames_Requestor));
    // A null or empty name set skips removal. Otherwise each declarative page is removed by name,
    // one at a time.
    if ((Objects.nonNull(dataPageNames_Requestor)) && !(dataPageNames_Requestor.isEmpty())) {
      for (Iterator itr = dataPageNames_Requestor.iterator(); itr.hasNext(); ) {
        requestor.removeDeclarativePage((String) itr.next());
      }
    }
  }

  private void removeThreadLevelDataPages(IPRThread thread) {
    Set readOnlyDataPageNames = thread.getThreadDeclarativePageNames();
    logDebugMessage("Trying to clear thread level datapages :" + readOnlyDataPageNames);

    // The same null and empty guard applies to the thread's declarative page names.
    if ((Objects.nonNull(readOnlyDataPageNames)) && !(readOnlyDataPageNames.isEmpty())) {
      for (Iterator itr = readOnlyDataPageNames.iterator(); itr.hasNext(); ) {
        thread.removeDeclarativePage((String) itr.next());
      }
    }
  }

  private void rollbackCurrentTransaction() {
    logDebugMessage("Rolling back transaction. Encountered error: " + errorMessage);
    try {
      tools.getDatabase().rollback();
    } catch (DatabaseException e) {
      // Replacing errorMessage means the retry handler receives the rollback failure text instead
      // of the original error.
      errorMessage = "Rollback transaction failed.";
      LOGGER.error(String.format("Rollback transaction failed [QueueProcessor:%s] [MessageID : %s] , ", queueProcessorName,
          contextPage.getString("pzMessageID")), e);
    }
  }

  private void logDebugMessage(String aMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[QueueProcessor:%s] [MessageID : %s] %s",
          queueProcessorName, contextPage.getString("pzMessageID"),
          aMessage);
    }
  }

  private void logErrorMessage(String aMessage, Throwable t) {
    LOGGER.error(t, "[QueueProcessor:%s] [MessageID : %s] %s",
        queueProcessorName, contextPage.getString("pzMessageID"), aMessage);
  }
}
