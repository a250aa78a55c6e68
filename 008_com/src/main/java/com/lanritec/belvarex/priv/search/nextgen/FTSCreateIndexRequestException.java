package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unchecked FTSException subclass.
 */
public class FTSCreateIndexRequestException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSCreateIndexRequestException.java 104420 2014-09-11 05:17:54Z TaylorBrooks $");

    /**
     * Shares one serialVersionUID with its sibling classes.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSCreateIndexRequestException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSCreateIndexRequestException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSCreateIndexRequestException(String s, Throwable t) {
        super(s, t);
    }

}
