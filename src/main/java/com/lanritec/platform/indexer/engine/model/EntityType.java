/*
 * Two entity types keyed by discriminator strings. Parsing passes CONCRETE as the fallback, the
 * same default the entity builder starts with.
 */
package com.lanritec.platform.indexer.engine.model;

import com.lanritec.platform.search.toolset.FastEnumLookup;

/**
 * The entity types supported by an indexable model
 */
public enum  EntityType {
    CONCRETE("Concrete"),ABSTRACT("Abstract");

    private static final FastEnumLookup<String, EntityType> LOOKUP = new FastEnumLookup<>(EntityType.class, t -> t.discriminator);

    private final String discriminator;


    EntityType(String discriminator) {
        this.discriminator = discriminator;
    }

    public static EntityType fromString(String discriminator) {
        // Matches on the discriminator, so "Abstract" gives ABSTRACT.
        return LOOKUP.findOrDefault(discriminator, CONCRETE);
    }

    public String getDiscriminator() {
        return discriminator;
    }
}
