/*
 * Generates schema changes for customer rule tables. It reads the shipped table mappings from the
 * change log, treats every "Rule-%" table not among them as a customer table, and compares those
 * tables against the shipped ones. For each resulting mapping whose added columns include a
 * ruleset version column, it appends UPDATE statements that fill those columns, except on
 * Postgres. The result is the mapping list with those extra statements added to each entry's DDL.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DDLRuleGenerator extends DDLGenerator
{
  private static final LogHelper LOG = new LogHelper(DDLRuleGenerator.class);

  private static final String VERSION = ModuleVersion.register("$Id: DDLRuleGenerator.java 190294 2016-05-02 09:45:51Z SamTaylor $");

  public DDLRuleGenerator(LegacySchemaChangeUtilityDataModel aDataModel)
  {
    super(aDataModel);
  }

  public DDLRuleGenerator(LegacySchemaChangeUtilityDataModel aDataModel, @Nullable TableRenameUtil renameUtil)
  {
    super(aDataModel, renameUtil);
  }

  @Override
  public List<TableClassMappingInfo> generateSchemaChanges(boolean bypassInstanceCounts) throws DatabaseException
  {
    // The bypass flag is only ever switched on here; a false argument leaves whatever state the
    // inherited generator already holds.
    if (bypassInstanceCounts)
    {
      setBypassInstanceCounts();
    }

    Map<String, Set<String>> shippedTableMappings = getShippedTableMappingsFromChangeLog();

    // Customer rule tables are the Rule- tables that are not shipped tables
    Map<String, Set<String>> oCustomRuleTables = getCustomRuleTables(shippedTableMappings);
    // Customer rule tables go in as the first map and the shipped mappings as the reference.
    List<TableClassMappingInfo> oTableClassMappings = compareTables(oCustomRuleTables, shippedTableMappings);
    
    // Must run after the comparison because it reads the columns each mapping reports as added.
    generateAdditionalSchemaChanges(oTableClassMappings);

    return oTableClassMappings;
  }
  
  private void generateAdditionalSchemaChanges(List<TableClassMappingInfo> oTableClassMappings) throws DatabaseException
  {
    for (TableClassMappingInfo oMappingInfo: oTableClassMappings)
    {
      // The mapping's class name is resolved to a class definition so that the table's database
      // name and the base class name can be found.
      ClassDefinition oClassDef = mDataModel.getDatabase().getClassDef(oMappingInfo.getClassName());
      DatabaseTable oDatabaseTable = oClassDef.getTable();

      // A mapping with no reported columns gets no extra statements.
      if ((oMappingInfo.getColumns() != null) &&
              shouldUpdateRuleTables(oMappingInfo.getColumns()))
      {
        // The statements are appended to the mapping's existing DDL list, so they come after the
        // DDL the comparison produced.
        oMappingInfo.getDDLToApply().addAll(getPostAlterUpgradeQueries(oMappingInfo.getTableName(), oClassDef.getBaseClass().getName(),
            oDatabaseTable.getDBName()));
      }
    }
  }
    
  private boolean shouldUpdateRuleTables(Set<String> aDeltaColumns)
  {
    // True if any of these three version columns appears in the delta; a single match is enough.
    String[] oRuleColumnsExpected = {"PZRULESETVERSIONMAJOR", "PZRULESETVERSIONMINOR", "PZRULESETVERSIONPATCH"};
    for (String sColumn : oRuleColumnsExpected)
    {
      if (aDeltaColumns.contains(sColumn))
      {
        return true;
      }
    }
    return false;
  }

  private List<DDLExecutionWrapper> getPostAlterUpgradeQueries(String aTableName,String aBaseClassName, String aDBName) throws DatabaseException
  {
    List<DDLExecutionWrapper> oSQLList = new ArrayList<>();
    // The database information decides both the Postgres skip and which SQL generator is chosen.
    DatabaseInformation oDBInfo = mDataModel.getDatabase().getDBInfo(aDBName);
    ClassDefinition oClassDef = mDataModel.getDatabase().getClassDef(aBaseClassName);
    
    // Skip statement generation for Postgres
    if (((DatabaseInformationImpl)oDBInfo).isPostgres()) 
    {
      return oSQLList;
    }
    
    // The schema is taken from the base class's table, not from the customer table being updated.
    DatabaseTableImpl oTable = (DatabaseTableImpl)oClassDef.getTable();
    String sSchema = oTable.getSchemaNameForTable(false);
          
    SQLGenerator oStmtGenerator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)oDBInfo);
    // Update clauses are keyed by base class name; an empty map produces no statements.
    Map<String, Set<String>> oQueryMap = oStmtGenerator.getUpdateQueriesForClonedTables();
    if (!oQueryMap.isEmpty())
    {
      Set<String> oUpdateLogic = oQueryMap.get(aBaseClassName);
      for (String sQuery: oUpdateLogic)
      {
        // With schema "S", table "T" and clause Q the statement is "update S.T Q"; each statement
        // is tagged with its table, database and an upgrade source.
        DDLExecutionWrapper ddl = new DDLExecutionWrapper("update " + sSchema + "." + aTableName + " " + sQuery);
        ddl.setTableName(aTableName);
        ddl.setDatabaseName(aDBName);
        ddl.setExecutionSource(ChangeLogConstants.changeSource.UPGRADECUSTOMERTABLES.getValue());
        oSQLList.add(ddl);
      }
    }
    return oSQLList;
  }

  private Map<String, Set<String>> getCustomRuleTables(Map<String, Set<String>> aRuleTableMapping) throws DatabaseException
  {
    // Starts from every table mapped by classes matching "Rule-%".
    Map<String, Set<String>> oRuleTables = getTableMappings("like", "Rule-%");
    
    for (String sBaseTable: aRuleTableMapping.keySet())
    {
      // Removing every shipped table key leaves only the customer tables.
      oRuleTables.remove(sBaseTable);
    }
    
    if (!EmptyUtils.isNull(oRuleTables))
    {
      LOG.info("Number of customer rule tables " + oRuleTables.size());
    }
   
    return oRuleTables;
  }
  
  @Override
  public String[] getClasses()
  {
    String[] oRuleSets = {"Rule-"};
    return oRuleSets;
  }

  @Override
  public PegaTableTypes getTableType()
  {
    return PegaTableTypes.RULES;
    
  }

}
