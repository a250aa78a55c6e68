/*
 * Runtime exception raised when a value set on a property is rejected. The three-, four- and
 * five-string constructors all use the message name PropertyValueInvalid and build tab-separated
 * parameters, while the one- and two-string forms pass the caller's text through unchanged.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An invalid value was being set to the specified property.
 *
 * 
 */
public class InvalidValueException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: InvalidValueException.java 31 2009-06-24 13:38:04Z devuser7 $"); //$NON-NLS-1$
    static final long serialVersionUID = 1605070119251920000L;

    public InvalidValueException()
    {
        super ( "PropertyValueInvalid" );
    }

    public InvalidValueException( String aMessage )
    {
        super ( aMessage );
    }
    
    /**
     * With two strings the first is the message name itself, not a property, so
     * PropertyValueInvalid is not applied.
     */
    public InvalidValueException( String aMessage,
                                  String aMessageParms )
    {
        super ( aMessage, aMessageParms );
    }
    
    public InvalidValueException( String aProperty, String aClass, String aMethod )
    {
        super( "PropertyValueInvalid", aProperty + "\t" + aClass + "." + aMethod );
    }

    public InvalidValueException( String aProperty, String aClass, String aMethod, String aDetail )
    {
        super( "PropertyValueInvalid", aProperty + "\t" + aClass + "." + aMethod + "\t" + aDetail );
    }

    /**
     * Adds the detail after another tab and the rejected value in parentheses; e.g. ("Age",
     * "Person", "set", "not numeric", "abc") gives "Age\tPerson.set\tnot numeric (was abc)".
     */
    public InvalidValueException( String aProperty, String aClass, String aMethod, String aDetail, String aBadValue)
    {
        super( "PropertyValueInvalid", aProperty + "\t" + aClass + "." + aMethod + "\t" + aDetail + " (was " + aBadValue + ")" );
        
    }
}
