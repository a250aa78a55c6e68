/*
 * Holds the fixed values the publication code shares, and is never instantiated. The two
 * ApplicationData models are built once, each with an empty second argument, and every flow shares
 * the same instances. The skipped-reference set holds upper-case names only, so a caller must
 * upper-case a class name before looking it up: "Work-" matches once it becomes "WORK-", while an
 * unconverted "Work-" is not found.
 */
package com.lanritec.platform.indexer.internal.publication;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.platform.indexer.publication.model.PublishedType;

import java.util.Set;

/**
 * Names the data model publication shares: the two models a storage always holds (the platform's
 * own classes, published by the "Platform" flow, and the applications' classes, published by the
 * "Application" flow), the type of the generated work instance name, and the generic classes a
 * reference to which is dropped from a published model.
 */
public final class PublicationConstants {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The model of the platform's own classes.
     */
    public static final DataModelPublicationAPI.ApplicationData PLATFORM_MODEL =
            new DataModelPublicationAPI.ApplicationData("Platform", "");

    /**
     * The model of the classes of all applications.
     */
    public static final DataModelPublicationAPI.ApplicationData APPLICATIONS =
            new DataModelPublicationAPI.ApplicationData("Applications", "");

    /**
     * The type of the generated _instancename property of Work-.
     */
    public static final PublishedType INSTANCENAME_PROPERTY_TYPE = PublishedType.TEXT;

    /**
     * Classes (in upper case) that every class may refer to; such references say nothing about
     * the referring class and are not indexed.
     */
    public static final Set<String> SKIP_GENERIC_CLASS_REFERENCES = ImmutableSet.of("@BASECLASS", "WORK-", "DATA-",
            "EMBED-", "HISTORY-", "INDEX-", "LINK-", "RULE-", "SYSTEM-");

    /**
     * Private, so this holder of constants has no instances and only its static fields are used.
     */
    private PublicationConstants() {
    }
}
