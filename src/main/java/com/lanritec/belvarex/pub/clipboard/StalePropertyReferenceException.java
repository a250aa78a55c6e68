/*
 * Exception with a single no-argument constructor that always passes the same fixed message to
 * PRRuntimeException, so every instance carries identical text and no property or page details.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * StalePropertyReferenceException is thrown when attempting to reference a property in a deleted
 * page.<br>
 * 
 */
public class StalePropertyReferenceException extends PRRuntimeException {

    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: StalePropertyReferenceException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    static final long serialVersionUID = 1605070119251920000L;

    public StalePropertyReferenceException() {
        super("Attempted to reference a property in a deleted page.");
    }
}
