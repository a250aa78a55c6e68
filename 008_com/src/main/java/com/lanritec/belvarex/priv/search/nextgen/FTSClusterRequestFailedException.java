package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Runtime exception, because FTSException extends PRRuntimeException.
 */
public class FTSClusterRequestFailedException extends FTSException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSClusterRequestFailedException.java 139441 2015-06-10 05:38:45Z CaseyLindqvist $");

    /**
     * The same serialVersionUID is used by every FTS exception class here.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSClusterRequestFailedException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSClusterRequestFailedException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSClusterRequestFailedException(String s, Throwable t) {
        super(s, t);
    }

}
