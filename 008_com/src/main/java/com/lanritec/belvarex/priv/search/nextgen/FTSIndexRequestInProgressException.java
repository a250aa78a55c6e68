package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exception is thrown when any request like add, remove, indexExists, refresh, flush etc.
 * other than explicit index creation is being made on the index that is undergoing
 * index creation.
 *
 */
public class FTSIndexRequestInProgressException extends FTSException {

    /**
     * The class comment lists add, remove, indexExists, refresh and flush; only explicit index
     * creation is excluded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: FTSIndexRequestInProgressException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSIndexRequestInProgressException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSIndexRequestInProgressException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSIndexRequestInProgressException(String s, Throwable t) {
        super(s, t);
    }

}
