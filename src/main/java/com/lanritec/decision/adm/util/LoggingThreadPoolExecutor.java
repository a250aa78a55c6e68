/*
 * Extends ThreadPoolExecutor only in afterExecute, which runs on the worker thread after each task
 * and logs the task's failure at error level.
 */
package com.lanritec.decision.adm.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool executor that logs the exceptions its tasks end with, which would otherwise be lost when
 * nobody reads the task's future.
 */
public class LoggingThreadPoolExecutor extends ThreadPoolExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingThreadPoolExecutor.class);

	public LoggingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// t is non-null only when the runnable itself threw, as a task run through execute() does.
		Throwable failure = t;
		// A task submitted through submit() keeps its exception in its future.
		if (failure == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
			// isDone guards get() so that it returns at once instead of blocking the worker.
			try {
				((Future<?>) r).get();
			} catch (CancellationException e) {
				// a cancelled task did not fail
			} catch (ExecutionException e) {
				failure = e.getCause();
			} catch (InterruptedException e) {
				// Restores the flag that get() cleared, so the worker thread still sees the
				// interrupt.
				Thread.currentThread().interrupt();
			}
		}
		if (failure != null) {
			LOGGER.error("Task failed", failure);
		}
	}
}
