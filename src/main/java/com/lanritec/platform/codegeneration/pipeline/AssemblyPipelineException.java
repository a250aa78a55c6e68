/*
 * Checked exception for a failed step of the code-generation pipeline. Callers can wrap an
 * underlying cause, give only a message, or give both.
 */
package com.lanritec.platform.codegeneration.pipeline;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AssemblyPipelineException extends Exception {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    public AssemblyPipelineException(Throwable cause) {
        super(cause);
    }

    public AssemblyPipelineException(String message) {
        super(message);
    }

    public AssemblyPipelineException(String message, Throwable cause) {
        super(message, cause);
    }
}
