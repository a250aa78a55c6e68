/*
 * Immutable value that pairs an attachment key with its type, usable as a map key or a set
 * element.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * An attachment of an instance: the key of the attachment instance and its class (a file, a note,
 * a URL, ...), which decides how its content is read.
 */
public final class AttachmentKeyByType {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String key;

    private final String type;

    public AttachmentKeyByType(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another AttachmentKeyByType with the same key and the same type; either
        // field may be null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachmentKeyByType that = (AttachmentKeyByType) o;
        return Objects.equals(key, that.key) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal pairs hash alike.
        return Objects.hash(key, type);
    }

    @Override
    public String toString() {
        // The type comes first: type File and key K1 print as File:K1, and a null field prints as
        // null.
        return type + ":" + key;
    }
}
