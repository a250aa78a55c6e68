package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to a table in the database
 */
public interface DatabaseTable
{
/**
 * Interface constants are implicitly static and final, so this registers once when the interface
 * is initialised.
 */
static final String VERSION = ModuleVersion.register("$Id: DatabaseTable.java 84626 2014-03-20 12:52:53Z BlairCarter $");

  /** 
   * Table type for a database table.
   */
  public static final String TABLE_TYPE_TABLE = "TABLE";

  /**
   * Table type for a database view.
   */
  public static final String TABLE_TYPE_VIEW = "VIEW";
  
  /**
   * Returns the Catalog of this table, if any.
   */
  public String getCatalogName();

  /**
   * Returns the schema of the table, i.e the "owner", may be {@code null}.
   * This is the schema name as it would be seen as the "owner" of a table through some JDBC query.
   * Note that not all DBMSs use schemas.
   * 
   * @return The schema of this table.
   */
  public String getSchemaName();

  /**
   * Returns the schema name to be used in queries.
   * 
   * @return the correct schema name.
   * 
   * @throws DatabaseException
   *           Error while fetching the schema names
   */
  public String getSchemaNameForTable() throws DatabaseException;

  /**
   * Returns the name of the database where this table resides.
   * @return The name of the database where this table resides.
   */
  public String getDBName();

  /**
   * Returns the name of the table.
   * @return The name of the table.
   */
  public String getTableName();

  /**
   * Returns the fully qualified table name of the table.
   * @return The fully qualified table name of the table.
   */
  public String getFullyQualifiedTableName();


  /**
   * Returns the table type.
   *
   * @return The table type
   */
  public String getTableType();


  /**
   * This method checks if the database table type is "table".
   * 
   * @return <code>true</code> if the database table type is table.
   * 
   * @throws ConfigurationException
   *           Error while reading Database Driver Configurations
   * 
   * @throws DatabaseException
   *           Error while fetching the Database Table type
   */
  public boolean isTable()
             throws ConfigurationException,
                    DatabaseException;

  /**
   * This method checks if the database table type is "view".
   * 
   * @return <code>true</code> if the database table type is view.
   * 
   * @throws ConfigurationException
   *           Error while reading Database Driver Configurations
   * 
   * @throws DatabaseException
   *           Error while fetching the Database Table type
   */
  public boolean isView()
             throws ConfigurationException,
                    DatabaseException;


  /**
   * Check for the existence of an associated ".stream" object in the table.
   * 
   * @return <code>true</code> if the table has a ".stream" object.
   * 
   * @throws ConfigurationException
   *           Error while reading Database Driver Configurations
   * 
   * @throws DatabaseException
   *           Error while fetching the Database Table type
   */
  public boolean hasStream()
             throws ConfigurationException,
                    DatabaseException;

}
