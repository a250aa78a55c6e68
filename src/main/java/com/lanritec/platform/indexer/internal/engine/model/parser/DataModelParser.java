/*
 * Turns a clipboard page holding a published application data model into an IndexableGroup.
 * readDataModel reads the group's key, name, format version and save time, then makes two passes
 * over the model's pxResults list. The first pass records each class's type, label, category,
 * parents, keys, FTS exclusions and unstructured flag in a DataModelScan, and the second builds
 * one resolved property bag per class from that scan. The resolved classes then become
 * IndexableEntity entries on the group builder, and the storage chosen by the StorageBridge is
 * attached last. A new scan is created for each call and carries the state between the passes.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Reads the clipboard representation of the Data Model and constructs IndexableGroup object that represents it.
 */
public class DataModelParser
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(DataModelParser.class);

    /**
     * Picks the group's storage service from the page's pyModelType; it is consulted last, after
     * all entities are on the builder.
     */
    private final StorageBridge storageBridge;
    private final CategoryTypeParser categoryTypeParser;

    @Inject
    public DataModelParser(StorageBridge storageBridge, CategoryTypeParser categoryTypeParser)
    {
        // A missing storage bridge fails here with NullPointerException instead of during the
        // first readDataModel call.
        this.storageBridge = Objects.requireNonNull(storageBridge);
        this.categoryTypeParser = categoryTypeParser;
    }

    /**
     * Builds the indexable group for the published application data model held by the given page.
     *
     * @param clipboardPage page holding the published data model
     * @return the indexable group with its entities and selected storage
     */
    public IndexableGroup readDataModel(ClipboardPage clipboardPage)
    {
        String pzInsKey = clipboardPage.getString("pzInsKey");
        String appName = clipboardPage.getString("pyAppName");
        // An absent pyModelFormatVersion counts as format 0, under which DataModelScan leaves
        // embed-marked classes out of the entities; 1 or higher keeps every resolved class.
        int formatVersion = readFormatVersion(clipboardPage.getProperty("pyModelFormatVersion"));
        // The page must carry pxSaveDateTime, since its Date is dereferenced here; its epoch
        // milliseconds become the group's publication time.
        long appPublicationTime = clipboardPage.getDate("pxSaveDateTime").getTime();

        IndexableGroup.Builder indexableAppBuilder = new IndexableGroup.Builder(pzInsKey, appName)
                .publicationTime(appPublicationTime);
        // When the model is absent this only logs a warning, so the group is still built, with no
        // entities.
        readPublishedDataModel(indexableAppBuilder, formatVersion, clipboardPage);

        return indexableAppBuilder
                .storageService(storageBridge.selectStorage("pyModelType", clipboardPage))
                .build();
    }

    private int readFormatVersion(ClipboardProperty property)
    {
        if (null != property) {
            return property.toInteger();
        } else {
            return 0;
        }
    }

    private void readPublishedDataModel(IndexableGroup.Builder builder, int formatVersion, ClipboardPage clipboardPage)
    {
        ClipboardProperty pyPublishedDataModel = clipboardPage.getProperty("pyPublishedDataModel");
        if (null != pyPublishedDataModel) {
            DataModelScan scan = parseDataModelInternals(builder, formatVersion, pyPublishedDataModel);

            // The counts come from the builder after every entity has been added; the embed count
            // is the number of distinct classes the scan marked as embeds.
            if (LOG.isDebugEnabled())
                LOG.debug("[Indexer][Data model] Loaded an application data model '%s' with %d entities, and %d embedded classes. Publication time is %d.",
                        builder.getGroupName(), builder.size(), scan.embedClassesSize(), builder.getPublicationTime());
        } else {
            LOG.warn("[Indexer][Data model] The application data model '%s' is incomplete: missing '%s'",
                    builder.getGroupName(), "pyPublishedDataModel");
        }
    }

    /**
     * The passes must run in this order: the resolver receives a scan in which the first pass has
     * already recorded every class, whatever its place in the list, and entities are built only
     * from the classes the second pass resolved.
     */
    private DataModelScan parseDataModelInternals(IndexableGroup.Builder builder, int formatVersion, ClipboardProperty pyPublishedDataModel)
    {
        DataModelScan scan = new DataModelScan(formatVersion);

        // Both passes read the same pxResults list, fetched once for each.
        readFlatClassDefinition(scan, pyPublishedDataModel.getProperty("pxResults"));
        resolveAllReferences(scan, pyPublishedDataModel.getProperty("pxResults"));
        transformToEntities(scan, builder);

        return scan;
    }

    private void readFlatClassDefinition(DataModelScan scan, ClipboardProperty entityList)
    {
        // A null or non-list pxResults adds no class in this pass.
        if (null != entityList && entityList.isList()) {
            for (ClipboardProperty entityModel : (Iterable<ClipboardProperty>) entityList) {
                readFlatClassDefinition(scan, entityModel.getPageValue());
            }
        }
    }

    private void readFlatClassDefinition(DataModelScan scan, ClipboardPage entityModel)
    {
        String className = entityModel.getString("pyClassName");
        ClipboardProperty keyList = entityModel.getProperty("pyClassKeysList");

        // The category must be recorded in this pass, since DataModelScan.markAsEmbed reads the
        // recorded categories to keep WORK, DATA and RULE classes out of the embed set.
        readClassTypeInformation(scan, className, entityModel);
        readClassLabelInformation(scan, className, entityModel);
        readCategoryTypeInformation(scan, className, entityModel);
        readInheritanceInformation(scan, className, entityModel);
        IndexablePropertyBag.Builder flatKeyDef = readFlatClassKeys(keyList);
        // The key bag is stored even when empty, so later key lookups for this class find an
        // entry.
        scan.addFlatKeyDefinition(className, flatKeyDef);

        if (LOG.isDebugEnabled())
            LOG.debug("[Indexer][Data model] Loaded indexable class definition '%s' with %d keys", className, flatKeyDef.size());

        readFTSExclusionInformation(scan, className, entityModel);
        readInheritedFTSExclusionInformation(scan, className, entityModel);
        // The flag is stored only when pyContainUnstructuredData is present; other classes read as
        // not unstructured.
        scan.setClassContainUnstructuredData(className, entityModel.getProperty("pyContainUnstructuredData"));

    }

    /**
     * Each entry's string value is added as one property name to this class's FTS exclusions;
     * entries are kept in order, duplicates included.
     */
    private static void readFTSExclusionInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        if (entityModel.containsKey("ftsExcludedProperties")) {
            ClipboardProperty ftsExclusionList = entityModel.getProperty("ftsExcludedProperties");

            for (ClipboardProperty propertyInformation : (Iterable<ClipboardProperty>) ftsExclusionList) {
                scan.addFTSExcludedProperty(className, propertyInformation.getStringValue());
            }
        }
    }

    /**
     * Each entry's string value is recorded, in order, as a class name in this class's inherited
     * FTS exclusion list.
     */
    private static void readInheritedFTSExclusionInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        if (entityModel.containsKey("inheritFTSExclusionFromClasses")) {
            ClipboardProperty inheritedFTSExclusionList = entityModel.getProperty("inheritFTSExclusionFromClasses");

            for (ClipboardProperty propertyInformation : (Iterable<ClipboardProperty>) inheritedFTSExclusionList) {
                scan.addInheritFTSExclusionFromClasses(className, propertyInformation.getStringValue());
            }
        }
    }

    private void readClassLabelInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        scan.addEntityLabel(className, entityModel.getString("pyLabel"));
    }

    /**
     * With no pyPublishedClassType the class counts as CONCRETE; otherwise the value's toString is
     * passed to EntityType.fromString.
     */
    private void readClassTypeInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        if (entityModel.containsKey("pyPublishedClassType")) {
            scan.addEntityType(className, EntityType.fromString(entityModel.get("pyPublishedClassType").toString()));
        } else {
            scan.addEntityType(className, EntityType.CONCRETE);
        }
    }

    private void readCategoryTypeInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        scan.addCategoryType(className, categoryTypeParser.parse(className, entityModel.getString("pyMetadataType")));
    }

    private void readInheritanceInformation(DataModelScan scan, String className, ClipboardPage entityModel)
    {
        // Parents are appended in list order; a class without pyPublishedParents later gets an
        // empty parent list.
        if (entityModel.containsKey("pyPublishedParents")) {
            ClipboardProperty parentList = entityModel.getProperty("pyPublishedParents");

            for (ClipboardProperty parentInformation : (Iterable<ClipboardProperty>) parentList) {
                scan.addParent(className, parentInformation.getStringValue());
            }
        }
    }

    /**
     * Each key entry is a page turned into a property by ParsingUtilities.readKey; a null key list
     * yields an empty builder, never null.
     */
    private IndexablePropertyBag.Builder readFlatClassKeys(ClipboardProperty keyList)
    {
        if (null != keyList) {
            IndexablePropertyBag.Builder bagBuilder = new IndexablePropertyBag.Builder();

            for (ClipboardProperty keyDefinition : (Iterable<ClipboardProperty>) keyList) {
                bagBuilder.property(ParsingUtilities.readKey(keyDefinition.getPageValue()));
            }

            return bagBuilder;
        }

        return new IndexablePropertyBag.Builder();
    }

    /**
     * Receives the pxResults list despite the parameter name.
     */
    private void resolveAllReferences(DataModelScan scan, ClipboardProperty pyPublishedDataModel)
    {
        // A missing pxResults is skipped, as in the first pass.
        if (null == pyPublishedDataModel) {
            return;
        }
        for (ClipboardProperty p : (Iterable<ClipboardProperty>) pyPublishedDataModel) {
            // Unlike the first pass, this loop expects every entry to have pyClassName.
            String className = p.getProperty("pyClassName").getStringValue();
            // The resolved bag is stored under the class name, so a repeated class name keeps only
            // its last bag.
            scan.addResolvedClass(className, new ClassModelReferenceResolver(scan, p).createRootPropertyBag());
        }
    }

    private void transformToEntities(DataModelScan scan, IndexableGroup.Builder indexableAppBuilder)
    {
        // Each entity uses the class name for both builder arguments, takes its structure from the
        // resolved bag and the rest from the first pass's records; entities follow pxResults
        // order.
        scan.streamNonEmbeddedEntities()
                .forEach(entry ->
                {
                    indexableAppBuilder.entity(new IndexableEntity.Builder(entry.getKey(), entry.getKey())
                            .parents(scan.fetchParents(entry.getKey()))
                            .category(scan.fetchCategoryType(entry.getKey()))
                            .entityType(scan.fetchEntityType(entry.getKey()))
                            .keyProperties(scan.fetchKeyProperties(entry.getKey()))
                            .entityLabel(scan.fetchEntityLabel(entry.getKey()))
                            .structure(entry.getValue())
                            .unstructuredData(scan.isUnstructured(entry.getKey()))
                            .ftsExcludedProperties(scan.fetchFTSExcludedProperties(entry.getKey()))
                            .inheritFTSExclusionFromClasses(scan.fetchInheritFTSExclusionFromClasses(entry.getKey())));
                });
    }
}
