package com.lanritec.platform.indexer.engine.model;

import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The whole modular indexing engine works on that model. The model constructs a MetaGraph of properties and types, so that they
 * can be accessible to those classes whose responsibility is to establish a path to indexing.
 * The model handles the typing which is explicit or implicitly derived.
 *
 * It is a major building block for the whole engine and the complexity is coming from the fact that the flow of how clients (submitter)
 * interact with it is not entirely linear. For a submitter it might be easier to submit an inorganic object, like JsonNode, as otherwise
 * the model graph will be too much entangled with the contract of submission ( and that is easing up the process), however this leads to
 * a complexity of album graph transition which happens behind scenes, before going to the internals of the engine.
 *
 *  <br/>
 * The model is treated as immutable. The construction of it has two stages,
 * 1) early construction: this is done via a builder ( as one shot operation ), where we collect the properties and we do not do any kind of traversing
 * 2) late construction: this is done via the methods defined as late, and those allow for traversing the inheritance ( parent classes) and flatten or define FTS
 * exclusion if needed
 */
public class IndexableEntity implements IndexableItem {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String KEY_SEPARATOR = "#";
    private static final Splitter KEY_SPLITTER = Splitter.on(KEY_SEPARATOR);

    /**
     * Entity name is a unique identifier for this class inside the group. It defines a way to
     * access associated entities
     */
    private final String entityName;
    /**
     * Db class name is oryginated from the platform the entity was published.
     * In a format suited for Data-Rules-* structure
     */
    private final String dbClassName;
    /**
     * Label should be a human readable name for the entity
     */
    private final String entityLabel;
    /**
     * The category of the entity
     */
    private final CategoryType categoryType;
    /**
     * The explicit type of the entity
     */
    private final EntityType entityType;
    /**
     * The group the entity is assigned to
     */
    private final IndexableGroup indexableGroup;

    /** The set of properties which constitute the primary key */
    private final List<String> keyProperties;

    /**
     * The property bag - composed of IndexableProperty -- which doesn't need to reach up the inheritance chain. It is only the triplet declared: ClassName, propName, List<PropertyName>
     */
    private final IndexablePropertyBag directStructure;

    /** The flat structure gathering all properties up the inheritance chain starting from the most lowest child. The root parents are placed on the end the list. */
    private IndexablePropertyBag flatStructure;

    /**
     * Indicates if the Entity explicitly indicates mapping of the pxBlobData
     */
    private final boolean unstructuredData;

    /**
     * The list of parent class names
     */
    private final List<String> parentClasses;

    /** The list of properties excluded from FTS */
    private final List<String> ftsExcludedProperties;

    /** The parent entities resolved from the parent class names */
    private List<IndexableEntity> parents;
    /**
     * The list of classes for inherit properties FTS exclusion. Ie. which classes from parents define the set of FTS properties to remove
     */
    private final List<String> inheritFTSExclusionFromClasses;

    /**
     * Early construction stage. Parents and flatStructure stay null until resolveParents and
     * flatten run, which happens once every entity of the group is registered in the context.
     */
    public IndexableEntity(final Builder builder, final ConstructedGroupContext group) {
        this.entityName = builder.entityName;
        this.dbClassName = builder.dbClassName;
        this.entityLabel = builder.entityLabel;
        this.categoryType = builder.categoryType;
        this.entityType = builder.entityType;
        this.indexableGroup = group.getIndexableGroup();
        // List fields are copied to immutable lists so later changes to the builder do not reach
        // the entity.
        this.keyProperties = ImmutableList.copyOf(builder.keyProperties);
        this.directStructure = builder.directStructure.build();
        this.unstructuredData = builder.unstructuredData;
        this.parentClasses = ImmutableList.copyOf(builder.parentClasses);
        this.ftsExcludedProperties = ImmutableList.copyOf(builder.ftsExcludedProperties);
        // This list stays mutable on purpose, because resolveFTSExclusion appends inherited class
        // names to it after construction.
        this.inheritFTSExclusionFromClasses = Lists.newArrayList(builder.inheritFTSExclusionFromClasses);
    }

    /**
     * The unique key of the indexable entity which composed concatination of group name + "#" + ENTITY_NAME.
     * @return unique identifier of entity
     */
    @Override
    public String getKey() {
        // For example, group "G" and entity "E" give the key "G#E".
        return key(indexableGroup.getKey(), entityName);
    }

    /**
     * Returns the parent entities in the order of the declared parent classes
     * @return ordered list of indexable classes
     */
    public List<IndexableEntity> getParents() {
        // Returns null until resolveParents has run.
        return parents;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public long getPublicationTime() {
        return indexableGroup.getPublicationTime();
    }

    public String getDbClassName() {
        return dbClassName;
    }

    public List<String> getKeyProperties() {
        return keyProperties;
    }

    public List<String> getParentClasses() {
        return parentClasses;
    }

    public String getGroupName() {
        return indexableGroup.getKey();
    }

    public IndexableGroup getIndexableGroup(){
        return this.indexableGroup;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public int directSize() {
        return directStructure.size();
    }

    /**
     * Fails with a NullPointerException if called before flatten.
     */
    public int flatSize() {
        return flatStructure.size();
    }

    public IndexablePropertyBag getDirectStructure() {
        return directStructure;
    }

    public IndexablePropertyBag getFlatStructure() {
        return flatStructure;
    }

    public boolean hasUnstructuredData() {
        return unstructuredData;
    }

    /**
     * The indexable entity is not informed about the actual used alias for properties ( this is only 1:1 after mapping)
     * This method does not represent the mapping needed for execution
     *
     * @return map of the fake mapping - as if it were calculated from this entity
     */
    @Deprecated
    public BiMap<String, String> getIndexedPropertyMapping() {
        // The builder throws if two values collide; that cannot happen here because every name
        // maps to itself and the names are unique.
        final ImmutableBiMap.Builder<String, String> builder = ImmutableBiMap.builder();
        directStructure.getPropertyNames().forEach(it -> builder.put(it, it));
        return builder.build();
    }

    @Override
    public ExternalStorageService getExternalStorageType() {
        return getIndexableGroup().getExternalStorageType();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("IndexableEntity")
                .append("{entityName='").append(entityName).append('\'')
                .append("groupName='").append(indexableGroup.getKey()).append('\'')
                .append('}').toString();
    }

    /**
     * Identity is the entity name together with the group key; other fields are ignored, so two
     * builds of the same entity are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IndexableEntity that = (IndexableEntity) o;
        return Objects.equals(entityName, that.entityName) &&
                Objects.equals(indexableGroup.getKey(),that.indexableGroup.getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityName, indexableGroup.getKey());
    }

    /**
     * Parents are kept in the declared order of parentClasses. The context lookup decides what
     * happens when a class is absent from the group.
     */
    void resolveParents(final ConstructedGroupContext group) {
        this.parents = ImmutableList.copyOf(parentClasses.stream()
                .map(group::findEntityByClassName)
                .collect(Collectors.toList()));
    }

    /**
     * Collects properties breadth-first: this entity first, then its parents, then their
     * ancestors, so the root parents end up last.
     */
    void flatten() {
        final IndexablePropertyBag.Flattener flattener = new IndexablePropertyBag.Flattener();
        final Deque<IndexableEntity> processed = new LinkedList<>();
        // Guards against diamond inheritance and cycles, so each entity is flattened exactly once.
        final Set<IndexableEntity> alreadyProcessed = new HashSet<>();

        processed.add(this);
        // Requires resolveParents to have run on this entity and on every ancestor; otherwise this
        // line or the loop below fails on a null parents list.
        processed.addAll(parents);
        while(!processed.isEmpty()) {
            final IndexableEntity entity = processed.poll();
            if (!alreadyProcessed.contains(entity)) {
                flattener.flatten(entity.getDirectStructure());
                processed.addAll(entity.parents);
                alreadyProcessed.add(entity);
            }
        }
        this.flatStructure = flattener.build();
    }

    public static String key(final String groupName, final String entityName) {
        return groupName + KEY_SEPARATOR + entityName;
    }

    /**
     * for a give key (inverse operation )  should return the group name. It throws IllegalArgumentException if the key has a wrong format
     * @param key entity key in the GROUP_NAME#ENTITY_NAME format
     * @return group name part for a given key
     */
    public static String extractGroupName(final String key) {
        return keySplit(key).get(0);
    }

    /**
     * For example, "G#E" gives "E". It throws when the key does not split into exactly two parts.
     */
    public static String extractEntityName(final String key) {
        return keySplit(key).get(1);
    }

    private static List<String> keySplit(final String key){
        // A group or entity name that contains "#" yields more than two parts and is rejected, so
        // neither name may contain the separator.
        final List<String> result = KEY_SPLITTER.splitToList(key);
        if(2 != result.size()) {
            throw new IllegalArgumentException("Entity key (" + key + ")has wrong format. Expected GROUP_NAME#ENTITY_NAME.");
        }
        return result;
    }

    public static Builder entity(final String entityName, final String dbClassName) {
        return new Builder(entityName, dbClassName);
    }

    /**
     * Early construction of an entity: collects what the entity declares. The entity is built
     * inside its group, which then runs the late stage over all its entities.
     */
    public static class Builder {
        private final String entityName;
        private final String dbClassName;
        private String entityLabel;
        private CategoryType categoryType = CategoryType.NONE;
        private EntityType entityType = EntityType.CONCRETE;
        private List<String> keyProperties = ImmutableList.of();
        private IndexablePropertyBag.Builder directStructure = new IndexablePropertyBag.Builder();
        private boolean unstructuredData;
        private List<String> parentClasses = ImmutableList.of();
        private List<String> ftsExcludedProperties = ImmutableList.of();
        private List<String> inheritFTSExclusionFromClasses = ImmutableList.of();

        /**
         * @param entityName the name of the entity in its group
         * @param dbClassName the class whose instances the entity indexes
         */
        public Builder(final String entityName, final String dbClassName) {
            this.entityName = Objects.requireNonNull(entityName);
            this.dbClassName = Objects.requireNonNull(dbClassName);
            // Without a label of its own an entity is shown by its name.
            this.entityLabel = entityName;
        }

        public Builder entityLabel(final String entityLabel) {
            if (null != entityLabel) {
                this.entityLabel = entityLabel;
            }
            return this;
        }

        public Builder category(final CategoryType categoryType) {
            if (null != categoryType) {
                this.categoryType = categoryType;
            }
            return this;
        }

        public Builder entityType(final EntityType entityType) {
            if (null != entityType) {
                this.entityType = entityType;
            }
            return this;
        }

        public Builder keyProperties(final List<String> keyProperties) {
            this.keyProperties = keyProperties;
            return this;
        }

        public Builder parents(final List<String> parentClasses) {
            this.parentClasses = parentClasses;
            return this;
        }

        /**
         * The properties the entity's class declares itself.
         */
        public Builder structure(final IndexablePropertyBag.Builder directStructure) {
            this.directStructure = Objects.requireNonNull(directStructure);
            return this;
        }

        /**
         * Properties known only by name (no rule definition at hand): their type is hinted as
         * mixed content.
         */
        public Builder properties(final Collection<String> propertyNames) {
            propertyNames.forEach(name -> directStructure.property(
                    IndexableProperty.create(name).typeHint(TypeHint.MIXED).build()));
            return this;
        }

        public Builder unstructuredData(final boolean unstructuredData) {
            this.unstructuredData = unstructuredData;
            return this;
        }

        public Builder ftsExcludedProperties(final List<String> ftsExcludedProperties) {
            this.ftsExcludedProperties = ftsExcludedProperties;
            return this;
        }

        public Builder inheritFTSExclusionFromClasses(final List<String> inheritFTSExclusionFromClasses) {
            this.inheritFTSExclusionFromClasses = inheritFTSExclusionFromClasses;
            return this;
        }

        public IndexableEntity build(final ConstructedGroupContext group) {
            return new IndexableEntity(this, group);
        }
    }

    /**
     * Runs only when no inheritance source was given explicitly; an explicit list is kept as it
     * is.
     */
    public void resolveFTSExclusion() {
        final Set<IndexableEntity> alreadyProcessed = new HashSet<>();

        if(getInheritFTSExclusionFromClasses().isEmpty()) {
            getNearestParentWithFTSExclusionInfo(this, alreadyProcessed);
        }

    }

    /**
     * Walks up the parents of a given entity and adds the class names of the nearest parents with FTS exclusion information
     * to the inheritFTSExclusionFromClasses list of this entity.
     * @param entity       entity
     * @param alreadyAdded visitor set
     * @return always an empty optional
     */
    private Optional<IndexableEntity> getNearestParentWithFTSExclusionInfo(final IndexableEntity entity, final Set<IndexableEntity> alreadyAdded){

        // The visited set stops cycles and repeat walks through shared ancestors.
        if (!alreadyAdded.contains(entity)) {
            final Collection<IndexableEntity> parents = entity.getParents();
            alreadyAdded.add(entity);

            for (final IndexableEntity parentEntity : parents) {
                final Optional<IndexableEntity> parentWithFTSExclusionInfo;

                // A parent that qualifies ends the search on its branch; its own ancestors are not
                // visited from here.
                if (hasFTSExclusionProperties(parentEntity)) {
                    parentWithFTSExclusionInfo = Optional.of(parentEntity);
                } else {
                    parentWithFTSExclusionInfo = getNearestParentWithFTSExclusionInfo(parentEntity, alreadyAdded);
                }

                parentWithFTSExclusionInfo
                        .ifPresent(parent -> {
                            // Class names are added only once, in the order they are discovered.
                            if (!getInheritFTSExclusionFromClasses().contains(parent.getDbClassName())) {
                                getInheritFTSExclusionFromClasses().add(parent.getDbClassName());
                            }
                        });
            }
        }
        return Optional.empty();
    }

    private boolean hasFTSExclusionProperties(final IndexableEntity entity){
        // Either list being non-empty makes an entity count as a source.
        return !entity.getFTSExcludedProperties().isEmpty() || !entity.getInheritFTSExclusionFromClasses().isEmpty();
    }

    public Collection<String> getFTSExcludedProperties(){
        return ftsExcludedProperties;
    }

    public Collection<String> getInheritFTSExclusionFromClasses(){
        return inheritFTSExclusionFromClasses;
    }

}
