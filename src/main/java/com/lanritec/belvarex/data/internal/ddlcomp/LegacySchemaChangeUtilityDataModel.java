/*
 * Supplies the database-facing operations the DDL generators rely on: class and table lookups,
 * shipped table mappings from the change log, table deltas and DDL generation, and reading tables.
 * The generators here use the core class names, the table and class-set lookups for a class, the
 * prefix and descendant maps, the shipped mappings and access to the engine database.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LegacySchemaChangeUtilityDataModel
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SchemaChangeUtilityDataModel.java 186372 2016-04-07 18:31:10Z PatRiley $");

  public void setSchemaChangeUtility(SchemaChangeUtility aSchemaChangeUtility);

  /**
   * Read once and cached by the core generator, which replaces a failure with an empty array.
   */
  public String[] getCoreClassNames() throws DatabaseException;

  public Set<String> getPrefixClassNames(String aPrefix) throws DatabaseException;
  
  public int getDatabaseTypeForDBName(String dbName) throws DatabaseException;
  
  public EngineDatabase getDatabase();
  
  public String getDBNameForClass(String aClassName) throws DatabaseException;  
  
  public List<String> addColumnsToClassTable(String aClassName, List<ColumnChange> aNewColumns) throws DatabaseException;

  public String modifyTableForExternalMapping(String aTableName, String aClassName, String aDBName) throws DatabaseException;
  
  public void executeDDLForClass(List<DDLWrapper> aDDLStatements, String aClassName, String aUserName, String aPassword) throws DatabaseException;

  public TableDelta generateDeltaForTable(Table aBaseTable, Table aClonedTable, PegaTableTypes aTableType) throws DatabaseException;
  
  public List<DDLWrapper> generateSchemaFromDelta(TableDelta aTableDelta, Map<String, TargetDatabaseTable> aTargetDatabaseTable) throws DatabaseException;

  /**
   * Same as the overload above, but with an explicit multi-tenant policy;
   * getDefaultMultiTenantPolicy supplies one.
   */
  public List<DDLWrapper> generateSchemaFromDelta(TableDelta aTableDelta, Map<String, TargetDatabaseTable> aTargetDatabaseTable, MultiTenantPolicy multiTenantPolicy) throws DatabaseException;

  public MultiTenantPolicy getDefaultMultiTenantPolicy();

  public String getTableForClass(String aClassName) throws DatabaseException;  
  
  /**
   * The core generator adds entries to the returned map, so it must be modifiable.
   */
  public Map<String, Set<String>> getPrefixTableClassMap(String aPrefix) throws DatabaseException;
  
  /**
   * Each descendant is resolved to its table through getTableForClass by the core generator.
   */
  public List<String> getDescendantClasses(String aClassName) throws DatabaseException;
  
  public Set<String> getClassSet(String aClassName);
  
  /**
   * Keys are table names and values their class sets; the rule generator removes these keys, and
   * the core generator compares them ignoring case.
   */
  public Map<String, Set<String>> getShippedTableMappingsFromChangeLog() throws DatabaseException;

  public String getDatatypeStringForProperty(String aClassName,  String aPropertyName) throws DatabaseException;
  
  /**
   * The two flags control whether the casing of names is corrected and whether tenant qualifiers
   * are stripped from the table that is read.
   */
  public Table readTableFromDatabase(String aDatabaseName, String aSchemaName, String aTableName, String modelTableName, boolean correctCasing, boolean stripTenantQualifiers) throws SchemaManagementException;
}
