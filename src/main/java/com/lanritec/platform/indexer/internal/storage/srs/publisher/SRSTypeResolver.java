/*
 * Turns each indexable property into a JSON field definition for the SRS schema by double
 * dispatch: the property's kind selects a visit method, which picks a type and mode string and
 * hands off to createProperty. createProperty writes name, type and mode, then addFTSIndexOption
 * attaches an indexOptions object only for search flags that are switched off. Page kinds branch
 * on whether the referenced class is embedded, and the password and encrypted-text kinds
 * post-process the finished record to disable word indexing.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.TypeVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the SRS property definition for an {@link IndexableProperty}.
 */
public class SRSTypeResolver implements TypeVisitor<JsonObject> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public JsonObject visitText(IndexableProperty property) {
        // Plain text, literal, string and invalid properties all share the TEXT/SINGLE_VALUE
        // definition, so such records differ only in name and index options.
        return createProperty(property, "TEXT", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitLiteral(IndexableProperty property) {
        return createProperty(property, "TEXT", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitString(IndexableProperty property) {
        return createProperty(property, "TEXT", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitIdentifier(IndexableProperty property) {
        return createProperty(property, "IDENTIFIER", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitPassword(IndexableProperty property) {
        // Built as an ordinary TEXT record first, then indexWords is forced to false, so any
        // indexOptions already written by createProperty are extended rather than replaced.
        return withoutWordIndexing(createProperty(property, "TEXT", "SINGLE_VALUE"));
    }

    @Override
    public JsonObject visitTextEncrypted(IndexableProperty property) {
        return withoutWordIndexing(createProperty(property, "TEXT", "SINGLE_VALUE"));
    }

    @Override
    public JsonObject visitDouble(IndexableProperty property) {
        // Double and number both become DOUBLE, while decimal and amount become DECIMAL.
        return createProperty(property, "DOUBLE", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitNumber(IndexableProperty property) {
        return createProperty(property, "DOUBLE", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitDecimal(IndexableProperty property) {
        return createProperty(property, "DECIMAL", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitInteger(IndexableProperty property) {
        return createProperty(property, "INTEGER", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitAmount(IndexableProperty property) {
        return createProperty(property, "DECIMAL", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitDate(IndexableProperty property) {
        return createProperty(property, "DATE", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitTimeOfDay(IndexableProperty property) {
        return createProperty(property, "TIME_OF_DAY", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitDateTime(IndexableProperty property) {
        return createProperty(property, "DATETIME", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitTrueFalse(IndexableProperty property) {
        return createProperty(property, "TRUE_FALSE", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitStringList(IndexableProperty property) {
        // The only kind mapped to VALUE_LIST mode; the element type is still TEXT.
        return createProperty(property, "TEXT", "VALUE_LIST");
    }

    @Override
    public JsonObject visitStringGroup(IndexableProperty property) {
        // Groups are described as a single OBJECT with no definition naming a referenced class.
        return createProperty(property, "OBJECT", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitPage(IndexableProperty property) {
        return createPageProperty(property, "PAGE");
    }

    @Override
    public JsonObject visitPageList(IndexableProperty property) {
        return createPageProperty(property, "PAGE_LIST");
    }

    @Override
    public JsonObject visitPageGroup(IndexableProperty property) {
        return createProperty(property, "OBJECT", "SINGLE_VALUE");
    }

    @Override
    public JsonObject visitInvalid(IndexableProperty property) {
        return createProperty(property, "TEXT", "SINGLE_VALUE");
    }

    /**
     * Only an embedded referenced class keeps the caller's mode (PAGE or PAGE_LIST) and gets the
     * EMBED type; otherwise both page kinds collapse to OBJECT/SINGLE_VALUE, so a non-embedded
     * page list loses its list mode.
     */
    private JsonObject createPageProperty(IndexableProperty property, String mode) {
        if (property.getReferencedClass().isEmbed()) {
            return createReferencedProperty(property, "EMBED", mode);
        } else {
            return createProperty(property, "OBJECT", "SINGLE_VALUE");
        }
    }

    private JsonObject createProperty(IndexableProperty property, String type, String mode) {
        JsonObject propertyRecord = new JsonObject();
        propertyRecord.addProperty("name", property.getName());
        propertyRecord.addProperty("type", type);
        propertyRecord.addProperty("mode", mode);
        // Mutates propertyRecord in place and returns that same object, which is why the return
        // value can be ignored here.
        addFTSIndexOption(property, propertyRecord);
        return propertyRecord;
    }

    private JsonObject createReferencedProperty(IndexableProperty property, String type, String mode) {
        JsonObject propertyRecord = createProperty(property, type, mode);
        // The definition field naming the referenced class is added only when the property's
        // platform type asks for a reference; otherwise an EMBED record carries just name, type,
        // mode and options.
        if (property.getPlatformType().isReferenceNeeded()) {
            propertyRecord.addProperty("definition", property.getReferencedClass().getClassName());
        }
        return propertyRecord;
    }

    /**
     * Only flags that are false are recorded: for a property that is not full-text searchable but
     * does index whole phrases, the map holds just includeInAllContentSearch=false. Because of the
     * negated guards every stored value is false.
     */
    private JsonObject addFTSIndexOption(IndexableProperty property, JsonObject propertyRecord) {
        Map<String, Boolean> propertyValueMap = new HashMap<>();
        if (!property.fullTextSearchable()) {
            propertyValueMap.put("includeInAllContentSearch", property.fullTextSearchable());
        }

        if (!property.indexWholePhrase()) {
            propertyValueMap.put("indexWholePhrase", property.indexWholePhrase());
        }
        return addFTSBooleanIndexOptions(propertyRecord, propertyValueMap);
    }

    private JsonObject addFTSBooleanIndexOptions(JsonObject propertyRecord, Map<String, Boolean> propertyValueMap) {
        // With both flags true the record gets no indexOptions key at all, which is the case
        // withoutWordIndexing handles by creating a fresh object.
        if (propertyValueMap.isEmpty()) {
            return propertyRecord;
        }
        JsonObject indexOptions = new JsonObject();
        // Key order inside indexOptions follows HashMap iteration, so it is not guaranteed to
        // match insertion order.
        propertyValueMap.forEach(indexOptions::addProperty);
        propertyRecord.add("indexOptions", indexOptions);
        return propertyRecord;
    }

    private JsonObject withoutWordIndexing(JsonObject propertyRecord) {
        JsonObject indexOptions;
        // Reuses options written by addFTSIndexOption so that, for example,
        // includeInAllContentSearch=false survives alongside indexWords=false; getAsJsonObject
        // throws if the existing value is not a JSON object.
        if (null != propertyRecord.get("indexOptions")) {
            indexOptions = propertyRecord.get("indexOptions").getAsJsonObject();
        } else {
            indexOptions = new JsonObject();
        }
        indexOptions.addProperty("indexWords", false);
        // Needed for a newly created object and harmless for an existing one, since add replaces
        // the value under the same key.
        propertyRecord.add("indexOptions", indexOptions);
        return propertyRecord;
    }

}
