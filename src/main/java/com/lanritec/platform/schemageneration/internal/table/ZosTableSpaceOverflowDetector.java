/*
 * Tracks the row bytes of added columns for a DB2 z/OS table. AlterTableDelta calls addColumn for
 * each new column, which asks the ColumnRenderer for that column's byte count. willOverflow then
 * compares the running total with the page limit.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;

/**
 * DB2 z/OS: adds up the row bytes of the columns added to a table and tells when they no longer
 * fit the page size of the table's table space. A row may take the page size (in KB) less the
 * page's own overhead; a page size the catalog did not give (-1) is never exceeded.
 */
public class ZosTableSpaceOverflowDetector implements TableSpaceOverflowDetector {

    /** Bytes of a page that hold no row data: header, trailer and row id. */
    static final int PAGE_OVERHEAD_BYTES = 22;

    private final int pageSizeKB;

    /**
     * Running total across all addColumn calls; nothing resets it.
     */
    private int addedBytes;

    public ZosTableSpaceOverflowDetector(int pageSizeKB) {
        this.pageSizeKB = pageSizeKB;
    }

    @Override
    public boolean willOverflow() {
        // For example, with 4 KB pages the limit is 4 * 1024 - 22 = 4074, so 4074 bytes fit and
        // 4075 overflow; a page size of 0 or -1 never overflows.
        return pageSizeKB > 0 && addedBytes > pageSizeKB * 1024 - PAGE_OVERHEAD_BYTES;
    }

    @Override
    public void addColumn(Column columnToAdd, ColumnRenderer renderer, DBInfo dbInfo) throws SchemaGenerationException {
        addedBytes += renderer.getZosRowBytes(columnToAdd, dbInfo);
    }
}
