/*
 * Defines an unchecked exception for the presence package whose four constructors forward their
 * message and cause unchanged to RuntimeException.
 */
package com.lanritec.belvarex.priv.presence;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PresenceRuntimeException extends RuntimeException
{

    /**
     * Fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 3603659002611131295L;

    private static final String VERSION = ModuleVersion.register("$Id: PresenceRuntimeException.java 190898 2016-05-04 13:17:47Z DevUserA $");

    /**
     * Creates a new PresenceRuntimeException.
     */
    public PresenceRuntimeException()
    {
        super();
    }

    /**
     * Creates a new PresenceRuntimeException.
     */
    public PresenceRuntimeException(String message)
    {
        super(message);
    }

    /**
     * Creates a new PresenceRuntimeException.
     */
    public PresenceRuntimeException(Throwable cause)
    {
        // RuntimeException takes its message from cause.toString() when the cause is not null.
        super(cause);
    }

    /**
     * Creates a new PresenceRuntimeException.
     */
    public PresenceRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
