/*
 * Holds properties by name in an immutable map that keeps order, filled either by Builder, where
 * the last property of a name wins, or by Flattener, where the first bag to supply a name wins.
 * Both build a bag by copying their map, so they can go on being used without changing bags
 * already built. The getters return immutable copies in declaration order.
 */
package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The properties of an indexable entity (or of an embedded page), by name, in the order they were
 * declared. Immutable once built.
 */
public class IndexablePropertyBag {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<String, IndexableProperty> properties;

    private IndexablePropertyBag(final Map<String, IndexableProperty> properties) {
        // ImmutableMap.copyOf keeps the map's iteration order and rejects null keys or values with
        // NullPointerException.
        this.properties = ImmutableMap.copyOf(properties);
    }

    public int size() {
        return properties.size();
    }

    /**
     * @return the names of the properties, in declaration order
     */
    public List<String> getPropertyNames() {
        return ImmutableList.copyOf(properties.keySet());
    }

    public Optional<IndexableProperty> getProperty(final String name) {
        return Optional.ofNullable(properties.get(name));
    }

    public List<IndexableProperty> getProperties() {
        return ImmutableList.copyOf(properties.values());
    }

    @Override
    public String toString() {
        // Shows only the names, for example IndexablePropertyBag[a, b].
        return "IndexablePropertyBag" + properties.keySet();
    }

    /**
     * Collects the properties of a bag in the early construction stage; a property added again
     * under the same name replaces the earlier one.
     */
    public static class Builder {

        private final Map<String, IndexableProperty> properties = new LinkedHashMap<>();

        public Builder property(final IndexableProperty property) {
            // A replacement keeps the first position: adding a, then b, then another a gives names
            // [a, b] holding the second a's property.
            properties.put(property.getName(), Objects.requireNonNull(property));
            return this;
        }

        public int size() {
            return properties.size();
        }

        public List<String> getPropertyNames() {
            return ImmutableList.copyOf(properties.keySet());
        }

        public IndexablePropertyBag build() {
            // Copies the map, so later calls to property do not change the bag that was built.
            return new IndexablePropertyBag(properties);
        }
    }

    /**
     * Merges the bags of an entity and of its parents into one flat bag. Bags are given from the
     * lowest child up, so a property a child declares hides the parent's property of that name.
     */
    public static class Flattener {

        private final Map<String, IndexableProperty> properties = new LinkedHashMap<>();

        public Flattener flatten(final IndexablePropertyBag bag) {
            // putIfAbsent keeps the first bag's property: a child bag {x, y} followed by a parent
            // bag {y, z} gives x and y from the child, then z, in that order.
            bag.properties.forEach(properties::putIfAbsent);
            return this;
        }

        public IndexablePropertyBag build() {
            return new IndexablePropertyBag(properties);
        }
    }
}
