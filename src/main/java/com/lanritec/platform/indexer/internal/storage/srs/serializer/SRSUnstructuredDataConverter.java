/*
 * Converts the parts of a clipboard page that lie outside an entity's structured definition into a
 * JSON object of plain strings. It walks the page breadth-first through a FIFO queue of properties
 * tagged with their depth. Nested pages, lists and groups are expanded into the queue, reference
 * (non-embedded) pages are skipped, and scalar values are stored under keys 1, 2, 3 and so on. The
 * walk is bounded by settings for maximum depth and maximum property count, which are loaded
 * lazily on first use and then shared by later calls. Reaching the count limit stops the walk and
 * adds a "_complete_instance" marker.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import javax.inject.Inject;

import org.json.simple.JSONObject;

public class SRSUnstructuredDataConverter
implements UnstructuredDataConverter {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private LogHelper log = new LogHelper(SRSUnstructuredDataConverter.class);
    /**
     * Not referenced by the shown code.
     */
    private static final boolean HAS_REACHED_MAX_LIMIT = true;
    /**
     * Stays 0 until the settings are imported, which convert does before any traversal.
     */
    private volatile int maxProperties = 0;
    private volatile int maxDepth = 0;
    /**
     * Also serves as the "settings loaded" flag: importUnstructuredSettings reads the settings
     * only while this is null.
     */
    private volatile Set<String> ignoredProperties = null;
    private SRSUnstructuredDataIndexableFields indexableFields = new SRSUnstructuredDataIndexableFields();
    private IndexerSettings indexerSettings;

    @Inject
    SRSUnstructuredDataConverter(IndexerSettings indexerSettings) {
        this.indexerSettings = indexerSettings;
    }

    @Override
    public Optional<JSONObject> convert(ClipboardPage clipboardPage, IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter) {
        // Entities without unstructured data never trigger the settings import or a traversal.
        if (indexableEntity.hasUnstructuredData()) {
            this.importUnstructuredSettings();
            return this.constructUnstructuredProperties(clipboardPage, indexableEntity, converter);
        }
        return Optional.empty();
    }

    private void importUnstructuredSettings() {
        if (null == this.ignoredProperties) {
            this.maxProperties = this.indexerSettings.getMaxUnstructuredPropertyCount();
            this.maxDepth = this.indexerSettings.getMaxUnstructuredTraversalDepth();
            this.ignoredProperties = this.indexerSettings.getIgnoredUnstructuredProperties();
        }
    }

    private Optional<JSONObject> constructUnstructuredProperties(ClipboardPage clipboardPage, IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter) {
        LinkedList<ClipboardPropertyByDepth> propertiesToVisit = new LinkedList<ClipboardPropertyByDepth>();
        this.addFirstLevelPropertiesToQueue(clipboardPage, propertiesToVisit);
        ProcessedData processedData = this.processData(indexableEntity, converter, propertiesToVisit);
        JSONObject jsonObject = processedData.getJsonObject();
        // An object holding no values is reported as absent rather than as an empty JSON object.
        if (jsonObject.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(jsonObject);
    }

    private void addFirstLevelPropertiesToQueue(ClipboardPage clipboardPage, Queue<ClipboardPropertyByDepth> queue) {
        // Top-level properties are depth 1; each nesting level adds one.
        int currentDepth = 1;
        for (ClipboardProperty property : (Collection<ClipboardProperty>) clipboardPage.values()) {
            if (this.isReferenceProperty(property)) continue;
            this.addToQueue(queue, new ClipboardPropertyByDepth(currentDepth, property));
        }
    }

    private boolean isReferenceProperty(ClipboardProperty property) {
        // A page property counts as a reference when its page is not embedded; these are never
        // followed, which keeps the walk inside the instance.
        return property.isPage() && !property.getPageValue().isEmbedded();
    }

    private ProcessedData processData(IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter, Queue<ClipboardPropertyByDepth> propertiesToVisit) {
        ProcessedData processedData = new ProcessedData(converter);
        IndexablePropertyBag indexablePropertyBag = indexableEntity.getFlatStructure();
        // poll takes from the head while children are added at the tail, so properties are visited
        // level by level.
        while (!propertiesToVisit.isEmpty()) {
            ClipboardPropertyByDepth property = propertiesToVisit.poll();
            // top-level properties already in the structured definition are skipped
            if (property.getCurrentDepth() <= 1 && indexablePropertyBag.getProperty(property.getName()).isPresent() || !this.process(processedData, property, propertiesToVisit)) continue;
            // The loop stops only when process reports the count limit; depth-limited properties
            // just continue.
            break;
        }
        return processedData;
    }

    private boolean process(ProcessedData processedData, ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit) {
        // Checked before the current property is handled, so with maxProperties 2 the third
        // candidate adds "_complete_instance" instead of a value, and the walk ends.
        if (processedData.getNumberOfProperties() >= this.maxProperties) {
            processedData.putReachedMaxLimitProperty();
            return true;
        }
        // A property whose depth is at least maxDepth is dropped without being expanded; with
        // maxDepth 3, only depths 1 and 2 are handled.
        if (clipboardProperty.getCurrentDepth() >= this.maxDepth) {
            return false;
        }
        // Lists and groups are tested before pages, so each element of a page list is queued
        // individually as its own page property.
        if (clipboardProperty.isListOrGroup()) {
            this.addPropertiesToQueue(clipboardProperty, propertiesToVisit);
        } else if (clipboardProperty.getClipboardProperty().isPage()) {
            this.addPagePropertiesToQueue(clipboardProperty, propertiesToVisit);
        } else {
            this.putProperty(processedData, clipboardProperty.getClipboardProperty());
        }
        return false;
    }

    private void addPropertiesToQueue(ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit) {
        // Each element goes one level deeper than its list or group.
        for (ClipboardProperty property : (Iterable<ClipboardProperty>) clipboardProperty.getClipboardProperty()) {
            if (this.isReferenceProperty(property)) continue;
            this.addToQueue(propertiesToVisit, new ClipboardPropertyByDepth(clipboardProperty.getCurrentDepth() + 1, property));
        }
    }

    private void addToQueue(Queue<ClipboardPropertyByDepth> queue, ClipboardPropertyByDepth property) {
        // Caps the queue at Integer.MAX_VALUE entries; further entries are dropped, with a debug
        // message when debug logging is on.
        if (queue.size() < Integer.MAX_VALUE) {
            queue.add(property);
        } else if (this.log.isDebugEnabled()) {
            this.log.debug("[Indexer] Exceeds queue size: %s, property name: %s", new Object[]{queue.size(), property.getName()});
        }
    }

    private void addPagePropertiesToQueue(ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit) {
        ClipboardProperty property = clipboardProperty.getClipboardProperty();
        if (this.isReferenceProperty(property)) {
            return;
        }
        // Children of an embedded page are queued one level deeper, with nested references
        // filtered out again.
        for (ClipboardProperty p : (Collection<ClipboardProperty>) property.getPageValue().values()) {
            if (this.isReferenceProperty(p)) continue;
            this.addToQueue(propertiesToVisit, new ClipboardPropertyByDepth(clipboardProperty.getCurrentDepth() + 1, p));
        }
    }

    private void putProperty(ProcessedData processedData, ClipboardProperty clipboardProperty) {
        // Ignored names and non-parsable types are filtered here, so they do not count toward
        // maxProperties.
        if (this.ignoredProperties.contains(clipboardProperty.getName())) {
            return;
        }
        if (!this.indexableFields.hasParsablePropertyType(clipboardProperty.getType())) {
            return;
        }
        processedData.putProperty(clipboardProperty);
    }

    private static class ClipboardPropertyByDepth {
        private int currentDepth;
        private ClipboardProperty clipboardProperty;

        /**
         * Pairs a clipboard property with its depth in the walk, because the depth is needed for
         * the depth limit and the top-level skip.
         */
        ClipboardPropertyByDepth(int currentDepth, ClipboardProperty clipboardProperty) {
            this.currentDepth = currentDepth;
            this.clipboardProperty = clipboardProperty;
        }

        int getCurrentDepth() {
            return this.currentDepth;
        }

        public ClipboardProperty getClipboardProperty() {
            return this.clipboardProperty;
        }

        public String getName() {
            return this.clipboardProperty.getName();
        }

        public boolean isListOrGroup() {
            return this.clipboardProperty.isList() || this.clipboardProperty.isGroup();
        }
    }

    private static class ProcessedData {
        /**
         * Keys are the running count, so they are consecutive numbers starting at 1.
         */
        private JSONObject jsonObject = new JSONObject();
        private int numberOfProperties = 0;
        private ClipboardPropertyToValueConverter propertyToValueConverter;

        public ProcessedData(ClipboardPropertyToValueConverter propertyToValueConverter) {
            this.propertyToValueConverter = propertyToValueConverter;
        }

        public void putProperty(ClipboardProperty property) {
            // Values that convert to null or to blank text are dropped before the count is
            // increased, so they consume neither a key nor the limit.
            Object value = this.propertyToValueConverter.tryToValue(property);
            if (null == value) {
                return;
            }
            String string = value.toString();
            if (StringUtils.isBlank(string)) {
                return;
            }
            ++this.numberOfProperties;
            // The count is increased first, so the first stored value gets key 1 and the count
            // always equals the highest key used.
            this.jsonObject.put(this.numberOfProperties, string);
        }

        public void putReachedMaxLimitProperty() {
            // Added at most once, since the walk stops right after the limit is reached.
            this.jsonObject.put("_complete_instance", true);
        }

        public JSONObject getJsonObject() {
            return this.jsonObject;
        }

        public int getNumberOfProperties() {
            return this.numberOfProperties;
        }
    }
}
