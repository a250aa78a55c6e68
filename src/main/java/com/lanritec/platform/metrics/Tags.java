package com.lanritec.platform.metrics;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Immutable tag set.
 */
public class Tags {

    private static final String VERSION = "$Id:$";
    /**
     * Shared empty instance; noTags() always returns this same object.
     */
    private static final Tags NO_TAGS = new Tags();

    private final Map<String, String> tags;

    private Tags() {
        tags = ImmutableMap.of();
    }

    private Tags(Map<String, String> tags) {
        this.tags = tags;
    }

    /**
     * Create tags with one direct key/value pair. Use {@link #and(String, String)} to add further tags.
     *
     * @param name  tag name.
     * @param value tag value.
     *
     * @return a new set of tags.
     */
    public static Tags tags(String name, String value) {
        return new Tags(ImmutableMap.of(name, value));
    }

    /**
     * Returns the singleton instance which represents a set of tags with no entry.
     *
     * @return an empty set of tags.
     */
    public static Tags noTags() {
        return NO_TAGS;
    }

    /**
     * Add more tags to this tag set.
     *
     * @param name  tag name.
     * @param value tag value.
     *
     * @return a new set of tags that include the given tags.
     */
    public Tags and(String name, String value) {
        // Copies into a new map so this instance is never changed; an existing name gets the new
        // value.
        HashMap<String, String> newTags = new HashMap<>(tags);
        newTags.put(name, value);
        return new Tags(newTags);
    }

    /**
     * Add more tags to this tag set.
     *
     * @param moreTags tags to be added.
     *
     * @return a new set of tags that include the given tags.
     */
    public Tags and(Tags moreTags) {
        HashMap<String, String> newTags = new HashMap<>(tags);
        // On a duplicate name the value from moreTags wins.
        newTags.putAll(moreTags.tags);
        return new Tags(newTags);
    }

    /**
     * Check if this set of tags contains other set of tags.
     *
     * @param subset tags to be checked.
     *
     * @return {@code true} if this tags are a superset of the given tags, {@code false} otherwise.
     */
    public boolean contains(Tags subset) {
        // Compares whole entries, so a matching name with a different value counts as missing; an
        // empty subset is always contained.
        Set<Map.Entry<String, String>> original = tags.entrySet();
        for (Map.Entry<String, String> entry : subset.tags.entrySet()) {
            if (!original.contains(entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether no tags are present.
     *
     * @return {@code true} if the set is empty, {@code false} otherwise.
     */
    public boolean hasNoTags() {
        return size() == 0;
    }

    /**
     * Number of tags in this set.
     *
     * @return tag count.
     */
    public int size() {
        return tags.size();
    }

    /**
     * Returns a copy of the tags as a map.
     *
     * @return an immutable {@link Map} of the tags.
     */
    public ImmutableMap<String, String> asMap() {
        return ImmutableMap.copyOf(tags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tags tags1 = (Tags) o;
        // Equality is by map content only, so an ImmutableMap-backed and a HashMap-backed set with
        // the same entries are equal.
        return Objects.equal(tags, tags1.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tags);
    }

    @Override
    public String toString() {
        // Sorting by key makes the text independent of HashMap order, e.g. Tags[a=1, b=2].
        TreeMap<String, String> sorted = new TreeMap<>(tags);
        StringBuilder builder = new StringBuilder("Tags[");
        Joiner.on(", ").withKeyValueSeparator("=").appendTo(builder, sorted).append(']');
        return builder.toString();
    }
}
