/*
 * Picks which columns and indexes of an SQLTable to carry into a copy aimed at a target class,
 * returning both as immutable lists. getColumnsToInclude filters columns with includeColumn, which
 * asks DBInfo about property names and class ancestry. getIndexesToInclude then keeps standard
 * indexes whose every column survived that filter, so it expects the first method's result.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TableCloneUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(TableCloneUtils.class);

    public List<Column> getColumnsToInclude(SQLTable table, String targetClassName, boolean includeDescendantColumns,
            DBInfo dbInfo) throws SchemaGenerationException {
        List<Column> includeColumns = new ArrayList<>();

        for (Column column : table.getColumns()) {
            if (includeColumn(column.getName(), targetClassName, includeDescendantColumns, dbInfo)) {
                includeColumns.add(column);
            }
        }

        return ImmutableList.copyOf(includeColumns);
    }

    @VisibleForTesting
    boolean includeColumn(String columnName, String targetClassName, boolean includeDescendantColumns,
            DBInfo dbInfo) throws SchemaGenerationException {
        // shouldCopyBlob decides pzPVStream; when EmptyUtils.isNull reports no target class, every
        // other column is kept. Otherwise a column with no matching property is dropped, except
        // pzTenantId in a tenant context. For instance, with isTenantContext true and no property,
        // pzTenantId is kept while pzFoo is dropped.
        boolean includeColumn = true;
        if (columnName.equalsIgnoreCase("pzPVStream")) {
            includeColumn = shouldCopyBlob(targetClassName, dbInfo);
        } else if (!EmptyUtils.isNull(targetClassName)) {
            boolean isValidPropertyName = dbInfo.isValidPropertyName(targetClassName, columnName,
                    includeDescendantColumns);

            if (!isValidPropertyName && (!dbInfo.isTenantContext() || !columnName.equalsIgnoreCase("pzTenantId"))) {
                slf4jLog.debug("Excluding the column {}, as there is no corresponding property", columnName);
                includeColumn = false;
            }
        }
        return includeColumn;
    }

    public List<IndexImpl> getIndexesToInclude(SQLTable table, List<Column> columnsToInclude) {
        return table.getIndexes().stream().filter((index) -> includeIndex(columnsToInclude, index)).collect(
                Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    @VisibleForTesting
    boolean includeIndex(List<Column> columnsToInclude, IndexImpl index) {
        // Expression-based indexes go to a branch that returns false whatever columns are kept.
        if (index.isExpressionBased()) {
            return includeExpressionBasedIndex(columnsToInclude, index);
        }
        return includeStandardIndex(columnsToInclude, index);
    }

    private boolean includeExpressionBasedIndex(List<Column> columnsToInclude, IndexImpl index) {
        // Expression-based indexes are never included
        return false;
    }

    private boolean includeStandardIndex(List<Column> columnsToInclude, IndexImpl index) {
        // Names are compared upper-cased, so case differences do not matter; an index with no
        // columns passes, since allMatch on an empty stream is true.
        Set<String> columnNamesToInclude = columnsToInclude.stream().map(Column::getName).map(String::toUpperCase)
                .collect(Collectors.toSet());
        return index.getColumns().stream().map(IndexImpl.IndexColumn::getName).map(String::toUpperCase)
                .allMatch((indexColumn) -> columnNamesToInclude.contains(indexColumn));
    }

    private boolean shouldCopyBlob(String targetClassName, DBInfo dbInfo) throws SchemaGenerationException {
        // The blob column is copied when there is no target class, or when DBInfo reports neither
        // listed class as an ancestor of the target.
        return EmptyUtils.isNull(targetClassName) || (!dbInfo
                .isAncestorOf(Sets.newHashSet(new String[] { "Index-", "History-Work-" }), targetClassName));
    }
}
