package com.lanritec.platform.indexer.engine.storage;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents all storage configuration information associated with the model definition of the indexer
 *
 */
public class StorageDefinition {
    /**
     * Immutable snapshot of a Builder: base-class mappings and ignored classes are copied, so
     * later Builder changes do not affect it.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String deploymentGroupName;
    private final BiMap<String, String> platformBaseClasses;
    private final Set<String> ignoredClasses;

    private StorageDefinition(Builder builder) {
        this.deploymentGroupName = builder.deploymentGroupName;
        // A bimap keeps each entity name tied to a single platform class, so the inverse lookup in
        // findMappedBaseClass is unambiguous.
        this.platformBaseClasses = ImmutableBiMap.copyOf(builder.baseClasses);
        this.ignoredClasses = ImmutableSet.copyOf(builder.ignoredClasses);
    }

    /**
     * @return if storage is configured for a a deployment group
     */
    public boolean isDeploymentLevelStorage() {
        // Deployment-level storage is implied purely by a group name having been set; an unset
        // name means node or system scope.
        return null != this.deploymentGroupName;
    }

    /**
     * @return the name of the configured deployment group
     */
    public String getDeploymentGroupName() {
        return this.deploymentGroupName;
    }

    /**
     * @return The mapping from platform class to index entity name
     */
    public Map<String, String> getPlatformBaseClasses() {
        return platformBaseClasses;
    }


    /**
     * @param group the index where the the entity of interest is contained
     * @param platformClass the platform class associated with the entity of interest
     *
     * @return the unique entity mapped to the provided platform class
     */
    public Optional<IndexableEntity> findMappedEntity(IndexableGroup group, String platformClass) {
        // An unmapped class yields a null entity name, which is passed to the group lookup as it
        // is.
        final String mappedEntity = platformBaseClasses.get(platformClass);
        return group.findByEntityName(mappedEntity);
    }

    /**
     * @param entity the entity to identify the associated base class
     * @return the platform class of the given index entity
     */
    public Optional<String> findMappedBaseClass(IndexableEntity entity) {
        return Optional.ofNullable(this.platformBaseClasses.inverse().get(entity.getEntityName()));
    }

    /**
     * @param className Name of the class to check
     * @return true if config requires to ignore this class
     */
    public boolean isIgnoredClass(final String className) {
        // Names are stored upper-cased, so "Work-Foo" and "WORK-FOO" match alike; a null name
        // throws NullPointerException.
        return this.ignoredClasses.contains(className.toUpperCase());
    }

    public static class Builder {
        private String deploymentGroupName;
        private final BiMap<String, String> baseClasses = HashBiMap.create();
        private final Set<String> ignoredClasses = new HashSet<>();

        public Builder deploymentGroupName(String deploymentGroupName) {
            this.deploymentGroupName = deploymentGroupName;
            return this;
        }

        /**
         * The underlying HashBiMap rejects a second class mapped to an already used entity name
         * with IllegalArgumentException; re-putting the same class replaces its entity.
         */
        public Builder platformBaseClass(String platformBaseClass, String indexEntityName) {
            this.baseClasses.put(platformBaseClass, indexEntityName);
            return this;
        }

        /**
         * Adds one class per call, upper-cased to match isIgnoredClass; call repeatedly for
         * several classes.
         */
        public Builder ignoredClasses(String ignoredClass) {
            this.ignoredClasses.add(ignoredClass.toUpperCase());
            return this;
        }

        public StorageDefinition build() {
            return new StorageDefinition(this);
        }
    }
}
