package com.lanritec.belvarex.data.internal.rd.query.model.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception to indicate failure is related to user error
 */
public class UserResolveReportException extends PRRuntimeException {

    /**
     * Registered once at class load, like the other classes in this package.
     */
    private static final String VERSION = ModuleVersion.register("$Id: UserResolveReportException.java 190898 2016-05-04 13:17:47Z jsample $");
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(String)
     * @param message the exception message
     */
    public UserResolveReportException (String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(Throwable)
     * @param cause the underlying cause of the exception
     */
    public UserResolveReportException (Throwable cause) {
        super(cause);
    }

    /**
     * The literal class name is passed as the second argument and the caller's text as the third,
     * mirroring the severity constructor of the sibling unexpected-error exception.
     */
    public UserResolveReportException (int severity, String message) {
        super(severity, "UserResolveReportException", message);
    }

    /**
     * Constructor
     * 
     * @see PRRuntimeException#PRRuntimeException(String, Throwable)
     * @param message the exception message
     * @param cause the underlying cause of the exception
     */
    public UserResolveReportException (String message, Throwable cause) {
        super(message, cause);
    }
}
