package com.lanritec.platform.indexer.engine.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The whole modular indexing engine works on that model. The model constructs a MetaGraph of properties and types, so that they
 * can be accessible to those classes whose responsibility is to establish a path to indexing.
 * The model handles the typing which is explicit or implicitly derived.
 * <p>
 * It is a major building block for the whole engine and the complexity is coming from the fact that the flow of how clients (submitter)
 * interact with it is not entirely linear. For a submitter it might be easier to submit an inorganic object, like JsonNode, as otherwise
 * the model graph will be too much entangled with the contract of submission ( and that is easing up the process), however this leads to
 * a complexity of album graph transition which happens behind scenes, before going to the internals of the engine.
 * <p>
 * The model is treated as immutable. The construction of it has two stages,
 * 1) early construction: this is done via a builder ( as one shot operation ), where we collect the properties and we do not do any kind of traversing
 * 2) late construction: this is done via the methods defined as late, and those allow for traversing the inheritance ( parent classes) and flatten or define FTS
 * exclusion if needed
 */
public class IndexableGroup implements IndexableItem {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The set keeps insertion order from the builder and becomes immutable here.
     */
    private final Set<String> pzInsKeys;
    private final String groupName;
    private final long publicationTime;
    private final Map<String, IndexableEntity> entities;
    private final Map<String, IndexableEntity> byClassName;
    private final ExternalStorageService storageService;

    public IndexableGroup(final Builder builder) {
        this.pzInsKeys = ImmutableSet.copyOf(builder.pzInsKeys);
        this.groupName = builder.groupName;
        this.publicationTime = builder.publicationTime;
        // Runs while this constructor is still executing, and hands a partly built group to the
        // entity builders. They may read only what is already assigned: pzInsKeys, groupName and
        // publicationTime, not storageService.
        this.entities = constructEntities(builder);
        // Built after the entities exist. Two entities with the same db class name make toMap
        // throw IllegalStateException, so class names must be unique within a group.
        this.byClassName = getEntities().stream().collect(Collectors.toMap(IndexableEntity::getDbClassName, it -> it));
        this.storageService = builder.storageService;
    }

    public Collection<IndexableEntity> getEntities() {
        return entities.values();
    }

    /**
     * Finds entity model definition according to it's name
     * @param entityName entity name
     * @return entity as optional
     * @deprecated use findByEntityName
     */
    @Deprecated
    public Optional<IndexableEntity> getEntity(String entityName) {
        return findByEntityName(entityName);
    }

    /**
     * Finds indexable entity by db class name ( unique per group )
     *
     * @param className class name to be found in entities set
     * @return indexable entity as optional
     */
    public Optional<IndexableEntity> findByClassName(final String className) {
        // Returns empty for an unknown class name, where the map would have returned null.
        return Optional.ofNullable(byClassName.get(className));
    }
    
    /**
     * Finds indexable entity by name which is identifying it in the group
     * This is needed more when we want to define extend-relation. We might not have access to #db class name#
     *
     * @param entityName entity name to be found in entities set
     * @return indexable entity as optional
     */
    public Optional<IndexableEntity> findByEntityName(String entityName) {
        return Optional.ofNullable(entities.get(entityName));
    }

    /**
     * @param entityName entity name to be found in entities set
     * @return not null IndexableEntity for the given entityName
     * @throws NoSuchElementException if the IndexableEntity for entityName does not exist
     */
    public IndexableEntity fetchExistingEntityByName(String entityName) throws NoSuchElementException {
        final IndexableEntity entity = entities.get(entityName);
        if (null == entity) {
            throw new NoSuchElementException("No such entity '" + entityName + "' in group '" + groupName + "'");
        }
        return entity;
    }

    public boolean hasClassAsEntity(String className) {
        return byClassName.containsKey(className);
    }

    public long getPublicationTime() {
        return publicationTime;
    }


    @Override
    public String getKey() {
        return groupName;
    }

    public Set<String> getPzInsKeys() {
        return pzInsKeys;
    }

    /**
     * @return the size of indexable group defined as no of entities it contains
     */
    public int size() {
        return entities.size();
    }

    @Override
    public ExternalStorageService getExternalStorageType() {
        return storageService;
    }

    @Override
    public String toString() {
        return "IndexableGroup{" +
                "groupName='" + groupName + '\'' +
                ", pzInsKeys='" + pzInsKeys + '\'' +
                ", storageService='" + storageService + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IndexableGroup that = (IndexableGroup) o;
        // Identity is the group name only; keys, entities and storage are ignored.
        return Objects.equals(groupName, that.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName);
    }

    private Map<String, IndexableEntity> constructEntities(final Builder builder) {
        // Every entity is added to the context before postprocessing, so parent lookups can find
        // entities declared later in the builder.
        final ConstructedGroupContext context = new ConstructedGroupContext(this);
        for (final IndexableEntity.Builder entityBuilder : builder.entities) {
            final IndexableEntity build = entityBuilder.build(context);
            context.addEntity(build);
        }

        // Runs the late construction stage over all entities once they are all registered.
        context.postprocessEntities();
        return context.getImmutableConstructedEntities();
    }

    // builders
    public static Builder create(final String pzInsKey, final String groupName) {
        return new Builder(pzInsKey, groupName);
    }

    public static Builder create(final String groupName) {
        return new Builder(groupName);
    }

    public static class Builder {
        private Set<String> pzInsKeys;
        private String groupName;
        private long publicationTime;
        /**
         * Entity builders are kept in insertion order, and the same builder instance is only added
         * once.
         */
        private final Set<IndexableEntity.Builder> entities;
        private ExternalStorageService storageService;

        public Builder(final String groupName) {
            this.pzInsKeys = new LinkedHashSet<>();
            this.groupName = groupName;
            // Starts at 0, so a first call to ifGreaterPublicationTime with any positive time
            // takes effect.
            this.publicationTime = 0;
            this.entities = new LinkedHashSet<>();
        }

        public Builder(final String pzInsKey, final String groupName) {
            this(groupName);
            this.pzInsKeys.add(pzInsKey);
        }

        public Builder key(final String pzInsKey) {
            this.pzInsKeys.add(pzInsKey);
            return this;
        }

        public Builder keys(final Collection<String> pzInsKeys) {
            this.pzInsKeys.addAll(pzInsKeys);
            return this;
        }

        public Builder entity(final IndexableEntity.Builder builder) {
            // Rejects null right away, so the error shows up here and not later during build.
            this.entities.add(Objects.requireNonNull(builder));
            return this;
        }

        public Builder publicationTime(final long publicationTime) {
            this.publicationTime = publicationTime;
            return this;
        }

        /**
         * Keeps the latest time seen, for example 5 followed by 3 keeps 5.
         */
        public Builder ifGreaterPublicationTime(final long publicationTime) {
            if (publicationTime > this.publicationTime) {
                this.publicationTime = publicationTime;
            }
            return this;
        }

        public Builder storageService(final ExternalStorageService storageService) {
            this.storageService = storageService;
            return this;
        }

        public String getGroupName() {
            return groupName;
        }

        public int size() {
            return entities.size();
        }

        public long getPublicationTime() {
            return publicationTime;
        }

        public ExternalStorageService getStorageService() {
            return storageService;
        }

        public IndexableGroup build() {
            // The storage service is required; the keys, entities and publication time are all
            // optional.
            Preconditions.checkState(storageService != null, "IndexableGroup must have a storageService set");
            return new IndexableGroup(this);
        }
    }


}
