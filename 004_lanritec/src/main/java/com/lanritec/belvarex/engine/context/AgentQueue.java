/*
 * Schedules and runs one agent queue's dequeue activity on a timer, and keeps its run state and
 * error state. initialize reads the queue row from a clipboard page and splits the activity into
 * class and name. It then picks either a fixed millisecond interval or an ExecutionPattern
 * recurrence. enqueue or enqueueAlways puts the task on the timer, and the timer pool calls run,
 * which hands the activity to Agent's batch queue with this object as the callback. runEnd then
 * either reschedules or passes a failure to handleProblem, which delays the queue or disables it.
 * Changes to the enabled flag go through setEnabled, which writes the flag and any fatal message
 * back to the stored queue instance.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.context.agent.ExecutionPattern;
import com.lanritec.belvarex.engine.context.agent.PRTimer;
import com.lanritec.belvarex.engine.context.agent.PRTimerTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Timer task that runs the dequeue activity of one agent queue on its
 * schedule.
 */
public class AgentQueue extends PRTimerTask
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    /**
     * Registers this class's revision id string with ModuleVersion when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: AgentQueue.java,v 1.18 2007/02/22 16:50:11 devuser Exp $");

    /**
     * Cached Class object for the logger; the conditional below loads it through classForName only
     * while it is still null.
     */
    static Class sAgentQueueClass;

    protected static final LogHelper  oLog   = new LogHelper(sAgentQueueClass==null?(sAgentQueueClass=classForName("com.lanritec.belvarex.engine.context.AgentQueue")):sAgentQueueClass);

    /**
     * Formats the timestamps used in debug logs and in the exception text kept in
     * mLastExceptionData.
     */
    protected DateTimeUtils           mDTU   = PRDateTimeUtils.getInstance();
    boolean              mDoTrace                   = false;

    /**
     * Set by initialize when the activity name starts with "System" and the activity class starts
     * with "Code-"; handleProblem restarts such queues after a delay instead of disabling them,
     * unless the run was stopped manually.
     */
    private boolean      mIsSystemQueue             = false;

    // // The next variables are set up from the Data-Agent-Queue rule and
    // are constant.
    String               mStringRep                 = null;

    /**
     * Copied from the parent ruleset entry in initialize and used in every log line and in the
     * timer id.
     */
    String               mRuleSetName               = null;

    /**
     * Decimal string of the queue index passed to initialize; updateInstanceForQueueFlag adds one
     * to it to address the stored row, so queue 0 maps to pyFutureQueues(1).
     */
    String               mQueueNumber               = null;

    String               mQueueClass                = null;

    /**
     * After initialize this always has the form "Class.Name": with pyQueueClass "X-Work" and
     * activity "Process" it becomes "X-Work.Process", and a value that already contains a dot is
     * kept as given.
     */
    String               mDequeueActivity           = null;

    String               mActivityClass             = null;

    String               mActivityName              = null;

    String               mQueueDescription          = null;

    /**
     * Built as "number activity class", for example "0 X-Work.Process X-Work"; run passes it to
     * the activity as the LockString parameter, and warnings use it to name the queue.
     */
    String               mLockString                = null;

    // // The next two may change during the life of the program, and are kept
    // in the Data-Agent-Queue instance
    boolean              mIsEnabled                 = false;

    /**
     * Milliseconds between periodic runs, taken from pyTriggerInterval through normalizeWakeup or
     * from the default interval given to initialize; it is not used when mUsePeriodic is false.
     */
    long                 mRescheduleInterval        = 0;

    /**
     * Set by run just before the activity is handed off; runEnd uses it to work out how long the
     * run took.
     */
    Date                 mLastRunStart              = null;

    /**
     * Set by runEnd and cleared by run, so a null value while the queue has been run before means
     * a run is in progress.
     */
    Date                 mLastRunFinish             = null;

    /**
     * Planned time of the next run, shown to callers through getNextRunStart; null while nothing
     * is planned, because runEnd and setEnabled clear it.
     */
    Date                 mNextRunTarget             = null;

    /**
     * Stack trace or message text from the last failure, with a timestamp prefix; a null or empty
     * value means hasError reports false.
     */
    String               mLastExceptionData         = null;

    /**
     * Set in run before the hand-off and cleared in runEnd; a timer firing while it is set is
     * skipped, so runs never overlap.
     */
    boolean              mIsRunning                 = false;                // the
                                                                              // agent
                                                                              // is
                                                                              // running
                                                                              // at
                                                                              // this
                                                                              // time.
    private final List   mOutOfMemoryList           = new Vector();

    // True for a fixed interval, false for a recurrence pattern.
    boolean              mUsePeriodic;

    /**
     * Recurrence schedule built from pyRecurrenceDetails; only used when mUsePeriodic is false.
     */
    ExecutionPattern     mExecutionPattern;

    /**
     * Owning ruleset entry; it stays null until initialize runs, and run, enqueue and restart do
     * nothing while it is null.
     */
    Agent.AgentsForRuleset    mParent              = null;

    /**
     * Locale captured once in the constructor and passed to ExecutionPattern.getInstance whenever
     * the recurrence is rebuilt.
     */
    private String       mCurrentLocale             = null; // caching the
                                                              // requestor
                                                              // locale so that
                                                              // we dont have to
                                                              // go through the
                                                              // requestor every
                                                              // single time

    public AgentQueue(PRRequestor aRequestor, PRTimer aTimer)
    {
        super(aTimer);
        // The requestor must be a PRRequestorImpl, or this cast throws ClassCastException.
        mCurrentLocale = ((PRRequestorImpl) aRequestor).getLocale();
    }

    public String toString()
    {
        // Built on the first call and cached, so later changes to the ruleset, number or activity
        // do not show up in the text.
        if (mStringRep == null)
            mStringRep = StringUtils.concat(0, mRuleSetName, " #", mQueueNumber, ": ", mDequeueActivity);
        return mStringRep;
    }

    public String getQueueClass()
    {
        return mQueueClass;
    }

    public String getActivityClass()
    {
        return mActivityClass;
    }

    public String getActivityName()
    {
        return mActivityName;
    }

    public String getRuleSetName()
    {
        return mRuleSetName;
    }

    public String getQueueNumber()
    {
        // Parsing and then formatting returns the number in plain decimal form; it throws
        // NumberFormatException if initialize has not yet set the field.
        int num = Integer.parseInt(mQueueNumber);
        return Integer.toString(num);
    }

    public String getQueueDescription()
    {
        // Produces "label (Class.Activity)", using the pyLabel of the parent queue definition.
        return new StringBuffer().append(mQueueDescription).append(" (").append(mDequeueActivity).append(")")
                .toString();
    }

    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    public String getRescheduleInterval()
    {
        // Periodic queues report text such as "Every 60000 ms"; recurring queues report the
        // pattern's own toString.
        if (mUsePeriodic)
            return new StringBuffer().append("Every ").append(Long.toString(mRescheduleInterval)).append(" ms")
                    .toString();
        else
            return mExecutionPattern.toString();
    }

    public Date getLastRunStart()
    {
        // Returns a clone so callers cannot change the stored timestamp; the two getters below do
        // the same.
        if (mLastRunStart == null)
            return null;
        else
            return (Date) mLastRunStart.clone();
    }

    public Date getLastRunFinish()
    {
        if (mLastRunFinish == null)
            return null;
        else
            return (Date) mLastRunFinish.clone();
    }

    public Date getNextRunStart()
    {
        if (mNextRunTarget == null)
            return null;
        else
            return (Date) mNextRunTarget.clone();
    }

    public String getLastExceptionData()
    {
        return mLastExceptionData;
    }

    public String getDefaultAccessGroup()
    {
        // Returns the parent's default access group trimmed, or an empty string when there is no
        // parent or no group.
        if (mParent != null && mParent.mDefaultAccessGroup != null)
            return mParent.mDefaultAccessGroup.trim();
        else
            return "";
    }

    public List getAccessGroups()
    {
        // Returns the parent's list object itself, so a caller's changes affect the parent.
        if (mParent != null)
            return mParent.mAccessGroups;
        else
            return null;
    }

    public List getOutOfMemoryList()
    {
        // Returns a shallow copy of the Vector; the OutOfMemoryData entries themselves are shared.
        return (List) ((Vector) mOutOfMemoryList).clone();
    }

    boolean hasError()
    {
        return mLastExceptionData != null && mLastExceptionData.length() > 0;
    }

    /**
     * Returns true once the queue row is loaded; it returns false only when the activity name is
     * blank, and in that case enablement and scheduling fields are left unset.
     */
    boolean initialize(Agent.AgentsForRuleset aParent, ClipboardPage aItem, int aQueueNum, long aInterval)
    {
        boolean status = false;

        mParent = aParent;
        mRuleSetName = mParent.mRuleSetName;
        mQueueNumber = Integer.toString(aQueueNum);
        mQueueClass = aItem.getString("pyQueueClass");
        mDequeueActivity = aItem.getString("pyDequeueActivity");
        mQueueDescription = mParent.mQueueDef.getString("pyLabel");

        // bWebTier comes from the timer task base class; the timer id is assigned only off the web
        // tier.
        if (!bWebTier)
        {
            setId(false, mRuleSetName, mQueueNumber);
        }

        // Splits at the first dot, so "A-B.C.D" gives class "A-B" and name "C.D".
        int idx = mDequeueActivity.indexOf('.');
        if (idx < 0)
        {
            mActivityClass = mQueueClass;
            mActivityName = mDequeueActivity;
            mDequeueActivity = new StringBuffer().append(mQueueClass).append('.').append(mDequeueActivity).toString();
        }
        else
        {
            mActivityClass = mDequeueActivity.substring(0, idx);
            mActivityName = mDequeueActivity.substring(idx + 1);
        }

        if (mActivityName.startsWith("System") && mActivityClass.startsWith("Code-"))
            mIsSystemQueue = true;

        // A value such as "X-Work." passes the dot split but leaves an empty name, and that is
        // caught here.
        if (mActivityName.length() == 0)
        {
            oLog.error(new StringBuffer().append("Agent \"").append(mRuleSetName).append(
                    "\" has an effectively blank pyDequeueActivity").toString());
        }
        else
        {
            mLockString = new StringBuffer().append(mQueueNumber).append(' ').append(mDequeueActivity).append(' ')
                    .append(mQueueClass).toString();

            // A present, non-empty pyEnable on the row overrides the parent's enabled setting;
            // otherwise the queue inherits it.
            ClipboardProperty pyEnable = aItem.getIfPresent(".pyEnable");
            if (pyEnable != null && pyEnable.getStringValue().length() != 0)
            {
                mIsEnabled = pyEnable.toBoolean();
            }
            else
            {
                mIsEnabled = aParent.isEnabled();
            }

            // Restores a fatal message saved by an earlier disable, so the queue reports its last
            // error after a reload.
            ClipboardProperty fatalMessage = aItem.getIfPresent("pyFatalMessage");
            if (fatalMessage != null)
            {
                mLastExceptionData = fatalMessage.toString();
            }

            // Periodic is the default; only a RECURRING execution type with valid recurrence
            // details switches to the pattern.
            mUsePeriodic = true;

            ClipboardProperty pyExecutionType = aItem.getIfPresent(".pyExecutionType");
            if (pyExecutionType != null && pyExecutionType.toString().equalsIgnoreCase("RECURRING"))
            {
                try
                {
                    mExecutionPattern = ExecutionPattern.getInstance(mCurrentLocale, aItem
                            .getPage(".pyRecurrenceDetails"));
                    mUsePeriodic = false;
                }
                catch (InvalidParameterException ipe)
                {
                    // An unknown recurrence type falls back to the periodic interval instead of
                    // failing initialize.
                    mUsePeriodic = true;
                    oLog.warnForced(new StringBuffer().append("Error using recurrence data for agent ").append(
                            mLockString).append("; unrecognized recurrence type: ").append(ipe.getMessage())
                            .toString());
                    oLog.warnForced(new StringBuffer().append("Using default periodic interval for ").append(mLockString)
                            .toString());
                }
            }

            if (mUsePeriodic)
            {
                ClipboardProperty pyTriggerInterval = aItem.getIfPresent(".pyTriggerInterval");
                if (pyTriggerInterval != null && pyTriggerInterval.getStringValue().length() != 0)
                {
                    // A non-empty row interval goes through Agent.normalizeWakeup; an empty or
                    // missing one uses the interval passed in.
                    mRescheduleInterval = Agent.getInstance().normalizeWakeup(pyTriggerInterval.toInteger());
                }
                else
                {
                    mRescheduleInterval = aInterval;
                }
            }

            status = true; // no errors
        }
        return status;
    }

    // //
    // // Return true if we restart, false otherwise.
    synchronized boolean restart()
    {
        // Prefix such as "MyRules #0: " for the messages below.
        String id = new StringBuffer().append(mRuleSetName).append(" #").append(mQueueNumber).append(": ").toString();
        // Restart only applies to a queue that has been initialized and is currently disabled,
        // such as one turned off by handleProblem.
        if (mIsEnabled || mParent == null)
        {
            oLog.error(new StringBuffer().append(id).append("Cannot restart queue.").toString());
            return false;
        }

        oLog.info(new StringBuffer().append(id).append("Restarting queue.").toString());

        // The error is cleared before setEnabled persists, so the stored pyFatalMessage is written
        // as empty.
        mLastExceptionData = null;
        setEnabled(true); // calls updateInstanceForQueueFlag()
        // enqueueAlways skips enqueue's zero-interval check; a delay of 0 makes a periodic queue
        // run at once, while a recurring queue waits for its next pattern time.
        enqueueAlways(0);

        return true;
    }

    // // Invoked directly from the timer execution pool.
    public synchronized void run()
    {
        if (!bWebTier && oLog.isDebugEnabled()) 
        {
           oLog.debug(new StringBuffer().append("Running ").append(getId()).append(" in ").append(Thread.currentThread().getName()).toString());
        }

        // mLabel is the base class label, for example "X-Work.Process; true @ 60000", and runEnd
        // reuses it in its logs.
        mLabel = new StringBuffer().append(mDequeueActivity).append("; ").append(mIsEnabled).append(" @ ").append(
                mRescheduleInterval).toString();

        // A timer firing after the queue was disabled or before it was initialized only logs an
        // error.
        if (mParent == null || !mIsEnabled)
        {
            oLog.error(new StringBuffer().append(mDequeueActivity).append(" not enabled!").toString());
            return;
        }

        if (mIsRunning)
        {
            if (oLog.isWarnEnabled())
                oLog.warn(new StringBuffer().append("Agent \"").append(mRuleSetName).append("\" activity \"").append(
                        mDequeueActivity).append("\" execution skipped -- prior invocation still running").toString());
            return;
        }

        // The pattern is told about this execution before it is asked for the next time.
        if (!mUsePeriodic)
            mExecutionPattern.noteExecution();

        GregorianCalendar targetRun = new GregorianCalendar();
        // Estimated next run time shown while this run is active; runEnd replaces it with the real
        // target.
        if (mUsePeriodic)
            targetRun.add(Calendar.MILLISECOND, (int) mRescheduleInterval);
        else
            targetRun.setTime(mExecutionPattern.getNextExecutionTime(Agent.getInstance().getAgentManagerRequestor()
                    .getThread("STANDARD")).getTime());
        mNextRunTarget = targetRun.getTime();

        ParameterPage paramPage = new ParameterPage();
        paramPage.putString("LockString", mLockString);
        paramPage.putString("QueueNumber", mQueueNumber);
        paramPage.putString("pyQueueClass", mQueueClass);

        mLastRunStart = new Date();
        if (mLastRunFinish != null)
        {
            // Gap between the previous finish and this start; for a finish at 10:00:00.000 and a
            // start at 10:00:30.000 this is 30000 ms.
            long duration = mLastRunStart.getTime() - mLastRunFinish.getTime();
            if (oLog.isDebugEnabled()) oLog.debug(new StringBuffer().append(mRuleSetName).append(" #").append(mQueueNumber).append(" was delayed for: ").append(duration).append("ms.").toString());            
        }

        // Clear the finished time so we can detect overlap
        mLastRunFinish = null;

        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer().append("Agent \"").append(mRuleSetName).append("\" activity \"").append(
                    mDequeueActivity).append("\" queued at ").append(mDTU.formatDateTimeStamp(mLastRunStart))
                    .toString());

        // Set before the hand-off so that a timer firing during the run takes the skip branch
        // above; the batch queue receives this object and reports back through runEnd.
        mIsRunning = true;
        // Hand the activity to the agent manager requestor; runEnd is called when it finishes.
        Agent.getInstance().queueBatchActivityForAgent(Agent.getInstance().getAgentManagerRequestor(),
                mActivityClass, mActivityName, paramPage, null, null, this, "BATCH", true);
    }

    // // Called after the agent activity has finished.
    synchronized void runEnd(Throwable aProblem, boolean aTemporaryProblem)
    {
        // Normal completion path, with manual termination false.
        runEnd(aProblem, aTemporaryProblem, false);
    }

    // // Same as above; aManualTermination marks a run that was stopped on
    // // purpose.
    synchronized void runEnd(Throwable aProblem, boolean aTemporaryProblem, boolean aManualTermination)
    {
        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer().append("runEnd(): ").append(mActivityClass).append(".").append(mActivityName)
                    .toString());

        mIsRunning = false;

        // Must be before the logging statement below.
        mLastRunFinish = new Date();
        // Cleared so that a failed run that is not rescheduled shows no next run; the branches
        // below set it again when they reschedule.
        mNextRunTarget = null;
        // How long did this agent actually run for?
        long duration = 0;
        // mLastRunFinish is always set here, but mLastRunStart is null if runEnd comes without an
        // earlier run, and the duration then stays 0.
        if (mLastRunFinish != null && mLastRunStart != null)
        {
            duration = mLastRunFinish.getTime() - mLastRunStart.getTime();
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append(mActivityClass).append(".").append(mActivityName).append(
                    " executed for: ").append(duration).append("ms.").toString());
        }

        // handleProblem does its own rescheduling or disabling, so the normal reschedule below is
        // skipped on failure.
        if (aProblem != null)
        {
            handleProblem(aProblem, aTemporaryProblem, aManualTermination);
            return; // runEnd processing is complete
        }
        else
        {
            mLastExceptionData = null; // No longer any concern about this rule.
        }

        // Periodic runs are timed from the finish, so with a 60000 ms interval and a 5000 ms run
        // the starts are about 65000 ms apart.
        if (mUsePeriodic)
        {
            if (oLog.isDebugEnabled())
                oLog.debug(new StringBuffer().append("runEnd(): ").append(mLabel).append(
                        ": scheduled to run in: ").append(mRescheduleInterval).toString());

            GregorianCalendar targetRun = new GregorianCalendar();
            targetRun.add(Calendar.MILLISECOND, (int) mRescheduleInterval);
            mNextRunTarget = (Date) targetRun.getTime().clone();
            targetRun = null;

            schedule(mRescheduleInterval);
        }
        else
        {
            Calendar timeToRun = mExecutionPattern.getNextExecutionTime(Agent.getInstance().getAgentManagerRequestor()
                    .getThread("STANDARD"));

            // A recurrence time that is now or already past cannot be scheduled; the queue is then
            // disabled and the reason kept as its error.
            long delayTime = timeToRun.getTime().getTime() - System.currentTimeMillis();
            if (delayTime <= 0)
            {
                setEnabled(false); // we aren't going to run this!
                mLastExceptionData = StringUtils.concat(0, "Exception at ",
                                                        mDTU
                                                            .getCurrentTimeStamp(),
                                                        ":\nInvalid delay time: ",
                                                        Long.toString(delayTime));
                oLog.error(new StringBuffer().append("runEnd(): ").append(mLabel).append(": Unable to reschedule agent due to computation errors. Invalid delay interval: ").append(delayTime).toString());
            }
            else
            {
                mNextRunTarget = (Date) timeToRun.getTime().clone();
                schedule(delayTime);
                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer().append("runEnd(): ").append(mLabel).append(": scheduled to run @ ").append(mDTU.formatDateTimeStamp(timeToRun.getTime())).toString());
            }
        }
    }

    // // Delay further execution of this agent above and beyond the normal
    // error delay.
    private void delayDueToProblem()
    {
        // Failure backoff: with a 30000 ms interval the queue restarts after 30000*2+120000 =
        // 180000 ms.
        if (mUsePeriodic)
        {
            // The interval could be very small, so double it and add a fixed time.
            int newInterval = (int) mRescheduleInterval * 2 + 120000;

            GregorianCalendar targetRun = new GregorianCalendar();
            targetRun.add(Calendar.MILLISECOND, newInterval);
            mNextRunTarget = (Date) targetRun.getTime().clone();

            oLog.error(StringUtils.concat(0, "Problem queue ", toString(), " will restart in ",
                    Integer.toString(newInterval), " ms"));

            schedule(newInterval);
        }
        else
        {
            // Recurring queues add no extra backoff; they just wait for the pattern's next time.
            Calendar timeToRun = mExecutionPattern.getNextExecutionTime(Agent.getInstance().getAgentManagerRequestor()
                    .getThread("STANDARD"));
            mNextRunTarget = (Date) timeToRun.getTime().clone();

            oLog.error(StringUtils.concat(0, "Problem queue ", toString(), " will restart at ",
                    PRDateTimeUtils.getInstance().formatDateTimeStamp(timeToRun.getTime())));

            schedule(timeToRun.getTime().getTime() - System.currentTimeMillis());
        }
    }

    private void handleProblem(Throwable aProblem, boolean aTemporaryProblem, boolean aIsManualTermination)
    {
        if (oLog.isWarnEnabled())
            oLog.warn(new StringBuffer().append("runEnd(): ").append(toString()).append("; problem discovered.")
                    .toString());

        // Only one level is unwrapped: the cause of a PRRuntimeError is examined, and every other
        // throwable is examined as it is.
        Throwable cause = null;
        if (aProblem instanceof PRRuntimeError)
        {
            PRRuntimeError prProblem = (PRRuntimeError)aProblem;
            
            // A PRRuntimeError might contain another throwable as the cause
            cause = prProblem.getCause();
        }

        // If the PRRuntimeError has no cause, the problem is the cause
        if (cause == null) {
            cause = aProblem;
        }

        // A plain InterruptedException keeps only its message, then gets the timestamp prefix and
        // goes through the restart-or-disable choice below.
        if (cause instanceof InterruptedException)
        {
            mLastExceptionData = cause.getMessage();
        }
        else if (cause instanceof PRInterruptedException)
        {
            // A PRInterruptedException is always treated as temporary, so the queue restarts after
            // a delay; mLastExceptionData is left as it was before the prefix is added.
            aTemporaryProblem = true;
        }
        else
        {
            // Out of memory never disables the queue: a memory snapshot is added to
            // mOutOfMemoryList, the error text is cleared, and the queue is delayed.
            if (cause instanceof OutOfMemoryError)
            {
                oLog.warnForced(StringUtils.concat(0, "Out of memory exception caught in agent queue: ", toString()));

                OutOfMemoryData oomd = new OutOfMemoryData();

                oomd.mDateTimeStamp = mDTU.getCurrentTimeStamp();
                oomd.mExceptionData = StackTrace.getStackTrace(cause);
                oomd.mFreeMemory = Runtime.getRuntime().freeMemory();
                oomd.mTotalMemory = Runtime.getRuntime().totalMemory();
                mOutOfMemoryList.add(oomd);
                mLastExceptionData = null;

                delayDueToProblem();
                return;
            }
            else
            {
                mLastExceptionData = StackTrace.getStackTrace(cause);
            }
        }

        // Adds a timestamp, giving "Exception at <time>:\n<trace>".
        mLastExceptionData = StringUtils.concat(0, "Exception at ", mDTU.getCurrentTimeStamp(), ":\n",
                                                mLastExceptionData);

        // System queues that were not stopped manually, and temporary problems, are delayed and
        // retried; every other failure disables the queue.
        if ((mIsSystemQueue && !aIsManualTermination) || aTemporaryProblem)
        {
            String msg = StringUtils.concat(0, "Agent ", toString(),
                    " encountered an execution error. Restarting after delay.");

            mLastExceptionData = StringUtils.concat(0, msg, " \n", mLastExceptionData);

            oLog.error(msg, aProblem);

            delayDueToProblem();
        }
        else
        {
            // Disabling writes pyEnable false and the fatal message to the stored instance, so the
            // queue stays off until restart.
            setEnabled(false); // Will call updateInstanceForQueueFlag()

            if (!bWebTier)
            {
                // Off the web tier, the resource adapter client registered under this task's id is
                // told to cancel.
                HashMap hm = new HashMap();
                hm.put("ClientID", getId());
                BatchUtils.callRAClient("Agent", "Cancel", hm);
            }

            String msg = StringUtils.concat(0, "Agent \"", mRuleSetName, "\" activity \"", mDequeueActivity,
                    "\" disabled due to execution errors");

            oLog.error(msg);

            // Raises an alert with the disable message in addition to the error log.
            oLog.alert("PEGA0010", msg, 0L, 0L, null, null);
        }

    }

    // // Queue the agent to execute if it has a parent, is enabled and, when
    // // periodic, has a positive interval.
    synchronized void enqueue(long aDelay)
    {
        if (mParent == null)
            return;
        if (!mIsEnabled)
            return; // If not enabled, don't queue up.

        // A periodic queue with a zero or negative interval is never put on the timer.
        if (mUsePeriodic && mRescheduleInterval <= 0)
            return; // No interval

        enqueueAlways(aDelay);
    }

    // // Periodic agents use the delay time; recurring agents compute the
    // // next run time from their execution pattern.
    synchronized void enqueueAlways(long aDelay)
    {
        GregorianCalendar targetRun = new GregorianCalendar();

        // For periodic queues the shown target is now plus the interval, while the timer uses
        // aDelay; restart passes 0, so the run starts at once even though the shown target is one
        // interval later.
        if (mUsePeriodic)
        {
            targetRun.add(Calendar.MILLISECOND, (int) mRescheduleInterval);
        }
        else
        {
            targetRun.setTime(mExecutionPattern.getNextExecutionTime(Agent.getInstance().getAgentManagerRequestor()
                    .getThread("STANDARD")).getTime());
        }
        mNextRunTarget = targetRun.getTime();

        if (!mUsePeriodic)
        {
            if (oLog.isDebugEnabled())
                oLog.debug(new StringBuffer().append("Agent \"").append(mRuleSetName).append("\" activity \"").append(
                        mDequeueActivity).append("\" initially scheduled to run @ ").append(
                        mNextRunTarget.toString()).toString());

            // Recurring queues ignore aDelay and wait until the pattern's next execution time.
            schedule(mNextRunTarget.getTime() - System.currentTimeMillis());
        }
        else
        {
            if (oLog.isDebugEnabled())
                oLog.debug(new StringBuffer().append("Agent \"").append(mRuleSetName).append("\" activity \"").append(
                        mDequeueActivity).append("\" queued for ").append(mDTU.formatDateTimeStamp(mNextRunTarget))
                        .toString());

            schedule(aDelay);
        }
    }

    /**
     * Does nothing when the flag is unchanged, so updateInstanceForQueueFlag runs only on a real
     * change; it also clears the planned next run.
     */
    private void setEnabled(boolean aIsEnabled)
    {
        // only if the setting is being changed
        if (aIsEnabled != mIsEnabled)
        {
            mIsEnabled = aIsEnabled;
            mNextRunTarget = null;
            updateInstanceForQueueFlag();
        }
    }

    /**
     * Borrows a BATCH requestor and runs on its STANDARD thread to reload the stored queue
     * instance, refresh this queue's schedule from its row, write pyEnable and pyFatalMessage, and
     * save the instance; the finally block returns the requestor and restores the caller's thread.
     */
    private void updateInstanceForQueueFlag()
    {
        // Saved so the caller's thread binding can be restored in the finally block.
        PRThread oldThread = ThreadContainer.get();
        PRRequestorImpl requestor = (PRRequestorImpl) PREnvironment.borrowRequestor("BATCH");
        try
        {
            // A missing requestor goes to the PRException handler below and is logged; nothing is
            // saved.
            if (requestor == null)
                throw new PRException("Could not create requestor");

            try
            {
                requestor.lockAcquire();
            }
            catch (InterruptedException e)
            {
                throw new PRException("Could not acquire requestor lock", e);
            }
            requestor.setShortTimeout(false);
            requestor.lockAcquire();
            requestor.updateLastAccess();
            PRThreadImpl theThread = (PRThreadImpl) requestor.getThread("STANDARD");
            requestor.setProcessingThread(theThread);

            // Takes the stored instance over the cached definition first, so changes made
            // elsewhere are not overwritten by the save.
            ClipboardPage existingPage = AgentRuleUtils.retrieveDataInstance(theThread, mParent.mQueueDef);
            if (existingPage != null)
            {
                mParent.mQueueDef.replace(existingPage);
            }
            int num = Integer.parseInt(mQueueNumber) + 1;
            ClipboardPage queueRow = mParent.mQueueDef
                    .getPage(new StringBuffer().append("pyFutureQueues(").append(num).append(")")
                            .toString());

            // The schedule is re-read from the stored row, so a restart picks up interval or
            // recurrence edits made since initialize.
            mUsePeriodic = true;

            ClipboardProperty pyExecutionType = queueRow.getIfPresent(".pyExecutionType");
            if (pyExecutionType != null && pyExecutionType.toString().equalsIgnoreCase("RECURRING"))
            {
                try
                {
                    mExecutionPattern = ExecutionPattern.getInstance(mCurrentLocale, queueRow
                            .getPage(".pyRecurrenceDetails"));
                    mUsePeriodic = false;
                }
                catch (InvalidParameterException ipe)
                {
                    // Sets the field directly instead of calling setEnabled, which would call this
                    // method again; the row below is then saved as disabled with this trace.
                    mIsEnabled = false;
                    mLastExceptionData = new StringBuffer().append("Exception at ").append(
                            mDTU.getCurrentTimeStamp()).append(":\n").append(StackTrace.getStackTrace(ipe)).toString();
                    oLog.error(new StringBuffer().append("Error terminating agent ").append(mLockString).toString(),
                            ipe);
                }
            }

            if (mUsePeriodic)
            {
                ClipboardProperty pyTriggerInterval = queueRow.getIfPresent(".pyTriggerInterval");
                if (pyTriggerInterval != null && pyTriggerInterval.getStringValue().length() > 0)
                {
                    // Unlike initialize, an empty interval here keeps the current value.
                    mRescheduleInterval = Agent.getInstance().normalizeWakeup(pyTriggerInterval.toInteger());
                }
            }

            // The fatal message is stored only for a queue that is disabled and has an error; any
            // other state clears it.
            if (mIsEnabled == false && mLastExceptionData != null)
            {
                queueRow.getProperty("pyFatalMessage").setValue(mLastExceptionData);
            }
            else
            {
                queueRow.getProperty("pyFatalMessage").setValue("");
            }
            queueRow.getProperty("pyEnable").setValue(mIsEnabled);
            AgentRuleUtils.saveDataInstance(theThread, mParent.mQueueDef);
        }
        catch (PRException e)
        {
            // Save failures are only logged; the in-memory flag and schedule changes made above
            // stay in effect.
            oLog.error(
                    "Unable to save Data-Agent-Queue instance " + mParent.mQueueDef.getString("pzInsKey"),
                    e);
        }
        catch (InterruptedException ie)
        {
            oLog.error(
                    "Unable to save Data-Agent-Queue instance " + mParent.mQueueDef.getString("pzInsKey"),
                    ie);
        }
        finally
        {
            if (requestor != null)
            {
                // Releases every lock taken on the requestor before it goes back to the pool.
                requestor.lockReleaseAll();
                PREnvironment.returnRequestor(requestor);
            }
           try
           {
                RAClientContainer.cleanup(); //remove the ra client for this main thread
            } catch (Exception e)
            {
               oLog.error("Error cleaning up RAClient in AgentQueue",e);
            }
            // Puts back the thread that was bound before this method ran, or clears the binding if
            // there was none.
            if (oldThread == null)
            {
                ThreadContainer.clear();
            }
            else
            {
                ThreadContainer.put(oldThread);
            }
        }
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String aClassName)
    {
		   // Turns a missing class into NoClassDefFoundError, so the failure surfaces while the
		   // logger field is being initialized.
		   try {
		         return Class.forName(aClassName);
		  } catch (ClassNotFoundException e) {
		         throw new NoClassDefFoundError(e.getMessage());
		  }	    				 
    }

    /**
     * One memory snapshot per out-of-memory failure, filled in by handleProblem and read through
     * getOutOfMemoryList.
     */
    public final class OutOfMemoryData
    {
        public String mDateTimeStamp;

        public String mExceptionData;

        public long   mTotalMemory;

        public long   mFreeMemory;
    }
    
}
