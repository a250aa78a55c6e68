package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * VirtualPropertyException is thrown when one attempts to use a feature on a virtual property that
 * it does not support.<br>
 */
public class VirtualPropertyException extends PRRuntimeException {

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: VirtualPropertyException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
     * Changing this serial version breaks deserialization of instances already written with it.
     */
    static final long serialVersionUID = 1605070119251920000L;

    public VirtualPropertyException() {
        super("VirtualPropertyException");
    }

    public VirtualPropertyException(String aMessage) {
        super(aMessage);
    }

    public VirtualPropertyException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /**
     * Takes a message name and its parameters, not a literal message; this is distinct from the
     * (String, Throwable) overload.
     */
    public VirtualPropertyException(String aMessageName, String aMessageParms) {
        super(aMessageName, aMessageParms);
    }
}
