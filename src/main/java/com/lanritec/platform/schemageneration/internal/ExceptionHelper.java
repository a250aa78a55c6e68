/*
 * Wraps a call so that callers have only one checked exception type to handle. The class cannot be
 * instantiated.
 */
package com.lanritec.platform.schemageneration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

/**
 * Lets schema generation entry points report every failure as a SchemaGenerationException.
 */
public final class ExceptionHelper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ExceptionHelper()
    {
    }

    /**
     * Work that may throw SchemaGenerationException.
     */
    @FunctionalInterface
    public interface SchemaGenerationWork<T>
    {
        T call() throws SchemaGenerationException;
    }

    /**
     * Runs the work; a runtime exception it throws is rethrown as a SchemaGenerationException
     * with the same message and the exception as cause.
     */
    public static <T> T wrapRuntimeExceptions(SchemaGenerationWork<T> work) throws SchemaGenerationException
    {
        try
        {
            // A SchemaGenerationException from the work passes through unchanged; Errors and other
            // Throwables that are not RuntimeExceptions are not caught.
            return work.call();
        }
        catch (RuntimeException e)
        {
            // The message is copied from the runtime exception and may be null if that exception
            // had none.
            throw new SchemaGenerationException(e.getMessage(), e);
        }
    }
}
