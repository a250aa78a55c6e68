/*
 * Merges the entities of several groups into one group, keeping one entity per entity name.
 * includeEntities is called once per group, and the group order matters: the first group that
 * brings an entity fixes its class, label, category and type, and it also fixes the first
 * definition of each property. insertIntoGroup then writes the merged entities into a group
 * builder, in the order their names were first met. Each MergedEntity gathers the union of keys,
 * parents and full-text exclusions, without duplicates.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * State of one {@link DataModelMerger#merge} run: the entities of every included group, compacted
 * by entity name. The first group that brings an entity gives its class, label, category and type;
 * the later ones add the properties, keys, parents and full-text exclusions it lacks, and it holds
 * unstructured data if any of them does.
 */
class MergingContext {

    private final DataModelMerger merger;
    /**
     * Entities to take from the groups; null takes all of them.
     */
    private final Predicate<IndexableEntity> entityFilter;

    /**
     * Keyed by entity name. Insertion order is the order in which names were first met across the
     * included groups, and insertIntoGroup emits the entities in that order.
     */
    private final Map<String, MergedEntity> entities = new LinkedHashMap<>();

    MergingContext(DataModelMerger merger, Predicate<IndexableEntity> entityFilter) {
        this.merger = merger;
        this.entityFilter = entityFilter;
    }

    void includeEntities(IndexableGroup group) {
        for (IndexableEntity entity : group.getEntities()) {
            if (null == entityFilter || entityFilter.test(entity)) {
                // The entity that creates the entry is also passed to include, so the first
                // group's properties are recorded before any later group's. For example, entity X
                // with a and b in the first group and b and c in the second gives a, b, c, with b
                // as the first group defined it.
                entities.computeIfAbsent(entity.getEntityName(), name -> new MergedEntity(entity)).include(entity);
            }
        }
    }

    void insertIntoGroup(IndexableGroup.Builder groupBuilder) {
        // Builds each entity from what has been included so far, so calling it before every group
        // is included leaves the missing groups' parts out.
        entities.values().forEach(entity -> groupBuilder.entity(entity.toBuilder()));
    }

    private static final class MergedEntity {
        private final IndexableEntity first;
        /**
         * Keyed by property name. putIfAbsent keeps the first definition of a name and drops any
         * later one.
         */
        private final Map<String, IndexableProperty> properties = new LinkedHashMap<>();
        private final Set<String> keys = new LinkedHashSet<>();
        private final Set<String> parents = new LinkedHashSet<>();
        private final Set<String> ftsExcludedProperties = new LinkedHashSet<>();
        private final Set<String> inheritFTSExclusionFromClasses = new LinkedHashSet<>();
        private boolean unstructuredData;

        MergedEntity(IndexableEntity first) {
            this.first = first;
        }

        void include(IndexableEntity entity) {
            entity.getDirectStructure().getProperties().forEach(property -> properties.putIfAbsent(property.getName(), property));
            keys.addAll(entity.getKeyProperties());
            parents.addAll(entity.getParentClasses());
            ftsExcludedProperties.addAll(entity.getFTSExcludedProperties());
            inheritFTSExclusionFromClasses.addAll(entity.getInheritFTSExclusionFromClasses());
            // Once true it stays true, whatever later entities report.
            unstructuredData |= entity.hasUnstructuredData();
        }

        IndexableEntity.Builder toBuilder() {
            final IndexablePropertyBag.Builder structure = new IndexablePropertyBag.Builder();
            // Properties are written in the order they were first seen.
            properties.values().forEach(structure::property);
            return new IndexableEntity.Builder(first.getEntityName(), first.getDbClassName())
                    .entityLabel(first.getEntityLabel())
                    .category(first.getCategoryType())
                    .entityType(first.getEntityType())
                    .keyProperties(ImmutableList.copyOf(keys))
                    .parents(ImmutableList.copyOf(parents))
                    .structure(structure)
                    .unstructuredData(unstructuredData)
                    .ftsExcludedProperties(new ArrayList<>(ftsExcludedProperties))
                    .inheritFTSExclusionFromClasses(new ArrayList<>(inheritFTSExclusionFromClasses));
        }
    }
}
