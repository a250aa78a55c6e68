package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Subclass of FTSSearchRequestFailedException, so catch blocks for that type also catch parse
 * errors.
 */
public class FTSSearchQueryParseException extends FTSSearchRequestFailedException {

    private static final String VERSION = ModuleVersion.register("$Id: FTSSearchQueryParseException.java 116447 2014-12-12 06:38:08Z CaseyLindqvist $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Default Constructor.
     */
    public FTSSearchQueryParseException() {
        super();
    }

    /**
     * Constructor with throwable string arguments.
     * @param s the message string
     */
    public FTSSearchQueryParseException(String s) {
        super(s);
    }

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSSearchQueryParseException(String s, Throwable t) {
        super(s, t);
    }
}
