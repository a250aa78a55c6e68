package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

/**
 * Provides SQL fragments for querying PVStream columns in tables.
 * 
 * 
 */
public interface StreamAccessGenerator {

  /**
   * Implementations return the fragment text, which callers embed into a larger query.
   */
  public static final String VERSION = ModuleVersion.register(
      "$Id: StreamAccessGenerator.java 161649 2015-11-04 14:37:55Z dev_gamma $");

  /**
   * Builds a SQL fragment suitable for calling a SQL function for reading singular column-store values.
   * 
   * @param asAlias
   *          The table alias used to target the specified fields.
   * @param sFieldPath
   *          The column name or field path to read in SQL
   * @param targetType
   *          The type of the target Field/Column
   * @param sSchemaName
   *          The name of the schema
   * @param encrypted
   *          Whether the value is encrypted
   * 
   * @return String type SQL fragment (not to be executed immediately).
   */
  public String getSQL(String asAlias, String sFieldPath, PropertyType targetType, String sSchemaName,
                       boolean encrypted);
}
