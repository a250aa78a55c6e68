package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

/**
 * Sort direction; only these two values are allowed.
 */
enum SORT_ORDER {
    /** Ascending sort order. */
    ASC,
    /** Descending sort order. */
    DESC
}
