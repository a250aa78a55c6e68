/*
 * Holds one table's alterations and turns them into DDL statements. A Builder from BuilderFactory
 * collects the table, the column changes, the primary key drop and add, and the index lists; build
 * copies them into an immutable AlterTableDelta. getDDL looks up the target DBInfo by the table's
 * database name and asks the injected renderers for each statement in a fixed order. It also
 * passes every added column through a TableSpaceOverflowDetector, so a warning can be attached
 * when the new columns overflow the page.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.ExceptionHelper;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.TableSpaceOverflowDetector;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;
import com.lanritec.platform.schemageneration.table.ColumnChangeMode;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * The changes that bring an existing table to its model: ALTER TABLE statements for the columns
 * to add or alter, the primary key to drop and add, and the indexes to drop, rebuild and create.
 * The statements come in the order they can run: bad indexes and the old key are dropped first,
 * then the columns change, then the key and the indexes are created.
 */
public class AlterTableDelta implements TableDelta {

    private final SQLTable table;
    private final List<ColumnChangeDelta> columnChanges;
    private final PrimaryKey pkToDrop;
    private final PrimaryKey pkToAdd;
    private final List<IndexImpl> indexesToAdd;
    private final List<IndexImpl> indexesToAlter;
    private final List<IndexImpl> indexesToDrop;
    private final ColumnRenderer columnRenderer;
    private final IndexRenderer indexRenderer;
    private final PrimaryKeyRenderer primaryKeyRenderer;
    private final ZosCatalogUtils zCatUtils;

    AlterTableDelta(Builder builder) {
        table = builder.table;
        // Each list is copied before wrapping, so builder calls made after build do not change
        // this delta. The table, keys and renderers are shared references, and the keys stay null
        // when never set.
        columnChanges = Collections.unmodifiableList(new ArrayList<>(builder.columnChanges));
        pkToDrop = builder.pkToDrop;
        pkToAdd = builder.pkToAdd;
        indexesToAdd = Collections.unmodifiableList(new ArrayList<>(builder.indexesToAdd));
        indexesToAlter = Collections.unmodifiableList(new ArrayList<>(builder.indexesToAlter));
        indexesToDrop = Collections.unmodifiableList(new ArrayList<>(builder.indexesToDrop));
        columnRenderer = builder.columnRenderer;
        indexRenderer = builder.indexRenderer;
        primaryKeyRenderer = builder.primaryKeyRenderer;
        zCatUtils = builder.zCatUtils;
    }

    public SQLTable getTable() {
        return table;
    }

    public List<ColumnChangeDelta> getColumnChanges() {
        return columnChanges;
    }

    @Override
    public List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy,
            Map<String, TargetDatabaseTable> permanentTableNameMapping) throws SchemaGenerationException {
        return ExceptionHelper.wrapRuntimeExceptions(() -> {
            // Column statements are rendered for this one database, while the index and key
            // renderers get the whole DBInfoMap.
            DBInfo targetDBInfo = dbInfoMap.getInfoForDB(table.getDatabaseName());
            List<IDDLExecutionWrapper> ddl = new ArrayList<>();

            // For example, one dropped index, a key drop, two added columns, a key add and one
            // altered index give: drop index, key drop statements, add column, add column, key add
            // statements, drop index, create index.
            for (IndexImpl index : indexesToDrop) {
                // Each index drop renders to one statement, while the key drop may render several.
                ddl.add(indexRenderer.getDropDDL(index, table, dbInfoMap, mtPolicy));
            }
            if (pkToDrop != null) {
                ddl.addAll(primaryKeyRenderer.getDropPrimaryKeyDDL(pkToDrop, table, dbInfoMap, mtPolicy));
            }

            // The catalog utilities pick the detector for this table. Only added columns are
            // counted below; altered ones are not.
            TableSpaceOverflowDetector overflowDetector = zCatUtils.getTableSpaceOverFlowDetector(targetDBInfo, table);
            // Position of the first column statement. Every drop statement sits before it, so
            // ddl.get(firstColumnStatement) is a column statement whenever ddl has grown past it.
            int firstColumnStatement = ddl.size();
            for (ColumnChangeDelta change : columnChanges) {
                if (change instanceof AddColumnChange) {
                    overflowDetector.addColumn(change.getColumn(), columnRenderer, targetDBInfo);
                }
                // Dispatches to AddColumnChange or AlterColumnChange; an alter may yield more than
                // one statement.
                ddl.addAll(change.getDDL(columnRenderer, table, targetDBInfo));
            }
            // The warning goes with the first column statement, so it stands ahead of the
            // statements that make the table too wide.
            if (overflowDetector.willOverflow() && ddl.size() > firstColumnStatement) {
                // The cast holds because every entry from firstColumnStatement on was produced by
                // a ColumnChangeDelta, whose getDDL returns DDLExecutionWrapper.
                DDLExecutionWrapper first = (DDLExecutionWrapper) ddl.get(firstColumnStatement);
                // The message is prepended so that it reads before any comment the renderer
                // already put on that statement.
                first.addComments(TableSpaceOverflowDetector.TABLESPACE_OVERFLOW_MESSAGE + first.getComments());
            }

            // The new key is created only after the column changes, since its columns may be among
            // those just added or altered.
            if (pkToAdd != null) {
                ddl.addAll(primaryKeyRenderer.getAddPrimaryKeyDDL(pkToAdd, table, dbInfoMap, mtPolicy,
                        targetDBInfo.getDB2ZosPropertyProvider()));
            }
            // An index of the same name and other columns is dropped and created again.
            for (IndexImpl index : indexesToAlter) {
                ddl.add(indexRenderer.getDropDDL(index, table, dbInfoMap, mtPolicy));
                ddl.add(indexRenderer.getCreateDDL(index, table, dbInfoMap, targetDBInfo.getDB2ZosPropertyProvider(), mtPolicy));
            }
            // New indexes are created last, once every column they may reference exists.
            for (IndexImpl index : indexesToAdd) {
                ddl.add(indexRenderer.getCreateDDL(index, table, dbInfoMap, targetDBInfo.getDB2ZosPropertyProvider(), mtPolicy));
            }
            return ddl;
        });
    }

    @Override
    public String toString() {
        return "AlterTableDelta{table=" + table.getName() + ", columnChanges=" + columnChanges + ", pkToDrop=" + pkToDrop
                + ", pkToAdd=" + pkToAdd + ", indexesToAdd=" + indexesToAdd + ", indexesToAlter=" + indexesToAlter
                + ", indexesToDrop=" + indexesToDrop + '}';
    }

    /**
     * One column's change in the delta.
     */
    public abstract static class ColumnChangeDelta {
        private final Column column;

        ColumnChangeDelta(Column column) {
            this.column = column;
        }

        public Column getColumn() {
            return column;
        }

        /**
         * Returns the statements for this one column against the given table and target database;
         * each subclass picks the renderer call.
         */
        abstract List<DDLExecutionWrapper> getDDL(ColumnRenderer renderer, SQLTable table, DBInfo targetDBInfo)
                throws SchemaGenerationException;
    }

    /**
     * A column the table does not have yet.
     */
    public static class AddColumnChange extends ColumnChangeDelta {
        AddColumnChange(Column column) {
            super(column);
        }

        @Override
        List<DDLExecutionWrapper> getDDL(ColumnRenderer renderer, SQLTable table, DBInfo targetDBInfo) throws SchemaGenerationException {
            // An added column always renders to exactly one statement.
            return Collections.singletonList(renderer.getAddColumnDDL(getColumn(), table, targetDBInfo));
        }

        @Override
        public String toString() {
            return "AddColumnChange{" + getColumn() + '}';
        }
    }

    /**
     * A column of the table whose type, size or null setting changes.
     */
    public static class AlterColumnChange extends ColumnChangeDelta {
        private final Set<ColumnChangeMode> changeModes;

        AlterColumnChange(Column column, Set<ColumnChangeMode> changeModes) {
            super(column);
            // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not an
            // EnumSet, so an empty input takes noneOf instead. Either way the set is a private
            // copy that the caller cannot change.
            this.changeModes = changeModes.isEmpty() ? EnumSet.noneOf(ColumnChangeMode.class) : EnumSet.copyOf(changeModes);
        }

        public Set<ColumnChangeMode> getChangeModes() {
            // A read-only view over the copy, so the change modes given to the renderer cannot be
            // edited from outside.
            return Collections.unmodifiableSet(changeModes);
        }

        @Override
        List<DDLExecutionWrapper> getDDL(ColumnRenderer renderer, SQLTable table, DBInfo targetDBInfo) throws SchemaGenerationException {
            return renderer.getAlterColumnDDL(getColumn(), changeModes, table, targetDBInfo);
        }

        @Override
        public String toString() {
            return "AlterColumnChange{" + getColumn() + ", " + changeModes + '}';
        }
    }

    /**
     * Collects the parts of one ALTER TABLE delta. build hands the builder itself to AlterTableDelta.
     */
    public static class Builder {

        /**
         * Must be set before getDDL runs, which reads the table's database name and passes the
         * table to every renderer.
         */
        private SQLTable table;
        /**
         * Adds and alters share one list in the order they were called, and duplicates are not
         * filtered.
         */
        private final List<AlterTableDelta.ColumnChangeDelta> columnChanges = new LinkedList<>();
        /**
         * At most one primary key drop and one add are held. A later withPKDrop or withPKAdd
         * replaces the earlier value.
         */
        private PrimaryKey pkToDrop;
        private PrimaryKey pkToAdd;
        /**
         * Index lists keep call order and accept the same index more than once.
         */
        private final List<IndexImpl> indexesToAdd = new LinkedList<>();
        private final List<IndexImpl> indexesToAlter = new LinkedList<>();
        private final List<IndexImpl> indexesToDrop = new LinkedList<>();
        private final ColumnRenderer columnRenderer;
        private final IndexRenderer indexRenderer;
        private final PrimaryKeyRenderer primaryKeyRenderer;
        private final ZosCatalogUtils zCatUtils;

        /**
         * Package-private: outside this package, builders come from BuilderFactory.create, which
         * supplies the renderers.
         */
        Builder(ColumnRenderer aColumnRenderer, IndexRenderer aIndexRenderer,
                PrimaryKeyRenderer aPrimaryKeyRenderer, ZosCatalogUtils aZCatalogUtils) {
            columnRenderer = aColumnRenderer;
            indexRenderer = aIndexRenderer;
            primaryKeyRenderer = aPrimaryKeyRenderer;
            zCatUtils = aZCatalogUtils;
        }

        /**
         * Only one table is kept, and a later call replaces it.
         */
        public Builder withTable(SQLTable aTable) {
            table = aTable;
            return this;
        }

        public Builder withAddColumnChange(Column aColToAdd) {
            columnChanges.add(new AlterTableDelta.AddColumnChange(aColToAdd));
            return this;
        }

        /**
         * aChangeModes must not be null; AlterColumnChange copies it, so later edits to the
         * caller's set have no effect.
         */
        public Builder withAlterColumnChange(Column aColToAlter, Set<ColumnChangeMode> aChangeModes) {
            columnChanges.add(new AlterTableDelta.AlterColumnChange(aColToAlter, aChangeModes));
            return this;
        }

        /**
         * Passing null clears an earlier key drop, since getDDL skips a null pkToDrop.
         */
        public Builder withPKDrop(PrimaryKey aPKDrop) {
            pkToDrop = aPKDrop;
            return this;
        }

        /**
         * Passing null clears an earlier key add in the same way.
         */
        public Builder withPKAdd(PrimaryKey aPkAdd) {
            pkToAdd = aPkAdd;
            return this;
        }

        public Builder withAddedIndex(IndexImpl aIdx) {
            // New indexes are created last in getDDL, after the key add and the rebuilt indexes.
            indexesToAdd.add(aIdx);
            return this;
        }

        /**
         * Altered indexes are rebuilt after the new primary key is added.
         */
        public Builder withAlteredIndex(IndexImpl aIdx) {
            indexesToAlter.add(aIdx);
            return this;
        }

        public AlterTableDelta build() {
            // Every call makes a new AlterTableDelta from this same builder and its current lists.
            return new AlterTableDelta(this);
        }

        /**
         * Dropped indexes render first in getDDL, ahead of the primary key drop.
         */
        public Builder withDropIndex(IndexImpl aBadIndex) {
            indexesToDrop.add(aBadIndex);
            return this;
        }
    }

    /**
     * Injected so each delta gets a fresh Builder with its renderers already supplied.
     */
    public interface BuilderFactory {
        Builder create();
    }

    /**
     * Holds the injected renderers and catalog utils and passes them to every Builder it creates.
     */
    public static class BuilderFactoryImpl implements BuilderFactory {

        private final ColumnRenderer columnRenderer;
        private final IndexRenderer indexRenderer;
        private final PrimaryKeyRenderer primaryKeyRenderer;
        private final ZosCatalogUtils zCatUtils;

        /**
         * The injector supplies one set of renderers, which every Builder and delta made from this
         * factory shares.
         */
        @Inject
        public BuilderFactoryImpl(ColumnRenderer aColumnRenderer, IndexRenderer aIndexRenderer,
                                  PrimaryKeyRenderer aPrimaryKeyRenderer, ZosCatalogUtils aZCatUtils) {
            columnRenderer = aColumnRenderer;
            indexRenderer = aIndexRenderer;
            primaryKeyRenderer = aPrimaryKeyRenderer;
            zCatUtils = aZCatUtils;
        }

        @Override
        public Builder create() {
            // Creates a new Builder on every call, so column and index lists never carry over
            // between deltas.
            return new Builder(columnRenderer, indexRenderer, primaryKeyRenderer, zCatUtils);
        }
    }
}
