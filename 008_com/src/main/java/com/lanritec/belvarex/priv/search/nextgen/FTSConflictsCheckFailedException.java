package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unchecked, like every subclass of FTSException.
 */
public class FTSConflictsCheckFailedException extends FTSException {

    /**
     * The $Id$ text here has no revision data, unlike most of the other classes.
     */
    private static final String VERSION = ModuleVersion.register("$Id: FTSConflictsCheckFailedException.java  $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSConflictsCheckFailedException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSConflictsCheckFailedException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSConflictsCheckFailedException(String s, Throwable t) {
        super(s, t);
    }

}
