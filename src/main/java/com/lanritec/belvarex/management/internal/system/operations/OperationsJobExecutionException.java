/*
 * Operations exception whose status is always FAIL, built either from a message or from a cause
 * whose message it reuses.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

public class OperationsJobExecutionException extends OperationsException {

    private static final long serialVersionUID = 4329681167133952690L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public OperationsJobExecutionException(String aMessage) {
        super(PegaManagementResultBase.Status.FAIL, aMessage);
    }

    public OperationsJobExecutionException(Throwable aCause) {
        // The cause's message becomes this exception's message, so a cause without a message
        // yields a null message.
        super(PegaManagementResultBase.Status.FAIL, aCause.getMessage(), aCause);
    }
}
