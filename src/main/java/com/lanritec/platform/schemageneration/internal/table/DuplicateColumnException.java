/*
 * Unchecked exception that carries a caller-supplied message when a table's column names clash; it
 * adds nothing to its superclass but its type.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;

/**
 * A table names two columns alike (the names differ at most in case).
 */
public class DuplicateColumnException extends SchemaGenerationRuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateColumnException(String message) {
        super(message);
    }
}
