package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * 
 * Exception to be used when Presence Query is not valid.
 *
 */
public class InvalidPresenceQueryException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: UserResolveReportException.java 190898 2016-05-04 13:17:47Z JaneDoe $");
    /**
     * Fixed serial id keeps serialized instances compatible across builds of this class.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Instantiates a new presence exception with the specified message string.
     *
     *  @param sMessage   String containing exception message, or key to message if specific handling is needed.
     */
    public InvalidPresenceQueryException(String sMessage)
    {
        super(sMessage);
    }


    /**
     * Instantiates a new presence exception with the specified originating exception.
     *
     *  @param e  Old Exception
     */
    public InvalidPresenceQueryException(Throwable e)
    {
        super(e);
    }

    /** Constructor, creates a runtime exception with the specified severity.
     *
     * @param    iSeverity    Severity of the exception
     * @param    sErrorMsg    User defined error text
     */
    public InvalidPresenceQueryException(int iSeverity, String sErrorMsg)
    {
        // The code string "InvalidQueryException" is passed to the parent along with the severity,
        // unlike the other constructors.
        super(iSeverity, "InvalidQueryException", sErrorMsg);
    }
    /**
     * Keeps both a readable message and the originating cause.
     */
    public InvalidPresenceQueryException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }

}
