/*
 * Maps labels to a fixed set of categories. Parsing a label passes NONE as the fallback, and only
 * three of the five categories are returned as displayed.
 */
package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.search.toolset.FastEnumLookup;

import java.util.List;

/**
 * Indexable enum types
 */
public enum CategoryType {
    RULE("Rule"),
    DATA("Data"),
    WORK("Work"),
    EMBED("Embed"),
    NONE("None");

    /**
     * Discriminator uses the classic label mapping
     */
    private static final FastEnumLookup<String, CategoryType> LOOKUP = new FastEnumLookup<>(CategoryType.class, CategoryType::getName);

    private final String name;

    /**
     * The categories that are displayed
     *
     * @return list of categories
     */
    public static List<CategoryType> getDisplayedCategories() {
        // EMBED and NONE are left out of this immutable list.
        return ImmutableList.of(RULE, DATA, WORK);
    }

    CategoryType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static CategoryType enumOf(final String categoryType) {
        // Looks up by the label given in the constructor, so "Rule" gives RULE, with NONE passed
        // as the fallback.
        return LOOKUP.findOrDefault(categoryType, NONE);
    }
}
