/*
 * Runtime exception for a bad argument: constructors either pass the caller's message through or
 * build one under the fixed message name InvalidParameter from parameter, class, method and
 * details text.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when an invalid parameter is passed.
 */
public class InvalidParameterException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: InvalidParameterException.java 31 2009-06-24 13:38:04Z devuser7 $"); //$NON-NLS-1$
    static final long serialVersionUID = 1605070119251920000L;

    public InvalidParameterException()
    {
        super ( "InvalidParameter" );
    }

    public InvalidParameterException( String aMessage )
    {
        super ( aMessage );
    }

    /**
     * Details come first, then the parameter and Class.method, separated by tabs; e.g. ("id",
     * "Page", "get", "null") gives the parameter string "null\tid\tPage.get".
     */
    public InvalidParameterException( String aParameter, String aClass, String aMethod, String aDetails )
    {        
        super ( "InvalidParameter", aDetails + "\t" + aParameter + "\t" + aClass + "." + aMethod);
    }
    
    /**
     * Unlike the four-string form, the message name and all fields are folded into one string
     * starting with "InvalidParameter\t", which is passed with the cause as a single message.
     */
    public InvalidParameterException( String aParameter, String aClass, String aMethod, String aDetails, Throwable aCause )
    {
        super ( "InvalidParameter\t" + aDetails + "\t" + aParameter + "\t" + aClass + "." + aMethod, aCause );
    }
    
}
