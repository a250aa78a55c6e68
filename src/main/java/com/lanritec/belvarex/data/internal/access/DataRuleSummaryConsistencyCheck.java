/*
 * For each class yielded by the descendant iterator of the "Rule-" class definition, compares that
 * class's rows in its own table with its rows in the Data-Rule-Summary table, and returns the
 * pzInsKey handles of rows that differ. checkConsistency fills one ClassResearchInfo per class
 * with the shared column lists and two SELECT statements, then runs them as a set difference in
 * each direction, using EXCEPT or MINUS depending on the database type. Each handle found for the
 * first time is logged together with the side it is missing from, or with a column-by-column
 * comparison. Every query goes through runSQL, which fills a list page through the database's
 * executeRDB.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility to make sure that the Data Rule Summary table is in agreement with all of the class tables of the Rule- derivatives
 */
class DataRuleSummaryConsistencyCheck {

  /**
   * Per-class working state that checkConsistency fills step by step and that the query builders
   * and reporters read; mDiffQuery is overwritten by each direction of the difference just before
   * it runs.
   */
  private static class ClassResearchInfo
  {
    private ClassDefinitionImpl mClassDef;
    private Collection<Column> mRuleColumns;
    /**
     * Both lists are built in step, so entry n of one and entry n of the other select the same
     * column, which a set difference needs because it pairs columns by position.
     */
    private DelimitedStrings mRuleQueryColumns;
    private DelimitedStrings mDataRuleSummaryQueryColumns;
    private String mQualifiedRuleTable;
    private String mRuleQuery;
    private String mDataRuleSummaryQuery;
    private String mDiffQuery;

  }
  
  
  /**
   * The result set is shared by every class and both directions, so a handle found more than once
   * ends up in it, and is logged, only once.
   */
  static Set<String> checkConsistency(DatabaseImpl aDB) throws DatabaseException
  {
    //Read the class definition of Data-Rule-Summary.  This is used later to retrieve the list of columns in the table. 
    ClassDefinition rule_vw_def = aDB.getClassDef("Data-Rule-Summary");
    String ruleVWTableName = rule_vw_def.getTable().getFullyQualifiedTableName();
  
    //Get a list of the columns in the Data-Rule-Summary table so we can compare the member columns with them.  
    List<String> dataRuleSummaryColumns = getRuleViewColumns(rule_vw_def);
    
    //For each member of Rule-:
    ClassDefinitionImpl classdef = (ClassDefinitionImpl)aDB.getClassDef("Rule-");
    Iterator<ClassDefinitionImpl> iter = classdef.getDescendantIter();

    Set<String> results = new HashSet<String>();
    while (iter.hasNext())
    {
      ClassResearchInfo classInfo = new ClassResearchInfo();
      classInfo.mClassDef = iter.next();
      oLog.debug("Checking class \"%s\"", classInfo.mClassDef.getName());
      
      // The table name comes from the definition aDB returns for the descendant's name; the
      // descendant object itself supplies only that name.
      ClassDefinition clasDef = aDB.getClassDef(classInfo.mClassDef.getName());
      classInfo.mQualifiedRuleTable = clasDef.getTable().getFullyQualifiedTableName();

      //Get the list of columns of the class table.
      DatabaseTableKey tableKey = new DatabaseTableKey((EngineDatabaseTable)(clasDef.getTable()));
      // The column list from the shared table map drives both SELECT lists and the later
      // per-column comparison in logRecordDifference.
      TableInformation tableInfo = DataProviderBridge.get().getTableMap().get(tableKey, null);
      classInfo.mRuleColumns = tableInfo.getColumnList();
      
      classInfo.mRuleQueryColumns = new DelimitedStrings();
      classInfo.mDataRuleSummaryQueryColumns = new DelimitedStrings();
      // Must run before the two create calls, which read the column lists it fills.
      getColumnLIstsForBothQueries(dataRuleSummaryColumns, classInfo);

      //create the SQL query to see the rule.
      classInfo.mRuleQuery = createRuleQuery(classInfo);

      classInfo.mDataRuleSummaryQuery = createDataRuleSummaryQuery(ruleVWTableName, classInfo);

      // Rule minus summary finds rule rows that are missing from the summary or differ from it;
      // the reverse direction finds summary rows that are missing from the rule table or differ
      // from it, so a differing row shows up in both directions.
      getMismatchesForRuleMinusDataRuleSummary(results, classInfo, aDB);
      getMismatchesForDataRuleSummaryMinusRule(results, classInfo, aDB);
    }
    
    return results;
  }



  private static void getMismatchesForRuleMinusDataRuleSummary(Set<String> aMismatches, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException
  {
    StringBuilder diffQuery = new StringBuilder();
    // Example: select A as "A" FROM T WHERE PxObjClass = 'X' EXCEPT select A as "A" FROM S WHERE
    // PyClass = 'X'.
    diffQuery.append(aClassInfo.mRuleQuery).append(getMinusSQLOperation(aDB)).append(aClassInfo.mDataRuleSummaryQuery);

    aClassInfo.mDiffQuery = diffQuery.toString();
      
    getResultsForDiffQuery(aMismatches, aClassInfo, aDB);
  }
    
    
    
    
  private static void getMismatchesForDataRuleSummaryMinusRule(Set<String> aMismatches, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException
  {
    StringBuilder diffQuery = new StringBuilder();
    diffQuery.append(aClassInfo.mDataRuleSummaryQuery).append(getMinusSQLOperation(aDB)).append(aClassInfo.mRuleQuery);

    aClassInfo.mDiffQuery = diffQuery.toString();
      
    getResultsForDiffQuery(aMismatches, aClassInfo, aDB);
  }
    
    

  /**
   * A non-empty pxResults list on the returned page means the difference produced rows, and only
   * then are they reported.
   */
  private static void getResultsForDiffQuery(Set<String> aMismatches, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException 
  {
    //run the sql querying for the results of the minus.
    ClipboardPage mismatches = runSQL(aClassInfo.mDiffQuery, aDB);

    //if there was a mismatch, report the mismatch.
    if (mismatches.getProperty("pxResults").size() != 0)
    {
      reportMistmatchForClass(aMismatches, mismatches, aClassInfo, aDB); 
    }
  }
    


  private static String getMinusSQLOperation(DatabaseImpl aDB) throws DatabaseException 
  {
    String operation = null;
    int dbtype = getDBType(aDB);
    
    // Database types 1 and 6 get EXCEPT and every other type gets MINUS; the keyword is padded
    // with spaces so it can be placed directly between the two SELECT strings.
    if (dbtype == 1 || dbtype == 6)
    { 
      operation = " EXCEPT ";
    }
    else 
    {
      operation  = " MINUS  ";
    }
    return operation;
  }



  private static String createDataRuleSummaryQuery(String aDataRuleSummaryTable, ClassResearchInfo aClassInfo)
  {
    //create the SQL query to see the rule view.
    StringBuilder ruleViewQuery = new StringBuilder();
    ruleViewQuery.append("select ").append(aClassInfo.mDataRuleSummaryQueryColumns).append(" FROM ").append(aDataRuleSummaryTable);
    // Summary rows are filtered on PyClass, while the rule query filters on PxObjClass; the class
    // name is placed inside the quoted literal as it is.
    ruleViewQuery.append(" WHERE ").append("PyClass = '").append(aClassInfo.mClassDef.getName()).append("'");

    return ruleViewQuery.toString();
  }
  


  private static String createRuleQuery(ClassResearchInfo aClassInfo)
  {
    StringBuilder ruleQuery = new StringBuilder();
    ruleQuery.append("select ");
    ruleQuery.append(aClassInfo.mRuleQueryColumns);
    ruleQuery.append(" FROM ").append(aClassInfo.mQualifiedRuleTable);
    ruleQuery.append(" WHERE ").append("PxObjClass = '").append(aClassInfo.mClassDef.getName()).append("'");
    
    return ruleQuery.toString();
  }
  


  /**
   * Skips pxCommitDateTime and keeps only the columns whose exact name (List.contains is
   * case-sensitive) is also in the Data-Rule-Summary column list. For example, a shared column
   * pyRuleName gives both lists pyRuleName as "PYRULENAME". pxObjClass is matched without regard
   * to case and is paired with the summary's pyClass; the two aliases differ, which works because
   * set differences match columns by position.
   */
  private static void getColumnLIstsForBothQueries(List<String> aDataRuleSummaryColumns, ClassResearchInfo aClassInfo)
  {
    Iterator<Column> iterColumn = aClassInfo.mRuleColumns.iterator();
    while (iterColumn.hasNext())
    {
      String column = iterColumn.next().getName();
      if (column.equalsIgnoreCase("pxCommitDateTime"))
      { continue; }
      
      if (aDataRuleSummaryColumns.contains(column))
      {
        if (column.equalsIgnoreCase("pxObjClass"))
        {
          aClassInfo.mRuleQueryColumns.add("pxObjClass as \"PXOBJCLASS\"");
          aClassInfo.mDataRuleSummaryQueryColumns.add("pyClass as \"PYCLASS\"");
        }
        else
        {
          aClassInfo.mRuleQueryColumns.add(column, " as \"", column.toUpperCase(), "\"");
    
          aClassInfo.mDataRuleSummaryQueryColumns.add(column, " as \"", column.toUpperCase(), "\"");
        }
      }
    }
  }



  /**
   * Copies the column names from the table map's metadata for the Data-Rule-Summary table, in the
   * order the column list returns them.
   */
  private static List<String> getRuleViewColumns(ClassDefinition aDataRuleSummaryClass) throws DatabaseException
  {
    DatabaseTableKey tableKey_rule_vw = new DatabaseTableKey((EngineDatabaseTable)(aDataRuleSummaryClass.getTable()));
    TableInformation tableInfo_rule_vw = DataProviderBridge.get().getTableMap().get(tableKey_rule_vw, null);
    Collection<Column> rule_vw_columns = tableInfo_rule_vw.getColumnList();
    Iterator<Column> rule_vw_Iter = rule_vw_columns.iterator();

    List<String> rule_vw_columns_List = new ArrayList<String>();
    while (rule_vw_Iter.hasNext())
    {
      rule_vw_columns_List.add(rule_vw_Iter.next().getName());
    }
     
    return rule_vw_columns_List;
  }



  private static void reportMistmatchForClass(Set<String> aMismatches, ClipboardPage aMismatchResultsForClass, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException
  {
    boolean gotAllMismatches = aMismatchResultsForClass.getString("pxMore").equals("true") ? false : true;
    
    Iterator<ClipboardProperty> resultIter = aMismatchResultsForClass.getProperty("pxResults").iterator();
    while(resultIter.hasNext())
    {
      ClipboardPage mismatch = resultIter.next().getPageValue();
      
      // Reads the handle under PZINSKEY, the upper-case alias that getColumnLIstsForBothQueries
      // gives each shared column, so this depends on pzInsKey being one of the shared columns.
      String handleOfMismatch = mismatch.getString("pzInsKey".toUpperCase());
      // Set.add returns false for a handle already recorded, so details are logged only for new
      // handles.
      if(aMismatches.add(handleOfMismatch))
      { 
        logMismatchDetails(handleOfMismatch, aClassInfo, aDB); 
      }
    }
  }



  private static void logMismatchDetails(String aHandleOfMismatch, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException
  {
    oLog.infoForced("\"%s\"", aHandleOfMismatch);
    
    // Fetches the one row for the handle from each table with the same column lists; a
    // pxResultCount of "0" yields null, otherwise the first result page is used.
    ClipboardPage ruleList = runSQL(String.format("select %s from {Class: %s} where pzInsKey = '%s'", 
                                                  aClassInfo.mRuleQueryColumns, aClassInfo.mClassDef.getName(), aHandleOfMismatch), 
                                    aDB);
    ClipboardPage rule = ruleList.getString("pxResultCount").equals("0") ? null : ruleList.getPage(".pxResults(1)");
    
    ClipboardPage dataRuleSummaryList = runSQL(String.format("select %s from {Class: Data-Rule-Summary} where pzInsKey = '%s'", 
                                                             aClassInfo.mDataRuleSummaryQueryColumns, aHandleOfMismatch), 
                                               aDB);
    ClipboardPage dataRuleSummary = dataRuleSummaryList.getString("pxResultCount").equals("0") ? null : dataRuleSummaryList.getPage(".pxResults(1)");
    
    // A null side means the row exists in only one table; when both are present, the row is in
    // both tables but differs in at least one column.
    if (rule == null)
    {
      assert(dataRuleSummary != null);

      oLog.infoForced("\tRecord exists in Data-Rule-Summary table but not in rule table " + aClassInfo.mQualifiedRuleTable);
    }
    else if (dataRuleSummary == null)
    {
      assert(rule != null);

      oLog.infoForced("\tRecord exists in rule table but not in Data-Rule-Summary table");
    }
    else
    {
      logRecordDifference(rule, dataRuleSummary, aClassInfo, aDB);
    }
  }



  /**
   * Builds a Code-Pega-List page on aDB's thread with pyObjClass and pyMaxRecords set, and
   * executeRDB fills it; callers read pxResults, pxResultCount and pxMore from it.
   */
  private static ClipboardPage runSQL(String sql, DatabaseImpl aDB) throws DatabaseException 
  {
    ClipboardPage results = aDB.getThread().createPage("Code-Pega-List", null);
    results.putString("pyObjClass", "Rule-Obj-Class");
    results.putString("pyMaxRecords", "0");
    aDB.executeRDB(sql, results);
    
    return results;
  }


  
  /**
   * Reads the type from the metadata of the base database of the connection manager obtained for
   * aDB's thread.
   */
  private static int getDBType(DatabaseImpl aDB) throws DatabaseException
  {
    int dbType = 0;
    
    String dbName = null;
    JdbcConnectionManager connMgr = (JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, aDB.getThread());
    dbName = connMgr.getBaseDBName();
    dbType = connMgr.getDBMetaInfo(dbName).getDatabaseType();
    
    return dbType;
  }



  /**
   * Walks every column of the rule table and reads each one by its upper-case name from both
   * pages. A tab-separated line is logged only where the values differ by String.equals; for
   * example, pyRuleName with "A" and "B" logs pyRuleName, "A", "B".
   */
  private static void logRecordDifference(ClipboardPage rule, ClipboardPage dataRuleSummary, ClassResearchInfo aClassInfo, DatabaseImpl aDB) throws DatabaseException
  {
    oLog.infoForced("Column\tValue from rule\tValue from Data-Rule-Summary");
    oLog.infoForced("------\t---------------\t----------------------------");

    Collection<Column> rule_columns_coll = aClassInfo.mRuleColumns;
    Iterator<Column> iterRuleColumn = aClassInfo.mRuleColumns.iterator();
    while (iterRuleColumn.hasNext())
    {
      String ruleColumn = iterRuleColumn.next().getName();
      String ruleValue = rule.getString(ruleColumn.toUpperCase());
      String dataRuleSummaryValue = dataRuleSummary.getString(ruleColumn.toUpperCase());
      if (!ruleValue.equals(dataRuleSummaryValue))
      {
        oLog.infoForced("%s\t\"%s\"\t\"%s\"", ruleColumn, ruleValue, dataRuleSummaryValue);
      }

    }

  }

  static final long serialVersionUID = 160507011920000L;

  private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
  private static final String VERSION = ModuleVersion.register("$Id: DataRuleSummaryConsistencyCheck.java 182112 2016-03-16 14:15:05Z AlexMorgan $");
  final static LogHelper oLog = new LogHelper(DataRuleSummaryConsistencyCheck.class);
}
