package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Base class of the FTS exceptions; it extends PRRuntimeException, so none of them has to be
 * declared.
 */
public class FTSException extends PRRuntimeException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * Constructor with throwable string and severity.
     * @param s the message string
     * @param severity severity of the error
     */
    public FTSException(int severity, String s) {
        // A null cause is passed, so this constructor has to be used when a severity is needed.
        super(severity, s, null);
    }


}
