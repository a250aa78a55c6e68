/*
 * Sorts indexes into those to keep and those to drop. An index is dropped when any of its standard
 * columns is the stream column or has a binary or large-object SQL type. isBlacklisted does the
 * check, and the two list methods split a list by it, keeping input order.
 */
package com.lanritec.platform.schemageneration.internal.table;

import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Indexes that cause performance issues and are not kept: those on a large object column (a
 * stream, BLOB or CLOB column), whose values no index serves.
 */
final class IndexBlacklist {

    private static final String STREAM_COLUMN = "pzPVStream";

    private IndexBlacklist() {
    }

    static boolean isBlacklisted(IndexImpl index) {
        // Index columns that are not StandardIndexColumn instances are skipped, so an index made
        // only of such columns is never blacklisted.
        return index.getColumns().stream()
                .filter(IndexImpl.StandardIndexColumn.class::isInstance)
                .map(col -> ((IndexImpl.StandardIndexColumn) col).getColumn())
                .anyMatch(IndexBlacklist::isLargeObjectColumn);
    }

    private static boolean isLargeObjectColumn(Column column) {
        // The stream column matches by name in any case, whatever SQL type it reports.
        if (STREAM_COLUMN.equalsIgnoreCase(column.getName())) {
            return true;
        }
        switch (column.getSqlType()) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the indexes that are not blacklisted
     */
    static List<IndexImpl> removeBlacklistedIndexes(List<IndexImpl> indexes) {
        return indexes.stream().filter(idx -> !isBlacklisted(idx)).collect(Collectors.toList());
    }

    /**
     * @return the blacklisted indexes, which are to be removed
     */
    static List<IndexImpl> removeNonBlacklistedIndexes(List<IndexImpl> indexes) {
        return indexes.stream().filter(IndexBlacklist::isBlacklisted).collect(Collectors.toList());
    }
}
