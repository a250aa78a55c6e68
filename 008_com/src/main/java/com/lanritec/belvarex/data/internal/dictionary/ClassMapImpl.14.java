package com.lanritec.belvarex.data.internal.dictionary;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.ClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.MigrateSQLChangeProxy;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClassMapImpl implements ClassMap
{
  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);
  protected static final LogHelper visibilityLog = new LogHelper("multitenant.instancevisibility");

  /** Map which allows structured determination of instance visibility @see MultitenantInstanceVisibility */
  final Map<String, PegaClassDefinition.MultitenantInstanceVisibility> masterVisibilityMap = new ConcurrentHashMap<>();
  /** Class names for which instance visibility is TENANT_ONLY */
  final HashSet<String> classHardTenantVisibility = new HashSet<>();
  /** Children of these classes have instance visibility of TENANT_ONLY */
  final HashSet<String> parentHardTenantVisibility = new HashSet<>();
  /** Children of these classes have instance visibility of TENANT_CANNOT_OVERRIDE_SHARED */
  final HashSet<String> parentHardCannotOverrideVisibility = new HashSet<>();
  /** Class names for which instance visibility was overridden by dynamic system settings */
  final HashMap<String, PegaClassDefinition.MultitenantInstanceVisibility> dassVisibility = new HashMap<>();
  /**
   * Guards mMap and proxy. Readers of mMap take the read lock, and changes take the write lock.
   */
  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  private Map<String, PRClass> mMap = new HashMap<>();
  /**
   * Static, so every ClassMapImpl instance in the JVM shares this flag.
   */
  private static boolean mIsMultiTenantEnv;
  private volatile Map<String, EngineClassDefinition.I> mEngineClassDefinitionMap = new HashMap<>();
  private TableInformation mBaseTableInfo = null;
  private ConfigInstanceChangeProxy proxy;
  /**
   * Read once at construction, so a later change to the setting has no effect on this instance.
   */
  private AtomicBoolean mRespectCachingDisabledForClasses =
    new AtomicBoolean(PREngineProvider.getExec().getSettings().getAsBoolean("cache/respectcachingdisabledforclasses", false));
  private final boolean isClassMapInDatabaseEnabled;

  /**
   * Reads one digest per leaf class straight from the Data-Rule-ClassAncestor table, so it can be
   * compared with the in-memory class map. In a multitenant environment the key is
   * "UCLEAFCLASS:tenantId"; otherwise it is the upper-case leaf class name alone. If the table
   * lookup or the transaction fails, the result is an empty, immutable map.
   */
  @VisibleForTesting
  Map<String, ClassAncestorsDigest> readDatabaseClassAncestorsDigest(final EngineDatabase aDatabase, DataStoreManager dataStoreManager)
  {
    final DatabaseTable table;

    try
    {
      table = getTableName("Data-Rule-ClassAncestor", aDatabase);
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error getting ancestor information from database", ex);
      return Collections.EMPTY_MAP;
    }

    TransactionActionAdapter<Map<String, ClassAncestorsDigest>> retryOperation = new TransactionActionAdapter<Map<String, ClassAncestorsDigest>>()
    {
      @Override
      public Map<String, ClassAncestorsDigest> action() throws DatabaseException, TransactionFailure
      {
        final Map<String, ClassAncestorsDigest> results = new HashMap<>();
        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        StringBuilder query = StringBuilderFactory.acquire();
        try
        {
          // Column order is fixed: 1 is the row count, 2 is pxHashKey, 3 is pxUCLeafClassName and
          // 4 is pzTenantId (multitenant only). The getters below depend on these positions.
          query.append("SELECT COUNT(*), pxHashKey, pxUCLeafClassName");
          if (mIsMultiTenantEnv)
          {
            query.append(", ").append("pzTenantId");
          }
          query.append(" FROM ").append(table.getFullyQualifiedTableName());
          query.append(" GROUP BY ");
          if (mIsMultiTenantEnv)
          {
            query.append("pzTenantId").append(", ");
          }
          query.append("pxUCLeafClassName, pxHashKey");
          stmt = getTransaction().getPrimaryConnection(table.getDBName()).prepareStatement(query.toString(), "Data-Rule-ClassAncestor",
                                                                                "select",
                                                                                table.getFullyQualifiedTableName());
          // The read covers the whole table, so a large fetch size cuts driver round trips.
          stmt.getPreparedStmt().setFetchSize(4096);
          stmt.execute();
          rs = stmt.getResultSet();
          while (rs.next())
          {
            ClassAncestorsDigest digest = null;
            if (mIsMultiTenantEnv)
            {
              digest = new ClassAncestorsDigest(rs.getString(3), rs.getString(2), rs.getResultSet().getInt(1), rs.getResultSet().getString(4));
              // If a leaf class has rows under more than one hash key, they share one map key, and
              // only the last row read is kept.
              results.put(StringUtils.concat(0, digest.getUCLeafClassName(), ":", digest.mTenantId), digest);
            }
            else
            {
              digest = new ClassAncestorsDigest(rs.getString(3), rs.getString(2), rs.getResultSet().getInt(1), "");
              results.put(digest.getUCLeafClassName(), digest);
            }
          }
        }
        catch (SQLException e)
        {
          oLog.error("Database exception occured in readDatabaseClassAncestorDigest", e);
          throw ExceptionInformation.createExceptionDueToDBFailure(e,
                  0,
                  "Database exception when reading table information for classes",
                  mBaseTableInfo.getName().getDBName(),
                  query.toString(),
                  null
          );
        }
        catch (Exception ex)
        {
          oLog.error("Error getting ancestor information from database", ex);
        }
        finally
        {
          // The builder goes back to the pool before the result set and statement are closed.
          // Close failures are only logged at debug level, so they never hide the real outcome.
          StringBuilderFactory.release(query);
          if (rs != null)
          {
            try
            {
              rs.close();
            }
            catch (SQLException ex1)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Problem closing digest result set", ex1);
              }
            }
          }
          if (stmt != null)
          {
            try
            {
              stmt.close();
            }
            catch (SQLException ex1)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Problem closing digest prepared statement", ex1);
              }
            }
          }
        }
        return results;
      }
    };
    try
    {
      return dataStoreManager.readInTransaction(TransactionAttribute.AUTO_OR_JOIN, retryOperation, new ResourceSet().add(table.getDBName()), false);
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Failed", dbe);
    }
    return Collections.emptyMap();
  }

  /**
   * Returns null when the database map is empty or when memory and database agree. Otherwise it
   * returns one line for each digest found on only one side or different between them.
   */
  private String generateAncestorIntegrityReport(Map<String, ClassAncestorsDigest> aDbContents)
  {
    if (aDbContents.size() > 0)
    {
      Set<ClassAncestors> memoryContents = null;
      // The in-memory state is copied under the read lock, so the set comparisons below do not
      // block writers.
      mLock.readLock().lock();
      try
      {
        memoryContents = new HashSet<>(mMap.size());
        Iterator<PRClass> iter = mMap.values().iterator();
        while (iter.hasNext())
        {
          ClassAncestors ancestors = new ClassAncestors(iter.next());
          memoryContents.add(ancestors);
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }

      StringBuilder report = StringBuilderFactory.acquire(1024);
      int differences = 0;

      report.append("The following class map inconsistencies were detected:\n");
      // The copy only compiles because ClassAncestors is a subtype of ClassAncestorsDigest.
      // removeAll relies on equals and hashCode matching across the two types.
      Set<ClassAncestorsDigest> reporter = new HashSet<>(memoryContents);
      reporter.removeAll(aDbContents.values());
      for (ClassAncestorsDigest digest : reporter)
      {
        if (aDbContents.containsKey(digest.getUCLeafClassName()))
        {
          report.append('\t').append(digest).append(" is in memory, but ").
            append(aDbContents.get(digest.getUCLeafClassName())).append(" is in the database.").append('\n');
        }
        else
        {
          report.append('\t').append(digest).append(" only appears in memory").append('\n');
        }
        differences++;
      }

      reporter = new HashSet<>(aDbContents.values());
      reporter.removeAll(memoryContents);
      for (ClassAncestorsDigest digest : reporter)
      {
        report.append('\t').append(digest).append(" only appears in the database").append('\n');
        String key = digest.toString();
        if (mMap.containsKey(key))
        {
          report.append('\t').append(digest).append(" is in mMap").append('\n');
        }
        if (mEngineClassDefinitionMap.containsKey(key))
        {
          report.append('\t').append(digest).append(" is in mEngineMap").append('\n');
        }
        differences++;
      }

      if (differences > 0)
      {
        return StringBuilderFactory.exchangeForString(report);
      }
      else
      {
        StringBuilderFactory.release(report);
      }
    }
    return null;
  }

  /**
   * Returns null when class-map-in-database is disabled or no inconsistency is found, and a fixed
   * message when aDatabase is null.
   */
  public String reportOnClassAncestorsIntegrity(EngineDatabase aDatabase)
  {
    if (isClassMapInDatabaseEnabled())
    {
      if (aDatabase != null)
      {
        IPRThread aThread = (IPRThread) ThreadContainer.get();
        try
        {
          if (aThread != null)
          {
            // The full-table read could otherwise trip the per-thread database byte limit. The
            // finally block always restores the governor.
            aThread.setIgnoreDBByteGovernor(true);
          }
          return generateAncestorIntegrityReport(readDatabaseClassAncestorsDigest(aDatabase));
        }
        finally
        {
          if (aThread != null)
          {
            aThread.setIgnoreDBByteGovernor(false);
          }
        }
      }
      return "Could not perform consistency check on class map due to null database";
    }
    return null;
  }

  /**
   * Only one proxy may be installed at a time. A second call throws until
   * clearConfigInstanceChangeProxy removes the first.
   */
  @Override
  public void setConfigInstanceChangeProxy(ConfigInstanceChangeProxy proxy)
  {
    if (this.proxy != null)
    {
      throw new PRRuntimeException("ConfigInstanceChangeProxy already set");
    }
    mLock.writeLock().lock();
    this.proxy = proxy;
    mLock.writeLock().unlock();
  }

  /**
   * Notifies the proxy before detaching it and returns the removed proxy. Throws
   * IllegalStateException when none is set. reInit runs after the write lock is released.
   */
  @Override
  public ConfigInstanceChangeProxy clearConfigInstanceChangeProxy() throws DatabaseException
  {
    ConfigInstanceChangeProxy result;
    mLock.writeLock().lock();
    result = null;
    try
    {
      result = proxy;
      if (proxy == null)
      {
        throw new IllegalStateException("No ConfigInstanceChangeProxy set");
      }
      proxy.onRemovalFromClassMap(this);
      proxy = null;
    }
    finally
    {
      mLock.writeLock().unlock();
    }

    reInit((IPRThread) ThreadContainer.get());
    return result;
  }

  @Override
  public boolean isConfigInstanceChangeProxySet()
  {
    return proxy != null;
  }

  /**
   * Saves aClassMappingPage for real, with a MigrateSQLChangeProxy installed to capture the
   * mappings it changes, then restores the previous state. The write lock is reentrant, so the
   * nested proxy calls can take it again. Holding it for the whole operation keeps other lock
   * users from seeing the temporary mapping.
   */
  public Map<String, ClassSQLImpl> getHypotheticalRemappedClasses(ClipboardPage aClassMappingPage, IPRThread aThread) throws DatabaseException
  {
    mLock.writeLock().lock();
    try
    {
      String remappedClass = aClassMappingPage.getString("pyClassName");
      ClipboardPage oldMappingPage = getMappingForClass(remappedClass, aThread);

      try
      {
        Map<String, ClassSQLImpl> result = new HashMap<>();
        MigrateSQLChangeProxy proxy = new MigrateSQLChangeProxy();
        setConfigInstanceChangeProxy(proxy);
        aThread.getDatabase().save(aClassMappingPage, false, false);
        clearConfigInstanceChangeProxy();

        // The comparison must happen before the finally block reverts the save, because getSQL
        // then still reflects the new mapping. Only classes whose table name differs go into the
        // result.
        Map<String, ClassSQLImpl> changedMappings = proxy.getOldClassMappings();
        for (Map.Entry<String, ClassSQLImpl> entry : changedMappings.entrySet())
        {
          String className = entry.getKey();
          ClassSQL pretendMapping = entry.getValue();
          ClassSQLImpl actualMapping = (ClassSQLImpl) getSQL(className, aThread);
          if (!pretendMapping.getTableName().equals(actualMapping.getTableName()))
          {
            result.put(className, actualMapping);
          }
        }
        return result;
      }
      finally
      {
        // Puts back the previous Data-Admin-DB-Table instance, or deletes the new one if none
        // existed before.
        if (oldMappingPage != null)
        {
          aThread.getDatabase().save(oldMappingPage, false, false);
        }
        else
        {
          aThread.getDatabase().delete(aClassMappingPage, false);
        }
      }
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }

  /**
   * Returns the first matching Data-Admin-DB-Table page, or null when nothing matches or the
   * search fails. A search failure is logged as a warning, not thrown.
   */
  private ClipboardPage getMappingForClass(String aRemappedClass, IPRThread aThread)
  {
    Database database = aThread.getDatabase();
    ClipboardPage criteriaPg = aThread.createPage("Code-Pega-List", null);
    criteriaPg.putString("pyObjClass", "Data-Admin-DB-Table");
    criteriaPg.putString("pyMaxRecords", "0");
    addListCondition("pyClassName", "like", aRemappedClass, criteriaPg);
    try
    {
      database.list(criteriaPg, false);
      ClipboardProperty results = criteriaPg.getProperty("pxResults");
      if (results.size() <= 0)
      {
        return null;
      }
      // Clipboard page lists are 1-based, so index 1 is the first result.
      return results.getPageValue(1);
    }
    catch (DatabaseException e)
    {
      oLog.warn("Exception searching for existing " + "Data-Admin-DB-Table" + " for class " + aRemappedClass, e);
    }
    return null;
  }

  /**
   * Appends one Embed-WhenConditions page to the list's pyCondition property. Repeated calls add
   * conditions; they do not replace earlier ones.
   */
  private void addListCondition(String aProperty, String aOperation, String aValue, ClipboardPage aListPage)
  {
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");

    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue);

    conditionListProperty.add(nameConditionPage);
  }

  /**
   * With cache/respectcachingdisabledforclasses enabled, the class's own usesCache flag decides.
   * Otherwise only rules and cached data classes count as cached. The casts expect the engine's
   * own class definition types.
   */
  public boolean areInstancesOfClassCached(ClassDefinition aClass)
  {
    boolean areInstancesCached;
    if (mRespectCachingDisabledForClasses.get())
    {
      areInstancesCached = (((EngineClassDefinition.I) aClass).usesCache());
    }
    else
    {
      areInstancesCached = (aClass.isRule() || ((ClassDefinitionImpl) aClass).isCachedData());
    }
    return areInstancesCached;
  }

  /**
   * Rebuilds dassVisibility from the dynamic MultiTenant/InstanceVisibility system settings,
   * clears masterVisibilityMap and the SQL of the listed classes, and logs the resulting visibility rules.
   */
  @Override
  public void updateInstanceVisibilityFromDynamicSettings()
  {
    // Visibility overrides only apply in a multitenant environment, so a single-tenant system
    // keeps all maps untouched.
    if (!mIsMultiTenantEnv)
    {
      return;
    }

    dassVisibility.clear();
    String tenantOverrideable = PREngineProvider.getExec().getSystemSettings().
      getDynamic("Pega-RulesEngine", "MultiTenant/InstanceVisibility/TenantCanOverrideShared");
    String tenantProhibited = PREngineProvider.getExec().getSystemSettings().
      getDynamic("Pega-RulesEngine", "MultiTenant/InstanceVisibility/TenantCannotOverrideShared");
    String tenantReadonly = PREngineProvider.getExec().getSystemSettings().
      getDynamic("Pega-RulesEngine", "MultiTenant/InstanceVisibility/TenantOnly");

    if (tenantOverrideable != null && visibilityLog.isInfoEnabled())
    {
      visibilityLog.info("System setting MultiTenant/InstanceVisibility/TenantCanOverrideShared = " + tenantOverrideable);
    }

    if (tenantProhibited != null && visibilityLog.isInfoEnabled())
    {
      visibilityLog.info("System setting MultiTenant/InstanceVisibility/TenantCannotOverrideShared = " + tenantProhibited);
    }

    if (tenantReadonly != null && visibilityLog.isInfoEnabled())
    {
      visibilityLog.info("System setting MultiTenant/InstanceVisibility/TenantOnly = " + tenantReadonly);
    }

    // dupList collects class names given in more than one of the three settings. Those classes get
    // no override, and the warning below lists them.
    ArrayList<String> dupList = new ArrayList<>();
    updateCustomList(tenantOverrideable,
      PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED, dupList, dassVisibility);
    updateCustomList(tenantProhibited,
      PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CANNOT_OVERRIDE_SHARED, dupList, dassVisibility);
    updateCustomList(tenantReadonly,
      PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY, dupList, dassVisibility);

    if (!dupList.isEmpty() && visibilityLog.isWarnEnabled())
    {
      StringBuilder bldr = StringBuilderFactory.acquire(2048);
      bldr.append("The following classes specified in system settings MultiTenant/InstanceVisibility/TenantCanOverrideShared, ").
        append("MultiTenant/InstanceVisibility/TenantCannotOverrideShared, and/or MultiTenant/InstanceVisibility/TenantOnly ").
        append("were not updated in the ClassMap because they were specified more than once: ");
      for (int xx=0; xx<dupList.size(); xx++)
      {
        if (xx>0)
        {
          bldr.append(", ");
        }
        bldr.append(dupList.get(xx));
      }
      visibilityLog.warn(StringBuilderFactory.exchangeForString(bldr));
    }

    // When no class is listed in any setting, masterVisibilityMap is left as it was and no class
    // SQL is cleared.
    if (!dassVisibility.isEmpty())
    {
      if (visibilityLog.isDebugEnabled())
      {
        visibilityLog.debug("Clearing the master visibility map, reloading system settings");
      }
      // Cached visibility results must be dropped, or classes resolved before this call would keep
      // their old visibility.
      masterVisibilityMap.clear();

      Collection configSaves = new ArrayList<>();

      for (String className : dassVisibility.keySet())
      {
        try
        {
          // Each listed class's rule instance is passed on as a changed config instance, so its
          // generated SQL is rebuilt with the new visibility. A class that cannot be opened is
          // logged and skipped, and the rest are still processed.
          ClipboardPage page = ThreadContainer.get().getDatabase().open("RULE-OBJ-CLASS " + className.toUpperCase(), false);
          configSaves.add(page);
        }
        catch (DatabaseException e)
        {
          oLog.error("Could not clear Sql for class listed in MultiTenant/InstanceVisibility settings " + className, e);
          visibilityLog.error("Could not clear Sql for class listed in MultiTenant/InstanceVisibility settings " + className, e);
        }
      }
      try
      {
        noteConfigInstanceChanges(configSaves, Collections.emptyList(), (IPRThread) ThreadContainer.get());
      }
      catch (DatabaseException e)
      {
        oLog.error("Could not clear Sql for classes listed in MultiTenant/InstanceVisibility settings", e);
        visibilityLog.error("Could not clear Sql for classes listed in MultiTenant/InstanceVisibility settings", e);
      }
    }

    // The messages list the visibility rules in the order the log text gives as their precedence.
    // Dynamic settings come first and TENANT_CAN_OVERRIDE_SHARED is the default.
    if (visibilityLog.isInfoEnabled())
    {
      visibilityLog.info("Multitenant visibility settings are indicated below:");
      visibilityLog.info("The following classes have custom MultiTenant/InstanceVisibility system settings:");
      if (!dassVisibility.isEmpty())
      {
        for (String className : dassVisibility.keySet())
        {
          visibilityLog.info("    " + className + " = " + dassVisibility.get(className));
        }
      }
      else
      {
        visibilityLog.info("    (None)");
      }
      visibilityLog.info("Any class definitions with a value for pyMTInstanceOverrideAndVisibility will use that value (if not listed in a MultiTenant/InstanceVisibility setting):");
      visibilityLog.info("The following classes are TENANT_ONLY (if not already determined by above rules):");
      if (!classHardTenantVisibility.isEmpty())
      {
        for (String className : classHardTenantVisibility)
        {
          visibilityLog.info("    " + className);
        }
      }
      else
      {
        visibilityLog.info("    (None)");
      }
      visibilityLog.info("Instances of History- classes will have visibility equal to the class they refer to (if not already determined by above rules):");
      visibilityLog.info("Instances of Index- classes will have visibility equal to the class they are indexing (if not already determined by above rules):");
      visibilityLog.info("Instances of the following classes and their children are TENANT_ONLY (if not already determined by above rules):");
      if (!parentHardTenantVisibility.isEmpty())
      {
        for (String className : parentHardTenantVisibility)
        {
          visibilityLog.info("    " + className);
        }
      }
      else
      {
        visibilityLog.info("    (None)");
      }
      visibilityLog.info("Instances of the following classes and their children are TENANT_CANNOT_OVERRIDE_SHARED (if not already determined by above rules):");
      if (!parentHardCannotOverrideVisibility.isEmpty())
      {
        for (String className : parentHardCannotOverrideVisibility)
        {
          visibilityLog.info("    " + className);
        }
      }
      else
      {
        visibilityLog.info("    (None)");
      }
      visibilityLog.info("Classes in non-Pega rulesets are TENANT_ONLY (if not already determined by above rules)");
      visibilityLog.info("All classes not listed above are TENANT_CAN_OVERRIDE_SHARED");
    }
  }

}
