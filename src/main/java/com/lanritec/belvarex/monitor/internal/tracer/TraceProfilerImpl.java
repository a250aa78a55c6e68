/*
 * Times five kinds of tracer work (activities, steps, models, actions and when conditions) in
 * whole milliseconds. Each start method stores System.currentTimeMillis() in that kind's own start
 * field. The matching stop method subtracts that start from the current time and stores the
 * difference in the kind's elapsed field. Every stop also copies its difference into elapsedLast,
 * the only value read back, through getElapsedLast. A stop must follow the start of the same kind
 * on the same instance, but kinds may interleave freely, and every call logs the thread's and this
 * instance's hash codes at debug level.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * this class records the start and elapsed times of activities, steps,
 * models and when conditions, and keeps the most recent elapsed time.
 */
public class TraceProfilerImpl implements TraceProfiler
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    /**
     * Registers the version string with ModuleVersion when the class loads and keeps the value
     * register returns.
     */
    public static final String VERSION = ModuleVersion.register("$Id: TraceProfiler.java,v 1.3 2006/04/26 21:10:36 devuser1 Exp $");
    /**
     * Static, so all instances share one logger; every start, stop and get checks its debug level
     * first.
     */
    private static LogHelper oLog = new LogHelper(TraceProfilerImpl.class);
    /**
     * Each kind keeps its own start time so nested activity, step, model and when timings do not
     * overwrite each other.
     */
    private long startActivity = 0;
    private long startWhen     = 0;
    private long startModel    = 0;
    private long startStep     = 0;
    private long startAction   = 0;
            
    /**
     * Elapsed values stay -1 until the matching stop runs, so -1 means not yet measured.
     */
    private long elapsedActivity = -1;
    private long elapsedWhen     = -1;
    private long elapsedModel    = -1;
    private long elapsedStep     = -1;
    private long elapsedAction   = -1;
    private long elapsedLast     = -1;
            
    /**
     * Starts the activity timer; it pairs only with stopActivity.
     */
    public void startActivity()
    {
        if ( oLog.isDebugEnabled() )
        {
            // The guard avoids building the debug string when debug logging is off.
            oLog.debug( "act start " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // A second start before the stop overwrites the first, so only the most recent start is
        // measured.
        startActivity = System.currentTimeMillis();
    }
            
    public void stopActivity()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "act stop  " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // A stop without a prior start measures from 0 and yields the whole current time in
        // milliseconds.
        elapsedActivity = System.currentTimeMillis() - startActivity;
        // Every stop also updates elapsedLast, so it reports whichever kind finished most
        // recently.
        elapsedLast = elapsedActivity;
    }
            
    public void startStep()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "ste start " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // For example, a start recorded at 1,000 ms and a stopStep at 1,250 ms give elapsedStep
        // and elapsedLast of 250.
        startStep = System.currentTimeMillis();
    }
            
    public void stopStep()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "ste stop  " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // The step's own start is used, so an activity or model started or stopped in between does
        // not change this result.
        elapsedStep = System.currentTimeMillis() - startStep;
        elapsedLast = elapsedStep;
    }
            
    public void startModel()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "mod start " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        startModel = System.currentTimeMillis();
    }
            
    public void stopModel()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "mod stop  " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        elapsedModel = System.currentTimeMillis() - startModel;
        elapsedLast = elapsedModel;
    }

    /**
     * Action timing has its own fields, like the other four kinds, and feeds elapsedLast the same
     * way.
     */
    public void startAction()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "acn start " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        startAction = System.currentTimeMillis();
    }

    public void stopAction()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "acn stop  " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // Calling stopAction twice without a new start measures both times from the same start, so
        // the second result is the larger one.
        elapsedAction = System.currentTimeMillis() - startAction;
        elapsedLast = elapsedAction;
    }
            
    public void startWhen()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "whe start " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        startWhen = System.currentTimeMillis();
    }
            
    public void stopWhen()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "whe stop  " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        elapsedWhen = System.currentTimeMillis() - startWhen;
        elapsedLast = elapsedWhen;
    }

    /**
     * Returns -1 until some stop method has run.
     */
    public long getElapsedLast()
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "get   ela " + Thread.currentThread().hashCode() +":" + this.hashCode() );
        }
        // Reports only the kind stopped most recently; an earlier kind's result can be read here
        // only until another stop replaces it.
        return elapsedLast;
    }
}
