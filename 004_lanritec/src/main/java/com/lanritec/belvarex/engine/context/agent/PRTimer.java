/*
 * Runs agent tasks after a delay and optionally on a fixed period, in one of two modes chosen by
 * the static web-tier flag. On the web tier, schedule wraps each task in a TaskNode, puts it into
 * a heap ordered by due time and calls restart, which starts a single daemon RunLoop thread or
 * wakes it. RunLoop repeatedly takes the next due task from nextTask and runs it; schedule,
 * restart, shutDown and nextTask share this timer's monitor, and nextTask waits on it. Off the web
 * tier, each call is passed to a remote client as delay and period in whole seconds. The handle
 * that schedule returns (a TaskNode, or the task id) is what cancel expects back.
 */
package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.oswego.concurrent.ThreadFactoryUser;
import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.util.PRHeap;

import java.util.HashMap;

public class PRTimer extends ThreadFactoryUser
{
  // Constants
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PRTimer.java,v 1.9 2006/10/02 18:02:00 devuser1 Exp $");

  // Static Variables
  protected static final LogHelper oLog = new LogHelper(PRTimer.prTimerClass == null ? (PRTimer.prTimerClass = PRTimer.loadClass(
      "com.lanritec.belvarex.engine.context.agent.PRTimer")) : PRTimer.prTimerClass);
  /**
   * Copied once when the class initializes, so every timer in the process uses the same mode.
   */
  private static boolean bWebTier = BatchUtils.bWebTier;

  // Normal Variables
  final PRHeap mTasksQueue = bWebTier ? new PRHeap(5) : null;
  /**
   * Null off the web tier, where no local thread is ever started.
   */
  private final RunLoop mRunLoop;
  /**
   * Null while no worker runs; read and written only inside synchronized restart and shutDown.
   */
  private Thread mThread;
  private final boolean mIsMaster;

  // Methods

  static Class prTimerClass;

  public PRTimer(boolean aIsMaster)
  {
    mIsMaster = aIsMaster;
    if (bWebTier)
      mRunLoop = new RunLoop();
    else
      mRunLoop = null;
  }

  /**
   * Perform a TimerTask after a specific delay.
   * 
   * @param aTask
   * @param aDelay in milliseconds
   */
  public Object schedule(PRTimerTask aTask, long aDelay)
  {
    // A negative delay schedules nothing and returns null instead of a handle.
    if (aDelay < 0)
      return null;
    // A period of -1 marks a one-shot task: nextTask requeues only periods above 0, and the remote
    // path leaves ExecutionPeriod out.
    return schedule(aTask, aDelay, -1);
  }

  /**
   * Perform a TimerTask, scheduled with a time delay from now and periodically after that.
   * 
   * @param aTask
   * @param aDelay in milliseconds
   */
  public Object schedule(PRTimerTask aTask, long aDelay, long aPeriod)
  {
    // An absolute wall-clock due time, e.g. now 10_000 plus delay 2_500 gives 12_500.
    long firstTime = System.currentTimeMillis() + aDelay;
    if (bWebTier)
    {
      TaskNode task = new TaskNode(firstTime, aTask, aPeriod);
      if (task == null)
        throw new PRRuntimeError("Task not created: " + task.toString());
      // If the heap refuses the node, the call fails with an error and the task never runs.
      if (!mTasksQueue.insert(task))
        throw new PRRuntimeError("Task not added: " + task.toString());
      // Wakes a nextTask that is waiting, so it re-reads the heap head in case this task is due
      // before the one it was waiting for.
      restart();
      return task;
    }
    else
    {
      HashMap hm = new HashMap();
      // Integer division truncates milliseconds to seconds, e.g. 2_500 becomes 2 and 999 becomes
      // 0.
      if (aPeriod > -1)
        hm.put("ExecutionPeriod", new Long(aPeriod / 1000));
      hm.put("ExecutionDelay", new Long(aDelay / 1000));
      hm.put("ClientID", aTask.getId());
      BatchUtils.callRAClient("Agent", "Execute", hm);
      return aTask.getId();
    }
  }

  /**
   * Cancels or terminates a scheduled execution
   */
  public void cancel(Object taskID)
  {
    // On the web tier this only sets a flag; the node stays in the heap until it is due, and then
    // nextTask drops it.
    if (bWebTier)
    {
      ((TaskNode)taskID).setCancelled();
    }
    else
    {
      HashMap hm = new HashMap();
      hm.put("ClientID", (String)taskID);
      BatchUtils.callRAClient("Agent", "Cancel", hm);
    }
  }

  /**
   * (Re)start the thread executing the tasks
   */
  public synchronized void restart()
  {
    // Only the web tier has a heap and a run loop to start.
    if (!bWebTier)
      throw new PRRuntimeException("Cannot run from e-tier");
    if (mThread == null)
    {
      // Daemon, so a waiting worker does not keep the JVM alive.
      mThread = threadFactory_.newThread(mRunLoop);
      mThread.setDaemon(true);
      mThread.setName("Agent queue Thread");
      mThread.start();
    }
    else
      this.notify();
  }

  /**
   * Stop the TimerTask thread
   */
  public synchronized void shutDown()
  {
    if (bWebTier)
    {
      // Drops all pending tasks, and the interrupt ends the worker's wait; clearing mThread lets a
      // later restart create a fresh thread.
      mTasksQueue.clear();
      if (mThread != null)
        mThread.interrupt();
      mThread = null;
    }
  }

  /**
   * Holds the monitor except while waiting, so schedule and restart can enter to add tasks and
   * notify; returns null once the thread is interrupted.
   */
  protected synchronized TaskNode nextTask()
  {
    TaskNode task;
    try
    {
      while (!Thread.interrupted())
      {
        if (mTasksQueue.size() == 0)
        {
          // Waits with no timeout until restart notifies after an insert.
          this.wait();
        }
        else
        {
          // The head is the earliest due task; if it is not due yet, it goes back and the thread
          // waits only the gap, e.g. due 12_500 at now 12_000 waits 500 ms, then the loop checks
          // again.
          task = (TaskNode)mTasksQueue.extract();
          long now = System.currentTimeMillis();
          long when = task.getTimeToRun();
          if (when > now)
          {
            mTasksQueue.insert(task);
            this.wait(when - now);
          }
          else
          {
            // A cancelled node is extracted and not reinserted, so it leaves the heap for good.
            if (!task.getCancelled())
            {
              if (task.mPeriod > 0)
              {
                // The next run counts from the time of the poll, not from the old due time, so
                // lateness carries forward: due 12_500, polled at 12_700, period 1_000 gives
                // 13_700.
                task.setTimeToRun(now + task.mPeriod);
                mTasksQueue.insert(task);
              }
              // The task is run by RunLoop after this method returns, so a long task does not hold
              // the monitor.
              return task;
            }
          }
        }
      }
      return null;
    }
    catch (InterruptedException ex)
    {
      // The interrupt from shutDown lands here; null makes RunLoop stop.
      oLog.warn("Agent queue processing: Java thread " + Thread.currentThread().getName() + " interrupted.", ex);
      return null;
    }
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
 catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // inner classes
  private static class TaskNode implements Comparable
  {
    final PRTimerTask mCommand;
    final long mPeriod;
    private long mTimeToRun;
    /**
     * Written by the caller's thread in cancel and read by the worker, so its accessors are
     * synchronized.
     */
    private boolean mCancelled = false;
    private boolean mInitialized = false;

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

    synchronized void setTimeToRun(long w)
    {
      mTimeToRun = w;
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
     * The earliest due time comes first, which makes extract return the next task to run; equal
     * due times are ordered by period, and nodes with different hash codes never compare as equal.
     */
    public int compareTo(Object other)
    {
      TaskNode otherTask = (TaskNode)other;
      long ttr1 = getTimeToRun();
      long ttr2 = otherTask.getTimeToRun();
      if (ttr1 < ttr2)
        return -1;
      if (ttr1 > ttr2)
        return 1;
      long p1 = getPeriod();
      long p2 = otherTask.getPeriod();
      if (p1 < p2)
        return -1;
      if (p1 > p2)
        return 1;
      String s1 = toString();
      String s2 = toString();
      int compare = 0;
      if (s1 != null && s2 != null)
      {
        compare = s1.compareTo(s2);
        if (compare != 0)
          return compare;
      }
      if (this.hashCode() == otherTask.hashCode())
        return 0;
      return this.hashCode() > otherTask.hashCode() ? 1 : -1;
    }

    protected TaskNode(long w, PRTimerTask c, long p)
    {
      mTimeToRun = w;
      mCommand = c;
      mPeriod = p;
      mInitialized = true;
    }

    private TaskNode(long w, PRTimerTask c)
    {
      this(w, c, -1);
    }
  }

  private class RunLoop implements Runnable
  {
    protected RunLoop()
    {
    }

    /**
     * The finally block also runs when a task throws, so one failing task stops the loop and
     * shutDown discards every pending task.
     */
    public void run()
    {
      TaskNode task;
      try
      {
        while (true)
        {
          task = nextTask();
          if (task == null)
            break;
          task.mCommand.run();
        }
      }
      finally
      {
        oLog.warn("RunLoop.run(): Agent queue returned empty task; shutting down queue.");
        shutDown();
      }
    }
  }
}
