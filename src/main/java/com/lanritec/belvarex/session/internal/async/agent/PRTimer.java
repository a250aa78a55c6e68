package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.jsr166backport.java.util.concurrent.ThreadFactory;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.PRSessionProvider;

import java.util.HashMap;

/**
 * Implements a timing utility to allow tasks to be scheduled for future execution/
 */
public class PRTimer
{
  /**
   * Version ID
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRTimer.java 205521 2016-07-27 12:11:02Z devuser3 $"); //$NON-NLS-1$
  
  /**
   * Logger
   */
  protected static final LogHelper oLog = new LogHelper(PRTimer.class);

  /**
   * Web-tier vs e-tier?
   */
  private static boolean bWebTier = PRSessionProvider.bWebTier;
  
  /**
   * Millisecond multipliers; the singular and plural names hold the same values.
   */
  public static final long SECONDS = 1000;
  public static final long SECOND = 1000;
  public static final long MINUTES = 1000 * 60;
  public static final long MINUTE = 1000 * 60;
  public static final long HOURS = 1000 * 60  * 60;
  public static final long HOUR = 1000 * 60  * 60;
  public static final long DAYS = 1000 * 60  * 60 * 24;
  public static final long DAY = 1000 * 60  * 60 * 24;  

  /**
   * The task queue.
   */
  final PRHeap mTasksQueue;
  
  /**
   * The loop that acts on all the tasks.
   */
  private final RunLoop mRunLoop;
  
  /**
   * The Java thread that runs this task.
   */
  private Thread mThread;
  
  /**
   * The clock.
   */
  private TimerClock clock;

  protected ThreadFactory threadFactory_ = new DefaultThreadFactory();

  /**
   * The Default Thread Factory
   */
  protected static class DefaultThreadFactory implements ThreadFactory
  {
    public Thread newThread(Runnable command)
    {
      return new Thread(command);
    }
  }

  /**
   * Is this the master cluster of the system?
   */
  private final boolean mIsMaster;
  
  /**
   * Is the timer task blocking?
   */
  public final boolean mIsBlockedTask;
  
  /**
   * Constructor
   *
   * Create a Routine Timer Task capable of dropping into the web tier.
   * @param aIsMaster - is it supposed to be running only on the master 
   *                    cluster?
   */
  public PRTimer(boolean aIsMaster)
  {
    this(aIsMaster, null, null, false);
  }

  /**
   * Constructor
   * 
   * Create a Routine Timer Task capable of dropping into the web tier.
   * @param aIsMaster - is it supposed to be running only on the master cluster?
   * @param aClock - inject a custom timer clock.
   * @param aSchedulingHeap - inject a prioritized event queue
   * @param aBlockingTaskScheduled 
   */
  public PRTimer(boolean aIsMaster, TimerClock aClock, PRHeap aSchedulingHeap, boolean aBlockingTaskScheduled)
  {
    mIsMaster = aIsMaster;
    // The queue, clock and run loop exist only in the web tier. In the e-tier, scheduling is
    // handed to the resource adapter and those fields stay null.
    if (bWebTier)
    {
      mRunLoop = new RunLoop();
      clock = aClock != null ? aClock : new TimerClock();
      // An injected heap and clock let tests control ordering and time.
      mTasksQueue = aSchedulingHeap != null ? aSchedulingHeap : new PRHeap(5);
    }
    else
    {
      mRunLoop = null;
      mTasksQueue = null;
    }
    mIsBlockedTask = aBlockingTaskScheduled;      
  }

  /**
   * Schedule the supplied task for running, after the given delay.
   * Will run once only.
   * 
   * @param aTask - task to schedule
   * @param aDelay - run at aDelay ms after Now
   * @return a task ID that may be used to cancel the task, or null if it has
   *         already expired
   */
  public Object schedule(PRTimerTask aTask, long aDelay)
  {
    // A negative delay means the task has already expired, so it is not scheduled.
    if (aDelay < 0)
      return null;
    return this.schedule(aTask, aDelay, -1);
  }

  /**
   * Schedule the supplied task to run at run at aDelay ms after Now,
   * and then every aPeriod milliseconds therafter.
   * 
   * @param  aTask   - task to run
   * @param  aDelay  - run at aDelay ms after Now
   * @param  aPeriod - task runs every aPeriod ms after that
   * @return a task ID that may be used to cancel the task
   */
  public Object schedule(PRTimerTask aTask, long aDelay, long aPeriod)
  {
    // The first run time comes from the system clock, while due checks use the injected clock; a
    // custom clock must stay consistent with wall time.
    long firstTime = System.currentTimeMillis() + aDelay;
    if (bWebTier)
    {
      TaskNode task = new TaskNode(firstTime, aTask, aPeriod);
  
      // The insert is rejected when another node compares equal (same time, period, label and
      // hash).
      boolean inserted = mTasksQueue.insert(task);
      if (!inserted)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.warn("Duplicate Task Found: " + task.toString()); //$NON-NLS-1$
        }
      }
      // Wakes the queue thread so that a task earlier than the current wait is noticed.
      restart();
      return task;
    }
    else
    {
      HashMap hm = new HashMap();
      if (aPeriod > -1)
      {
        // The period and the delay are sent both in seconds (truncated) and in milliseconds.
        hm.put("ExecutionPeriod", new Long(aPeriod / 1000)); //$NON-NLS-1$
        hm.put("ExecutionPeriodInMillis", new Long(aPeriod)); //$NON-NLS-1$
      }
      hm.put("ExecutionDelay", new Long(aDelay / 1000)); //$NON-NLS-1$
      hm.put("ExecutionDelayInMillis", new Long(aDelay)); //$NON-NLS-1$
      hm.put("ClientID", aTask.getId()); //$NON-NLS-1$
      hm.put("ExecutionTimeUnitNew", Integer.valueOf(14)); //$NON-NLS-1$
      try
      {
        PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.AGENT, "Execute", hm); //$NON-NLS-1$
      }
      catch (PRException ex)
      {
        throw new PRRuntimeException(ex);
      }
      return aTask.getId();
    }
  }

  /**
   * Cancel a task previously scheduled. Only pass in a task that has been scheduled.
   * @param aTaskID - a task to cancel
   */
  public void cancel(Object aTaskID)
  {
    if (bWebTier)
    {
      // In the web tier the ID is the TaskNode itself. Cancelling only sets a flag; the node is
      // dropped when it reaches the head of the queue.
      TaskNode task = (TaskNode)aTaskID;
      task.setCancelled();
    }
    else
    {
      HashMap hm = new HashMap();
      // In the e-tier the ID must be the String produced by PRTimerTask.setId.
      hm.put("ClientID", (String)aTaskID); //$NON-NLS-1$

      try
      {
        PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.AGENT, "Cancel", hm); //$NON-NLS-1$
      }
      catch (PRException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }
  }

  /**
   * Starts the queue thread if it is not running; otherwise wakes it up so
   * that it re-examines the queue.
   */
  public synchronized void restart()
  {
    if (bWebTier == false)
    {
      throw new PRRuntimeException("Cannot run from e-tier"); //$NON-NLS-1$
    }
    // Starts a thread lazily the first time, or after shutDown has nulled it.
    if (mThread == null)
    {
      mThread =  threadFactory_.newThread(mRunLoop);
      mThread.setDaemon(true);
      mThread.setName("Agent queue Thread"); //$NON-NLS-1$
      mThread.start();
    }
    else
    {
      this.notify();
    }
  }

  /**
   * This method will shutdown the queue and destroys the thread. Only way to run
   * this thread again is by calling restart() on this object.
   */
  public synchronized void shutDown()
  {
    if (bWebTier)
    {
      mTasksQueue.clear();
      if (mThread != null)
        mThread.interrupt();
      // Nulling the thread lets a later restart() create a fresh thread.
      mThread = null;
    }
  }

  /**
   * This method will block until the back end task execution
   * thread to notify that it has the next task read for execution
   * @return  Object will return the next scheduled task
   */
  protected synchronized TaskNode nextTask()
  {
    // Runs under this monitor, so wait() releases the lock and lets schedule/restart call
    // notify().
    try
    {
      while (!Thread.interrupted())
      {
        if (mTasksQueue.size() == 0)
        {
          this.wait(); // wait for something to be scheduled
        }
        else
        {
          // The head is removed and reinserted if it is not yet due, because a TaskNode's run time
          // may change only while it is out of the sorted set.
          TaskNode task = (TaskNode)mTasksQueue.extract();
          long now = clock.now();
          long when = task.getTimeToRun();
          if (when > now)
          {
            mTasksQueue.insert(task); // reinsert it
            // The wait also ends early through notify(), so a newly scheduled earlier task is
            // picked up.
            wait(when - now);         // wait till it's time to run
          }
          else
          {
            if (!task.getCancelled())
            {
              // if we have a repeat interval, reinsert...
              if (task.mPeriod > 0)
              {
                // A repeating task is rescheduled from now, not from its planned time, so delays
                // accumulate rather than being caught up.
                task.setTimeToRun(now + task.mPeriod);
                mTasksQueue.insert(task);
              }
              return task;
            } // else just drop it
          }
        }
      }
    }
    catch (InterruptedException ex)
    {
      oLog.warn("Agent queue processing: Java thread " + Thread.currentThread().getName() + " interrupted.", ex); //$NON-NLS-1$
    }
    // Reached only on interrupt; a null return ends the RunLoop.
    return null;
  } // nextTask()
  
  /**
   * This class implements a loop in an endless loop and waits for a job to
   * be scheduled in the queueEntry queue.
   */
  private class RunLoop implements Runnable
  {
    protected RunLoop()
    {
      // visibility
    }
  
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
      try
      {
        // Exceptions from a task are logged and the loop continues, so one failing task does not
        // stop the scheduler.
        while (true)
        {
          try
          {
            TaskNode task = nextTask();
            if (task == null)
              return;
            // If exception is threw here and not cached, we will lose the
            // executor thread, which means this scheduler is dead.
            task.mCommand.run();
          }
          catch (Exception e)
          {
            oLog.debug("RunLoop.run(): Received exception while fetching/executing timer task.", e);
          }
        }
      }
      finally
      {
        oLog.infoForced("RunLoop.run(): Agent queue returned empty task; shutting down queue.");
        // Clears the queue and resets the thread when the loop exits for any reason, unless a newer
        // thread has already taken over the queue.
        synchronized (PRTimer.this)
        {
          if (mThread == Thread.currentThread())
            PRTimer.this.shutDown();
        }
      }
    }
  } // RunLoop

  /**
   * Implemented for multithreaded agent exec
   * 
   */
  static class TaskNode implements Comparable
  {
    final PRTimerTask mCommand;

    final long mPeriod;

    private long mTimeToRun;

    private boolean mCancelled = false;

    private boolean mInitialized = false;

    private TaskNode(long aTimeToRun, PRTimerTask aTask)
    {
      this(aTimeToRun, aTask, -1L);
    }

    protected TaskNode(long aTimeToRun, PRTimerTask aTask, long aPeriod)
    {
      mTimeToRun = aTimeToRun;
      mCommand = aTask;
      mPeriod = aPeriod;
      mInitialized = true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      return mCommand.toString();
    }

    synchronized void setCancelled()
    {
      mCancelled = true;
    }

    synchronized boolean getCancelled()
    {
      return mCancelled;
    }

    synchronized void setTimeToRun(long aTimeToRun)
    {
      mTimeToRun = aTimeToRun;
    }

    synchronized long getTimeToRun()
    {
      return mTimeToRun;
    }

    synchronized long getPeriod()
    {
      return mPeriod;
    }

    /**
     * Order is by time, then period, then label, then identity hash. Equal hashes give 0, which
     * makes the set treat the nodes as duplicates.
     */
    public int compareTo(Object other)
    {
      TaskNode otherTask = (TaskNode) other;

      // if timetorun, period and the key match, then the tasks are equal and no
      // need
      // to walk up to the equals method
      long ttr1 = getTimeToRun();
      long ttr2 = otherTask.getTimeToRun();
      long p1 = 0;
      long p2 = 0;
      int compare = 0;

      if (ttr1 < ttr2)
        return -1;
      else if (ttr1 > ttr2)
        return 1;
      else
      {
        p1 = getPeriod();
        p2 = otherTask.getPeriod();
        if (p1 < p2)
          return -1;
        else if (p1 > p2)
          return 1;
        else
        {
          String s1 = this.toString();
          String s2 = otherTask.toString();
          if (s1 != null && s2 != null)
          {
            compare = s1.compareTo(s2);
            if (compare != 0)
              return compare;
          }
          if (this.hashCode() == otherTask.hashCode())
            return 0;
          else
          {
            return (this.hashCode() > otherTask.hashCode()) ? 1 : -1;
          }
        }
      }
    }
  }

  /**
   * Implemented for multithreaded agent exec
   * 
   */
  public static class TimerClock
  {
    public TimerClock()
    {}

    public long now()
    {
      return System.currentTimeMillis();
    }
  } // TimerClock

}
