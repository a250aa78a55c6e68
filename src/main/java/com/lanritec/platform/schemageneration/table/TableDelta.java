package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Interface for a Table Delta generated between two Tables.
 * <p>
 * See {@link Table#generateDelta(Table, DBInfoMap)}
 * <p>
 * Call getDDL() to return the list of DDL statements required to make the database table equivalent to the provided target Table definition.
 *
 * @see Table#generateDelta( Table, DBInfoMap)
 */
public interface TableDelta {

    String VERSION = "$Id:$";

    /**
     * Returns the list of DDL statements to apply to target table
     *
     * @param dbInfoMap information of the target table
     * @return the list of DDL statements
     * @throws SchemaGenerationException
     */
    List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy, Map<String, TargetDatabaseTable> permanentTableNameMapping)
        throws SchemaGenerationException;

    /**
     * Returns the list of DDL statements to apply to target table
     *
     * @param dbInfoMap information of the target table
     * @return the list of DDL statements
     * @throws SchemaGenerationException
     */
    default List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy)
        throws SchemaGenerationException {
        // Passes a fresh empty mapping so each call starts with no permanent table name mappings
        // and the caller's maps are never touched.
        return getDDL(dbInfoMap, mtPolicy, new HashMap<>());
    }


}
