/*
 * Stores breakpoints in a map keyed by each breakpoint's key. When a key is added twice, the first
 * breakpoint is kept. A lookup tries the exact step first and then the whole-method step "-1".
 * Every method that touches the map is synchronized on the rack. The three-argument lookup is not
 * synchronized itself, so its two probes are separate locked calls, and the rack can change
 * between them.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.HashMap;

/**
 * this class simply defines a rack of breaking points, keyed by class,
 * activity and step.
 */
public class TracerBreakPointRack
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerBreakPointRack.java,v 1.5 2006/04/26 21:10:36 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(TraceBreakPoint.class);
    
    /**
     * Maps key strings to TraceBreakPoint objects and is read or written only under the rack's
     * lock.
     */
    private HashMap theRack;

    public TracerBreakPointRack()  
    { 
        theRack = new HashMap(); 
    }

    public synchronized void addBreakPoint( TraceBreakPoint breakPoint )
    {
        String breakKey = breakPoint.getKey();
        // A duplicate key is dropped, not replaced, and is only logged at debug level.
        if ( ! theRack.containsKey( breakKey ) )
        {
            theRack.put( breakKey, breakPoint );
        }
        else if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "break point already exists [" + breakKey + "]" );
        }
    }
    
    public synchronized void addBreakPoints( Collection<TraceBreakPoint> breakPoints )
    {
        // The lock is held across the whole loop, and the nested synchronized call re-enters it. A
        // null collection throws NullPointerException.
        for ( TraceBreakPoint breakPoint : breakPoints )
        {
            addBreakPoint( breakPoint );
        }
    }

    public synchronized TraceBreakPoint removeBreakPoint( String breakKey )
    {
        // Returns the removed breakpoint, or null when the key is absent. The key must be in the
        // form that TraceBreakPoint.constructKey produces.
        return (TraceBreakPoint) theRack.remove( breakKey );
    }

    public synchronized boolean isBreakPoint( String breakKey )
    {
        return theRack.containsKey( breakKey );
    }

    public boolean isBreakPoint( String className, String activityName, String step )
    {
        boolean isBreak = false;

        // look for exact match first
        String breakKey = TraceBreakPoint.constructKey( className, activityName, step );
        isBreak = isBreakPoint( breakKey );
        
        // if not found, now look for a step that corresponds to the entire method.
        if ( ! isBreak )
        {
            // For ("Work", "Save", "3") with no step-3 breakpoint, the key built for step "-1" is
            // checked. A whole-activity breakpoint therefore matches every step.
            breakKey = TraceBreakPoint.constructKey( className, activityName, "-1" );
            isBreak = isBreakPoint( breakKey );
        }
        return isBreak;
    }
}
