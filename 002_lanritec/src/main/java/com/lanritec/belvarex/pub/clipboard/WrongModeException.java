/*
 * Exception whose constructors pass the message name "WrongMode" to PRRuntimeException, together
 * with a tab-separated parameter string in the detailed forms. That string holds the property, its
 * current mode, the calling Class.method, the expected mode and, optionally, extra details. The
 * single-string form passes the caller's own message through instead.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * WrongModeException is thrown whenever a method is called on a <b>ClipboardProperty</b> that is not 
 * valid for the mode of that <b>ClipboardProperty</b>.<br>
 */
public class WrongModeException extends PRRuntimeException {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: WrongModeException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    static final long serialVersionUID = 1605070119251920000L;

    public WrongModeException() {
        super("WrongMode");
    }

    public WrongModeException(String aMessage) {
        super(aMessage);
    }

    public WrongModeException(String aProperty, String aIsMode, String aClass, String aMethod, String aExpectingMode) {
        // Fields are joined in a fixed order, and nulls become "null" through string
        // concatenation. Example: property "A", mode "Page", class "C", method "m" and expecting
        // "String" give A\tPage\tC.m\tString.
        super("WrongMode", aProperty + "\t" + aIsMode + "\t" + aClass + "." + aMethod + "\t" + aExpectingMode);
    }

    public WrongModeException(String aProperty, String aIsMode, String aClass, String aMethod, String aExpectingMode, String aDetails) {
        // Same as the five-argument form, with the details appended as a fifth tab-separated
        // field.
        super("WrongMode", aProperty + "\t" + aIsMode + "\t" + aClass + "." + aMethod + "\t" + aExpectingMode + "\t" + aDetails);
    }

}
