package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

/**
 * Manages queue items.
 *
 */
public interface PRQueueManager {
	/**
	 * Queue processing modes.
	 */
	static final char MODE_COMPATIBLE = 'C';
	static final char MODE_QUEUEPROCESSING = 'Q';
	static final char MODE_ADVANCED = 'A';


	/**
	 * Option names used in the StringMap passed to dequeue, iterator and getFirst.
	 */
	static final String OPTION_ITEM_STATUS = "ItemStatus";
	static final String OPTION_LOCK = "Lock";
	static final String OPTION_REMOVE = "Remove";
	static final String OPTION_DEFERRED = "Deferred";
	static final String OPTION_DELETE = "Delete";
	static final String OPTION_UPDATE_STATS = "UpdateStats";

	/**
	 * Queue item status values.
	 */
	static final String STATUS_SUCCESS = "Success";
	static final String STATUS_BROKEN_PROCESS = "Broken-Process";
	static final String STATUS_NOW_PROCESSING = "Now-Processing";
	static final String STATUS_SCHEDULED = "Scheduled";
	static final String STATUS_IMMEDIATE = "Immediate";


	/**
	 * Name of the clipboard page that holds the queue item.
	 */
	static final String QUEUE_PAGE = "pxQueuePage";
	/**
	 * Version information for this interface.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PRQueueManager.java 150541 2015-08-26 09:31:39Z DevUserL $");

	/**
	 * Each enqueue form returns a String. updateCommonItems picks whether common item fields are
	 * updated. The Deferred forms are separate methods from the immediate ones.
	 */
	public String enqueue(ClipboardPage page) throws DatabaseException;
	public String enqueue(ClipboardPage page, boolean updateCommonItems) throws DatabaseException;
	public String enqueueDeferred(ClipboardPage page) throws DatabaseException;
	public String enqueueDeferred(ClipboardPage page,boolean updateCommonItems) throws DatabaseException;

	/**
	 *
	 * @param key the key to dequeue - example "ProcessOne"
	 * @param options Arbitrary option, 'Remove' to fully remove
	 * @return the clipboard page of the queue item
	 */
	public ClipboardPage dequeue( String key, StringMap options);

	/**
	 * Dequeues the item so that it can then be updated.
	 */
	public ClipboardPage dequeueForUpdate(String key);

	public ClipboardPage dequeueForUpdate(String key, StringMap options);

	public ClipboardPage dequeue(String key) ;

	/**
	 * Commit the transaction.
	 *
	 * @throws DatabaseException - forwarded
	 */
	public void commit() throws DatabaseException;


	/**
	 * Roll back the transaction.
	 *
	 * @throws DatabaseException - forwarded
	 */
	public void rollback() throws DatabaseException;
	
	/**
	 * Each of these takes the item's URI.
	 */
	public void rollback(String uri) throws DatabaseException;
	
	public boolean repair(String uri) throws DatabaseException;
	
	public boolean repairDeferred(String uri) throws DatabaseException;

	public PRQueueIterator iterator(String key);

	public PRQueueIterator iterator(String key, String status);

	public PRQueueIterator iterator(String key, StringMap options);

	/**
	 *
	 * @param key
	 * @param status the status of the queue item or NULL for all items
	 * @param options
	 * @return
	 */
	public PRQueueIterator iterator(String key, String status, StringMap options);

	/**
	 *
	 * @param key
	 * @param options
	 * @return the first queue item
	 */
	public ClipboardPage getFirst(String key, StringMap options);

	/**
	 *
	 * @param key
	 * @param status the status of the queue item or NULL for all items
	 * @param options
	 * @return the first queue item
	 */
	public ClipboardPage getFirst(String key, String status, StringMap options);

	/**
	 * Update data for the current item in the queue.
	 *
	 * @param page
	 */
	public void update(ClipboardPage page) throws DatabaseException;
	/**
	 * Deferred forms of update.
	 */
	public void updateDeferred(ClipboardPage page) throws DatabaseException;
	
	public void updateDeferred(ClipboardPage page, boolean updateStats) throws DatabaseException;


	/**
	 * Update status of current item in the queue.
	 */
	public void update() throws DatabaseException;

	/**
	 * Reports on the item currently held by the lock.
	 */
	public boolean hasLockedItem();

	public ClipboardPage getLockedItem();


	/**
	 * Add the error message to the currently locked item.
	 *
	 * @param message the message
	 */
	public void addErrorMessage(final String message);


	/**
	 * Also attaches the Throwable to the locked item's error.
	 */
	public void addErrorMessage(final String message, final Throwable t);

	/**
	 * Selects whether the requestor ID is used.
	 */
	public void setUseRequestorId(boolean useRequestorId);
	
	public void delete(String deleteKey) throws DatabaseException;
	
	public void deleteDeferred(String deleteKey) throws DatabaseException;
	
	/**
	 * Returns when the given item is next due to run.
	 */
	public Date getNextExecutionDateTime(ClipboardPage queueItem);
	
	/**
	 * The lightweight forms match the regular enqueue, dequeue and iterator methods.
	 */
	public String enqueueLightWeight(ClipboardPage clipboardPage) throws DatabaseException;
	
	public String enqueueLightWeightDeferred(ClipboardPage clipboardPage) throws DatabaseException;
	
	public ClipboardPage dequeueLightWeight(String key, StringMap options);
    
    public PRQueueIterator lightWeightIterator(String key, StringMap options);
	
	public PRQueueIterator lightWeightIterator(String key, String status, StringMap options);
	
	/**
	 * ID of the node this manager runs on.
	 */
	public String getNodeId();	
}
