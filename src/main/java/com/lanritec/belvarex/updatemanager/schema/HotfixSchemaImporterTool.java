/*
 * Builds the DDL for a hotfix. It asks the inherited importer for the DDL wrappers of one database
 * and schema inventory instance, then wraps each one in a HotfixDDLExecutionWrapper that also
 * carries the hotfix ID, keeping the order of the statements.
 */
package com.lanritec.belvarex.updatemanager.schema;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.inventory.ISchemaInventoryInstance;
import com.lanritec.belvarex.deploy.internal.util.SchemaImporterTool;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.util.List;

public class HotfixSchemaImporterTool extends SchemaImporterTool
{
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: HotfixSchemaImporterTool.java 178003 2016-02-24 12:14:18Z ExampleUser $");

  /**
   * Passes the archive and log on to the base importer; this class keeps no state of its own, so
   * getHotfixDDL uses only what the superclass holds.
   */
  public HotfixSchemaImporterTool(SchemaArchive aSchemaArchive, MgmtLog aMgmtLog)
  {
    super(aSchemaArchive, aMgmtLog);
  }

  // Wraps each DDL statement of the schema archive so that it is tagged with the given hotfix ID.
  public List<IDDLExecutionWrapper> getHotfixDDL(Database aDB, SchemaInventoryInstance aInstance, String hotfixID) 
  {
    // The arguments arrive as the public Database and SchemaInventoryInstance types and are cast
    // down to the engine-level types that the inherited getDDL accepts, so an argument of any
    // other runtime type fails here with ClassCastException.
    List<DDLWrapper> wrappers = super.getDDL((EngineDatabase) aDB, (ISchemaInventoryInstance) aInstance);
    List<IDDLExecutionWrapper> hotfixWrappers = new java.util.ArrayList<>();
    // Makes one hotfix wrapper per base wrapper, in the same order; an empty DDL list gives an
    // empty result.
    for (DDLWrapper w : wrappers)
    {
      hotfixWrappers.add(new HotfixDDLExecutionWrapper((IDDLExecutionWrapper) w, hotfixID));
    }
    return hotfixWrappers;
  }
}
