/*
 * Lets a caller ask whether responses are still expected and fetch a result; either call may block
 * until interrupted.
 */
package com.lanritec.platform.remoteexecution;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

public interface ResponseBucket<R extends Serializable> {

    boolean expectingResponses() throws InterruptedException;
    R get() throws ExecutionException, InterruptedException;
}
