/*
 * Decides whether two collections of property descriptions agree on a chosen set of properties. It
 * keeps only the descriptions whose storage name is in the set, and compares what is left in each
 * collection.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates if properties are compatible with each other.
 */
@SuppressWarnings({"PMD.CommentRequired"})
class PropertyValidator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    boolean propertiesAreCompatible(Set<String> propertyReferencesToCheck,
                                    Collection<PropertyDescription> properties1, Collection<PropertyDescription> properties2) {
        // Example: with references {a}, one side holding a and b and the other holding only a are
        // compatible when their two a descriptions are equal. Properties that are not referenced
        // never affect the result.
        return filterProperties(propertyReferencesToCheck, properties1)
                .equals(filterProperties(propertyReferencesToCheck, properties2));
    }

    private Collection<PropertyDescription> filterProperties(Set<String> propertyReferencesToCheck,
                                                             Collection<PropertyDescription> properties) {
        // Collecting to a set makes the comparison ignore order and duplicate entries.
        return properties
                .stream()
                .filter(property -> propertyReferencesToCheck.contains(property.getStorageDescription().getName()))
                .collect(Collectors.toSet());
    }
}
