package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.util.DeploymentUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains logic for persistence tools to use to determine if a
 * table needs to be remapped to PegaDATA.
 */
public class TableRemapUtil extends DeploymentUtility implements Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id: TableRemapUtil.java 157150 2015-10-06 14:58:43Z JaneRoe $");

  private Map<String, Boolean> mRuleDeclareIndex;
  private Map<String, Boolean> mShippedBelvaRexMappings;

  private static final long serialVersionUID = 1L;
  protected static final LogHelper oLog = new LogHelper(TableRemapUtil.class);

  private static final String dbNameToRemapFrom = "BelvaRex";
  private static final String dbNameToRemapTo = "PegaDATA";

  /**
   * The rule set pattern for shipped rules. Where applicable, only shipped
   * BelvaRex tables are remapped.
   */
  private final static String shippedRuleSetPrefix = "PEGA-%";

  /**
   * Constructor.
   */
  public TableRemapUtil()
  {
    super();
    mRuleDeclareIndex = new HashMap();
    mShippedBelvaRexMappings = new HashMap();
  }

  /**
   * Remap the supplied table if all of the following are true:
   * 
   * <ol>
   * <li>It is targeted to BelvaRex.</li>
   * <li>It does not contain a rule class.</li>
   * <li>It does not store index instances generated for a Rule
   * class.</li>
   * <li>It is not a shipped BelvaRex mapping.</li>
   * </ol>
   *
   * @param table is a ClipboardPage instance.
   * @throws DatabaseException
   */
  public void remapTableIfNeeded(ClipboardPage table) throws DatabaseException
  {
    if (!qualifiedToBeRemapped(table)) return;

    // Checks run cheapest first and stop at the first true. The shipped-mapping check comes last
    // because it may run a database query and resolve a class storage mapping.
    if (!isRuleTable(table) &&
        !isIndexOnRuleTable(table) &&
        !isShippedBelvaRexMapping(table))
    {
      remapTable(table);
    }
  }

  /**
   * Remap the supplied table by updating it's database name property with the
   * name of the database to which data tables should remap.
   *
   * @param table is a ClipboardPage instance.
   */
  protected void remapTable(ClipboardPage table)
  {
    oLog.debug("Remapping table " + table.getString("pzInsKey"));

    // Only the database name changes. Catalog and schema were already required to be empty, so the
    // table then resolves purely through the PegaDATA mapping.
    table.getProperty("pyDatabaseName").setValue(dbNameToRemapTo);
  }

  /**
   * Determine that the supplied table is targeted to the database name that
   * could be remapped. This method is useful for pre-checking if the table
   * should be remapped before invoking more expensive methods.
   *
   * @param table is a ClipboardPage instance.
   * @return true if the table is qualified to be remapped.
   */
  protected boolean qualifiedToBeRemapped(ClipboardPage table)
  {
    return qualifiedToBeRemapped(table.getString("pyDatabaseName"),
                                 table.getString("pyCatalogName"),
                                 table.getString("pySchemaName"));
  }

  /**
   * Determine that the supplied table is targeted to the database name that
   * could be remapped. This method is useful for pre-checking if the table
   * should be remapped before invoking more expensive methods.
   *
   * @param databaseName is the name of the database targeted by the table whose
   *                     mapping could be changed.
   * @param catalogName  is the name of the catalog for the table whose mapping
   *                     could be changed.
   * @param schemaName   is the name of the schema for the table whose mapping
   *                     could be changed.
   * @return true if the table is qualified to be remapped.
   */
  protected boolean qualifiedToBeRemapped(String databaseName,
                                          String catalogName,
                                          String schemaName)
  {
    //If the table is not targeted to BelvaRex, then
    //there is never anything to do.
    if (!databaseName.equals(dbNameToRemapFrom)) return false;

    //We aren't going to remap the table if the schema or
    //catalog name is explicitly configured.  If one of the
    //two values is present, then it is a clear sign that the
    //customer wanted explicit control of its storage location.
    if (!"".equals(schemaName)) return false;
    if (!"".equals(catalogName)) return false;

    return true;
  }

  /**
   * Check if the provided table contains instances for an index classes that
   * generate other indexes on Rule classes.  Such index tables must exist in BelvaRex.
   *
   * @param table corresponds to the table whose mapping could be changed.
   *
   * @throws DatabaseException
   */
  protected boolean isIndexOnRuleTable(ClipboardPage table) throws DatabaseException
  {
    return isIndexOnRuleTable(table.getString("pyClassName"));
  }

  /**
   * Check if the provided index class will generate a table that stores rules.
   * Known Rule-Declare-Index instances are consulted first, then the database.
   */
  protected boolean isIndexOnRuleTable(String pyClassName)
    throws DatabaseException
  {
    if (pyClassName.startsWith("Index-"))
    {
      // The cache filled by addRuleDelcareIndex takes precedence over the database, so an
      // archive-scanned answer wins even if the database would say otherwise.
      Boolean isRuleIndex = mRuleDeclareIndex.get(pyClassName);
      if (isRuleIndex == null)
      {
        // A null answer means no rule could decide. That counts as "not an index on rules", which
        // leaves the index free to be remapped, and it is not cached, so every later call repeats
        // the lookup.
        if ((isRuleIndex = isRuleIndexTableInDB(pyClassName)) == null)
        {
          oLog.warnForced("Could not find a Rule-Declare-Index that writes " +
                          pyClassName +
                          " It will not be remapped");
          return false;
        }
        else
        {
          return isRuleIndex;
        }
      }
      else
      {
        return isRuleIndex;
      }
    }
    return false;
  }

  /**
   * Check if the provided table stores classes associated with applications under
   * the "Pega-ProcessCommander" rule set.  This type of table is a exception to 
   * the rule in key custom application remapping rule.
   *
   * @param dadt a ClipboardPage for a database table
  */
  protected boolean isShippedBelvaRexMapping(ClipboardPage dadt) throws DatabaseException
  {
    String sRuleSetName = dadt.getString("pyRuleSetName");
    if (sRuleSetName != null && "Pega-ProcessCommander".equalsIgnoreCase(sRuleSetName))
    {
      return true;
    }
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      // The parameter types include PRThread but the arguments do not. The requestor-backed call
      // is expected to supply the thread as the first argument and then invoke the two-argument
      // overload by name.
      Class parameterTypes[] = new Class[] {PRThread.class,ClipboardPage.class};
      Object params[] = new Object[] {dadt};
      try
      {
        // Without a thread bound to the current context, the query has to run under a requestor
        // obtained by the base utility. Any failure there is rethrown as a DatabaseException.
        return getBooleanWithRequestor("isShippedBelvaRexMapping", parameterTypes, params);
      }
      catch (Exception e)
      {
        throw new DatabaseException(e, e.getMessage());
      }
    }
    else
    {
      return isShippedBelvaRexMapping(thread,dadt);
    }
  }

  /**
   * Check if the provided table stores classes associated with applications under
   * the "Pega-ProcessCommander" rule set.  This type of table is a exception to
   * the rule in key custom application remapping rule.
   *
   * @param dadt a ClipboardPage for a database table
  */
  public Boolean isShippedBelvaRexMapping(PRThread aThread, ClipboardPage dadt) throws DatabaseException
  {
    // Unlike the one-argument overload, a null thread is never looked up here; the caller must
    // supply one.
    if (aThread == null) throw new IllegalStateException("thread cannot be null");

    String sClassName = dadt.getString("pyClassName");
    Database db = aThread.getDatabase();

    oLog.debug("Checking RuleSet association for " + sClassName);

    //Build the query.
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append("pyRuleSet").append(" as \"pyRuleSet\" ");
    sb.append("FROM {class: ").append("Rule-Obj-Class").append("} ");
    sb.append("WHERE ").append("pyClassName").append(" = {classQueryPage.pyPreparedValues(1)} and ");
    sb.append("pxObjClass").append(" = {classQueryPage.pyPreparedValues(2)} and ");
    // The rule set is upper-cased so the "PEGA-%" pattern matches any casing of a Pega-prefixed
    // rule set.
    sb.append("UPPER(").append("pyRuleSet").append(") like {classQueryPage.pyPreparedValues(3)}");

    //Execute the query.
    ClipboardPage listPage = aThread.createPage("Code-Pega-List", "classQueryPage");
    // A value of 0 is passed so that every matching row is fetched; only whether any row exists is
    // used.
    listPage.getProperty("pyMaxRecords").setValue(0);
    ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");
    preparedValues.add(sClassName);
    preparedValues.add("Rule-Obj-Class");
    preparedValues.add(shippedRuleSetPrefix);

    boolean hasResults = false;
    try
    {
      hasResults = db.executeRDB(sb.toString(), listPage) > 0;
    }
    finally
    {
      // The named page is removed even when the query throws, so a retry on the same thread can
      // create "classQueryPage" again.
      aThread.removePage("classQueryPage");
    }

    if (!hasResults) return false;

    //Now get the database mapping for the table that stores this class.
    DatabaseTable aDBTable =
      PREngineProvider.getData().getClassMap().getDef(sClassName
        ).getDBStorage((EngineDatabase)db);

    return
      aDBTable.getDBName().equalsIgnoreCase("BelvaRex");
  }

  /**
   * Determine if a class is known to be shipped with an Pega-ProcessCommander
   * application.
   *
   * @param aClassName is String value of the class to inspect.
   * @return A boolean value that is true if the class is shipped and in a table
   * mapped to BelvaRex.
   */
  protected boolean isClassInShippedList(String aClassName)
  {
    Boolean bIsShippedBelvaRexMapping = null;
    // Null or empty class names, and classes never passed to addTable, all count as not shipped.
    if (!Strings.isNullOrEmpty(aClassName))
    {
      bIsShippedBelvaRexMapping = mShippedBelvaRexMappings.get(aClassName);
      if (bIsShippedBelvaRexMapping != null) return bIsShippedBelvaRexMapping;
    }
    return false;
  }

  /**
   * Check if the provided index class will generate a table that stores rules.
   * Currently, determination is only made for index types that are known to index
   * on Rule classes, Index-CircumstanceDefinition and Index-CustomFields.  In those
   * cases, we assume the storage type is rule without querying any Rule-Declare-Index
   * instances.
   *
   */
  protected Boolean isRuleIndexTableInDB(String indexClassName)
      throws DatabaseException
  {
    // These two index classes are answered as rule indexes without any query.
    if ("Index-CircumstanceDefinition".equals(indexClassName) ||
        "Index-CustomFields".equals(indexClassName)) return Boolean.TRUE;

    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      Class parameterTypes[] = new Class[] {PRThread.class,String.class};
      Object params[] = new Object[] {indexClassName};
      try
      {
        return getBooleanWithRequestor("isRuleIndexTableInDB", parameterTypes, params);
      }
      catch (Exception e)
      {
        throw new DatabaseException(e, e.getMessage());
      }
    }
    else
    {
      // This is the same thread-or-requestor dispatch as isShippedBelvaRexMapping, using the
      // String overload.
      return isRuleIndexTableInDB(thread,indexClassName);
    }
  }

  /**
   * Check if the provided index class will generate a table that stores rules,
   * by querying the Rule-Declare-Index instances that write it.
   *
   */
  public Boolean isRuleIndexTableInDB(PRThread thread, String indexClassName)
      throws DatabaseException
  {
    if (thread == null) throw new IllegalStateException("thread cannot be null");
    oLog.debug("Looking for Rule-Declare-Index instances that write " + indexClassName);
    Database db = thread.getDatabase();

    String query = "select pyClassToWrite as \"pyClassToWrite\", pyClassName as \"pyClassName\", pzInsKey as \"pzInsKey\" from {class: Rule-Declare-Index} "
        + "where pyClassToWrite =   {rdiQueryPage.pyPreparedValues(1)}  and pxobjclass = 'Rule-Declare-Index'";

    ClipboardPage listPage = thread.createPage("Code-Pega-List", "rdiQueryPage");
    listPage.getProperty("pyMaxRecords").setValue(0);
    ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");
    preparedValues.add(indexClassName);

    try
    {
      db.executeRDB(query, listPage);

    }
    finally
    {
      thread.removePage("rdiQueryPage");
    }

    // The results are read after the page was removed from the thread, through the local reference
    // still held.
    int appCount = listPage.getProperty("pxResultCount").toInteger();
    ClipboardProperty results = listPage.getProperty("pxResults");
    Boolean isRule = null;

    // Result pages are 1-based, so i runs from 1 to pxResultCount inclusive.
    for (int i = 1; i <= appCount; i++)
    {
      ClipboardPage res = results.getPageValue(i);
      boolean indexesRule = res.getString("pyClassName").startsWith("Rule-");
      oLog.debug("Found " + res.getString("pzInsKey") + " is a rule index: " + indexesRule);
      // If some Rule-Declare-Index instances index Rule- classes and others do not, the mix
      // resolves to TRUE, which keeps the table in BelvaRex.
      if (isRule != null && isRule.booleanValue() != indexesRule)
      {
        oLog.warnForced("Rule-Declare-Index instances that generate " +
                        indexClassName + " index both Rules and Data classes");
        return Boolean.TRUE;

      }
      else
      {
        isRule = new Boolean(indexesRule);
      }
    }

    // When no Rule-Declare-Index writes this class, the result is FALSE rather than null, so this
    // path never triggers the "could not find" warning in isIndexOnRuleTable.
    if (isRule == null) isRule = Boolean.FALSE;

    return isRule;
  }

  /**
   * Add a Rule-Declare-Index instance to be used in the computation of
   * whether or not an indexing table should be remapped.
   *
   * @param index is a ClipboardPage instance for a Rule-Declare-Index
   *              instance.
   * @param archiveName is the name of the archive that contained a
   *              Rule-Declare-Index instance being added to the
   *              computation.
   */
  public void addRuleDelcareIndex(ClipboardPage index, String archiveName)
  {
    if (index != null)
    {
      boolean isIndexOnRuleTable = index.getString("pyClassName").startsWith("Rule-");
      String classToWrite = index.getString("pyClassToWrite");

      Boolean preExistingValue = mRuleDeclareIndex.get(classToWrite);
      // On a conflict, the first value recorded for pyClassToWrite is kept and the later one is
      // dropped. A repeat with the same value simply overwrites.
      if (preExistingValue != null &&
          preExistingValue.booleanValue() != isIndexOnRuleTable)
      {
        oLog.warnForced("Found conflicting pyClassToWrite values for " +
                        "Rule-Declare-Index instances during scan of " +
                        archiveName);
      }
      else
      {
        mRuleDeclareIndex.put(classToWrite, isIndexOnRuleTable);
        oLog.debug("Adding Rule-Declare-Index for class " +
                   classToWrite + " is a rule table: " +
                   isIndexOnRuleTable);
      }
    }
  }

  /**
   * Add a database table to the utility.  If the table
   * is associated with an application under the "Pega-ProcessCommander"
   * rule set, it's classes are marked as shipped to BelvaRex.
   *
   * @param aTable is ClipboardPage containing a Data-DBTableDefinition instance.
   */
  public void addTable(ClipboardPage aTable)
  {
    if (aTable != null)
    {
      // If the lookup fails, the error is logged and the class is cached as shipped.
      // That keeps it in BelvaRex rather than remapping it later.
      boolean bIsShippedTable = false;
      String sClassName = aTable.getString("pyClassName");
      try
      {
        bIsShippedTable = isShippedBelvaRexMapping(aTable);
      }
      catch (Exception e)
      {
        bIsShippedTable = true;
        oLog.error("Error determining if table that contains class " +
                   sClassName +
                   " belongs to Pega-ProcessCommander");
      }
      mShippedBelvaRexMappings.put(sClassName,bIsShippedTable);
      oLog.debug("Marking table associated with class " +
                 sClassName +
                 " as shipped: " +
                 bIsShippedTable);
    }
  }

  /**
   * Get the name of a database for a schema object (table, index) based on
   * the classes that would be stored in the object.
   */
  public String getDatabaseNameForSchemaObject(List classes,
                                               String databaseName,
                                               String catalogName,
                                               String schemaName,
                                               String tablename)
    throws DatabaseException
  {
    // For example, databaseName "BelvaRex" with empty catalog and schema qualifies. Any other
    // database, or any set catalog or schema, is returned unchanged.
    if (!qualifiedToBeRemapped(databaseName,catalogName,schemaName))
    {
      return databaseName;
    }

    Boolean shouldBeRemapped = null;
    // Every class sharing the object must agree. If one class must stay in BelvaRex and another
    // could move, the original database is kept. For example, "Rule-X" plus "Data-Y" returns
    // databaseName.
    for (Object o : classes)
    {
      // Each element must be a String; any other type throws ClassCastException.
      String className = (String)o;
      // Shipped status comes only from the cache built by addTable, not from a fresh query.
      if (isRuleClass(className) ||
          isIndexOnRuleTable(className) ||
          isClassInShippedList(className))
      {
        if (shouldBeRemapped == null)
        {
          shouldBeRemapped = new Boolean(false);
        }
        else if (Boolean.TRUE.equals(shouldBeRemapped))
        {
          oLog.warnForced("Both rules and data tables are mapped to "+tablename+" it will not be remapped");
          return databaseName;
        }
      }
      else
      {
        if (shouldBeRemapped == null)
        {
          shouldBeRemapped = new Boolean(true);
        }
        else if (Boolean.FALSE.equals(shouldBeRemapped))
        {
          oLog.warnForced("Both rules and data tables are mapped to "+tablename+" it will not be remapped");
          return databaseName;
        }
      }
    }

    //If there is nothing mapped to the table, we won't remap it.
    if (shouldBeRemapped == null)
    {
      return databaseName;
    }
    else
    {
      return shouldBeRemapped.booleanValue() ? dbNameToRemapTo : databaseName;
    }
  }

  /**
   * Return whether the specified class is a Rule class.
   *
   * @param className is the String name of the class to check.
   */
  protected boolean isRuleClass(final String className)
  {
    if (className == null)
    {
      return false;
    }
    else
    {
      return className.startsWith("Rule-");
    }
  }

  /**
   * Returns whether the pyClassName property of the table refers
   * to a ruleclass.
   *
   * @param table is a ClipboardPage for a Data-DBTableDefinition record.
   */
  protected boolean isRuleTable(ClipboardPage table)
  {
    if (table == null)
    {
      return false;
    }
    else
    {
      return table.getProperty("pyClassName").getStringValue().startsWith("Rule-");
    }
  }
}
