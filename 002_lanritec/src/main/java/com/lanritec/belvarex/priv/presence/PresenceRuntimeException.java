/*
 * Unchecked exception for the presence package that can be built from a message, a cause, or both,
 * each handed unchanged to the matching RuntimeException constructor.
 */
package com.lanritec.belvarex.priv.presence;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PresenceRuntimeException extends
        java.lang.RuntimeException {

	private static final long serialVersionUID = 3603659002611131295L;
	public static final String COPYRIGHT = "Copyright (c) 2013 Example Software Corp.";
    /**
     * VERSION holds whatever ModuleVersion.register returns for this id string; the call runs
     * once, when the class is first initialised.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PresenceRuntimeException.java 0 2019-10-10 14:59:48Z - $");
    
    public PresenceRuntimeException(String message) {
        super(message);
    }
    
    public PresenceRuntimeException(Throwable thrwble)
    {
        super(thrwble);
    }
    
    public PresenceRuntimeException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
