package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unchecked FTSException subclass.
 */
public class FTSNotInitializedException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSNotInitializedException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSNotInitializedException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSNotInitializedException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSNotInitializedException(String s, Throwable t) {
        super(s, t);
    }

}
