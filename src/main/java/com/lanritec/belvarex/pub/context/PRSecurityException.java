package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * This class provides the security exception information for the calling thread.
 * 
 */

public class PRSecurityException extends PRRuntimeError
{

    /**
     * Create this exception instance with no message
     */
    public PRSecurityException()
    {
        // Carries no message, so getMessage returns null for this instance.
        super();
    }

    /**
     * Create this exception with the given message in the String
     * @param aMessage The String containing the message explaining the exception
     */
    public PRSecurityException(String aMessage)
    {
        // Stores the message only. Whether it is shown to the client depends on
        // setDisplayErrorMessage.
        super(aMessage);
    }

    /**
     * Create this exception with message given by the wrapped Throwable
     * @param aMessage  The String describing the Throwable
     * @param aCause    The wrapped Throwable
     */
    public PRSecurityException(String aMessage, Throwable aCause)
    {
        // Keeps the underlying failure as the cause, preserving its stack trace.
        super(aMessage, aCause);
    }

    /**
     * @param aIsDisplayErrorMessage the displayErrorMessage to set
     */
    public void setDisplayErrorMessage(boolean aIsDisplayErrorMessage)
    {
        // The field defaults to false, so the message reaches the client only after this is called
        // with true.
        shouldDisplayErrorMessage = aIsDisplayErrorMessage;
    }

    /**
     * @return the displayErrorMessage
     */
    public boolean isDisplayErrorMessage()
    {
        // Returns false unless setDisplayErrorMessage(true) was called.
        return (shouldDisplayErrorMessage);
    }
    

    /**
     * Held as a constant so it is present in the compiled class.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * Registered when the class is initialised.
     */
    public static final String VERSION         = ModuleVersion.register("$Id: PRSecurityException.java 0 2019-10-10 14:59:54Z - $");
    /**
     * Fixed so that serialized instances stay compatible when the class is recompiled.
     */
    static final long          serialVersionUID   = 1605070119251920000L;
    
    /* Flag to display error message to client, false by default */
    private boolean shouldDisplayErrorMessage;
}
