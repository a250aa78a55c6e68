/*
 * Checked exception, extending PRException, signalling that XML or JSON input could not be
 * adopted. The public constructors that take a class, method and reason use the message name
 * InvalidStream and build a parameter string of Class.method, a tab, then the reason. The
 * package-private constructors let code in this package supply a raw message or its own message
 * name instead.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Signals that an XML or JSON input could not be adopted.
 *
 * 
 */
public class InvalidStreamError extends PRException
{
    private static final String VERSION = ModuleVersion.register("$Id: InvalidStreamError.java 110191 2014-10-22 17:01:08Z devuser9 $"); //$NON-NLS-1$
    
    static final long serialVersionUID = 1605070119251920000L;

    public InvalidStreamError()
    {
        super( "InvalidStream" );
    }

    /**
     * E.g. ("Json", "parse", "bad brace") yields the parameter string "Json.parse\tbad brace"
     * under InvalidStream.
     */
    public InvalidStreamError( String aClass, String aMethod, String aReason )
    {
        super ( "InvalidStream", aClass + "." + aMethod + "\t" + aReason );
    }
    
    public InvalidStreamError( String aClass, String aMethod, String aReason, Throwable aCause)
    {
        super ( "InvalidStream", aClass + "." + aMethod + "\t" + aReason, aCause );
        
    }

    public InvalidStreamError( Throwable aCause )
    {
        super( aCause );
    }

    /**
     * Package-private, so only same-package code can raise this with a raw message and no
     * InvalidStream name.
     */
    InvalidStreamError( String aMessage )
    {
        super ( aMessage );
    }

    InvalidStreamError( String aMessage, Throwable aCause )
    {
        super( aMessage, aCause );
    }

    /**
     * Package-private constructor taking an alternate message name.
     */
    InvalidStreamError( String aMessageName, String aClass, String aMethod, String aReason )
    {
        // Same Class.method-tab-reason layout as the public form, but filed under the caller's
        // message name.
        super( aMessageName, aClass  + "." + aMethod + "\t" + aReason );
        
    }

    /**
     * Package-private constructor taking an alternate message name and a cause.
     */
    InvalidStreamError( String aMessageName, String aClass, String aMethod, String aReason, Throwable aCause )
    {
        super( aMessageName, aClass + "." + aMethod + "\t" + aReason, aCause );
    }
}
