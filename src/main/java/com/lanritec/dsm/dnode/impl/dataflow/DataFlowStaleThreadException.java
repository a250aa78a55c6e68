package com.lanritec.dsm.dnode.impl.dataflow;

/**
 * Runtime exception used to indicate stale data flows.
 * Carries the stack trace of the thread which stopped producing
 * processing results.
 *
 * 
 */
public class DataFlowStaleThreadException extends RuntimeException {

    private static final long serialVersionUID = -4067399195224002650L;

    /**
     * Passing null throws NullPointerException when the stack trace is read, after the message is
     * built.
     */
    public DataFlowStaleThreadException(Thread staleThread) {
        super("Stale thread detected: " + staleThread);
        // Filling stack trace of this exception with the stack trace of stale thread,
        // effectively hiding inner stack trace of this wrapper.
        this.setStackTrace(staleThread.getStackTrace());
    }

}
