/*
 * A TableDelta for a database table that has no model, holding only the table name, which goes
 * into its single marked statement and into toString.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The table exists but its model does not: nothing is changed, and the one statement of the delta
 * (a comment) is marked so that those who apply the DDL skip the table and say why.
 */
public class NoSourceDelta implements TableDelta {

    private final String tableName;

    public NoSourceDelta(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy,
            Map<String, TargetDatabaseTable> permanentTableNameMapping) {
        // The statement starts with SQL's line-comment mark, so running it changes nothing; the
        // table name and the no-source flag let the appliers report the skipped table.
        DDLExecutionWrapper wrapper = new DDLExecutionWrapper("-- No model found for table " + tableName + "; it is left as it is");
        wrapper.setTableName(tableName);
        wrapper.setNoSourceFoundDuringGeneration(true);
        // A one-element immutable list, built the same way whatever DBInfoMap, policy or mapping
        // is passed in, since none of them is read.
        return Collections.singletonList(wrapper);
    }

    @Override
    public String toString() {
        return "NoSourceDelta{" + tableName + '}';
    }
}
