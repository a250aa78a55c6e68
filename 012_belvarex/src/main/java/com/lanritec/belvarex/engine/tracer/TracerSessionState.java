/*
 * Tracks one tracer session's run state at an activity level as a bit set: running, disabled, or
 * suspended at a breakpoint, a watch or a timed wait. Suspending records a start time and a time
 * limit, and isWaitExpired compares the elapsed time against that limit. Clearing a suspension
 * restores the running bit and resets the timer fields to their "no wait" values. The limit is
 * capped by MAX_WAIT_AT_BREAK, which is read once from settings when the class loads.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class TracerSessionState implements Cloneable
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerSessionState.java,v 1.11 2006/04/26 21:10:37 userb Exp $");

    /**
     * Logs under the TracerSession class, which loadClass loads once and caches in
     * tracerSessionClass.
     */
    private static final LogHelper oLog = new LogHelper(TracerSessionState.tracerSessionClass == null ? (TracerSessionState.tracerSessionClass = loadClass("com.lanritec.belvarex.engine.tracer.TracerSession")) : TracerSessionState.tracerSessionClass);

    // TracerSession States
    static final int STATE_DISABLED = 1;
    // tracer on
    static final int STATE_RUNNING = 1 << 1;
    // tracer stopped at breakpoint
    static final int STATE_SUSPEND_BREAK = 1 << 2;
    // tracer stopped at watch
    static final int STATE_SUSPEND_WATCH = 1 << 3;
    // tracer thread wait
    static final int  STATE_SUSPEND_WAIT = 1 << 4;

    static final long MAX_WAIT_AT_BREAK;
    static final int DEFAULT_MAX_WAIT_AT_BREAK = 60*60*1000;

    static      {
        final int maxWaitDefault = DEFAULT_MAX_WAIT_AT_BREAK;
        // The setting is in seconds, so 60 becomes 60000 ms. Zero or a negative value falls back
        // to DEFAULT_MAX_WAIT_AT_BREAK, which is already in milliseconds (one hour).
        int maxWait = Settings.getAsInt("initialization/tracermaxwait", maxWaitDefault);
        if (maxWait > 0)
            maxWait *= 1000;                    // convert from seconds to milliseconds
        if (maxWait <= 0)
            maxWait = maxWaitDefault;
        MAX_WAIT_AT_BREAK = maxWait;
    }

    private int state;
    /**
     * Long.MAX_VALUE marks that no wait is in progress, and isWaitExpired treats that as already
     * expired.
     */
    private long waitStart    = Long.MAX_VALUE ;
    private long duration     = DEFAULT_MAX_WAIT_AT_BREAK ;

    // activity level this state belongs to
    private int activityNumber;

    /**
     * Create a new tracer state indicating that tracer is running (not disabled or paused) at a particular activity-level.
     */
    public TracerSessionState(int activityNumber)
    {
        this.activityNumber = activityNumber;
        state = STATE_RUNNING;
    }

    // condensed version of the check for break-state
    public String breakText()
    {
        String r;
        // A breakpoint takes precedence when both the break and watch bits are set.
        if (isSuspendedBreak())
            r = "Breakpoint";
        else if (isSuspendedWatch())
            r = " WatchChange";
        else
            r = "";
        return r;
    }

    public Object clone()
    {
        try
        {
            // This succeeds because the class is Cloneable, and all fields are primitives, so the
            // copy shares nothing with the original.
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return null;
        }
    }

    public int getActivityNumber()
    {
        return activityNumber;
    }

    public void setActivityNumber(int value)
    {
        activityNumber = value;
    }

    public boolean isSuspended()
    {
        // True when any suspend bit is set, since each lies above STATE_RUNNING. A wait suspension
        // keeps the running bit, so RUNNING|WAIT = 18 still counts as suspended.
        return state > STATE_RUNNING;
    }

    public boolean isDisabled()
    {
        return state == STATE_DISABLED;
    }

    public boolean isSuspendedBreak()
    {
        return ((state & STATE_SUSPEND_BREAK) == STATE_SUSPEND_BREAK);
    }

    public boolean isSuspendedWatch()
    {
        return ((state & STATE_SUSPEND_WATCH) == STATE_SUSPEND_WATCH);
    }

    public boolean isSuspendedWait()
    {
        return ((state & STATE_SUSPEND_WAIT) == STATE_SUSPEND_WAIT);
    }

    public boolean isWaitExpired(){
        // Example: after setSuspendedWait(5000) at time 1000, a check at 7000 gives waited 6000 >
        // 5000 and returns true. A non-positive elapsed time, as from a clock set back, never
        // counts as expired.
        if(waitStart == Long.MAX_VALUE)
            return true;

        long waited = System.currentTimeMillis() - waitStart;

        if(waited > 0 && waited > duration)
            return true;

        return false;
    }

    public void clearSuspended()
    {
        state =
            state
                & ~STATE_SUSPEND_BREAK
                & ~STATE_SUSPEND_WATCH
                & ~STATE_SUSPEND_WAIT;

        setRunning();

    }

    public void clearSuspendedBreak()
    {
        state &= ~STATE_SUSPEND_BREAK;
        // Running is restored only once no other suspend bit remains, so a pending watch keeps the
        // session suspended.
        if (!isSuspended())
            setRunning();
    }

    public void clearSuspendedWatch()
    {
        state &= ~STATE_SUSPEND_WATCH;
        if (!isSuspended())
            setRunning();
    }

    public void clearDisabled()
    {
        state = STATE_RUNNING;
    }

    public void setSuspendedBreak()
    {
        state |= STATE_SUSPEND_BREAK;
        waitStart    = System.currentTimeMillis() ;
        duration          = MAX_WAIT_AT_BREAK ;
        // Unlike a wait suspension, break and watch suspensions drop the running bit.
        clearRunning();
    }

    public void setSuspendedWatch()
    {
        state |= STATE_SUSPEND_WATCH;
        waitStart    = System.currentTimeMillis() ;
        duration          = MAX_WAIT_AT_BREAK ;
        clearRunning();
    }

    public void clearSuspendedWait()
    {
        // This does not set the running bit, and afterwards isWaitExpired reports true.
        waitStart                   = Long.MAX_VALUE;
        duration                    = Long.MAX_VALUE;
        state &= ~STATE_SUSPEND_WAIT;
    }

    public void setSuspendedWait(long duration)
    {
        this.waitStart = System.currentTimeMillis();
        // The requested duration is capped, so a call with Long.MAX_VALUE waits at most
        // MAX_WAIT_AT_BREAK.
        this.duration  = Math.min(duration, MAX_WAIT_AT_BREAK) ;

        state |= STATE_SUSPEND_WAIT;
    }

    public void setDisabled()
    {
        // Replaces the whole bit set, which drops any suspend bits but leaves the timer fields as
        // they were.
        state = STATE_DISABLED;
    }

    private void clearRunning(){
        state &= ~STATE_RUNNING;
    }

    private void setRunning(){
        state |= STATE_RUNNING;
        waitStart   = Long.MAX_VALUE;
        duration    = Long.MAX_VALUE;
    }

    static Class tracerSessionClass;
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
};
