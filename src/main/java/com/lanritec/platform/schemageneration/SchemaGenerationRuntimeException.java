/*
 * Unchecked exception whose three constructors hand a message, a message with a cause, or a cause
 * alone straight to RuntimeException, so methods that throw it need not declare it.
 */
package com.lanritec.platform.schemageneration;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SchemaGenerationRuntimeException extends RuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 7962354041707765722L;

    public SchemaGenerationRuntimeException(String aMessage)
    {
        super(aMessage);
    }

    public SchemaGenerationRuntimeException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    public SchemaGenerationRuntimeException(Throwable aCause)
    {
        super(aCause);
    }
}
