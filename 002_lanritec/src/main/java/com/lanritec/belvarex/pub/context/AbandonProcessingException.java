/*
 * Exception with no state or behaviour of its own. Each of its seven constructors forwards its
 * arguments unchanged to the matching PRRuntimeException constructor, so handlers can tell it
 * apart only by its type.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * AbandonProcessingException is an exception that is generated when the processing of the current
 * transaction is to be abandoned.<br>
 * 
 */
public class AbandonProcessingException extends PRRuntimeException {
    /**
     * Fixed serialization id; changing it stops instances serialized with the current value from
     * being read back.
     */
    static final long serialVersionUID = 1605070119251920000L;

    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: AbandonProcessingException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    public AbandonProcessingException() {
        super();
    }

    public AbandonProcessingException(Throwable aCause) {
        super(aCause);
    }

    /**
     * Severity-only form; the meaning of the severity value is defined by the superclass.
     */
    public AbandonProcessingException(int aSeverity) {
        super(aSeverity);
    }

    public AbandonProcessingException(String aMessage) {
        super(aMessage);
    }

    public AbandonProcessingException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public AbandonProcessingException(String aMessageName, String aMessageParms) {
        super(aMessageName, aMessageParms);
    }

    /**
     * Combines a severity with a message name and its parameter string, all forwarded as given.
     */
    public AbandonProcessingException(int aSeverity, String aMessageName, String aMessageParms) {
        super(aSeverity, aMessageName, aMessageParms);
    }
}
