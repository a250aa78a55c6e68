package com.lanritec.platform.schemageneration.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

/**
 * Exceptional outcome when unable to read a schema XML file.
 */
public class CorruptTableXmlException extends SchemaGenerationException {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Keep this unchanged while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 8360383820005892226L;

    /**
     * Create a new {@link CorruptTableXmlException}.
     *
     * @param msg   message describing the exception
     * @param cause the origin of the exception
     */
    public CorruptTableXmlException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Create a new {@link CorruptTableXmlException}.
     *
     * @param msg message describing the exception
     */
    public CorruptTableXmlException(String msg) {
        super(msg);
    }

    /**
     * Create a new {@link CorruptTableXmlException}.
     *
     * @param cause the origin of the exception
     */
    public CorruptTableXmlException(Throwable cause) {
        super(cause);
    }
}
