/*
 * Runtime error for a report reference that cannot be used. It carries the fixed key
 * "InvalidReferenceException" and details that join the reference and the reason with a tab.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class InvalidReferenceException extends PRRuntimeException {

    private static final String VERSION = ModuleVersion.register("$Id: InvalidReferenceException.java 169634 2015-12-31 05:07:06Z jdoe $");
    static final long serialVersionUID = 1605070119251920000L;

    public InvalidReferenceException() {
        super ("InvalidReferenceException");
    }

    public InvalidReferenceException(String reference, String reason) {
        super ("InvalidReferenceException", reference+"\t"+reason);
    }

    /**
     * Only this form passes an explicit severity to PRRuntimeException; the cause form keeps the
     * underlying exception for callers.
     */
    public InvalidReferenceException(int severity, String reference, String reason) {
        super (severity, "InvalidReferenceException", reference+"\t"+reason);
    }
    
    public InvalidReferenceException(String reference, String reason, Throwable cause) {
        super ("InvalidReferenceException", reference+"\t"+reason, cause);
    }
    
}
