/*
 * Carries a schema's name and size, both as text, between the metadata queries and their readers.
 * The size is a free string such as "512 MB", or the unsupported token. equals and hashCode use
 * both fields, so two entries for the same schema with different sizes are unequal.
 */
package com.lanritec.platform.datastore.metadata;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * What the metadata of a data store tells about one of its schemas: its name and its size on
 * disk, as the database reports it. A database that cannot tell the size gets the
 * {@link DatastoreNodeMetadata#UNSUPPORTED_TOKEN} for it.
 */
public class SchemaMetadata {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String schemaName;

    private String schemaSize;

    /**
     * Leaves name and size null until they are set.
     */
    public SchemaMetadata() {
    }

    public SchemaMetadata(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaSize() {
        return schemaSize;
    }

    public void setSchemaSize(String schemaSize) {
        this.schemaSize = schemaSize;
    }

    /**
     * Marks the size as not supported and returns this metadata.
     */
    public SchemaMetadata getUnsupported() {
        // Overwrites any size already set. Returning this lets a caller write new
        // SchemaMetadata(name).getUnsupported().
        this.schemaSize = DatastoreNodeMetadata.UNSUPPORTED_TOKEN;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a SchemaMetadata.
        if (o == null || getClass() != o.getClass()) return false;
        SchemaMetadata that = (SchemaMetadata) o;
        return Objects.equals(schemaName, that.schemaName) && Objects.equals(schemaSize, that.schemaSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, schemaSize);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("schemaName", schemaName).add("schemaSize", schemaSize).toString();
    }
}
