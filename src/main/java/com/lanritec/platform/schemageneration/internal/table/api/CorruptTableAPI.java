/*
 * Gives callers a table object for a corrupt XML definition that can still pass through the delta
 * and rename paths. Comparisons yield a CorruptXMLDelta, the rename and remap methods return the
 * same object, and the name methods return empty strings. Only toXML and clone fail, each with
 * CorruptTableXmlException, because both need table content that does not exist.
 */
package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.platform.schemageneration.internal.table.AbstractSQLObject;

import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.delta.CorruptXMLDelta;
import com.lanritec.platform.schemageneration.table.CorruptTableXmlException;
import com.lanritec.platform.schemageneration.table.Index;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A table whose XML definition is marked corrupt: it holds no table, and every delta made with it
 * is a {@link CorruptXMLDelta}.
 */
public class CorruptTableAPI implements InternalTableAPI<AbstractSQLObject<?>> {

    @Override
    public boolean isCorrupt() {
        return true;
    }

    @Override
    public TableDelta generateDelta(InternalTableAPI<?> modelObject, DBInfoMap dbInfo, PegaTableTypes tableType) {
        // The model, database info and table type are ignored; every comparison against a corrupt
        // table gives the same delta type.
        return new CorruptXMLDelta();
    }

    @Override
    public Optional<AbstractSQLObject<?>> getSchemaObject() {
        return Optional.empty();
    }

    @Override
    public String toXML() throws SchemaGenerationException {
        throw new CorruptTableXmlException("A corrupt table has no XML");
    }

    @Override
    public String getName() {
        // Returns an empty string rather than null; getDatabaseName does the same.
        return "";
    }

    @Override
    public String getDatabaseName() {
        return "";
    }

    @Override
    public Optional<String> getOverrideSchema() {
        return Optional.empty();
    }

    @Override
    public Optional<com.lanritec.platform.schemageneration.dbinfo.DBPlatform> getSourceDBType() {
        return Optional.empty();
    }

    @Override
    public Table rename(String newName) {
        // Returns this unchanged, so a chain such as rename(a).renameIndexes(m) still ends at the
        // same corrupt table.
        return this;
    }

    @Override
    public Table remap(String newName) {
        return this;
    }

    @Override
    public Table renamePrimaryKey(String newName) {
        return this;
    }

    @Override
    public Table renameIndexes(Map<String, String> mappings) {
        return this;
    }

    @Override
    public TableDelta clone(String tableName, String schemaName, boolean keepConstraints, DBInfo dbInfo) throws SchemaGenerationException {
        // Fails rather than returning an empty delta, so no clone DDL is produced from a corrupt
        // definition.
        throw new CorruptTableXmlException("A corrupt table cannot be the base for cloning");
    }

    @Override
    public List<Index> getIndexes() {
        // An empty immutable list, so loops over the indexes do nothing.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "CorruptTableAPI";
    }
}
