/*
 * Unchecked exception for a schema object left with no columns; its package-private constructor
 * means only this package can throw it.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;

public class NoColumnsException extends SchemaGenerationRuntimeException {
    private static final String VERSION= ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    private static final long serialVersionUID = 5806172261552906031L;
    NoColumnsException(String message) {
        super(message);
    }
}
