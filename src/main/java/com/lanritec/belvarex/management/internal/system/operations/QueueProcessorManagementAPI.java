package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IQueueProcessorManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorInstanceProvider;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 *
 * Queue Processor Management API is a thin layer, which exposes the operations
 * of {@link IQueueProcessorManagementAPI} on queue processors after a security
 * check.
 *
 */
public class QueueProcessorManagementAPI extends AbstractManagementAPI implements IQueueProcessorManagementAPI {

	private static final String VERSION = ModuleVersion.register("$Id: $"); //$NON-NLS-1$

	private final QueueProcessorAlertService queueProcessorAlertService;
	private final QueueProcessorManagementOperations queueProcessorManagementOperations;

	private static final LogHelper oLog = new LogHelper(QueueProcessorManagementAPI.class);
	
	private static QueueProcessorManagementAPI qpManagementAPI;

	/**
	 * This uses the base constructor that takes only the executor. The test constructor below also
	 * supplies a node ID and an auth handler.
	 */
	public QueueProcessorManagementAPI(QueueProcessorAlertService queueProcessorAlertService,
			QueueProcessorManagementOperations aQueueProcessorProvider, ClusterRemoteExecutor clusterExecutor) {
		super(clusterExecutor);
		this.queueProcessorAlertService = queueProcessorAlertService;
		this.queueProcessorManagementOperations = aQueueProcessorProvider;
	}
	
	/**
	 * @param queueProcessorAlertService instance of QueueProcessorAlertService
	 * @param aQueueProcessorProvider instance of QueueProcessorManagementOperations
	 * @param clusterExecutor instance of ClusterRemoteExecutor
	 * @param mCurrentNodeID ID of the current node
	 * @param mAuthHandler a SystemOperationsAuthHandlerDelegate implementation
	 */
	@VisibleForTesting
	QueueProcessorManagementAPI(QueueProcessorAlertService queueProcessorAlertService,
			QueueProcessorManagementOperations aQueueProcessorProvider, ClusterRemoteExecutor clusterExecutor, 
			String mCurrentNodeID, SystemOperationsAuthHandlerDelegate mAuthHandler) {
		super(clusterExecutor, mAuthHandler, mCurrentNodeID);
		this.queueProcessorAlertService = queueProcessorAlertService;
		this.queueProcessorManagementOperations = aQueueProcessorProvider;
	}

	/***
	 * Returns all the Queue Processor Summary. Re turns the provided clipboard
	 * page to store clipboard pages of Queue Processor Summary.
	 *
	 * @param tools        - Provides access to other pub APIs.
	 * @param primaryPage- Primary Clipboard page on which the summary of Queue
	 *                     Processor gets added.
	 */
	@Override
	public void getAllQueueProcessorSummary(PublicAPI tools, ClipboardPage primaryPage) {
		// Every public operation in this class runs its security check before delegating. If the
		// check throws, the underlying operation is never reached.
		checkSecurity(QueueProcessorMgmt.getAllQueueProcessorSummary);
		queueProcessorManagementOperations.getQueueProcessorSummary(tools, primaryPage);
	}

	/***
	 * Returns Queue Processor Details for user provided queue Name.
	 *
	 * @param queueProcessorName- The name of the Queue Processor for which details
	 *                            required
	 * @param tools               - Provides access to other pub APIs.
	 * @return returns a Clipboard Page object which holds the details of the
	 *         supplied Queue Processor name.The clipboard page object is of type
	 *         Embed-QueueProcessors.
	 */

	@Override
	public ClipboardPage getQueueProcessorDetails(PublicAPI tools, String queueProcessorName) {
		checkSecurity(QueueProcessorMgmt.getQueueProcessorDetails);
		return this.queueProcessorManagementOperations.getQueueProcessorDetails(tools, queueProcessorName);
	}

	/***
	 * Starts the Queue Processor.
	 *
	 * @param tools               - Provides access to other pub APIs.
	 * @param queueProcessorName- name of the Queue processor to be started.
	 * @return true if started successfully.
	 */

	@Override
	public boolean startQueueProcessor(PublicAPI tools, String queueProcessorName)
			throws QueueProcessorManagementOperationsException {
		// Starting is the only operation here that also runs checkUpgrade, after the security
		// check. Stopping and the other operations do not run it.
		checkSecurity(QueueProcessorMgmt.startQueueProcessor);
		checkUpgrade(QueueProcessorMgmt.startQueueProcessor);
		return this.queueProcessorManagementOperations.startQueueProcessor(tools, queueProcessorName);
	}

	/***
	 * Stops the Queue Processor.
	 *
	 * @param tools               - Provides access to other pub APIs.
	 * @param queueProcessorName- name of the Queue processor to be stopped.
	 * @return true if stopped successfully.
	 * @throws QueueProcessorManagementOperationsException
	 */

	@Override
	public boolean stopQueueProcessor(PublicAPI tools, String queueProcessorName)
			throws QueueProcessorManagementOperationsException {
		checkSecurity(QueueProcessorMgmt.stopQueueProcessor);
		return this.queueProcessorManagementOperations.stopQueueProcessor(tools, queueProcessorName);
	}

	/***
	 * Returns the status of the Queue Processor based on the user supplied queue
	 * processor name.
	 *
	 * @param tools               - Provides access to other pub APIs.
	 * @param queueProcessorName- name of the Queue processor for which status
	 *                            required.
	 * @return returns the status of the Queue Processor as a String.
	 * @throws QueueProcessorManagementOperationsException
	 */
	@Override
	public String getQueueProcessorStatus(PublicAPI tools, String queueProcessorName)
			throws QueueProcessorManagementOperationsException {
		checkSecurity(QueueProcessorMgmt.getQueueProcessorStatus);
		return this.queueProcessorManagementOperations.getQueueProcessorStatus(tools, queueProcessorName);
	}

	/***
	 * Requeue all broken messages for user provided queue name.
	 *
	 * @param queueProcessorName- The name of the Queue Processor for which the
	 *                            messages should be requeued
	 * @param activityName        - Context Activity name
	 * @param tools               - Provides access to other pub APIs.
	 * @throws QueueProcessorManagementOperationsException
	 * @throws DatabaseException
	 */
	@Override
	public void requeueAllBrokenMessages(String queueProcessorName, String activityName, PublicAPI tools)
			throws DatabaseException, QueueProcessorManagementOperationsException {
		checkSecurity(QueueProcessorMgmt.requeueAllBrokenMessages);
		// This needs an active requestor on the calling thread. Without one, getCurrentThread
		// throws PRRuntimeException before any message is requeued. The result is cast to
		// IPRThread to reach the message manager.
		QueueProcessorInstanceProvider qpInstanceProvider = 
				((IPRThread)getCurrentThread()).getQueueProcessorMessageManager();
		this.queueProcessorManagementOperations.requeueAllBrokenMessages(queueProcessorName, activityName,
				tools, qpInstanceProvider);
	}

	/***
	 * Requeue broken messages for user provided queue name.
	 *
	 * @param queueProcessorName- The name of the Queue Processor for which the
	 *                            messages should be requeued
	 * @param tools               - Provides access to other pub APIs.
	 * @param msgIDs              - The id of the messages that needs to be
	 *                            requeued.
	 * @throws QueueProcessorManagementOperationsException
	 * @throws DatabaseException
	 */
	@Override
	public void requeueBrokenMessages(String queueProcessorName, PublicAPI tools, String... msgIDs)
			throws DatabaseException, QueueProcessorManagementOperationsException {
		checkSecurity(QueueProcessorMgmt.requeueBrokenMessages);
		// As with requeueAllBrokenMessages, this throws PRRuntimeException if there is no active
		// requestor. Nothing is requeued in that case.
		QueueProcessorInstanceProvider qpInstanceProvider = 
				((IPRThread)getCurrentThread()).getQueueProcessorMessageManager();
		this.queueProcessorManagementOperations.requeueBrokenMessages(queueProcessorName, tools, 
				qpInstanceProvider, msgIDs);
	}

	/***
	 * Removes all broken messages for user provided queue name.
	 *
	 * @param queueProcessorName- The name of the Queue Processor for which the
	 *                            messages should be removed
	 * @param activityName        - Context Activity name
	 * @param tools               - Provides access to other pub APIs.
	 * @throws QueueProcessorManagementOperationsException
	 * @throws DatabaseException
	 */
	@Override
	public void removeAllBrokenMessages(String queueProcessorName, String activityName, PublicAPI tools)
			throws DatabaseException, QueueProcessorManagementOperationsException {
		// Unlike the requeue operations, removal does not look up the current thread. It can
		// therefore run without an active requestor.
		checkSecurity(QueueProcessorMgmt.removeAllBrokenMessages);
		this.queueProcessorManagementOperations.removeAllBrokenMessages(queueProcessorName, activityName, tools);
	}

	/***
	 * Removes the broken messages with the given ids.
	 *
	 * @param tools  - Provides access to other pub APIs.
	 * @param msgIDs- The id of the messages that needs to be removed.
	 * @throws DatabaseException
	 */
	@Override
	public void removeBrokenMessages(PublicAPI tools, String... msgIDs) throws DatabaseException {
		checkSecurity(QueueProcessorMgmt.removeBrokenMessages);
		this.queueProcessorManagementOperations.removeBrokenMessages(tools, msgIDs);
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 *
	 * @return the queue processor management API
	 */
	public static IQueueProcessorManagementAPI getInstance() {
		// The manager, operations and executor are looked up on every call, even when the shared
		// instance already exists. Only the first call's values are kept.
		QueueProcessorManager queueProcessorManager = PRModulesProvider.get().getPegaExecutor()
				.getQueueProcessorManager();
		QueueProcessorManagementOperations queueProcessorProvider = queueProcessorManager
				.getQueueProcessorManagementOperations();
		ClusterRemoteExecutor clusterExecutor = PRModulesProvider.get().getClusterRemoteExecutionAdapter();
		// The instance is created only when the static field is null. Later calls return that
		// first instance unchanged.
		if (qpManagementAPI == null) {
			qpManagementAPI = new QueueProcessorManagementAPI(
					queueProcessorManager.getQueueProcessorAlertService(), queueProcessorProvider,
					clusterExecutor);
		}
		return qpManagementAPI;
	}

	/**
	 * Returns the Current PRThread from ThreadContainer. If not found it throws
	 * PRRuntimeException().
	 *
	 * @return PRThread
	 */

	private static PRThread getCurrentThread() {
		// ThreadContainer returns null when no requestor is bound to the current thread. That case
		// is logged and turned into a PRRuntimeException.
		final PRThread thread = ThreadContainer.get();
		if (thread == null) {
			oLog.error("Must be invoked in context of an active requestor");
			throw new PRRuntimeException(
					"No active PRThread in ThreadContainer. Must be invoked in context of an active requestor");
		}
		return thread;
	}

	/***
	 * Traces the user provided activity name of a standard queue processor
	 *
	 * @param activityName - Context Activity name
	 * @param tools        - Provides access to other pub APIs.
	 * @return returns the requestor ID as a String
	 * @throws QueueProcessorTraceException
	 */
	@Override
	public String traceStandardQueueProcessor(String activityName, PublicAPI tools) throws QueueProcessorTraceException {
		// The returned requestor ID is what stopTraceRequest later needs to end this trace.
		checkSecurity(QueueProcessorMgmt.traceStandardQueueProcessor);
		return this.queueProcessorManagementOperations.traceStandardQueueProcessor(activityName, tools);
	}

	/***
	 * Stops the trace start recording through traceStandardQueueProcessor and
	 * traceDedicatedQueueProcessor methods, based on the user supplied ID.
	 *
	 * @param requestorID
	 */

	@Override
	public void stopTraceRequest(String requestorID) {
		// Whether an unknown or already stopped requestor ID is tolerated is left to the
		// underlying operations.
		checkSecurity(QueueProcessorMgmt.stopTraceRequest);
		this.queueProcessorManagementOperations.stopTraceRequest(requestorID);

	}

	/***
	 * Traces the user provided queue name of a dedicated queue processor
	 *
	 * @param queueProcessorName - Context Queue Processor name
	 * @param tools              - Provides access to other pub APIs.
	 * @return returns the requestor ID as a String
	 * @throws QueueProcessorTraceException
	 */
	@Override
	public String traceDedicatedQueueProcessor(String queueProcessorName, PublicAPI tools)
			throws QueueProcessorTraceException {
		checkSecurity(QueueProcessorMgmt.traceDedicatedQueueProcessor);
		return this.queueProcessorManagementOperations.traceDedicatedQueueProcessor(queueProcessorName, tools);
	}

	/**
	 * This method defers execution of the messages with the given message ids.
	 * 
	 * @param tools  - Provides access to other pub APIs.
	 * @param msgIDs the ids of the messages to defer
	 * @throws DatabaseException
	 */
	@Override
	public void defer(PublicAPI tools, String... msgIDs) throws DatabaseException {
		// The message IDs are passed through as given. An empty varargs array reaches the
		// operations unchanged.
		checkSecurity(QueueProcessorMgmt.defer);
		queueProcessorManagementOperations.defer(tools, msgIDs);
	}

	/***
	 * This is method defers execution of all messages for the given queue that
	 * are active
	 * 
	 * @param tools            - Provides access to other pub APIs.
	 * @param queueProcessorName
	 * @throws DatabaseException
	 */
	@Override
	public void deferAll(PublicAPI tools, String queueProcessorName) throws DatabaseException {
		checkSecurity(QueueProcessorMgmt.deferAll);
		queueProcessorManagementOperations.deferAll(tools, queueProcessorName);
	}

	/**
	 * This method removes delayed messages from running. It works for messages in state
	 * delayed
	 *
	 * @param tools  - Provides access to other pub APIs.
	 * @param msgIDs
	 * @throws DatabaseException
	 */
	@Override
	public void removeDelayedMessages(PublicAPI tools, String... msgIDs) throws DatabaseException {
		checkSecurity(QueueProcessorMgmt.removeDelayedMessages);
		queueProcessorManagementOperations.removeDelayedMessages(tools, msgIDs);
	}

	/**
	 * this method removes all delayed messages from running. It works for messages in
	 * state delayed
	 * 
	 * @param queueProcessorName
	 * @param tools              - Provides access to other pub APIs.
	 * @throws DatabaseException
	 * @throws QueueProcessorManagementOperationsException
	 */
	@Override
	public void removeAllDelayedMessages(String queueProcessorName, PublicAPI tools)
			throws DatabaseException, QueueProcessorManagementOperationsException {
		checkSecurity(QueueProcessorMgmt.removeAllDelayedMessages);
		queueProcessorManagementOperations.removeAllDelayedMessages(queueProcessorName, tools);
	}

	/**
	 * Checks if stream service is available.
	 * 
	 * @param tools- Provides access to other pub APIs.
	 * @return true if the stream service is available
	 */
	@Override
	public boolean isStreamServiceAvailable(PublicAPI tools) {
		checkSecurity(QueueProcessorMgmt.isStreamServiceAvailable);
		return queueProcessorManagementOperations.isStreamServiceAvailable(tools);
	}

	/**
	 * Get Queue processor alert default configuration
	 *
	 * @param alertId Alert code for alert
	 * @return alert default configuration of the queue processor alert with the given ID
	 */
	
	@Override
	public AlertConfig getAlertDefaultConfig(String alertId) {
		checkSecurity(QueueProcessorMgmt.getAlertDefaultConfig);
		// This reads only the alert service, which is the one dependency not used by any other
		// method here.
		return queueProcessorAlertService.getAlertDefaultConfig(alertId);
	}

}
