/*
 * Declares control of the queue for one external storage service at a time: starting and pausing
 * report their outcome as a boolean, and the status comes back as a string.
 */
package com.lanritec.platform.indexer.engine.facade.queue;

import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Start stop queue and fetch queue status
 */
public interface QueueProcessorManager {
    public static final String VERSION = "$Id:$";

    boolean startQueue(ExternalStorageService storageService);

    boolean pauseQueue(ExternalStorageService storageService);

    String fetchQueueStatus(ExternalStorageService storageService);

}
