/*
 * Base exception for system operations that carries a management result status along with its
 * message, so a handler can copy both into a result object. Subclasses either fix the status or
 * let callers pass it.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.PRException;

public class OperationsException extends PRException {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(OperationsException.class);
    /**
     * Set only by the constructors and read through getStatus.
     */
    private PegaManagementResultBase.Status status;

    public OperationsException(PegaManagementResultBase.Status status, String aMessage) {
        super(aMessage);
        this.status = status;
        // Only this constructor logs at debug level; the one taking a cause does not.
        oLog.debug("EXCEPTION OCCURED: Status: %s, Message:%s ", status, aMessage);
    }

    public OperationsException(PegaManagementResultBase.Status status, String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        this.status = status;
    }

    public PegaManagementResultBase.Status getStatus() {
        return status;
    }
}
