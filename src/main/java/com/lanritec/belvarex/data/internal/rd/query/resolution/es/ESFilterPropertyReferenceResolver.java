/*
 * Looks up filter fields in the class index structure and adds a case-insensitive path for fields
 * not flagged as case-sensitive. Only findBestDescription is overridden. Case-sensitive fields use
 * the inherited lookup unchanged. Other fields must match an indexed description whose storage is
 * analyzed and not case-sensitive, or an alert is returned in place of a value.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.FilterField;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;

@SuppressWarnings({"java:S1192",
        "java:S2972",
        "java:S1602", // squid issues
        "lgtm[java/dead-class]"
})
class ESFilterPropertyReferenceResolver extends ESAbstractPropertyReferenceResolver<FilterField> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Passes the index structure and validation-only flag straight to the base resolver and keeps
    // no state of its own.
    ESFilterPropertyReferenceResolver(final ClassIndexStructure classIndexStructure, final boolean validationOnlyMode) {
        super(classIndexStructure, validationOnlyMode);
    }

    // Dispatches on the field's case sensitivity: true keeps the inherited match, and false uses
    // the case-insensitive search below.
    @Override
    protected PropertyReferenceResolver.ValueOrAlert<PropertyDescription> findBestDescription(final Multimap<String, PropertyDescription> descriptions,
                                                                    final FilterField field, final String normalizedPropertyName) {
        return field.isCaseSensitive() ? super.findBestDescription(descriptions, field, normalizedPropertyName)
                                       : findCaseInsensitiveDescription(descriptions, field, normalizedPropertyName);
    }

    private PropertyReferenceResolver.ValueOrAlert<PropertyDescription> findCaseInsensitiveDescription(final Multimap<String, PropertyDescription> descriptions,
                                                                             final FilterField field,
                                                                             final String normalizedPropertyName) {
        // With no descriptions under the normalized name the property is unknown, so the result is
        // the missing-property alert rather than the case-insensitive one.
        if (descriptions.get(normalizedPropertyName)
                        .isEmpty()) {
            return missingPropertyAlert(field);
        }

        return performCaseInsensitiveDescriptionSearch(descriptions, field, normalizedPropertyName);
    }

    private PropertyReferenceResolver.ValueOrAlert<PropertyDescription> performCaseInsensitiveDescriptionSearch(final Multimap<String, PropertyDescription> descriptions,
                                                                                      final FilterField field,
                                                                                      final String normalizedPropertyName) {
        // Picks the first description, in the multimap's iteration order, that is analyzed and not
        // case-sensitive. If candidates exist but none qualifies, the result is the
        // case-insensitive-unsupported alert; a single non-analyzed description, for example,
        // yields that alert.
        return descriptions.get(normalizedPropertyName)
                           .stream()
                           .filter(desc -> desc.getStorageDescription()
                                               .isAnalyzed()
                                   && !desc.getStorageDescription()
                                           .isCaseSensitive())
                           .findFirst()
                           .map(PropertyReferenceResolver.ValueOrAlert::of)
                           .orElse(caseInsensitiveUnsupportedAlert(field));
    }
}
