package com.lanritec.platform.message.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.internal.events.AsyncMonitorEventBus;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility that adds a passed message to an execution queue processed by a thread pool, which invokes the associated callback.
 *
 */
public class CallbackProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id: CallbackProcessor.java 207058 2016-08-05 09:36:35Z ChrisExample $");
  /**
   * Shared with subclasses. It is used by the default rejection handler, which runs on the thread
   * calling execute.
   */
  protected static final LogHelper oLog = new LogHelper(CallbackProcessor.class);
  private static final String SETTINGS_THREAD_POOL_SIZE = "messaging/callback-processor/threadpool-size";
  private static final String SETTINGS_QUEUE_CAPACITY = "messaging/callback-processor/queue-capacity";
  private static final int DEFAULT_THREAD_POOL_SIZE = 5;
  private static final int DEFAULT_QUEUE_CAPACITY = 2500;
  /**
   * The core size is the configured pool size and the maximum is twice that. Because the queue is
   * bounded, threads beyond the core count are only created once the queue is full. Idle extra
   * threads are retired after 120 seconds.
   */
  final ThreadPoolExecutor mExec;
  /**
   * One handler per source. Registering a second handler for the same source replaces the first
   * one.
   */
  final ConcurrentMap<String, MessageHandler> mCallbacks = new ConcurrentHashMap<>();

  /**
   * Create a {@link CallbackProcessor} with given settings.
   */
  public CallbackProcessor(Settings aSettings)
  {
    // A handler supplied through Settings takes precedence. Otherwise the rejected message is
    // logged and counted as MESSAGE_OVERFLOW instead of throwing RejectedExecutionException to the
    // caller of addMessage.
    RejectedExecutionHandler rejectedHandler = null;
    if (aSettings.getRejectedExecutionHandler() != null)
    {
      rejectedHandler = aSettings.getRejectedExecutionHandler();
    }
    else
    {
      rejectedHandler = (aRunnable, aExecutor) -> {
        postMonitorEvent(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.MESSAGE_OVERFLOW));
        // The cast assumes every task submitted to this executor is an ExecutionTask, which holds
        // as long as addMessage is the only submitter.
        oLog.error("Queue capacity is full. The message is rejected : %s ", new Object[] { ((ExecutionTask) aRunnable).getMessage() });
      };
    }

    // -1 is the builder's marker for "not set", and it means the engine setting or its default of
    // 5 is used. Any other value from Settings is taken as given and validated below.
    int threadPoolSize = -1;
    if (aSettings.getThreadPoolSize() != -1)
    {
      threadPoolSize = aSettings.getThreadPoolSize();
    }
    else
    {
      threadPoolSize = getThreadPoolSize();
    }

    // A zero or negative size is rejected whether it came from Settings or from the engine
    // settings. ThreadPoolExecutor would also reject zero.
    if (threadPoolSize <= 0)
    {
      throw new IllegalArgumentException("Invalid value specified for thread pool size: " + threadPoolSize);
    }

    // Same rule as the pool size. -1 falls back to the setting or its default of 2500, and any
    // other non-positive value is refused.
    int queueCapacity = -1;
    if (aSettings.getQueueCapacity() != -1)
    {
      queueCapacity = aSettings.getQueueCapacity();
    }
    else
    {
      queueCapacity = getQueueCapacity();
    }

    if (queueCapacity <= 0)
    {
      throw new IllegalArgumentException("Invalid value specified for queue capacity: " + queueCapacity);
    }

    // The threads are daemons, so they never keep the JVM alive, and all of them share the name
    // "BelvaRex-Messaging".
    mExec = new ThreadPoolExecutor(threadPoolSize, threadPoolSize * 2, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueCapacity), new ThreadFactoryBuilder().setNameFormat("BelvaRex-Messaging").setDaemon(true)
      .build(), rejectedHandler)
    {
      protected void beforeExecute(Thread t, Runnable r)
      {
        super.beforeExecute(t, r);

        // The age is the time spent waiting in the queue, in nanoseconds: from task creation up to
        // the point just before it runs on a worker thread.
        long aAge = System.nanoTime() - ((ExecutionTask) r).getCreationTime();
        AsyncMonitorEventBus.getInstace().postEvent(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.MESSAGE_LIFETIME, aAge));
      }
    };

  }

  /**
   * Queues the message to be passed to the handlers.
   */
  public <E extends Serializable> void addMessage(String aSource, E aMessage)
  {
    // The RECEIVED event is posted before execute, so a rejected message is counted both as
    // received and as overflowed.
    postMonitorEvent(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.MESSAGE_RECEIVED));
    mExec.execute(new ExecutionTask(this, aSource, aMessage));
  }

  void postMonitorEvent(PRTopicMonitorEvent aTopicMonitorEvent)
  {
    EventBus.publish(aTopicMonitorEvent);
  }

  /**
   * Register a callback
   * 
   * @param aSource aSource is a string which represents the Queue name or Topic name. The existing instances of callback associated with this source are removed.
   */
  public <E extends Serializable> void addCallback(String aSource, MessageHandler<E> aCallback)
  {
    mCallbacks.put(aSource, aCallback);
  }

  /**
   * Remove a callback
   * 
   * @return MessageHandler returns the instance of the callback removed. Null if no object was found for removal.
   */
  public MessageHandler removeCallback(String aSource)
  {
    return mCallbacks.remove(aSource);
  }

  /**
   * Shut down callback processor
   */
  public void shutdown()
  {
    // Queued tasks still run after shutdown, but this method waits at most 5 seconds. Any tasks
    // still pending after that are left running on the daemon threads.
    mExec.shutdown();
    try
    {
      mExec.awaitTermination(5, TimeUnit.SECONDS);
    }
    catch (InterruptedException ie)
    {
      // In response to this exception, make sure to restore the interrupt status.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Gets the settings value of thread pool size.
   * 
   * @return ThreadPoolSize
   */
  private int getThreadPoolSize()
  {
    return PREngineProvider.getExec().getSettings().getAsInt(CallbackProcessor.SETTINGS_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE);
  }

  /**
   * Used to get the settings value of queue capacity, which will be used for overflow check.
   * 
   * @return queue capacity
   */
  private int getQueueCapacity()
  {
    return PREngineProvider.getExec().getSettings().getAsInt(CallbackProcessor.SETTINGS_QUEUE_CAPACITY, DEFAULT_QUEUE_CAPACITY);
  }

  /**
   * Returns the current size of the execution queue.
   * 
   * @return int current queue size
   */
  public int getQueueSize()
  {
    return this.mExec.getQueue().size();
  }

  /**
   * The {@link Settings} class allows to set the {@link RejectedExecutionHandler} to be used when the Queue is full.
   */
  public static class Settings
  {
    private RejectedExecutionHandler mRejectedHandler;
    private int mThreadPoolSize;
    private int mQueueCapacity;

    /**
     * Create a {@link Settings} object from the {@link Builder}.
     */
    Settings(Builder builder)
    {
      this.mRejectedHandler = builder._mRejectedHandler;
      this.mThreadPoolSize = builder._mThreadPoolSize;
      this.mQueueCapacity = builder._mQueueCapacity;
    }

    /**
     * Gets the {@link RejectedExecutionHandler} used by the callback processor.
     */
    public RejectedExecutionHandler getRejectedExecutionHandler()
    {
      return this.mRejectedHandler;
    }

    /**
     * Returns thread pool size specified by the settings.
     * 
     * @return thread pool size
     */
    public int getThreadPoolSize()
    {
      return this.mThreadPoolSize;
    }

    /**
     * Returns queue capacity specified by the settings.
     * 
     * @return queue capacity
     */
    public int getQueueCapacity()
    {
      return this.mQueueCapacity;
    }

    /**
     * Both sizes start at -1, meaning "use engine settings". A null handler means the default
     * handler that logs and records an overflow event.
     */
    public static class Builder
    {
      RejectedExecutionHandler _mRejectedHandler;
      int _mThreadPoolSize = -1;
      int _mQueueCapacity = -1;

      /**
       * Rejected execution handler to be set for the callback processor.
       * 
       * @param aRejectedExecutionHandler - User defined rejected execution handler
       * @return {@link Builder}
       */
      public Builder rejectedExecutionHandler(RejectedExecutionHandler aRejectedExecutionHandler)
      {
        this._mRejectedHandler = aRejectedExecutionHandler;
        return this;
      }

      /**
       * Sets the thread pool size to config value, for which default is 5.
       * 
       * @param aThreadPoolSize to run topic handlers
       * @return Builder builder with thread pool size set
       */
      public Builder threadPoolSize(int aThreadPoolSize)
      {
        this._mThreadPoolSize = aThreadPoolSize;
        return this;
      }

      /**
       * Sets the queue capacity to config value, for which default is 2500.
       * 
       * @param aQueueCapacity queue capacity for the executor
       * @return Builder build with queue capacity set
       */
      public Builder queueCapacity(int aQueueCapacity)
      {
        this._mQueueCapacity = aQueueCapacity;
        return this;
      }

      /**
       * Builds the {@link Settings} from the {@link Builder} passed.
       */
      public Settings build()
      {
        return new Settings(this);
      }
    }
  }
}
