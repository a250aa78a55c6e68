package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exception is thrown when the index request fails due to reasons like :
 * property mode is 'R' and some other pg obj try to create an index value for the same property.
 *
 */
public class FTSIndexRequestFailedException extends FTSException {

    /**
     * The reason given above for this exception is an example, not the only case.
     */
    private static final String VERSION = ModuleVersion.register("$Id: FTSIndexRequestFailedException.java 104420 2014-09-11 05:17:54Z RileyHart $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSIndexRequestFailedException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSIndexRequestFailedException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSIndexRequestFailedException(String s, Throwable t) {
        super(s, t);
    }

}
