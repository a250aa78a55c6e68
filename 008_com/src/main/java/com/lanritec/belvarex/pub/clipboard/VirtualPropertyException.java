/*
 * Reports errors in virtual property handling. Each constructor forwards its arguments unchanged
 * to the parent, and the no-argument form supplies "VirtualPropertyException" as the message.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception indicating any error within Virtual Property functionality
 */
public class VirtualPropertyException extends PRRuntimeException
{

    private static final String VERSION = ModuleVersion.register("$Id: VirtualPropertyException.java 11546 2011-06-15 21:12:16Z devuser2@vendor.example $");

    static final long serialVersionUID = 1605070119251920000L;

    public VirtualPropertyException()
    {
        super("VirtualPropertyException");
    }

    public VirtualPropertyException(String aMessage)
    {
        super(aMessage);
    }

    public VirtualPropertyException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    /**
     * Unlike the single-String constructor, the first argument here is a message name and the
     * second its parameters, not literal text.
     */
    public VirtualPropertyException (String aMessageName, String aMessageParms)
    {
       super(aMessageName, aMessageParms);
    }
}
