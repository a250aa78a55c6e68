/*
 * Tells whether an indexable property's index type follows its platform type or is hinted as mixed
 * content.
 */
package com.lanritec.platform.indexer.engine.model;

/**
 * How the type of an indexable property is decided: by its platform type, or hinted as mixed
 * alphanumeric content when the property is only known by its name (a property that a model
 * added without its rule's definition).
 */
public enum TypeHint {
    USE_PLATFORM_TYPE,
    MIXED
}
