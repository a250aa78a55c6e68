/*
 * A TableDelta standing for a model whose XML could not be read; it carries no state, and every
 * request for its DDL fails.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.CorruptTableXmlException;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.List;
import java.util.Map;

/**
 * The delta against a model whose XML is corrupt: no DDL can be made from it.
 */
public class CorruptXMLDelta implements TableDelta {

    @Override
    public List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy,
            Map<String, TargetDatabaseTable> permanentTableNameMapping) throws CorruptTableXmlException {
        // Throwing rather than returning an empty list keeps the caller from taking a corrupt
        // model for a table that needs no change.
        throw new CorruptTableXmlException("The table model's XML is corrupt; no DDL can be generated from it");
    }

    @Override
    public String toString() {
        return "CorruptXMLDelta";
    }
}
