package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;
import com.lanritec.platform.schemageneration.table.ColumnChangeMode;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Collects the parts of one ALTER TABLE delta. build hands the builder itself to AlterTableDelta.
 */
class Builder {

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

        public Builder withAlterColumnChange(Column aColToAlter, Set<ColumnChangeMode> aChangeModes) {
            columnChanges.add(new AlterTableDelta.AlterColumnChange(aColToAlter, aChangeModes));
            return this;
        }

        public Builder withPKDrop(PrimaryKey aPKDrop) {
            pkToDrop = aPKDrop;
            return this;
        }

        public Builder withPKAdd(PrimaryKey aPkAdd) {
            pkToAdd = aPkAdd;
            return this;
        }

        public Builder withAddedIndex(IndexImpl aIdx) {
            indexesToAdd.add(aIdx);
            return this;
        }

        public Builder withAlteredIndex(IndexImpl aIdx) {
            indexesToAlter.add(aIdx);
            return this;
        }

        public AlterTableDelta build() {
            // Every call makes a new AlterTableDelta from this same builder and its current lists.
            return new AlterTableDelta(this);
        }

        public Builder withDropIndex(IndexImpl aBadIndex) {
            indexesToDrop.add(aBadIndex);
            return this;
        }
    }
