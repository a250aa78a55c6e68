package com.lanritec.dsm.dnode.impl.server.web;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.jboss.netty.channel.socket.nio.NioWorker;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;

/**
 * This is a variant of Netty's NioWorkerPool that is lazily initialized.
 * This allows it to create its threads only once the server is started.
 *
 */
public class DelayedNettyWorkerPool extends NioWorkerPool {

  /**
   * Upper bound on I/O workers: twice the core count, e.g. 16 on an 8-core host.
   */
  private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;
  private volatile boolean initialized = false;

  public DelayedNettyWorkerPool(Executor workerExecutor) {
    // Worker count is capped by the executor's maximum pool size so the pool never asks for more
    // threads than a ThreadPoolExecutor allows.
    super(workerExecutor, getMaxThreads(workerExecutor));
  }

  public DelayedNettyWorkerPool(Executor workerExecutor, int workerCount) {
    super(workerExecutor, workerCount);
  }

  /**
   * Skipping the parent's eager init means no worker threads start at construction.
   */
  @Override
  protected void init() {
    // Override initializer, so it does nothing
  }

  @Override
  public NioWorker nextWorker() {
    // Workers are created on first use, which happens once the server accepts a channel.
    ensureInitialized();
    return super.nextWorker();
  }

  @Override
  public void shutdown() {
    // Shutting down before any worker was created would touch workers that do not exist.
    if (initialized) {
      super.shutdown();
    }
  }

  private void ensureInitialized() {
    if (!initialized) {
      // Double-checked locking; the volatile flag makes the completed init visible to other
      // threads.
      synchronized (this) {
        if (!initialized) {
          super.init();
          initialized = true;
        }
      }
    }
  }

  private static int getMaxThreads(Executor executor) {
    if (executor instanceof ThreadPoolExecutor) {
      int maxThreads = ((ThreadPoolExecutor) executor).getMaximumPoolSize();
      return Math.min(maxThreads, DEFAULT_IO_THREADS);
    }

    return DEFAULT_IO_THREADS;
  }

}
