/*
 * Generator for data classes; it declares the "Data-" prefix as its class set and reports the DATA
 * table type, and the inherited code does the rest.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import javax.annotation.Nullable;

public class DDLDataGenerator extends DDLGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLDataGenerator.java 190294 2016-05-02 09:45:51Z SamTaylor $");
  
  public DDLDataGenerator(LegacySchemaChangeUtilityDataModel aDataModel)
  {
    super(aDataModel);
  }

  public DDLDataGenerator(LegacySchemaChangeUtilityDataModel aDataModel, @Nullable TableRenameUtil renameUtil)
  {
    super(aDataModel, renameUtil);
  }

  protected String[] getClasses()
  {
    // A fresh single-element array is built on each call.
    String[] oDataRuleSets = {"Data-"};
    return oDataRuleSets;        
  }
  
  @Override
  public PegaTableTypes getTableType()
  {
    return PegaTableTypes.DATA;
    
  }

}
