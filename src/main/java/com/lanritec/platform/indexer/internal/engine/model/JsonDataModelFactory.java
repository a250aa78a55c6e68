/*
 * Parses the definition with Gson and adds one entity per top-level member, in the members' order,
 * to a group builder keyed by MODEL_KEY and the group id. It then binds the group to one fixed
 * storage service.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a Pega BI group data model that has no database representation from a JSON property
 * definition: one member per entity, named by the entity, holding the entity's class and the names
 * of its properties, for example
 * <pre>{"Order": {"className": "Data-Order", "properties": ["Id", "Amount"]}}</pre>
 */
public class JsonDataModelFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String MODEL_KEY = "model-without-db-representation";

    public IndexableGroup buildGroup(String groupId, String propertyDefJson) {
        final IndexableGroup.Builder builder = new IndexableGroup.Builder(MODEL_KEY, groupId);
        // Input that is not a JSON object, or a member that is not an object, throws from Gson's
        // getAsJsonObject, so a malformed definition fails the whole build.
        final JsonObject definition = new JsonParser().parse(propertyDefJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entity : definition.entrySet()) {
            final JsonObject entityDefinition = entity.getValue().getAsJsonObject();
            final List<String> properties = new ArrayList<>();
            final JsonArray propertyNames = entityDefinition.getAsJsonArray("properties");
            // An absent "properties" member gives null, leaving the entity with no properties:
            // {"Item": {"className": "Data-Item"}} yields entity Item of class Data-Item with an
            // empty list.
            if (null != propertyNames) {
                propertyNames.forEach(name -> properties.add(name.getAsString()));
            }
            // className is required: without it, get returns null and getAsString throws a
            // NullPointerException.
            builder.entity(IndexableEntity.entity(entity.getKey(), entityDefinition.get("className").getAsString())
                    .properties(properties));
        }
        return builder.storageService(ExternalStorageServiceImpl.PEGA_BI).build();
    }
}
