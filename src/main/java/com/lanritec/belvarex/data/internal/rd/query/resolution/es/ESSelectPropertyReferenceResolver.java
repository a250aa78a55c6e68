package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;

/**
 * Resolve projection field to elasticsearch field.
 */
class ESSelectPropertyReferenceResolver extends ESAbstractPropertyReferenceResolver<ProjectionField> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructor.
     *
     * @param classIndexStructure Index structure.
     * @param validationOnlyMode  Validation only mode flag.
     */
    ESSelectPropertyReferenceResolver(final ClassIndexStructure classIndexStructure,
                                      final boolean validationOnlyMode) {
        super(classIndexStructure, validationOnlyMode);
    }

    /**
     * Resolve property description by property name. Only properties where StorageDescription.isReturnableInSearch
     * is true are returned, others are ignored.
     *
     * @param descriptions           All descriptions varieties for the property.
     * @param field                  Field field to resolve for.
     * @param normalizedPropertyName Normalized property name.
     * @return Property description or error response.
     */
    @Override
    protected PropertyReferenceResolver.ValueOrAlert<PropertyDescription> findBestDescription(
            final Multimap<String, PropertyDescription> descriptions, final ProjectionField field,
            final String normalizedPropertyName) {
        // Takes the first returnable description in the multimap's iteration order. If none is
        // returnable, a missing-property alert is returned.
        return descriptions.get(normalizedPropertyName)
                .stream()
                .filter(desc -> desc.getStorageDescription().isReturnableInSearch())
                .findFirst()
                .map(PropertyReferenceResolver.ValueOrAlert::of)
                .orElse(missingPropertyAlert(field));
    }
}
