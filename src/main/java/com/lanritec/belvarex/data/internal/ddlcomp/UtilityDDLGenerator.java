package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

/**
 *  Interface for generating DDL changes for the utility API's within SchemaChangeUtility
 *
 */
public interface UtilityDDLGenerator
{
  /**
   * Implementations receive the data model through their constructor.
   */
  public static final String VERSION = ModuleVersion.register("$Id: UtilityDDLGenerator.java 186372 2016-04-07 18:31:10Z CaseyMoor $");

  /**
   * Generate the DDL for adding the provided columns for the specified class.
   * @param aClassName The name of the class to generate add column DDL for.
   * @param aPropertiesToAdd The property names for the columns to add.
   * @param changeSource A valid change source, which indicates how the DDL was generated/is to be applied.
   * @return A List<DDLWrapper> containing the DDL to add the columns for the property names supplied.
   */
  List<DDLWrapper> generateAddColumnDDL(String aClassName,
                                        List<ColumnChange> aPropertiesToAdd,
                                        String changeSource)
      throws DatabaseException;

}
