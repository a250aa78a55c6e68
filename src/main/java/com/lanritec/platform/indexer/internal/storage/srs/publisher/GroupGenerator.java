/*
 * Serializes one IndexableGroup into the JSON variables object of the SRS publication query, under
 * the single key "model". It reads the group's entities in order. For each entity it uses the
 * owning generator's name normalizer, applied to class and parent names, and its type resolver,
 * which turns each direct property into its JSON definition.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;

/**
 * Builds the $model variable of the SRS publication query for one group: the group name and one
 * record per entity class, with the class's SRS name (the normalizer's form of the class name) and
 * original name, label, category, parents, keys and the SRS definition of each of its direct
 * properties (from the type resolver).
 */
class GroupGenerator {

    private final SRSPublicationGenerator generator;
    private final IndexableGroup group;

    GroupGenerator(SRSPublicationGenerator generator, IndexableGroup group) {
        this.generator = generator;
        this.group = group;
    }

    /**
     * Returns the wrapper {"model": {"name": ..., "classes": [...]}}, not the model itself. A
     * group without entities yields an empty classes array.
     */
    JsonObject generateModelInput() {
        final JsonObject model = new JsonObject();
        model.addProperty("name", group.getKey());
        final JsonArray classes = new JsonArray();
        for (IndexableEntity entity : group.getEntities()) {
            classes.add(generateClass(entity));
        }
        model.add("classes", classes);

        final JsonObject variables = new JsonObject();
        variables.add("model", model);
        SRSPublicationGenerator.LOG.debug("[SRS publication] Generated the model of '%s' with %d classes", group.getKey(), classes.size());
        return variables;
    }

    private JsonObject generateClass(IndexableEntity entity) {
        final JsonObject classRecord = new JsonObject();
        // The normalized name identifies the record and the raw name is kept beside it. Parents
        // are normalized the same way, so they match the identifiers of other records.
        classRecord.addProperty("name", generator.normalizer.convertToSAS(entity.getDbClassName()));
        classRecord.addProperty("originalName", entity.getDbClassName());
        classRecord.addProperty("label", entity.getEntityLabel());
        classRecord.addProperty("category", entity.getCategoryType().getName());
        classRecord.addProperty("unstructured", entity.hasUnstructuredData());

        final JsonArray parents = new JsonArray();
        entity.getParentClasses().forEach(parent -> parents.add(generator.normalizer.convertToSAS(parent)));
        classRecord.add("parents", parents);

        final JsonArray keys = new JsonArray();
        entity.getKeyProperties().forEach(keys::add);
        classRecord.add("keys", keys);

        final JsonArray properties = new JsonArray();
        // Properties come from the direct structure only, each resolved by the shared type
        // resolver in the structure's order.
        for (IndexableProperty property : entity.getDirectStructure().getProperties()) {
            properties.add(property.acceptType(generator.typeResolver));
        }
        classRecord.add("properties", properties);
        return classRecord;
    }
}
