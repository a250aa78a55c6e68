/*
 * Static factories build two private value classes, Storage and Property. Each has equals and
 * hashCode over every field, so descriptions compare by content. The seven-argument create builds
 * a Storage and wraps it in a Property with an empty nested map. The four-argument create takes a
 * ready storage and nested map, which is how a tree of page properties is assembled from the
 * leaves up. Property copies its nested map into an ImmutableMap, so later changes to the caller's
 * map never reach it.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Creates the descriptions of indexed properties and of their storage. Descriptions are values:
 * two with the same content are equal.
 */
public final class PropertyDescriptionFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private PropertyDescriptionFactory() {
    }

    /**
     * The parameters come in type, name order, and this method swaps them into the name, type
     * order that Storage's constructor takes.
     */
    public static StorageDescription createStorageDescription(PropertyType type, String name, boolean returnableInSearch,
                                                              boolean analyzed, boolean caseSensitive) {
        return new Storage(name, type, returnableInSearch, analyzed, caseSensitive);
    }

    /**
     * A description of a property with no nested properties.
     */
    public static PropertyDescription create(PropertyType storageType,
                                             com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType,
                                             String propertyName, String storageName, boolean returnableInSearch,
                                             boolean analyzed, boolean caseSensitive) {
        // Passes an empty ImmutableMap as nested, so getNestedProperty on the result is always
        // empty.
        return create(propertyName, propertyType,
                createStorageDescription(storageType, storageName, returnableInSearch, analyzed, caseSensitive),
                ImmutableMap.of());
    }

    /**
     * A description of a page property, with the descriptions of the page's properties by name.
     */
    public static PropertyDescription create(String propertyName,
                                             com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType,
                                             StorageDescription storage, Map<String, PropertyDescription> nested) {
        return new Property(propertyName, propertyType, storage, nested);
    }

    private static final class Storage implements StorageDescription {
        private final String name;
        private final PropertyType type;
        private final boolean returnableInSearch;
        private final boolean analyzed;
        private final boolean caseSensitive;

        Storage(String name, PropertyType type, boolean returnableInSearch, boolean analyzed, boolean caseSensitive) {
            this.name = name;
            this.type = type;
            this.returnableInSearch = returnableInSearch;
            this.analyzed = analyzed;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PropertyType getType() {
            return type;
        }

        @Override
        public boolean isReturnableInSearch() {
            return returnableInSearch;
        }

        @Override
        public boolean isAnalyzed() {
            return analyzed;
        }

        @Override
        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof is checked against the private class, so a StorageDescription from any
            // other implementation never equals a Storage, even with the same values.
            if (!(o instanceof Storage)) return false;
            Storage that = (Storage) o;
            return returnableInSearch == that.returnableInSearch && analyzed == that.analyzed
                    && caseSensitive == that.caseSensitive && Objects.equals(name, that.name) && type == that.type;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the five fields that equals compares, so equal storages get equal
            // hash codes, as HashMap and HashSet require.
            return Objects.hash(name, type, returnableInSearch, analyzed, caseSensitive);
        }

        @Override
        public String toString() {
            // Labelled "StorageDescription" rather than with the private class name, so the text
            // shows the interface.
            return MoreObjects.toStringHelper("StorageDescription").add("name", name).add("type", type)
                    .add("returnable", returnableInSearch).add("analyzed", analyzed)
                    .add("caseSensitive", caseSensitive).toString();
        }
    }

    private static final class Property implements PropertyDescription {
        private final String propertyName;
        private final com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType;
        private final StorageDescription storage;
        private final Map<String, PropertyDescription> nested;

        Property(String propertyName, com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType,
                 StorageDescription storage, Map<String, PropertyDescription> nested) {
            this.propertyName = propertyName;
            this.propertyType = propertyType;
            this.storage = storage;
            // ImmutableMap.copyOf throws NullPointerException on a null map or on a null key or
            // value, so callers with no nested properties pass an empty map.
            this.nested = ImmutableMap.copyOf(nested);
        }

        @Override
        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType getPropertyType() {
            return propertyType;
        }

        @Override
        public StorageDescription getStorageDescription() {
            return storage;
        }

        @Override
        public Optional<PropertyDescription> getNestedProperty(String name) {
            // A name absent from the map gives Optional.empty instead of null.
            return Optional.ofNullable(nested.get(name));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Property)) return false;
            Property that = (Property) o;
            // Nested descriptions compare through the map's equals, which calls equals on each
            // nested description, so two properties are equal only if their whole nested trees
            // match.
            return Objects.equals(propertyName, that.propertyName) && propertyType == that.propertyType
                    && Objects.equals(storage, that.storage) && Objects.equals(nested, that.nested);
        }

        @Override
        public int hashCode() {
            // Covers the same four fields as equals, including the nested map's content.
            return Objects.hash(propertyName, propertyType, storage, nested);
        }

        @Override
        public String toString() {
            // Prints only the nested property names, not their descriptions, so the text stays one
            // level deep however deep the tree goes.
            return MoreObjects.toStringHelper("PropertyDescription").add("name", propertyName)
                    .add("type", propertyType).add("storage", storage).add("nested", nested.keySet()).toString();
        }
    }
}
