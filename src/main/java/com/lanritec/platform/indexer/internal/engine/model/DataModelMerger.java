/*
 * Builds one indexable group out of several by collecting every input group's entities, database
 * keys and latest publication time into a single builder. The resulting key joins the storage
 * service prefix and the model key with a dollar sign. Entities are gathered in a merging context
 * across all groups and written into the builder once, after the loop.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * The data model merger.
 */
public class DataModelMerger {

    /**
     * The Version.
     */
    private final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Groups data model given list of indexable groups.
     * <p>
     * Effectively it compacts entities with same name grouped together from input groups.
     * </p>
     *
     * @param modelKey       the resulting model key to be used (prefix is added automatically)
     * @param storageService the storage service to be used for entity elements
     * @param indexableGroup the input entities
     * @return the merged group data model
     */
    public IndexableGroup merge(String modelKey, ExternalStorageService storageService,
                                Collection<IndexableGroup> indexableGroup) {
        // For example, a prefix "idx" and model key "sales" give the group key "idx$sales".
        final IndexableGroup.Builder groupBuilder = new IndexableGroup.Builder(
                storageService.getPrefix() + "$" + modelKey)
                .storageService(storageService);
        // A null or empty collection still yields a group with the prefixed key and the storage
        // service, but no entities or keys.
        if (CollectionUtils.isEmpty(indexableGroup)) {
            return groupBuilder.build();
        }

        // A single context spans all input groups, so entities from different groups are combined
        // before anything reaches the builder.
        MergingContext mergingContext = new MergingContext(this, null);
        for (IndexableGroup group : indexableGroup) {
            mergingContext.includeEntities(group); // entities from group
            groupBuilder.keys(group.getPzInsKeys()) // tracked group pzinskeys
                    .ifGreaterPublicationTime(group.getPublicationTime()); // the highest "model publication time"
        }
        // This must run after the loop; calling it inside the loop would insert partial entity
        // sets.
        mergingContext.insertIntoGroup(groupBuilder);
        return groupBuilder.build();
    }

}
