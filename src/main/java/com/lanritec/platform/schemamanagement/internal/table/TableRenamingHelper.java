/*
 * Maps a model table name to the name to use when deploying to a given database and schema. The
 * database info map arrives per instance through the assisted factory, while the rename utility is
 * injected. Looking up the database's info and applying the rename are both delegated.
 */
package com.lanritec.platform.schemamanagement.internal.table;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

import javax.inject.Inject;

public class TableRenamingHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final DBInfoMap infoMap;
    private final TableRenameUtil renameUtil;

    @Inject
    TableRenamingHelper(@Assisted DBInfoMap infoMap, TableRenameUtil renameUtil) {
        this.infoMap = infoMap;
        this.renameUtil = renameUtil;
    }

    public String getDeploymentTableName(String dbName, String schema, String modelTableName) throws SchemaManagementException {
        try {
            DBInfo dbInfo = infoMap.getInfoForDB(dbName);
            return renameUtil.getModifiedTableNameIfRequired(dbInfo, modelTableName, schema);
        } catch (SchemaGenerationException | RuntimeException e) {
            // Checked schema-generation errors and any runtime exception are both rethrown as
            // SchemaManagementException, keeping the original message and cause.
            throw new SchemaManagementException(e.getMessage(), e);
        }
    }
}
