/*
 * Turns a clipboard page into a JSON object by walking a property bag. Each bag property is first
 * offered to the generator launcher. If the launcher does not take it, the page's value is
 * converted, recursing with the resolved bag for page properties. The top-level call uses the
 * entity's flat structure, then adds unstructured data from the converter registered for the
 * entity's external storage type, when one exists. The generator launcher and the unstructured
 * converters are both read from the owning converter.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolver;
import com.lanritec.platform.indexer.engine.model.reference.ResolvedReference;
import com.lanritec.platform.indexer.internal.engine.IndexerConstants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes one clipboard page as the JSON document of an indexable entity: the properties of the
 * entity's flat structure, generated values first, embedded pages through the reference resolver
 * (a page whose reference resolves to nothing is left out), scalar values through the storage's
 * value converter, and the storage's unstructured data under {@link IndexerConstants#UNSTRUCTURED_DATA}.
 */
class JsonConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardPageToIndexContentConverter owner;
    private final ReferenceResolver selector;
    private final ClipboardPropertyToValueConverter converter;

    JsonConverter(ClipboardPageToIndexContentConverter owner,
                  ReferenceResolver selector,
                  ClipboardPropertyToValueConverter converter) {
        this.owner = owner;
        this.selector = selector;
        this.converter = converter;
    }

    JSONObject toJson(ClipboardPage clipboardPage, IndexableEntity entity) {
        final JSONObject json = toJson(clipboardPage, entity.getFlatStructure());
        // With no converter for the storage type, or an empty result from it, the key is not
        // written at all.
        final UnstructuredDataConverter unstructured = owner.unstructuredDataConverter.get(entity.getExternalStorageType());
        if (null != unstructured) {
            unstructured.convert(clipboardPage, entity, converter)
                    .ifPresent(data -> json.put(IndexerConstants.UNSTRUCTURED_DATA, data));
        }
        return json;
    }

    private JSONObject toJson(ClipboardPage page, IndexablePropertyBag bag) {
        final JSONObject json = new JSONObject();
        for (IndexableProperty property : bag.getProperties()) {
            // The launcher writes a generated value into json itself, and the page's own value for
            // that property is then ignored.
            if (owner.generatorLauncher.attemptGeneratingValue(property, page, json)) {
                continue;
            }
            final ClipboardProperty clipboardProperty = page.getIfPresent(property.getName());
            // Properties absent from the page are left out rather than written as null.
            if (null == clipboardProperty) {
                continue;
            }
            final Object value = toValue(property, clipboardProperty);
            // A null value, such as an embedded page whose reference is unresolved, leaves the key
            // out.
            if (null != value) {
                json.put(property.getName(), value);
            }
        }
        return json;
    }

    private Object toValue(IndexableProperty property, ClipboardProperty clipboardProperty) {
        if (clipboardProperty.isPage()) {
            final IndexablePropertyBag bag = embeddedBag(property);
            if (null == bag) {
                return null;
            }
            // Page lists keep their element order in an array, page groups become an object keyed
            // by each element's subscript name, and a single page becomes one object. All three
            // use the same resolved bag.
            if (clipboardProperty.isList()) {
                final JSONArray pages = new JSONArray();
                for (ClipboardProperty element : clipboardProperty) {
                    pages.add(toJson(element.getPageValue(), bag));
                }
                return pages;
            }
            if (clipboardProperty.isGroup()) {
                final JSONObject pages = new JSONObject();
                for (ClipboardProperty element : clipboardProperty) {
                    pages.put(element.getName(), toJson(element.getPageValue(), bag));
                }
                return pages;
            }
            return toJson(clipboardProperty.getPageValue(), bag);
        }
        if (clipboardProperty.isList()) {
            final JSONArray values = new JSONArray();
            // Unlike top-level values, list and group elements are kept even when the converter
            // returns null.
            for (ClipboardProperty element : clipboardProperty) {
                values.add(converter.tryToValue(element));
            }
            return values;
        }
        if (clipboardProperty.isGroup()) {
            final JSONObject values = new JSONObject();
            for (ClipboardProperty element : clipboardProperty) {
                values.put(element.getName(), converter.tryToValue(element));
            }
            return values;
        }
        return converter.tryToValue(clipboardProperty);
    }

    private IndexablePropertyBag embeddedBag(IndexableProperty property) {
        final ResolvedReference reference = selector.resolveReference(property);
        // A non-empty reference is expected to carry a bag.
        return reference.isEmpty() ? null : reference.getPropertyBag().get();
    }
}
