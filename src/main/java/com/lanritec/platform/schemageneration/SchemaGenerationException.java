/*
 * The checked exception of schema generation; it offers message, message-and-cause and cause-only
 * constructors. ExceptionHelper converts runtime failures into it.
 */
package com.lanritec.platform.schemageneration;

/**
 * Checked failure while reading, comparing or generating database schema (tables, views,
 * indexes); the unchecked counterpart is {@link SchemaGenerationRuntimeException}.
 */
public class SchemaGenerationException extends Exception
{
    /**
     * Fixed so that serialized instances keep a stable class version.
     */
    private static final long serialVersionUID = 1L;

    public SchemaGenerationException(String aMessage)
    {
        super(aMessage);
    }

    public SchemaGenerationException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    public SchemaGenerationException(Throwable aCause)
    {
        super(aCause);
    }
}
