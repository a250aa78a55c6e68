/*
 * Operations exception that always carries FAIL status and a message, with no cause attached.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

public class OperationsSingleNodeRemoteException extends OperationsException {
    private static final long serialVersionUID = 4329681167133952690L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public OperationsSingleNodeRemoteException(String aMessage) {
        super(PegaManagementResultBase.Status.FAIL, aMessage);
    }
}
