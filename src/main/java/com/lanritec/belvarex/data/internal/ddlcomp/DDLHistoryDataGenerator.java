/*
 * Generator for history data classes; it declares the "History-Data-" prefix as its class set and
 * reports the HISTORYDATA table type.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import javax.annotation.Nullable;

public class DDLHistoryDataGenerator extends DDLGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLHistoryDataGenerator.java 190294 2016-05-02 09:45:51Z ChrisJordan $");
  
  public DDLHistoryDataGenerator(LegacySchemaChangeUtilityDataModel dataModel)
  {
    super(dataModel);
  }

  public DDLHistoryDataGenerator(LegacySchemaChangeUtilityDataModel dataModel, @Nullable TableRenameUtil renameUtil)
  {
    super(dataModel, renameUtil);
  }

  @Override
  protected String[] getClasses()
  {
    // A single prefix selects the classes this generator processes.
    return new String[]{"History-Data-"};
  }

  @Override
  public PegaTableTypes getTableType()
  {
    return PegaTableTypes.HISTORYDATA;
  }
}
