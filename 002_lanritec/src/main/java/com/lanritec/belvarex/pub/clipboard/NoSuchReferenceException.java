/*
 * Runtime exception for a missing reference; both constructors pass the fixed string
 * "NoSuchReference" to PRRuntimeException, and the one-argument form adds the caller's message as
 * a second argument.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class NoSuchReferenceException
    extends PRRuntimeException
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
    public static final String VERSION
        = ModuleVersion.register("$Id: NoSuchReferenceException.java 0 2019-10-10 14:59:53Z - $");
    
    
    /**
     * Serialization identifier; changing it stops earlier serialized instances from deserializing.
     */
    static final long serialVersionUID = 1605070119251920000L;

    public NoSuchReferenceException()
    {
        super("NoSuchReference");
    }

    public NoSuchReferenceException(String aMessage)
    {
        super("NoSuchReference",aMessage);
    }

}
