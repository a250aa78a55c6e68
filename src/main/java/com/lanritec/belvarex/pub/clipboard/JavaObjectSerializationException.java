/*
 * Runtime exception for a Java object that cannot be serialized; the no-argument form uses the
 * message name JavaObjectSerializationError, and the others pass the caller's message, cause, or
 * message name with parameters straight to PRRuntimeException.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when a Java object cannot be serialized.
 */
public class JavaObjectSerializationException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: JavaObjectSerializationException.java 11546 2011-06-15 21:12:16Z devuser10@mail.example $"); //$NON-NLS-1$
    static final long serialVersionUID = 1605070119251920000L;

    public JavaObjectSerializationException()
    {
        super ( "JavaObjectSerializationError" );
    }

    public JavaObjectSerializationException( String aMessage )
    {
        super( aMessage );
    }

    public JavaObjectSerializationException( String aMessage, Throwable aCause )
    {
        super( aMessage, aCause );
    }
    
    public JavaObjectSerializationException(String aMessageName, String aMessageParms)
    {
    	// The second string is forwarded as the parameter string for the named message, not as a
    	// cause or extra text.
    	super(aMessageName, aMessageParms);
    }
}
