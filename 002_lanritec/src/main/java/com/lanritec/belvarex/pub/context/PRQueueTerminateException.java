package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A <code>PRQueueException</code> signalling that queue processing is to be terminated.
 */

public class PRQueueTerminateException extends PRQueueException
{
	/**
     * Create this class with no message
     */
    public PRQueueTerminateException()
    {
        // Carries no message, so getMessage returns null for this instance.
        super();
    }

    /**
     * Create this class with the given message in the String
     * @param aMessage A String indicating the reason for throwing this exception
     */
    public PRQueueTerminateException(String aMessage)
    {
        // The message should say why queue processing stopped, since this exception's type already
        // signals that it must stop.
        super(aMessage);
    }

    /**
     * Create this class with message given by the wrapped Throwable
     * @param aMessage The String describing the Throwable
     * @param aCause The wrapped Throwable
     */
    public PRQueueTerminateException(String aMessage, Throwable aCause)
    {
        // Keeps the underlying failure as the cause, so the original stack trace survives beside
        // the terminate signal.
        super(aMessage, aCause);
    }


    /**
     * Registered when the class is initialised.
     */
    public static final String VERSION         = ModuleVersion.register("$Id: PRQueueTerminateException.java 0 2019-10-10 14:59:54Z - $");
    /**
     * Fixed so that serialized instances stay compatible when the class is recompiled. Change it
     * only if the serialized form is meant to break.
     */
    static final long          serialVersionUID   = 1605070119251920000L;
}
