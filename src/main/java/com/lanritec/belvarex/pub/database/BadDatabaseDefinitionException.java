package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when the configuration data describing a database is defective.
 */
public class BadDatabaseDefinitionException extends ConfigurationException
{
  private final String mDBName;

  /**
   * Exception for when the database definition is missing
   * @param aDBName Name of database
   */
  public BadDatabaseDefinitionException(String aDBName, String aDescr)
  {
    // Uses the "Missing" message ID, whose only insert is the database name.
    super("Database-BadDBDef-Missing", new String[]{aDBName}, aDescr);
    mDBName = aDBName;
  }

  /**
   * Exception for when the database definition is defective
   * @param aDBName Name of database
   */
  public BadDatabaseDefinitionException(String aDBName, String aBadConfigDescr, String aDescr)
  {
    super("Database-BadDBDef", new String[]{aDBName, aBadConfigDescr}, aDescr);
    mDBName = aDBName;
  }

  /**
   * Exception for when the database definition is defective
   * @param aDBName Name of database
   * @param aBadConfigDescr Description of what's wrong with the config
   * @param aSeverity Severity to report for this problem
   */
  public BadDatabaseDefinitionException(String aDBName, String aBadConfigDescr, String aDescr, int aSeverity)
  {
    // This uses message ID "Database-Bad-DBDef", a different ID from the two-description
    // constructor, and its only insert is the config description. The database name is kept only
    // in the field.
    super(null, "Database-Bad-DBDef", new String[]{aBadConfigDescr}, aSeverity, aDescr, (String)null, (String[])null);
    mDBName = aDBName;
  }

  /**
   * Return the name of the Database specified in the thrown exception.
   */
  @Override
  public String getDBName()
  {
    return mDBName;
  }
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadDatabaseDefinitionException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
}
