/*
 * A stateless TableDelta whose DDL is always empty.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The table already agrees with its model: there is nothing to run.
 */
public class NoChangeDelta implements TableDelta {

    @Override
    public List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy,
            Map<String, TargetDatabaseTable> permanentTableNameMapping) {
        // The empty list is shared and immutable, so callers may iterate it but must not add to
        // it; no statement runs for this table.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "NoChangeDelta";
    }
}
