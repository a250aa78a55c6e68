/*
 * Maps a table-type constant to the matching DDL generator and hands the same data model and
 * optional rename utility to each one; a type without a case raises a DatabaseException.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.ddlcomp.DDLCoreGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.DDLDataGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.DDLGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.DDLHistoryDataGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.DDLRuleGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.DDLWorkGenerator;
import com.lanritec.belvarex.data.internal.ddlcomp.LegacySchemaChangeUtilityDataModel;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import javax.annotation.Nullable;

public class DDLGeneratorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLGeneratorFactory.java 189769 2016-04-28 08:41:02Z SamTaylor $");
  
  /**
   * Private so the class cannot be instantiated; only the static method is used.
   */
  private DDLGeneratorFactory() {}
  
  /**
   * renameUtil may be null and is passed on unchanged; a null tableTypes makes the switch throw a
   * NullPointerException.
   */
  public static DDLGenerator getDDLGenerator(PegaTableTypes tableTypes, LegacySchemaChangeUtilityDataModel dataModel, @Nullable TableRenameUtil renameUtil) throws DatabaseException
  {
    switch (tableTypes)
    {
    case RULES: 
      return new DDLRuleGenerator(dataModel, renameUtil);
    case DATA: 
      return new DDLDataGenerator(dataModel, renameUtil);
    case WORK: 
      return new DDLWorkGenerator(dataModel, renameUtil);
    case CORE: 
      return new DDLCoreGenerator(dataModel, renameUtil);
    case HISTORYDATA: 
      return new DDLHistoryDataGenerator(dataModel, renameUtil);
    }
    // Reached by any enum constant that has no case above.
    throw new DatabaseException("PegaTableType must be among 'RULES','DATA','WORK','CORE' and 'HISTORYDATA'");
  }
}
