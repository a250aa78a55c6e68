package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * DedicatedQueueProcessor represents the base interface to be implemented by
 * custom queue implementations. It lists the methods to be implemented for
 * fulfilling custom queue implementations. Users utilizing custom queue
 * implementations must implement these interfaces.
 */
public interface DedicatedQueueProcessor
{
    /**
     * Interface constant, so the registration runs when the interface is initialized.
     */
    String VERSION = ModuleVersion.register("$Id$");

    /**
     * Enqueue (write) the message and return the queue key.
     * This method needs to be defined to handle any custom/generic queue implementation.
     *
     * @param aMessage the message
     * @param aOperationConf the configuration for the enqueue operation
     * @return the queue key for this message
     */
    String enqueue(ClipboardPage aMessage, EnqueueOperationConfig aOperationConf);

    /**
     * dequeue (remove) the message given the queue key
     *
     * @param aQueueKey The queue key for this message
     */
    void dequeue(String aQueueKey);

    /**
     * Update the queue item
     *
     * @param aRequestorID The requestor ID
     * @param aMessage The message
     * @param aAccessGroup The Access Group
     * @throws DatabaseException If unable to update
     */
    void updateQueueItem(String aRequestorID, ClipboardPage aMessage, String aAccessGroup) throws DatabaseException;

    /**
     * Defer the update queue item
     *
     * @param aRequestorID The requestor ID
     * @param aMessage The message
     * @param aAccessGroup the access group
     * @throws DatabaseException If update is not successful
     */
    void deferredUpdate(String aRequestorID, ClipboardPage aMessage, String aAccessGroup) throws DatabaseException;

    /**
     * Get Delayed message from the queue for update
     *
     * @param aRequestorID - The requestor ID
     * @return The ClipboardPage of the message
     * @throws DatabaseException if unable to get message
     */
    ClipboardPage getDelayedMessageForUpdate(String aRequestorID) throws DatabaseException;

    /**
     * Dequeue the deferred message
     *
     * @param aRequestorID the Requestor ID
     */
    void dequeueDeferred(String aRequestorID);

    /**
     * Method that updates the queue's message when using a lock that has expired.
     *
     * @param aRequestorID the requestor ID
     * @return The repair result
     */
    boolean repair(String aRequestorID);

}
