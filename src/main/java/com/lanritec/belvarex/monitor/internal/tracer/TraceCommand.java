package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class holds a command passed to or from the trace engine: a command
 * number and up to three command parms.
 */
public class TraceCommand 
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TraceCommand.java,v 1.6 2006/04/26 21:10:36 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(TraceCommand.class);
 
    public static final int COMMAND_NOOP         = 0;
    public static final int COMMAND_CONTINUE     = 1;
    public static final int COMMAND_SET_PROPERTY = 2;
    public static final int COMMAND_GET_PAGE     = 3;


    /**
     * One of the COMMAND_ constants; the no-argument constructor leaves it at COMMAND_NOOP.
     */
    private int    command;
    private String parm1          = null; // null is o.k.
    private String parm2          = null; // null is o.k. 
    private String parm3          = null; // null is o.k.

    /**
     * Stays null unless a sender sets it, so a receiver must check for null before replying on it.
     */
    private TracerCommandQueue replyToQueue = null; // to enable a reply to the command

    public TraceCommand()   
    {
        this.command = COMMAND_NOOP;
    }

    public TraceCommand ( int command )
    {
        this.command = command;
    }

    public int getCommand() 
    { 
        return command; 
    }

    public String getParm1() 
    { 
        return parm1; 
    }

    /**
     * Parms are plain strings whose meaning depends on the command number; any of them may be left
     * null.
     */
    public void setParm1( String value ) 
    { 
        parm1 = value; 
    }

    public String getParm2() 
    { 
        return parm2; 
    }

    public void setParm2( String value ) 
    { 
        parm2 = value; 
    }


    public String getParm3() 
    { 
        return parm3; 
    }

    public void setParm3( String value ) 
    { 
        parm3 = value; 
    }

    public void setReplyToQueue( TracerCommandQueue value )
    {
        replyToQueue = value;
    }

    public TracerCommandQueue getReplyToQueue()
    {
        return replyToQueue;
    }
}
