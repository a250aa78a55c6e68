/*
 * Makes threads named "prefix-n" as daemons at Thread.MIN_PRIORITY, each with the handler given
 * for uncaught exceptions.
 */
package com.lanritec.gcs.m3;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the memory monitor's threads "prefix-n", as daemons of low priority, with the given
 * handler of uncaught exceptions.
 */
class M3ThreadFactory implements ThreadFactory
{
  private final String prefix;
  private final Thread.UncaughtExceptionHandler handler;
  private final AtomicInteger count = new AtomicInteger();

  M3ThreadFactory(String prefix, Thread.UncaughtExceptionHandler handler)
  {
    this.prefix = prefix;
    this.handler = handler;
  }

  @Override
  public Thread newThread(Runnable task)
  {
    // incrementAndGet starts from 0, so the first thread is "prefix-1".
    Thread thread = new Thread(task, prefix + "-" + count.incrementAndGet());
    // Daemon threads do not keep the JVM from exiting.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    // An exception that escapes a task goes to this handler instead of the thread group's default.
    thread.setUncaughtExceptionHandler(handler);
    return thread;
  }
}
