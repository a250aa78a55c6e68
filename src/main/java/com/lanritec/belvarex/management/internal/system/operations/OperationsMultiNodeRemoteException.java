/*
 * Operations exception with FAIL status that also carries a multi-node result object alongside its
 * message, so a handler can still read that content after catching it.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.OperationsMultiNodeResult;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

public class OperationsMultiNodeRemoteException extends OperationsException {
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(OperationsMultiNodeRemoteException.class);

    /**
     * Stored as passed in and returned unchanged by getMultiNodeResult; a null argument stays
     * null.
     */
    private OperationsMultiNodeResult content;

    public OperationsMultiNodeRemoteException(OperationsMultiNodeResult content, String aMessage) {
        super(PegaManagementResultBase.Status.FAIL, aMessage);
        this.content = content;
    }

    public OperationsMultiNodeResult getMultiNodeResult() {
        return content;
    }
}
