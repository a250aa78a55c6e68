package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface DedicatedQueueProcessor {

	public static final String VERSION = ModuleVersion
			.register("$Id: DedicatedQueueProcessor.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$
	
	/**
	 * Enqueues a message into the dedicated queue.
	 * 
	 * @param aClipboardMessage
	 * 		  the message to enqueue
	 * 
	 * @param aEnqueueOperationConfig
	 * 		  configuration for writing to the queue
	 * 
	 * @return the message ID	
	 */
	public String enqueue(ClipboardPage aClipboardMessage,EnqueueOperationConfig aEnqueueOperationConfig);
	
	/**
	 * Dequeues a message from the dedicated queue
	 * 
	 * @param aMessageId
	 * 		  the ID of the message
	 */
	public void dequeue(String aMessageId);

	/**
	 * Updates the item in the dedicated table with the specified values.
	 *
	 * @param aOptionalClassName
	 *
	 * @param aMessageOfRecord message for processing and in which status is specified
	 *
	 * @param aOptionalPxInsIndexName
	 *
	 * @exception DatabaseException
	 */
	public void updateQueueItem(String aOptionalClassName, ClipboardPage aMessageOfRecord, String aOptionalPxInsIndexName) throws DatabaseException;

	/**
	 * Takes the same kind of arguments as updateQueueItem, but its class and index names are not
	 * marked optional.
	 */
	public void deferredUpdate(String aClassName, ClipboardPage aQueueItem, String aPxInsName) throws DatabaseException;

	/**
	 * Fetches the delayed message by its delayed ID, for updating.
	 */
	public ClipboardPage getDelayedMessageForUpdate(String aDelayedID) throws DatabaseException;

	public void dequeueDeferred(String aDelayedID);

}
