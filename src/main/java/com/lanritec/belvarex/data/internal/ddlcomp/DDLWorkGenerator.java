/*
 * Generator for work classes; it declares the "Work-" and "History-Work-" prefixes as its class
 * set and reports the WORK table type.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import javax.annotation.Nullable;

public class DDLWorkGenerator extends DDLGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLWorkGenerator.java 190294 2016-05-02 09:45:51Z SamTaylor $");
  
  public DDLWorkGenerator(LegacySchemaChangeUtilityDataModel aDataModel)
  {
    super(aDataModel);
  }

  public DDLWorkGenerator(LegacySchemaChangeUtilityDataModel aDataModel, @Nullable TableRenameUtil renameUtil)
  {
    super(aDataModel, renameUtil);
  }

  @Override
  public String[] getClasses()
  {
    // Both the work and the history-work prefixes are covered by this one generator.
    String[] oWorkRuleSets = {"Work-", "History-Work-"};
    return oWorkRuleSets;
  }

  @Override
  public PegaTableTypes getTableType()
  {
    return PegaTableTypes.WORK;
    
  }
}
