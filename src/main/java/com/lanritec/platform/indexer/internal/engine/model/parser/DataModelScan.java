/*
 * Holds per-class facts from one data model parse in maps keyed by class name, so the parser's
 * passes can write them and later read them back when building entities. Insertion-ordered maps
 * and list multimaps keep classes, parents and exclusions in the order they were added. The format
 * version decides whether classes marked as embeds are left out of the entity stream, and
 * markAsEmbed depends on category types having been recorded first.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.CategoryType;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Mutable, stateful object that can be passed between methods of parser implementation.
 */
class DataModelScan
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Values of 1 or more stream every resolved class as an entity; lower values leave out classes
     * marked as embeds.
     */
    private final int formatVersion;

    private final Map<String, IndexablePropertyBag.Builder> keyDefinitions = new LinkedHashMap<>();
    private final Map<String, EntityType> entityTypes = new LinkedHashMap<>();
    private final Map<String, CategoryType> categoryTypes = new LinkedHashMap<>();
    private final Map<String, String> entityLabels = new LinkedHashMap<>();
    /**
     * A set, so a class marked as an embed many times is counted once by embedClassesSize.
     */
    private final Set<String> classesAsEmbeds = new LinkedHashSet<>();
    /**
     * Holds only classes whose page carried the flag; isUnstructured treats the rest as false.
     */
    private Map<String, Boolean> classContainUnstructuredData = new LinkedHashMap<>();
    private final Map<String, IndexablePropertyBag.Builder> resolvedClassDefinitions = new LinkedHashMap<>();
    /**
     * List multimaps keep each class's values in insertion order and keep duplicates.
     */
    private final Multimap<String, String> classParents = LinkedListMultimap.create();
    private final Multimap<String, String> ftsExcludedProperties = LinkedListMultimap.create();
    private final Multimap<String, String> inheritFTSExclusionFromClasses = LinkedListMultimap.create();

    public DataModelScan(int formatVersion)
    {
        this.formatVersion = formatVersion;
    }

    /**
     * Defaults to format 0, the mode that filters out embed-marked classes.
     */
    public DataModelScan()
    {
        this(0);
    }

    void addEntityType(String className, EntityType resolvedType)
    {
        entityTypes.put(className, resolvedType);
    }

    void addCategoryType(String className, CategoryType resolvedType)
    {
        categoryTypes.put(className, resolvedType);
    }

    void addEntityLabel(String className, String entityLabel)
    {
        entityLabels.put(className, entityLabel);
    }

    void addFlatKeyDefinition(String className, IndexablePropertyBag.Builder keyDefinitions)
    {
        this.keyDefinitions.put(className, keyDefinitions);
    }

    IndexablePropertyBag.Builder findFlatKeyDefinition(String className)
    {
        return this.keyDefinitions.get(className);
    }

    void addResolvedClass(String className, IndexablePropertyBag.Builder resolvedDefinition)
    {
        // A null bag fails here, when the class is added, rather than when entities are built.
        resolvedClassDefinitions.put(className, Objects.requireNonNull(resolvedDefinition));
    }

    Stream<Map.Entry<String, IndexablePropertyBag.Builder>> streamNonEmbeddedEntities()
    {
        // For example, formatVersion 2 streams every resolved class, while 0 streams only those
        // absent from classesAsEmbeds.
        if (1 <= formatVersion) {
            return resolvedClassDefinitions.entrySet().stream();
        } else {
            return resolvedClassDefinitions.entrySet().stream().filter(entry -> !classesAsEmbeds.contains(entry.getKey()));
        }
    }

    void markAsEmbed(ClassReference reference)
    {
        // Example: an embedded reference to a class with category EMBED or with no category is
        // recorded, one to a DATA class is not; non-embedded references are never recorded.
        if (reference.isEmbedded() && !isBusinessClass(reference.getReferencedClass())) {
            classesAsEmbeds.add(reference.getReferencedClass());
        }
    }

    int embedClassesSize()
    {
        return classesAsEmbeds.size();
    }

    boolean isUnstructured(String className)
    {
        return classContainUnstructuredData.getOrDefault(className, false);
    }

    void setClassContainUnstructuredData(String className, ClipboardProperty unstructured)
    {
        if (unstructured != null)
            classContainUnstructuredData.put(className, Boolean.parseBoolean(unstructured.getStringValue()));
    }

    void addParent(String className, String parent)
    {
        classParents.put(className, parent);
    }

    List<String> fetchParents(String className)
    {
        // Copies into an immutable list; a class with no parents gives an empty list.
        return ImmutableList.copyOf(classParents.get(className));
    }

    EntityType fetchEntityType(String className)
    {
        // Returns null for a class with no recorded type, as the category and label lookups below
        // do too.
        return entityTypes.get(className);
    }

    CategoryType fetchCategoryType(String className)
    {
        return categoryTypes.get(className);
    }

    String fetchEntityLabel(String className)
    {
        return entityLabels.get(className);
    }

    List<String> fetchKeyProperties(String className)
    {
        // Classes without a stored key bag give an empty list instead of null.
        IndexablePropertyBag.Builder keyProperties = keyDefinitions.get(className);
        if (null != keyProperties) {
            return keyProperties.getPropertyNames();
        } else {
            return ImmutableList.of();
        }
    }

    void addFTSExcludedProperty(String className, String propertyName)
    {
        ftsExcludedProperties.put(className, propertyName);
    }

    List<String> fetchFTSExcludedProperties(String className)
    {
        return ImmutableList.copyOf(ftsExcludedProperties.get(className));
    }

    /**
     * Despite the parameter name, the values stored are class names from
     * inheritFTSExclusionFromClasses.
     */
    void addInheritFTSExclusionFromClasses(String className, String propertyName)
    {
        inheritFTSExclusionFromClasses.put(className, propertyName);
    }

    List<String> fetchInheritFTSExclusionFromClasses(String className)
    {
        return ImmutableList.copyOf(inheritFTSExclusionFromClasses.get(className));
    }

    private boolean isBusinessClass(String className)
    {
        // Classes with no recorded category count as NONE, so they are never treated as business
        // classes.
        CategoryType type = categoryTypes.getOrDefault(className, CategoryType.NONE);
        return CategoryType.WORK == type ||
                CategoryType.DATA == type ||
                CategoryType.RULE == type;
    }
}
