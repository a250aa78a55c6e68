/*
 * Queue processor for delayed dedicated queues. enqueue validates the page and a non-blank
 * processing date/time, stamps that delay onto the wrapper page and stores it through the delayed
 * operations. Dequeue, update and lookup go straight to those operations by item id. The deferred
 * variants also record the item id in per-transaction lists, kept in two maps keyed by the current
 * database transaction name. commit clears the current transaction's lists. rollback first resets
 * each recorded item to the scheduled status and then clears the lists.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelayedDedicatedQueueProcessorImpl extends AbstractQueueProcessor implements DedicatedQueueProcessor {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Operation labels used only as the leading word of validation error messages.
	 */
	private static final String UPDATE = "Update";
	private static final String DEQUEUE = "Dequeue";
	private static final String ENQUEUE = "Enqueue";
	/**
	 * Transaction name to item ids updated through deferredUpdate in that transaction. Lazily
	 * created when the first constructor leaves it null.
	 */
	private Map<String,List<String>> deferredUpdateItems;
	/**
	 * Transaction name to item ids removed through dequeueDeferred in that transaction, with the
	 * same lazy creation.
	 */
	private Map<String,List<String>> deferredDeleteItems;

	private DelayedQueueProcessorOperations	delayedQueueProcessorOperations;

	public DelayedDedicatedQueueProcessorImpl(final String queueName,
			final IPRThreadForModules prThread,
			final Map<String, List<ClipboardPage>> deferredMessages,
			final QueueProcessorRegistrar qpRegistrar,
			final DelayedQueueProcessorOperations delayedQueueProcessorOperations,
			final PRSessionProviderForModules sessionProvider,
			final QueueProcessorMessageFactory messageFactory) {
		super(queueName, prThread, deferredMessages, qpRegistrar, sessionProvider, messageFactory);
		this.delayedQueueProcessorOperations = delayedQueueProcessorOperations;
	}

	/**
	 * Variant that takes the two deferred-item maps from the caller, so several instances can
	 * share the same per-transaction records.
	 */
	public DelayedDedicatedQueueProcessorImpl(final String queueName,
			final IPRThreadForModules prThread,
			final Map<String, List<ClipboardPage>> deferredMessages,
			final QueueProcessorRegistrar qpRegistrar,
			final DelayedQueueProcessorOperations delayedQueueProcessorOperations,
			final Map<String, List<String>> deferredUpdateItems,
			final Map<String, List<String>> deferredDeleteItems,
			final PRSessionProviderForModules sessionProvider,
			final QueueProcessorMessageFactory messageFactory) {
		super(queueName, prThread, deferredMessages, qpRegistrar, sessionProvider, messageFactory);
		this.delayedQueueProcessorOperations = delayedQueueProcessorOperations;
		this.deferredUpdateItems = deferredUpdateItems;
		this.deferredDeleteItems = deferredDeleteItems;
	}

	@Override
	public String enqueue(final ClipboardPage message,
			final EnqueueOperationConfig config) {

		validate(message, config);
		// validate has already confirmed the config exists, so reading the partition key here
		// cannot hit a missing config.
		final String partitionKey = qpRegistrar.getQueueProcessorConfig(queueName).getPartitionKey();
		return enqueue(null, message, config, partitionKey);
		}

	@Override
	public void dequeue(final String itemId){

		validateItemId(itemId, DEQUEUE);

		delayedQueueProcessorOperations.deleteQueueItem(queueName , itemId, prThread.getPublicAPI());
	}

	@Override
	public void dequeueDeferred(final String itemId){

		validateItemId(itemId, DEQUEUE);

		// The store operation runs before the id is recorded, so a failing delete leaves nothing
		// for rollback to reset.
		delayedQueueProcessorOperations.deleteDeferredQueueItem(queueName, itemId, prThread.getPublicAPI());
		getDeferredDeleteItems().add(itemId);
	}

	@Override
	public void updateQueueItem(final String itemId, final ClipboardPage aMessagePage,
			final String dateTimeDelayProperty) throws DatabaseException {

		validateItemId(itemId, UPDATE);
		validateDelayValue(dateTimeDelayProperty, UPDATE);
		// A null config is passed because update has no enqueue-time config to check the page
		// against.
		validateQueueItemPage(aMessagePage, null);

		delayedQueueProcessorOperations.updateQueueItem(itemId, aMessagePage, dateTimeDelayProperty, queueName, prThread.getPublicAPI());
	}

	@Override
	protected void enqueue(final String queueProcessorName, final String partitionKey, final PublicAPI tools, final EnqueueOperationConfig config, final ClipboardPage aMessagePage) {
		// Unlike the dedicated processor, the write-now flag is only forwarded. Both immediate and
		// deferred writes go through the delayed operations.
		delayedQueueProcessorOperations.queueToDB(queueProcessorName, config.isWriteNow(), tools, aMessagePage);
	}

	/**
	 * Gets delayed message based on its ID for updating.
	 *
	 * @param itemID is used to locate a message
	 * @return delayed message page based on its ID
	 * @throws DatabaseException
	 */
	@Override
	public ClipboardPage getDelayedMessageForUpdate(final String itemID) throws DatabaseException {
		// Only the id is validated; the lookup does not use the queue name.
		validateItemId(itemID, UPDATE);

		return delayedQueueProcessorOperations.getDelayedMessageForUpdate(prThread.getPublicAPI(), itemID);
	}

	@Override
	public void deferredUpdate(final String itemId, final ClipboardPage aMessagePage,
			final String dateTimeDelayProperty) throws DatabaseException {

		validateItemId(itemId, UPDATE);
		validateDelayValue(dateTimeDelayProperty, UPDATE);
		validateQueueItemPage(aMessagePage, null);

		delayedQueueProcessorOperations.deferredUpdateQueueItem(itemId, aMessagePage, dateTimeDelayProperty, queueName, prThread.getPublicAPI());
		// Recorded after the deferred update succeeds, so rollback can reset exactly the items
		// this transaction touched.
		getDeferredUpdateItems().add(itemId);
	}

	/**
	 * Prepare wrapper builder instance ,
	 * sets Date/Time for Processing from the enqueue configuration
	 */
	@Override
	protected QueueProcessorMessageBuilder createWrapperPageBuilder(final String msgId, final String queueProcessorName,
			final String activityName, final ClipboardPage aMessagePage, final EnqueueOperationConfig config,
			final boolean enQueueSnapshot) {

		// Keeps everything the base builder sets and adds the processing date/time from the
		// enqueue config. validate has already checked that it is not blank.
		return super.createWrapperPageBuilder(msgId, queueProcessorName, activityName, aMessagePage, config, enQueueSnapshot)
		.withDelay(config.getDateTimeDelayProperty());

	}

	private void validate(final ClipboardPage aMessagePage, final EnqueueOperationConfig enqueueConfig) {
		final QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueName);
		validateQueueProcessorConfig(queueName, config);
		// The delay is checked before the page, so a blank date/time fails even when the page
		// itself is valid.
		validateDelayValue(enqueueConfig.getDateTimeDelayProperty(), ENQUEUE);
		validateQueueItemPage(aMessagePage, config);
	}

	private void validateDelayValue(final String dateTimeDelayProperty, final String operation) {

		// Rejects null, empty and whitespace-only values, for example "  ", and names the
		// operation and queue in the message.
		if (StringUtils.isBlank(dateTimeDelayProperty)){
			throw new PRQueueException(String.format(
					"%s to queue processor %s failed : Date/Time For Processing can't be null/Empty",
					operation,
					queueName));
		}
	}

	private IPRThreadForModules getThread(){
		return prThread;
	}


	private String getCurrentTransactionName(){
		// Assumes the thread's database is an EngineDatabase; any other type throws
		// ClassCastException here.
		return ((EngineDatabase)getThread().getDatabase()).getCurrentTransactionName();
	}

	private void removeDeferredUpdateItems(){
		getDeferredUpdateItems().clear();
	}

	private void removeDeferredDeleteItems(){
		getDeferredDeleteItems().clear();
	}

	/**
	 * Only the current transaction's lists are cleared; entries for other transaction names stay
	 * in the maps.
	 */
	void commit(){

		removeDeferredUpdateItems();
		removeDeferredDeleteItems();
	}

	void rollback() throws DatabaseException {

		final List<String> deferredUpdateItems =  getDeferredUpdateItems();
		if (deferredUpdateItems != null){
			for (final String itemId : deferredUpdateItems){
				// Both updated and deleted items are set back to the scheduled status, so they
				// become pending again.
				delayedQueueProcessorOperations.updateMessageStatusToScheule(prThread.getPublicAPI(), itemId);
			}
		}

		final List<String> deferredDeleteItems =  getDeferredDeleteItems();
		if (deferredDeleteItems != null){
			for (final String itemId : deferredDeleteItems){
				delayedQueueProcessorOperations.updateMessageStatusToScheule(prThread.getPublicAPI(), itemId);
			}
		}

		// Clearing comes after all resets, so if a reset throws, the ids stay recorded for the
		// current transaction.
		removeDeferredUpdateItems();
		removeDeferredDeleteItems();
	}

	List<String> getDeferredUpdateItems() {

		if (deferredUpdateItems == null){
			deferredUpdateItems = new HashMap<>();
		}

		// The transaction name is read on every call, so the list returned depends on the
		// transaction active at that moment.
		final String currentTransactionName = getCurrentTransactionName();

		List<String> deferredItems = deferredUpdateItems.get(currentTransactionName);

		// The first access in a transaction stores a new empty list. Ids added to the returned
		// list are therefore kept in the map.
		if (deferredItems == null){
			deferredItems = new ArrayList<>();
			deferredUpdateItems.put(currentTransactionName, deferredItems);
		}
		return deferredItems;
	}

	List<String> getDeferredDeleteItems() {

		if (deferredDeleteItems == null){
			deferredDeleteItems = new HashMap<>();
		}

		final String currentTransactionName = getCurrentTransactionName();

		List<String> deferredItems = deferredDeleteItems.get(currentTransactionName);

		if (deferredItems == null){
			deferredItems = new ArrayList<>();
			deferredDeleteItems.put( currentTransactionName , deferredItems);
		}
		return deferredItems;
	}
}
