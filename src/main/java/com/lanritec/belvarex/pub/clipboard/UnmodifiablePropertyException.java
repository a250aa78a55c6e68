/*
 * Specialisation of ReadOnlyException whose three constructors all use the message name
 * "UnmodifiableProperty". When arguments are given, they add a tab-separated parameter string of
 * the property, the Class.method involved and an optional detail.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

public class UnmodifiablePropertyException extends ReadOnlyException {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: UnmodifiablePropertyException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    static final long serialVersionUID = 1605070119251920000L;

    public UnmodifiablePropertyException() {
        super("UnmodifiableProperty");
    }

    public UnmodifiablePropertyException(String aProperty, String aClass, String aMethod) {
        // Example: property "X", class "C" and method "set" produce the parameters X\tC.set.
        super("UnmodifiableProperty", aProperty + "\t" + aClass + "." + aMethod);
    }

    public UnmodifiablePropertyException(String aProperty, String aClass, String aMethod, String aDetail) {
        super("UnmodifiableProperty", aProperty + "\t" + aClass + "." + aMethod + "\t" + aDetail);
    }
}
