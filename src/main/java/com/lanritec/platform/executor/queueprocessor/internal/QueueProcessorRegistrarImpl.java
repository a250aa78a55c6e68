/*
 * Loads queue processor rule definitions from the database, resolves each by name into a config
 * held by the config manager, and reconciles the stored data flow run options with those configs.
 * Each public operation runs its work inside an async requestor through executeInAsyncRequestor,
 * paired with a second callback that records the requestor's encoded rule set list in
 * ruleSetListHash. The shared qpRegistrationState goes from NEW to CONFIGMAP_FULLY_POPULATED after
 * registerQueueProcessors succeeds, then to QPS_ALREADY_REGISTERED after startQueueProcessors
 * syncs runs. While the state is still NEW, getQueueProcessorConfig loads a single missing config
 * on demand.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.QueueProcessorRegistrationFailedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.IExecuteInAsyncRequestorType;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;
import com.lanritec.platform.executor.queueprocessor.internal.config.InvalidQueueProcessorConfigurationException;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigImpl;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigManager;
import com.lanritec.platform.executor.queueprocessor.internal.config.updaterules.QueueProcessorConfigUpdateRulesResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class QueueProcessorRegistrarImpl implements QueueProcessorRegistrarInternal {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Package-visible so other classes in this package can log under the same category.
   */
  static final LogHelper LOGGER = new LogHelper("QueueProcessorRegistrar");
  private static final String QUEUE_PROCESSOR_INITIALIZATION_FAILED_MSG =
      "Initialization of queue processor failed.";
  private static final String QUEUE_PROCESSOR_CREATION_EXCEPTION_MESSAGE =
      "Failed to create QueueProcessor for queue [";

  private final PRSessionProviderForModules sessionProvider;

  private QueueProcessorConfigManager qpConfigMgr;
  private final NodeClassification nodeClassification;
  final QueueProcessorDataFlowStarter dataFlowStarter;
  private final AsyncRequestorUtils asyncRequestorUtils;
  ModeConfig modeConfig;
  final boolean isAsyncExecutorServiceEnabled;
  /**
   * Last encoded rule set list read from the async requestor's authorization; every post-execution
   * callback refreshes it, and re-registration compares the old and new value.
   */
  private String ruleSetListHash;

  enum RegistrationState {
    NEW, CONFIGMAP_FULLY_POPULATED, QPS_ALREADY_REGISTERED
  }

  /**
   * Changed only after a full registration or start succeeds, so a failed attempt leaves it
   * unchanged and a later call runs again.
   */
  RegistrationState qpRegistrationState = RegistrationState.NEW;

  QueueProcessorAlertLogger queueProcessorAlertLogger;

  private final QueueProcessorConfigUpdateRulesResolver configUpdateRulesResolver;

  private static final String PY_WORK_OBJECT_ID = "pyWorkObjectID";
  private static final String PY_NODETYPES_TEXT = "pyNodeTypesText";

  private final QueueProcessorDataSetOperations dataSetOperations;

  @Inject
  public QueueProcessorRegistrarImpl(NodeClassification nodeClassification,
      PRSessionProviderForModules sessionProvider, QueueProcessorDataFlowStarter dataFlowStarter,
      QueueProcessorConfigManager qpConfigMgr, ModeConfig modeConfig,
      QueueProcessorDataSetOperations dataSetOperations,
      AsyncRequestorUtils asyncRequestorUtils) {
    this.sessionProvider = sessionProvider;
    this.nodeClassification = nodeClassification;
    this.dataFlowStarter = dataFlowStarter;
    this.modeConfig = modeConfig;
    this.asyncRequestorUtils = asyncRequestorUtils;
    this.qpConfigMgr = qpConfigMgr;
    // The resolver decides whether a stored run must be updated to match a config; it is built
    // here from the same data flow starter this class uses.
    this.configUpdateRulesResolver = new QueueProcessorConfigUpdateRulesResolver(dataFlowStarter);
    this.qpRegistrationState = RegistrationState.NEW;
    this.queueProcessorAlertLogger = new QueueProcessorAlertLogger();
    this.dataSetOperations = dataSetOperations;
    // Read once at construction, so later changes to modeConfig do not change how this instance
    // starts or activates runs.
    this.isAsyncExecutorServiceEnabled = modeConfig.isAsyncExecutorEnabled();
  }

  @VisibleForTesting
  public void setQueueProcessorAlertLogger(QueueProcessorAlertLogger aQueueProcessorAlertLogger) {
    this.queueProcessorAlertLogger = aQueueProcessorAlertLogger;
  }

  public QueueProcessorConfigManager getQpConfigMgr() {
    return qpConfigMgr;
  }

  @Override
  public void registerQueueProcessors(PRThread oldThread) {

    // Skips only when the state is exactly CONFIGMAP_FULLY_POPULATED; a NEW state, or any other
    // state, runs the full registration.
    if (RegistrationState.CONFIGMAP_FULLY_POPULATED.equals(this.qpRegistrationState)) {
      LOGGER
          .warnForced("Skipping registration of queue processors, as they are already registered.");
      return;
    }

    LOGGER.debug("Registration of queue processors - begin");

    this.asyncRequestorUtils.executeInAsyncRequestor(new IExecuteInAsyncRequestorType() {
      @Override
      public Object execute(PRThread thread) {

        try {
          initializeAllQueueProcessors(thread);
          // Set only after every definition has been loaded; from here on getQueueProcessorConfig
          // stops loading missing configs on demand.
          qpRegistrationState = RegistrationState.CONFIGMAP_FULLY_POPULATED;
          LOGGER.debug("Queue processor config map is fully populated");
        } catch (Exception ex) {
          queueProcessorAlertLogger.logRegistrationFailureAlert(
              "Initialization of queue processors failed", ex);
          LOGGER.error("Initialization of queue processors failed.", ex);
          // Wraps any failure, including a DatabaseException from the definitions query, after the
          // alert and error log have been written.
          throw new QueueProcessorRegistrationFailedException(ex);
        }
        return null;
      }
    }, thread -> {
      // Refreshes the stored rule set list hash from the async requestor thread; the true return
      // value is passed back to executeInAsyncRequestor.
      updateRSLHash(thread);
      return true;
    });
  }

  @Override
  public void startQueueProcessors(PRThread oldThread) {

    if (RegistrationState.QPS_ALREADY_REGISTERED.equals(this.qpRegistrationState)) {
      LOGGER.warnForced("Skipping starting of queue processors, as they are already started.");
      return;
    }

    LOGGER.infoForced("Starting queue processors - begin");

    this.asyncRequestorUtils.executeInAsyncRequestor(new IExecuteInAsyncRequestorType() {
      @Override
      public Object execute(PRThread thread) {

        try {

          PublicAPI tools = getPublicAPI(thread);

          if (isAsyncExecutorServiceEnabled) {

            // Runs are synced only once the data flow service reports ready; if it does not, the
            // state stays unchanged so a later call tries again.
            if (dataFlowStarter.waitForDataFlowServiceInitialization(tools)) {

              LOGGER.infoForced("Starting queue processors - data flow ready.");

              // Reconciles stored run options with the loaded configs before the state is marked,
              // so a sync failure leaves the start repeatable.
              syncRunOptions(thread);

              qpRegistrationState = RegistrationState.QPS_ALREADY_REGISTERED;

              LOGGER.infoForced("Starting queue processors - end");

            } else {
              // No exception exists here, so the alert is raised with a null cause.
              queueProcessorAlertLogger.logRegistrationFailureAlert(
                  "Data flow service initialization failed", null);
              LOGGER.warnForced(
                  "Either of Data flow service or Stream service is not initialized. Skipping start of queue processors.");
            }
          } else {
            LOGGER.warnForced("Queue processors are not started due to: " + modeConfig
                .getDisableReason());
            // With the async executor disabled, existing data flow runs are stopped instead of
            // started, and the state is not advanced.
            dataFlowStarter.stopDataFlowRuns(tools);
          }

        } catch (Exception ex) {
          queueProcessorAlertLogger.logRegistrationFailureAlert(
              "Initialization of queue processors failed", ex);
          LOGGER.error("Initialization of queue processors failed.", ex);
          throw new QueueProcessorRegistrationFailedException(ex);
        }

        return null;
      }
    }, thread -> {
      updateRSLHash(thread);
      return true;
    });
  }

  private NodeClassification getNodeClassification() {
    return this.nodeClassification;
  }

  final void initializeAllQueueProcessors(PRThread thread) throws DatabaseException {
    Database db = thread.getDatabase();

    Iterator<ClipboardProperty> queueProcessorsDefined = getQueueProcessorsInstances(db,
        getPublicAPI(thread));

    populateQueueProcessors(getResolvedQueueProcessors(queueProcessorsDefined, thread));

  }

  final PublicAPI getPublicAPI(PRThread thread) {
    PublicAPI tools = thread.getPublicAPI();
    // Falls back to the session provider's initial executable when the thread has no PublicAPI of
    // its own.
    tools =
        (null == tools) ? sessionProvider.getInitialExecutable((IPRThread) thread) : tools;
    return tools;
  }

  private Iterator<ClipboardProperty> getQueueProcessorsInstances(Database db, PublicAPI tools)
      throws DatabaseException {
    StringBuilder sb = StringBuilderFactory.acquire(256);

    // Selects only the distinct pyPurpose values, so several rule instances with the same purpose
    // yield one queue name to resolve.
    sb.append("select distinct ").append("pyPurpose").append(" as \"").
        append("pyPurpose").append("\" from {Class:").
        append("Rule-Async-QueueProcessor").append("} where ");

    sb.append("pxObjClass").append(" = '").
        append("Rule-Async-QueueProcessor").append("'");

    ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "");
    resultsPage.putString("pxObjClass", "Code-Pega-List");
    resultsPage.putString("pyMaxRecords", "0");

    try {
      // A failed query raises an alert and is rethrown, so a caller's whole registration pass
      // fails rather than running with an empty list.
      db.executeRDB(StringBuilderFactory.exchangeForString(sb), resultsPage);
    } catch (DatabaseException e) {
      queueProcessorAlertLogger.
          logRegistrationFailureAlert("Retrieval of queue processors from database failed", e);
      LOGGER.error("Failed to retrieve QueueProcessors from DB.", e);
      throw e;
    }
    // Each element of pxResults is a page holding one pyPurpose value.
    return resultsPage.getProperty("pxResults").iterator();
  }

  @VisibleForTesting
  void populateQueueProcessors(List<ClipboardPage> queueProcessorsList) {
    for (ClipboardPage iQueueProcessor : queueProcessorsList) {
      try {
        // Only an invalid configuration is caught, so one bad processor is logged and skipped
        // while the rest are still populated; other exceptions escape the loop.
        this.qpConfigMgr.populateConfig(iQueueProcessor, getNodeClassification());
      } catch (InvalidQueueProcessorConfigurationException invalidQueueProcessorException) {
        String qpName = iQueueProcessor.getString("pyPurpose");
        queueProcessorAlertLogger.logRegistrationFailureAlert(
            "Configuration for queue processor [" + qpName + "] is invalid",
            invalidQueueProcessorException);
        LOGGER.error(QUEUE_PROCESSOR_CREATION_EXCEPTION_MESSAGE +
            iQueueProcessor.getString("pyPurpose") + "].", invalidQueueProcessorException);
      }
    }
  }

  private List<ClipboardPage> getResolvedQueueProcessors(
      Iterator<ClipboardProperty> queueProcessorsIter, PRThread thread) {
    List<ClipboardPage> resolvedQueueProcessors = new ArrayList<>();
    if (LOGGER.isDebugEnabled()) {
      LOGGER
          .debug("Attempting to resolve queue processors in database using async requestor access"
              + " group");
    }
    // Names that cannot be resolved are left out of the returned list, so they get no config.
    while (queueProcessorsIter.hasNext()) {

      ClipboardPage queueProcessorEntryPg = queueProcessorsIter.next().getPageValue();
      String queueName = queueProcessorEntryPg.getString("pyPurpose");

      // Try to get a QueueProcessor rule for the queueName
      ClipboardPage queueProcessorPg = resolveQueueProcessor(thread, queueName);

      if (queueProcessorPg != null) {
        LOGGER.debug("resolved a queue processor with queue name = %s and inskey = %s", queueName,
            queueProcessorPg.getString("pzInsKey"));
        resolvedQueueProcessors.add(queueProcessorPg);
      } else {
        LOGGER.debug("Unable to resolve any queue processor with queue name %s", queueName);
      }

    }
    return resolvedQueueProcessors;
  }

  private ClipboardPage resolveQueueProcessor(PRThread thread, String queueName) {

    Database db = thread.getDatabase();

    // Try to get a QueueProcessor rule for the queueName
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Async-QueueProcessor");
    keys.putString("pyPurpose", queueName);

    ClipboardPage queueProcessorPg = null;

    try {
      // Opens by class plus pyPurpose; any exception is alerted and logged and the method returns
      // null, which callers treat as not resolved.
      queueProcessorPg = db.open(keys, false);
    } catch (Exception e) {
      queueProcessorAlertLogger
          .logRegistrationFailureAlert("Retrieval of queue processor [" + queueName
              + "] from database failed", e);
      LOGGER.error("Failed to retrieve QueueProcessor for queue [" + queueName + "].", e);
    }

    // The rule set list is fetched only in debug mode, as context for why resolution failed.
    if (queueProcessorPg == null && LOGGER.isDebugEnabled()) {
      String rulesetList = ((IAuthorization)thread.getAuthorization())
          .getRuleSets().toString();
      LOGGER.
          debug("Failed to resolve QueueProcessor for queueName: [%s] , using rulesets [%s]",
              queueName, rulesetList);
    }
    return queueProcessorPg;
  }

  @Override
  public QueueProcessorConfig getQueueProcessorConfig(String queueProcessorName) {

    QueueProcessorConfig config = this.qpConfigMgr.getConfig(queueProcessorName);

    // Only while nothing has been registered yet is a missing config loaded on demand; after that
    // a null result is returned as is.
    if (config == null && RegistrationState.NEW.equals(this.qpRegistrationState)) {
      initializeQueueProcessor(queueProcessorName, false);
      // Reads the config again, since initializeQueueProcessor stores it in the manager rather
      // than returning it.
      config = this.qpConfigMgr.getConfig(queueProcessorName);
    }

    return config;

  }

  @Override
  public Collection<QueueProcessorConfig> getRegisteredQueueProcessors() {
    return this.qpConfigMgr.getConfigs();
  }

  @Override
  public void validateAndReRegisterAllQueueProcessors(boolean isFromARemoteNode)
      throws QueueProcessorException {

    this.asyncRequestorUtils.executeInAsyncRequestor(thread -> {
      try {
        // A remote request only refreshes configs, activating service instances when the async
        // executor is enabled; a local request refreshes without activation and then syncs the
        // data flow runs.
        if (isFromARemoteNode) {
          reRegisterAllQueueProcessors(thread, this.isAsyncExecutorServiceEnabled);
        } else {
          reRegisterAllQueueProcessors(thread, false);
          syncRunOptions(thread);
        }

      } catch (Exception ex) {
        queueProcessorAlertLogger
            .logRegistrationFailureAlert("Initialization of queue processors failed", ex);
        LOGGER
            .error("Failed to validate and reregister the queue processors ", ex);
      }
      return null;
    }, thread -> {
      String oldHash = ruleSetListHash;
      updateRSLHash(thread);
      String newHash = ruleSetListHash;
      // Returns true when the new hash is blank or differs from the previous one, and false when
      // the rule set list is unchanged.
      if (StringUtils.isNotBlank(newHash)) {
        return !newHash
            .equals(oldHash);
      }

      return true;
    });
  }

  private void reRegisterAllQueueProcessors(PRThread thread, boolean shouldActivateServiceInstance)
      throws DatabaseException {

    Database db = thread.getDatabase();

    Iterator<ClipboardProperty> queueProcessorsDefinedItr = getQueueProcessorsInstances(db,
        getPublicAPI(thread));

    while (queueProcessorsDefinedItr.hasNext()) {
      // Reset on each pass so an error raised before the name is read is reported with a blank
      // name instead of the previous queue's.
      String queueName = "";
      try {
        ClipboardPage queueProcessorEntryPg = queueProcessorsDefinedItr.next().getPageValue();
        queueName = queueProcessorEntryPg.getString("pyPurpose");

        // Each queue is handled in its own try, so one failure does not stop the rest.
        initializeAQueueProcessor(thread, queueName, shouldActivateServiceInstance);

      } catch (Exception ex) {
        queueProcessorAlertLogger
            .logRegistrationFailureAlert(
                "Initialization of queue processor [" + queueName + "] failed", ex);
        LOGGER
            .error("Failed to validate and reregister the queue processor [" + queueName + "] ", ex);
      }
    }
  }

  private void initializeAQueueProcessor(PRThread thread, String queueProcessorName,
      boolean shouldActivateServiceInstance) {
    ClipboardPage resolvedQP = resolveQueueProcessor(thread, queueProcessorName);

    QueueProcessorConfig oldConfig = qpConfigMgr.getConfig(queueProcessorName);
    // A name that no longer resolves loses its config and in-memory data set.
    if (resolvedQP == null) {
      qpConfigMgr.removeConfig(queueProcessorName);
      dataSetOperations.removeDataSetInMemory(queueProcessorName);
    } else {
      this.qpConfigMgr.populateConfig(resolvedQP, getNodeClassification());
      // An in-memory data set is dropped only when a config already existed, so the next use picks
      // up the refreshed definition.
      if (oldConfig != null) {
        dataSetOperations.removeDataSetInMemory(queueProcessorName);
      }

      // Service instances are activated here only when requested and node classification is off,
      // using the node types text of the resolved rule.
      if (shouldActivateServiceInstance && !nodeClassification.isNodeClassificationEnabled()) {
        dataFlowStarter
            .activateServiceInstance(getPublicAPI(thread),
                resolvedQP.getString(PY_NODETYPES_TEXT));
      }
    }
  }

  @VisibleForTesting
  ConcurrentMap<String, QueueProcessorConfigImpl> getQueueProcessorsConfigs() {
    return this.qpConfigMgr.getConfigsMap();
  }

  @Override
  public void registerQueueProcessor(String queueName, boolean isFromARemoteNode,
      boolean deleteExistingDataFlowRunsIfAny) throws QueueProcessorException {

    // A remote request only refreshes the config; a local one also starts, updates, unmanages or
    // deletes the matching data flow run.
    if (isFromARemoteNode) {
      initializeQueueProcessor(queueName, this.isAsyncExecutorServiceEnabled);
    } else {
      initializeQueueProcessorAndHandleDataFlows(queueName, deleteExistingDataFlowRunsIfAny);
    }

  }

  private void initializeQueueProcessor(String queueProcessorName,
      boolean shouldActivateServiceInstance) {

    asyncRequestorUtils.executeInAsyncRequestor(thread -> {
      try {
        initializeAQueueProcessor(thread, queueProcessorName, shouldActivateServiceInstance);
      } catch (Exception ex) {
        queueProcessorAlertLogger
            .logRegistrationFailureAlert(
                "Initialization of queue processor [" + queueProcessorName + "] failed", ex);
        LOGGER.error(
            "Initialization of queue processor failed.[" + queueProcessorName + "]", ex);
      }
      return null;
    }, thread -> {
      updateRSLHash(thread);
      return true;
    });

  }

  private void initializeQueueProcessorAndHandleDataFlows(String queueName,
      boolean deleteExistingDataFlowRunsIfAny) {

    asyncRequestorUtils.executeInAsyncRequestor(thread -> {
      try {

        // The current config is read before resolution so the handlers can compare it with, or
        // clean up after, the resolved rule.
        QueueProcessorConfigImpl existingQPConfig = this.qpConfigMgr.getConfig(queueName);
        ClipboardPage resolvedQP = resolveQueueProcessor(thread, queueName);

        if (resolvedQP == null) {
          handleUpdatesWhenNoQPIsResolved(queueName, deleteExistingDataFlowRunsIfAny, thread,
              existingQPConfig);
        } else {
          handleUpdatesWhenAQPIsResolved(thread, existingQPConfig, resolvedQP);
        }

      } catch (Exception ex) {
        queueProcessorAlertLogger
            .logRegistrationFailureAlert(
                "Initialization of queue processor [" + queueName + "] failed", ex);
        LOGGER.error(
            "Initialization of queue processor failed.[" + queueName + "]", ex);
      }
      return null;
    }, thread -> {
      updateRSLHash(thread);
      return true;
    });
  }

  private void updateRSLHash(PRThread thread) {
    ruleSetListHash = ((IAuthorization) thread.getAuthorization())
        .getEncodedRuleSetList();
  }

  private void handleUpdatesWhenNoQPIsResolved(String queueName,
      boolean deleteExistingDataFlowRunsIfAny, PRThread thread,
      QueueProcessorConfigImpl existingQPConfig) {
    // Without an existing config there is nothing to clean up, so nothing happens.
    if (existingQPConfig != null) {

      // Removes by the existing config's queue name rather than the name passed in.
      qpConfigMgr.removeConfig(existingQPConfig.getQueueName());

      PublicAPI tools = getPublicAPI(thread);

      // Managed with delete: the run is deleted. Managed without delete: the in-memory data set is
      // dropped and the run is unmanaged. Unmanaged with delete: run and topic are deleted.
      // Unmanaged without delete: only the config is removed.
      if (dataFlowStarter.isManaged(tools, queueName)) {
        if (deleteExistingDataFlowRunsIfAny) {
          dataFlowStarter.deleteDataflowRun(tools, existingQPConfig);
        } else {
          dataSetOperations.removeDataSetInMemory(queueName);
          dataFlowStarter.unmanageRunUsingQueueConfig(tools, existingQPConfig);
        }
      } else if (deleteExistingDataFlowRunsIfAny) {
        dataFlowStarter.deleteDataFlowRunAndTopic(tools, existingQPConfig);
      }
    }
  }

  private void handleUpdatesWhenAQPIsResolved(PRThread thread,
      QueueProcessorConfig existingQPConfig, ClipboardPage resolvedQP) {
    QueueProcessorConfigImpl newQueueConfig = new QueueProcessorConfigImpl(resolvedQP,
        getNodeClassification());

    // When there was no existing config the comparison is with null, which is unequal, so the new
    // config is stored.
    if (!newQueueConfig.equals(existingQPConfig)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("updating [%s] queue procesor config with [%s]",
            newQueueConfig.getQueueName(), newQueueConfig);
      }
      qpConfigMgr.updateConfig(newQueueConfig);

    }

    // Runs even when the config did not change, so a missing or outdated run is still repaired.
    handleChangeOfQP(thread, newQueueConfig);
  }

  private void handleChangeOfQP(PRThread thread, QueueProcessorConfigImpl newQueueConfig) {
    PublicAPI tools = getPublicAPI(thread);
    ClipboardPage dfRunOptionsPage = getDFRunOptionsOfAQP(tools, newQueueConfig.getQueueName());

    if (LOGGER.isDebugEnabled()) {
      LOGGER.
          debug("RunOptions page for [%s] queue processor", newQueueConfig.getQueueName());
    }

    // No run options means no run yet, so one is started only if the config is enabled; a failed
    // open also returns null and leads here.
    if (dfRunOptionsPage == null) {

      if (newQueueConfig.isEnabled()) {
        dataFlowStarter.startDataFlowRun(getPublicAPI(thread), newQueueConfig);
      }
    } else if (compareQPConfigWithRunConfig(newQueueConfig, dfRunOptionsPage)) {
      dataSetOperations.removeDataSetInMemory(newQueueConfig.getQueueName());
      dataFlowStarter.updateDataFlowRun(getPublicAPI(thread), newQueueConfig);
    }
  }

  private ClipboardPage getDFRunOptionsOfAQP(PublicAPI tools, String queueName) {
    StringMap aInstancePage = new HashStringMap();

    aInstancePage.putString("pxObjClass",
        "Data-Decision-DDF-RunOptions-QueueProcessor");
    aInstancePage.putString(PY_WORK_OBJECT_ID, queueName);

    ClipboardPage dfRunOptionsPage = null;

    try {
      // Looks up the run options by their class and the queue name stored in pyWorkObjectID.
      dfRunOptionsPage = tools.getDatabase().open(aInstancePage,false);
    } catch (DatabaseException dbEx) {
      // A database failure is only debug-logged, and null is returned as if no run options
      // existed.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(dbEx, "Failed to open runOptions page for queueName= [%s] ", queueName);
      }
    }
    return dfRunOptionsPage;
  }


  @VisibleForTesting
  void syncRunOptions(PRThread thread) throws DatabaseException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Syncing run options with queue processor config.");
    }

    Database db = thread.getDatabase();

    PublicAPI tools = getPublicAPI(thread);

    Iterator<ClipboardProperty> runOptions = getQueueProcessorsRunOptions(db, tools);

    // Works on a clone so entries can be removed as they are matched without changing the
    // manager's map; whatever remains afterwards has no run options.
    Map<String, QueueProcessorConfigImpl> configMap = this.qpConfigMgr.getConfigsMapClone();

    while (runOptions.hasNext()) {
      ClipboardPage runOptionPage = runOptions.next().getPageValue();

      // The work object id is upper-cased before lookup, so it matches only config keys stored in
      // upper case.
      String qpName = runOptionPage.getString(PY_WORK_OBJECT_ID).toUpperCase();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Trying to sync run options for [%s].", qpName);
      }

      try {
        QueueProcessorConfig qpConfig = configMap.get(qpName);

        if (qpConfig != null) {
          // Matched configs are removed from the clone so they are not started again after the
          // loop.
          configMap.remove(qpName);
          // A run whose options differ is updated after its in-memory data set is dropped; an
          // up-to-date run only has its service instance activated for the config's node type.
          if (compareQPConfigWithRunConfig(qpConfig, runOptionPage)) {
            dataSetOperations.removeDataSetInMemory(qpName);
            dataFlowStarter.updateDataFlowRun(tools, qpConfig);
          } else {
            dataFlowStarter.activateServiceInstance(tools,
                qpConfig.getAssociatedNodeType());
          }

        } else { //run is not corresponding to any queue processor
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Run corresponding to [%s] is unmanaged as queue processor "
                + "couldnt be resolved.", qpName);
          }
          // A run with no matching config loses its in-memory data set and is unmanaged using its
          // own run options.
          dataSetOperations.removeDataSetInMemory(qpName);

          dataFlowStarter.unmanageRunUsingRunConfig(tools, runOptionPage);
        }
      } catch (Exception ex) {
        queueProcessorAlertLogger.logRegistrationFailureAlert("Queue processor [" + qpName
            + "] failed", ex);
        LOGGER.error("Queue processor [" + qpName + "] failed to sync with run option.", ex);
      }
    }

    // For example, with configs A, B and C and run options for A and D: A is reconciled, D is
    // unmanaged, and B and C are started if enabled.
    startRunWithoutCorrespondingRunOption(configMap.values(), tools);

  }

  private void startRunWithoutCorrespondingRunOption(
      Collection<? extends QueueProcessorConfig> qps, PublicAPI tools) {
    for (QueueProcessorConfig qp : qps) {
      // Disabled configs get no run, and each start failure is caught so the remaining configs are
      // still started.
      if (qp.isEnabled()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Starting run corresponding to [%s]", qp.getQueueName());
        }

        try {
          dataFlowStarter.startDataFlowRun(tools, qp);
        } catch (Exception ex) {
          String qpName = qp.getQueueName();
          queueProcessorAlertLogger.logRegistrationFailureAlert("Queue processor [" + qpName
              + "] failed", ex);
          LOGGER.error("Failed to start DataFlowRun for Queue processor ["
              + qpName + "].", ex);
        }
      }
    }

  }

  private Iterator<ClipboardProperty> getQueueProcessorsRunOptions(Database db, PublicAPI tools)
      throws DatabaseException {
    StringBuilder sb = StringBuilderFactory.acquire(256);

    // Fetches the stored stream of every run options instance of that class; each page is later
    // read for pyWorkObjectID.
    sb.append("select pzPVStream ").append("from {Class:").
        append("Data-Decision-DDF-RunOptions-QueueProcessor")
        .append("} where ");

    sb.append("pxObjClass").append(" = '")
        .append("Data-Decision-DDF-RunOptions-QueueProcessor").append("'");

    ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "");
    resultsPage.putString("pxObjClass", "Code-Pega-List");
    resultsPage.putString("pyMaxRecords", "0");

    try {
      db.executeRDB(StringBuilderFactory.exchangeForString(sb), resultsPage);
    } catch (DatabaseException e) {
      // Unlike the queue processor query, this failure is logged without an alert before being
      // rethrown.
      LOGGER.error("Failed to retrieve data flow runOptions of QueueProcessors from DB.",
          e);
      throw e;
    }
    return resultsPage.getProperty("pxResults").iterator();
  }

  private boolean compareQPConfigWithRunConfig(QueueProcessorConfig qpConfig,
      ClipboardPage dataFlowRunConfig) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Comparing queue processor config with run config for [%s].\n"
          + "qpConfig = [%s], runConfig = [%s] ",
          qpConfig.getQueueName(), qpConfig, dataFlowRunConfig.getXML());
    }
    // True means the run must be updated to match the config, not that the two are equal.
    return configUpdateRulesResolver.isUpdateRequired(qpConfig, dataFlowRunConfig);
  }

  void setQpRegistrationState(RegistrationState qpRegistrationState) {
    this.qpRegistrationState = qpRegistrationState;
  }

  RegistrationState getQpRegistrationState() {
    return this.qpRegistrationState;
  }
}
