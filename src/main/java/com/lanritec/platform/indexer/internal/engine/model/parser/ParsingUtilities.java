/*
 * Static helpers shared by the parsing steps; the private constructor keeps the class from being
 * instantiated.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.PlatformType;
import com.lanritec.platform.indexer.publication.model.PublishedType;

/**
 * Reading of the pieces of a published data model page that more than one parsing step needs.
 */
final class ParsingUtilities {

    private ParsingUtilities() {
    }

    /**
     * A class key (an Embed-ClassKeys page): a property that identifies the instance.
     */
    static IndexableProperty readKey(ClipboardPage keyDefinition) {
        // Every key is typed IDENTIFIER whatever its published definition, and only its name is
        // read.
        return IndexableProperty.create(keyDefinition.getString("pyKeyName"))
                .platformType(PlatformType.IDENTIFIER)
                .build();
    }

    /**
     * The platform type of a published property, from its type and mode names; the published and
     * the platform type of one kind share their name but for the word separators. Unknown
     * combinations are INVALID.
     */
    static PlatformType readPlatformType(String typeName, String modeName) {
        // Underscores are dropped on both sides before comparing, so a published constant A_B
        // matches a platform constant AB or A_B. The first platform constant in declaration order
        // that matches wins.
        String publishedName = PublishedType.fromTypeAndMode(typeName, modeName).name().replace("_", "");
        for (PlatformType type : PlatformType.values()) {
            if (type.name().replace("_", "").equals(publishedName)) {
                return type;
            }
        }
        // Reached only when no platform constant matches the published kind.
        return PlatformType.INVALID;
    }
}
