/*
 * Exception for failed presence queries, extending PRRuntimeException; each of its four
 * constructors only forwards its arguments to a superclass constructor.
 */
package com.lanritec.belvarex.priv.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Class InvalidPresenceQueryException represents exceptions that arise
 * while trying to perform a presence query.
 */
public class InvalidPresenceQueryException extends PRRuntimeException {
	public static final String COPYRIGHT = "Copyright (c) 2013 Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: InvalidPresenceQueryException.java 0 2019-10-10 14:59:47Z - $");
	static final long serialVersionUID = 1605070119251920000L;

    public InvalidPresenceQueryException(String message)
    {
        super(message);
    }

    public InvalidPresenceQueryException(Throwable thrwble)
    {
        super(thrwble);
    }

    /**
     * The severity form inserts the fixed string "InvalidQueryException" as the second superclass
     * argument, so every instance built this way passes that same text between the severity and
     * the message.
     */
    public InvalidPresenceQueryException(int severity, String message)
    {
        super(severity, "InvalidQueryException", message);
    }

    public InvalidPresenceQueryException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
