/*
 * Holds the qualifiers shared by schema objects (name, database name, optional override schema and
 * source platform) and derives schema-qualified names from them. The overloads that take a
 * DBInfoMap look up the DBInfo for this object's database and delegate to the DBInfo overloads.
 * Those overloads use the override schema when it is set, and otherwise the target's default
 * schema. Renaming, remapping and copying qualifiers all go through the subclass's
 * cloneWithNewQualifiers, so an object is replaced rather than changed in place. toXML writes
 * these qualifiers on a database element and lets the subclass write its own content beneath it.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * T is the concrete subclass itself, so rename, remap and the clone methods return that type
 * without casts.
 */
public abstract class AbstractSQLObject<T extends AbstractSQLObject<T>> {
    private static final String VERSION= ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    final String name;

    private final String databaseName;

    @Nullable
    private final String overrideSchema;

    private final DBPlatform sourceDBType;

    /**
     * Name and database name reject empty strings as well as null, while a null overrideSchema
     * means the target database's default schema applies.
     */
    protected AbstractSQLObject(String name, String databaseName, @Nullable String overrideSchema, DBPlatform sourceDBType) {
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Name is required");
        }
        this.name = name;
        if (Strings.isNullOrEmpty(databaseName)) {
            throw new IllegalArgumentException("Database Name is required");
        }
        this.databaseName = databaseName;
        this.overrideSchema = overrideSchema;
        Objects.requireNonNull(sourceDBType, "The source Database Type is required");
        this.sourceDBType = sourceDBType;
    }

    public String getName() {
        return name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Optional<String> getOverrideSchema() {
        return Optional.ofNullable(overrideSchema);
    }

    public DBPlatform getSourceDBType() {
        return sourceDBType;
    }

    public String getSchemaPrefix(DBInfoMap infoMap) {
        return getSchemaPrefix(infoMap.getInfoForDB(getDatabaseName()));
    }

    public String getSchemaPrefix(final DBInfo targetDBInfo) {
        return prefixSchema(getSchemaName(targetDBInfo));
    }

    public String getSchemaName(DBInfoMap infoMap) {
        return getSchemaName(infoMap.getInfoForDB(getDatabaseName()));
    }

    public String getSchemaName(final DBInfo targetDBInfo) {
        // A set but empty override schema is still returned as is, so it also wins over the
        // default and prefixSchema then adds no prefix.
        return getOverrideSchema().orElseGet(targetDBInfo::getDefaultSchema);
    }

    public String getFullyQualifiedName(DBInfoMap infoMap) {
        return getFullyQualifiedName(infoMap.getInfoForDB(getDatabaseName()));
    }

    public String getFullyQualifiedName(final DBInfo targetDBInfo) {
        // For example, schema "DATA" and name "orders" give "DATA.orders", and with no schema the
        // result is just "orders".
        return getSchemaPrefix(targetDBInfo) + getName();
    }

    private String prefixSchema(String schemaName) {
        // Null or empty schema yields an empty prefix, so the qualified name falls back to the
        // bare object name.
        if (Strings.isNullOrEmpty(schemaName)) {
            return "";
        } else {
            return  schemaName + ".";
        }
    }

    public abstract boolean isView();

    public abstract T cloneWithNewQualifiers(String newName, String newDatabaseName, @Nullable String newOverrideSchema);

    public T cloneWithQualifiersFromOtherObject(T other) {
        // Takes all three qualifiers from other while this object's own content is kept by the
        // subclass clone.
        return cloneWithNewQualifiers(other.getName(), other.getDatabaseName(), other.getOverrideSchema().orElse(null));
    }

    public T rename(String newName) {
        return cloneWithNewQualifiers(newName, databaseName, overrideSchema);
    }

    public T remap(String newDatabaseName) {
        return cloneWithNewQualifiers(name, newDatabaseName, overrideSchema);
    }

    public String toXML() throws SchemaGenerationException {
        Document doc = DOMHelper.constructNewDocument();
        Element dbElement = doc.createElement("database");
        dbElement.setAttribute("databaseName", databaseName);
        // An absent override schema is written as an empty attribute, the platform as its legacy
        // integer code, and catalogName is always empty.
        dbElement.setAttribute("schemaName", getOverrideSchema().orElse(""));
        dbElement.setAttribute("type", Integer.toString(sourceDBType.getLegacyInt()));
        dbElement.setAttribute("catalogName", "");
        doc.appendChild(dbElement);
        // The subclass writes its content after the database element is already attached to the
        // document.
        writeObjectToDom(doc, dbElement);
        return DOMHelper.writeDocumentToString(doc);
    }

    protected abstract void writeObjectToDom(Document doc, Element dbElement);
}
