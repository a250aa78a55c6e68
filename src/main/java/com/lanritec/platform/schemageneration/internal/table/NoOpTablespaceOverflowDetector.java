/*
 * Overflow detector that ignores added columns and never reports an overflow, so callers can use
 * one code path for every platform.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;

/**
 * For platforms whose tables have no page size limit that an added column could exceed.
 */
public class NoOpTablespaceOverflowDetector implements TableSpaceOverflowDetector {

    @Override
    public boolean willOverflow() {
        return false;
    }

    @Override
    public void addColumn(Column columnToAdd, ColumnRenderer renderer, DBInfo dbInfo) {
        // no limit to track
    }
}
