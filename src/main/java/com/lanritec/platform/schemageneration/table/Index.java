package com.lanritec.platform.schemageneration.table;

/**
 * Interface for an Index representation, regardless of physical database or source of origin.
 */
public interface Index {
    /**
     * Name of the index as held by the table definition.
     */
    String getName();
}
