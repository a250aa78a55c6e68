package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;

/**
 * Detect if adding a column to a table will result an overflow the page
 * limits and warn accordingly.
 */
public interface TableSpaceOverflowDetector {
    String VERSION = ModuleVersion.register("$Id:  $");
    /**
     * The trailing newline lets the warning be placed directly ahead of the next generated
     * statement, and the leading "--" makes it a SQL comment so the script still runs.
     */
    String TABLESPACE_OVERFLOW_MESSAGE = "--WARNING: Actions taken on this table will cause it to exceed its page size\n";

    /**
     * Returns whether or not the table will overflow as a result of adding/removing columns
     *
     * @return true if the table will overflow
     */
    boolean willOverflow();

    /**
     * Performs whatever calculations are necessary for the implementing LimitsPageOverflowValidator
     * class adding a column has on the table.
     * @param columnToAdd the column being added to the iterantive overflow state
     * @param renderer the appropriate column renderer for the column
     * @param dbInfo the database information needed as most of the methods associated with overflow
     * column calculations take a dbInfo object as a parameter
     */
    void addColumn(Column columnToAdd, ColumnRenderer renderer, DBInfo dbInfo) throws SchemaGenerationException;
}
