/*
 * Renders both columns through ColumnRenderer for the target platform and compares them in three
 * steps: first the type name, then the size and scale held by the Column objects (for a sized type
 * only), and last the required flag on its own. The result holds at most one of TYPE, SMALLER or
 * LARGER and at most one of REQUIRED or NULLABLE. The detector keeps no state between calls.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.table.ColumnChangeMode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds how a model column differs from the database's column of the same name, comparing the
 * types both render to on the target platform.
 */
@Singleton
public class ColumnChangeDetector {

    private final ColumnRenderer columnRenderer;

    @Inject
    public ColumnChangeDetector(ColumnRenderer columnRenderer) {
        this.columnRenderer = columnRenderer;
    }

    /**
     * @return the changes that bring the base column to the model column; empty when they agree
     */
    public List<ColumnChangeMode> compareColumns(Column modelColumn, Column baseColumn, DBInfo targetDBInfo) throws SchemaGenerationException {
        List<ColumnChangeMode> changes = new ArrayList<>();
        String modelType = columnRenderer.getColumnType(modelColumn, targetDBInfo);
        String baseType = columnRenderer.getColumnType(baseColumn, targetDBInfo);

        // Type names are compared without their size and ignoring case, so VARCHAR(50) and
        // varchar(100) both reduce to VARCHAR and go on to the size check instead of counting as
        // TYPE.
        if (!baseTypeName(modelType).equalsIgnoreCase(baseTypeName(baseType))) {
            changes.add(ColumnChangeMode.TYPE);
        } else if (isSized(modelColumn) && modelType.indexOf('(') >= 0) {
            int sizeComparison = Integer.compare(modelColumn.getSize(), baseColumn.getSize());
            int scaleComparison = Integer.compare(modelColumn.getScale().orElse(0), baseColumn.getScale().orElse(0));
            // A smaller size wins over a larger scale: a model DECIMAL(10,2) against a base
            // DECIMAL(12,1) gives size -1 and scale +1, hence SMALLER; a missing scale counts as
            // 0.
            if (sizeComparison < 0 || scaleComparison < 0) {
                changes.add(ColumnChangeMode.SMALLER);
            } else if (sizeComparison > 0 || scaleComparison > 0) {
                changes.add(ColumnChangeMode.LARGER);
            }
        }

        if (modelColumn.isRequired() && !baseColumn.isRequired()) {
            changes.add(ColumnChangeMode.REQUIRED);
        } else if (!modelColumn.isRequired() && baseColumn.isRequired()) {
            changes.add(ColumnChangeMode.NULLABLE);
        }
        return changes;
    }

    /**
     * Only strings and decimals carry a size that the model sets; a large object's size is the
     * platform's.
     */
    private static boolean isSized(Column column) {
        switch (column.getSqlType()) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    private static String baseTypeName(String renderedType) {
        int parenthesis = renderedType.indexOf('(');
        return parenthesis < 0 ? renderedType.trim() : renderedType.substring(0, parenthesis).trim();
    }
}
