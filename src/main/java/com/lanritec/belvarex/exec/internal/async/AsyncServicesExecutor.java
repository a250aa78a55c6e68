package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesExecutor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class to handle asynchronous loads.
 *
 */
public class AsyncServicesExecutor implements IAsyncServicesExecutor
{

  /**
   * Registering the id string records this file's revision with the module version registry when
   * the class loads.
   */
  private static final String VERSION                      = ModuleVersion.register("$Id: AsyncServicesExecutor.java 99841 2014-07-31 16:59:29Z AlexMorgan $");
  private static final LogHelper oLog = new LogHelper(AsyncServicesExecutor.class);

  private ThreadPoolExecutor    mExecutorService           = null;
  private boolean               mIsInitialized;
  /**
   * Default maximum number of threads in the thread pool.
   */
  public static int DEFAULT_MAXIMUM_THREAD_POOL_SIZE = 10;
  private static final String DATA_ADMIN_SERVICE_PACKAGE   = "Data-Admin-ServicePackage";
  /**
   * Holds the raw bits of a double so the value can be swapped atomically. Zero bits read back as
   * 0.0.
   */
  public AtomicLong longestQueueWaitTime = new AtomicLong();
  /**
   * Largest executor queue size seen since the last reset.
   */
  public AtomicInteger maxLoadOnPool  = new AtomicInteger();

  // Time in seconds that idle threads above the core pool size are kept alive before they are terminated.
  public final int                    THREAD_KEEP_ALIVE_TIME = PREngineProvider.getExec().getSettings()
                                                                          .getAsInt("asyncservices/executor/threadkeepalivetime", 60);
  /**
   * The maximum number of threads in the thread pool. Can be overridden using the setting
   * asyncservices/executor/maxthreadpoolsize, otherwise the service package or default value is used.
   */
  private int MAXIMUM_THREAD_POOL_SIZE;
  /**
   * This is 20% of the maximum pool size.
   */
  private int CORE_POOL_SIZE;

  /**
   * Singleton - Holder class
   */
  private static class SingletonHolder
  {
    /**
     * Singleton instance
     */
    public static final AsyncServicesExecutor instance = new AsyncServicesExecutor();
  }

  /**
   * No public instantiation
   */
  private AsyncServicesExecutor()
  {
  }

  /**
   * Implements ThreadFactory for creating async load threads.
   *
   */
  private static class AsyncServicesThreadFactory implements ThreadFactory
  {
    /**
     * Every thread made by this factory joins this group.
     */
    final ThreadGroup     group;
    final AtomicInteger   count;
    // Prefix for the names of all the threads created using this factory.
    final String          namePrefix;

    public AsyncServicesThreadFactory(ThreadGroup group, String namePrefix)
    {
      // Numbering starts at 1, so the first thread is named "AsyncServices-1", the next
      // "AsyncServices-2".
      this.count = new AtomicInteger(1);
      this.group = group;
      this.namePrefix = namePrefix;
    }

    /**
     * Creates a new thread.
     */
    public Thread newThread(Runnable r)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(namePrefix);
      buffer.append('-');
      buffer.append(count.getAndIncrement());
      // A stack size of 0 lets the JVM choose its default.
      Thread t = new Thread(group, r, buffer.toString(), 0);
      // Non-daemon threads keep the JVM running until the pool is shut down.
      t.setDaemon(false);
      // Priority 3 is below Thread.NORM_PRIORITY (5).
      t.setPriority(3);
      return t;
    }
  }

  /**
   * Returns the singleton instance of AsyncServicesExecutor.
   */
  public static AsyncServicesExecutor getInstance()
  {
      return SingletonHolder.instance;
  }

  /**
   * Compare-and-set loop that raises the stored maximum. It retries only when another thread
   * changed the value between the read and the set. It returns false when the new value is not
   * greater; an equal value or NaN is never greater.
   */
  public boolean updateLongestQueueWaitTime(double aNewValue) {
    while(true) {
        long currentValue = longestQueueWaitTime.get();
        double cur = Double.longBitsToDouble(currentValue);
        if(aNewValue > cur) {
          if(longestQueueWaitTime.compareAndSet(currentValue, Double.doubleToRawLongBits(aNewValue)))
            return true;
        } else return false;
    }
  }

  @Override
  public void resetLongestQueueWaitTime() {
     // Stores the bits of 0.0, so any positive wait time recorded next becomes the new maximum.
     longestQueueWaitTime.set(Double.doubleToRawLongBits(0.0)) ;
  }

  @Override
  public double getLongestQueueWaitTime() {
     return Double.longBitsToDouble(longestQueueWaitTime.get());
  }

  /**
   * Same compare-and-set pattern as the wait time. An equal or smaller value leaves the maximum
   * unchanged and returns false.
   */
  public boolean updateMaxLoadOnPool(int aNewValue) {
    while (true) {
      int  prev = maxLoadOnPool.get();
      if (aNewValue <= prev) {
        return false;
      }
      if (maxLoadOnPool.compareAndSet(prev, aNewValue)) {
        return true;
      }
    }
  }


  @Override
  public void resetMaxLoadOnPool() {
     maxLoadOnPool.set(0) ;
  }

  @Override
  public int getMaxLoadOnPool() {
     return maxLoadOnPool.get();
  }

  /**
   * Initialize the asynchronous loader service.
   */
  public void initialize()
  {
    // Initialization runs once. Later calls return without changes because the flag is set at the
    // end of this block.
    if (!mIsInitialized)
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("Initializing AsyncServiceExecutor service ...");
      }
      // If the setting is absent, agents count as enabled.
      boolean agentEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true);
      // Create the executor only in the web-tier and only if the batch thread pool is not to be used
      if (PRSessionProvider.bWebTier && (!oUseEngineBatchThreadPool || !agentEnabled))
      {
        if (oUseEngineBatchThreadPool && !agentEnabled) {
          oLog.warn("Async services executor configured to use batch thread pool, but agents are disabled. Using app thread pool instead.");
        }
        PRThread thread = ThreadContainer.get();
        int maxThreadPoolSize = DEFAULT_MAXIMUM_THREAD_POOL_SIZE;
        // The service package is read only with a thread context and an active database class map.
        // Otherwise the default pool size of 10 stays.
        if (thread != null && PREngineProvider.getData().getClassMap().isClassMapInDatabaseActive())
        {
          ClassDefinition classDef = thread.getDatabase().getClassDef(
                  DATA_ADMIN_SERVICE_PACKAGE);
          /* Read data admin service package from DB to see if the declarative
           * Pool is defined in it
           */
          if (classDef != null)
          {
            // created based on standard class
            ClipboardPage packagePage = thread.createPage(DATA_ADMIN_SERVICE_PACKAGE, null);
            packagePage
                      .putString("pyServicePackage", "AsyncDeclarativePool");
            try
            {
              // open returns the stored instance in place of the page built above.
              packagePage = thread.getDatabase().open(packagePage, false);
            }
            catch (DatabaseException e)
            {
              if (oLog.isWarnEnabled())
               {
                oLog.warn("Async declarative feature is enabled but AsyncDeclarative service pool data instance "
                          + "doesn't exist. Will use default values.");
               }
              packagePage = null;
            }// catch
            if (packagePage != null)
            {
              maxThreadPoolSize = packagePage
                        .getProperty("pyPoolMaxActive").toInteger();
            }
          } // classdef != null
        }
        // This setting, when present, overrides both the service package value and the default.
        MAXIMUM_THREAD_POOL_SIZE = PREngineProvider.getExec().getSettings().getAsInt("asyncservices/executor/maxthreadpoolsize",maxThreadPoolSize);
        // Integer division: a maximum of 10 gives a core of 2, 12 gives 2, and anything below 5
        // gives 0.
        CORE_POOL_SIZE = MAXIMUM_THREAD_POOL_SIZE / 5;

        // Number of threads to start with is 20% of the maximum pool size
        // If load increases, more threads will be created up to the maximumPoolSize
        mExecutorService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_THREAD_POOL_SIZE,
                  THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                  new AsyncServicesThreadFactory(new ThreadGroup("Async services executor threads"), "AsyncServices"));
        // Reached only when this instance owns its own pool. Only then is mExecutorService
        // non-null.
        oLog.infoForced("BelvaRex Async service executor (thread pool) initialized in web-tier.");
      }
      else if (PRSessionProvider.bWebTier)
        oLog.infoForced("BelvaRex Async service executor initialized in web-tier and configured to use engine's batch thread pool.");
      else
        oLog.infoForced("BelvaRex Async service executor initialized in e-tier.");

      // Now finally make a note that the executor has been initialized.
      mIsInitialized = true;
    }
  }

  /**
   * Shuts down the service executor. Cancels the remaining loads and waits up to about a second for the threads to terminate.
   */
  @Override
  public void shutdown()
  {
    oLog.infoForced("Shutting down, declarative load threadpool");
    if (mExecutorService != null)
    {
      // shutdownNow interrupts running tasks and drops the queued ones. The wait below then gives
      // them up to one second to stop.
      mExecutorService.shutdownNow();
      try
      {
        // Wait a while for existing tasks to terminate
        @SuppressWarnings("unused")
        boolean wasTerminated = mExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ex)
      {
        // Ignore
      }
    }//if
  }//shutdown

  /**
   * Executes an asynchronous loads.
   *
   * @param aTask The task carrying the loads.
   */
  @Override
  public void execute(IBatchRequestorTask aTask)
  {
    if (PRSessionProvider.bWebTier && mExecutorService!=null)
    {
      // The work queue is unbounded, so ThreadPoolExecutor never adds threads above the core size
      // by itself. Raising the core size here is what lets the pool grow towards the maximum.
      int corePoolSize = mExecutorService.getCorePoolSize();
      int activeThreadCount = mExecutorService.getActiveCount();

      // When every core thread is busy, each submission grows the core by one until it reaches
      // MAXIMUM_THREAD_POOL_SIZE.
      if(activeThreadCount >= corePoolSize && corePoolSize < MAXIMUM_THREAD_POOL_SIZE )
      {
        // If the load on the executor increases, increment the core pool size
        mExecutorService.setCorePoolSize(corePoolSize +1);
      }else if(activeThreadCount < corePoolSize && activeThreadCount <= CORE_POOL_SIZE)
      {
          // If the load drops back, reset the core pool size to 1/5 of the maximum size.
          mExecutorService.setCorePoolSize(CORE_POOL_SIZE);
      }

      // The core size is adjusted before the task is queued, so the new thread can pick up this
      // task.
      mExecutorService.execute(aTask);
      // The queue size just after enqueueing is the load recorded as the maximum.
      updateMaxLoadOnPool(mExecutorService.getQueue().size());
    }
    else
    {
      // No own thread pool here: queue the load on the engine's batch thread pool.
      PREngineProvider.getSession().static_Agent().queueBatchAsyncLoad(aTask);
    }
  }

  /**
   * Checks if the async service is initialized.
   */
  public boolean isInitialized()
  {
    return mIsInitialized;
  }//isInitialized

}
