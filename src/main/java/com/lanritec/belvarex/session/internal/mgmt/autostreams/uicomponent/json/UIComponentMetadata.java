/*
 * Wraps one Gson JsonObject as a mutable metadata tree that holds flat string and boolean
 * properties, child metadata objects, arrays of children under one key, and values reached by
 * dotted paths. The metadata field is the only state; adoptJSON replaces it wholesale, and
 * getObject hands out the live object rather than a copy. putMetadata and addMetadataInArray store
 * the child's own JsonObject, so later edits to a child also show in the parent's JSON.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponentInfo;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

public class UIComponentMetadata implements IUIComponentMetadata
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Both constructors assign this, and adoptJSON swaps it for a freshly parsed tree.
     */
    private JsonObject metadata = new JsonObject();

    public UIComponentMetadata() {
        this.metadata = new JsonObject();
    }

    public UIComponentMetadata(JsonObject json) {
        // The passed object is kept as is, so anyone else holding it sees every change made
        // through this wrapper.
        this.metadata = json;
    }

    @Override
    public IUIComponentInfo getInfo()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void putString(String key, String value)
    {
        metadata.addProperty(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringIfPresent(String key) {
        JsonElement elem = metadata.get(key);
        // A missing key and an explicit JSON null both give null, which getString then turns into
        // the empty string.
        if (elem == null || (elem != null && elem.isJsonNull())) {
            return null;
        }
        // Number and boolean values come back in their text form.
        return elem.getAsString();
    }

    private static final String EMPTY = "";

    @Override
    public String getString(String key) {
        String result = getStringIfPresent(key);
        if (result == null) {
            return EMPTY;
        }
        return result;
    }

    @Override
    public String getJSON() {
        return metadata.toString();
    }

    @Override
    public JsonObject getObject() {
        return metadata;
    }

    @Override
    public void putMetadata(String key, IUIComponentMetadata childData) {
        // The child's live JsonObject is inserted under the key, replacing any value already
        // there.
        metadata.add(key, childData.getObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMetadataInArray(String key, IUIComponentMetadata meta) {
        // Reuses an existing array under the key so repeated calls append; an explicit JSON null
        // counts as no array, and any other non-array value under the key makes getAsJsonArray throw.
        JsonElement existing = metadata.get(key);
        JsonArray jsonArr = (existing == null || existing.isJsonNull()) ? null : metadata.getAsJsonArray(key);
        if (jsonArr == null) {
            jsonArr = new JsonArray();
            metadata.add(key, jsonArr);
        }
        jsonArr.add(meta.getObject());
    }

    @Override
    public void put(String key, boolean flag)
    {
        metadata.addProperty(key, flag);
    }

    @Override
    public void put(String key, String value) {
        metadata.addProperty(key, value);
    }
    @Override
    public Object remove(String key) {
        // Returns the removed JsonElement, or null when the key was absent.
        return metadata.remove(key);
    }

    @Override
    public void putNestedProperty(String key, String value) {

        JsonObject jsonObj = null;
        JsonObject jsonPreObj = null;
        // For "a.b.c" the first segment is fetched or created on the root, middle segments are
        // walked and created as needed, and the value is set as "c" on object "b". An existing
        // non-object value on the path makes getAsJsonObject throw ClassCastException.
        String[] keys = key.split("\\.");

        int keysSize = keys.length;
        jsonPreObj = metadata.getAsJsonObject(keys[0]);
        if (jsonPreObj == null) {
            jsonPreObj = new JsonObject();
            metadata.add(keys[0],  jsonPreObj);
        }
        jsonObj = jsonPreObj;
        for (int i = 1; i < keysSize - 1; i++) {
            jsonObj = jsonPreObj.getAsJsonObject(keys[i]);
            if (jsonObj == null) {
                jsonObj = new JsonObject();
                jsonPreObj.add(keys[i],  jsonObj);
            }
            jsonPreObj = jsonObj;
        }
        jsonObj.addProperty(keys[keysSize - 1], value);

    }

    @Override
    public String getNestedProperty(String key) {

        JsonObject jsonNestedObj = null;
        String[] keys = key.split("\\.");

        int keysSize = keys.length;
        // Unlike putNestedProperty, this walk creates nothing, so a missing segment or last key
        // ends in a NullPointerException.
        jsonNestedObj = metadata.getAsJsonObject(keys[0]);
        for (int i = 1; i < keysSize - 1; i++) {
            jsonNestedObj = jsonNestedObj.getAsJsonObject(keys[i]);
        }
        return jsonNestedObj.get(keys[keysSize - 1]).getAsString();
    }

    @Override
    public void put(String key, IUIComponentMetadata[] metadatas) {
    }

    @Override
    public void adoptJSON(String json) {
        JsonParser jsonParser = new JsonParser();
        // The parsed root is cast to JsonObject, so JSON whose top level is not an object throws
        // ClassCastException. Objects obtained earlier from getObject still point to the old tree.
        this.metadata = (JsonObject)jsonParser.parse(json);
    }

    @Override
    public JsonObject getNestedObject(String key) {
        JsonObject jsonNestedObj = null;
        String[] keys = key.split("\\.");

        int keysSize = keys.length;
        // Returns the object that holds the last segment, not the value at it: "a.b.c" yields
        // metadata.a.b, and the single segment "a" yields metadata.a.
        jsonNestedObj = metadata.getAsJsonObject(keys[0]);
        for (int i = 1; i < keysSize - 1; i++) {
            jsonNestedObj = jsonNestedObj.getAsJsonObject(keys[i]);
        }
        return jsonNestedObj;
    }
}
