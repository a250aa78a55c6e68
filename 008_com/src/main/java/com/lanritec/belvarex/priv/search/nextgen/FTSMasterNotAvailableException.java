package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Also offers the severity constructor, like FTSIllegalStateException.
 */
public class FTSMasterNotAvailableException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSMasterNotAvailableException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSMasterNotAvailableException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSMasterNotAvailableException(String s) {
        super(s);
    }

    /**
     * Constructor with severity and throwable string arguments.
     * @param severity severity of the error
     * @param s the message string
     */
    public FTSMasterNotAvailableException(int severity, String s) {
        // The severity goes to FTSException, and no cause is passed.
        super(severity, s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSMasterNotAvailableException(String s, Throwable t) {
        super(s, t);
    }

}
