package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;

import java.util.Set;

/**
 * For internal use only.
 */
public interface QueryDefinitionBuilderFactory {

    /**
     * Defines query from given pega class.
     *
     * @param className Pega class name.
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder fromClass(String className);

    /**
     * Defines query from given pega class. Additionally defines which columns should be
     * read from persistence.
     *
     * @param className Pega class name.
     * @param columns Columns which should be read by persistence engine.
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder fromClass(String className, Set<String> columns);

    /**
     * Defines query from existing list query definition.
     *
     * Use to narrow query.
     *
     * @param aListQuery List Query built by configured {@link ListQueryDefinitionBuilder}
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder from(ListQueryDefinition aListQuery);

    /**
     * Defines query from existing list query definition. Use to slice result sets.
     *
     * @param aListQuery List Query built by configured {@link ListQueryDefinitionBuilder}
     * @return {@link SliceQueryDefinitionBuilder} definition
     */
    SliceQueryDefinitionBuilder slice(ListQueryDefinition aListQuery);

    /**
     * Defines query from existing summary query definition. Use to slice result sets.
     *
     * @param aQuery Summary Query built by configured {@link SummaryQueryDefinitionBuilder}
     * @return {@link SliceQueryDefinitionBuilder} definition
     */
    SliceQueryDefinitionBuilder slice(SummaryQueryDefinition aQuery);

}
