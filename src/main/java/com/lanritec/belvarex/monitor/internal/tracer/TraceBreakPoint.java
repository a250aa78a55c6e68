/*
 * Holds one breakpoint's class, activity and step, and builds the single key string that
 * identifies it. The static key builder is shared with the breakpoint rack, so a breakpoint that
 * is added and a later lookup produce the same key whenever they pass the same three values.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * this class simply defines a breaking point including the class and step 
 * where the breakpoint is set.
 */
public class TraceBreakPoint
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TraceBreakPoint.java,v 1.8 2006/04/26 21:10:37 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(TraceBreakPoint.class);
    
    private String className;
    private String activityName;
    private String step; // step number, -1 means entire method i.e. all steps

    public TraceBreakPoint ( String className, String activityName, String step )
    {
        this.className    = className;
        this.activityName = activityName;
        this.step         = step;
    }
    
    public String getKey()
    {
        return constructKey( className, activityName, step );
    }

    public static String constructKey ( String className, String activityName, String step )
    {
        // The buffer comes from StringBufferFactory with a size hint of 256 and is given back
        // after its text has been copied into a new String.
        StringBuffer keyBuffer = StringBufferFactory.acquire( 256 );
        keyBuffer.append( className ).append( ":" );
        keyBuffer.append( activityName ).append( ":" );
        // For ("Work", "Save", "3"), the raw key is "Work:Save:3", which is then passed through
        // StringUtils.toUpperCase. A null part is appended as the text "null".
        keyBuffer.append( step );
        String value = StringUtils.toUpperCase( null, keyBuffer.substring( 0, keyBuffer.length() ) );
        
        StringBufferFactory.release( keyBuffer );
        return value;
    }
}
