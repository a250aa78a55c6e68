package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unchecked FTSException subclass.
 */
public class FTSIncrementalIndexingFailedException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSIncrementalIndexingFailedException.java 119059 2015-01-06 06:36:22Z DrewCalloway $");

    /**
     * The serialVersionUID is shared with the other FTS exceptions.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSIncrementalIndexingFailedException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSIncrementalIndexingFailedException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSIncrementalIndexingFailedException(String s, Throwable t) {
        super(s, t);
    }

}
