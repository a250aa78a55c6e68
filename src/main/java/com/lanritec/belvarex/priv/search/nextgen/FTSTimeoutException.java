package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Has only the message-and-cause constructor, so a cause must be given.
 */
public class FTSTimeoutException extends FTSException {

    /**
     * The constant is used only so the version is registered with ModuleVersion.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructor with throwable string and exception arguments.
     * @param s the message string
     * @param t Throwable which caused this exception
     */
    public FTSTimeoutException(final String s, final Throwable t) {
        super(s, t);
    }

}
