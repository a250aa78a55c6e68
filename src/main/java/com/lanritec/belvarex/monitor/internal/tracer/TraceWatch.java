package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * this class simply defines a property watchpoint as well as properties of
 * watchpoint behavior.  The string key identifies the watchpoint in a 
 * rack of watchpoints.
 */
public class TraceWatch
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TraceWatch.java,v 1.5 2006/04/26 21:10:36 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(TraceWatch.class);
 
    
    private String watchKey;
    /**
     * These flags are public and start false; callers set them after construction.
     */
    public    boolean watchJava;  // log change
    public    boolean watchUI;    // signal change to client UI
    public    boolean watchBreak; // break on change
    public  String  priorValue;
    public  String  currentValue;
    public  int     currentValueInt;

    private String pageName;
    private String propertyName; 

    public TraceWatch ( String watchProperty )
       throws PRException
    { 
        watchKey = watchProperty;
        // Null is rejected before indexOf, which would otherwise fail on it.
        if ( watchKey == null )
        {
            throw new PRException ( "watch key cannot be null" );
        }

        // Only the first dot splits the key, so "a.b.c" gives page "a" and property "b.c".
        int pos = watchProperty.indexOf( '.' );
        if ( pos == -1 )
        {
            throw new PRException ( "watch key not valid, must be of the form page.property" );
        }

        pageName            = watchProperty.substring ( 0, pos );
        propertyName        = watchProperty.substring ( pos + 1 );
        watchJava           = false;
        watchUI             = false;
        watchBreak          = false;
        priorValue          = "";
        currentValue  = ""; 
        currentValueInt = 0;
    }

    public String getKey() 
    { 
         return watchKey;
    }

    public String getPageName()
    {
        return pageName;
    }

    public String getProperyName() 
    { 
         return propertyName;
    }

    /**
     * Returns true only when the value differs, and shifts the old value into priorValue.
     */
    public boolean isModified( String value  )
    {
        boolean modified = false;
        // A null value counts as a change and becomes the current value, and a later call then
        // compares against that null without calling equals on it.
        if ( currentValue == null ? value != null : ! currentValue.equals( value ) )
        {
            modified = true;
            priorValue = currentValue;
            currentValue = value;
        }
        return modified;
    }
   
    public boolean isModified( int value  )
    {
        boolean modified = false;
        // The int form compares against currentValueInt, which starts at 0, so a first value of 0
        // reports no change.
        if ( currentValueInt != value )
        {
            modified = true;
            priorValue = currentValue;
            currentValueInt = value;
            currentValue = Integer.toString( currentValueInt );
        }
        return modified;
    }
}
