/*
 * Lists the index field types a search field can have; NESTED marks a field held as nested
 * documents.
 */
package com.lanritec.platform.search.searcher;

/**
 * The type of a field in the search index, as the index mapping gives it; it decides how a value
 * compared with the field is formatted and which queries and aggregations the field takes.
 */
public enum FieldType {
    TEXT,
    INTEGER,
    NUMBER,
    DATE,
    DATE_TIME,
    BOOLEAN,
    NESTED
}
