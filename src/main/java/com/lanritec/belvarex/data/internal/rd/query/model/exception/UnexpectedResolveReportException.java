package com.lanritec.belvarex.data.internal.rd.query.model.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception to indicate failure is related to programmatic error
 */
public class UnexpectedResolveReportException extends PRRuntimeException {
    /**
     * Registering the module version string is a static side effect that runs when the class is
     * first loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: UnexpectedResolveReportException.java 169634 2015-12-31 05:07:06Z jsample $");
    /**
     * Both exception classes in this package declare the same serialVersionUID value.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(String)
     * @param message the exception message
     */
    public UnexpectedResolveReportException (String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(Throwable)
     * @param cause the underlying cause of the exception
     */
    public UnexpectedResolveReportException (Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(String, Throwable)
     * @param message the exception message
     * @param cause the underlying cause of the exception
     */
    public UnexpectedResolveReportException (String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Keeps only the cause's message and passes null as the third argument, so the cause itself is
     * not chained and its stack trace is lost. A null cause throws NullPointerException here,
     * before the super call completes.
     */
    public UnexpectedResolveReportException (int severity, Throwable cause) {
        super(severity, cause.getMessage(), null);
    }
}
