package com.lanritec.belvarex.pub.context;

/**
 *
 * Public API for standard queue processors.
 */
public interface StandardQueueProcessor
{

    /**
     * Id to register with ModuleVersion
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");

    /**
     * Adds a page class to the queue represented by the assigned name.
     *
     * @param queueName     The name of the queue
     * @param queueItem     The page to enqueue
     * @param config        The parameters present in the EnqueueOperationConfig object are used to set up
     *                      the queue processor enqueue
     * @return              an operation ID of this particular enqueue operation amongst identifiers returned by this
     *                      StandardQueueProcessor object instance. This will be returned if the operation is successful.
     *                      Otherwise, empty string will be returned
     */
    public String enqueue(String queueName, com.lanritec.belvarex.pub.clipboard.ClipboardPage queueItem,EnqueueOperationConfig config);

    /**
     * Repairs any stuck processing jobs
     *
     * @param queueName     name of the queue which jobs get repaired
     *
     * @return              true if the operation is successful. Otherwise, false will be returned
     */
    public boolean repair(String queueName);


} // End of public StandardQueueProcessor interface
