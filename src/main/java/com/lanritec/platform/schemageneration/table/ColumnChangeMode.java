package com.lanritec.platform.schemageneration.table;

/**
 * How a column of the model differs from the column of the same name in the database.
 */
public enum ColumnChangeMode {
    /** The model's column holds more: a longer string, more digits or decimal places. */
    LARGER,
    /** The model's column holds less; altering it could lose data, so it is left as it is. */
    SMALLER,
    /** The model's column has another type. */
    TYPE,
    /** The model's column is required (NOT NULL) and the database's is not. */
    REQUIRED,
    /** The model's column is nullable and the database's is required. */
    NULLABLE
}
