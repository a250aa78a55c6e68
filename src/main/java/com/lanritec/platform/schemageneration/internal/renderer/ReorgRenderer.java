/*
 * Builds a REORG TABLE request for one table, run through the SYSPROC.ADMIN_CMD procedure with the
 * command text bound as its single parameter.
 */
package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;

import java.util.Collections;

import javax.inject.Singleton;

@Singleton
public class ReorgRenderer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public DDLExecutionWrapper generateReorgStatementForTable(SQLTable table, DBInfoMap infoMap)
  {
    DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());
    // The command text "REORG TABLE <fully qualified name>" fills the one entry of the parameter
    // list, which binds to the single ? placeholder.
    DDLExecutionWrapper reorg = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform()
      , "CALL SYSPROC.ADMIN_CMD(?)"
      , 1
      , Collections.singletonList("REORG TABLE " + table.getFullyQualifiedName(infoMap)));
    // Only the database and table names are recorded; no operation, index or column metadata is
    // set.
    reorg.setDatabaseName(table.getDatabaseName());
    reorg.setTableName(table.getName());
    return reorg;
  }
}
