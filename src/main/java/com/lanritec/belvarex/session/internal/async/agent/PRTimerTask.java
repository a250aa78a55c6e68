package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProvider;

/**
 * A class to represent a single task for scheduling in the task queue.
 */
public abstract class PRTimerTask implements Runnable
{
  /**
   * Version ID
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRTimerTask.java 128930 2015-03-23 05:38:11Z devuser3 $"); //$NON-NLS-1$
  
  /**
   * Logger
   */
  private static final LogHelper oLog = new LogHelper(PRTimerTask.class);
  
  /**
   * Web-tier vs e-tier?
   * 
   */
  protected static boolean bWebTier = PRSessionProvider.bWebTier;
  
  /**
   * Null when the task was built without a timer; the schedule and cancel helpers then do nothing.
   */
  private PRTimer mTimer;

  /**
   * Return a descriptive label. Should be a single short token.
   * 
   */
  public String toString()
  {
    // The label takes part in TaskNode ordering, so tasks with the same time and period are sorted
    // by label.
    return StringUtils.concat(0, mLabel, "\n");
  }

  /**
   * ID returned by the timer to uniquely identify this task
   */
  private Object mTaskID;

  /**
   * A label to identify this task for diagnostic traces
   */
  protected String mLabel;

  /**
   * Create a TimerTask
   */
  public PRTimerTask()
  {
    // do no initialization here
  }

  /**
   * The constructor.
   * 
   * @param aTimer -
   *          timer used to schedule tasks on
   */
  public PRTimerTask(PRTimer aTimer)
  {
    mTimer = aTimer;
    mTaskID = null;
  }

  /**
   * Return the task id that identifies this task
   * 
   * @return Object - unique ID
   */
  public Object getId()
  {
    return mTaskID;
  }

  /**
   * Sets the task id from the given values, joined with tabs.
   * 
   * @param aIsMaster -
   *          non primary tasks use a simple token
   * @param aRuleSetName -
   *          Name of ruleset getting upgraded
   * @param aQueueNumber -
   *          Queue number to process
   * @param aInitTime -
   *          Timestamp for the event
   * @param aNodeId -
   *          The node id that initiated the request
   * 
   * @exception PRRuntimeException -
   *              if called in the web tier
   */
  public void setId(boolean aIsMaster, String aRuleSetName, String aQueueNumber, long aInitTime, String aNodeId)
  {
    // The tab-joined string ID is used only by the e-tier resource-adapter path.
    if (bWebTier)
    {
      throw new PRRuntimeException("Cannot call in web-tier!"); //$NON-NLS-1$
    }
    StringBuilder sb = StringBuilderFactory.acquire(256);
    sb.append(Boolean.toString(aIsMaster));
    sb.append('\t');
    sb.append(aRuleSetName);
    sb.append('\t');
    sb.append(aQueueNumber);
    sb.append('\t');
    sb.append(aInitTime);
    sb.append('\t');
    sb.append(aNodeId);
    mTaskID = StringBuilderFactory.exchangeForString(sb);
    if (oLog.isDebugEnabled())
      oLog.debug("setId: " + mTaskID); //$NON-NLS-1$
  }

  /**
   * Convenience method. If this task was not initialized with a timer, this
   * method does nothing. In the e-tier returns a unique token.
   * 
   * @param aDelay
   *            delay, in ms, till first run
   * @param aPeriod
   *            period, in ms, after initial delay to run at
   */
  public Object schedule(long aDelay, long aPeriod)
  {
    if (mTimer == null)
      return null;
    mTaskID = mTimer.schedule(this, aDelay, aPeriod);
    return mTaskID;
  }

  /**
   * Convenience method. If this task was not initialized with a timer, or the
   * delay is negative, this method does nothing. In the e-tier returns a unique
   * token.
   * 
   * @param aDelay
   *            delay, in ms, till first run
   */
  public Object schedule(long aDelay)
  {
    if (aDelay < 0)
      return null;
    if (mTimer == null)
      return null;

    if (oLog.isDebugEnabled())
      oLog.debug("schedule() : " + mLabel + " @ " + aDelay); //$NON-NLS-1$

    mTaskID = mTimer.schedule(this, aDelay);
    return mTaskID;
  }

  /**
   * Convenience method, checks for nulls on mTimer. Cancels this task with
   * the timer if it has been scheduled.
   */
  public void cancel()
  {
    if (mTimer == null)
      return;
    if (mTaskID == null)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("This timer was never scheduled"); //$NON-NLS-1$
      return;
    }
    mTimer.cancel(mTaskID);
  }

  /**
   * Convenience method, checks for nulls on mTimer. Cancel
   * the task, if one is scheduled, and shutdown the timer. Only passes through
   * in the web tier.
   */
  public void shutdown()
  {
    // Cancelling comes first because it needs mTimer and mTaskID before they are nulled.
    cancel();
    if (bWebTier && mTimer != null)
      mTimer.shutDown();
    mTimer = null;
    mTaskID = null;
  }

  /**
   * Runs the task
   */
  public abstract void run();
  // no pre- or postprocessing

}
