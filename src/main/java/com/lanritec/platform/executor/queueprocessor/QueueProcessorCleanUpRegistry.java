/*
 * Accepts ExecutorService instances through a single registration method.
 */
package com.lanritec.platform.executor.queueprocessor;

import java.util.concurrent.ExecutorService;

public interface QueueProcessorCleanUpRegistry
{
    void addListener(ExecutorService listener);
}
