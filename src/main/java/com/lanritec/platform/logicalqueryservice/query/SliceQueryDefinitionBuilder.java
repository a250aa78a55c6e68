package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.SliceQueryDefinition;

/**
 * For internal use only.
 */
public interface SliceQueryDefinitionBuilder {

    /**
     * Defines start and size of the slice.
     *
     * @param start Slice starts at
     * @param size Slice size
     * @return {@linkplain SliceQueryDefinitionBuilder}
     */
    SliceQueryDefinitionBuilder slice(int start, int size);

    /**
     * Builds slice query definition.
     *
     * @return {@link SliceQueryDefinition}
     */
    SliceQueryDefinition build();

}
