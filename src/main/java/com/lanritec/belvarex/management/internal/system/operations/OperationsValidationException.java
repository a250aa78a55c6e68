/*
 * Operations exception whose status is chosen by the caller; downloadModuleVersionReport copies
 * that status and the message into its result when validation fails.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

public class OperationsValidationException extends OperationsException {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public OperationsValidationException(PegaManagementResultBase.Status status, String aMessage) {
        super(status, aMessage);
    }
}
