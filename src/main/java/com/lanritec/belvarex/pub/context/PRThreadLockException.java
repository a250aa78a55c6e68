package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Runtime exception for thread lock problems
 */

public class PRThreadLockException extends PRRuntimeException {
    private static final String VERSION = ModuleVersion.register("$Id: PRThreadLockException.java 62112 2013-07-15 09:07:58Z TaylorReed $");
    static final long serialVersionUID = 1605070119251920000L;
    /**
     * Logger for this class; no shown member uses it.
     */
    private static final LogHelper oLog = new LogHelper(PRThreadLockException.class);

    public PRThreadLockException() {
        super();
    }

    /**
     * Construct a PRThreadLockException with the cause
     * 
     * @param aCause
     *            the cause of this exception
     */
    public PRThreadLockException(Throwable aCause) {
        super(aCause);
    }

    /**
     * Construct a PRThreadLockException with the severity
     */
    public PRThreadLockException(int aSeverity) {
        super(aSeverity);
    }

    /**
     * Construct a PRThreadLockException with the specified message
     * 
     * @param aMessage
     *            The message to put in the result string
     */
    public PRThreadLockException(String aMessage) {
        // The message-only form passes false as the second argument to the superclass, so it does
        // not resolve to the two-String message-name constructor below.
        super(aMessage, false);
    }

    /**
     * Construct a PRThreadLockException with the specified message and cause
     * 
     * @param aMessage
     *            The message to put in the result string
     * @param aCause
     *            the error causing this error
     */
    public PRThreadLockException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /**
     * Message name constructor.
     * 
     * @param aMessageName
     *            the message name
     * @param aMessageParms
     *            the message parameters
     */
    public PRThreadLockException(String aMessageName, String aMessageParms) {
        // The two-String overload treats the first argument as a message name, not literal text;
        // use the (String) constructor for a plain message.
        super(aMessageName, aMessageParms);
    }

    /**
     * Full parameter list constructor.
     * 
     * @param aSeverity
     *            a severity value
     * @param aMessageName
     *            the message name
     * @param aMessageParms
     *            the message parameters
     */
    public PRThreadLockException(int aSeverity, String aMessageName, String aMessageParms) {
        super(aSeverity, aMessageName, aMessageParms);
    }
}
