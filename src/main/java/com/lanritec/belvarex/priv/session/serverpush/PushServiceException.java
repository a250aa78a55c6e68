package com.lanritec.belvarex.priv.session.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A checked exception, so callers of PushService.publish must handle a publish failure or declare
 * it.
 */
public class PushServiceException extends Exception {
    private static final String VERSION = ModuleVersion.register("$Id: PushServiceException.java 207693 2016-08-11 23:17:59Z JordanBell $");
    private static final LogHelper oLog = new LogHelper(PushServiceException.class);

    /**
     * A fixed serialVersionUID of -1 keeps serialized instances compatible while the class
     * changes.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Constructor for the push service exception.
     * @param aMessage Message for this exception
     */
    public PushServiceException(String aMessage) {
        super(aMessage);
    }

    /**
     * Constructor for the push service exception.
     * @param aMessage Message for this exception
     * @param aCause Exception that caused this one
     */
    public PushServiceException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /**
     * Constructor for the push service exception.
     * @param aCause Applies to this exception
     */
    public PushServiceException(Throwable aCause) {
        // With only a cause, the message comes from cause.toString(), or is null if the cause is
        // null.
        super(aCause);
    }
}
