package com.lanritec.platform.remoteexecution;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task represents the work that needs to be accomplished on a remote node. Implementations of this Class must make all
 * the necessary {@code Serializable} entities available on the remote nodes.
 *
 * @param <P> the input parameter
 * @param <R> the response of the work
 */
public interface Task<P extends Serializable, R extends Serializable> extends Callable<R>, Serializable {
    /**
     * A task is identified on a remote machine by the class name
     *
     * @return String representation of the class name
     */
    String getClassName();

    /**
     * Return the serializable parameters required by the Task that the task will work on.
     * 
     * @return an Serializable object for the task
     */
    P getJobData();

    /**
     * Controls the behavior of the communication between nodes.
     *
     * @return whether the task requires acknowledgement; true by default.
     */
    default boolean requiresAcknowledgement() {
        // Tasks ask for an acknowledgement unless they override this.
        return true;
    }
}
