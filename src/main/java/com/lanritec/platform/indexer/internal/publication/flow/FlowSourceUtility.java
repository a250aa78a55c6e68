/*
 * Provides stateless static helpers for reading clipboard data in the flow. One walks a page list
 * and passes each page through a reader function to a consumer. The other maps a class name to a
 * metadata type by its root prefix, using a table fixed when the class loads.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Reading helpers shared by the flow's sources and transformers.
 */
public final class FlowSourceUtility {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The metadata types of the platform's root classes, as ClassInfoBehavior selects them for
     * their engine definitions.
     */
    private static final Map<String, String> KNOWN_METADATA_TYPES = ImmutableMap.of(
            "Work-", "CaseClass",
            "Rule-", "RuleClass",
            "Embed-", "EmbedClass",
            "Data-", "DataClass");

    private FlowSourceUtility() {
    }

    /**
     * Reads each page of a page list, in order, and hands what the reader makes of it to the
     * consumer. A missing property reads as an empty list.
     */
    public static <T> void readList(ClipboardProperty pageList, Function<ClipboardPage, T> reader, Consumer<T> consumer) {
        // Without this guard, the for-each below would throw a NullPointerException on a missing
        // property.
        if (null == pageList) {
            return;
        }
        // The cast requires a list-shaped property. Each item's page value goes to the reader, and
        // whatever the reader returns, including null, is passed on to the consumer.
        for (ClipboardProperty item : (Iterable<ClipboardProperty>) pageList) {
            consumer.accept(reader.apply(item.getPageValue()));
        }
    }

    /**
     * @return the metadata type of a root class of the platform or of one of its descendants by
     * name, or null for a class under no known root
     */
    public static String fetchKnownMetadataType(String className) {
        // Entries are tried in insertion order and the first matching prefix wins. Matching is
        // case-sensitive, so "Work-Case" yields "CaseClass" while "WORK-CASE" yields null. The
        // name must not be null.
        for (Map.Entry<String, String> root : KNOWN_METADATA_TYPES.entrySet()) {
            if (className.startsWith(root.getKey())) {
                return root.getValue();
            }
        }
        return null;
    }
}
