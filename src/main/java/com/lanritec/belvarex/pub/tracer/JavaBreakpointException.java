package com.lanritec.belvarex.pub.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class allows a breakpoint to be set in Java code that will stop execution
 * in an easy to debug place: {@link #invoke()} throws and immediately catches a
 * preconstructed instance.
 */
public class JavaBreakpointException extends Exception
{
    private static final long serialVersionUID = -7390323409375707828L;
    
    /**
     * Copyright infrmation
     */
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
    
    /**
     * Version information (CVS RCS Strings)
     */
    public static final String VERSION = ModuleVersion.register("$Id: JavaBreakpointException.java,v 1.2 2006/04/26 21:06:22 bjones Exp $");
    
    /**
     * Common logger 
     */
    private static final LogHelper oLog = new LogHelper(JavaBreakpointException.class);
    
    /**
     * Singleton instance, preconstructed so that invoke() creates no new exception.
     */
    private static final JavaBreakpointException gInstance = new JavaBreakpointException("default breakpoin");
    
    /**
     * Constructs the default java breakpoint exception.
     */
    public JavaBreakpointException()
    {
    }

    /**
     * Constructs a java breakpoint exception with a message.
     * @param aMessage
     */
    public JavaBreakpointException(String aMessage)
    {
        // Used by the singleton with a fixed message.
        super(aMessage);
    }

    /**
     * Constructs a java breakpoint exception with a cause.
     * @param aCause
     */
    public JavaBreakpointException(Throwable aCause)
    {
        super(aCause);
    }
    
    /**
     * Constructs a java breakpoint exception with a message and cause.
     * @param aMessage
     * @param aCause
     */
    public JavaBreakpointException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    /**
     * Throws and catches the singleton exception instance.
     */
    public static final void invoke()
    {
        try
        {
            // Put a debugger breakpoint here to stop wherever invoke() is called. The same
            // preconstructed instance is thrown each time, so no exception object is allocated per
            // call. Its stack trace is the one captured when the class was initialized.
            throw gInstance;
        }
        catch (JavaBreakpointException aNoBlob)
        {
            // Exception not logged anywhere.
        }
    }
}
