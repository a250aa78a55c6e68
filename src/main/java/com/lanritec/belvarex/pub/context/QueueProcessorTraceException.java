package com.lanritec.belvarex.pub.context;

/**
 * Exception to be thrown by operations on QueueProcessors if the operation cannot be performed at its
 * current state due to current QP trace status.
 * 
 * This exception should be used for all exceptions unique to a Queue Processor.
 * 
 */
public class QueueProcessorTraceException extends Exception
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
     * Checked, so callers must handle an operation refused because of the queue processor's trace
     * state.
     */
    public QueueProcessorTraceException(String message)
    {
        super(message);
    }

}
