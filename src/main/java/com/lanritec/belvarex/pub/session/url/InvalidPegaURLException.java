package com.lanritec.belvarex.pub.session.url;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown by the Builder if the URL contains invalid values such as: pzURLVersion is not supported
 * Thrown by the Parser if the URL is not valid
 */
public class InvalidPegaURLException extends RuntimeException {
    
    /**
     * Unchecked, so builder and parser callers are not forced to catch it.
     */
    private static final long serialVersionUID = 1L;

    public static final String VERSION = ModuleVersion.register("$Id:$");

    public InvalidPegaURLException(String message) {
        super(message);
    }
    
    /**
     * Wraps an underlying failure while keeping it as the cause.
     */
    public InvalidPegaURLException(Throwable source) {
        super(source);
    }
}
