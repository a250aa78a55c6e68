/*
 * Validates clipboard pages, wraps them into queue processor messages and hands them to a
 * subclass's enqueue, which sends them to the underlying system. It also keeps per-transaction
 * deferred message lists and repairs broken items. Enqueue checks the lock rules, may reduce the
 * page to its class and pzInsKey, then builds a wrapper carrying tenant, node, access group and
 * operator details. Resolving the access group can start a thread context and set
 * isContextCreated; the enqueue finally block pops that context. Repair opens the broken item,
 * checks its tenant, and copies it into a delayed-item page with reset counters. It then deletes
 * the old row and saves the copy under one commit.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.internal.config.BasicOperatorInfoTransformer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractQueueProcessor {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private static final LogHelper LOGGER = new LogHelper("QueueProcessorEnqueue");

	/**
	 * Operation label passed to validateItemId, so a blank id fails with "Repair from queue
	 * processor ... failed".
	 */
	private static final String REPAIR = "Repair";

	String queueName;

	QueueProcessorRegistrar qpRegistrar;

	/**
	 * Supplied by the caller and shared with it; keys are the database's current transaction name,
	 * and lists are created lazily on first use.
	 */
	private Map<String, List<ClipboardPage>> deferredMessagesMap;

	IPRThreadForModules prThread;

	private final PRSessionProviderForModules sessionProvider;

	/**
	 * Set to true only by getAccessGroupFromUserContent when the thread had no PublicAPI and an
	 * initial executable had to be obtained. enqueue reads it in its finally block to pop that
	 * context once per call.
	 */
	boolean isContextCreated;

	private final QueueProcessorMessageFactory messageFactory;

	public AbstractQueueProcessor(String queueName, IPRThreadForModules prThread, Map<String, List<ClipboardPage>> deferredMessagesMap, QueueProcessorRegistrar aRegistrar, PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
		// Runs before any field is assigned, so no instance is ever built with a null or empty
		// name.
		validateQueueProcessorName(queueName);
		this.queueName = queueName;
		this.prThread = prThread;
		this.deferredMessagesMap = deferredMessagesMap;
		this.qpRegistrar = aRegistrar;
		this.sessionProvider = aSessionProvider;
		isContextCreated = false;
		messageFactory = aMessageFactory;
	}

	private void validateQueueProcessorName(String aQueueProcessorName) {
		if (aQueueProcessorName == null || aQueueProcessorName.isEmpty()) {
			throw new PRQueueException("Enqueue failed: Queue processor name is null or empty");
		}
	}

	/**
	 * Returns the live list for the current transaction. An empty list is stored on first call, so
	 * whatever the caller adds to the result lands in the shared map.
	 */
	public List<ClipboardPage> getDeferredMessages() {
		String currentTransactionName = getCurrentTransactionName();
		List<ClipboardPage> deferredMessages = deferredMessagesMap.get(currentTransactionName);
		if (deferredMessages == null) {
			deferredMessages = new ArrayList<>();
			deferredMessagesMap.put(currentTransactionName, deferredMessages);
		}
		return deferredMessages;
	}

	/**
	 * Steps run in this order: check the lock rules, optionally replace the page with a key-only
	 * page, draw a random UUID as the message id, build the wrapper, then delegate to the abstract
	 * enqueue. The returned id is that UUID. For example, a page with pzInsKey "K" and snapshot
	 * false is replaced by a page of the same class holding only pzInsKey "K". Its wrapper is then
	 * built with enqueueSnapshot false.
	 */
	@VisibleForTesting
	String enqueue(String activityName, ClipboardPage aMessagePage, EnqueueOperationConfig aEnqueueOperationConfig, final String aPartitionKey) {

		validateInputs(queueName, aMessagePage, aEnqueueOperationConfig);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enqueuing message to " + queueName + " with " + activityName + " activity");
		}
		boolean queuePageWithInsKey = shouldUseInsKey(aMessagePage, aEnqueueOperationConfig.isSnapShot());
		if (queuePageWithInsKey) {
			aMessagePage = createPageWithInsKey(getInsKey(aMessagePage), aMessagePage.getClassName());
		}

		String msgId = UUID.randomUUID().toString();

		try {
			// The snapshot flag is the inverse of the key-only decision: full page content travels
			// only when the page was not reduced to its key.
			QueueProcessorMessageBuilder messageBuilder = createWrapperPageBuilder(msgId, queueName, activityName, aMessagePage, aEnqueueOperationConfig, !queuePageWithInsKey);
			LOGGER.debug("Creating wrapper page.");
			// The wrapper page is created through the thread's page factory and replaces the local
			// message page, so the subclass receives the wrapper, not the user page.
			aMessagePage = messageBuilder.toPage(prThread::createPage);

			enqueue(queueName, aPartitionKey, getPublicAPI(), aEnqueueOperationConfig, aMessagePage);
		} finally {
			// Runs even when building or the subclass enqueue throws. The flag is cleared before
			// popping, so a failing pop cannot leave it true for the next call.
			if (isContextCreated) {
				isContextCreated = false;
				popContext(getPublicAPI());
			}
		}

		return msgId;

	}

	private PublicAPI getPublicAPI() {
		return prThread.getPublicAPI();
	}

	@VisibleForTesting
	boolean shouldUseInsKey(final ClipboardPage aMessagePage, boolean aUseQueuedPageSnapShotForProcessing) {
		if (aUseQueuedPageSnapShotForProcessing) {
			return false;
		}
		String insKey = getInsKey(aMessagePage);
		return !StringUtils.isBlank(insKey);
	}

	/**
	 * Common method which would enqueue message to underlying system
	 * @param queueName
	 * @param aPartitionKey
	 * @param publicAPI
	 * @param aEnqueueOperationConfig
	 * @param aMessagePage
	 */
	protected abstract void enqueue(String queueName, final String aPartitionKey, PublicAPI publicAPI, EnqueueOperationConfig aEnqueueOperationConfig, final ClipboardPage aMessagePage);

	/**
	 * Only the lock configuration is checked here; the queue name was already validated in the
	 * constructor.
	 */
	private void validateInputs(String aQueueProcessorName, ClipboardPage aMessagePage, EnqueueOperationConfig aEnqueueOperationConfig) {
		validateLockConfiguration(aQueueProcessorName, aMessagePage, aEnqueueOperationConfig.getLockConfig(), aEnqueueOperationConfig.isSnapShot());
	}

	protected QueueProcessorMessageBuilder createWrapperPageBuilder(String msgId, String queueProcessorName, String activityName, ClipboardPage aMessagePage,
			EnqueueOperationConfig aConfig, boolean enQueueSnapshot) {

		// Attempts start at 0, and the enqueue timestamp comes from the system clock while the
		// create date comes from the platform date utilities. The access group lookup inside this
		// chain may start a thread context and set isContextCreated. The optional step execution
		// context is added only when present.
		QueueProcessorMessageBuilder builder = this.messageFactory.create(queueProcessorName, msgId)//
				.withContent(aMessagePage)//
				.withLockingConfig(aConfig.getLockConfig())//
				.withEnqueueSnapshot(enQueueSnapshot)//
				.withTenatId(getTenantId())//
				.withNodeId(getNodeId())//
				.withAttempts(0)//
				.withActivity(activityName)//
				.withActivityParams(aConfig.getActivityParams())//
				.withAccessGroup(getAccessGroup(aConfig.getAccessGroup(), aMessagePage.getClassName(), queueProcessorName))//
				.withRunInSRC(getRunInSRC())//
				.withCreateDateTime(getCreateDateTime())//
				.withAlertConfigs(aConfig.getAlertConfigs().values())//
				.withBasicOperatorInfo(getBasicOperatorInfo())//
				.withEnqueueTimestamp(System.currentTimeMillis());

		aConfig.getActivityStepExecutionContext().ifPresent(builder::withActivityStepExecutionContext);

		return builder;
	}

	private BasicOperatorInfo getBasicOperatorInfo() {
		return BasicOperatorInfoTransformer.fromPage(getPublicAPI().getRequestor().getRequestorPage());
	}

	private String getCreateDateTime() {
		return getPublicAPI().getDateTimeUtils().getCurrentTimeStamp();
	}

	/**
	 * The cast assumes the thread's database is an EngineDatabase; its transaction name is the key
	 * for every deferred-message operation.
	 */
	private String getCurrentTransactionName() {
		return ((EngineDatabase) getThread().getDatabase()).getCurrentTransactionName();
	}

	private String getNodeId() {
		return getRequestor().getNode().getNodeUniqueID();
	}

	private boolean getRunInSRC() {
		return prThread.getThreadPage().getBoolean("pzRunInSystemRuntimeContext");
	}

	/**
	 * Creates the list for the current transaction on first use, then appends, so repeated calls
	 * in one transaction accumulate in order.
	 */
	void addMessageToDeferredMap(ClipboardPage aMessagePage) {
		String currentTransactionName = getCurrentTransactionName();
		if (deferredMessagesMap.get(currentTransactionName) == null) {
			deferredMessagesMap.put(currentTransactionName, new ArrayList<>());
		}
		deferredMessagesMap.get(currentTransactionName).add(aMessagePage);
	}

	/**
	 * Empties the list but keeps the key in the map; does nothing when the transaction has no
	 * list.
	 */
	public void removeDeferredMessages() {
		List<ClipboardPage> deferredlist = deferredMessagesMap.get(getCurrentTransactionName());
		if (deferredlist != null) {
			deferredlist.clear();
		}
	}

	/**
	 * Any lock type other than NONE requires a non-blank pzInsKey and forbids snapshot mode, and
	 * the key check runs first. For example, a non-NONE lock with a key present and snapshot true
	 * fails on the second rule.
	 */
	private void validateLockConfiguration(String aQueueProcessorName, ClipboardPage aMessagePage, QueueProcessorLockConfiguration aLockConfig, boolean aUseCurrentSnapShotForProcessing) {
		String insKey = getInsKey(aMessagePage);

		if (StringUtils.isBlank(insKey) && aLockConfig.getLockType() != QueueProcessorLockConfiguration.LOCK_TYPE.NONE) {
			throw new PRQueueException(String.format("Enqueue to queue processor %s failed " + ": The clipboard page passed to enqueue should have non empty pzInsKey when locking is enabled.", aQueueProcessorName));
		}

		if (aUseCurrentSnapShotForProcessing && aLockConfig.getLockType() != QueueProcessorLockConfiguration.LOCK_TYPE.NONE) {
			throw new PRQueueException(String.format("Enqueue to queue processor %s failed " + ": Queueing current snapshot of page is not allowed when locking is enabled.", aQueueProcessorName));
		}

	}

	/**
	 * @param aItemPage page
	 * @return returns pzInsKey if present
	 */

	private static String getInsKey(ClipboardPage aItemPage) {
		return aItemPage.getStringIfPresent("pzInsKey");
	}

	@VisibleForTesting
	ClipboardPage createPageWithInsKey(String anInstanceKey, String className) {
		// pxObjClass and pzInskey only

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating page with " + anInstanceKey + " inskey. Ignoring all other properties");
		}

		if (StringUtils.isBlank(className)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Considering class as baseclass as queued page is classless");
			}
			className = "@baseclass";
		}

		ClipboardPage page = prThread.createPage(className, "");

		page.putString("pzInsKey", anInstanceKey);

		return page;
	}

	/**
	 * A non-blank access group from the enqueue config wins; otherwise one is derived from the
	 * thread's application context.
	 */
	@VisibleForTesting
	String getAccessGroup(String aAccessGroup, String aMessageClass, String queueProcessorName) {
		if (!StringUtils.isBlank(aAccessGroup)) {
			return aAccessGroup;
		}
		return getAccessGroupFromUserContent(aMessageClass, queueProcessorName);
	}

	private String getAccessGroupFromUserContent(String aMessageClass, String queueProcessorName) {
		PublicAPI tools = getThread().getPublicAPI();

		// With no PublicAPI on the thread, an initial executable is obtained and the flag is set,
		// so that enqueue pops the context afterwards.
		if (tools == null) {
			sessionProvider.getInitialExecutable((IPRThread) getThread());
			isContextCreated = true;
		}

		// Trimming means a whitespace-only pxCurrentApplication counts as missing, which leads to
		// the exception below.
		if (getThread().getThreadPage().getString("pxCurrentApplication").trim().length() > 0) {
			return setAuthorizationDetailsFromMessageClass(aMessageClass, queueProcessorName);
		}

		String errorMessage = String.format("Enqueue to queue processor %s failed : Unable to find current application from the current thread page", queueProcessorName);

		LOGGER.error(errorMessage);
		throw new PRQueueException(errorMessage);
	}

	/**
	 * Only returns the resolved group; an empty result becomes a PRQueueException naming the
	 * class.
	 */
	private String setAuthorizationDetailsFromMessageClass(String objClass, String queueName) {
		String agToUse = getAccessGroupToUse(objClass);
		if (agToUse.length() > 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding access group " + agToUse);
			}
			return agToUse;
		}

		String errorMessage = String.format("Enqueue to queue processor %s failed : Unable to determine access group to use for the class %s", queueName, objClass);

		LOGGER.error(errorMessage);

		throw new PRQueueException(errorMessage);
	}

	/**
	 * Asks the thread's authorization for the group to use for the class. An empty result or
	 * "(none)" falls back to pxCurrentAccessGroup from the thread page, and that value may itself
	 * be empty.
	 */
	private String getAccessGroupToUse(String objClass) {

		String agToUse = ((IAuthorization) getThread().getAuthorization()).determineAccessGroupToUse(getThread().getPublicAPI(), objClass);
		if (agToUse.length() == 0 || "(none)".equals(agToUse)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Using current access group for processing message");
			}
			agToUse = getThread().getThreadPage().getString("pxCurrentAccessGroup");
		}

		return agToUse;
	}

	private String getTenantId() {
		return getRequestor().getTenantIDHash();
	}

	private IPRThreadForModules getThread() {
		return prThread;
	}

	public IPRRequestorForModules getRequestor() {
		return prThread.getRequestor();
	}

	/**
	 * A null config means the queue processor is not loaded in memory; enqueue is rejected with
	 * that reason.
	 */
	void validateQueueProcessorConfig(String queueProcessorName, QueueProcessorConfig config) {
		if (config == null) {
			throw new PRQueueException(String.format("Enqueue to queue processor %s failed " + ": Unable to find the queue processor instance in memory.", queueProcessorName));
		}
	}

	@VisibleForTesting
	void validateQueueItemPage(ClipboardPage aMessagePage, QueueProcessorConfig queueProcessor) {
		// Rejects a null page, and also a page that carries messages; the message text is included
		// in the exception.
		if (aMessagePage == null) {
			throw new PRQueueException(String.format("Enqueue to queue processor %s failed " + ": The clipboard page passed to enqueue is null.", queueName));
		}

		if (aMessagePage.hasMessages()) {
			throw new PRQueueException(String.format("Enqueue to queue processor %s failed " + ": The clipboard page passed to enqueue has the following error messages: %s", queueName,
					aMessagePage.getMessagesAll()));
		}
	}

	@VisibleForTesting
	void validateActivityName(String activityName) {

		if (StringUtils.isBlank(activityName)) {
			throw new PRQueueException("Enqueue to queue processor failed " + ": Activity name is null or empty");
		}

	}

	/**
	 * Pairs with the context obtained in getAccessGroupFromUserContent; the PublicAPI must be an
	 * IExecutable for the cast to succeed.
	 */
	void popContext(PublicAPI tools) {
		((IExecutable) tools).pop();
	}

	/**
	 * validates itemId
	 * 
	 * @param value
	 * @param operation
	 */
	protected void validateItemId(String value, String operation) {
		// The operation name heads the error, e.g. "Repair from queue processor Q failed : message
		// id can't be null/Empty".
		if (StringUtils.isBlank(value)) {
			throw new PRQueueException(String.format("%s from queue processor %s failed : message id can't be null/Empty", operation, queueName));
		}
	}

	/**
	 * Each failing step throws PRQueueException, so the method never returns false. The steps run
	 * in order: id check, lookup, null and tenant check, copy, then move.
	 */
	public boolean repair(String aItemId) {
		validateItemId(aItemId, REPAIR);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Trying to repair item [%s] from queue processor [%s].", aItemId, queueName);
		}

		ClipboardPage brokenMessage = getMessageFromBrokenQueue(aItemId);

		validateBrokenMessage(aItemId, brokenMessage);

		ClipboardPage repairedMessage = createRepairedPage(brokenMessage);

		moveItemToScheduled(aItemId, brokenMessage, repairedMessage);

		return true;

	}

	/**
	 * The old row is deleted by the broken page's pzInsKey, because the repaired copy has that key
	 * removed. Delete and save share one commit. On a database error the transaction is rolled
	 * back; a failing rollback is only logged, and the original error message is rethrown as
	 * PRQueueException.
	 */
	private void moveItemToScheduled(String aItemId, ClipboardPage brokenMessage, ClipboardPage repairedMessage) {
		try {
			Database db = prThread.getDatabase();
			db.deleteDeferred(brokenMessage.getString("pzInsKey"), false, false, false, null);
			db.saveDeferred(repairedMessage, true, false);
			db.commit();
		} catch (DatabaseException dbEx) {
			LOGGER.error(dbEx, "caught DatabaseException while repairing item [%s] for queue processor [%s] ", aItemId, queueName);
			try {
				prThread.getDatabase().rollback();
			} catch (DatabaseException ex) {
				LOGGER.error(ex, "caught DatabaseException while performing rollback to repair item [%s] for queue processor [%s]", aItemId, queueName);
			}

			throw new PRQueueException(String.format("Repair from " + " queue processor [%s] failed for item [%s] : %s ", queueName, aItemId, dbEx.getMessage()));
		}
	}

	private void validateBrokenMessage(String aItemId, ClipboardPage brokenMessage) {

		if (brokenMessage == null) {
			throw new PRQueueException(String.format("Repair from queue processor [%s] failed : Item [%s] not found", queueName, aItemId));
		}

		// The tenant id is read through the concrete page type; the cast requires the opened page
		// to be a PegaClipboardPage.
		String msgTenantContext = ((PegaClipboardPage) brokenMessage).getTenantId();
		//if tenantId of the message is not matching with current thread context, throw exception
		if (!isActionAllowedFromThisTenant(msgTenantContext)) {
			throw new PRQueueException(
					String.format("Repair from queue processor [%s] failed : Item [%s] queued from tenant context : [%s] , can't be repaired from current context : [%s].", queueName, aItemId, msgTenantContext,
							getTenantId()));
		}

	}

	private ClipboardPage getMessageFromBrokenQueue(String aItemId) {

		// The broken item is looked up by its class and message id, and opened with the lock flag
		// set.
		StringMap keys = new HashStringMap();
		keys.put("pxObjClass", "System-Message-QueueProcessor-BrokenItem");
		keys.put("pzMessageID", aItemId);

		try {
			ClipboardPage brokenMessage = prThread.getDatabase().open(keys, /* aLockFlag */true);

			return brokenMessage;
		} catch (DatabaseException ex) {
			throw new PRQueueException(String.format("Repair from queue processor [%s] failed for Item [%s]", queueName, aItemId), ex);
		}

	}

	/**
	 * Comparison ignores case. A message with a blank tenant id is accepted when the current
	 * tenant is the default shared one. Otherwise the ids must match, and a null item id never
	 * matches.
	 */
	private boolean isActionAllowedFromThisTenant(String itemTenantID) {
		String currentTenantId = getTenantId();
		// A message without tenant id is accepted from the default shared tenant
		if (StringUtils.isBlank(itemTenantID) && TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(currentTenantId)) {
			return true;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Current tenant context is [%s], message tenant context is [%s]", currentTenantId, itemTenantID);
		}

		return currentTenantId.equalsIgnoreCase(itemTenantID);
	}

	/**
	 * Copies the broken item into a delayed-item page and sets it to SCHEDULED. Attempt and
	 * lock-attempt counters are reset to 0, and processing time and create time are set to now.
	 * The queuing node becomes the current node. Error details, pzInsKey, stream position and
	 * partition, last execution time, class label and status are dropped, so they do not carry
	 * over into the scheduled copy.
	 */
	private ClipboardPage createRepairedPage(ClipboardPage brokenMessage) {

		String currentTimeStamp = getPublicAPI().getDateTimeUtils().getCurrentTimeStamp();

		ClipboardPage aInstancePage = prThread.createPage("System-Message-QueueProcessor-DelayedItem", "repairedPage");

		aInstancePage.putAll(brokenMessage, (byte) 0);

		aInstancePage.putString("pyItemStatus", "SCHEDULED");
		aInstancePage.putString("pzAttempts", "0");
		aInstancePage.putString("pzTimeForProcessing", currentTimeStamp);
		aInstancePage.putString("pzAcquireLockAttempts", "0");
		aInstancePage.putString("pzAcquireLockFirstAttempt", "");
		aInstancePage.putString("pxQueuingNodeId", getNodeId());
		aInstancePage.putString("pxCreateDateTime", currentTimeStamp);

		aInstancePage.remove("pzProcessingErrorDetails");
		aInstancePage.remove("pzInsKey");
		aInstancePage.remove("pxStreamPosition");
		aInstancePage.remove("pxStreamPartition");
		aInstancePage.remove("pzLastExecutionDateTime");
		aInstancePage.remove("pyObjClassLabel");
		aInstancePage.remove("pyStatus");

		return aInstancePage;
	}

}
