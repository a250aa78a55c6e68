/*
 * Runtime exception for failures in lightweight-list handling, offering only a bare form and a
 * message form.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exceptions thrown by code dealing with lightweight lists.
 * 
 * 
 */
public class LightweightPropertyException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: LightweightPropertyException.java 31 2009-06-24 13:38:04Z devuser7 $"); //$NON-NLS-1$
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Relies on the superclass no-argument constructor, so unlike the sibling exceptions no
     * default message name is set.
     */
    public LightweightPropertyException()
    {
    }

    public LightweightPropertyException( String aMessage )
    {
        super ( aMessage );
    }
}
