/*
 * Checked exception raised when an ILELBridge cannot be built from an AST unit. Both constructors
 * take a message, and one also takes a cause.
 */
package com.lanritec.platform.codegeneration.pipeline;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LegacyAdapterCreationException extends Exception {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    public LegacyAdapterCreationException(String message) {
        super(message);
    }

    public LegacyAdapterCreationException(String message, Throwable cause) {
        super(message, cause);
    }

}
