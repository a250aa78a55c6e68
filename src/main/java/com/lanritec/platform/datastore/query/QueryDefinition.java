package com.lanritec.platform.datastore.query;

import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Base interface specialized by the actual query definition types.
 */
public interface QueryDefinition {

    /**
     * Create a new {@link QueryDefinition} based on this instance with being bound to (resolved by) given {@link PRThread}.
     * Throws an {@link UnsupportedOperationException}, if cloning is not supported.
     * @param thread
     * @return
     */
    default QueryDefinition clone(PRThread thread) {
        throw new UnsupportedOperationException("clone not implemented for this query");
    }


    /**
     * Each default below throws UnsupportedOperationException, so callers may only use those
     * methods on implementations that override them.
     */
    default String sourceClass() {
        throw new UnsupportedOperationException();
    };

    default boolean isApproximationAllowed() {
        throw new UnsupportedOperationException();
    }

    default String getDataSourceName() {
        throw new UnsupportedOperationException();
    }

    default int getQueryTimeout() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns raw SQL for query types that carry it.
     */
    default String getSQL() {
        throw new UnsupportedOperationException();
    }

}
