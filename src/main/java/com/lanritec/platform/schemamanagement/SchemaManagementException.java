/*
 * A checked exception carrying only a message and an optional cause.
 */
package com.lanritec.platform.schemamanagement;

/**
 * A schema change could not be collected, generated or applied.
 */
public class SchemaManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaManagementException(String message) {
        super(message);
    }

    public SchemaManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throwable takes the message from the cause's toString here.
     */
    public SchemaManagementException(Throwable cause) {
        super(cause);
    }
}
