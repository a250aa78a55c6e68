package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when the usage of db table columns is not consistent with the storage mapping rules.
 *
 */
public class BadTableMappingException extends DatabaseException
{
  /**
   * Message ID for missing column on the Rule table.
   */
  private final static String sRuleTableMissingColumn = "Database-BadTableMapping-RuleTableMissingColumn";

  /**
   * Exception from JDBC, with a valid SQL string
   */
  public BadTableMappingException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }

  /**
   * Exception from JDBC, with a valid SQL string
   */
  private BadTableMappingException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aDescr, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aDescr, aSQL, aSQLInserts);
  }

  /**
   * Exception with no underlying cause.
   */
  public BadTableMappingException(String aMsg)
  {
    // Severity is fixed at 30, with no cause, SQL or SQL inserts.
    super((Throwable) null, 30, aMsg, null, null);
  }

  /**
   * Exception with underlying cause or causes
   */
  public BadTableMappingException(Throwable aCause, String aMsg)
  {
    super(aCause, 30, aMsg, null, null);
  }

  /**
   * Exception when the database column type is not supported by the mapping technology
   */
  static public BadTableMappingException createBadColumnTypeException(String aDBName, String aTableName, String aColumnName, String aColumnType, String aDescr, String aSQL, String[] aSQLInserts)
  {
    return new BadTableMappingException(null, "Database-BadTableMapping-UnsupportedColumnType", new String[]{aColumnName, aDBName, aTableName, aColumnType}, 30, aDescr, aSQL, aSQLInserts);
  }

  /**
   * Exception when the database column type is not supported by the mapping technology
   */
  static public BadTableMappingException createBadColumnTypeException(String aDBName, String aCatalog, String aSchema, String aTableName, String aColumnName, String aColumnType, String aDBTypeName, String aDescr, String aSQL, String[] aSQLInserts)
  {
    // Extends the four inserts of the shorter overload with catalog, schema and database type
    // name, appended in that order so that the earlier insert positions stay the same.
    return new BadTableMappingException(null, "Database-BadTableMapping-UnsupportedColumnType", new String[]{aColumnName, aDBName, aTableName, aColumnType, aCatalog, aSchema, aDBTypeName}, 30, aDescr, aSQL, aSQLInserts);
  }

  /**
   * Exception for when the key value of a property exceeds the VarChar column size under which the property maps to the database
   */
  static public BadTableMappingException createKeyPropertyTooBigException(String aDBName, String aTableName, String aColumnName, int aColumnSize, int aPropertySize, String aPropertyVal, String aInstanceClass, String aDescr, String aSQL, String[] aSQLInserts)
  {
    // aPropertyVal must not be null. A value containing a tab is replaced by placeholder text
    // rather than shown.
    if (aPropertyVal.indexOf('\t') != -1)
    {
      aPropertyVal = "<value cannot be displayed here>";
    }
    // The inserts are column, database, table, column size, property size, value, class and SQL.
    // The SQL appears both as an insert and in the SQL slot.
    return new BadTableMappingException(null, "Database-BadTableMapping-KeyPropertyTooBig", new String[]{aColumnName, aDBName, aTableName, String.valueOf(aColumnSize), String.valueOf(aPropertySize), aPropertyVal, aInstanceClass, aSQL}, 30, aDescr, aSQL, aSQLInserts);
  }

  /**
   * Exception for when the length of a CLOB property is not enough to hold the value
   */
  static public BadTableMappingException createClobPropertyTooBigException(String aDBName, String aTableName, String aColumnName, int aColumnSize, int aPropertySize, String aPropertyVal, String aInstanceClass, String aDescr, String aSQL, String[] aSQLInserts)
  {
    // Same tab rule and insert order as createKeyPropertyTooBigException.
    if (aPropertyVal.indexOf('\t') != -1)
    {
      aPropertyVal = "<value cannot be displayed here>";
    }
    return new BadTableMappingException(null, "Database-BadTableMapping-ClobPropertyTooBig", new String[]{aColumnName, aDBName, aTableName, String.valueOf(aColumnSize), String.valueOf(aPropertySize), aPropertyVal, aInstanceClass, aSQL}, 30, aDescr, aSQL, aSQLInserts);
  }

  /*
   * Exception for when a required column on the Rule table is missing
   */
  static public BadTableMappingException createRuleTableMissingColumnException(String aDBName, String aTableName, String aColumnName, String aInstanceClass, String aDescr)
  {
    // The inserts begin with the instance class, followed by database, table and column.
    return new BadTableMappingException(null, sRuleTableMissingColumn, new String[]{aInstanceClass, aDBName, aTableName, aColumnName}, 30, aDescr, (String)null, (String[])null);
  }

  /*
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadTableMappingException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
}
