package com.lanritec.belvarex.priv.sysmgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for modifying the pegadata schema.
 *
 */
public interface PegaSchemaChangeUtility {
  /**
   * Registers this file's version string with ModuleVersion when the interface is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PegaSchemaChangeUtility.java 0 2019-10-10 14:59:51Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2016  Northwind Software";

  /**
   * Used to generate DDL per changedProperties for a Class whose parent has not changed. Rather than passing
   * in 2 lists (one of property names, one of their overrides), we pass in a single list of ColumnChange objects
   * which holds both value types
   *
   * @param cls The class that contains (or will contain) the table that needs modification
   * @param changedProperties The properties and info about their modifications
   * @param modificationType Indicates the type of property change
   * @param isPega Allows switching between #Pega_User and #Pega_User_Audit
   * @return list of generated DDL
   * @throws DatabaseException if DDL fails for some reason
   */
  List<DDLWrapper> generateAddColumnDDL(String cls, List<ColumnChange> changedProperties,
                                        String modificationType, boolean isPega) throws DatabaseException;

  /**
   *
   * @deprecated replaced by {@link #generateAddColumnDDL(String, List, String, boolean)}
   * Used to generate DDL per changedProperties for a Class whose parent has not changed
   *
   * @param cls The class that contains (or will contain) the table that needs modification
   * @param changedProperties Lists of the property names of the properties (or classprops) that were modified
   * @param columnLengthOverrides optional list of custom lengths for the variable-length columns
   * @param modificationType Indicates the type of property change
   * @param isPega truth value for selecting default DDLOps database group between Pega_User and Pega_User_Audit
   * @return list of generated DDL
   * @throws DatabaseException if DDL fails for some reason
   */
  @Deprecated
  List<DDLWrapper> generateAddColumnDDL(String cls, List<String> changedProperties, List<Integer> columnLengthOverrides, String modificationType, boolean isPega) throws DatabaseException;

  /**
   *
   * @param cls The class that contains the table being modified
   * @param changedProperties Lists of the property names of the properties (or classprops) that were modified
   * @param parentCls The parent class (for PAL)
   * @param parentPZInsKey The pzInsKey of the parent class data-dictionary instance (for PAL). If this can not be determined it can be null
   * @param modificationType Indicates the type of property change
   * @param isPega truth value for selecting default DDLOps database group between Pega_User and Pega_User_Audit
   * @return list of generated DDL
   * @throws DatabaseException if DDL fails for some reason
   */
  List<DDLWrapper> generateAddColumnDDL(String cls, List<ColumnChange> changedProperties, String parentCls, String parentPZInsKey, String modificationType, boolean isPega)
      throws DatabaseException;

  /**
   * @deprecated replaced by {@link #generateAddColumnDDL(String, List, String, String, String, boolean)}
   * Used when generating or changing a tables DDL for a Class whose parent has also changed
   *
   * @param cls The class that contains the table being modified
   * @param changedProperties Lists of the property names of the properties (or classprops) that were modified
   * @param columnLengthOverrides optional list of custom lengths for the variable-length columns
   * @param parentCls The parent class (for PAL)
   * @param parentPZInsKey The pzInsKey of the parent class data-dictionary instance (for PAL). If this can not be determined it can be null
   * @param modificationType Indicates the type of property change
   * @param isPega truth value for selecting default DDLOps database group between Pega_User and Pega_User_Audit
   * @return list of generated DDL
   * @throws DatabaseException if DDL fails for some reason
   */

  @Deprecated
  List<DDLWrapper> generateAddColumnDDL(String cls, List<String> changedProperties,  List<Integer> columnLengthOverrides, String parentCls, String parentPZInsKey, String modificationType, boolean isPega)
      throws DatabaseException;

  /**
   * Retrieves a String representing a property's java data-type
   *
   * @param classToCheck a string representing the class that holds the property
   * @param propertyToCheck a string representing a property name to check
   * @return the data-type of the property
   * @throws DatabaseException if it can't determine the data type
   */
  String getDatatypeStringForProperty(String classToCheck, String propertyToCheck) throws DatabaseException;

  /**
   *
   * @param className a string representing the name of the class to modify its tables
   * @param propertyName a string representing the name of the property to add to its classes table
   * @return a string representing the XML or error XML from sending out message ID
   * @throws DatabaseException if the message ID fails for some reason
   */
  String modifyTableForExternalMapping(String className, String propertyName, String operationName) throws DatabaseException;

  /**
   * Clones a class corresponding to the source class for the corresponding target class for an external source.
   * @param sourceClassName a string representing the source class to clone
   * @param targetClassName a string representing the target class which is a replica of the source class
   * @param sourceDatabaseName a string representing the name of the database  corresponding to the name of the table
   * @throws DatabaseException DDL fails to clone.
   */
  void cloneTableForClass(String sourceClassName, String targetClassName, String sourceDatabaseName) throws DatabaseException;

  /**
   * Clones a class corresponding to the source class for the corresponding target class for an external/internal source.
   * @param sourceClassName a string representing the source class to clone
   * @param targetClassName a string representing the target class which is a replica of the source class
   * @param sourceDatabaseName a string representing the name of the database  corresponding to the name of the table
   * @param isExternal boolean selecting between external and internal
   * @throws DatabaseException DDL fails to clone.
   */
  void cloneTableForClass(String sourceClassName, String targetClassName, String sourceDatabaseName, boolean isExternal) throws DatabaseException;

  /**
   * Same as the four-argument clone, except that the target table's database is named explicitly
   * rather than taken from the source database name.
   */
  void cloneTableForClassWithDatabaseName(String sourceClassName, String targetClassName, String sourceDatabaseName, String targetDatabaseName, boolean isExternal) throws DatabaseException;

  /**
   * Drops SQL database tables
   * @param databaseNames the names of the database tables to drop
   * @throws DatabaseException DB error
   */
  void dropTables(Collection<String> databaseNames, String databaseName) throws DatabaseException;

  /**
   * Removes the columns by name from the specified database
   *
   * @param onTable The database table to remove columns from
   * @param classKeyColumns A map containing a className as a key and a set of columns as values
   * @throws DatabaseException if DDL generation fails
   */
  void deleteColumns(final String onTable, final Map<String, Set<String>> classKeyColumns) throws DatabaseException;

  /**
   *
   * @param onClass The database table
   * @param columnName The column name to create the index upon
   * @param databaseName The database of the table to place the index
   * @param indexName The name for the index to be created
   * @param indexOptions further options for the index
   * @return a string representing the XML or error XML from sending out message ID
   * @throws DatabaseException error processing the flow request
   */
  String createSingleIndex( String onClass, String columnName, String databaseName, String indexName, String indexOptions) throws DatabaseException;

  /**
   * @param tools the PublicAPI to use for creating the report page in the current threadContainer
   * @return a boolean true or false indicating whether the operation succeeded or not
   * @deprecated
   */
  @Deprecated
  boolean populateClipboardWithViewableTableData(PublicAPI tools);

}
