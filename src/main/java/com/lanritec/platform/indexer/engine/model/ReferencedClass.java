/*
 * Holds the class a page property refers to and whether that class is embedded. Instances are
 * built only through the embedded and entity factories or as the shared NO_REFERENCE, are
 * immutable, and compare by class name and embed flag.
 */
package com.lanritec.platform.indexer.engine.model;

import java.util.Objects;

/**
 * The class a page property refers to, and whether that class is embedded (its pages are indexed
 * inside the referring instance) or an entity of its own.
 */
public final class ReferencedClass {

    /**
     * The reference of a property that refers to no class; compared by identity.
     */
    public static final ReferencedClass NO_REFERENCE = new ReferencedClass(null, false);

    /**
     * Null only in NO_REFERENCE: both factories pass the name through requireNonNull, so a null
     * name surfaces as a NullPointerException at creation, and equals matches NO_REFERENCE only
     * with itself.
     */
    private final String className;

    private final boolean embed;

    private ReferencedClass(String className, boolean embed) {
        this.className = className;
        this.embed = embed;
    }

    public static ReferencedClass embedded(String className) {
        return new ReferencedClass(Objects.requireNonNull(className), true);
    }

    public static ReferencedClass entity(String className) {
        return new ReferencedClass(Objects.requireNonNull(className), false);
    }

    public String getClassName() {
        return className;
    }

    public boolean isEmbed() {
        return embed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReferencedClass that = (ReferencedClass) o;
        return embed == that.embed && Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, embed);
    }

    @Override
    public String toString() {
        // NO_REFERENCE prints "none"; others print their kind and name, so embedded("A") gives
        // "embed:A" and entity("A") gives "entity:A".
        return this == NO_REFERENCE ? "none" : (embed ? "embed:" : "entity:") + className;
    }
}
