package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaClassDefinition.MultitenantInstanceVisibility;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

public class ClassMapImpl implements ClassMap
{
  /**
   * Gives tests access to private lookups of the enclosing instance.
   */
  public class JUnit
  {
    Map<String, ClassAncestorsDigest> readDatabaseClassAncestorsDigest (EngineDatabase aDatabase)
    {
      return ClassMapImpl.this.readDatabaseClassAncestorsDigest(aDatabase);
    }

    ColumnCategorizer getArbitraryColumnCategorizer ()
    {
      try
      {
        // Write lock, because the lookups below fill in the class's table and property maps. It is
        // released in finally, even when a lookup throws.
        ClassMapImpl.this.mLock.writeLock().lock();
        try
        {
          PRClass prClass = ClassMapImpl.this.getPRClass("DATA-ADMIN-OPERATOR-ID");
          if (prClass.mTableMap == null)
          {
            ClassMapImpl.this.lookupTableName(prClass, null);
          }

          ColumnPropertyMap columnPropertyMap = null;
          if (prClass.mColumnPropertyMap != null)
          {
            columnPropertyMap = prClass.mColumnPropertyMap.get(null);
          }
          if (columnPropertyMap == null)
          {
            columnPropertyMap = ClassMapImpl.this.lookupPropertyMap(prClass, (EngineDatabase)PREngineProvider.getData().ctorDatabaseImpl(null));
          }

          // Relies on mTableMap having been set by lookupTableName when it was null.
          DatabaseTableImpl table = (DatabaseTableImpl)prClass.mTableMap.getStorageLocation(null);
          DatabaseTableKey tableKey = new DatabaseTableKey(table);
          TableInformationImpl tableInfo = (TableInformationImpl)TableInformationMapImpl.getDBTableMap().get(tableKey, null);
          return new ColumnCategorizer (prClass.mDef, table, tableInfo, columnPropertyMap);
        }
        finally
        {
          ClassMapImpl.this.mLock.writeLock().unlock();
        }
      }
      catch (DatabaseException ex)
      {
        // The checked DatabaseException is wrapped unchecked so callers need not declare it.
        throw new RuntimeException(ex);
      }
    }

    /**
     * Dumps the definition of the named class to the log.
     */
    public void dumpDiagnostics(String aClassName)
    {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      PrintWriter diagnosticPrintWriter = new PrintWriter (outStream);

      // Output the headers.
      PRClass aClass = (PRClass)ClassMapImpl.this.mMap.get(StringUtils.toUpperCase(null, aClassName));
      // The header row is comma-separated, one column per field written by dumpClass.
      diagnosticPrintWriter.print(
          "Name,Good Class Definition?,Label,RuleSet Name,Directed Parent Specified in Rule-Obj-Class,Actual Directed Parent," +
          "Pattern Parent,Base Class,Uses Pattern Inheritance?,Key Properties,Concrete?,Rule?,Uses Rule Resolution?,Has Auto Generated Key?," +
          "Uses Inheritance?,Can Have Instances?,Allows Locking?,Custom Lock Properties?,Lock Properties,Head of Class Group?,Class Group," +
          "Database Name,Database Table,Instances Marked as Deleted?,Ancestors,Directed Children,Pattern Children,Class Group Members,");
      ClassSQLImpl.dumpHeaders(diagnosticPrintWriter);
      diagnosticPrintWriter.print(",Property to Column Mappings\n");

      // Read acquire the lock so we don't get any odd effects when dumping data.
      ClassMapImpl.this.mLock.readLock().lock();

      // Append the class contents to the <code>PrintWriter</code>.
      ClassMapImpl.this.dumpClass(aClass, diagnosticPrintWriter);

      oLog.infoForced("Class dump: \n" + outStream.toString() + "\n");

      ClassMapImpl.this.mLock.readLock().unlock();

    }
  }

  private Map<String, ClipboardPage> mReplacements = new HashMap<String, ClipboardPage>();

  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

  /** LogHelper appender for Instance Visibility related messages */
  protected static final LogHelper visibilityLog = new LogHelper("multitenant.instancevisibility");

  /** Map of calculated instance visibility for each class, keyed by the class's visibility key */
  final Map<String, MultitenantInstanceVisibility>  masterVisibilityMap  = new ConcurrentHashMap<String, MultitenantInstanceVisibility> ();

  /** Hard coded map for TENANT_ONLY classes for which the setting can NOT be changed / customized */
  final HashSet<String> classHardTenantVisibility = new HashSet<String> ();

  /** Hard coded map for TENANT_ONLY parent classes for which the setting can NOT be changed / customized */
  final HashSet<String> parentHardTenantVisibility = new HashSet<String> ();

  /** Hard coded map for parent classes which have the setting can NOT be changed / customized */
  final HashSet<String> parentHardCannotOverrideVisibility = new HashSet<String> ();

  /** Map of user customized instance visibility for each class */
  final HashMap<String, MultitenantInstanceVisibility> dassVisibility = new HashMap<String, MultitenantInstanceVisibility>();


  /** Lock guarding the class map */
  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  /**
   * Keyed by upper-cased class name and guarded by mLock.
   */
  private Map<String, PRClass> mMap = new HashMap<>();

  /**
   * Parses a comma-separated class list into outputMap under each class's canonical name. A name
   * seen twice is removed from the map and recorded in dupList, so later occurrences are ignored
   * too, including those from other calls sharing the same lists. Null or empty input adds
   * nothing.
   */
  private void updateCustomList (String input, MultitenantInstanceVisibility setting, ArrayList dupList, HashMap outputMap)
  {
    if (input == null || input.length() == 0) { return; }
    String[] classes = input.split(",");

    for (String classe : classes)
    {
      String className = classe.trim();

      // skip the class if already found to be a duplicate
      if (dupList.contains(className)) { continue; }

      // check if the class has already been seen (to determine if a conflict exists), if not, and class is valid, add to the map
      if (outputMap.containsKey(className))
      {
        dupList.add(className);
        outputMap.remove(className);
      }
      else
      {
        try
        {
          // Data-Admin-System-Settings is refused in any letter case; it stays fixed by the
          // hard-coded TENANT_CANNOT_OVERRIDE_SHARED parent set.
          if (className.equalsIgnoreCase("Data-Admin-System-Settings"))
          {
            StringBuilder bldr = StringBuilderFactory.acquire(1024);
            bldr.append("System setting for tenant visibility is not valid for ")
            .append(className)
            .append(". Class cannot equal Data-Admin-System-Settings.  Ignoring setting for this class.");

            visibilityLog.error(StringBuilderFactory.exchangeForString(bldr));
          }
          else
          {
            outputMap.put(getDef(className).getName(), setting);
          }
        }
        catch (BadClassDefinitionException e)
        {
          StringBuilder bldr = StringBuilderFactory.acquire(1024);
          bldr.append("System setting for tenant visibility is not valid for ")
          .append(className)
          .append(". This is not a valid class name.  Ignoring setting for this class.");

          visibilityLog.error(StringBuilderFactory.exchangeForString(bldr));
        }
      }
    }
  }

  /**
   * Picks the first rule that yields a value, in this order: the system setting list, the rule
   * form, hard-coded classes, History- mirroring, Index- lookup, TENANT_ONLY parents,
   * TENANT_CANNOT_OVERRIDE_SHARED parents, the non-Pega ruleset default, then
   * TENANT_CAN_OVERRIDE_SHARED. Reordering changes results; System-User-Recents is also an
   * instance of System-, and it gets TENANT_ONLY only because that parent set is checked first.
   */
  void calculateMultitenantInstanceVisibility (ClassDefinitionImpl classDef)
  {
    MultitenantInstanceVisibility value = null;
    String className = classDef.getName();

    // apply custom setting.  It has priority over hard coded and default
    if (value == null && dassVisibility.containsKey(className))
    {
      value = dassVisibility.get(className);
    }

    // apply custom setting if set via instanceVisibility rule form
    if (value == null)
    {
      value = classDef.getUserDefinedMTVisibility();
    }

    // TENANT_ONLY hard coded classes
    if (value == null && classHardTenantVisibility.contains(className))
    {
      value = MultitenantInstanceVisibility.TENANT_ONLY;
    }

    // History- always has same visibility as the associated class (strip off History- to get class name)
    if (value == null && className.startsWith("History-"))
    {
      // Eight is the length of "History-", so History-Work-Foo takes the visibility of Work-Foo.
      // If that class is missing, the value stays null and the later parent checks decide.
      String parentClassName = className.substring(8);
      try
      {
        value = ((ClassDefinitionImpl)getDef(parentClassName)).getMultitenantInstanceVisibility();
      }
      catch (BadClassDefinitionException e)
      {
        if (visibilityLog.isWarnEnabled())
        {
          StringBuilder bldr = StringBuilderFactory.acquire(2*1024);
          bldr.append("Could not assign visibility for ")
          .append(className)
          .append(" equal to parent class ")
          .append(parentClassName)
          .append(" because parent class does not exist.");

          visibilityLog.warn(StringBuilderFactory.exchangeForString(bldr));
        }
      }
    }

    // if still not set make sure that Indexes have same visibility as used by class (pyClassToWrite)
    if (value == null && className.startsWith("Index-"))
    {
      value = calculateIndexClassMultitenantInstanceVisibility(classDef);
    }

    // check quick map of parent TENANT_ONLY classes
    if (value == null)
    {
      // Every entry here yields TENANT_ONLY, so the unordered HashSet iteration does not affect
      // the result.
      for (Iterator<String> i = parentHardTenantVisibility.iterator(); i.hasNext(); )
      {
        if (classDef.isInstanceOf(i.next()))
        {
          value = MultitenantInstanceVisibility.TENANT_ONLY;
          break;
        }
      }
    }

    // check quick map of parent TENANT_CANNOT_OVERRIDE_SHARED classes
    if (value == null)
    {
      for (Iterator<String> i = parentHardCannotOverrideVisibility.iterator(); i.hasNext();  )
      {
        if (classDef.isInstanceOf(i.next()))
        {
          value = MultitenantInstanceVisibility.TENANT_CANNOT_OVERRIDE_SHARED;
          break;
        }
      }
    }

    // Classes outside Pega- rulesets default to TENANT ONLY
    if (value == null)
    {
      String ruleSetPrefix = StringUtils.toUpperCase(null, classDef.getRuleSetName());
      // Upper-casing makes the Pega- prefix test case-insensitive; for example, ruleset MyApp
      // gives TENANT_ONLY.
      if (!ruleSetPrefix.startsWith("PEGA-"))
      {
        value = MultitenantInstanceVisibility.TENANT_ONLY;
      }
    }

    // Everything else - default TENANT_CAN_OVERRIDE_SHARED
    if (value == null)
    {
      value = MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
    }

    if (visibilityLog.isDebugEnabled())
    {
		if (classDef.getTenantId().equals(TenantIdentifier.oDefaultShared.getTenantName())) {
			visibilityLog.debug("Assigning visibility for " + className + " = "
					+ value);
			
		} else {
			visibilityLog.debug("Assigning visibility for " + className + " (tenant " + classDef.getTenantId() + ") = "
					+ value);
		}
    }
    
    // At least the final default has applied, so a null value is never stored.
    masterVisibilityMap.put(classDef.getMTVisibilityKey(), value);
  }

  public Map<String, MultitenantInstanceVisibility> getMTInstanceVisibilityMap()
  {
    // return our existing map
    return masterVisibilityMap;
  }

  @Override
  public void addReplacements(@Nonnull Map<String, ClipboardPage> replacements)
  {
	// @Nonnull is not enforced at runtime, so null is rejected here.
	if(replacements == null){
		throw new IllegalArgumentException("Replacements must not be null.");
	}
    // Keeps the caller's map by reference, so clearReplacements empties that same map.
    this.mReplacements = replacements;
  }

  @Override
  public void clearReplacements()
  {
    this.mReplacements.clear();
  }

  /**
   * Calculate the proper visibility for an Index class.
   * Index classes take the visibility of the applies-to class(es) of the
   * Rule-Declare-Index instances that write to them (pyClassToWrite).
   */
  private MultitenantInstanceVisibility calculateIndexClassMultitenantInstanceVisibility(ClassDefinitionImpl classDef)
  {
    MultitenantInstanceVisibility indexClassVisibility = null;
    String className = classDef.getName();
    String indexClassTenantID = classDef.getTenantId();

    // Look for pyClassToWrite records in Rule-Declare-Index which is used by the class
    // and collect the visibility of their applies-to classes.
    // If all of them agree, use that for the Index class visibility; a mix gives TENANT_CANNOT_OVERRIDE_SHARED.

    // If class is not shared, then set visibility to TENANT_ONLY.
    if(!TenantIdentifier.oDefaultShared.getTenantHash().equals(indexClassTenantID))
    {
      return MultitenantInstanceVisibility.TENANT_ONLY;
    }

    String requestorTenantID = this.getTenantId();

    try
    {
      ConnectionManager manager = DataProviderBridge.get().getConnectionManager(true, true, null);
      DatabaseConnection connection = manager.getConnection (manager.getBaseDBName(), null, false);

      DatabasePreparedStatement stmt = null;
      DatabaseResultSetAPI results = null;
      try
      {
        ClassMap classMap = DataProviderBridge.get().getClassMap();

        // The table name is formatted into the SQL text; the class name and tenant are bound as
        // parameters.
        String tableName = classMap.getDef("Rule-Declare-Index").getTable().getFullyQualifiedTableName();
        HashMap<String,MultitenantInstanceVisibility> appliesToClassVisibilityMap = new HashMap<String,MultitenantInstanceVisibility>();

        // get the distinct set of applies-to classes and tenants for index class
        stmt = connection.prepareStatement(String.format("select distinct pyClassName, pzTenantId from %s where pxObjClass = 'Rule-Declare-Index' and pyClassToWrite = ? and pzTenantId in ('shared', ?)",tableName), null, null, null);
        stmt.setString(1, className);
        stmt.setString(2, requestorTenantID);

        if (visibilityLog.isDebugEnabled())
        {
          visibilityLog.debug("Looking for Applies-to classes for " + className + " , index class tenant = " + indexClassTenantID + " , requestor tenant = " + requestorTenantID + " , from table "+ tableName);
        }

        stmt.execute();
        results = stmt.getResultSet();

        // Each row sets one of these flags even when its applies-to class cannot be resolved, so
        // unresolved rows still count toward the tenant-only test.
        boolean foundSharedRDI = false;
        boolean foundTenantRDI = false;

        while (results.next())
        {
          String tmpAppliesToClass = results.getResultSet().getString(1);
          String rdiTenant = results.getResultSet().getString(2);
          MultitenantInstanceVisibility tmpVisibility = null;

          // keep track of found RDI by shared/tenant so we can easily detect presence of shared RDI
          if (TenantIdentifier.oDefaultShared.getTenantHash().equals(rdiTenant))
          {
            foundSharedRDI = true;
          }
          else
          {
            foundTenantRDI = true;
          }

          // look up the class for visibility
          ClassDefinitionImpl tmpClassDef = (ClassDefinitionImpl)getDefOrNull(tmpAppliesToClass, requestorTenantID);
          if (tmpClassDef != null)
          {
            tmpVisibility = tmpClassDef.getMultitenantInstanceVisibility();
            // Keyed by class plus tenant, so the same class from shared and from the tenant gives
            // two entries. Only the set of distinct values decides the outcome.
            appliesToClassVisibilityMap.put(tmpAppliesToClass+rdiTenant, tmpVisibility);
          }

          if (visibilityLog.isDebugEnabled())
          {
            visibilityLog.debug("Found Rule-Declare-Index for " + rdiTenant + ", applies-to = "+ tmpAppliesToClass + ", visibility = "+ tmpVisibility);
          }
        }

        // Rows found only for the requestor tenant make the Index class TENANT_ONLY, whatever the
        // applies-to classes say.
        if (foundTenantRDI && !foundSharedRDI)
        {
          indexClassVisibility = MultitenantInstanceVisibility.TENANT_ONLY;
        }
        else if (appliesToClassVisibilityMap.size() > 0)
        {
          HashSet<MultitenantInstanceVisibility> appliesToClassVisibilitySet = new HashSet<MultitenantInstanceVisibility>(appliesToClassVisibilityMap.values());

          // Applies-to classes that disagree, for example one TENANT_ONLY and one
          // TENANT_CAN_OVERRIDE_SHARED, give TENANT_CANNOT_OVERRIDE_SHARED.
          if (appliesToClassVisibilitySet.size() > 1)
          {
            indexClassVisibility = MultitenantInstanceVisibility.TENANT_CANNOT_OVERRIDE_SHARED;
            if (visibilityLog.isWarnEnabled())
            {
              StringBuilder bldr = StringBuilderFactory.acquire(2*1024);
              bldr.append("calculateIndexClassMultitenantInstanceVisibility " + className + " visibility = " + indexClassVisibility + ";")
              .append(" with following applies-to classes with different data visibility settings:");
              for (Iterator<String> it = appliesToClassVisibilityMap.keySet().iterator(); it.hasNext();)
              {
                String tempClassName = it.next();
                bldr.append("\n\t" + tempClassName + " - " + appliesToClassVisibilityMap.get(tempClassName));
              }

              visibilityLog.warn(StringBuilderFactory.exchangeForString(bldr));
            }
          }
          else
          {
            indexClassVisibility = appliesToClassVisibilitySet.iterator().next();
          }

        }

      }
      catch (SQLException e)
      {
        visibilityLog.error("Error looking for Applies-to classes for " + className, e);
        // SQL failures propagate as unchecked exceptions, unlike DatabaseException, which is only
        // logged.
        throw new PRRuntimeException(e.getMessage(), e);
      }
      finally
      {
        // Close failures are logged at debug only, so they never replace an exception already
        // thrown from the try block. The connection is always handed back to the manager.
        if (results != null)
        {
          try
          {
            results.close();
          }
          catch (SQLException e)
          {
            if (visibilityLog.isDebugEnabled())
            {
              visibilityLog.debug(e);
            }
          }
        }

        if (stmt != null)
        {
          try
          {
            stmt.close();
          }
          catch (SQLException e)
          {
            if (visibilityLog.isDebugEnabled())
            {
              visibilityLog.debug(e);
            }
          }
        }

        if (connection != null)
        {
          manager.returnConnection(connection);
        }
      }
    }
    catch (DatabaseException e)
    {
      visibilityLog.error("calculateIndexClassMultitenantInstanceVisibility " + className, e);
    }

    if (visibilityLog.isDebugEnabled())
    {
      visibilityLog.debug("calculateIndexClassMultitenantInstanceVisibility " + className + " visibility = " + indexClassVisibility);
    }
    return indexClassVisibility;
  }

  /**
   * The hard-coded sets are filled only here. Visibility calculated before this call skips those
   * rules.
   */
  void initVisibilityMaps()
  {
    // TENANT_ONLY hard coded classes.
    classHardTenantVisibility.add("Data-Address");
    classHardTenantVisibility.add("Data-Address-Email");
    classHardTenantVisibility.add("Data-Address-Fax");
    classHardTenantVisibility.add("Data-Address-PhoneText");
    classHardTenantVisibility.add("Data-Address-Postal");
    classHardTenantVisibility.add("Data-AdHocNotes");
    classHardTenantVisibility.add("Data-Assignment-Summary");
    classHardTenantVisibility.add("Data-Assignment-WBSummary");
    classHardTenantVisibility.add("Data-AutoTest-AutoGen");
    classHardTenantVisibility.add("Data-AutoTest-Result-Case");
    classHardTenantVisibility.add("Data-AutoTest-Result-Suite");
    classHardTenantVisibility.add("Data-UniqueID");
    classHardTenantVisibility.add("Data-WorkAttach-ECM");
    classHardTenantVisibility.add("Data-WorkAttach-File");
    classHardTenantVisibility.add("Data-WorkAttach-Note");
    classHardTenantVisibility.add("Data-WorkAttach-ScanDocument");
    classHardTenantVisibility.add("Data-WorkAttach-ScreenShot");
    classHardTenantVisibility.add("Data-WorkAttach-URL");
    classHardTenantVisibility.add("Data-Work-History");
    classHardTenantVisibility.add("Data-Work-History-Version");
    classHardTenantVisibility.add("Data-Work-Summary");
    classHardTenantVisibility.add("System-User-Achievement");

    // TENANT_ONLY hardcoded parents classes which override children classes unless child is customized
    parentHardTenantVisibility.add("Assign-");
    parentHardTenantVisibility.add("History-");
    parentHardTenantVisibility.add("Link-");
    parentHardTenantVisibility.add("Work-");
    parentHardTenantVisibility.add("Data-OperatorPresence-");
    parentHardTenantVisibility.add("Log-System-");
    parentHardTenantVisibility.add("System-User-Recents");
    parentHardTenantVisibility.add("System-RuleSet-Index");

    // TENANT_CANNOT_OVERRIDE_SHARED hardcoded parents classes which override children classes unless child is customized
    parentHardCannotOverrideVisibility.add("Data-Admin-DB-");
    parentHardCannotOverrideVisibility.add("Data-Admin-System-Settings");
    parentHardCannotOverrideVisibility.add("Data-Rule-");
    parentHardCannotOverrideVisibility.add("Decision-");
    parentHardCannotOverrideVisibility.add("Rule-");
    parentHardCannotOverrideVisibility.add("System-");
  }

  /**
   * Whether to use the MERGE statement for saving database information.
   */
  public boolean isMergeSupported(DatabaseInformationImpl dbInfo)
  {
    // MERGE requires a JDBC driver of major version 4 or later; a version 3 driver gives false
    // whatever useMerge returns.
    boolean jdbcDriverSupportsMerge = (dbInfo.getMajorDriverJDBCVersion() >= 4);

    boolean usingBadDriver = dbInfo.usingBadDriver();

    return (useMerge() && jdbcDriverSupportsMerge && !usingBadDriver);
  }

  /**
   * Static, so every instance reports the same value.
   */
  private static boolean mIsMultiTenantEnv;
  /**
   * Indicates when we are running in the multitenant environment.
   */
  public boolean isMultiTenant()
  {
    return mIsMultiTenantEnv;
  }

  /**
   * Builds the query for the table names of Data-Admin-DB-Table instances in the given schema:
   * either tables mapped only by classes matching the pattern, or tables mapped by other classes.
   */
  public static String getQueryForTableNames(String aRulesSchemaName, boolean aGetAllWithOnlyClass)
  {
    StringBuffer query = new StringBuffer();
    query.append(String.format("With rule_tables AS (SELECT DISTINCT pyTableName FROM %s.pr4_base WHERE pyDatabaseName = ? AND pyClassName LIKE ? AND pxObjClass = 'Data-Admin-DB-Table')", aRulesSchemaName));
    query.append(", ");
    query.append(String.format("data_tables AS (SELECT DISTINCT pyTableName FROM %s.pr4_base WHERE pyDatabaseName = ? AND pyClassName NOT LIKE ? AND pxObjClass = 'Data-Admin-DB-Table')", aRulesSchemaName));
    query.append(" ");
    if (aGetAllWithOnlyClass)
    {
      query.append("select pyTableName from rule_tables where pyTableName not in (select pyTableName from data_tables)");
    }
    else
    {
      query.append("select pyTableName from data_tables");
    }
    return query.toString();
  }

  /**
   * The property-map cache is keyed by null. An absent cache is created empty, and on a cache miss
   * the map is looked up from the database.
   */
  private ColumnPropertyMap getCurrentPropertyMap(PRClass classNeedingPropertyInfo) throws DatabaseException
  {
    ColumnPropertyMap currentPropertyMap = null;
    if (classNeedingPropertyInfo.mColumnPropertyMap != null)
    {
      currentPropertyMap = classNeedingPropertyInfo.mColumnPropertyMap.get(null);
    }
    else
    {
      classNeedingPropertyInfo.mColumnPropertyMap = new HashMap<>(1);
    }
    if (currentPropertyMap == null)
    {
      currentPropertyMap = lookupPropertyMap(classNeedingPropertyInfo, (EngineDatabase)PREngineProvider.getData().ctorDatabaseImpl(null));
    }
    return currentPropertyMap;
  }

  class DataStoreTableKeyConstructor
  {
    DataStoreTableKey createDataStoreTableKey(EngineDatabaseTable table) throws DatabaseException
    {
      return new DataStoreTableKey(table);
    }
  }
}
