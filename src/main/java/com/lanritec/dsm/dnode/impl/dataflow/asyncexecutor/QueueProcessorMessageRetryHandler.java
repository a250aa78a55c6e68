/*
 * Decides what happens to a queue processor message whose processing failed, and then carries that
 * decision out. handleRetries works on a copied regular clipboard page, stamps the failure time,
 * and dispatches on the error type. Locking errors take the strategy's lock path, falling back to
 * the generic path on -2. Broken-message and duplicate-processing errors always end at -1, and any
 * other error lets the retry strategy choose. The resulting number routes the message: -1 saves it
 * as a broken item, 0 requeues it to the dataset under the queue's partition key, and any other
 * value saves a delayed item scheduled that far ahead.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPage;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorBrokenMessageException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDuplicateProcessingException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockingException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.modules.PRModulesProvider;

public class QueueProcessorMessageRetryHandler {
  /**
   * Class name of the error-details pages appended to the message.
   */
  public static final String EMBED_QUEUE_ERROR_DETAILS = "Embed-QueueErrorDetails";

  private static final LogHelper LOGGER = new LogHelper("QueueProcessorRetryHandler");

  /**
   * These texts become pyDescription of the error-details page; the broken and duplicate texts are
   * also logged.
   */
  private static final String MSG_ON_DOUBLE_PROCESSING = "Message identified as potentially already processed. Moving message to the broken queue.";
  private static final String MSG_ON_BROKEN = "Message consumer forced termination of processing. Moving message to the broken queue.";
  private static final String MSG_ON_GENERIC_BROKEN = "Message processing failed. All retry attempts exhausted. Moving message to the broken queue.";
  private static final String MSG_ON_GENERIC_IMMEDIATELY = "Message processing failed. Will attempt to retry. Moving message to the immediate queue.";
  private static final String MSG_ON_GENERIC_DELAYED = "Message processing failed. Will attempt to retry. Moving message to the delayed queue.";

  /**
   * Set by the first getInstance call and returned by later ones.
   */
  private static QueueProcessorMessageRetryHandler handler;

  private final QueueProcessorDataSetOperations qpDataSetOperations;
  private final QueueProcessorRegistrar qpRegistrar;
  private final QueueProcessorRetryStrategy qpRetryStrategy;

  /**
   * The retry strategy is built over the same registrar the handler uses for partition keys.
   */
  private QueueProcessorMessageRetryHandler(QueueProcessorDataSetOperations qpDataSetOperations,
                                            QueueProcessorRegistrar qpRegistrar) {
    this(qpDataSetOperations,
         qpRegistrar,
         new QueueProcessorRetryStrategy(qpRegistrar));
  }

  /**
   * Package-private so a retry strategy can be injected directly.
   */
  QueueProcessorMessageRetryHandler(QueueProcessorDataSetOperations qpDataSetOperations,
                                    QueueProcessorRegistrar qpRegistrar,
                                    QueueProcessorRetryStrategy qpRetryStrategy) {
    this.qpDataSetOperations = qpDataSetOperations;
    this.qpRegistrar = qpRegistrar;
    this.qpRetryStrategy = qpRetryStrategy;
  }
  /**
   * Builds the handler from the dataset operations singleton and the registrar of the executor's
   * queue processor manager.
   */
  public static QueueProcessorMessageRetryHandler getInstance() {
    if (handler == null) {
      handler = new QueueProcessorMessageRetryHandler(QueueProcessorDataSetOperationsImpl.getInstance(),
                                                      PRModulesProvider.get()
                                                                       .getPegaExecutor()
                                                                       .getQueueProcessorManager()
                                                                       .getQueueProcessorRegistrar());
    }
    return handler;
  }

  /**
   * Decides the fate of a failed message: it is moved to the broken queue (-1), queued back to the dataset (0),
   * or postponed by the returned number of minutes.
   */
  public void handleRetries(ClipboardPage contextPage,
                            PublicAPI tools,
                            String queueName,
                            Throwable error,
                            String errorMessage) {
    // DSM pages are converted first; every later change, including error details, then goes to the
    // copy returned here, not to the caller's page object.
    contextPage = convertToRegularClipboardPage(tools, contextPage);

    LOGGER.trace("[QueueProcessor:%s] %s",
                 queueName,
                 "processing error message " + contextPage.getXML());
    // Taken once so the error details and the broken item's pzLastExecutionDateTime carry the same
    // failure time.
    String errorDateTime = tools.getDateTimeUtils()
                                .getCurrentTimeStamp();

    // The value returned here is the routing code checked just below.
    int retry = resolveNextStep(contextPage, tools, queueName, error, errorMessage, errorDateTime);

    if (retry == -1) {
      LOGGER.debug("[QueueProcessor:%s] Moving message to broken items list", queueName);
      moveToBrokenProcess(tools, contextPage, queueName, errorDateTime);
    } else if (retry == 0) {
      LOGGER.debug("[QueueProcessor:%s] Queueing message to dataset.", queueName);
      // The partition key is looked up from the registrar's config for this queue on every
      // requeue.
      qpDataSetOperations.queueToDataSet(queueName,
                                         qpRegistrar.getQueueProcessorConfig(queueName)
                                                    .getPartitionKey(),
                                         tools,
                                         contextPage);
    } else {
      LOGGER.debug("[QueueProcessor:%s] Message processing will be tried again after %d minutes", queueName, retry);
      postponeMessage(tools, queueName, contextPage, retry);
    }
  }

  private void postponeMessage(PublicAPI tools, String queueProcessorName, ClipboardPage failedMessage, int delay) {
    DateTimeUtils dateTimeUtils = tools.getDateTimeUtils();
    // The delay goes in as the third offset, the one the log above reports as minutes. For
    // example, a retry value of 5 gives a pzTimeForProcessing five minutes after the current
    // timestamp.
    String nextTimeForProcessing = dateTimeUtils.addToDate(dateTimeUtils.getCurrentTimeStamp(),"0", "0",Integer.toString(delay),"0");

    // The scheduling properties are set first, and the failed message's properties are then merged
    // in with putAll.
    ClipboardPage delayedItemPage = tools.createPage("System-Message-QueueProcessor-DelayedItem", "");
    delayedItemPage.putString("pzQueueProcessorName", queueProcessorName);
    delayedItemPage.putString("pzTimeForProcessing", nextTimeForProcessing);
    delayedItemPage.putString("pyItemStatus", "SCHEDULED");
    delayedItemPage.putAll(failedMessage, (byte) 0);
    try {
      tools.getDatabase().saveDeferred(delayedItemPage, false, false);
    } catch (DatabaseException e) {
      LOGGER.error(e,
                   "[QueueProcessor:%s] %s",
                   queueProcessorName,
                   "failed to enqueue the following message to DB " + failedMessage.getXML());
    }
  }

  private ClipboardPage convertToRegularClipboardPage(PublicAPI tools,
                                                      ClipboardPage contextPage) {
    // Only DSMClipboardPage needs conversion; any other page is copied as it is.
    if (contextPage instanceof DSMClipboardPage) {
      contextPage = ((DSMClipboardPage) contextPage).convertToNormalPage(tools);
    }
    return contextPage.copy();
  }

  private void addErrorMessage(ClipboardPage contextPage,
                               PublicAPI tools,
                               Throwable exceptionStack,
                               String errorDateTime,
                               String errorMessage,
                               String nextStep) {
    ClipboardPage errorPage = tools.createPage(EMBED_QUEUE_ERROR_DETAILS, "");
    // The pxAuthDetails page is filled only when the thread has an authorization.
    ClipboardPage authPage = errorPage.getPage("pxAuthDetails");
    // When an exception is present, its stack trace and its own message are stored and
    // errorMessage is ignored; the caller's text is used only when no exception was given.
    if (exceptionStack != null) {
      errorPage.putString("pxException", StackTrace.getStackTrace(exceptionStack));
      errorPage.putString("pxExceptionMessage", exceptionStack.getMessage());
    } else {
      errorPage.putString("pxExceptionMessage", errorMessage);
    }
    errorPage.putString("pyDescription", nextStep);
    errorPage.putString("pxErrorDateTime", errorDateTime);
    errorPage.putString("pxNodeId", tools.getRequestor()
                                         .getNode()
                                         .getNodeUniqueID());

    // The thread's authorization is cast to IAuthorization to read the access group, rulesets and
    // roles, which are stored in their toString form.
    IAuthorization authorization = (IAuthorization) tools.getThread()
                                                         .getAuthorization();
    if (authorization != null) {
      authPage.putString("pxCurrentAccessGroup", authorization.getCurrentAccessGroup());
      authPage.putString("pxCurrentRulesetList", authorization.getRuleSets()
                                                              .toString());
      authPage.putString("pxCurrentRoleList", authorization.getRoles()
                                                           .toString());
    }
    // Each handled failure adds one more entry, so repeated failures of the same message build up
    // a history.
    contextPage.getProperty("pzProcessingErrorDetails")
               .add(errorPage);
  }

  /**
   * The message properties are merged in after the broken-item metadata is set.
   */
  private void moveToBrokenProcess(PublicAPI tools, ClipboardPage contextPage, String queueProcessorName, String lastExecutionDateTime) {
    ClipboardPage brokenQueueItemPage = tools.createPage("System-Message-QueueProcessor-BrokenItem", "");
    brokenQueueItemPage.putString("pzLastExecutionDateTime", lastExecutionDateTime);
    // pxCreateDateTime is read fresh here, so it can differ from the failure time passed in as
    // lastExecutionDateTime.
    brokenQueueItemPage.putString("pxCreateDateTime", tools.getDateTimeUtils().getCurrentTimeStamp());
    brokenQueueItemPage.putString("pzQueueProcessorName", queueProcessorName);
    brokenQueueItemPage.putAll(contextPage, (byte) 0);
    try {
      tools.getDatabase().saveDeferred(brokenQueueItemPage, false, false);
    } catch (DatabaseException e) {
      LOGGER.error(e,
                   "[QueueProcessor:%s] Saving broken QueueItem to database failed.\n JSON format of message : %s",
                   queueProcessorName,
                   contextPage.getJSON(false));
    }
  }

  /**
   * A null error fails every instanceof test and takes the generic path. The locking check comes
   * first, so it wins for any error that matches more than one type.
   */
  private int resolveNextStep(ClipboardPage contextPage,
                              PublicAPI tools,
                              String queueName,
                              Throwable error,
                              String errorMessage,
                              String errorDateTime) {
    if (error instanceof QueueProcessorLockingException) {
      return onLockFailure(contextPage, tools, queueName, error, errorMessage, errorDateTime);
    } else if (error instanceof QueueProcessorBrokenMessageException) {
      return onBrokenMessageFailure(contextPage, tools, queueName, error, errorMessage, errorDateTime);
    } else if (error instanceof QueueProcessorDuplicateProcessingException) {
      return onDuplicateProcessingFailure(contextPage, tools, queueName, error, errorMessage, errorDateTime);
    }
    return onGenericFailure(contextPage, tools, queueName, error, errorMessage, errorDateTime);
  }

  /**
   * The strategy's result decides both the description stored on the error page and the routing
   * code returned.
   */
  private int onGenericFailure(ClipboardPage contextPage,
                               PublicAPI tools,
                               String queueName,
                               Throwable error,
                               String errorMessage,
                               String errorDateTime) {
    LOGGER.debug("[QueueProcessor:%s] Deciding after message processing failure", queueName);
    int retry = qpRetryStrategy.decideAfterFailure(contextPage, queueName);
    addErrorMessage(contextPage, tools, error, errorDateTime, errorMessage, composeNextStepMessage(retry));
    return retry;
  }

  /**
   * -1 means broken, 0 means immediate requeue, and every other value is treated as a delay.
   */
  private String composeNextStepMessage(int retry) {
    switch (retry) {
      case -1:
        return MSG_ON_GENERIC_BROKEN;
      case 0:
        return MSG_ON_GENERIC_IMMEDIATELY;
      default:
        return MSG_ON_GENERIC_DELAYED;
    }
  }

  /**
   * The strategy's result is discarded, so this path ends at -1 whatever the strategy returns.
   */
  private int onBrokenMessageFailure(ClipboardPage contextPage,
                                     PublicAPI tools,
                                     String queueName,
                                     Throwable error,
                                     String errorMessage,
                                     String errorDateTime) {
    LOGGER.debug("[QueueProcessor:%s] %s", queueName, MSG_ON_BROKEN);
    addErrorMessage(contextPage, tools, error, errorDateTime, errorMessage, MSG_ON_BROKEN);
    // let the retry strategy record the failure, but always send the item to the broken queue
    qpRetryStrategy.decideAfterFailure(contextPage, queueName);
    return -1;
  }

  private int onDuplicateProcessingFailure(ClipboardPage contextPage,
                                           PublicAPI tools,
                                           String queueName,
                                           Throwable error,
                                           String errorMessage,
                                           String errorDateTime) {
    LOGGER.debug("[QueueProcessor:%s] %s", queueName, MSG_ON_DOUBLE_PROCESSING);
    addErrorMessage(contextPage, tools, error, errorDateTime, errorMessage, MSG_ON_DOUBLE_PROCESSING);
    // let the retry strategy record the failure, but always send the item to the broken queue
    qpRetryStrategy.decideAfterFailure(contextPage, queueName);
    return -1;
  }

  /**
   * Only the -2 fallback adds error details. Any other lock-strategy result is returned as is,
   * with no error-details page appended.
   */
  private int onLockFailure(ClipboardPage contextPage,
                            PublicAPI tools,
                            String queueName,
                            Throwable error,
                            String errorMessage,
                            String errorDateTime) {
    LOGGER.debug("[QueueProcessor:%s] Deciding after locking failure", queueName);
    int retry = qpRetryStrategy.decideAfterLockFailure(contextPage, tools);

    // -2 from the lock strategy falls back to the generic failure handling
    return retry == -2 ?
           onGenericFailure(contextPage, tools, queueName, error, errorMessage, errorDateTime) :
           retry;
  }

}
