package com.lanritec.belvarex.pub.context;

/**
 * Exception to be thrown by operations on QueueProcessors if the operation cannot be performed at its current state.
 * 
 * This exception should be used for all exceptions unique to a Queue Processor.
 * 
 */
public class QueueProcessorManagementOperationsException extends Exception
{

    /**
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: $");

    /**
     * Fixed at 1 so the serialized form stays stable across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of queue processor operations must handle a request that the processor's
     * current state refuses.
     */
    public QueueProcessorManagementOperationsException(String message)
    {
        super(message);
    }

    public QueueProcessorManagementOperationsException(String msg, Throwable th)
    {
        super(msg, th);
    }

}
