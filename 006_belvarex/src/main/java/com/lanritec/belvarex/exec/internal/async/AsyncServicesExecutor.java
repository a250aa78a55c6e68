/*
 * Runs asynchronous service tasks either on a private thread pool or through the session's batch
 * agent. initialize must run before execute. In the web tier, unless the engine batch pool is
 * chosen with agents enabled, it sizes and builds the pool; otherwise the pool stays null and
 * execute falls through to queueBatchAsyncLoad. One shared instance comes from getInstance.
 * execute feeds the queue length into maxLoadOnPool, while callers update longestQueueWaitTime
 * through updateLongestQueueWaitTime.
 */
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
 * 
 * This class acts as manager for asynchronous decl page load.
 * 
 *
 */
public class AsyncServicesExecutor implements IAsyncServicesExecutor
{

  public static final String      COPYRIGHT       = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String      VERSION         = ModuleVersion.register("$Id: AsyncServicesExecutor.java 0 2019-10-10 14:58:58Z - $");

  private static final LogHelper  oLog            = new LogHelper(AsyncServicesExecutor.class);
  private ThreadPoolExecutor      mExecutorService= null;
  private boolean                 mIsInitialized;
  public static int               DEFAULT_MAXIMUM_THREAD_POOL_SIZE = 10;
  private static final String     DATA_ADMIN_SERVICE_PACKAGE = "Data-Admin-ServicePackage";
  /**
   * Holds the raw bits of a double, since there is no atomic double, and is only read and written
   * through Double.longBitsToDouble and doubleToRawLongBits; the initial 0 is the bit pattern of
   * 0.0.
   */
  public AtomicLong longestQueueWaitTime = new AtomicLong();
  public AtomicInteger maxLoadOnPool = new AtomicInteger();
  /**
   * Seconds an idle thread above the core size lives before it stops; read from settings when the
   * singleton is built, default 60.
   */
  public final int THREAD_KEEP_ALIVE_TIME = PREngineProvider.getExec().getSettings().getAsInt("asyncservices/executor/threadkeepalivetime", 60);
  /**
   * Set in initialize; the ceiling up to which execute raises the core size.
   */
  private int MAXIMUM_THREAD_POOL_SIZE;
  /**
   * Base core size, one fifth of the maximum with integer division: a maximum of 10 gives 2, and
   * any maximum below 5 gives 0.
   */
  private int CORE_POOL_SIZE;
  
  /**
   * Initialization-on-demand holder idiom
   */  
  private static class SingletonHolder {
    /** Singleton instance */
    public final static AsyncServicesExecutor instance = new AsyncServicesExecutor();
  }
  
  private AsyncServicesExecutor()
  {
  }
  
  /**
   * Makes non-daemon threads of priority 3 in one group, named prefix-1, prefix-2 and so on from a
   * per-factory counter.
   */
  private static class AsyncServicesThreadFactory implements ThreadFactory 
  {
    final ThreadGroup group;
    final AtomicInteger count = new AtomicInteger(1);
    final String namePrefix;

    /**
     * @param group - thread group for the created threads
     * @param namePrefix - prefix of the thread names
     */
    public AsyncServicesThreadFactory(ThreadGroup group, String namePrefix)
    {
      super();
      this.group = group;
      this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(namePrefix);
      buffer.append('-');
      buffer.append(count.getAndIncrement());
      Thread t = new Thread(group, runnable, buffer.toString(), 0);
      t.setDaemon(false);
      t.setPriority(3);
      
      return t;
    }  
  }

  /**
   * @return instance
   */
  public static AsyncServicesExecutor getInstance() 
  {
    // The holder class is loaded, and the instance built, on the first call; JVM class
    // initialization makes that happen once even under concurrent calls.
    return SingletonHolder.instance;
  }

  public boolean updateLongestQueueWaitTime(
      double aNewValue)
  {
    long currentLong;
    // Compare-and-set loop that retries only when another thread changed the value between the
    // read and the swap; it returns false once the stored value is not smaller, so a NaN argument,
    // for which every comparison is false, is never stored.
    do 
    {
        currentLong = longestQueueWaitTime.get();
        double cur = Double.longBitsToDouble(currentLong);
        if (!(aNewValue > cur))
            return false;
    } 
    while (!longestQueueWaitTime.compareAndSet(currentLong, Double
        .doubleToRawLongBits(aNewValue)));
    return true;
  }

  @Override
  public void resetLongestQueueWaitTime()
  {
    longestQueueWaitTime.set(Double.doubleToRawLongBits(0.0));
  }

  @Override
  public double getLongestQueueWaitTime()
  {
    return Double.longBitsToDouble(longestQueueWaitTime.get());
  }

  @Override
  public boolean updateMaxLoadOnPool(
      int aNewValue)
  {
    // Same loop on a plain int: stored 4 and new 7 stores 7 and returns true, while new 4 returns
    // false.
    int current;
    do 
    {
        current = maxLoadOnPool.get();
        if (!(aNewValue > current))
            return false;
    } 
    while (!maxLoadOnPool.compareAndSet(current, aNewValue));
    return true;
  }

  @Override
  public void resetMaxLoadOnPool()
  {
    maxLoadOnPool.set(0);
  }

  @Override
  public int getMaxLoadOnPool()
  {
    return maxLoadOnPool.get();
  }

  public void initialize()
  {
    // Repeat calls do nothing once mIsInitialized is set at the end.
    if (!mIsInitialized) 
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("Initializing AsyncServiceExecutor service ...");
      }
      
      boolean agentEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true);
      
      // Builds its own pool only in the web tier, and only when the batch pool is not chosen or
      // agents are off.
      if (PRSessionProvider.bWebTier && (!oUseEngineBatchThreadPool || !agentEnabled)) 
      {
        if (oUseEngineBatchThreadPool && !agentEnabled) {
          oLog.warn("Async services executor configured to use batch thread pool, but agents are disabled. Using app thread pool instead.");
        }
        PRThread thread = ThreadContainer.get();
        int maxThreadPoolSize = DEFAULT_MAXIMUM_THREAD_POOL_SIZE;
        // Pool size starts at DEFAULT_MAXIMUM_THREAD_POOL_SIZE and is replaced by pyPoolMaxActive
        // of the AsyncDeclarativePool service package only when a thread context exists, the class
        // map is in the database and the class is defined.
        if(thread != null && PREngineProvider.getData().getClassMap().isClassMapInDatabaseActive())
        {
          ClassDefinition classDef = thread.getDatabase().getClassDef(DATA_ADMIN_SERVICE_PACKAGE);
          if(classDef != null)
          {
            ClipboardPage packagePage = thread.createPage(DATA_ADMIN_SERVICE_PACKAGE, null);
            packagePage.putString("pyServicePackage", "AsyncDeclarativePool");
            try
            {
              packagePage = thread.getDatabase().open(packagePage, false);
            }
            catch (DatabaseException e){
                if (oLog.isWarnEnabled()) {
                      oLog.warn("Async declarative feature is enabled but AsyncDeclarative service pool data instance doesn't exist. Will use default values.");
                  }
                packagePage = null;
            }
            // When open throws, packagePage is cleared, so the default size is kept and
            // pyPoolMaxActive is not read.
            if (packagePage != null)
            {
                maxThreadPoolSize = packagePage.getProperty("pyPoolMaxActive").toInteger();
            }
          }
        }
        // The maxthreadpoolsize setting, when present, wins over both the default and the package
        // value.
        MAXIMUM_THREAD_POOL_SIZE = PREngineProvider.getExec().getSettings().getAsInt("asyncservices/executor/maxthreadpoolsize", maxThreadPoolSize);
        CORE_POOL_SIZE = (MAXIMUM_THREAD_POOL_SIZE / 5);
        
        // The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the core size
        // on its own; execute raises the core size instead.
        mExecutorService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_THREAD_POOL_SIZE,
                                                  THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                                                  new LinkedBlockingQueue<Runnable>(),
                                                  new AsyncServicesThreadFactory(new ThreadGroup("Async services executor threads"), "AsyncServices"));

        oLog.infoForced("BelvaRex Async service executor (thread pool) initialized in web-tier.");
      } 
      else if (PRSessionProvider.bWebTier)
      {
        oLog.infoForced("BelvaRex Async service executor initialized in web-tier and configured to use engine's batch thread pool.");
      }
      else 
      {
        oLog.infoForced("BelvaRex Async service executor initialized in e-tier.");
      }
          
      mIsInitialized = true;
    }    
  }
  
  public void shutdown()
  {
    oLog.infoForced("Shutting down, declarative load threadpool");
    if (mExecutorService != null)
    {
      // shutdownNow interrupts running tasks and drops queued ones, whose returned list is not
      // used; the wait is capped at one second.
      mExecutorService.shutdownNow();
      try
      {
        mExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e)
      {
        // Ignore
      }
    }
  }

  /**
   * Runs the task on the own thread pool in the web tier, otherwise queues it to the batch agent.
   * 
   * @param aTask - task to run
   */
  public void execute(IBatchRequestorTask aTask)
  {
    if(PRSessionProvider.bWebTier && mExecutorService != null)
    {
      // Grows the core size by one while every core thread is busy, up to the maximum, and drops
      // it back to CORE_POOL_SIZE once activity falls to that base. With base 2 and maximum 10, 2
      // active of core 2 raises the core to 3; later 1 active of core 3 resets it to 2.
      int corePoolSize = mExecutorService.getCorePoolSize();
      int activeThreadCount = mExecutorService.getActiveCount();
      if (activeThreadCount >= corePoolSize && corePoolSize < MAXIMUM_THREAD_POOL_SIZE)
      {
        mExecutorService.setCorePoolSize(++corePoolSize);
      }
      else if (activeThreadCount < corePoolSize && activeThreadCount <= CORE_POOL_SIZE)
      {
        mExecutorService.setCorePoolSize(CORE_POOL_SIZE);
      }
      mExecutorService.execute(aTask);
      // Records the queue length after enqueuing, kept only when it beats the stored peak.
      updateMaxLoadOnPool(mExecutorService.getQueue().size());
    }
    else
    {
      // Taken outside the web tier, or when no pool exists, including before initialize runs.
      PREngineProvider.getSession().static_Agent().queueBatchAsyncLoad(aTask);
    }
  }

  public boolean isInitialized()
  {
    return mIsInitialized;
  }
}
