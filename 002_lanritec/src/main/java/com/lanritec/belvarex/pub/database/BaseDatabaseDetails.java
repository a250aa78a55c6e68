package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Properties;

/**
 * Provides access to data about a database used by the system
 *
 */
public interface BaseDatabaseDetails
{

  /**
   * Information about this database
   */
  public DatabaseInformation getDbInfo();
  
  /**
   * Get the base name of this database
   */
  public String getBaseDBName();

  /**
   * Check if this database is datasource
   */
  public boolean isDataSource();

  /**
   * The JNDI Name of the Database. Supplied in case of a datasource connection to the database.
   */
  public String getDbJndiName();
  
  /**
   * The URL of the database.
   * @return String containing URL of the database.
   */
  public String getDbURL();

  /**
   * The user name of the database.
   * @return String containing the user name used to connect to the database.
   */
  public String getDbUserName();

  /**
   * Returns the Connection Mechanism that is initialized for use.
   */
  public String getConnectionMechanism();

  /**
   * Returns the Connection URL associated with the database connection that is initialized for use.
   */
  public String getDbConnectURL();

  /**
   * Returns the Connected user associated with the database connection that is initialized for use.
   */
  public String getDbConnectUser();

  /**
   * Returns the schema owner associated with the database connection.
   *
   * @return the Database schema name
   */
  public String getDbSchemaName();

  /**
   * Provides access to the set of JDBC properties.
   */
  public Properties getJdbcProps();

  /**
   * Version comment
   */
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BaseDatabaseDetails.java 0 2019-10-10 14:59:54Z - $");
}
