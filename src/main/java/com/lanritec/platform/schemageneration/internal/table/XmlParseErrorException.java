package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

/**
 * Used to indicate an exception in parsing the XML representation of the database.
 */
public class XmlParseErrorException extends SchemaGenerationException {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Keep this value fixed so serialized instances remain compatible with this class.
     */
    private static final long serialVersionUID = -5023431727529691855L;

    /**
     * Constructor
     *
     * @param message exception message
     * @param cause    exception cause
     */
    public XmlParseErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor
     *
     * @param message exception message
     */
    public XmlParseErrorException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param cause exception cause
     */
    public XmlParseErrorException(Throwable cause) {
        super(cause);
    }
}
