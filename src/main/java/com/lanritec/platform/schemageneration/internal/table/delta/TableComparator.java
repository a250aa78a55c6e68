package com.lanritec.platform.schemageneration.internal.table.delta;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.TableRequirements;
import com.lanritec.platform.schemageneration.table.ColumnChangeMode;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Compares an existing table with a model table and produces an ALTER delta for the columns, indexes and
 * primary key that differ. The names in the model are normalized against the existing table first.
 */
@Singleton
public class TableComparator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final AlterTableDelta.BuilderFactory builderFactory;
    private final ColumnChangeDetector changeDetector;

    @Inject
    public TableComparator(AlterTableDelta.BuilderFactory builderFactory, ColumnChangeDetector changeDetector) {

        this.builderFactory = builderFactory;
        this.changeDetector = changeDetector;
    }

    /**
     * Returns true when an added or altered non-key column was queued. Changes to existing primary
     * key columns are only recorded in possiblePKColumnChangesMap, so they reach the delta only if
     * the primary key itself is rebuilt.
     */
    private boolean diffColumns(
            AlterTableDelta.Builder builder,
            SQLTable baseTable,
            SQLTable modelTable,
            DBInfo targetDBInfo,
            @Nullable PegaTableTypes tableType,
            Map<Column, List<ColumnChangeMode>> possiblePKColumnChangesMap)
        throws SchemaGenerationException{

        AtomicBoolean hasChanges = new AtomicBoolean(false);

        List<Column> baseTablePrimaryKeyColumn = baseTable.getPk().map(PrimaryKey::getColumns).orElse(Collections.emptyList());
        for( Column modelColumn: modelTable.getColumns() ){

            // Check to see if the tabe we are looking at is "special" and whether or not we should omit looking at this column
            if( TableRequirements.isNotRequired(tableType, modelColumn)){
                continue;
            }

            // Get our base table column;
            Optional<Column> possibleBaseColumn = baseTable.getColumnByName(modelColumn.getName());
            if( possibleBaseColumn.isPresent()){
                Column baseColumn = possibleBaseColumn.get();
                // Key membership is tested by name, ignoring case, against the base table's key,
                // not the model's.
                boolean isBaseColumnPK = baseTablePrimaryKeyColumn.stream().anyMatch(  (entry) -> baseColumn.getName().equalsIgnoreCase(entry.getName()));
                List<ColumnChangeMode> possibleColumnChanges = changeDetector.compareColumns(modelColumn, baseColumn, targetDBInfo);
                if( possibleColumnChanges.isEmpty())
                    continue;
                // A column the model would make smaller is left alone entirely, even when other
                // changes were also detected for it.
                if(possibleColumnChanges.contains(ColumnChangeMode.SMALLER)){
                    continue;
                }

                // Altering a key column in place is deferred; diffPrimaryKeys applies it only
                // alongside a drop and re-add of the key.
                if( isBaseColumnPK){
                    possiblePKColumnChangesMap.put(modelColumn, possibleColumnChanges);
                    continue;
                }
                // We can flip the hasChanges here
                hasChanges.set(true);
                builder.withAlterColumnChange(modelColumn, Sets.newHashSet(possibleColumnChanges));
            }
            else{
                // Create a new column and ad it to ALTER TABLE delta
                hasChanges.set(true);
                builder.withAddColumnChange(modelColumn);
            }
        }

        return hasChanges.get();
    }

    /**
     * Invalid base indexes are always dropped first, even for tables restricted to required
     * columns; for those tables no model index is compared or added.
     */
    private boolean diffIndexes(AlterTableDelta.Builder builder, SQLTable baseTable, SQLTable modelTable, @Nullable PegaTableTypes tableType){
        AtomicBoolean hasChanges = new AtomicBoolean(false);
        // Remove invalid indexes
        baseTable.getIndexesToRemove().forEach(badIndex -> {
            hasChanges.set(true);
            builder.withDropIndex(badIndex);
        });

        if ( TableRequirements.isRestrictedToRequiredColumns(tableType)){
            // Will only grab the auto-create indexes
            return hasChanges.get();
        }

        // Loop through this, we only care about the fully defined indexes
        modelTable.getIndexes().forEach( (modelIndex) ->{
            Optional<IndexImpl> possibleBaseIndex = baseTable.getIndexByName(modelIndex.getName());
            // An equivalent index under any name counts as present, so a renamed but identical
            // index is never added again.
            if (baseTable.hasEquivalentIndex(modelIndex)) {
                return;
            }

            if ( possibleBaseIndex.isPresent()) {
                // Unequal index at same name - alter index
                IndexImpl baseIndex = possibleBaseIndex.get();
                // Same name and same column list is treated as unchanged, even though
                // hasEquivalentIndex found a difference such as uniqueness.
                if ( baseIndex.getColumns().equals(modelIndex.getColumns())){
                    return;
                }
                hasChanges.set(true);
                builder.withAlteredIndex(modelIndex);
            } else {
                hasChanges.set(true);
                builder.withAddedIndex(modelIndex);
            }
        });

        return hasChanges.get();
    }

    /**
     * Returns false for restricted tables and when only the base has a key; an existing key is
     * never dropped just because the model lacks one.
     */
    private boolean diffPrimaryKeys(
            AlterTableDelta.Builder builder,
            SQLTable baseTable,
            SQLTable modelTable,
            @Nullable PegaTableTypes tableType,
            Map<Column, List<ColumnChangeMode>> possiblePKColumnChangesMap){

        // If we are restricting to only required columns for our table, for now, we don't care about primary keys
        if ( TableRequirements.isRestrictedToRequiredColumns(tableType)){
            return false;
        }
        PrimaryKey basePrimaryKey = baseTable.getPk().orElse(null);
        PrimaryKey modelPrimaryKey = modelTable.getPk().orElse(null);
        boolean hasChanges = false;
        // Model as no primary key but base does, this doesn't matter
        if (basePrimaryKey != null && modelPrimaryKey == null){
            return hasChanges;
        }
        // Model has a PK, database doesn't, this is ADD
        if(( basePrimaryKey == null) && (modelPrimaryKey != null)){
            hasChanges = true;
            builder.withPKAdd(modelPrimaryKey);
        }
        // Primary keys are different, this should be DROP and ADD
        else if(( basePrimaryKey != null) && (modelPrimaryKey != null) && (!basePrimaryKey.isEquivalentTo(modelPrimaryKey))){
            hasChanges = true;
            builder.withPKDrop(basePrimaryKey);
            builder.withPKAdd(modelPrimaryKey);

            // Deferred key column changes are applied only here, between the key drop and add, so
            // a key column that differs while the key stays equivalent is never altered.
            if(possiblePKColumnChangesMap != null && !possiblePKColumnChangesMap.isEmpty()) {
                possiblePKColumnChangesMap.forEach((k, v) -> {
                    builder.withAlterColumnChange(k, Sets.newHashSet(v));
                });
            }
        }

        return hasChanges;

    }

    /**
     * Will return an ALTER TableDelta if there exists any changes between the base table
     * and the model table, otherwise a NoChangeDelta.
     *
     * @param baseTable The existing table.
     * @param modelTable The model table to compare against.
     * @param infoMap Injected database table information
     * @param tableType Optional identification of how to treat this type of table
     * @return A TableDelta
     */
    public TableDelta compareTablesProducingAlterIfDifferent(
            SQLTable baseTable,
            SQLTable modelTable,
            DBInfoMap infoMap,
            @Nullable PegaTableTypes tableType) throws SchemaGenerationException {

        // Column, index and key diffs all write into this one builder; it is built only if one of
        // them reports a change.
        AlterTableDelta.Builder builder = builderFactory.create()
                .withTable(baseTable);

        // Normalize the names of the columns and indexes provided in the model by referencing
        // the names in the base DB table.
        modelTable = modelTable.normalizeNames(baseTable);

        // Compute the column-based delta differential.
        Map<Column,List<ColumnChangeMode>> possiblePKColumnChangesMap = new HashMap<>();

        // Column comparison uses the rules of the database that holds the base table.
        DBInfo targetDBInfo = infoMap.getInfoForDB(baseTable.getDatabaseName());

        boolean columnChanges = diffColumns(builder,baseTable, modelTable, targetDBInfo, tableType, possiblePKColumnChangesMap);
        boolean indexChanges = diffIndexes(builder, baseTable, modelTable, tableType);
        // Must run after diffColumns, which fills possiblePKColumnChangesMap.
        boolean pkChanges = diffPrimaryKeys(builder, baseTable, modelTable, tableType, possiblePKColumnChangesMap);

        return (columnChanges || indexChanges || pkChanges) ? builder.build() : new NoChangeDelta() ;
    }
}
