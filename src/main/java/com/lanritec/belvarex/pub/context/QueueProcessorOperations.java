package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

public interface QueueProcessorOperations {

    /**
     * Interface fields are implicitly static final; registering here runs when the interface is
     * first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: QueueProcessorOperations.java 0 2019-10-10 14:59:54Z - $");

    /**
     * Allows a QueueProcessorCallable to define actions to prepare state to be able to be serialized 
     * and stored for a period of time.
     */
    interface Passivation extends QueueProcessorOperations{
        /**
         * @return A serializable form of state. All content is expected to be application-serializable.
         */
        public Map<String, List<byte[]>>  getSerializableForm();

        /**
         * Restore the instance from its stored form.
         * @param serializedForm stored serialized form.
         */
        public void restoreSerializedForm(Map<String, List<byte[]>> serializedForm);
    }


    /**
     * Operations used to interact with the component's default database transaction
     */
    interface DBTransaction extends QueueProcessorOperations{
        /**
         * Commit transaction to database.
         */
        public void commit();

        /**
         * Rollback transaction obtained from database.
         */
        public void rollback();
    }

    /**
     * The snapshot variants take no lock configuration, unlike the two enqueueFor methods.
     */
    interface Enqueue extends QueueProcessorOperations{

        /**
         * Enqueue the page for processing a dedicated queue processor. A newly enqueued item cannot
         * be removed from the database before the creating transaction is committed. To ensure this transaction 
         * is committed, a value of true should be passed for pbLockEngine. If appropriate for the context of the
         * of the component's use, setting pbLockEngine to false allows higher throughput by reducing the engine's 
         * contribution to application locks)
         * @param workgroup identifier of work to be associated with the operation
         * @param queuedPage the clipboard page to enqueue. The clipboard page must be in the thread at the time enqueue is called
         * @param lockConfiguration the configuration of the lock to be acquired when item processing
         * @param pbLockEngine if true a engine lock for pxCommitQueueItemLock will be acquired to avoid item
         *                     being removed form database before the transaction is committed. This lock is released on commit.
         * @return a key to access the enqueued item
         * @exception PRQueueException if there is a problem during enqueue
         */
        public String enqueueForDedicatedProcessing( String workgroup, 
                ClipboardPage queuedPage, 
                QueueProcessorLockConfiguration lockConfiguration, 
                boolean pbLockEngine) throws PRQueueException;

        /**
         * Enqueue the page for processing by the standard queue processor. A newly enqueued item cannot
         * be removed from the database before the creating transaction is committed. To ensure this transaction 
         * is committed, a value of true should be passed for pbLockEngine. If appropriate for the context of the
         * of the component's use, setting pbLockEngine to false allows higher throughput by reducing the engine's 
         * contribution to application locks).
         * @param workgroup the workgroup for the message being enqueued
         * @param queuedPage the clipboard page to enqueue. The clipboard page must be in the thread at the time enqueue is called
         * @param lockConfiguration the configuration of the lock to be acquired when item processing
         * @param pbLockEngine if true a engine lock for pxCommitQueueItemLock will be acquired to avoid item
         *                     being removed form database before the transaction is committed. This lock is released on commit.
         * @return a key to access the enqueued item
         * @exception PRQueueException if there is a problem during enqueue
         */
        public String enqueueForStandardProcessing( String workgroup, 
                ClipboardPage queuedPage, 
                QueueProcessorLockConfiguration lockConfiguration, 
                boolean pbLockEngine) throws PRQueueException;
        /**
         * Enqueue the page for processing a dedicated queue processor. A newly enqueued item cannot
         * be removed from the database before the creating transaction is committed. To ensure this transaction 
         * is committed, a value of true should be passed for pbLockEngine. If appropriate for the context of the
         * of the component's use, setting pbLockEngine to false allows higher throughput by reducing the engine's 
         * contribution to application locks)
         * @param workgroup identifier of work to be associated with the operation
         * @param queuedPage the clipboard page to enqueue. The clipboard page must be in the thread at the time enqueue is called
         *                   This queued page will not be restored when the item is processed!
         * @param pbLockEngine if true a engine lock for pxCommitQueueItemLock will be acquired to avoid item
         *                     being removed form database before the transaction is committed. This lock is released on commit.
         * @return a key to access the enqueued item
         * @exception PRQueueException if there is a problem during enqueue
         */
        public String enqueueSnapShotForDedicatedProcessing( String workgroup, 
                ClipboardPage queuedPage, 
                boolean pbLockEngine ) throws PRQueueException;

        /**
         * Enqueue snapshot for processing by the standard queue processor. A newly enqueued item cannot
         * be removed from the database before the creating transaction is committed. To ensure this transaction 
         * is committed, a value of true should be passed for pbLockEngine. If appropriate for the context of the
         * of the component's use, setting pbLockEngine to false allows higher throughput by reducing the engine's 
         * contribution to application locks).
         * @param workgroup the workgroup for the message being enqueued
         * @param queuedPage the clipboard page to enqueue. The clipboard page must be in the thread at the time enqueue is called
         *                   This snapshot will not be restored when the item is processed!
         * @param pbLockEngine if true a engine lock for pxCommitQueueItemLock will be acquired to avoid item
         *                     being removed form database before the transaction is committed. This lock is released on commit.
         * @return a key to access the enqueued item
         * @exception PRQueueException if there is a problem during enqueue
         */
        public String enqueueSnapShotForStandardProcessing( String workgroup, 
                ClipboardPage queuedPage, 
                boolean pbLockEngine) throws PRQueueException;
    }
}
