package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One of the two subclasses that expose the severity constructor.
 */
public class FTSIllegalStateException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSIllegalStateException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSIllegalStateException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSIllegalStateException(String s) {
        super(s);
    }
    
    /**
     * Constructor with severity and throwable string arguments.
     * @param severity severity of the error
     * @param s the message string
     */
    public FTSIllegalStateException(int severity, String s) {
        // Hands the severity to FTSException(int, String), which passes no cause.
        super(severity, s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSIllegalStateException(String s, Throwable t) {
        super(s, t);
    }

}
