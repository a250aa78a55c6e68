/*
 * Runs queue processors as data flow runs on the DataFlow DSM service. It finds or creates a
 * DataFlow service instance for a processor's node type and saves a real-time run config whose run
 * id is the queue name; later calls update, unmanage, stop, resume, resubmit or delete that run by
 * the same name. Status questions go through one mapping from the run's WorkObjectStatus to
 * QueueProcessorStatus, and stop, resume and resubmit block by polling until the run reaches a
 * stable state. Clearing messages pauses an in-progress run, writes each partition's end offset
 * through DataFlowPartitionDAO, then resumes it. Deletion runs in a fixed order: unmanage, wait
 * until not running, delete the run, delete its partition rows, then delete the topic.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfigUpdateException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.dsm.dnode.impl.prpc.service.DsmServiceBackgroundProcessEventListener;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataflowManagement;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorStatus;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * One object serves both the starter and the management interface, so both share the same services
 * provider, node classification, dataset operations and partition DAO. It holds no per-run state,
 * so each status it reports is read again from the data flow service.
 */
public class QueueProcessorDataFlowStarterImpl implements QueueProcessorDataFlowStarter, QueueProcessorDataflowManagement {

    /**
     * Poll interval in milliseconds used while waiting for stop, resume and resubmit to settle,
     * and for the pause and resume around clearMessages.
     */
    public static final long WAIT_INTERVAL_FOR_START_STOP = 5000;

    /**
     * Access group written into each run config that createDataFlowRunConfig builds.
     */
    public static final String ASYNCPROCESSOR_ACCESS_GROUP = "PRPC:AsyncProcessor";

    /**
     * Time limit of 45 000 ms for stopDataFlow, resumeDataFlow and resubmitDataFlow to see the run
     * settle; it is static but not final, so it can be changed while running.
     */
    public static long MAX_WAIT_FOR_START_STOP = TimeUnit.SECONDS.toMillis(45);

    /**
     * Key field of the run options instance: isManaged opens the instance whose value here is the
     * queue name, and unmanageRunUsingRunConfig reads the run's name from it for logging.
     */
    public static final String PY_WORK_OBJECT_ID = "pyWorkObjectID";
    /**
     * Boolean read from the run options instance to answer isManaged.
     */
    public static final String PY_IS_MANAGED = "pyIsManaged";
    /**
     * Class of the run options instances that isManaged opens from the database.
     */
    public static final String DATA_DECISION_DDF_RUN_OPTIONS_QUEUE_PROCESSOR = "Data-Decision-DDF-RunOptions-QueueProcessor";

    private static final String DELETING_DATAFLOWRUN_WORKOBJECT
            = "Deleting data flow run work object for queue : %s ";
    private static final String DELETING_DATAFLOWRUN_WORKOBJECT_FAILURE_MSG
            = "Failed to delete data flow run work object for queue : %s ";
    /**
     * Message formats for deleteDataflowRun, filled with the queue name.
     */
    private static final String STOPPING_DATAFLOW_RUN
            = "Stopping data flow run for queue : %s ";
    private static final String STOPPING_DATAFLOW_RUN_FAILURE_MSG
            = "Failed to stop data flow run for queue : %s ";
    /**
     * Warnings logged on timeout by waitForDataFlowServiceInitialization; which one is chosen
     * depends on whether the data flow service itself is up.
     */
    public static final String DSM_SERVICE_NOT_INITIALIZED
            = "DSM service not initialized, hence Queue processors are not initialized";
    public static final String STREAM_SERVICE_NOT_AVAILABLE
            = "Stream service not available";
    /**
     * Message used by waitFor for an interrupted or rejected sleep, either logged or carried by
     * the AsyncProcessorException.
     */
    public static final String EXCEPTION_WHILE_WAITING_FOR_DSM_SERVICES_INITIALIZATION
            = "Encountered exception while waiting for DSM services to get initialized";

    public static final String ACTIVATING_DATAFLOW = "activating dataflow [%s.%s]";
    public static final String CREATING_DATA_FLOW_RUN_CONFIGUARATION = "Creating data flow run configuaration";
    public static final String DSM_SERVICE_IS_INITIALIZED = "DSM service is initialized";
    /**
     * Field names on the service instance page that createServiceInstance fills and saves.
     */
    static final String THREAD_COUNT = "pyThreadCount";
    static final String NODE_CLASSIFICATION_TYPE = "pyNodeClassificationType";
    public static final String INSTANCE_NAME = "pyInstanceName";

    /**
     * Factory class name placed in each run config, paired with the factory page from
     * createDataFlowFactoryPage.
     */
    public static final String DATAFLOW_FACTORY = QueueProcessorDataFlowFactory.class.getCanonicalName();
    /**
     * Fixed values passed to the resilience config builder in createResilienceConfig for every
     * run.
     */
    public static final int FLUSH_THRESHOLD_TIMEOUT = 5;
    public static final int METRICS_UPDATE_THRESHOLD = 100;
    public static final int METRICS_UPDATE_TIME_THRESHOLD = 30;
    /**
     * Run configs use batches of one record, with as many requestors as the queue's max thread
     * count.
     */
    public static final int BATCH_SIZE = 1;

    /**
     * Five minutes: with WAIT_INTERVAL of 100 ms, the initialization wait checks up to 3001 times,
     * at waited times 0, 100, and so on up to 300000 ms.
     */
    public static final long MAX_WAIT_TIME = TimeUnit.MINUTES.toMillis(5);
    /**
     * Two minutes that deleteWorkObject allows the run to leave a running state before deleting
     * it.
     */
    public static final long MAX_WAIT_TIME_FOR_DATAFLOWRUN_STATUS_CHANGE = TimeUnit.MINUTES.toMillis(2);
    /**
     * Poll step in milliseconds shared by the initialization wait and the wait before deletion.
     */
    public static final long WAIT_INTERVAL = 100l;
    public static final long MAX_WAIT_TIME_SERVICE_INSTANCE = TimeUnit.MINUTES.toMillis(2);
    /**
     * 150 000 ms allowed for pausing and, separately, for resuming a run around clearMessages;
     * static and not final, so it can be changed while running.
     */
    static long MAX_WAIT_TIME_FOR_DATAFLOW_PAUSE_TO_CLEAR_MESSAGES
            = TimeUnit.SECONDS.toMillis(150);

    public static final String PZ_QUEUE_PROCESOR_RUN_POST_ACTIVITY = "pzQueueProcessorRunPostActivity";

    /**
     * One logger for all messages of this class; debug output is guarded by isDebugEnabled so
     * message strings are only built when needed.
     */
    static final LogHelper QUEUEPROCESSORMANAGER_LOGGER
            = new LogHelper("QueueProcessorDataFlowHandler");

    /**
     * Source of the DSM service manager, data flow service, stream server service and config
     * builders; each service lookup in this class goes through it on every call rather than being
     * kept in a field.
     */
    private DataFlowServicesProvider dataFlowServicesProvider;
    /**
     * Decides whether service instances are bootstrapped here: only when node classification is
     * disabled.
     */
    private NodeClassification nodeClassification;
    /**
     * Topic operations used for clearing messages (end offsets) and for topic deletion.
     */
    private QueueProcessorDataSetOperations dataSetOperations;
    /**
     * Writes partition states when messages are cleared.
     */
    private final DataFlowPartitionDAO dataFlowPartitionDAO;

    /**
     * Takes every collaborator from the caller, unlike the injected constructor, which builds its
     * own services provider and partition DAO.
     */
    QueueProcessorDataFlowStarterImpl(DataFlowServicesProvider dataFlowServicesProvider,
                                      NodeClassification nodeClassification,
                                      QueueProcessorDataSetOperations dataSetOperations,
                                      DataFlowPartitionDAO dataFlowPartitionDAO) {
        this.dataFlowServicesProvider = dataFlowServicesProvider;
        this.nodeClassification = nodeClassification;
        this.dataSetOperations = dataSetOperations;
        this.dataFlowPartitionDAO = dataFlowPartitionDAO;
    }

    /**
     * Creates a DataFlowServicesProviderImpl and a DataFlowPartitionDAO over the given data
     * provider, and takes the rest from injection.
     */
    @Inject
    public QueueProcessorDataFlowStarterImpl(NodeClassification nodeClassification,
                                             QueueProcessorDataSetOperations dataSetOperations,
                                             PRDataProviderForModules prDataProvider) {
        this.dataFlowServicesProvider = new DataFlowServicesProviderImpl();
        this.dataSetOperations = dataSetOperations;
        this.nodeClassification = nodeClassification;
        this.dataFlowPartitionDAO = new DataFlowPartitionDAO(prDataProvider);
    }

    /**
     * Makes sure the node type's service instance is there, then saves a run config for the queue;
     * see activateDataflow.
     */
    @Override
    public void startDataFlowRun(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        activateDataflow(tools, queueProcessorConfig, dataFlowServicesProvider.getDataFlowService());
    }

    /**
     * Stops background processing by wrapping each DataFlow service whose instance is named
     * BackgroundProcessing in a listener and calling stop on it. Any exception, from the lookup or
     * from a stop, is logged and swallowed, so callers never see it.
     */
    @Override
    public void stopDataFlowRuns(PublicAPI tools) {
        try {
            dataFlowServicesProvider.getDSMServiceManager().getAllServices().stream()
                    .filter(s -> "DataFlow".equals(s.getServiceName())
                            && "BackgroundProcessing".equals(s.getInstanceName()))
                    .map(DsmServiceBackgroundProcessEventListener::new)
                    .forEach(BackgroundProcessEventListener::stop);
        } catch (Exception e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("Stopping data-flow-runs failed.", e);
        }
    }

    /**
     * Delegates to the overload below with fixed lock settings.
     */
    @Override
    public String activateServiceInstance(PublicAPI tools, String associatedNodeType) {
        return activateServiceInstance(tools, associatedNodeType,
                (int) TimeUnit.MINUTES.toMillis(2), 2);
    }

    /**
     * Returns the DataFlow service instance name for the node type, creating the instance under a
     * lock when none exists, or null if none could be found or created. An existing or new
     * instance is force-bootstrapped only when node classification is disabled; with it enabled,
     * the name is returned without starting anything.
     */
    String activateServiceInstance(PublicAPI tools, String associatedNodeType, int retries, long waitTime) {
        // Lookup is by node classification type, ignoring case, so node type worker matches an
        // instance classified Worker.
        String serviceName = getServiceInstanceName(associatedNodeType);
        if (!StringUtils.isBlank(serviceName)) {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug("Using " + serviceName + " service instance for " + associatedNodeType + "node type.");
            }
            if (!nodeClassification.isNodeClassificationEnabled()) {
                startServiceInstance(tools, serviceName);
            }
        } else {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug("Service instance not found for the node type " + associatedNodeType);
            }

            // Looks up the service instance again under the lock and creates it only if it is still missing
            class ExecuteWithLock implements OperationWithLock.LockedOperation {

                /**
                 * Name found or created inside execute; stays null until execute sets it.
                 */
                private String serviceInstance;

                /**
                 * Looks up again while the lock is held, so a caller that waited on the lock picks
                 * up an instance another caller created meanwhile instead of saving a second one.
                 */
                @Override
                public void execute(PublicAPI publicAPI) throws DuplicateKeyException {
                    serviceInstance = getServiceInstanceName(associatedNodeType);
                    if (StringUtils.isBlank(serviceInstance)) {
                        serviceInstance = createServiceInstance(publicAPI, associatedNodeType);
                    }
                }

                String getServiceName() {
                    return serviceInstance;
                }
            }
            ExecuteWithLock exeLock = new ExecuteWithLock();
            // The lock is keyed by the node type, with the retry count and wait time passed
            // through.
            ServiceHelper.executeWithLock(tools, exeLock, associatedNodeType, retries, waitTime);
            // This stays null when execute never ran or produced no name. The blank check below
            // then logs an error, and null is returned to the caller.
            serviceName = exeLock.getServiceName();
            if (StringUtils.isBlank(serviceName)) {
                QUEUEPROCESSORMANAGER_LOGGER.error("Unable to start service instance for the node type " + associatedNodeType);
            } else {
                // Same start rule as the existing-instance branch: bootstrap only when node
                // classification is off.
                if (!nodeClassification.isNodeClassificationEnabled()) {
                    startServiceInstance(tools, serviceName);
                }
            }
        }
        return serviceName;
    }

    /**
     * Scans all concrete DataFlow services and returns the first whose classification type equals
     * the node type, ignoring case; services without a type are skipped, and null means no match.
     */
    private DsmService getServiceInstanceIfExists(String associatedNodeType) {
        Map<String, DsmService> services = dataFlowServicesProvider.getDSMServiceManager().getConcreteServicesOfType("DataFlow");
        for (DsmService service : services.values()) {
            Optional<String> nodeType = service.getNodeClassificationType();
            if (nodeType.isPresent() && nodeType.get().equalsIgnoreCase(associatedNodeType)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Null when no service matches, otherwise the matched service's instance name, which is a
     * separate field from its classification type.
     */
    final String getServiceInstanceName(String associatedNodeType) {
        DsmService service = getServiceInstanceIfExists(associatedNodeType);
        return service == null ? null : service.getInstanceName();
    }

    /**
     * Looks the service up by name and runs its Start operation in FORCE bootstrap mode, then
     * waits on the result with await.
     */
    private void startServiceInstance(PublicAPI tools, String serviceName) {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Bootstraping " + serviceName + " service Instance.");
        }
        DsmService service = dataFlowServicesProvider.getDSMServiceManager().getService("DataFlow", serviceName);
        StartOperation op = (StartOperation) service.getOperationByName("Start");
        op.bootstrap(StartOperation.BootstrapMode.FORCE, null).await(tools);
    }

    /**
     * Saves a new DataFlow service instance page through the Save activity, using the node type as
     * both instance name and classification type, with one thread. Any page messages after the
     * activity are treated as a failed create and turned into PRRuntimeException. The returned
     * name is the node type itself, e.g. node type Search yields instance Search.
     */
    final String createServiceInstance(PublicAPI tools, String associatedNodeType) throws DuplicateKeyException {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Trying to create " + associatedNodeType + " service Instance.");
        }
        ClipboardPage serviceInstancePage = tools.createPage("Data-Decision-Service-DataFlow", "");
        serviceInstancePage.putString(INSTANCE_NAME, associatedNodeType);
        serviceInstancePage.putString(NODE_CLASSIFICATION_TYPE, associatedNodeType);
        serviceInstancePage.putString(THREAD_COUNT, "1");
        StringMap actKeys = new HashStringMap();
        actKeys.putString("pxObjClass", "Rule-Obj-Activity");
        actKeys.putString("pyActivityName", "Save");
        ParameterPage returnParm = new ParameterPage();
        tools.doActivity(actKeys, serviceInstancePage, returnParm);
        if (serviceInstancePage.hasMessages()) {
            throw new PRRuntimeException("Unable to create service instance for the node type " + associatedNodeType + ". Errors " + serviceInstancePage.getMessagesAll());
        }
        return associatedNodeType;
    }

    /**
     * Answers from the run options instance stored under the queue name: false when the instance
     * is missing or the read fails with a DatabaseException (logged), otherwise its pyIsManaged
     * flag.
     */
    @Override
    public boolean isManaged(PublicAPI tools, String queueName) {
        StringMap aInstancePage = new HashStringMap();
        aInstancePage.putString("pxObjClass", DATA_DECISION_DDF_RUN_OPTIONS_QUEUE_PROCESSOR);
        aInstancePage.putString(PY_WORK_OBJECT_ID, queueName);
        ClipboardPage cp = null;
        try {
            cp = tools.getDatabase().open(aInstancePage, false);
        } catch (DatabaseException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("exception while retrieving run options instance for qp "+queueName, e);
        }
        if (cp == null) {
            return false;
        }
        return cp.getBoolean(PY_IS_MANAGED);
    }

    /**
     * Ensures a service instance for the queue's node type, builds the run config with the managed
     * flag copied from isEnabled, and saves the config page. A DatabaseException on save is logged
     * and rethrown wrapped in PRRuntimeException, so the caller of startDataFlowRun sees the
     * failure.
     */
    private void activateDataflow(PublicAPI tools, QueueProcessorConfig queueProcessorConfig, DataFlowService service) {
        String nodeType = queueProcessorConfig.getAssociatedNodeType();
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug(String.format(ACTIVATING_DATAFLOW, queueProcessorConfig.getQueueClass(), queueProcessorConfig.getQueueName()));
        }
        String serviceInstance = activateServiceInstance(tools, nodeType);
        ClipboardPage cp = createDataFlowRunConfig(tools, queueProcessorConfig, serviceInstance, queueProcessorConfig.isEnabled()).getPage();
        try {
            tools.getDatabase().save(cp, false, false);
        } catch (DatabaseException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("exception while creating run config for queue processor "+queueProcessorConfig.getQueueName(), e);
            throw new PRRuntimeException(e);
        }
    }

    /**
     * The run id is the queue name, which is why later calls here, getById, pause, resume, delete
     * and resubmitFailed, address the run by the queue processor's name. The run is real time,
     * with batch size 1, one requestor per configured max thread, the queue processor rule keys,
     * and the given managed flag and service instance.
     */
    private DataFlowRunConfig createDataFlowRunConfig(PublicAPI tools, QueueProcessorConfig queueProcessorConfig, String serviceInstanceName, boolean manageRun) {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug(CREATING_DATA_FLOW_RUN_CONFIGUARATION);
        }
        return dataFlowServicesProvider.getQueueProcessorRunConfigBuilder(tools)
                .withRunId(queueProcessorConfig.getQueueName())
                .withDataFlowFactory(DATAFLOW_FACTORY, createDataFlowFactoryPage(tools, queueProcessorConfig))
                .withNumberOfRequestors(queueProcessorConfig.getMaxThreads())
                .withBatchSize(BATCH_SIZE)
                .withResilienceConfig(createResilienceConfig(tools, queueProcessorConfig))
                .withRunType(DataFlowRun.DataFlowRunType.REAL_TIME)
                .withRuleKeys("Rule-Async-QueueProcessor", "")
                .withAccessGroup(ASYNCPROCESSOR_ACCESS_GROUP)
                .withIsManaged(manageRun)
                .onServiceInstance(serviceInstanceName)
                .build();
    }

    /**
     * Builds the factory page that tells the data flow what to run: queue class, queue name as
     * pyPurpose, activity name and parameters, partition key, and one alerts configuration entry
     * per alert config. The XML dump is built only when debug is on.
     */
    private ClipboardPage createDataFlowFactoryPage(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        ClipboardPage dataFlowFactoryPage = tools.createPage("Embed-Decision-DataFlowFactory", "");
        dataFlowFactoryPage.putString("pyClassName", queueProcessorConfig.getQueueClass());
        dataFlowFactoryPage.putString("pyPurpose", queueProcessorConfig.getQueueName());
        dataFlowFactoryPage.putString("pyActivityName", queueProcessorConfig.getActivityName());
        dataFlowFactoryPage.putObject("pyActivityParams", queueProcessorConfig.getActivityParameters());
        dataFlowFactoryPage.putString("pxPartitionKey", queueProcessorConfig.getPartitionKey());
        Map<String, AlertConfig> alertConfigs = queueProcessorConfig.getAlertConfigs();
        // Each entry is added under its alert map key; an empty alert map adds no entries.
        for (Map.Entry<String, AlertConfig> configEntry :alertConfigs.entrySet()) {
            ClipboardPage alertConfigElement = AlertConfigTransformer.toPage(tools::createPage, configEntry.getValue());
            dataFlowFactoryPage.getProperty("pyAlertsConfiguration").add(configEntry.getKey(), alertConfigElement);
        }
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Dataflow factory page: " + dataFlowFactoryPage.getXML());
        }
        return dataFlowFactoryPage;
    }

    /**
     * All resilience settings are fixed constants except the node health timeout, which comes from
     * the queue's alert configuration; the error handler class is RequeueErrorHandler.
     */
    private ResilienceConfig createResilienceConfig(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        return dataFlowServicesProvider.getResilienceConfigBuilder(tools)
                .withFlushThreshold(METRICS_UPDATE_THRESHOLD)
                .withTimeFlushThreshold(FLUSH_THRESHOLD_TIMEOUT)
                .withMetricsUpdateThreshold(METRICS_UPDATE_THRESHOLD)
                .withMetricsUpdateTimeThreshold(METRICS_UPDATE_TIME_THRESHOLD)
                .withNodeHealthTimeout(getFromConfigOrDefault(queueProcessorConfig))
                .withErrorHandler(RequeueErrorHandler.class)
                .build();
    }

    /**
     * Uses the threshold of the alert config stored under PEGA0131, converted from milliseconds to
     * whole seconds with truncation, e.g. 90000 ms gives 90 and 1500 ms gives 1; with no such
     * entry the ResilienceConfig default is used.
     */
    private int getFromConfigOrDefault(QueueProcessorConfig queueProcessorConfig) {
        return Optional.fromNullable(queueProcessorConfig.getAlertConfigs().get("PEGA0131"))
                .transform(config -> (int) TimeUnit.MILLISECONDS.toSeconds(config.getThreshold()))
                .or(ResilienceConfig.DEFAULT_NODE_HEALTH_TIMEOUT);
    }

    /**
     * Uses the five-minute limit, polled every 100 ms.
     */
    @Override
    public boolean waitForDataFlowServiceInitialization(PublicAPI tools) {
        return waitForDataFlowServiceInitialization(tools, MAX_WAIT_TIME, WAIT_INTERVAL);
    }

    /**
     * Returns true as soon as the data flow service reports initialized and at least one stream
     * broker is active; otherwise sleeps one interval and checks again. The loop uses <=, so a
     * check also happens at exactly maxWaitTime. On timeout the warning names what is still
     * missing: the stream service when the data flow service is up, the DSM service otherwise.
     */
    @VisibleForTesting
    boolean waitForDataFlowServiceInitialization(PublicAPI tools, long maxWaitTime, long waitInterval) {
        long waitedFor = 0;
        while (waitedFor <= maxWaitTime) {
            if (isDataFlowServiceInitialized() && hasEnoughActiveBrokers(tools)) {
                if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                    QUEUEPROCESSORMANAGER_LOGGER.debug(DSM_SERVICE_IS_INITIALIZED);
                }
                return true;
            }
            waitFor(waitInterval, tools);
            // waitedFor counts only requested sleep time, not time spent in the checks or cut
            // short by an interrupt, so the real wait can differ from maxWaitTime.
            waitedFor += waitInterval;
        }
        if (isDataFlowServiceInitialized()) {
            QUEUEPROCESSORMANAGER_LOGGER.warnForced(STREAM_SERVICE_NOT_AVAILABLE);
        } else {
            QUEUEPROCESSORMANAGER_LOGGER.warnForced(DSM_SERVICE_NOT_INITIALIZED);
        }
        return false;
    }

    @Override
    public boolean activeBrokersAvailable(PublicAPI tools) {
        return hasEnoughActiveBrokers(tools);
    }

    /**
     * True only when a stream server service exists and returns a non-null, non-empty list of
     * active brokers; a single broker is enough.
     */
    private boolean hasEnoughActiveBrokers(PublicAPI tools) {
        List<String> brokers = null;
        StreamServerService streamService = dataFlowServicesProvider.getStreamServerService();
        if (streamService != null) {
            brokers = streamService.getActiveBrokers(tools);
        }
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Are brokers available: " + String.valueOf(brokers != null && !brokers.isEmpty()));
        }
        return ! (brokers == null || brokers.isEmpty());
    }

    @Override
    public boolean isDataFlowServiceInitialized() {
        return dataFlowServicesProvider.isDataFlowServiceInitialized();
    }

    /**
     * An interruption, or an IllegalArgumentException from a negative interval, becomes an
     * AsyncProcessorException only while the node is shutting down. Otherwise it is logged and the
     * method returns early, and the caller's loop still counts the full interval.
     */
    @VisibleForTesting
    void waitFor(long waitInterval, PublicAPI tools) {
        try {
            Thread.sleep(waitInterval);
        } catch (IllegalArgumentException | InterruptedException ex) {
            if(isNodeShuttingDown(tools)) {
                throw new AsyncProcessorException(EXCEPTION_WHILE_WAITING_FOR_DSM_SERVICES_INITIALIZATION, ex);
            } else {
                QUEUEPROCESSORMANAGER_LOGGER.error(EXCEPTION_WHILE_WAITING_FOR_DSM_SERVICES_INITIALIZATION, ex);
            }
        }
    }
    
    /**
     * Reads the run state of the requestor's node; only the shuttingDown state counts.
     */
    private boolean isNodeShuttingDown(PublicAPI tools) {
        PegaNode.RunState runState = ((IPRNode)tools.getRequestor().getNode()).getRunState();
        return runState == PegaNode.RunState.shuttingDown;
    }

    /**
     * Passes the queue's associated node type as the instance argument; activateServiceInstance
     * treats it as a node type to look up or create.
     */
    @Override
    public void updateDataFlowRun(PublicAPI tools,
                                  QueueProcessorConfig queueProcessorConfig) {
        updateDataFlowRunWithNewRunConfig(tools, queueProcessorConfig, queueProcessorConfig.getAssociatedNodeType());
    }

    /**
     * Makes sure a service instance exists for the given node type, then replaces the run config
     * with one rebuilt from the queue config, with the managed flag from isEnabled. An update
     * failure is logged and not rethrown.
     */
    @VisibleForTesting
    void updateDataFlowRunWithNewRunConfig(PublicAPI tools,
                                           QueueProcessorConfig queueProcessorConfig,
                                           String serviceInstanceName) {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Updating dataflow run with [%s]", queueProcessorConfig);
        }
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        String serviceInstance = activateServiceInstance(tools, serviceInstanceName);
        try {
            service.updateRunConfig(tools, createDataFlowRunConfig(tools, queueProcessorConfig, serviceInstance, queueProcessorConfig.isEnabled()));
        } catch (DataFlowRunConfigUpdateException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("exception while updating run config for queue processor "+queueProcessorConfig.getQueueName(), e);
        }
    }

    /**
     * Polls the run every waitInterval until its status is no longer a running state or
     * maxWaitTime is passed, then throws AsyncProcessorException if it is still running. The
     * status is read once before the loop, so a run already out of a running state returns at
     * once. With maxWaitTime 120000 and waitInterval 100 there are up to 1201 passes. An
     * interrupted sleep is logged, the status is not re-read on that pass, and the interval still
     * counts.
     */
    @VisibleForTesting
    void waitForDataFlowRunStatusTransitionToNonRunningState(PublicAPI tools,
                                                             DataFlowService service,
                                                             String runId,
                                                             long maxWaitTime,
                                                             long waitInterval) throws AsyncProcessorException {
        DataFlowRun run = service.getById(tools, runId);
        WorkObjectStatus runStatus = run.getStatus(tools);
        long waitedFor = 0;
        while ((waitedFor <= maxWaitTime) && (runStatus.isRunningState())) {
            try {
                if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                    QUEUEPROCESSORMANAGER_LOGGER.debug(String.format("Waiting for Data flow run for queue : %s which is in status : %s to move to non running state", runId, runStatus));
                }
                Thread.sleep(waitInterval);
                runStatus = run.getStatus(tools);
            } catch (InterruptedException e) {
                QUEUEPROCESSORMANAGER_LOGGER.error(e, "Caught exception while waiting for data flow run status of queue : %s to be changed to non running state.", runId);
            }
            waitedFor += waitInterval;
        }
        if (runStatus.isRunningState()) {
            throw new AsyncProcessorException(String.format("Data flow run for queue : %s is in status : %s which is in running state", runId, runStatus));
        }
    }

    /**
     * Unmanages the run first, then deletes the run, its partition rows and its topic. If
     * unmanaging throws, deletion is not attempted; every exception is logged under the
     * stop-failure message and swallowed.
     */
    @Override
    public void deleteDataflowRun(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        String queueName = queueProcessorConfig.getQueueName();
        try {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug(String.format(STOPPING_DATAFLOW_RUN, queueName));
            }
            unmanage(tools, queueProcessorConfig);
            deleteDataFlowRunAndTopic(tools, queueProcessorConfig);
        } catch (Exception ex) {
            QUEUEPROCESSORMANAGER_LOGGER.error(ex, STOPPING_DATAFLOW_RUN_FAILURE_MSG, queueName);
        }
    }

    /**
     * Each step depends on the one before: a failed run delete skips the partition delete as well
     * as the topic delete, because && stops at the first false.
     */
    @Override
    public void deleteDataFlowRunAndTopic(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        String queueName = queueProcessorConfig.getQueueName();
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();

        boolean isDeleteSuccessful = deleteWorkObject(tools, service, queueName);
        // delete topic only if the dataflow got deleted and its row is deleted in QP partition table
        if (isDeleteSuccessful && deleteWOFromQPPartition(tools, queueName)) {
            dataSetOperations.deleteTopic(tools, queueProcessorConfig.getQueueName(), queueProcessorConfig.getPartitionKey());
        } else {
            QUEUEPROCESSORMANAGER_LOGGER.error("Skipping deletion of topic for queue %s ", queueName);
        }
    }

    /**
     * Deletes the queue processor's rows from the run partition table with a prepared value. The
     * queue name is bound through pyPreparedValues(1) on a Code-Pega-List page named
     * deletingWOPage, which the SQL refers to by that page name. A DatabaseException is logged and
     * reported as false; otherwise the result is true.
     */
    @VisibleForTesting
    boolean deleteWOFromQPPartition(PublicAPI tools, String queueName) {
        Database db = tools.getDatabase();
        final String sql = "Delete from {Class:Data-QueueProcessor-Run-Partition} where pxqueueprocessorname = { deletingWOPage.pyPreparedValues(1)}";
        ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "deletingWOPage");
        resultsPage.putString(".pyPreparedValues(1)", queueName);
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("[QueueProcessor:%s] %s", queueName, "trying to delete queueProcessor from partition table.");
        }
        try {
            db.executeRDB(sql, resultsPage);
        } catch (DatabaseException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error(e, "[QueueProcessor:%s] %s", queueName, "Unable to delete queueProcessor from partition table.");
            return false;
        }
        return true;
    }

    /**
     * Marks the run unmanaged, logging rather than rethrowing an update failure.
     */
    @Override
    public void unmanageRunUsingQueueConfig(PublicAPI tools,
                                            QueueProcessorConfig queueProcessorConfig) {
        try {
            unmanage(tools, queueProcessorConfig);
        }catch (DataFlowRunConfigUpdateException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("exception while unmanaging run for queue processor "+queueProcessorConfig.getQueueName(), e);
        }
    }

    /**
     * Rebuilds the full run config from the queue config with the managed flag forced to false and
     * submits it as an update. The service instance is only looked up here, never created or
     * started, so it is null when no instance matches the node type. An update failure propagates
     * to the caller.
     */
    private void unmanage(PublicAPI tools,
                          QueueProcessorConfig queueProcessorConfig) throws DataFlowRunConfigUpdateException {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        try {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug("Unmanaging run of [%s]", queueProcessorConfig.getQueueName());
            }
            service.updateRunConfig(tools, createDataFlowRunConfig(tools, queueProcessorConfig,
                    getServiceInstanceName(queueProcessorConfig.getAssociatedNodeType()), false));
        } catch (DataFlowRunConfigUpdateException e) {
            throw e;
        }
    }

    /**
     * Waits up to two minutes for the run to leave a running state, then asks the service to
     * delete the run named after the queue. Returns the service's answer; a false answer is
     * logged, and any exception, including the timeout from the wait, is logged and yields false.
     */
    @VisibleForTesting
    boolean deleteWorkObject(PublicAPI tools, DataFlowService service, String aQueueName) {
        boolean isDeleteSuccessful = false;
        try {
            waitForDataFlowRunStatusTransitionToNonRunningState(tools, service, aQueueName,
                    MAX_WAIT_TIME_FOR_DATAFLOWRUN_STATUS_CHANGE, WAIT_INTERVAL);
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                    QUEUEPROCESSORMANAGER_LOGGER.debug(String.format(DELETING_DATAFLOWRUN_WORKOBJECT, aQueueName));
            }
             isDeleteSuccessful = service.delete(tools, aQueueName);
            if (!isDeleteSuccessful) {
                QUEUEPROCESSORMANAGER_LOGGER.error(DELETING_DATAFLOWRUN_WORKOBJECT_FAILURE_MSG, aQueueName);
            }
        } catch (Exception deleteRunExcptn) {
            QUEUEPROCESSORMANAGER_LOGGER.error(deleteRunExcptn, DELETING_DATAFLOWRUN_WORKOBJECT_FAILURE_MSG, aQueueName);
        }
        return isDeleteSuccessful;
    }


    /**
     * Unlike unmanageRunUsingQueueConfig, starts from the stored run config page, so every other
     * setting on it is kept and only the managed flag turns false. The run name for logging comes
     * from the page's pyWorkObjectID. An update failure is logged and swallowed.
     */
    @Override
    public void unmanageRunUsingRunConfig(PublicAPI tools,
                                          ClipboardPage runConfigPage) {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Unmanaging run of [%s]", runConfigPage.getString(PY_WORK_OBJECT_ID));
        }
        try {
            service.updateRunConfig(tools, dataFlowServicesProvider.getDataFlowRunConfigBuilder(runConfigPage)
                    .withIsManaged(false)
                    .build());
        } catch (DataFlowRunConfigUpdateException e) {
            QUEUEPROCESSORMANAGER_LOGGER.error("exception while unmanaging run for queue processor "+runConfigPage.getString(PY_WORK_OBJECT_ID), e);
        }
    }

    /**
     * Reverse of the node type lookup: finds the DataFlow service whose instance name equals the
     * given name, ignoring case, and returns its classification type. A matching service without a
     * type does not end the search; null is returned when nothing matches.
     */
    @Override
    public String getNodeTypeFromServiceInstance(String serviceInstanceName) {
        Map<String, DsmService> services = dataFlowServicesProvider.getDSMServiceManager().getConcreteServicesOfType("DataFlow");
        for (DsmService service : services.values()) {
            if (service.getInstanceName().equalsIgnoreCase(serviceInstanceName)) {
                Optional<String> nodeType = service.getNodeClassificationType();
                if (nodeType.isPresent()) {
                    return nodeType.get();
                }
            }
        }
        return null;
    }

    /**
     * Asks the service to resubmit the run without checking its status first; resubmitDataFlow
     * does that check before calling here.
     */
    @Override
    public void restartFailedDataFlowRun(PublicAPI tools, String queueProcessorName) {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Resubmiting queue processor: " + queueProcessorName);
        }
        service.resubmitFailed(tools, queueProcessorName);
    }

    /**
     * Waits for any stable state, with no condition on which one.
     */
    private WorkObjectStatus waitForQPStatusToBeStable(PublicAPI tools, long maxWaitTime, long waitInterval, 
            String queueProcessorName, DataFlowRun run) {
        return waitForQPStatusToBeStable(tools, maxWaitTime, waitInterval, queueProcessorName, run, s -> true);
    }

    /**
     * Polls the run's status every waitInterval within maxWaitTime. The supplier returns the
     * status only when it is stable and passes statusPredicate, and null otherwise, so a non-null
     * result can only be a stable status that passed the predicate. Callers here ignore the result
     * and read the status again afterwards.
     */
    private WorkObjectStatus waitForQPStatusToBeStable(PublicAPI tools, long maxWaitTime, long waitInterval,
            String queueProcessorName, DataFlowRun run, Predicate<WorkObjectStatus> statusPredicate) {
        WorkObjectStatus status;
        status = new PollForUpdate<>(() -> {
            WorkObjectStatus dataflowStatus = getDataflowState(tools, run);
            if (isStableState(dataflowStatus) && statusPredicate.test(dataflowStatus)) {
                if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                    // The logged status is read again, so it can differ from the one just tested.
                    QUEUEPROCESSORMANAGER_LOGGER.debug("Queue processor: " + queueProcessorName
                            + " has come to a stable state. Status: " + getDataflowState(tools, run));
                }
                return dataflowStatus;
            } else {
                return null;
            }
        }, new TimeCounter(maxWaitTime), waitInterval).execute();
        return status;
    }

    /**
     * Waits up to MAX_WAIT_FOR_START_STOP, polling every WAIT_INTERVAL_FOR_START_STOP, for a
     * stable state that maps to expectedStatus, then checks once more. Returns false when the
     * final status is not stable, throws when it is stable but maps to another status, and returns
     * true otherwise. Example: a stop whose run ends FAILED keeps polling until the limit, since
     * FAILED maps to FAILED, then throws.
     */
    private boolean waitForQPStatusToBeStable(PublicAPI tools, QueueProcessorStatus expectedStatus,
                                              String queueProcessorName) throws QueueProcessorManagementOperationsException {
        DataFlowRun run = getDataflowRun(tools, queueProcessorName);
        waitForQPStatusToBeStable(tools, MAX_WAIT_FOR_START_STOP, WAIT_INTERVAL_FOR_START_STOP, queueProcessorName, run,
                st -> getQueueProcessorStatus(queueProcessorName, st) == expectedStatus);
        WorkObjectStatus finalStatus = getDataflowState(tools, run);
        if (!isStableState(finalStatus)) {
            QUEUEPROCESSORMANAGER_LOGGER.error("Queue processor: " + queueProcessorName
                    + " couldn't come to a stable state. Status: " + finalStatus);
            return false;
        }
        QueueProcessorStatus qpStatus = getQueueProcessorStatus(queueProcessorName, finalStatus);
        if (qpStatus != expectedStatus) {
            throw new QueueProcessorManagementOperationsException("Queue processor: " + queueProcessorName
                    + " couldn't move to " + expectedStatus + " Current status: " + qpStatus);
        }
        return true;
    }

    /**
     * Stable here means IN_PROGRESS, STOPPED, FAILED, COMPLETED_WITH_FAILURES, COMPLETED or
     * QUEUED; any other status, such as INITIALIZING, STOPPING, FAILING or FINALIZING, makes the
     * waits above keep polling.
     */
    private boolean isStableState(WorkObjectStatus dataFlowState) {
        switch (dataFlowState) {
            case IN_PROGRESS:
            case STOPPED:
            case FAILED:
            case COMPLETED_WITH_FAILURES:
            case COMPLETED:
            case QUEUED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fetches the run by queue processor name, which is also its run id.
     */
    private DataFlowRun getDataflowRun(PublicAPI tools, String queueProcessorName) {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        return service.getById(tools, queueProcessorName);
    }

    /**
     * Null when no run is returned for the name.
     */
    private WorkObjectStatus getDataflowState(PublicAPI tools, String queueProcessorName) {
        DataFlowRun dataFlowRun = getDataflowRun(tools, queueProcessorName);
        return getDataflowState(tools, dataFlowRun);
    }

    private WorkObjectStatus getDataflowState(PublicAPI tools, DataFlowRun dataFlowRun) {
        if (null != dataFlowRun) {
            return dataFlowRun.getStatus(tools);
        }
        return null;
    }

    /**
     * Reads the current run status and maps it; a missing run yields INCONSISTENT.
     */
    @Override
    public QueueProcessorStatus getQueueProcessorStatus(PublicAPI tools, String queueProcessorName) {
        WorkObjectStatus status = getDataflowState(tools, queueProcessorName);
        return getQueueProcessorStatus(queueProcessorName, status);
    }

    /**
     * Statuses in or around processing, including STOPPING and FAILING, count as RUNNING; STOPPED,
     * QUEUED and INITIALIZING as NOT_RUNNING; FAILED and COMPLETED_WITH_FAILURES as FAILED;
     * COMPLETED, null and anything else as INCONSISTENT. Example: a run in FINALIZING reports
     * RUNNING.
     */
    private QueueProcessorStatus getQueueProcessorStatus(String qpName, WorkObjectStatus status) {
        if (status == null) {
            return QueueProcessorStatus.INCONSISTENT;
        }
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Work object status of queue processor, " + qpName + ": " + status.name());
        }
        switch (status) {
            case IN_PROGRESS:
            case FAILING:
            case STOPPING:
            case FINALIZING:
                return QueueProcessorStatus.RUNNING;
            case STOPPED:
            case QUEUED:
            case INITIALIZING:
                return QueueProcessorStatus.NOT_RUNNING;
            case FAILED:
            case COMPLETED_WITH_FAILURES:
                return QueueProcessorStatus.FAILED;
            case COMPLETED:
            default:
                return QueueProcessorStatus.INCONSISTENT;
        }
    }

    /**
     * Pauses the run only when it is IN_PROGRESS, then waits for NOT_RUNNING. A run already
     * STOPPED or QUEUED maps to NOT_RUNNING, so the wait passes at once without a pause; a FAILED
     * run ends in the exception from the wait. A missing run throws at once.
     */
    @Override
    public boolean stopDataFlow(PublicAPI tools, String qpName) throws QueueProcessorManagementOperationsException {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Trying to pause run for queue processor, " + qpName);
        }
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        WorkObjectStatus workObjStatus = getDataflowState(tools, qpName);
        if (workObjStatus == null) {
            throw new QueueProcessorManagementOperationsException("Run for queue processor, " + qpName + " is not available.");
        } else {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug("Work object status of queue processor, " + qpName + ": " + workObjStatus.name());
            }
            if (workObjStatus == WorkObjectStatus.IN_PROGRESS) {
                service.pause(tools, qpName);
            }
        }
        return waitForQPStatusToBeStable(tools, QueueProcessorStatus.NOT_RUNNING, qpName);
    }

    /**
     * Resumes only a STOPPED run, then waits for RUNNING. QUEUED is rejected up front with a
     * message naming the node type. An IN_PROGRESS run already maps to RUNNING, so the wait passes
     * at once without a resume.
     */
    @Override
    public boolean resumeDataFlow(PublicAPI tools, String qpName, String associatedNodetype) throws QueueProcessorManagementOperationsException {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Trying to resume run for queue processor, " + qpName);
        }
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();
        WorkObjectStatus workObjStatus = getDataflowState(tools, qpName);
        if (workObjStatus == null) {
            throw new QueueProcessorManagementOperationsException("Run for queue processor, " + qpName + " is not available.");
        } else {
            if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
                QUEUEPROCESSORMANAGER_LOGGER.debug("Work object status of queue processor, " + qpName + ": " + workObjStatus.name());
            }
            if (workObjStatus == WorkObjectStatus.QUEUED) {
                throw new QueueProcessorManagementOperationsException(String.format("Queue processor: %s can not be started. Nodes of %s type are not present in cluster.", qpName, associatedNodetype));
            }
            if (workObjStatus == WorkObjectStatus.STOPPED) {
                service.resume(tools, qpName);
            }
        }
        return waitForQPStatusToBeStable(tools, QueueProcessorStatus.RUNNING, qpName);
    }

    /**
     * Resubmits only when the status maps to FAILED, that is FAILED or COMPLETED_WITH_FAILURES,
     * then waits for RUNNING in every case; a run already IN_PROGRESS just passes the wait.
     */
    @Override
    public boolean resubmitDataFlow(PublicAPI tools, String qpName) throws QueueProcessorManagementOperationsException {
        if (QUEUEPROCESSORMANAGER_LOGGER.isDebugEnabled()) {
            QUEUEPROCESSORMANAGER_LOGGER.debug("Trying to resubmit run for queue processor, " + qpName);
        }
        WorkObjectStatus workObjStatus = getDataflowState(tools, qpName);
        if (workObjStatus == null) {
            throw new QueueProcessorManagementOperationsException("Run for queue processor, " + qpName + " is not available.");
        } else if (getQueueProcessorStatus(qpName, workObjStatus) == QueueProcessorStatus.FAILED) {
            restartFailedDataFlowRun(tools, qpName);
        }
        return waitForQPStatusToBeStable(tools, QueueProcessorStatus.RUNNING, qpName);
    }

    /**
     * Clears messages by writing each partition's current end offset as its partition state. An
     * IN_PROGRESS run is paused first and resumed afterwards, each step allowed up to 150 s; a run
     * in another allowed state is left as it is. The resume happens even when the offset update
     * fails, but a failed pause throws before anything is written, and a failed resume throws
     * after the write.
     */
    @Override
    public boolean clearMessages(PublicAPI aTools, String qpName, String partitionKey)
            throws QueueProcessorManagementOperationsException {
        WorkObjectStatus workObjStatus = validateClearMessagesState(aTools, qpName);
        boolean isDataFlowInProgressInitially = WorkObjectStatus.IN_PROGRESS.equals(workObjStatus);
        if (isDataFlowInProgressInitially) {
            pauseRun(aTools, qpName, MAX_WAIT_TIME_FOR_DATAFLOW_PAUSE_TO_CLEAR_MESSAGES);
        }
        boolean isClearOpSuccessful = updatePartitionState(aTools, qpName, partitionKey);
        if (isDataFlowInProgressInitially) {
            resumeRun(aTools, qpName, MAX_WAIT_TIME_FOR_DATAFLOW_PAUSE_TO_CLEAR_MESSAGES);
        }
        return isClearOpSuccessful;
    }

    /**
     * Throws unless the run's status is one that canClearMessagesOfDataFlow allows; the status is
     * returned so clearMessages can decide whether to pause.
     */
    private WorkObjectStatus validateClearMessagesState(PublicAPI aTools, String qpName)
            throws QueueProcessorManagementOperationsException {
        WorkObjectStatus workObjStatus = getDataflowState(aTools,
                dataFlowServicesProvider.getDataFlowService().getById(aTools, qpName));
        if (! canClearMessagesOfDataFlow(workObjStatus)) {
            throw new QueueProcessorManagementOperationsException(String.format(
                    "Can't clear messages of Queue Processor %s, as the current run status is = %s ",
                    qpName, workObjStatus));
        }
        return workObjStatus;
    }

    /**
     * Gets the end offset of each partition for the queue and partition key, keyed by partition
     * number, and stores the whole map through the partition DAO. An absent map or a
     * DatabaseException gives false, the latter logged without the exception itself; true means
     * the map was written.
     */
    private boolean updatePartitionState(PublicAPI aTools, String qpName, String partitionKey) {
        try {
            Optional<Map<Integer, Long>> partitionStates =
                    dataSetOperations.getEndOffsetOfPartitions(aTools, qpName, partitionKey);
            if (! partitionStates.isPresent()) {
                return false;
            }
            dataFlowPartitionDAO.updatePartitionStates(aTools, qpName, partitionStates.get());
        } catch (DatabaseException ex) {
            QUEUEPROCESSORMANAGER_LOGGER.error(
                    "caught exception while clearing messages for queue processor %s ", qpName);
            return false;
        }
        return true;
    }

    /**
     * Resumes the run and waits until it is IN_PROGRESS or the timeout passes, then throws if it
     * ends in any other status.
     */
    @SuppressWarnings("PMD.InvalidLogMessageFormat")
    private void resumeRun(PublicAPI aTools, String qpName, long timeout) throws QueueProcessorManagementOperationsException {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();

        DataFlowRun run = service.getById(aTools, qpName);
        service.resume(aTools, qpName);
        waitForQPStatusToBeStable(aTools, timeout, WAIT_INTERVAL_FOR_START_STOP, qpName, run,
                WorkObjectStatus.IN_PROGRESS::equals);

        // Read again because the wait's own result is not used.
        WorkObjectStatus resumeStatus = getDataflowState(aTools, run);
        if (resumeStatus != WorkObjectStatus.IN_PROGRESS) {
            throw new QueueProcessorManagementOperationsException(String.format(
                    "Unable to resume Queue Processor %s whose current run status is = %s ",
                    qpName, resumeStatus));
        }
    }

    /**
     * Pauses the run, waits for any stable status rather than only STOPPED, then throws unless the
     * status read afterwards is STOPPED.
     */
    @SuppressWarnings("PMD.InvalidLogMessageFormat")
    private void pauseRun(PublicAPI aTools, String qpName, long timeout) throws QueueProcessorManagementOperationsException {
        DataFlowService service = dataFlowServicesProvider.getDataFlowService();

        DataFlowRun run = service.getById(aTools, qpName);
        service.pause(aTools, qpName);
        waitForQPStatusToBeStable(aTools, timeout, WAIT_INTERVAL_FOR_START_STOP, qpName, run);

        WorkObjectStatus stopStatus = getDataflowState(aTools, run);
        if (stopStatus != WorkObjectStatus.STOPPED) {
            throw new QueueProcessorManagementOperationsException(String.format(
                    "Unable to stop Queue Processor %s whose current status is %s",
                    qpName, stopStatus));
        }
    }

    /**
     * Clearing is allowed in IN_PROGRESS, STOPPED, FAILED, COMPLETED_WITH_FAILURES and COMPLETED;
     * QUEUED and the transitional statuses are refused.
     */
    private boolean canClearMessagesOfDataFlow(WorkObjectStatus dataFlowState) {
        switch (dataFlowState) {
            case IN_PROGRESS:
            case STOPPED:
            case FAILED:
            case COMPLETED_WITH_FAILURES:
            case COMPLETED:
                return true;
            default:
                return false;
        }
    }
}
