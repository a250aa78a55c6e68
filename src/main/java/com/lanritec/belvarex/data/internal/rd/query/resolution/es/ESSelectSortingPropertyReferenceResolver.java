package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

/**
 * Resolve sorting field to elasticsearch field.
 */
class ESSelectSortingPropertyReferenceResolver extends ESAbstractPropertyReferenceResolver<ProjectionField> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructor.
     *
     * @param classIndexStructure Index structure
     * @param validationOnlyMode  Validation only mode flag
     */
    ESSelectSortingPropertyReferenceResolver(final ClassIndexStructure classIndexStructure,
                                             final boolean validationOnlyMode) {
        super(classIndexStructure, validationOnlyMode);
    }
}
