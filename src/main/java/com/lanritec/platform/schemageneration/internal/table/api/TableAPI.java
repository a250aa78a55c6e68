/*
 * Wraps a non-null SQLTable and turns table operations into deltas or into new wrappers. In
 * generateDelta the base class calls verifyConsistentTypes, which rejects a view model, then
 * compareSchemaObject, which passes the wrapped table as source and the model table as target to
 * TableComparator. The rename, remap and key or index rename methods leave this object unchanged
 * and build a new TableAPI around the changed table, passing along the same four collaborators.
 * clone derives a new table from this one's columns, indexes and primary key and returns the
 * create-table delta for it.
 */
package com.lanritec.platform.schemageneration.internal.table.api;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.TableCloneUtils;
import com.lanritec.platform.schemageneration.internal.table.delta.CreateTableDeltaFactory;
import com.lanritec.platform.schemageneration.internal.table.delta.TableComparator;
import com.lanritec.platform.schemageneration.table.Index;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * The default implementation of {@link InternalTableAPI}, for
 * non empty tables which are not views.
 */
public class TableAPI extends AbstractTableAPI<SQLTable> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Takes one argument, the source table's name; a table named ORDERS gives "Cannot convert
     * ORDERS from a table to a view".
     */
    public static final String ERROR_MESSAGE_TABLE_TO_VIEW = "Cannot convert %s from a table to a view";

    private final TableComparator tableComparator;
    private final CreateTableDeltaFactory createTableDeltaFactory;
    private final TableRenameUtil tableRenameUtil;
    private final TableCloneUtils tableCloneUtils;

    @Inject
    public TableAPI(@Assisted SQLTable table, TableComparator tableComparator,
            CreateTableDeltaFactory createTableDeltaFactory, TableRenameUtil tableRenameUtil, TableCloneUtils tableCloneUtils) {
        // The null check ensures a schema object is always present, so getSchemaObjectOrThrow in
        // this class never throws and isEmpty stays false through the interface default.
        super(Objects.requireNonNull(table, "TableTableAPI cannot be constructed without a table"));
        this.tableComparator = tableComparator;
        this.createTableDeltaFactory = createTableDeltaFactory;
        this.tableRenameUtil = tableRenameUtil;
        this.tableCloneUtils = tableCloneUtils;
    }

    @Override
    protected TableDelta compareSchemaObject(SQLTable modelObject, DBInfoMap infoMap, PegaTableTypes tableType) throws SchemaGenerationException {
        // The order of arguments matters: the wrapped table is the source and modelObject the
        // target, so any alter produced describes changing the source into the model.
        return tableComparator.compareTablesProducingAlterIfDifferent(getSchemaObjectOrThrow(), modelObject, infoMap, tableType);
    }

    @Override
    protected void verifyConsistentTypes(InternalTableAPI<?> modelTable) throws SchemaGenerationException {
        // Only the model side needs checking because this side is always a table; a non-view model
        // passes and the base class then casts it to a table API.
        if (modelTable.isView()) {
            throw new SchemaGenerationException(String.format(ERROR_MESSAGE_TABLE_TO_VIEW, getSchemaObjectOrThrow().getName()));
        }
    }

    @Override
    public Table rename(String newName) {
        // Reusing the same collaborators keeps the renamed wrapper's comparison, clone and rename
        // behaviour identical to this one.
        return new TableAPI(getSchemaObjectOrThrow().rename(newName), tableComparator, createTableDeltaFactory, tableRenameUtil, tableCloneUtils);
    }

    @Override
    public Table remap(String newDatabaseName) {
        return new TableAPI(getSchemaObjectOrThrow().remap(newDatabaseName), tableComparator, createTableDeltaFactory, tableRenameUtil, tableCloneUtils);
    }

    @Override
    public Table renamePrimaryKey(String newPrimaryKeyName) {
        return new TableAPI(getSchemaObjectOrThrow().renamePrimaryKey(newPrimaryKeyName), tableComparator,
                createTableDeltaFactory, tableRenameUtil, tableCloneUtils);
    }

    @Override
    public Table renameIndexes(Map<String, String> newIndexNames) {
        return new TableAPI(getSchemaObjectOrThrow().renameIndexes(newIndexNames), tableComparator,
                createTableDeltaFactory, tableRenameUtil, tableCloneUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableDelta clone(String targetTableName, String targetClassName,
            boolean includeDescendantColumns, DBInfo dbInfo) throws SchemaGenerationException {

        // Rename indexes where required during clone operation
        Table renamedIndexesTable = tableRenameUtil.renameIndexesIfRequired(dbInfo, this, true);
        // The result is cast back to TableAPI to reach its SQLTable, whose indexes may now carry
        // new names; every later step reads from this table, not the original.
        SQLTable sourceTable = ((TableAPI) renamedIndexesTable).getSchemaObjectOrThrow();
        // Columns are chosen first because the next step keeps only indexes that fit the chosen
        // columns.
        List<Column> includedColumns = tableCloneUtils.getColumnsToInclude(sourceTable, targetClassName, includeDescendantColumns, dbInfo);
        List<IndexImpl> includedIndexes = tableCloneUtils.getIndexesToInclude(sourceTable, includedColumns);

        Optional<PrimaryKey> sourcePK = sourceTable.getPk();
        // Stays null when the source has no primary key, and the builder then receives null.
        PrimaryKey primaryKey = null;
        if (sourcePK.isPresent()) {
            // The key is first named after the target table, so target ORDERS gives ORDERS_PK; the
            // rename util may then replace that name, given the target name and the source's
            // schema for dbInfo.
            PrimaryKey pk = sourcePK.get().rename(targetTableName + "_PK");
            // Rename Primary Key during clone operation
            String primaryKeyValue = tableRenameUtil.getModifiedPKNameIfRequired(dbInfo, pk.getName(),
                    targetTableName, sourceTable.getSchemaName(dbInfo), true);
            primaryKey = pk.rename(primaryKeyValue);
        }

        // The new table takes its database name and platform from dbInfo rather than from the
        // source, but keeps the source's override schema when one is set.
        SQLTable targetTable = new SQLTable.Builder()
                .withName(targetTableName)
                .withDatabaseName(dbInfo.getName())
                .withSourceDBType(dbInfo.getPlatform())
                .withPrimaryKey(primaryKey)
                .withIndexes(includedIndexes)
                .withColumns(includedColumns)
                .withOverrideSchemaName(sourceTable.getOverrideSchema().orElse(null))
                .build();

        // The clone is only returned as a create-table delta; neither this object nor the renamed
        // source is changed.
        return createTableDeltaFactory.create(targetTable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Index> getIndexes() {
        // The double cast through the raw List type changes only the declared element type to
        // Index and returns the wrapped table's index list.
        return (List<Index>) (List) getSchemaObjectOrThrow().getIndexes();
    }

    @Override
    public String toString() {
        // Safe to call on any instance because the constructor guarantees a schema object, so this
        // never throws.
        return getClass().getSimpleName() + "{" +
                "schemaObject=" + getSchemaObjectOrThrow() +
                '}';
    }
}
