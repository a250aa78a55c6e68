/*
 * Unchecked exception that signals a request which has been tampered with. Each constructor hands
 * its arguments unchanged to the matching PRRuntimeException constructor, so how severity, message
 * names, parameter strings and causes are handled is decided entirely by that superclass.
 */
package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when a request has been tampered with.
 */
public class TamperedRequestException extends PRRuntimeException
{
	static final long serialVersionUID = 1605070117251920012L;
    
    private static final String VERSION = ModuleVersion.register("$Id: TamperedRequestException.java 31 2018-12-2 13:38:04Z devuser2 $"); //$NON-NLS-1$
    
    /**
     * No explicit super call, so the no-argument superclass constructor runs and no message or
     * severity is set here.
     */
    public TamperedRequestException()
    {
    }

    public TamperedRequestException( int aSeverity )
    {
        super( aSeverity );
    }

    public TamperedRequestException( String aMessage )
    {
        super ( aMessage );
    }
    
    public TamperedRequestException( String aMessageName, String aMessageParms )
    {
        super( aMessageName, aMessageParms );
    }
    
    /**
     * Severity, message name and parameter string are forwarded together, in that order, with
     * nothing joined or reformatted.
     */
    public TamperedRequestException( int aSeverity,
                                     String aMessageName, 
                                     String aMessageParms )
    {
        super( aSeverity, aMessageName, aMessageParms );
    }
    
    public TamperedRequestException( Throwable aCause )
    {
        super( aCause );
    }

    public TamperedRequestException( String aMessage, Throwable aCause )
    {
        super( aMessage, aCause );
    }
    
}
