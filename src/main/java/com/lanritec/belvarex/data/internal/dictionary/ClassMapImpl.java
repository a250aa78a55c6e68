package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.RuleSummaryUtils;
import com.lanritec.belvarex.data.external.access.TransactionalSaver;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassDefinitionVisitor;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.CouchbaseClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.MigrateSQLChangeProxy;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraClassSQLImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTableInformation;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseTable;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.database.PageResultSetIterator;
import com.lanritec.belvarex.priv.database.PegaClassDefinition.MultitenantInstanceVisibility;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.collections.HashsetOfString; // the engine's own string set; the Eclipse-derived one of the same name is in no part
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Tenant-aware map of class names to their definitions and storage tables.
 **/
public class ClassMapImpl implements ClassMap
{
  private static final String CONTAINS_A_NULL_ENTRY = " contains a null entry";  
  private static final String FOR_CLASS = " for class ";
  private static final String CONTAINS_NULL = " contains null";
  private static final String HAS_A_NULL_DEFINITION = " has a null definition";
  private static final String ERROR_CLASS = "ERROR: Class ";

  public static class Settings
  {
    public static final String sUseMergeStmt = "classmap/usemergestatement";
    public static final String sDigestWriteThreshold = "classmap/digestwritethreshold";
    public static final String sConsistencyThreshold = "classmap/consistencythreshold";
    public static final String sEnablePersistenceInDB = "classmap/enableclassmappersistenceindb";
    public static final String sFallback = "classmap/fallback";
  }
  
  /**
   * Read once when the class loads; changing the setting needs a restart.
   */
  private static boolean gAllowJDBC3 = PREngineProvider.getExec().getSettings().getAsBoolean("database/allowJDBC3", false);
  private static final String VERSION = ModuleVersion.register("$Id: ClassMapImpl.java 207573 2016-08-10 13:37:04Z jsmith $");

  private static final String SQL_DELETE_FROM = "delete from ";

  private Map<String, ClipboardPage> mReplacements = new HashMap<>();

  /**
   * Each flag is a distinct bit, so the flags can be combined with |.
   */
  static final int CLEAR_STORAGE = 1;
  static final int CLEAR_TABLE_NAMES = 16;
  static final int CLEAR_COLUMN_PROPERTY_NAME_MAPS = 256;
  static final int CLEAR_CLASS_DEFS = 4096;

  /**
   * The static settings here are also read once, at class load.
   */
  private static final boolean PANIC_SWITCH = PREngineProvider.getExec().getSettings().getAsBoolean(Settings.sFallback, false);
  private final boolean isClassMapInDatabaseEnabled;
  private static final int gCheckConsistencyThreshold = PREngineProvider.getExec().getSettings().getAsInt(Settings.sConsistencyThreshold, 10);
  private static final int gDigestWriteThreshold = PREngineProvider.getExec().getSettings().getAsInt(Settings.sDigestWriteThreshold, 500);

  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);
  protected static final LogHelper propMapLog = new LogHelper("embedded.property.mapping");
  protected static final LogHelper visibilityLog = new LogHelper("multitenant.instancevisibility");

  private static final boolean CONFIG_USE_MERGE = PREngineProvider.getExec().getSettings().getAsBoolean(Settings.sUseMergeStmt, true);
  private static final int STMT_BUFFER_SIZE = 4097;
  private static final LogHelper oClassToTableLog;
  private static final Set<String> gAncestorDatabaseColumns;
  private static final Set<String> gAncestorKeys;

  final Map<String, PegaClassDefinition.MultitenantInstanceVisibility> masterVisibilityMap = new ConcurrentHashMap<>();
  final HashSet<String> classHardTenantVisibility = new HashSet<>();
  final HashSet<String> parentHardTenantVisibility = new HashSet<>();
  final HashSet<String> parentHardCannotOverrideVisibility = new HashSet<>();
  final HashMap<String, PegaClassDefinition.MultitenantInstanceVisibility> dassVisibility = new HashMap<>();

  /**
   * The %s is the table name. The first parameter is the class to write and the second is the
   * tenant id; shared rows are always included.
   */
  private static final String SELECT_INDEX_APPLIES_TO_CLASS_QUERY = "select distinct pyClassName, pzTenantId from %s where pxObjClass = 'Rule-Declare-Index' and pyClassToWrite = ? and pzTenantId in ('shared', ?)";

  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  private ConnectionManager mConnectionManager = null;
  /**
   * Guarded by mLock; keyed by upper-case class name plus the tenant qualifier.
   */
  private Map<String, PRClass> mMap = new HashMap<>();
  private Map<String, StringMap> mClassGroupMap = new HashMap<>();
  private static   boolean                         mIsMultiTenantEnv    = false;
  private static String mTenantIdSharedQualifier;
  private static String mUCTenantIdSharedQualifier;
  private volatile Map<String, EngineClassDefinition.I> mEngineClassDefinitionMap = new HashMap<>();
  private Map<String, StringMap> mClassDefMap = new HashMap<>();
  volatile Set mClassDefNormalCaseNames = null;

  // Pending ancestor writes, ordered by their random value
  private final Queue<ClassAncestors> mPendingAncestors = new PriorityBlockingQueue<>(2500,
    new Comparator<ClassAncestors>() {
      @Override
      public int compare(ClassAncestors aO1, ClassAncestors aO2) {
        return aO1.mRandom - aO2.mRandom;
      }
    });
  final Random mRandomGen = PREngineProvider.getExec().getRandom();
  private TableInformation mBaseTableInfo = null;
  private final Map mDescendantDistanceMap = new ConcurrentHashMap<>();
  private boolean mStoreClassAncestorInfoInDB = true;
  private ConfigInstanceChangeProxy proxy;
  private AtomicBoolean mRespectCachingDisabledForClasses = new AtomicBoolean(
    PREngineProvider.getExec().getSettings().getAsBoolean("cache/respectcachingdisabledforclasses", false));

  /**
   * Storing prev values of critical settings. @see {@link #beginCriticalArea(IPRThread)} and
   * {@link #endCriticalArea(IPRThread, int)}
   * This has to match vals with endCriticalArea()
   */
  private static final int     CRIT_MUST_RESET_TLS_THREAD     = 1;
  private static final int     CRIT_AUTOCHAINING_DISABLED     = 2;
  private static final int     CRIT_INFENGINE_ENABLED         = 4;
  private static final int     CRIT_TLS_AUTOCHAINING_DISABLED = 8;
  private static final int     CRIT_TLS_INFENGINE_ENABLED     = 16;
  private static final int     CRIT_PROPERTYINFO              = 32;
  private static final boolean UPPERCASE = true;
  /**
   * Other lookups build the qualifier with a literal ":", so this prefix must stay the same or
   * tenant keys will not match.
   */
  static final String QUALIFIER_PREFIX = ":";
  private static final Method gProcessPendingAncestorWritesInnerMethod;

  private final        ClassMapPageReader          mBlobReader;
  private       Supplier<ClassMapData> mPreloadedDataProvider;
  private final        ClassMapTenantIdProvider    mTenantIdProvider;
  private final        Comparator<String>          calculationSortStrategy;

  /**
   * Returns the live map without locking; callers must hold mLock.
   */
  protected Map<String, PRClass> getPRClassMap() {
     return mMap;
  }
  
  /**
   * The read lock covers only this single lookup, so a later call may see a different map.
   */
  protected boolean checkPRClassMapContainsKeyWithLock(String key) {
    mLock.readLock().lock();
    try {
      return mMap.containsKey(key);
    } finally {
      mLock.readLock().unlock();
    }
  }
  
  protected PRClass readPRClassMapWithLock(String classname) {
    mLock.readLock().lock();
    try {
      return mMap.get(classname);
    } finally {
      mLock.readLock().unlock();
    }
  }
  
  /**
   * The first writer wins: an existing entry is never replaced, so a later caller's classInfo is
   * dropped.
   */
  private void writePRClassMapWithLock(String className, PRClass classInfo) {
    mLock.writeLock().lock();
    try {
      PRClass latestClassInfo = mMap.get(className);
      if (latestClassInfo == null) {
        mMap.put(className, classInfo);
      } else if (oLog.isDebugEnabled()) {
        oLog.debug("Data is already present for this class, it will not be overwritten");
      }
    } finally {
      mLock.writeLock().unlock();
    }
  }

  /**
   * Saves the current auto-chaining, inference-engine and property-info flags as bits, then
   * switches them off and suppresses rule messages. With aThread null, only the thread-local
   * thread is touched. For example, a thread with auto-chaining disabled and property info enabled
   * yields 2 | 32 = 34. The result must be passed unchanged to endCriticalArea with the same
   * aThread.
   */
  static int beginCriticalArea(IPRThread aThread)
  {
    int result = 0;
    if (aThread != null) {
      if (aThread.getDisableAutoChaining())
        result |= CRIT_AUTOCHAINING_DISABLED;
      if (aThread.getInferenceEngineEnabled())
        result |= CRIT_INFENGINE_ENABLED;
      if (aThread.getPropertyInfoLookupEnabled())
        result |= CRIT_PROPERTYINFO;
      aThread.setDisableAutoChaining(true);
      aThread.getMessageEvaluator().setDisableRuleMessage(true);
      aThread.setInferenceEngineEnabled(false);
      aThread.setPropertyInfoLookupEnabled(false);
    }
    IPRThread tlsThread = (IPRThread)ThreadContainer.get();
    boolean mismatch = (tlsThread != null && aThread != tlsThread);
    // Both conditions imply tlsThread is non-null, so the dereferences below cannot throw. The
    // same thread is never switched twice, because a matching thread-local thread is covered by
    // the block above.
    if ((aThread == null && tlsThread != null) || mismatch) {
      result |= CRIT_MUST_RESET_TLS_THREAD;
      if (tlsThread.getDisableAutoChaining())
        result |= CRIT_TLS_AUTOCHAINING_DISABLED;
      if (tlsThread.getInferenceEngineEnabled())
        result |= CRIT_TLS_INFENGINE_ENABLED;
      if (tlsThread.getPropertyInfoLookupEnabled())
        result |= CRIT_PROPERTYINFO;
      tlsThread.setDisableAutoChaining(true);
      tlsThread.getMessageEvaluator().setDisableRuleMessage(true);
      tlsThread.setInferenceEngineEnabled(false);
      tlsThread.setPropertyInfoLookupEnabled(false);
    }
    return result;
  }

  /**
   * Restores the flags recorded by beginCriticalArea. Rule messages are re-enabled
   * unconditionally, because their earlier state is not recorded in the mask.
   */
  static void endCriticalArea(IPRThread aThread, int aPrevSettings)
  {
    if (aThread != null) {
      aThread.setDisableAutoChaining((aPrevSettings & CRIT_AUTOCHAINING_DISABLED) != 0);
      aThread.setInferenceEngineEnabled((aPrevSettings & CRIT_INFENGINE_ENABLED) != 0);
      aThread.setPropertyInfoLookupEnabled((aPrevSettings & CRIT_PROPERTYINFO) != 0);
      aThread.getMessageEvaluator().setDisableRuleMessage(false);
    }
    if ((aPrevSettings & CRIT_MUST_RESET_TLS_THREAD) != 0) {
      IPRThread tlsThread = (IPRThread)ThreadContainer.get();
      if (tlsThread != null) {
        tlsThread.setDisableAutoChaining((aPrevSettings & CRIT_TLS_AUTOCHAINING_DISABLED) != 0);
        tlsThread.setInferenceEngineEnabled((aPrevSettings & CRIT_TLS_INFENGINE_ENABLED) != 0);
        tlsThread.getMessageEvaluator().setDisableRuleMessage(false);
        tlsThread.setPropertyInfoLookupEnabled((aPrevSettings & CRIT_PROPERTYINFO) != 0);
      }
    }
  }

  private boolean isInitializedAtleastOnce = false;

  private static final ClassMapTenantIdProvider    oDefaultTenantIdProvider;
  private static final LogHelper oChangeLogDebug;
  static final String[] condensedClassPropNames;
  static final String[] condensedClassGroupPropNames;

  static
  {
    if (CONFIG_USE_MERGE)
      oLog.info("Using MERGE statement where applicable");
    else
      oLog.infoForced("Not using MERGE statement as prconfig setting %s is set to false", Settings.sUseMergeStmt);

    oClassToTableLog = new LogHelper(ClassMapImpl.class.getName() + ".ClassToTableMap");
    gAncestorDatabaseColumns = new HashSet<>();
    // The two key columns must also be present in gAncestorDatabaseColumns.
    gAncestorKeys = new HashSet<>();
    gAncestorDatabaseColumns.add("pxLeafClassName");
    gAncestorDatabaseColumns.add("pxUCLeafClassName");
    gAncestorDatabaseColumns.add("pxClassName");
    gAncestorDatabaseColumns.add("pxUCClassName");
    gAncestorDatabaseColumns.add("pxHashKey");
    gAncestorDatabaseColumns.add("pxHeight");
    gAncestorDatabaseColumns.add("pzInsKey");
    gAncestorKeys.add("pxLeafClassName");
    gAncestorKeys.add("pxClassName");

    // Looked up by name, so renaming processPendingAncestorWritesInner breaks this class at load
    // time.
    gProcessPendingAncestorWritesInnerMethod = PREngineProvider.getSession()
      .getRunnableMethod(ClassMapImpl.class, "processPendingAncestorWritesInner");

    // Tenant of the current thread's requestor, or the default shared tenant
    oDefaultTenantIdProvider = new ClassMapTenantIdProvider() {
      @Override
      public String tenantId() {
        PRThread prtRef = ThreadContainer.get();
        String tenantId = prtRef != null ? ((IPRRequestor) prtRef.getRequestor()).getTenantIDHash()
          : TenantIdentifier.oDefaultShared.getTenantHash();
        return tenantId;
      }
    };

    oChangeLogDebug = new LogHelper("ClassMapChangeLog");

    condensedClassPropNames = new String[] {"pxObjClass", "pyClassName", "pyLabel", "pyRuleSet", "pyRuleSetVersion",
      "pxCreateDateTime", "pxCreateOperator", "pyClassType", "pyClassGroupIndicator", "pyClassGroup",
      "pyMarkedAsDeleted", "pyAllowLocking", "pyPatternInheritance", "pyClassInheritance", "pyDerivesFrom",
      "pyRuleResolution", "pyJavaWrapperClassName", "pyUseCache", "pyEncryptBLOB", "pyExcludeFromFTIndex",
      "pzTenantId", "pyMTInstanceOverrideAndVisibility", "pySkipHistorySnapshots", "pyIsCoreClass"};
    condensedClassGroupPropNames = new String[] {"pxObjClass", "pyClassGroup", "pyLabel", "pxCreateDateTime",
      "pxCreateOperator", "pyClassType", "pyAllowLocking", "pzTenantId"};
  }

  /**
   * No preloaded data: the supplier returns null.
   */
  public ClassMapImpl() {
    this(() -> null);
  }
  
  /**
   * Uses the database page reader, the thread-based tenant provider, persistence enabled unless
   * the setting turns it off, and no calculation sort strategy.
   */
  public ClassMapImpl(@Nonnull Supplier<ClassMapData> preloadedDataProvider) {
    this(
      new ClassMapDatabasePageReader(), 
      oDefaultTenantIdProvider,
      PREngineProvider.getExec().getSettings().getAsBoolean(Settings.sEnablePersistenceInDB, true),
      null,
      preloadedDataProvider);
  }
  
  public ClassMapImpl(
    ClassMapPageReader reader, 
    ClassMapTenantIdProvider provider, 
    boolean enableAncestorsInDB, 
    Comparator<String> calculationSortStrategy,
    @Nonnull Supplier<ClassMapData> preloadedDataProvider) {
    this.calculationSortStrategy = calculationSortStrategy;
    this.isClassMapInDatabaseEnabled = enableAncestorsInDB;
    this.mTenantIdProvider = provider;
    this.mBlobReader = reader;
    this.mPreloadedDataProvider = preloadedDataProvider;
    initVisibilityMaps();
  }
  
  /**
   * The engine definition map is replaced rather than cleared, because getDefOrNull reads this
   * volatile field without taking mLock.
   */
  @Override
  public void shutdown()
  {
    mLock.writeLock().lock();
    try {
      mBaseTableInfo = null;
      mClassDefMap.clear();
      mClassDefNormalCaseNames = null;
      mClassGroupMap.clear();
      mConnectionManager = null;
      mDescendantDistanceMap.clear();
      mMap.clear();
      mEngineClassDefinitionMap = new HashMap<>();
      ClassMapDataUtils.clear();
    } finally {
      mLock.writeLock().unlock();
    }
  }
  
  /**
   * Empty outside a multitenant environment, so keys are then the bare class name. Otherwise it is
   * ":" plus the tenant id, for example ":abc", giving keys like "MYCLASS:ABC" once upper-cased.
   */
  private String getTenantIdQualifier()
  {
    String tenantIdQualifier = "";

    if (mIsMultiTenantEnv) {
      String tenantId = getTenantId();
      tenantIdQualifier = StringUtils.concat(0, QUALIFIER_PREFIX, tenantId);
    }

    return tenantIdQualifier;
  }

  private String getTenantId() {
    return mTenantIdProvider.tenantId();
  }

  private String getTenantIdQualifier(boolean aToUpperCase)
  {
    String tenantIdQualifier;
    if (aToUpperCase) {
      tenantIdQualifier = getTenantIdQualifier().toUpperCase();
    } else {
      tenantIdQualifier = getTenantIdQualifier();
    }

    return tenantIdQualifier;
  }

  /*
  Tries to fetch PRClass which is specific to passed tenant id, if not found will try to fetch from Shared domain
  */
  private PRClass getPRClass(Map map, String aUCClassName, String aTenantId) {
    PRClass prClass;
    if (mIsMultiTenantEnv) {
      String ucTenantIdQualifier = StringUtils.concat(1, ":", aTenantId);
      prClass = (PRClass) map.get(StringUtils.concat(0, aUCClassName, ucTenantIdQualifier));
      if (prClass == null) {
        prClass = (PRClass) map.get(StringUtils.concat(0, aUCClassName, mUCTenantIdSharedQualifier));
      }
    } else {
      prClass = (PRClass) map.get(aUCClassName);
    }
    return prClass;
  }
  /*
    Tries to fetch PRClass which is specific to current tenant id, if not found will try to fetch from Shared domain
   */
  private PRClass getPRClassWithLock(String aClassName, String aUCClassName)  throws BadClassDefinitionException {
    PRClass prClass;
    if (mIsMultiTenantEnv) {
      String ucTenantIdQualifier = getTenantIdQualifier(UPPERCASE);
      prClass = readPRClassMapWithLock(StringUtils.concat(0, aUCClassName, ucTenantIdQualifier));
      if (prClass == null) {
        prClass = readPRClassMapWithLock(StringUtils.concat(0, aUCClassName, mUCTenantIdSharedQualifier));
      }
    } else {
      prClass = readPRClassMapWithLock(aUCClassName);
    }
    // The exception is built inside a critical area, so that constructing it cannot trigger
    // auto-chaining, inference or rule messages on the thread-local thread.
    if (prClass == null)
    {
      int toRestore = beginCriticalArea(null);
      try
      {
        throw new BadClassDefinitionException(aClassName, "class \"" + aClassName + " does not exist");
      }
      finally
      {
        endCriticalArea(null, toRestore);
      }
    }
    return prClass;
  }

  /*
    Tries to fetch PRClass which is specific to current tenant id, if not found will try to fetch from Shared domain
   */
  private PRClass getPRClass(String aClassName, String aUCClassName)  throws BadClassDefinitionException {
    PRClass prClass;
    if (mIsMultiTenantEnv) {
      String ucTenantIdQualifier = getTenantIdQualifier(UPPERCASE);
      prClass = mMap.get(StringUtils.concat(0, aUCClassName, ucTenantIdQualifier));
      if (prClass == null) {
        prClass = mMap.get(StringUtils.concat(0, aUCClassName, mUCTenantIdSharedQualifier));
      }
    } else {
      prClass = mMap.get(aUCClassName);
    }
    if (prClass == null)
    {
      int toRestore = beginCriticalArea(null);
      try
      {
        throw new BadClassDefinitionException(aClassName, "class \"" + aClassName + " does not exist");
      }
      finally
      {
        endCriticalArea(null, toRestore);
      }
    }
    return prClass;
  }

  /*
  Trying to fetch PRClass which is specific to current tenant id, if not found will try to fetch from Shared domain
  */
  private PRClass getPRClass(String aUCClassName) {
    PRClass prClass;
    if (mIsMultiTenantEnv) {
      String ucTenantIdQualifier = getTenantIdQualifier(UPPERCASE);
      prClass = mMap.get(StringUtils.concat(0, aUCClassName, ucTenantIdQualifier));
      if (prClass == null) {
        prClass = mMap.get(StringUtils.concat(0, aUCClassName, mUCTenantIdSharedQualifier));
      }
    } else {
      prClass = mMap.get(aUCClassName);
    }
    return prClass;
  }

  /*
  Tries to remove PRClass which is specific to passed TenantId, if not found will try to remove from Shared domain
  */
  private Object removeFromMapUC(Map map, String ucClassName, String aTenantId) {
    Object removed;
    if (mIsMultiTenantEnv) {
      String ucTenantIdQualifier = StringUtils.concat(1, ":", aTenantId);
      removed = map.remove(StringUtils.concat(0, ucClassName, ucTenantIdQualifier));
      if (removed == null) {
        removed = map.remove(StringUtils.concat(0, ucClassName, mUCTenantIdSharedQualifier));
      }
    } else {
      removed = map.remove(ucClassName);
    }
    return removed;
  }
  
  /*
  Tries to remove PRClass which is specific to passed TenantId, if not found will try to remove from Shared domain
  */
  private Object removeFromMap(Map map, String className, String aTenantId) {
    Object removed;
    if (mIsMultiTenantEnv) {
      String tenantIdQualifier = StringUtils.concat(2, ":", aTenantId);
      removed = map.remove(StringUtils.concat(0, className, tenantIdQualifier));
      if (removed == null) {
        removed = map.remove(StringUtils.concat(0, className, mTenantIdSharedQualifier));
      }
    } else {
      removed = map.remove(className);
    }
    return removed;
  }

  @Override
  public EngineClassDefinition.I getDef(String aClassName) throws BadClassDefinitionException {
    EngineClassDefinition.I def = getDefOrNull(aClassName);
    if (def == null) {
      int toRestore = beginCriticalArea(null);
      try {
        throw new BadClassDefinitionException(null, "Database-BadClassDef", new String[]{aClassName}, 0, null, null);
      } finally {
        endCriticalArea(null, toRestore);
      }
    }
    return def;
  }

  @Override
  public EngineClassDefinition.I getDefOrNull(String aClassName) {
    return getDefOrNull(aClassName, null);
  }

  /**
   * Lock-free. A null or empty class name gives null. A null aTenantHash means the current
   * thread's tenant, and the shared tenant is tried next.
   */
  @Override
  public EngineClassDefinition.I getDefOrNull(String aClassName, String aTenantHash) {
    EngineClassDefinition.I def = null;
    if (aClassName != null && aClassName.length() > 0) {
      String ucClassName = StringUtils.toUpperCase(null, aClassName);
      if (mIsMultiTenantEnv) {
        String ucTenantIdQualifier;
        if (aTenantHash == null) {
          ucTenantIdQualifier = getTenantIdQualifier(ClassMapImpl.UPPERCASE);
        } else {
          ucTenantIdQualifier = StringUtils.concat(1, ":", aTenantHash);
        }
        def = mEngineClassDefinitionMap.get(StringUtils.concat(0, ucClassName, ucTenantIdQualifier));
        if (def == null) {
          def = mEngineClassDefinitionMap.get(StringUtils.concat(0, ucClassName, mUCTenantIdSharedQualifier));
        }
      } else {
        def = mEngineClassDefinitionMap.get(ucClassName);
      }
    }
    return def;
  }

  /**
   * Get the table for the designated class. If the table isn't known
   * yet, look it up and store it.
   */
  @Override
  public DatabaseTableImpl getTableName(String aClassName, EngineDatabase aDB) throws ConfigurationException,
    DatabaseException
  {
    return (DatabaseTableImpl) getDataStoreTableName(aClassName, aDB);
  }

  /**
   * Lazily resolves and caches the class's table map, then returns its storage location for the
   * database's thread. Auto-chaining is disabled on that thread for the whole lookup and restored
   * in the finally block, including when the class does not exist. When aDB is null, a new
   * database object is created just for this call.
   */
  public DataStoreTable getDataStoreTableName(String aClassName, EngineDatabase aDB) throws ConfigurationException, DatabaseException
  {
    EngineDatabase db = aDB != null ? aDB : DatabaseImpl.newDatabaseImpl(null);
    IPRThread prtiHandle = db.getThread();
    // Captured before the try so that the finally block restores the caller's value.
    boolean bDisableAutoChaining = (prtiHandle != null ? prtiHandle.getDisableAutoChaining() : false);
    String uClassName = StringUtils.toUpperCase(null, aClassName);

    try
    {
      if (prtiHandle != null)
      {
        prtiHandle.setDisableAutoChaining(true);
      }

      PRClass prClass = getPRClassWithLock(aClassName, uClassName);
      // Double-checked: the cheap test runs under the read lock only, and the class is fetched
      // again under the write lock so that only one thread runs lookupTableName for a class.
      // getPRClassWithLock can take the read lock here because a ReentrantReadWriteLock lets the
      // write-lock holder also acquire the read lock.
      if (prClass.mTableMap == null) {
        mLock.writeLock().lock();
        try {
          prClass = getPRClassWithLock(aClassName, uClassName);
          if (prClass.mTableMap == null) {
            lookupTableName(prClass, db);
          }
        } finally {
          mLock.writeLock().unlock();
        }
      }
      return prClass.mTableMap.getStorageLocation(prtiHandle);
    }
    finally
    {
      if (prtiHandle != null)
      {
        prtiHandle.setDisableAutoChaining(bDisableAutoChaining);
      }
    }
  }


        

		@Override
		public ClassSQL getSQL(String aClassName, IPRThread aThread)
				throws ConfigurationException, DatabaseException 
        {
        // The thread's auto-chaining setting is saved here and restored in the outer finally, so
        // the caller's value survives both a return and an exception.
        boolean bDisableAutoChaining;     // record old value of disableAutoChaining here
        if (aThread != null)
                {
                bDisableAutoChaining = aThread.getDisableAutoChaining();
                }
        else
        		{
        		bDisableAutoChaining = false;
        		}
        String uClassName = StringUtils.toUpperCase(null, aClassName);
        try
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(true);  // turn off auto chaining for SQL lookup
                        }
                mLock.readLock().lock();
                try
                        {
                        PRClass prClass = getPRClass(uClassName);  // lookup using upper-cased name
                        if (prClass == null)
                                {
                                return null;
                                }
						ClassSQL sql = null;
                        sql = prClass.mSQL != null ? prClass.mSQL : null;
                        if (sql != null)
                                {
                                return sql;
                                }
                        if (oLog.isDebugEnabled())
                                {
                                oLog.debug("Looking up SQL statements for class " + aClassName);
                                }
                        // A read lock cannot be upgraded to the write lock, so it is released
                        // first. Asking for the write lock while still holding the read lock would
                        // block this thread forever.
                        mLock.readLock().unlock();
                        mLock.writeLock().lock();
                        try
                                {
                                // Between the unlock and the write lock another thread may have
                                // filled in or removed the entry, so the class is fetched again
                                // before the lookup.
                                prClass = getPRClass(uClassName);  // get it again in case someone else updated it
                                if (prClass == null)
                                        {
                                        return null;
                                        }
                                // Without a thread, or without a database on the thread, a new
                                // DatabaseImpl is created for the lookup.
                                DatabaseImpl db = aThread == null || aThread.getDatabase() == null ? DatabaseImpl.newDatabaseImpl(aThread) : (DatabaseImpl) aThread.getDatabase();
                                lookupSQL(prClass, db);  // query for the Object
                                }
                        finally
                                {
                                // The read lock is taken before the write lock is released, which
                                // the lock allows as a downgrade. The outer finally unlocks the
                                // read lock, so it must be held on every exit, including a throw
                                // from lookupSQL.
                                mLock.readLock().lock();
                                mLock.writeLock().unlock();
                                }
						// Whatever lookupSQL left in mSQL is returned as it is.
						sql = prClass.mSQL;
                        return  sql;
                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }
        catch (DatabaseException ex)
                {
                // A database failure is also recorded on the thread's step status, when there is
                // one, before the same exception is rethrown.
                if (aThread != null)
                        {
                        ProcessingStatus ps = aThread.getStepStatus();
                        if (ps != null)
                                {
                                ps.add(30, ex.getMessage(), null);
                                }
                        }
                throw ex;
                }
        finally
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(bDisableAutoChaining);
                        }
                }
        }



        /**
         * Looks up the property mapped to the given column of the class. The mapped name is
         * appended to aMappedName, and true returned, only when it differs from aPropertyName.
         */
boolean getAlternatePropertyName(String aClassName,
                                String aPropertyName,
                                String aColumnName,
                                IPRThread aThread,
                                StringBuffer aMappedName) throws DatabaseException
        {
        boolean bDisableAutoChaining;     // record old value of disableAutoChaining here
        if (aThread != null)
                {
                bDisableAutoChaining = aThread.getDisableAutoChaining();
                }
        else
                {
                bDisableAutoChaining = false;
                }
        String uClassName = StringUtils.toUpperCase(null, aClassName);
        try
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(true);
                        }
                mLock.readLock().lock();
                try
                    {
                    PRClass prClass = getPRClass(uClassName);  // lookup using upper-cased name
                    if (prClass == null)
                            {
                            return false;
                            }
                    ColumnPropertyMap colPropMap = null;
                    // The column property map is held under the null key.
                    colPropMap = prClass.mColumnPropertyMap != null ? prClass.mColumnPropertyMap.get(null) : null;

                    if (colPropMap == null)
                            {
                            if (oLog.isDebugEnabled())
                                    {
                                    oLog.debug("Looking up Column Property Map for class " + aClassName);
                                    }

                            // Same upgrade as in getSQL: the read lock is dropped before the write
                            // lock is taken, and the class is fetched again afterwards because it
                            // may have changed in between.
                            mLock.readLock().unlock();
                            mLock.writeLock().lock();
                            try
                                    {
                                    prClass = getPRClass(uClassName);  // get it again in case someone else updated it
                                    if (prClass == null)
                                            {
                                            return false;
                                            }
                                    // Unlike getSQL, no database is created here; null is passed
                                    // when there is no thread.
                                    lookupPropertyMap(prClass, aThread == null ? null : (DatabaseImpl) aThread.getDatabase());  // query for the Column Property Map
                                    }
                            finally
                                    {
                                    // Downgrades back to the read lock so that the outer finally
                                    // has a read lock to release.
                                    mLock.readLock().lock();
                                    mLock.writeLock().unlock();
                                    }
                            }

                    // Read again after the possible lookup, because the earlier read gave null
                    // while the map was not yet built.
                    colPropMap = prClass.mColumnPropertyMap.get(null);
                    if (colPropMap.isTrivial())
                            {
                            return false;
                            }

                    String MappedPropertyName = colPropMap.get(aColumnName);
                    if (MappedPropertyName == null)
                            { // no mapping for this column
                            return false;
                            }

                    // Names are compared case-sensitively, so a mapping that only changes case
                    // still counts as an alternate name.
                    if (MappedPropertyName.compareTo(aPropertyName) == 0)
                            { // the mapped is equal to the original, there is a trivial mapping so don't bother using it
                            return false;
                            }

                    // The caller's buffer is appended to and never cleared, so it should be empty
                    // for the result to be just the mapped name.
                    aMappedName.append(MappedPropertyName);
                    return true;
                    }
                finally
                    {
                    mLock.readLock().unlock();
                    }
                }
        finally
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(bDisableAutoChaining);
                        }
                }
        }




        /**
         * Returns an iterator over the inheritance chain of the class.
         *
         *  @param aClassName
         */
@Override
public Iterator getAncestorIter(String aClassName,String aUCClassName)
                throws BadClassDefinitionException
        {
        final PRClass prClass;
        mLock.readLock().lock();
        try
                {
                prClass = getPRClass(aUCClassName);

                if (prClass == null)
                        {
                        int toRestore = beginCriticalArea(null);
                        try
                                {
                                // Thrown between beginCriticalArea and endCriticalArea; the
                                // finally restores the saved value while the exception propagates.
                                throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up ancestors for " + aClassName);
                                }
                        finally
                                {
                                endCriticalArea(null, toRestore);
                                }
                        }
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return getAncestorIter(prClass);
        }


private Iterator getAncestorIter(final PRClass aClass) throws BadClassDefinitionException
        {

        mLock.readLock().lock();
        try
                {
                return new Iterator()
                        {
                        // Only the creation of the underlying iterator runs under the read lock
                        // here. hasNext runs unlocked and each next takes the read lock again, so
                        // changes to the map between calls are not excluded.
                        Iterator mIter = getNonLockingAncestorIter(aClass);
                        @Override
                        public boolean hasNext()
                                {
                                return mIter.hasNext();
                                }
                        @Override
                        public Object next()
                                {
                                mLock.readLock().lock();
                                try
                                        {
                                        return ((PRClass)mIter.next()).mDef;
                                        }
                                finally
                                        {
                                        mLock.readLock().unlock();
                                        }
                                }
                        @Override
                        public void remove()
                                {
                                // Read-only view: the hierarchy cannot be changed through the
                                // iterator.
                                throw new UnsupportedOperationException();
                                }
                        };
                }
        finally
                {
                mLock.readLock().unlock();
                }
        }



public Set<String> getAllDescendantsMappedToTablesContainingColumn(String aClassName,String aColumnName,Database aDB)
        throws DatabaseException 
        {
		String aUCClassName = aClassName.toUpperCase();
		Set<String> indexClassesWithStream =null;
		Iterator descendantsIter =null;
		indexClassesWithStream = new HashSet<String>();
		ClassDefinitionImpl inputClass =  (ClassDefinitionImpl)getDef(aClassName);
		// The class itself is included when its own table has the column, then each descendant is
		// tested. The set keeps each name once.
		if(isMappedToTableContainingColumn(inputClass, aColumnName, aDB))
			{
			indexClassesWithStream.add(inputClass.getName());
			}
		descendantsIter = getDescendantIter(aClassName, aUCClassName);
		while (descendantsIter.hasNext())
			{
			ClassDefinitionImpl classDef = (ClassDefinitionImpl)descendantsIter.next();
			if(isMappedToTableContainingColumn(classDef, aColumnName, aDB))
				{
				indexClassesWithStream.add(classDef.getName());
				}
			}
		return indexClassesWithStream;
}

private boolean  isMappedToTableContainingColumn(ClassDefinitionImpl aClass,String aColumnName,Database aDB)
	throws DatabaseException 
	{
	new DatabaseTableKey(aClass.getTable());
	Collection columns = aClass.getColumnsInTable();
	Iterator columnIter = columns.iterator();
	while(columnIter.hasNext())
		{
		Column col = (Column)columnIter.next();
		// Column names are matched without regard to case.
		if(col.getName().equalsIgnoreCase(aColumnName))
			{
			return true;
			}
		}
	return false;
	}

        /**
         * Returns an iterator over the descendants of the class, ie all children, grandchildren etc.
         *
         *  @param aClassName
         */
        @Override
        public Iterator getDescendantIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                mLock.readLock().lock();
                try
                        {
                        final PRClass prClass = getPRClass(aUCClassName);

                        if (prClass == null)
                                {
                                int toRestore = beginCriticalArea(null);
                                try
                                        {
                                        throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up descendants for " + aClassName);
                                        }
                                finally
                                        {
                                        endCriticalArea(null, toRestore);
                                        }
                                }

                        return new Iterator()
                                {
                                // Unlike the ancestor and children iterators, hasNext here also
                                // takes the read lock.
                                Iterator mIter = getNonLockingDescendantIter(prClass);
                                @Override
                                public boolean hasNext()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return mIter.hasNext();
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public Object next()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return ((PRClass)mIter.next()).mDef;
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public void remove()
                                        {
                                        throw new UnsupportedOperationException();
                                        }
                                };

                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }




        Iterator getChildrenIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                return getChildrenIter(aClassName, aUCClassName, false);
                }


        Iterator getAllChildrenIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                return getChildrenIter(aClassName, aUCClassName, true);
                }


Iterator getChildrenIter(String aClassName, String aUCClassName, boolean aIncludingAll)
                        throws BadClassDefinitionException
                {
                mLock.readLock().lock();
                try
                        {
                        final PRClass prClass = getPRClass(aUCClassName);

                        if (prClass == null)
                                {
                                int toRestore = beginCriticalArea(null);
                                try
                                        {
                                        throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up children for " + aClassName);
                                        }
                                finally
                                        {
                                        endCriticalArea(null, toRestore);
                                        }
                                }

                        return new Iterator()
                                {
                                // hasNext runs without the lock; only next takes it.
                                Iterator mIter = getNonLockingChildrenIter(prClass, aIncludingAll);
                                @Override
                                public boolean hasNext()
                                        {
                                        return mIter.hasNext();
                                        }
                                @Override
                                public Object next()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return ((PRClass)mIter.next()).mDef;
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public void remove()
                                        {
                                        throw new UnsupportedOperationException();
                                        }
                                };

                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }



ClassDefinition getDirectedParent(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass child = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return child.mDirectedParent == null ?
                        null :
                        child.mDirectedParent.mDef;
        }


ClassDefinition getPatternParent(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass child = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return child.mPatternParent == null ?
                        null :
                        child.mPatternParent.mDef;
        }


List<EngineClassDefinition.I> getClassGroupMembers(EngineClassDefinition.I aClass) throws BadClassDefinitionException
{
    mLock.readLock().lock();
    try
    {
        PRClass child = getPRClass(aClass.getName(),aClass.getUCName());
        List<EngineClassDefinition.I> members = new ArrayList<EngineClassDefinition.I>();
        if(child.mClassGroupMembers != null)
            {
                // Null entries in the member list are skipped, and the caller gets a new list on
                // each call.
                for (PRClass clazz : (Collection<PRClass>)child.mClassGroupMembers)
                {
                	if (clazz != null)
                	{
                		members.add(clazz.mDef);
                	}
                }
            }
        return members;
    }
    finally
    {
        mLock.readLock().unlock();
    }
}


         


@Override
public ClassDefinitionImpl getBaseClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass prClass = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return prClass.mBaseClass == null ?
                        null :
                        (ClassDefinitionImpl)prClass.mBaseClass.mDef;
        }


@Override
public ClassDefinition getClassGroupClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException
{
    PRClass prClass = getPRClassWithLock(aClass.getName(),aClass.getUCName());
    return prClass.mClassGroupClass.mDef;
}




/**
 * Returns the pattern and directed children of the passed parent class.
 * @param aParentClass
 * @return Set
 */
Set getChildren(EngineClassDefinition.I aParentClass) throws BadClassDefinitionException
{
    mLock.readLock().lock();
    try
    {
        PRClass parent = getPRClass(aParentClass.getName(),aParentClass.getUCName());
        // A class listed as both a pattern child and a directed child appears only once.
        Set children = new HashSet();
        if(parent.mPatternChildren != null)
        {
            Iterator childIter = parent.mPatternChildren.iterator();
            while(childIter.hasNext())
            {
                children.add(((PRClass)childIter.next()).mDef);
            }
        }
        if(parent.mDirectedChildren != null)
	        {
	        Iterator childIter = parent.mDirectedChildren.iterator();
	        while(childIter.hasNext())
	            {
	            children.add(((PRClass)childIter.next()).mDef);
	            }
            }
        return children;
    }
    finally
    {
        mLock.readLock().unlock();
    }
}


        /**
         * Returns the position of the possible ancestor in the ancestor chain of the possible
         * descendant, or <code>-1</code> if it is not an ancestor.
         * <br>
         * The result is cached for the next call.
         */
@Override
public int getRelationshipDistance(String aPossibleAncestorName, String aPossibleDescendantName)
        {
        int relationshipDistance = 0;
        Map descMap = null;
        // Null outside a multi-tenant environment, where cache keys are the bare ancestor name.
        String qualifiedTenantId = mIsMultiTenantEnv ? getTenantIdQualifier() : null;
        String keyForDescendantMap = null;      
        Integer distance = null;

        // The first lookup runs without the lock and reads only the concurrent cache maps. A miss
        // is checked again under the read lock before the hierarchy is walked.
        distance = getDistanceFromDescendantDistanceMap(aPossibleAncestorName, aPossibleDescendantName, qualifiedTenantId);
        if(distance != null)
        	{
        	return distance;
        	}

        mLock.readLock().lock();
        try
            {
            // While Looking Up see if the distance is already stored in the cache map
            distance = getDistanceFromDescendantDistanceMap(aPossibleAncestorName, aPossibleDescendantName, qualifiedTenantId);
            if(distance != null)
            	{
            	return distance;
            	}

            PRClass descendant = getPRClass(StringUtils.toUpperCase(null, aPossibleDescendantName));
            if(descendant == null)
                {
                // unreferenced class
                keyForDescendantMap = mIsMultiTenantEnv ? StringUtils.concat(0,aPossibleAncestorName,qualifiedTenantId):aPossibleAncestorName;
                descMap=(Map)mDescendantDistanceMap.get(keyForDescendantMap);
                if(descMap == null)
                    {
                    descMap = new ConcurrentHashMap();
                    mDescendantDistanceMap.put(keyForDescendantMap,descMap);
                    }
                // Misses are cached as -1 as well, so a repeated query for an unknown class skips
                // the lookup.
                descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                return -1;
                }
                keyForDescendantMap = mIsMultiTenantEnv ? StringUtils.concat(0,aPossibleAncestorName,":",descendant.mTenantId) : aPossibleAncestorName;
                descMap=(Map)mDescendantDistanceMap.get(keyForDescendantMap);
                if(descMap == null)
                    {
                    descMap = new ConcurrentHashMap();
                    mDescendantDistanceMap.put(keyForDescendantMap,descMap);
                    }

                PRClass possibleAncestorPRClass = getPRClass(StringUtils.toUpperCase(null, aPossibleAncestorName));
                boolean isAncestorExists = (possibleAncestorPRClass == null ? false:true);

                // ancestor doesn't exist
                if(!isAncestorExists)
                    {
                    descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                    return -1;
                    }
                else
                    {
                    // The distance counts the classes visited before the match. For a chain A, B,
                    // C, asking for C gives 2, and a match on the first element gives 0.
                    Iterator ancestorIter = getNonLockingAncestorIter(descendant);
                    while(ancestorIter.hasNext())
                        {
                        ClassDefinition ancestor = ((PRClass)ancestorIter.next()).mDef;
                        // Exact, case-sensitive name match, while the class lookups above use
                        // upper-cased names. Cache entries are likewise keyed by the names as
                        // given.
                        if (ancestor.getName().equals(aPossibleAncestorName))
                            {
                            descMap.put(aPossibleDescendantName,IntegerPool.get(relationshipDistance));   // cache for next time
                            return relationshipDistance;
                            }
                        relationshipDistance++;
                        }
                    descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                    return -1;
                    }
            }
        finally
            {
            mLock.readLock().unlock();
            }
        }


private Integer getDistanceFromDescendantDistanceMap(String aPossibleAncestorName, String aPossibleDescendantName,
				String qualifiedTenantId)
        {
		Integer distance = null;
		Map descMap = null;
        
		if(mIsMultiTenantEnv)
		{
			// Check in explicit Tenant ancestor map
			descMap=(Map)mDescendantDistanceMap.get(StringUtils.concat(0,aPossibleAncestorName,qualifiedTenantId));
			distance = getDescendantDistance(descMap, aPossibleDescendantName);
    	if(distance != null)
    		{
    		return distance;
    		}

			// If qualifiedTenantId is same as shared then no need for the shared lookup and hence if not found return null, 
			// instead of shared distance map lookup        	
			if(qualifiedTenantId != null && qualifiedTenantId.equals(mTenantIdSharedQualifier))
    		{
    		return null;
    		}

			// If the descendant class is defined for this tenant, the shared map does not apply
			String key = StringUtils.toUpperCase(null, StringUtils.concat(0,aPossibleDescendantName,qualifiedTenantId));
			if(mMap.containsKey(key))
				{
				return null;
				}

			// Now Check if present in the shared ancestor map
			descMap=(Map)mDescendantDistanceMap.get(StringUtils.concat(0,aPossibleAncestorName,mTenantIdSharedQualifier));
		}
		else
			{
			descMap=(Map)mDescendantDistanceMap.get(aPossibleAncestorName);
			}

		// Lookup in the determined ancestor map
		distance = getDescendantDistance(descMap, aPossibleDescendantName);

		return distance;
		}


private Integer getDescendantDistance(Map descMap, String aPossibleDescendantName)
    {
    // Null when either the map or the entry is absent, meaning the distance is not cached.
    Integer distance = null;
    if(descMap != null)
        {
        distance = (Integer)descMap.get(aPossibleDescendantName);
        }
    return distance;
    }


        /**
         * Determines if the proposed ClassDefinition is truly the ancestor of the
         * the proposed childName class.
         *
         * @return true if the parent is truly the ancestor of the childName
         * @param aPossibleAncestorName a <var>String</var> giving the parent(ancestor)'s name
         * @param aPossibleDescendantName a <var>String</var> giving the child(descendant)'s name
         */
@Override
public boolean isAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName)
        throws BadClassDefinitionException
        {
        return getRelationshipDistance(aPossibleAncestorName, aPossibleDescendantName) >= 0;
        }


boolean isDirectedAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName)
        throws BadClassDefinitionException
        {
        mLock.readLock().lock();
        try
                {
                // This starts as the descendant itself, so a class counts as its own directed
                // ancestor. Only mDirectedParent links are followed, never pattern parents.
                PRClass ancestor = getPRClass(aPossibleDescendantName,StringUtils.toUpperCase(null, aPossibleDescendantName));
                getPRClass(aPossibleAncestorName,StringUtils.toUpperCase(null, aPossibleAncestorName));

                do
                    {
                    if(ancestor.mDef.getName().equals(aPossibleAncestorName))
                            {
                            return true;
                            }
                    ancestor = ancestor.mDirectedParent;
                    }
                while(ancestor != null);
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return false;
        }



        /**
         * Walks up the possible pattern parents of the class name and returns the
         * first one that is a defined class, or null if there is none.
         *
         * @param aClassName
         */
@Override
public ClassDefinition getFirstRealPatternAncestor(String aClassName)
        {
        PRClass ancestor;
        String ancestorName = aClassName;
        mLock.readLock().lock();
        try
                {
                for(;;)
                    {
                    // The class itself is never checked; the first candidate is its first possible
                    // pattern parent. The loop ends only when that chain yields null.
                    ancestorName = getFirstPossiblePatternParent(ancestorName);
                    if(ancestorName == null)
                            {
                            break;
                            }
                    ancestor = getPRClass(StringUtils.toUpperCase(null, ancestorName));
                    if(ancestor != null)
                            {
                            return ancestor.mDef;
                            }
                    }
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return null;
        }


@Override
public boolean isClassBetter(EngineClassDefinition.I aRefClass, ClassDefinition aClass1, ClassDefinition aClass2)
        {
        // A class is never better than itself.
        if (aClass1.getName().equals(aClass2.getName()))
                {
                return false;
                }
        mLock.readLock().lock();
        try
                {
                PRClass refClass = getPRClass(aRefClass.getUCName());
                Iterator classIter = getNonLockingAncestorIter(refClass);
                // Whichever of the two classes appears first in the reference class's ancestor
                // chain wins, and if neither appears the result is false. For a chain Ref, X, Y
                // with aClass1 Y and aClass2 X, the result is false.
                while (classIter.hasNext())
                        {
                        PRClass nextClass = (PRClass)classIter.next();
                        if (nextClass.mDef.getName().equals(aClass1.getName()))
                                {
                                return true;
                                }
                        if (nextClass.mDef.getName().equals(aClass2.getName()))
                                {
                                return false;
                                }
                        }
                return false;
                }
        finally
                {
                mLock.readLock().unlock();
                }
        }


        /**
         * Returns a locking <var>SelectColumnSet</var> for the table the given class is mapped to.
         */
		public SelectColumnSet getSelectColumnSet(String aClassName, boolean fetchTenantId, IPRThread aThread)
				throws BadClassDefinitionException, ConfigurationException, DatabaseException
        {
        // With no thread there is no database interface, and getTableName and the table map both
        // receive null.
        DatabaseImpl dbInterface = aThread == null ? null : (DatabaseImpl)aThread.getDatabase();
        EngineDatabaseTable table = getTableName(aClassName, dbInterface);
        DatabaseTableKey tableKey = new DatabaseTableKey(table);
        TableInformationImpl tableInfo = (TableInformationImpl)TableInformationMapImpl.getDBTableMap().get(tableKey, dbInterface);

        return new LockingSelectColumnSet(aClassName, tableInfo,fetchTenantId,aThread);
                }


		public SelectColumnSet getSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, IPRThread aThread)
				throws BadClassDefinitionException, ConfigurationException, DatabaseException
        {
        return new LockingSelectColumnSet(aClassName, aTableInfo,fetchTenantId,aThread);
        		}

        
		public SelectColumnSet getSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, Iterator aPropertyList, IPRThread aThread)
				throws BadClassDefinitionException,ConfigurationException, DatabaseException
        {
        return new LockingSelectColumnSet(aClassName,aPropertyList, aTableInfo,fetchTenantId,aThread);
        		}


@Override
public boolean isLoaded()
        {
        // True as soon as any class definition is held; isInitializedAtleastOnce is not consulted.
        int size = 0;
        size = mClassDefMap.size();
        return size == 0 ? false : true;
        }


        /**
         * Initializes the ClassMapImpl unless it has already been initialized.
         */
        @Override
        public void init(IPRThread aThread)   throws DatabaseException
                {
                // The unsynchronized check avoids the monitor once the flag is set. The second
                // check inside the monitor stops a thread that waited here from running forceInit
                // again after another thread set the flag.
                if(!this.isInitializedAtleastOnce)
                    {
                    synchronized (this)
                        {
                        if(!this.isInitializedAtleastOnce)
                            {
                            forceInit(aThread);
                            }
                        }
                    }
                }


@Override
public void reInit(IPRThread aThread)   throws DatabaseException
	{
	    // Uses the same monitor as init, so a reinitialization never runs alongside a first
	    // initialization. Unlike init, it runs forceInit on every call.
	    synchronized (this)
	        {
	        forceInit(aThread);
	        }
	}


  /**
   * Initializes the map while holding the write lock, then verifies the pending class ancestor records.
   *
   * @param aThread
   *   Thread that is requesting access to the DB and map
   *
   * @throws DatabaseException
   *   If the database storage and access initializion has  problems reporting to the database.
   */
  private void forceInit(IPRThread aThread)
  throws DatabaseException
  {
    ClassMapData classMapData;
    final int nResults;

    long startTimestamp = System.currentTimeMillis();
    StartupTimeTracker.getInstance().start("INITIALIZE_CLASSMAP");
    // The critical area is entered before the write lock is taken and left only in the outer
    // finally, after the lock is released. This holds even when loading throws.
    nResults = beginCriticalArea(aThread);

    try
    {
      DictionaryCacheImpl.clear();

      if (oLog.isDebugEnabled())
        {
        oLog.debug("Trying to acquire write lock for class map initialization");
        }

      mLock.writeLock().lock();

      try
        {
        // Old state is cleared before loading. If loading fails, the maps are left empty rather
        // than holding stale entries.
        mClassDefMap.clear();
        mClassDefNormalCaseNames = null;
        mClassGroupMap.clear();

        mConnectionManager = DataProviderBridge.get().getConnectionManager(true, true, aThread);

        classMapData = mPreloadedDataProvider.get();
        // The preloaded data is used only once: the supplier is swapped for one that returns null,
        // so every later initialization reads through mBlobReader instead.
        mPreloadedDataProvider = () -> null;

        if(classMapData == null) {
          oLog.infoForced("ClassMapData is not preloaded");
          classMapData = mBlobReader.loadClassMapData(aThread);
        }
        else {
          oLog.infoForced("ClassMapData is preloaded");
        }

        mBaseTableInfo = classMapData.getBaseTableInfo();
        mIsMultiTenantEnv = classMapData.isMTEnv();

        // These qualifiers are static and shared by every instance, so each initialization
        // overwrites them. Outside a multi-tenant environment both are empty strings.
        if (mIsMultiTenantEnv)
          {
          mTenantIdSharedQualifier = StringUtils.concat(0, ":", "shared");
          mUCTenantIdSharedQualifier = StringUtils.toUpperCase(null, mTenantIdSharedQualifier);
          }
        else
          {
          mTenantIdSharedQualifier = mUCTenantIdSharedQualifier = "";
          }

        mClassGroupMap = classMapData.getmClassGroups();
        mClassDefMap = classMapData.getmClassDefs();

        calculateClassMap();  // Still in critical area and under the write lock
        }

      finally
        {
        mLock.writeLock().unlock();
        }

      }
    finally
      {
      endCriticalArea(aThread, nResults);
      }

   
    // Pending ancestor records are verified only when a thread is supplied, and only after both
    // the write lock and the critical area are released.
    if ( aThread != null )
      {
      // The count is an estimate of five records per pending entry; for example, 100 queued
      // entries log "approximately 500".
      oLog.info("Verifying approximately "+(mPendingAncestors.size()* 5)+" class ancestor records.");
      processPendingAncestorWrites((EngineDatabase)aThread.getDatabase(), true);
      }

    long endTime = System.currentTimeMillis();
    Long timeTaken = (endTime - startTimestamp);
    oLog.infoForced("ClassMap initialization completed in " + timeTaken + " ms");
   	
    StartupTimeTracker.getInstance().end("INITIALIZE_CLASSMAP");
    // This is set only when initialization completes. An exception leaves it unchanged.
    isInitializedAtleastOnce = true;
  }


 
  @SuppressWarnings({ "unchecked" })
  @Override
  public void readExternalPropertyDefinitions(ClipboardPage aPropertyDefPage, Collection aExtractedClassDefs) throws DatabaseException
  {
    mLock.writeLock().lock();
    try
    {
        // With a null collection, classes added below go into a local set. They drive only the
        // second loop here and are not returned to the caller.
        if (aExtractedClassDefs == null)
        {
            aExtractedClassDefs = new TreeSet();
        }
  
        final Map propertiesFromList = new HashMap();
  
        ClipboardProperty listResultProperty = aPropertyDefPage.getIfPresent("pxResults");
        if (listResultProperty == null)
        {
            // No results, so there are no external property definitions to read
            return;
        }
  
        Iterator propertyIter = aPropertyDefPage.getProperty("pxResults").iterator();
  
        while (propertyIter.hasNext())
        {
            ClipboardPage propertyDef = ((ClipboardProperty)propertyIter.next()).getPageValue();
            String objectClass = propertyDef.getString("pyClassName");
  
            if ("".equals(objectClass))
            {
                // Skip definitions without a class name
                continue;
            }
            String ucOrigObjectClass = StringUtils.toUpperCase(null, objectClass);
            PRClass propertyClass = getPRClass(ucOrigObjectClass);
            
            // A class unknown to the map is accepted only if it is among the extracted classes,
            // and it gets no property marker. A known class is added to the set so the second loop
            // updates its column map.
            if (propertyClass == null)
            {
                if (!aExtractedClassDefs.contains(objectClass))
                {
                    throw new BadClassDefinitionException(null, "The property "
                      + propertyDef.getString("pyPropertyName") + " uses a class, " + objectClass
                      + ", which is not currently defined nor being loaded in this PAR file", null, 0, null, null);
                }
                else
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Class " + objectClass + " not in current mClassMap, but is part of this PAR file.");
                    }
                    // No table information is available for a class that is not in the map yet
                    continue;
                }
            }
            else
            {
                // This class exists in the current map, but that map is not updated until the 2nd phase of load, so add
                // on the fly to make the second phase work
  
                boolean wasAdded = aExtractedClassDefs.add(objectClass);
                if (oLog.isDebugEnabled() && wasAdded)
                {
                    oLog.debug("Added class " + objectClass + " for 2nd phase processing because of property "
                            + propertyDef.getString("pyPropertyName"));
                }
            }
            // Record the property per class, keyed by its name in the identifier case of the class's table
            String propertyName = propertyDef.getString("pyPropertyName");
            Map classPropertyMap = (Map)propertiesFromList.get(objectClass);
            if (classPropertyMap == null)
            {
                classPropertyMap = new HashMap();
                propertiesFromList.put(objectClass, classPropertyMap);
            }
            DatabaseTableImpl dbTable = (DatabaseTableImpl)propertyClass.mDef.getDBStorage(null);
            DatabaseTableKey tableKey = new DatabaseTableKey(dbTable);
            TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);
  
            // The key is the property name in the identifier case of the class's table; the value
            // keeps the name as written.
            classPropertyMap.put(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(propertyName,tableInfo.getIdentifierCase()), propertyName);
  
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Added new or modified property marker for property " + propertyName + " to class "
                        + objectClass);
            }
        }
  
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Begin processing new class definitions into existing ClassMap");
        }
  
        // Update the column/property map of each extracted class that is known to the class map
        Iterator classIter = aExtractedClassDefs.iterator();
  
        while (classIter.hasNext())
        {
            String className = (String)classIter.next();
            String uClassName = StringUtils.toUpperCase(null, className);
  
            if (oLog.isDebugEnabled())
            {
                oLog.debug(uClassName);
            }
            PRClass classNeedingPropertyInfo = getPRClass(uClassName);
  
            // A class that is new in this PAR file is not in the class map yet
            if (classNeedingPropertyInfo == null)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("  .. skipped (new class) (let's hope we don't try to load any instances of this class from this PAR)");
                }
                continue;
            }
            if (!classNeedingPropertyInfo.mDef.isConcrete())
            {
                // abstract classes don't have tables; skip
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("  .. skipped (abstract)");
                }
                continue;
            }
  
            if (classNeedingPropertyInfo.mTableMap == null)
            {
                lookupTableName(classNeedingPropertyInfo,null);
            }
  
            DatabaseTableImpl table = (DatabaseTableImpl)classNeedingPropertyInfo.mTableMap.getPrimaryStorageLocation();
  
            try
            {
                DatabaseTableKey tableKey = new DatabaseTableKey(table);
                TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);
  
                // Only tables whose identifier case is not MIXED get the merged markers. Because
                // putAll is used, an ancestor later in iteration order replaces an earlier entry
                // with the same key.
                if(tableInfo.getIdentifierCase()  != IDatabaseInformation.IdentifierCase.MIXED)
                {
                    // Collect the property markers of the class and all its ancestors
                    Map propertyMap = new HashMap();
                    Iterator ancestorIter = getNonLockingAncestorIter(classNeedingPropertyInfo);
  
                    while (ancestorIter.hasNext())
                    {
                        PRClass ancestor = (PRClass)ancestorIter.next();
  
                        Map ancestorPropertyMap = (Map)propertiesFromList.get(ancestor.mName);
                        if (ancestorPropertyMap != null)
                        {
                            propertyMap.putAll(ancestorPropertyMap);
                        }
                    }
                    ColumnPropertyMap currentPropertyMap = getCurrentPropertyMap(classNeedingPropertyInfo);
                    // A class with no current column map is left without one rather than given a
                    // map of additions only.
                    if(null != currentPropertyMap)
                    {
                        classNeedingPropertyInfo.mColumnPropertyMap.put(null, (currentPropertyMap).mergeAdditions(propertyMap));
                    }
                }
                else
                {
                    // For MIXED case, the current map is stored unchanged, even if it is null.
                    ColumnPropertyMap currentPropertyMap = getCurrentPropertyMap(classNeedingPropertyInfo);
                    classNeedingPropertyInfo.mColumnPropertyMap.put(null, currentPropertyMap);
                }
            }
            catch(NonexistentTableException ex)
            {
                if(oLog.isDebugEnabled())
                    oLog.debug("Could not determine table information for class: "+uClassName);
            }
            
        }
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }

  
  @Override
  public void readExternalPropertyDefinitions(final Map propertyMap, final Collection aExtractedClassDefs, final boolean failOnMissingMapping) throws DatabaseException {
		
	  mLock.writeLock().lock();
	    try
		  {
		      // Rebuild the column/property map of each extracted class from the given column-to-property map
		      Iterator classIter = aExtractedClassDefs.iterator();
		
		      while (classIter.hasNext())
		      {
		          String className = (String)classIter.next();
		          String uClassName = StringUtils.toUpperCase(null, className);
		
		          PRClass classNeedingPropertyInfo = getPRClass(uClassName);
		
		          // Unlike the other overload, an unknown class here is an error rather than being
		          // skipped.
		          if (classNeedingPropertyInfo == null)
		          {
		              throw new PRRuntimeException("Failed to find class definition for '" + uClassName
		                      + "' in class map to update columnproperty map");
		          }
		
		          if (classNeedingPropertyInfo.mTableMap == null)
		          {
		              lookupTableName(classNeedingPropertyInfo,null);
		          }
		
		          DatabaseTableImpl table = (DatabaseTableImpl)classNeedingPropertyInfo.mTableMap
		              .getPrimaryStorageLocation();
		          DatabaseTableKey tableKey = new DatabaseTableKey(table);
		          TableInformationImpl ti = (TableInformationImpl) (TableInformationMapImpl.getDBTableMap().get(tableKey, null));
		          Map<String,String> colToProp = new HashMap<String,String>();
		          // Map the columns of the original property-to-column mapping back to property references
		          Map propToColMap = classNeedingPropertyInfo.mDef.getPropertyToColumnMap();
		          // This inverts the class's property-to-column map. Property keys get a leading
		          // dot, so "pyLabel" becomes ".pyLabel". Column names are folded to the table's
		          // identifier case unless that case is MIXED.
		          if(null != propToColMap)
		          {
		        	  Iterator it = propToColMap.keySet().iterator();
		        	  while(it.hasNext())
		        	  {
		        		  String key = (String)it.next();
		        		  String value = (String)propToColMap.get(key);
		        		  if(!key.startsWith("."))
		        			  key = "."+key;
		        		  if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.LOWER)
		        			  value = value.toLowerCase();
		        		  else if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.UPPER)
		        			  value = value.toUpperCase();
		        		  colToProp.put(value,key);
		        	  }
		          }		           
		          // For MIXED case, only the inverted map is used, and it is stored as null when
		          // it is empty.
		          if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.MIXED)
		          {
			          // The outer map is created lazily; its single entry is always under the null
			          // key.
			          if(classNeedingPropertyInfo.mColumnPropertyMap==null)
			        	  classNeedingPropertyInfo.mColumnPropertyMap = new HashMap<>(1);
			          classNeedingPropertyInfo.mColumnPropertyMap.put(null, new ColumnPropertyMap(classNeedingPropertyInfo.mName, colToProp.isEmpty()? null : colToProp));
		          } 
		          else
		          {
			          Collection columns = ti.getColumnList();
			
		              String colName;
		              String propname;
		              String tableName;
			          Iterator it = columns.iterator();
			          
			          while(it.hasNext())
			          {
			        	  Column col = (Column)it.next();
			        	  
			        	  colName = col.getName();
			        	  if(colName == null) {
			        		  continue;
			        	    }
			              tableName = col.getTable();
			              // The lookup key is "table.column", while colToProp stays keyed by the
			              // bare column name.
			              colName = tableName+"."+colName;
			        	  
			        	  // For LOWER case the key is upper-cased before lookup, so
			        	  // "pr_data.pyname" is looked up as "PR_DATA.PYNAME".
			        	  if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.LOWER)
			        		  colName = colName.toUpperCase();
			        	  propname = (String)propertyMap.get(colName);
			        	  // Mappings taken from the class's own property-to-column map win over
			        	  // the supplied map.
			        	  if(!colToProp.containsKey(col.getName()))
			        	  {
			        		  if(!Strings.isNullOrEmpty(propname)){
								colToProp.put(col.getName(),propname);
				        	  } else if (!ti.isView() && failOnMissingMapping){
								throw new PRRuntimeException("Property not found in Column-Property map for column " + colName  + " in class " + className);
							}
			        	  }
			          }
			          
			          ColumnPropertyMap colMap = new ColumnPropertyMap(classNeedingPropertyInfo.mName, colToProp);
			          if(classNeedingPropertyInfo.mColumnPropertyMap==null)
			        	  classNeedingPropertyInfo.mColumnPropertyMap = new HashMap<>();
			          classNeedingPropertyInfo.mColumnPropertyMap.put(null,colMap);
		          }
		      }
		 }     
	   finally{
	       mLock.writeLock().unlock();
	   }
  }

  
	/**
	 * This returns newValue unchanged, so a call can wrap an assignment while logging the
	 * transition.
	 */
	private static int logChanges(Object entity, String operation, int oldValue, int newValue)
	{	  
		if ( oChangeLogDebug.isDebugEnabled() )
		{
			String sOldValue = changeToString(oldValue);
			String sNewValue = changeToString(newValue);
  	    	oChangeLogDebug.debug("%s\t%s\t%s\t%s", entity, operation, sOldValue, sNewValue);
		}
		return newValue;
	}


	// Renders the change flags as four characters, '_' for each flag that is not set
	private static String changeToString(int value)
  {
  	// Each set flag fills its own position. For example, 0x1 | 0x100 renders as "s_p_" and 0x1010
  	// as "_t_a".
  	StringBuilder sb = new StringBuilder("____");
  	if ( (value & 1) > 0 )
  	{
  		sb.setCharAt(0, 's');
  	}
  	if ( (value & 0x10) > 0 )
  	{
  		sb.setCharAt(1, 't');
  	}
  	if ( (value & 0x100) > 0 )
  	{
  		sb.setCharAt(2, 'p');
  	}
  	if ( (value & 0x1000) > 0 )
  	{
  		sb.setCharAt(3, 'a');
  	}
  	return sb.toString();
  }


    /**
     * Applies added and deleted configuration instances to the class map. All deletions are
     * handled before any additions, under the write lock. Ancestor writes run only after the lock
     * is released. The flag bits in changes mean: 0x1000 recalculate the whole map, 0x1 drop
     * cached SQL, 0x10 drop table maps, 0x100 drop column-to-property maps.
     */
    public void noteConfigInstanceChanges(Collection aInstancesToAdd, Collection aInstancesToDelete, final IPRThread aThread) throws DatabaseException {
        // A proxy that returns true has handled the change itself, so nothing here runs.
        if(proxy != null && proxy.noteConfigInstanceChanges(aInstancesToAdd, aInstancesToDelete, aThread))
            return;
        Map<String, StringMap> classMap, classGroupMap;
        // Condensed pages are built only when something is added; otherwise the immutable empty
        // maps are only read.
        if(!aInstancesToAdd.isEmpty()) {
            classMap = new HashMap<>();
            classGroupMap = new HashMap<>();
            makeCondensedPages(aInstancesToAdd, classMap, classGroupMap);
        } else {
            classMap = Collections.EMPTY_MAP;
            classGroupMap = Collections.EMPTY_MAP;
        }
        final PRDescendantAggregator changesAndDescendants = new PRDescendantAggregator();
        int changes = logChanges(aInstancesToAdd.size() + "/" + aInstancesToDelete.size(), "begin note change", 0, 0);
        mLock.writeLock().lock();
        try {
            boolean clearDistanceMap = false;
            // The count returned here must be handed back to endCriticalArea, which the finally
            // block always does.
            int nResults = ClassMapImpl.beginCriticalArea(aThread);
            try
            {
                // Names of every changed instance; later whittled down to decide which ancestor
                // rows are rewritten.
                changesAndDescendants.addAll(aInstancesToDelete);
                changesAndDescendants.addAll(aInstancesToAdd);
                if(oLog.isDebugEnabled())
                    oLog.debug("Calculated " + changesAndDescendants.size() + " descendants will change:\n\t" + changesAndDescendants);
                // A linked set drops duplicate deletions but keeps their order; its size feeds the
                // single-change shortcut.
                Set deleteChanges = Sets.newLinkedHashSet();
                aInstancesToDelete.stream().forEach (
                        (instance) -> {deleteChanges.add(instance);}
                );
                ClipboardPageAPI change;
                String type;
                Iterator changeIter;
                for(changeIter = deleteChanges.iterator(); changeIter.hasNext(); ) {
                    change = (ClipboardPageAPI) changeIter.next();
                    // Dictionary lookup is off while the page is read and restored in the finally
                    // block, including on every continue.
                    boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
                    try {
                        type = change.getString("pxObjClass");
                        String className;
                        if(type.equals("Rule-Obj-Class")) {
                            clearDistanceMap = true;
                            ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                            className = null;
                            if(classNameProperty != null && classNameProperty.getStringValue().length() != 0) {
                                className = classNameProperty.getStringValue();
                            } else {
                                ClipboardProperty pzInsKey = change.getIfPresent("pzInsKey");
                                if(pzInsKey == null || pzInsKey.getStringValue().length() == 0){
                                    oLog.warn("Deleted a class definition with no class name!");
                                    continue;
                                }
                                String pzInsKeyValue = pzInsKey.getStringValue();
                                // The key must be longer than the 15-character "RULE-OBJ-CLASS "
                                // prefix so the extracted name is not empty; "RULE-OBJ-CLASS
                                // Work-" yields "Work-".
                                if(pzInsKeyValue.length() <= "RULE-OBJ-CLASS ".length()) {
                                    oLog.warn("Cannot extract pyClassName from Rule-Obj-Class pzInsKey");
                                    continue;
                                }
                                className = pzInsKey.getStringValue().substring("RULE-OBJ-CLASS ".length());
                            }
                            String ucClassName = StringUtils.toUpperCase(null, className);
                            if(oLog.isDebugEnabled())
                                oLog.debug("Handling delete of class " + className);
                            String tenantId = "";
                            // Tenant id comes from the page if present, else the current tenant;
                            // outside multi-tenancy it stays empty.
                            if(mIsMultiTenantEnv) {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                                if(tenantIdProperty != null)
                                    tenantId = tenantIdProperty.getStringValue();
                                else
                                    tenantId = getTenantId();
                            }
                            removeFromMapUC(mClassDefMap, ucClassName, tenantId);
                            mClassDefNormalCaseNames = null;
                            // 0x1000 means the whole class map is recalculated anyway
                            if((changes & 0x1000) == 0) {
                                PRClass changeClass = getPRClass(ucClassName);
                                // Taken before the null check; a null class simply gives false.
                                boolean isNotAConfigForOtherClasses = isNotAConfigForOtherClasses(changeClass);
                                if(changeClass != null) {
                                    // Removing a class-group head or a class with children would
                                    // leave dangling links, so the whole map is recalculated
                                    // instead.
                                    if(changeClass.mClassGroupMembers != null && changeClass.mClassGroupMembers.size() > 0) {
                                        changes |= logChanges(changeClass, "remove head of class group", changes, 4096);
                                    } else if((changeClass.mDirectedChildren != null && changeClass.mDirectedChildren.size() > 0) || (changeClass.mPatternChildren != null && changeClass.mPatternChildren.size() > 0)) {
                                        changes |= logChanges(changeClass, "remove class with children", changes, 4096);
                                    } else {
                                        // A leaf class is unlinked from its pattern parent,
                                        // directed parent and class group before leaving the map.
                                        if(changeClass.mPatternParent != null && changeClass.mPatternParent.mPatternChildren != null)
                                            changeClass.mPatternParent.mPatternChildren.remove(changeClass);

                                        if(changeClass.mDirectedParent != null && changeClass.mDirectedParent.mDirectedChildren != null)
                                            changeClass.mDirectedParent.mDirectedChildren.remove(changeClass);

                                        // A class that heads its own group is not removed from its
                                        // own member list.
                                        if(!changeClass.mClassGroupClass.mName.equals(className) && changeClass.mClassGroupClass.mClassGroupMembers != null)
                                            changeClass.mClassGroupClass.mClassGroupMembers.remove(changeClass);

                                        removeFromMapUC(mMap, ucClassName, changeClass.mTenantId);
                                    }

                                    // Adds nothing only for a lone deletion of a standalone
                                    // concrete class; otherwise adds 257 (0x101), dropping SQL and
                                    // column-property caches.
                                    changes |= logChanges(changeClass, "common remove logic", changes, calculateNewOrDeletedClassChangesImpact(aInstancesToAdd
                                            .isEmpty() && deleteChanges.size() == 1, isNotAConfigForOtherClasses));
                                }
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Table")) {
                            changes = logChanges(change.getStringIfPresent("pyDatabaseName"), "remove class table mapping", changes, handleUpdatedOrDeletedClassToTableMapping(change, changes, (deleteChanges
                                    .size() == 1 && aInstancesToAdd.isEmpty())));
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-ClassGroup")) {
                            ClipboardProperty nameProperty = change.getIfPresent("pyClassGroup");
                            if(nameProperty != null && nameProperty.getStringValue().length() != 0) {
                                className = nameProperty.getStringValue();
                            } else {
                                ClipboardProperty pzInsKey = change.getIfPresent("pzInsKey");
                                if(pzInsKey == null || pzInsKey.getStringValue().length() == 0){
                                    oLog.error("Deleted a Class Group definition with no name!");
                                    continue;
                                }
                                String pzInsKeyValue = pzInsKey.getStringValue();
                                if(pzInsKeyValue.length() < "DATA-ADMIN-DB-CLASSGROUP ".length()) {
                                    oLog.warn("Cannot extract pyClassGroup from Data-Admin-DB-ClassGroup pzInsKey");
                                    continue;
                                }
                                // Strips the "DATA-ADMIN-DB-CLASSGROUP " prefix from the key to
                                // get the group name.
                                className = pzInsKey.getStringValue().substring("DATA-ADMIN-DB-CLASSGROUP ".length());
                            }
                            if(oLog.isDebugEnabled())
                                oLog.debug("Handling delete of class group " + className);
                            String tenantId = "";
                            if(mIsMultiTenantEnv) {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                                if(tenantIdProperty != null)
                                    tenantId = tenantIdProperty.getStringValue();
                                else
                                    tenantId = getTenantId();
                            }
                            removeFromMap(mClassGroupMap, className, tenantId);
                            if((changes & 0x1000) == 0) {
                                PRClass classGroupClass = getPRClass(StringUtils.toUpperCase(null, className));
                                if(classGroupClass != null && classGroupClass.mClassGroupMembers != null && classGroupClass.mClassGroupMembers.size() > 0)
                                    changes |= logChanges(classGroupClass, "remove class group", changes, 4096);
                            }
                            continue;
                        }
                        if(type.equals("Rule-Obj-Property")) {
                            // Once SQL or column-property caches are already being dropped,
                            // per-property handling adds nothing.
                            if((changes & 0x101) <= 0) {
                                changes |= logChanges(change.getString("pyClassName"), "delete property", changes, handlePropertyChange(change, true));
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Class map is handling delete of property " + change.getString("pzInsKey"));
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Name")) {
                            changes = logChanges(change.getStringIfPresent("pyRWDatabase"), "delete database name", changes, handleDeletedDBName(change, changes));
                        }
                    } finally {
                        change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
                    }
                }

                for(changeIter = aInstancesToAdd.iterator(); changeIter.hasNext();) {
                    change = (ClipboardPageAPI) changeIter.next();
                    boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
                    try {
                        type = change.getString("pxObjClass");
                        StringMap defMap;
                        String qualifiedClassName;
                        String className;
                        if(type.equals("Rule-Obj-Class")) {
                            clearDistanceMap = true;
                            ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                            if(classNameProperty != null && classNameProperty.getStringValue().length() != 0) {
                                className = classNameProperty.getStringValue();
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Handling update of class " + className);
                                // Multi-tenant lookup tries the tenant-qualified name first, then
                                // the shared-qualifier name.
                                if(mIsMultiTenantEnv) {
                                    qualifiedClassName = StringUtils.concat(0, className, getTenantIdQualifier());
                                    defMap = classMap.get(qualifiedClassName);
                                    if(defMap == null) {
                                        qualifiedClassName = StringUtils.concat(0, className, mTenantIdSharedQualifier);
                                        defMap = classMap.get(qualifiedClassName);
                                    }
                                } else {
                                    qualifiedClassName = className;
                                    defMap = classMap.get(qualifiedClassName);
                                }
                                // A class with no condensed definition forces a full
                                // recalculation.
                                if(defMap == null) {
                                    if(oLog.isDebugEnabled())
                                        oLog.debug("Handling update of class group " + className);
                                    changes |= logChanges(null, "update class group without def", changes, 4096);
                                } else {
                                    mClassDefMap.put(StringUtils.toUpperCase(null, qualifiedClassName), defMap);
                                }
                                mClassDefNormalCaseNames = null;
                                // The definition map is still updated above, but per-class work is
                                // pointless once a full recalculation is pending.
                                if((changes & 0x1000) != 0)
                                    continue;
                                // A change to @baseclass affects every class, so it forces a full
                                // recalculation.
                                if(!className.equals("@baseclass")) {
                                    String name = StringUtils.toUpperCase(null, qualifiedClassName);
                                    PRClass changeClass = mMap.get(name);
                                    if(changeClass == null) {
                                        changes = logChanges(qualifiedClassName, "new class", changes, handleNewClass(defMap, changes));
                                        // Evaluated after handleNewClass, on whatever entry mMap
                                        // holds for the name at that point.
                                        changes |= logChanges(qualifiedClassName, "common save logic", changes, calculateNewOrDeletedClassChangesImpact((aInstancesToAdd
                                                .size() == 1 && deleteChanges.isEmpty()), isNotAConfigForOtherClasses(mMap
                                                .get(name))));
                                    } else {
                                        changes = logChanges(qualifiedClassName, "update class", changes, handleUpdatedClass(defMap, changes));
                                        changes |= logChanges(qualifiedClassName, "common save logic", changes, 257);
                                    }
                                } else {
                                    changes |= logChanges(className, "update baseclass", changes, 4096);
                                }
                                continue;
                            }

                            oLog.warn("Added a class definition with no class name!");
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Table")) {
                            changes = logChanges(change.getStringIfPresent("pyDatabaseName"), "update class table mapping", changes, handleUpdatedOrDeletedClassToTableMapping(change, changes, (aInstancesToAdd
                                    .size() == 1 && deleteChanges.isEmpty())));
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-ClassGroup")) {
                            changes = logChanges(change.getIfPresent("pyClassGroup"), "update class group", changes, handleUpdatedClassGroup(change, classGroupMap, changes));
                            continue;
                        }
                        if(type.equals("Rule-Obj-Property")) {
                            if((changes & 0x101) <= 0) {
                                changes |= logChanges(change.getString("pyClassName"), "update property", changes, handlePropertyChange(change, false));
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Class map is handling update of property " + change.getString("pzInsKey"));
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Name"))
                            changes = logChanges(change.getStringIfPresent("pyRWDatabase"), "update database name", changes, handleUpdatedDBName(change, changes, aThread));
                    } finally {
                        change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
                    }
                }
                logChanges(null, "end note change", changes, 0);
                boolean rebuildEngineClassDefinitions = true;
                // After a full recalculation, names still present in the map are dropped from the
                // change set, leaving only deleted classes for the ancestor queue below. Engine
                // class definitions are not rebuilt afterwards in this branch.
                if((changes & 0x1000) > 0) {
                    oLog.info("Re-calculating class information (due to significant configuration changes).");
                    calculateClassMap();
                    rebuildEngineClassDefinitions = false;
                    for(Iterator<String> cadIterator = changesAndDescendants.iterator(); cadIterator.hasNext();) {
                        if(mMap.containsKey(StringUtils.toUpperCase(null, cadIterator.next())))
                            cadIterator.remove();
                    }
                } else if((changes & 0x111) > 0 || changesAndDescendants.size() > 0) {
                    for(Iterator<PRClass> classIter = mMap.values().iterator(); classIter.hasNext();) {
                        PRClass prClass = classIter.next();
                        if((changes & 1) > 0)
                            prClass.mSQL = null;
                        if((changes & 0x10) > 0)
                            prClass.mTableMap = null;
                        if((changes & 0x100) > 0)
                            prClass.mColumnPropertyMap = null;
                        // The key must match how the change set stores names: "name:tenantId"
                        // under multi-tenancy, the upper-case name otherwise.
                        String cadKey =  mIsMultiTenantEnv ? StringUtils.concat(1, prClass.mDef.getName(), ":", prClass.mTenantId) : prClass.mDef
                                                                                                                                .getUCName();
                        // Removing matched names leaves only classes no longer in the map, which
                        // the next loop queues by name.
                        if((isClassMapInDatabaseEnabled() && changesAndDescendants.remove(cadKey))) {
                            mPendingAncestors.add(new ClassAncestors(prClass));
                        }
                    }
                }
                if (isClassMapInDatabaseEnabled()) {
                    for(String deletedClassName: changesAndDescendants) {
                        mPendingAncestors.add(new ClassAncestors(deletedClassName));
                    }
                }

                if(clearDistanceMap) {
                    synchronized(mDescendantDistanceMap) {
                        mDescendantDistanceMap.clear();
                    }
                }
                if(rebuildEngineClassDefinitions) {
                    mClassDefNormalCaseNames = null;
                    calculateEngineClassDefinitionMap();
                }
            } finally {
                ClassMapImpl.endCriticalArea(aThread, nResults);
            }
        } finally {
            mLock.writeLock().unlock();
        }
        // Single-tenant writes use this thread's database even with nothing queued. Multi-tenant
        // writes need a borrowed requestor and run only when something is pending.
        if(!mIsMultiTenantEnv)
            processPendingAncestorWrites((EngineDatabase)aThread.getDatabase(), (changes & 0x1000) > 0);
        else if(mPendingAncestors.size() > 0 ) {
            performPendingAncestorWritesWithBorrowedRequestor(aThread, (changes & 0x1000) > 0);
        }
    }


    /**
     * Returns 0 (no cache impact) or 257 (0x101: drop SQL and column-property caches).
     */
    private int calculateNewOrDeletedClassChangesImpact(boolean considerOptimization, boolean isNotAConfigForOtherClasses) {
        if(considerOptimization && isNotAConfigForOtherClasses)
            return 0;
        return 257;
    }


    private boolean isNotAConfigForOtherClasses(PRClass changeClass) {
        // True only for a concrete class that is not rule-resolved, not a rule class, has no
        // children and no class-group membership, so no other class depends on it.
        return changeClass!=null && changeClass.mDef!=null && changeClass.mDef.isConcrete() && !changeClass.mDef.usesRuleResolution() && !changeClass.mDef.isRule() && (changeClass.mDef.getChildren() == null || changeClass.mDef.getChildren().isEmpty()) && changeClass.mDef.getClassGroupMembership() == 0;
    }


    public boolean useMerge() {
        return CONFIG_USE_MERGE;
    }


    /**
     * Runs the inner ancestor-write method on this map under a locked BATCH requestor for the
     * current tenant, passing the database and the consistency flag.
     */
    private void performPendingAncestorWritesWithBorrowedRequestor(IPRThread aThread, boolean checkConsistency)
    {
        try
        {
            TenantIdentifier tid = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(getTenantId()).getTenantIdentifier();
            PREngineProvider.getSession().doWithRequestorLocked("BATCH", 1, Long.MAX_VALUE, this, null,new Object[]{(EngineDatabase)aThread.getDatabase(), Boolean.valueOf(checkConsistency)} , null, gProcessPendingAncestorWritesInnerMethod, tid);
        }
        catch(RequestorLockException t)
        {
            // Lock and stale-requestor failures are logged and rethrown with only the message; a
            // PRRuntimeException is rethrown with its cause attached.
            String msg = "Caught RequestorLockException while borrowing requestor from the Node while performing ancestor writes";
            oLog.error(msg, t);
            throw new RuntimeException(msg);
        }
        catch(PRRuntimeException e)
        {
            throw new RuntimeException(e);
        }
        catch(StaleRequestorError e)
        {
            String msg = "Caught StaleRequestorError while borrowing requestor from the Node while performing ancestor writes";
            oLog.error(msg, e);
            throw new RuntimeException(msg);
        }
    }


  
  // We leave it presumed that the classMap write lock is already acquired!!
  // The returned flags tell the caller what has to be refreshed; 0x1000 asks for
  // the class map to be rebuilt.
  private int handleUpdatedClass(StringMap aUpdatedClass, int aChanges){
	  String tenantIdQualifier = "";
	  if (mIsMultiTenantEnv)
		  tenantIdQualifier = getTenantIdQualifier();
	  String className = aUpdatedClass.getString("pyClassName");
	  String value = aUpdatedClass.getString("pyClassGroupIndicator");
	  int nCGMembership = ClassDefinitionImpl.determineMembership(className, value.length() != 0 ? value : null);
	  value = aUpdatedClass.getString("pyClassGroup");
	  if (value.length() == 0) {
		  // added class is not a member of a class group
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  //	Find the class being modified.
	  PRClass changeClass = getPRClass(StringUtils.toUpperCase(null, className));
	  if (!changeClass.mClassGroupClass.mName.equals(value)) {
		  // class group name is different
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  else if (aUpdatedClass.getString("pyClassGroupIndicator").
			 equals("HASCLASSGROUP") && value.equals(className)) {
		  // class is its own class group
		  String ucClassName = StringUtils.toUpperCase(null, className);
		  removeFromMapUC(mMap, ucClassName, aUpdatedClass.getString("pzTenantId"));
		  removeFromMapUC(mClassDefMap, ucClassName, aUpdatedClass.getString("pzTenantId"));
		  // Both maps lost this class, so the cached name set is dropped too.
		  mClassDefNormalCaseNames = null;
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  value = aUpdatedClass.getString("pyDerivesFrom");
	  if (value.length() == 0) {
		  // added class does not have a parent class name
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  String newDirectedParentName = value;
	  if (!changeClass.mDirectedParent.mName.equals(newDirectedParentName)) {
		  //	Parent class has changed -- find old and new parents and move this class
		  PRClass newDirectedParent =
			  getPRClass(StringUtils.toUpperCase(null, newDirectedParentName));
		  if (newDirectedParent == null) {
			  aChanges |= 0x1000;
		  }
		  else {
			  // Only a childless class is moved in place. The base class of each descendant
			  // follows from the parent chain and would otherwise go stale.
			  if (changeClass.mDirectedChildren != null && changeClass.mDirectedChildren.size() >
									  0) {
				  // moving a class that has children is not supported
				  aChanges |= 0x1000;
			  }
			  else {
				  if (changeClass.mDirectedParent.mDirectedChildren != null) {
					  changeClass.mDirectedParent.mDirectedChildren.remove(changeClass);
				  }
				  if (newDirectedParent.mDirectedChildren == null) {
					  newDirectedParent.mDirectedChildren = new HashSet(1);
				  }
				  newDirectedParent.mDirectedChildren.add(changeClass);
				  changeClass.mDirectedParent = newDirectedParent;
				  // Base class rule: null when the parent is @baseclass, the parent itself when
				  // the parent sits directly under @baseclass, else the parent's base class.
				  // Example: Data-Admin- under Data- under @baseclass gets Data- as its base
				  // class.
				  if (newDirectedParent.mName.equals("@baseclass")) {
					  // indicate root class by null
					  changeClass.mBaseClass = null;
				  }
				  else if (newDirectedParent.mDirectedParent.mName.equals("@baseclass"))
				  {
					  // new parent is now base class
					  changeClass.mBaseClass = newDirectedParent;
				  }
				  else {
					  changeClass.mBaseClass = newDirectedParent.mBaseClass;
				  }
			  }
		  }
	  }

	  // refresh #changeClass's definition data to pick up changes
	  List keyList, lockKeyList;
	  boolean allowsLocking;
	  // A class that is not itself a class group keeps the key and lock settings of its current
	  // definition. A class group takes them from the updated page.
	  if (nCGMembership != 0) {
		  keyList = changeClass.mDef.getKeyPropertyList();
		  lockKeyList =
			  changeClass.mDef.hasCustomLockProperties() ? changeClass.mDef.getLockPropertyList() :
					  null;
		  allowsLocking = changeClass.mDef.allowsLocking();
	  }
	  else {
		  keyList = (List)aUpdatedClass.get("pyKeyDefList");
		  lockKeyList = (List)aUpdatedClass.get("pyLockDefList");
		  value = aUpdatedClass.getString("pyAllowLocking");
		  allowsLocking = value.equals("true");
	  }
	  value = aUpdatedClass.getString("pyClassType");
	  boolean isConcrete = value.equalsIgnoreCase("Concrete");
	  boolean goodBaseClass = true;
	  if (changeClass.mBaseClass == null) {
		  if (changeClass.mName.equals("Embed-") || changeClass.mName.equals("Code-")) {
			  goodBaseClass = false;
		  }
	  }
	  else {
		  if (changeClass.mBaseClass.mName.equals("Embed-") || changeClass.mBaseClass.mName.equals("Code-"))
			  goodBaseClass = false;
	  }
	  // Instances may be written only for a concrete class with at least one key that is not
	  // Embed- or Code- or under one of them.
	  boolean mayWriteInstances = goodBaseClass && keyList.size() > 0 && isConcrete;
	  value = aUpdatedClass.getString("pyRuleResolution");
	  boolean specifiesRuleResolution = value.equals("true");
	  boolean usesRuleResolution = false;
	  // && binds tighter than ||, so this reads as (base class is Rule-) or (class is Rule-).
	  if (changeClass.mBaseClass != null && changeClass.mBaseClass.mName.equals("Rule-")
			  || changeClass.mName.equals("Rule-")) {
		  usesRuleResolution = specifiesRuleResolution;
	  }
	  boolean markInstancesDeleted = false;
	  value = aUpdatedClass.getString("pyMarkedAsDeleted");
	  markInstancesDeleted = value.equals("true");
	  value = aUpdatedClass.getString("pyClassInheritance");
	  boolean usesInheritance = value.equals("true");
	  value = aUpdatedClass.getString("pyPatternInheritance");
	  boolean usesPatternInheritance = value.equals("true");
	  String ruleSetName = aUpdatedClass.getString("pyRuleSet");
	  String javaWrapperClassName = aUpdatedClass.getString("pyJavaWrapperClassName");
	  boolean excludeFromFTIndex = aUpdatedClass.getString("pyExcludeFromFTIndex").equals("true");
	  //Get the new class values
	  changeClass.mName = className;
	  // The first character of the qualifier is dropped to get the bare tenant id. With
	  // multi-tenancy off the id is always empty.
	  changeClass.mTenantId = mIsMultiTenantEnv ? tenantIdQualifier.substring(1): "";

	  value = aUpdatedClass.getString("pyAutogeneratedKey");
		boolean hasAutogeneratedKey = (value == null) ? false : value.equals("true");

	  // The definition is replaced but the PRClass object stays, so parent, child and group links
	  // held by other classes remain valid.
	  changeClass.mDef = new ClassDefinitionImpl(this, className, changeClass.mTenantId, keyList,
														lockKeyList, isConcrete, mayWriteInstances, usesInheritance,
													 usesRuleResolution, specifiesRuleResolution,
														usesPatternInheritance, allowsLocking,
														ruleSetName, newDirectedParentName,
														nCGMembership, markInstancesDeleted,
														(Map)aUpdatedClass.get("pyJavaGenerator"),
														aUpdatedClass, javaWrapperClassName,
														null, excludeFromFTIndex, hasAutogeneratedKey);
	  return aChanges;
  }

  
  /**
   * Returns aChanges unchanged if the page has no database name.
   */
  private int handleUpdatedDBName(ClipboardPage aDBName, int aChanges, IPRThread aThread) {
	  String name = aDBName.getStringIfPresent("pyRWDatabase");
	  if (name == null || name.length() == 0)
	  {
		  oLog.error("Added a database definition with no name!");
		  return aChanges;
	  }
	  if (oLog.isDebugEnabled())
		  oLog.debug("Handling update of database definition "+name);
	  // Cached table and database information is marked before the connection is registered again.
	  TableInformationMapImpl.getDBTableMap().noteDBChange(name);
	  DatabaseInformationMapImpl.getDBInfoMap().noteDBChange(name);

	  try
	  {
		  // check with the Connection Manager, it might have pool parameters updated
		  DataProviderBridge.get().getDatabaseImplConnectionManager().registerDB(aDBName, aThread);
	  }
	  catch (ConfigurationException ex)
	  {
		  String message = "Could not register connection "+name; 
		  oLog.debug(message, ex);
		  // log it and go on with the rest of the processing
	  }
	  aChanges |= 1;
	  return aChanges;
  }

  
  
  private int handleDeletedDBName(ClipboardPage aDBName, int aChanges)
  {
	// When the name property is missing it is taken from the instance key.
	String dbName = aDBName.getStringIfPresent("pyRWDatabase");
	if (dbName == null || dbName.length() == 0) {
		ClipboardProperty pzInsKey = aDBName.getIfPresent("pzInsKey");
		if (pzInsKey == null || pzInsKey.getStringValue().length() == 0) {
			oLog.error("Deleted a class group definition with no name!");
			return aChanges;
		}
		String pzInsKeyValue = pzInsKey.getStringValue();
		// length of the string "Data-Admin-DB-Name " is 19
		if (pzInsKeyValue.length() < 19) {
			oLog.warn("Cannot extract pyRWDatabase from Data-Admin-DB-Name pzInsKey");
			return aChanges;
		}
		// Strips the class-name prefix and its space from the key, e.g. "Data-Admin-DB-Name MYDB"
		// gives "MYDB". A key of exactly 19 characters passes the check above and yields an empty
		// name.
		dbName = pzInsKey.getStringValue().substring(19);
	}
	if (oLog.isDebugEnabled())
		oLog.debug("Handling delete of database definition "+dbName);
	TableInformationMapImpl.getDBTableMap().noteDBChange(dbName);
	DatabaseInformationMapImpl.getDBInfoMap().noteDBChange(dbName);
	aChanges |= 1;
	// The connection is unregistered after the caches have been told of the change.
	DataProviderBridge.get().getDatabaseImplConnectionManager().unregisterDB(dbName);
	return aChanges;
  }

  
  private int handlePropertyChange(ClipboardPage aPropety, boolean aIsDelete)
  {
	  int propChanges = 0;
	  String className = aPropety.getString("pyClassName");
	  PRClass changeClass = getPRClass(StringUtils.toUpperCase(null, className));

	  // A change on @baseclass can affect every class, so flags are returned instead of clearing
	  // one class's caches.
	  if (className.length() > 0 && className.equals("@baseclass")) {
		  propChanges |= 1;
		  propChanges |= 0x100;
	  }
	  else {
		  if (changeClass != null) {
			  changeClass.mColumnPropertyMap = null;
			  if (aIsDelete)
				changeClass.mSQL = null;
			  // Only direct pattern and directed children are cleared, not deeper descendants.
			  if (changeClass.mPatternChildren != null)
				clearDescendantColumnPropertyMapping(changeClass.mPatternChildren.iterator(), aIsDelete);
			  if (changeClass.mDirectedChildren != null)
				clearDescendantColumnPropertyMapping(changeClass.mDirectedChildren.iterator(), aIsDelete);
		  }
	  }
	  return propChanges;
  }


  /**
   * Drops cached column mappings, and on delete the cached SQL, for each class the iterator
   * yields.
   */
  private void clearDescendantColumnPropertyMapping(Iterator aChildIter, boolean aIsDelete)
  {
	  PRClass changeClass = null;
	  while(aChildIter.hasNext())
	  {
		  changeClass = (PRClass) aChildIter.next();
		  changeClass.mColumnPropertyMap = null;
		  if (aIsDelete)
			  changeClass.mSQL = null;
	  }
  }

  
  private int handleUpdatedOrDeletedClassToTableMapping(ClipboardPage aMapping, int aChanges,
				  boolean considerOptmization) {
    ClipboardProperty deleteFromPulseProp = aMapping.getIfPresent("pzPulseDeletePage");
    boolean deleteFromPulse = deleteFromPulseProp != null;
    // A delete from another node clears every cached table entry, then falls through to set the
    // flags below.
    if (deleteFromPulse)
      TableInformationMapImpl.getDBTableMap().clear(); 
    else {
      String dbName = aMapping.getStringIfPresent("pyDatabaseName");
      if (dbName == null || dbName.length() == 0) {
        oLog.error("Changed a Data-Admin-DB-Table with no database name!");
        return aChanges;
      } 
      if (oLog.isDebugEnabled())
        oLog.debug("Handling delete or update of Data-Admin-DB-Table for class " + aMapping
						  .getIfPresent("pyClassName")); 
      DatabaseTableImpl tableChange = new DatabaseTableImpl(aMapping, null);
      TableInformationMapImpl.getDBTableMap().noteTableChange(tableChange.getDBName(),
						  tableChange.getCatalogName(), tableChange.getTableName());
      ClipboardProperty clazzName = aMapping.getIfPresent("pyClassName");
      if (considerOptmization && clazzName != null) {
        // Looked up by the upper-cased name without a tenant qualifier.
        PRClass changeClass = mMap.get(StringUtils.toUpperCase(null, clazzName.getStringValue()));
        // On this path only this class's cached SQL and table map are dropped, and no flags are
        // added.
        if (isNotAConfigForOtherClasses(changeClass)) {
          // Small scale change
          changeClass.mSQL = null;
          changeClass.mTableMap = null;
          return aChanges;
        } 
      } 
    } 
    aChanges |= 1;
    aChanges |= 0x10;
    return aChanges;
  }

  
/**
 * Adds one new class to the existing trees without a rebuild. Any case it cannot wire in returns
 * aChanges with 0x1000 set. The new class is linked into parents, group and map only after every
 * check has passed, so an early return leaves the graph without it. Only empty child sets may have
 * been created on other classes by then.
 */
protected int handleNewClass(StringMap aNewClassDef, int aChanges){
	  PRClass ultimateChild;

	  String className = aNewClassDef.getString("pyClassName");
	  PRClass changeClass = new PRClass();
	  changeClass.mName = className;
	  
	  String tenantIdQualifier = "";
	  if (mIsMultiTenantEnv) {
		  tenantIdQualifier = getTenantIdQualifier();
		  changeClass.mTenantId = tenantIdQualifier.substring(1);
	  }

	  String value = aNewClassDef.getString("pyClassGroupIndicator");
	  int nCGMembership = ClassDefinitionImpl.determineMembership(className, value.length() != 
						  0 ? value : null);
	  String classGroupName = aNewClassDef.getString("pyClassGroup");
	  if (classGroupName.length() == 0) {
		  // new class is not a member of a class group
		  return aChanges | 0x1000;
	  }
	  // Class group entries are keyed by the group name as given, plus the tenant qualifier.
	  StringMap classGroupDef = mClassGroupMap.get(StringUtils.concat(0, classGroupName,
						  tenantIdQualifier));
	  if (nCGMembership == 0) {
		  // class IS a class group: collapse
		  changeClass.mClassGroupClass = changeClass;
	  }
	  else {
		  // handle COF_CLASSGROUP & SUBCLASS_OF_CLASSGROUP cases
		  if (nCGMembership == 1) {
			  // new class IS a COF member
			  changeClass.mClassGroupClass = changeClass;
			  return aChanges | 0x1000;
		  }
		  else if (nCGMembership == 2) {
			  // new class is a subclass of a COF member
			  if (classGroupDef == null) {
				  // no associated class group
				  return aChanges | 0x1000;
			  }
			  changeClass.mClassGroupClass =
				  getPRClass(StringUtils.toUpperCase(null, classGroupName));
			  if (changeClass.mClassGroupClass == null) {
				  // can't find this class group
				  return aChanges | 0x1000;
			  }
			  else {
				  // keep track of its class group
				  if (changeClass.mClassGroupClass.mClassGroupMembers == null) {
					  changeClass.mClassGroupClass.mClassGroupMembers = new HashSet();
				  }
			  }
		  }
		}	// end not collapsed case
	  // The root is looked up under the shared tenant's qualifier and is expected to be present.
	  PRClass ultimateBaseClass = (PRClass)
		  mMap.get(StringUtils.toUpperCase(null, StringUtils.concat(0, "@baseclass",
						  mTenantIdSharedQualifier)));
		//	Look in directedChildren of ultimate Base class
	  if (ultimateBaseClass.mDirectedChildren != null) {
		  Iterator ultimateChildren = ultimateBaseClass.mDirectedChildren.iterator();
		  // A rebuild already requested by the caller ends the scan, since the whole tree will be
		  // rebuilt anyway.
		  while (ultimateChildren.hasNext() && (aChanges & 0x1000) == 0) {
			  ultimateChild = (PRClass)ultimateChildren.next();
			  if (ultimateChild == null || ultimateChild.mDef == null) {
				  oLog.error("null " + (ultimateChild == null ? "ultimateChild" : "ultimateChild.mDef") + " in handleNewClass, rebuilding class map");
				  return aChanges | 0x1000;
			  }
			  // Only direct children of @baseclass are checked. Such a class would have been
			  // placed without the new class as its parent, so only a rebuild can move it under
			  // it.
			  if (ultimateChild.mDef.getSpecifiedDirectedParentName().equals(className)) {
				  // a class already names the new class as its parent
				  return aChanges | 0x1000;
			  }
		  }
		}
		String specifiedDirectedParent = aNewClassDef.getString("pyDerivesFrom");
		if (specifiedDirectedParent.length() == 0) {
		  // missing parent class name
		  return aChanges | 0x1000;
		}
		
		changeClass.mDirectedParent =
		  getPRClass(StringUtils.toUpperCase(null, specifiedDirectedParent));
		if (changeClass.mDirectedParent == null) {
		  // missing parent class
		  return aChanges | 0x1000;
		}
		else {
		  if (changeClass.mDirectedParent.mDirectedChildren == null) {
			  changeClass.mDirectedParent.mDirectedChildren = new HashSet(1);
		  }
		}
		if (changeClass.mDirectedParent.mName.equals("@baseclass")) {
		  // base class
		  changeClass.mBaseClass = null;
		}
		else if (changeClass.mDirectedParent.mDirectedParent.mName.equals("@baseclass")) {
		  // 1st level class
		  changeClass.mBaseClass = changeClass.mDirectedParent;
		}
		else {
		  // 2nd or greater level
		  changeClass.mBaseClass = changeClass.mDirectedParent.mBaseClass;
		}
		changeClass.mPatternParent =
		  findPatternParentInSetupLists(StringUtils.concat(0, className, tenantIdQualifier), mMap, null, null);
		
		if (changeClass.mPatternParent != null && changeClass.mPatternParent.mPatternChildren == null) {
		  changeClass.mPatternParent.mPatternChildren = new HashSet();
		}
		if (changeClass.mPatternParent == null) {
		  // missing patternParent
		  return aChanges | 0x1000;
		}
		
		List keyList, lockKeyList;
		boolean allowsLocking;
		if (nCGMembership == 0) {
		  // class is a class group
		  keyList = (List)aNewClassDef.get("pyKeyDefList");
		  lockKeyList = (List)aNewClassDef.get("pyLockDefList");
		  allowsLocking = aNewClassDef.getString("pyAllowLocking").equals("true");
		}
		else if (nCGMembership == 1) {
		  // class is a class-owned-field
		  keyList = (List)classGroupDef.get("pyKeyDefList");
		  lockKeyList = (List)classGroupDef.get("pyLockDefList");
		  allowsLocking = classGroupDef.getString("pyAllowLocking").equals("true");
		}
		else {
		  // class is a subclass of another class
		  keyList = (List)classGroupDef.get("pyKeyDefList");
		  lockKeyList = (List)classGroupDef.get("pyLockDefList");
		  allowsLocking = classGroupDef.getString("pyAllowLocking").equals("true");
		}
		value = aNewClassDef.getString("pyClassType");
		boolean isConcrete = value.equalsIgnoreCase("Concrete");
		boolean goodBaseClass = true;
		if (changeClass.mBaseClass == null) {
		  if (changeClass.mName.equals("Embed-") || changeClass.mName.equals("Code-"))
			goodBaseClass = false;
		}
		else {
		  if (changeClass.mBaseClass.mName.equals("Embed-") || changeClass.mBaseClass.mName.equals("Code-"))
			goodBaseClass = false;
		}
		boolean mayWriteInstances = goodBaseClass && keyList.size() > 0 && isConcrete;
		value = aNewClassDef.getString("pyRuleResolution");
		boolean specifiesRuleResolution = value.equals("true");
		boolean usesRuleResolution = false;
		if (changeClass.mBaseClass != null && changeClass.mBaseClass.mName.equals("Rule-")
			  || changeClass.mName.equals("Rule-"))
		  usesRuleResolution = specifiesRuleResolution;
		
		value = aNewClassDef.getString("pyMarkedAsDeleted");
		boolean markInstancesDeleted = value.equals("true");
		value = aNewClassDef.getString("pyClassInheritance");
		boolean usesInheritance = value.equals("true");
		value = aNewClassDef.getString("pyPatternInheritance");
		boolean usesPatternInheritance = value.equals("true");
		String ruleSetName = aNewClassDef.getString("pyRuleSet");
		String javaWrapperClassName = aNewClassDef.getString("pyJavaWrapperClassName");
		boolean excludeFromFTIndex = aNewClassDef.getString("pyExcludeFromFTIndex").equals("true");

		value = aNewClassDef.getString("pyAutogeneratedKey");
		boolean hasAutogeneratedKey = (value == null) ? false : value.equals("true");

		changeClass.mDef = new ClassDefinitionImpl(this, changeClass.mName, changeClass.mTenantId,
													 keyList, lockKeyList, isConcrete, mayWriteInstances, usesInheritance,
													 usesRuleResolution, specifiesRuleResolution,
														usesPatternInheritance, allowsLocking,
														ruleSetName, specifiedDirectedParent,
														nCGMembership, markInstancesDeleted,
														(Map)aNewClassDef.get("pyJavaGenerator"),
														aNewClassDef, javaWrapperClassName,
														null, excludeFromFTIndex, hasAutogeneratedKey);
		// Only the subclass-of-member case has another class as its group. The members set exists
		// only if it was created above.
		if (changeClass.mClassGroupClass != changeClass && changeClass.mClassGroupClass.mClassGroupMembers != null) {
		  changeClass.mClassGroupClass.mClassGroupMembers.add(changeClass);
		}
		// This set is never null here; it is created above once the parent is found.
		changeClass.mDirectedParent.mDirectedChildren.add(changeClass);
		changeClass.mPatternParent.mPatternChildren.add(changeClass);
		//	Move pattern children of the pattern parent that now fall under the new class
		if (changeClass.mPatternParent.mPatternChildren != null) {
		  Iterator possiblePatternChildIter = changeClass.mPatternParent.mPatternChildren.iterator();
		  PRClass possiblePatternChild;
		  boolean changeClassIsInShared = TenantIdentifier.oDefaultShared.getTenantName().equals(changeClass.mTenantId);
		  while (possiblePatternChildIter.hasNext())
		  {
			possiblePatternChild = (PRClass)possiblePatternChildIter.next();
			if (isPatternAncestor(className, possiblePatternChild.mName)) {
			  //	A possible pattern child; it is taken if multi-tenancy is off, the new class
			  //	is in the shared tenant, or both are in the same tenant.
			 if (!mIsMultiTenantEnv || changeClassIsInShared ||
			  StringUtils.compareStringsHandleNulls(changeClass.mTenantId, possiblePatternChild.mTenantId))
			  {
				// Removing through the iterator keeps the pattern parent's set consistent while
				// the class is moved under the new one.
				possiblePatternChildIter.remove();
				if (changeClass.mPatternChildren == null) {
				  changeClass.mPatternChildren = new HashSet();
				}
				changeClass.mPatternChildren.add(possiblePatternChild);
				possiblePatternChild.mPatternParent = changeClass;
			  }
			}
		  }
		}
		// Entries are keyed by the upper-cased name with the tenant qualifier appended.
		mMap.put(StringUtils.toUpperCase(null, StringUtils.concat(0, changeClass.mName, tenantIdQualifier)), changeClass);
		// The cached name set is dropped whenever the map changes. It is volatile so other threads
		// see the reset.
		mClassDefNormalCaseNames = null;
		return aChanges;
  }

  
  /**
   * Records the group definition for the current tenant. Returns 0x1000 when the group has no name
   * or no definition can be found.
   */
  private int handleUpdatedClassGroup(ClipboardPage aNewClassGroup, Map<String, StringMap> classGroupMap, int
				  aChanges) {
    ClipboardProperty classGroupProperty = aNewClassGroup.getIfPresent("pyClassGroup");
    String tenantIdQualifier = mIsMultiTenantEnv ? getTenantIdQualifier() : "";
    
    if (classGroupProperty == null) {
      oLog.warn("Added to save a class group definition without a class group name!");
      return aChanges | 0x1000;
    } 
    String name = classGroupProperty.getStringValue();
    if (oLog.isDebugEnabled())
      oLog.debug("Handling update of class group " + name); 
    // A tenant without its own group definition falls back to the shared tenant's. Below it is
    // stored under the current tenant's key.
    StringMap defMap = classGroupMap.get(StringUtils.concat(0, name, tenantIdQualifier));
    if (defMap == null && mIsMultiTenantEnv)
      defMap = classGroupMap.get(StringUtils.concat(0, name, mTenantIdSharedQualifier)); 
    if (defMap == null) {
      if (oLog.isDebugEnabled())
        oLog.debug("Handling update of class group " + name); 
      return aChanges | 0x1000;
    } 
    mClassGroupMap.put(StringUtils.concat(0, name, tenantIdQualifier), defMap);
    // If the group already exists as a class, its definition change is picked up by a rebuild.
    if ((aChanges & 0x1000) == 0) {
      PRClass classGroupClass = getPRClass(StringUtils.toUpperCase(null, name));
      if (classGroupClass != null)
        aChanges |= 0x1000; 
    } 
    return aChanges;
  }

  
 /**
   * Notes a schema change of the given database: forwards it to the proxy if one
   * is set, otherwise refreshes the cached table information under the write lock.
   * @param aDBName database name
   */
  @Override
  public void noteDBSchemaChange(String aDBName)
  {
    // With a proxy set, the change is only forwarded and the local caches are left untouched.
    if (proxy != null)
	  proxy.noteDBSchemaChange(aDBName);
	else
    {
	  // Cache refresh runs under the write lock so readers never see it half done.
	  mLock.writeLock().lock();
	  try
	  {
	    updateCacheUsingTable(aDBName, null);
	    TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName);
	  }
	  finally
	  {
	    mLock.writeLock().unlock();
	  }
    }	
  }


	@Override
	public void noteDBSchemaChange(String aDBName, String aClassName, String aTableName) {
		// With a proxy set, only the database name is forwarded and this cache is left unchanged.
		// Class and table are not passed on.
		if (proxy != null) {
			proxy.noteDBSchemaChange(aDBName);
			return;
		}
		// The write lock is needed because the cached SQL and column maps of classes in mMap are
		// cleared, and readers iterate mMap under the read lock.
		mLock.writeLock().lock();
		try {
			updateClassMapForSchemaChange(aDBName, aClassName, aTableName);
			updateTableInformationMap(aDBName, aClassName, aTableName);
		} catch (DatabaseException aE) {
			throw new PRRuntimeException(aE);
		} finally {
			mLock.writeLock().unlock();
		}
	}


	private void updateTableInformationMap(String aDBName, String aClassName, String aTableName) throws DatabaseException {
		// This holds only when the class currently maps to a table whose name matches aTableName
		// exactly, case included. A null class or table name falls through to the database-wide
		// branches.
		if(isClassMappingUpdated(aClassName, aTableName)){
			// Cannot be null here, since isClassMappingUpdated found a definition with a table.
			EngineDatabaseTable table = getDefOrNull(aClassName).getTable();
			TableInformationMapImpl.getDBTableMap().noteTableChange(new DataStoreTableKey(table));
		} else if(aTableName != null) { 
			TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName,aTableName);
		} else {
			TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName);
		}

	}


	private boolean isClassMappingUpdated(String aClassName, String aTableName) throws DatabaseException {
		if (aClassName != null) {
			EngineClassDefinition.I defOrNull = getDefOrNull(aClassName);
			EngineDatabaseTable table = defOrNull != null ? (EngineDatabaseTable) defOrNull.getTable() : null;
			if( table != null && table.getTableName().equals(aTableName)) {
				return true;
			}
		} 
		return false;

	}


	/**
	 * Updates the cache, if required, based on the change notification received.<BR>
	 * 
	 * @param aDBName
	 *            the name of the database
	 * @param aClassName
	 *            the name of the class
	 * @param aTableName
	 *            the name of the table
	 */
	private void updateClassMapForSchemaChange(String aDBName, String aClassName, String aTableName) {
		// aClassName is not used; the cache is updated using the table details.
		updateCacheUsingTable(aDBName, aTableName);
	}


	private void updateCacheUsingTable(String aDBName, String aTableName) {
		Iterator classIter = mMap.values().iterator();
		while (classIter.hasNext()) {
			PRClass prClass = (PRClass)classIter.next();
			DatabaseTable tableNameFromCache = prClass.mTableMap != null ? prClass.mTableMap
					.getPrimaryStorageLocation() : null;
			// Classes with no table map or no primary location are always cleared. Others are kept
			// only if they are in another database or in another table, compared ignoring case. A
			// null aTableName clears every class in aDBName.
			if ((tableNameFromCache != null)
					&& (!aDBName.equals(tableNameFromCache.getDBName()) || (aTableName != null && !aTableName
					.equalsIgnoreCase(tableNameFromCache.getTableName())))) {
				continue;
			}
			prClass.mSQL = null;
			prClass.mColumnPropertyMap = null;
		}
	}


	/**
	 * Returns the definitions of the concrete classes stored in the given table.
	 */
	@Override
	public Collection getClassesInTable(DatabaseTable aTable, IPRThread aThread) throws DatabaseException {
		Collection results = null;
		// This first pass takes only the read lock. A null result means some concrete class still
		// lacks a table mapping that must be looked up.
		mLock.readLock().lock();
		try {
			results = getClassesInTable_inner(false, aTable, aThread);
		} finally {
			mLock.readLock().unlock();
		}
		// The read lock is released before the write lock is taken, because a
		// ReentrantReadWriteLock cannot upgrade a held read lock. The map may change in between,
		// so the second pass rescans from the start.
		if (results == null){
			mLock.writeLock().lock();
			try {
				results = getClassesInTable_inner(true, aTable, aThread);
			} finally {
				mLock.writeLock().unlock();
			}
		}

		return results;
	}


	Collection getClassesInTable_inner(boolean haveWriteLock, DatabaseTable aTable, IPRThread aThread) throws DatabaseException {
		// This is logged only on the retry path under the write lock.
		if (haveWriteLock && oLog.isInfoEnabled()){
			oLog.info("ClassMap.getClassesInTable: retried because ClassMap likely updated while this was in a loop.");
		}
		int nResults = beginCriticalArea(aThread);
		try {
			// build a list of the concrete classes in the table
			Collection results = new ArrayList();
			// The tenant id is the tenant qualifier without its first character. Classes of tenant
			// "shared" are visible to every tenant.
			String tenantId = mIsMultiTenantEnv ? getTenantIdQualifier().substring(1) : "";
			Iterator<PRClass> classIter = mMap.values().iterator();
			while (classIter.hasNext()) {
				PRClass candidate = classIter.next();
				if ((!mIsMultiTenantEnv || candidate.mTenantId.equalsIgnoreCase(tenantId) || candidate.mTenantId
						.equalsIgnoreCase("shared"))
						&& candidate.mDef.isConcrete()) {
					// Do a lookup of the table name, if needed.
					// Only with the write lock held may the table name be looked up here; under
					// the read lock, null is returned so that the caller retries with the write lock.
					if (candidate.mTableMap == null){
						if (haveWriteLock){
							lookupTableName(candidate, (EngineDatabase) aThread.getDatabase());
						}
						else{
							// Partial results are discarded. The caller repeats the whole scan
							// with the write lock.
							return null;
						}
					}
					if (candidate.mTableMap.getStorageLocation(aThread).equals(aTable)){
						results.add(candidate.mDef);
					}
				}
			}
			return results;
		} finally {
			// This runs on every exit, including the early null return.
			endCriticalArea(aThread, nResults);
		}
	}


	@Override
	public boolean isInitialized(){
		// An empty map never counts as initialized, even after a calculation.
		return (mMap.size() > 0) && isInitializedAtleastOnce;
	}


	private int getPRClassMapSizeWithLock() {
		mLock.readLock().lock();
		try {
			return mMap.size();
		} finally {
			mLock.readLock().unlock();
		}
	}


	/**
	 * Calculates the in-memory class map from mClassDefMap.
	 */
	protected void calculateClassMap() {
		// First, we build a temporary map of classes that we will insert in a tree
		Map<String, PRClass> newClassMap = new HashMap<>();
		// With a sort strategy, classes are attached to the tree in that order instead of hash
		// order.
		Map<String, PRClass> classesToAdd = calculationSortStrategy == null ? new HashMap<String, PRClass>() : new TreeMap<String, PRClass>(calculationSortStrategy);

		Iterator<Map.Entry<String, StringMap>> classesToAddIter = mClassDefMap.entrySet().iterator();
		while (classesToAddIter.hasNext()) {
			Map.Entry<String, StringMap> entry = classesToAddIter.next();
			try {
				// Classes whose definitions are rejected are silently left out of the new map.
				classesToAdd.put(entry.getKey(), new PRClass(entry.getValue()));
			} catch (BadClassDefinitionException e) {
				// Classes with bad definitions are skipped.
			}
		}

		// Second, connect the classes and calculate everything
		Map<String, PRClass> classTree = new HashMap<>();

		// The base class is looked up as shared, also in a multi-tenant environment.
		String ucBaseClassName = StringUtils.toUpperCase(null, "@baseclass");
		// The base class is taken out of classesToAdd so the loop below does not add it a second
		// time.
		PRClass ultimateBaseClass = (PRClass) removeFromMapUC(
				classesToAdd, ucBaseClassName, "shared");
		if (ultimateBaseClass == null) {
			// No base class was found, so a default one is created.
			PRClass baseClass = new PRClass();
			baseClass.mName = "@baseclass";
			if (mIsMultiTenantEnv){
				baseClass.mTenantId = "shared";
			}
			else{
				baseClass.mTenantId = "";
			}
			baseClass.mClassGroupClass = baseClass;
			baseClass.mDef = new ClassDefinitionImpl(this, "@baseclass", baseClass.mTenantId, Collections.EMPTY_LIST,
					Collections.EMPTY_LIST, false, false, false, false,
					false, true, false, "Pega-RULES", null, 0, false, null, null, null, null, false, false);
			baseClass.mClassGroupClass = baseClass;
			classTree.put(StringUtils.concat(1, "@baseclass", ":", baseClass.mTenantId), baseClass);
		}

		else{
			// Add the ultimate base class directed to itself
			ultimateBaseClass.mClassGroupClass = ultimateBaseClass;
			addClassToTree(ultimateBaseClass, classTree, classesToAdd, new HashMap<String, PRClass>());
		}

		// Because we are adding classes as we add class groups, I should not use an iterator until I have refreshed the iterator
		// in a way that is safe.
		for (Iterator<String> classIter = classesToAdd.keySet().iterator(); classIter.hasNext();) {
			String className = classIter.next();
			PRClass classToAdd = classesToAdd.remove(className);
			addClassToTree(classToAdd, classTree, classesToAdd, new HashMap<String, PRClass>());
			classIter = classesToAdd.keySet().iterator();// refresh the iterator safe so that it doesn't reflect classes that
															// I've added to the tree in the code above
		}
		// At this point all of the classes should be in the tree and ready to be consolidated into the real maps
		Iterator<Map.Entry<String, PRClass>> classTreeIter = classTree.entrySet().iterator();
		while (classTreeIter.hasNext()) {
			Map.Entry<String, PRClass> entry = classTreeIter.next();
			PRClass prClass = entry.getValue();
			// Definitions are rebuilt from the scratch pad only after every class is linked into
			// the tree.
			prClass.mDef = new ClassDefinitionImpl(this, prClass.mName, prClass.mTenantId, prClass.mScratchPad.mKeyPropertyList,
					prClass.mScratchPad.mLockPropertyList, prClass.mScratchPad.mIsConcrete, prClass.mScratchPad.mMayWriteInstances,
					prClass.mScratchPad.mSpecifiesInheritance, prClass.mScratchPad.mUsesRuleResolution, prClass.mScratchPad
							.mSpecifiesRuleResolution, prClass.mScratchPad.mUsesPatternInheritance, prClass.mScratchPad.mAllowsLocking,
					prClass.mScratchPad.mRulesetName, prClass.mScratchPad.mSpecifiedDirectedParentName, prClass.mScratchPad.mClassGroupMembership,
					prClass.mScratchPad.mMarkInstancesDeleted, prClass.mScratchPad.mJavaGenerators, prClass.mScratchPad.mStartupDefPage,
					prClass.mScratchPad.mJavaWrapperClassName, null, prClass.mScratchPad.mIsExcludedFromFTIndex,
					prClass.mScratchPad.mHasAutogeneratedKey);
			newClassMap.put(entry.getKey(), prClass);
		}
		classTreeIter = classTree.entrySet().iterator();
		while (classTreeIter.hasNext()) {
			Map.Entry<String, PRClass> entry = classTreeIter.next();
			PRClass prClass = entry.getValue();
			// Scratch pads are dropped in a separate pass, after every definition has been built
			// from them.
			prClass.mScratchPad = null;
		}
		// The new map replaces the old one whole. calculateEngineClassDefinitionMap must run after
		// this line, since it reads mMap.
		mMap = newClassMap;
		mClassDefNormalCaseNames = null;

		calculateEngineClassDefinitionMap();

		if (isClassMapInDatabaseEnabled()) {
			// Queue the ancestors of every class in mMap to be written to the database.
			Iterator<PRClass> prClassIter = mMap.values().iterator();
			while (prClassIter.hasNext()) {
				PRClass prClass = prClassIter.next();
				mPendingAncestors.add(new ClassAncestors(prClass));
			}

		}

	}


	private void calculateEngineClassDefinitionMap() {
		Map<String, EngineClassDefinition.I> newClassDefMap = new HashMap<>();
		Iterator<Map.Entry<String, PRClass>> iter = mMap.entrySet().iterator();
		Map.Entry<String, PRClass> entry;
		while (iter.hasNext()) {
			entry = iter.next();
			newClassDefMap.put(entry.getKey(), entry.getValue().mDef);
		}
		// A fully built map is published through the volatile field, so readers see either the old
		// map or the complete new one.
		mEngineClassDefinitionMap = newClassDefMap;
	}




	/**
	 * @param aClassName
	 *            the class name
	 */
	private static String getFirstPossiblePatternParent(String aClassName) {
		// For example, "Data-Customer" gives "Data-", "Data-" gives "Data", and "Data" gives null.
		int lastDashPos = aClassName.lastIndexOf("-");
		if (lastDashPos == -1) {
			// there is no dash in the class name, so the parent must be null.
			return null;
		}

		// if the dash is at the very end of the classname, chop it off
		if (lastDashPos == aClassName.length() - 1) {
			return aClassName.substring(0, lastDashPos);
		}
		// otherwise, chop off after the dash
		return aClassName.substring(0, lastDashPos + 1);
	}


	protected void lookupTableName(PRClass aClass, @Nullable EngineDatabase aDB) throws DatabaseException {
		// Get the correct table definition. First, get the group class.
		String tenantIdQualifier = mIsMultiTenantEnv ? getTenantIdQualifier() : "";
		PRClass classGroupClass = aClass.mClassGroupClass;
		// A class that is not its own class group takes its table from the group. Otherwise it is
		// looked up directly.
		if (!classGroupClass.mDef.equals(aClass.mDef)) {
			lookupTableNameForClassGroup(aClass, classGroupClass, aDB);
		} else {
			// A null aDB is replaced by a fresh DatabaseImpl for the direct lookup.
			lookupTableNameDirectlyForClass(aClass, aDB, new DataStoreManager((aDB == null ? DatabaseImpl.newDatabaseImpl(null) : (DatabaseImpl) aDB)));
		}
	}


	@VisibleForTesting
	void lookupTableNameDirectlyForClass(PRClass aClass, EngineDatabase aDbInterface, DataStoreManager dataStoreManager)
			throws BadDatabaseDefinitionException, DatabaseException {
		// The lookup runs as a transaction action against the base database of the connection
		// manager.
		TransactionActionAdapter<Void> retryOperation = new TableLookupAction(aClass, (DatabaseImpl) aDbInterface);
		dataStoreManager.readInTransaction(TransactionAttribute.AUTO_OR_JOIN, retryOperation,
				new ResourceSet().add(((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName()), true);
	}


  class TableLookupAction extends TransactionActionAdapter<Void>
  {
    private final PRClass classToLookUp;
    private final DatabaseImpl dbInterface;
    private PALDuration otherIOElapsedTimer = null;
    /**
     * Class names (Strings) filled by before() and consumed by action(); their order must match
     * the order of the rows the reader returns.
     */
    private final LinkedList classesNeedingInfo = new LinkedList();
    /**
     * Holds the best storage known so far; before() seeds it, action() refines it.
     */
    private ClassStorageLocations bestDatabaseTable;

    /**
     * Create a new action that looks up the storage table for the given class.
     * 
     * @param aClass The class whose storage table is to be determined.
     * @param aDbInterface The database interface to use; must not be null.
     */
    TableLookupAction(PRClass aClass, DatabaseImpl aDbInterface)
    {
      super();
      assert aDbInterface != null;
      classToLookUp = aClass;
      dbInterface = aDbInterface;
    }

    private void returnConnectionUsedForLookupTable(DatabaseConnection aConnection, Transaction aTransaction, boolean aPrevCriticalSetting, EngineDatabase aDbInterface) throws DatabaseException
    {
      // Restore the caller's critical-connection setting before giving the connection back, so the
      // flag does not leak into later work on the transaction.
      aTransaction.setRequiresCriticalConnection(aPrevCriticalSetting);
      aDbInterface.getConnectionStore().returnConnection(aConnection, ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
    }

    /**
     * Walks the class list and the result rows in step, reading one row ahead. Each class takes
     * the most recently matched row's storage, so a class with no row of its own inherits the
     * storage of the nearest earlier class that had one. Returns that last storage for the caller
     * to keep.
     */
    private ClassStorageLocations updateClassesWithStorage(EngineDatabase aDbInterface, LinkedList aClassesNeedingInfo, ClassStorageLocations aBestDatabaseTable, DatabaseConnection aConnection, PageResultSetIterator aIter) 
    {
      /* Start an area to prevent interrupt; the thread is only taken from dbInterface if it isn't null, otherwise
       * aDbInterface.getThread() would throw an NPE.
       */
      int prevCriticalSettings = beginCriticalArea(aDbInterface != null ? aDbInterface.getThread() : null);
      try
      {
        String nextRecordClassName = null; // Holds the class name for the next record that should be read.
        ClassStorageLocations nextRecordTable = null; // Holds Data-Admin-DB-Table instance for the next record that should be read.
        if (aIter.hasNext())
        {
          ClipboardPage dbPage = aIter.next();
          ClipboardProperty nextClassNameProperty = dbPage.getIfPresent("pyClassName");
          // Assign the database record into the local fields
          nextRecordClassName = nextClassNameProperty == null ? "" : nextClassNameProperty.getStringValue();
          nextRecordTable = new ClassStorageLocations(dbPage, aConnection.getBelvaRexStateToken());
          if (oClassToTableLog.isDebugEnabled())
          {
            oClassToTableLog.debug(
              "\tRead Data-Admin-DB-Table instance from the database \"" + nextClassNameProperty.getStringValue() + "\" -> " + nextRecordTable);
          }
        }
        Iterator classNameIter = aClassesNeedingInfo.iterator();
        while (classNameIter.hasNext())
        {
          String className = (String) classNameIter.next();
          // Names match case-insensitively. At most one row is consumed per class, so rows and
          // classes must come in the same order.
          if (nextRecordClassName != null && nextRecordClassName.equalsIgnoreCase(className))
          {
            aBestDatabaseTable = nextRecordTable;
            if (aIter.hasNext())
            {
              // Reset the local data for the next record
              ClipboardPage dbPage = aIter.next();
              ClipboardProperty nextClassNameProperty = dbPage.getIfPresent("pyClassName");
              nextRecordClassName = nextClassNameProperty == null ? "" : nextClassNameProperty.getStringValue();

              nextRecordTable = new ClassStorageLocations(dbPage, aConnection.getStateToken());
              if (oClassToTableLog.isDebugEnabled())
              {
                oClassToTableLog.debug(
                  "\tRead Data-Admin-DB-Table instance from the database \"" + nextClassNameProperty.getStringValue() + "\" -> " + nextRecordTable);
              }
            }
            else
            {
              // Rows are exhausted; every remaining class keeps the last matched storage.
              nextRecordClassName = null;
              nextRecordTable = null;
              oClassToTableLog.debug("\tFinished reading Data-Admin-DB-Table instances");
            }
          }
          // Classes are looked up by upper-cased name. A class not found is skipped, but the walk
          // still advances past its row.
          PRClass classNeedingStorage = getPRClass(StringUtils.toUpperCase(null, className));
          if (classNeedingStorage != null)
          {
            classNeedingStorage.mTableMap = aBestDatabaseTable;
            if (oClassToTableLog.isDebugEnabled())
            {
              oClassToTableLog.debug("\tNoting that class \"" + classNeedingStorage.mDef + "\" is mapped to table " + aBestDatabaseTable);
            }
          }
        }
      }
      finally
      {
        endCriticalArea(aDbInterface != null ? aDbInterface.getThread() : null, prevCriticalSettings);
      }
      return aBestDatabaseTable;
    }

    /**
     * Start a timer for measuring the time taken to look up the pega rules schema or to look up the actual table name
     * for a given class.
     * 
     * @param aDbInterface The db interface from which we retrieve the PAL parent node
     * @return the started timer, or null if no PAL is available
     */
    private PALDuration getAndStartPalTimerForLookupTable(EngineDatabase aDbInterface)
    {
      PALDuration otherIOElapsedTimer = null;
      // Compute the total time taken to look up table names or to process queries
      if (aDbInterface != null && aDbInterface.getThread() != null)
      {
        IPAL pal = (IPAL) aDbInterface.getThread().getPAL();
        if (pal != null)
        {
          ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOCount())).increment();
          otherIOElapsedTimer = (PALDuration) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOElapsed());
          otherIOElapsedTimer.startRecursiveTiming();
        }
      }
      return otherIOElapsedTimer;
    }

    /**
     * Storage used when no ancestor has known storage, built from the connection manager's "other"
     * table settings.
     */
    private ClassStorageLocations storageForOther() throws DatabaseException
    {
      return new ClassStorageLocations(new DatabaseTableImpl(mConnectionManager.getOtherDBName(), mConnectionManager.getBaseReportDBName(), mConnectionManager.getOtherTableCatalog(), mConnectionManager.getOtherTableSchema(), mConnectionManager.getOtherTableName(), null));
    }

    private ClassStorageLocations findFirstPatternAncestorWithKnownStorage(PRClass aClass, LinkedList aClassesNeedingInfo)
    {
      DelimitedStrings classesNeedingInfoString = new DelimitedStrings();

      if (oClassToTableLog.isDebugEnabled())
      {
        oClassToTableLog.debug("Looking up table mapping information for class \"" + aClass.mDef + "\"");
      }

      // Collect the pattern ancestors whose storage is not yet known; returns the best storage known so far.
      ClassStorageLocations bestDatabaseTable = getPatternAncestorsNeedingTableName(aClass, aClassesNeedingInfo, classesNeedingInfoString);
      if (oClassToTableLog.isDebugEnabled())
      {
        oClassToTableLog.debug("\tWe need information for the following classes: " + classesNeedingInfoString);
      }
        return bestDatabaseTable;
    }

    @Override
    public Void action() throws DatabaseException, TransactionFailure
    {
      try
      {
        //use the transaction's connection to read the tables
        DatabaseTableReader reader = new DatabaseTableReader(mBaseTableInfo, mIsMultiTenantEnv, mConnectionManager);
        reader.addReplacements(mReplacements);
        DataStoreConnection connection = this.getTransaction().getPrimaryConnection(((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
        PageResultSetIterator iter = reader.getTablesForClasses(classesNeedingInfo, (DatabaseConnectionImpl) connection);
        try
        {
          bestDatabaseTable = updateClassesWithStorage(dbInterface, classesNeedingInfo, bestDatabaseTable,(DatabaseConnectionImpl) connection, iter);
        }
        finally
        {
          // The iterator is closed even if updating the classes fails.
          iter.close();
        }
      }
      catch(SQLException ex) {
        // SQL failures are rethrown as DatabaseException against the base database name, with
        // method code 30.
        DatabaseException dbEx  = ExceptionInformation.createExceptionDueToDBFailure(ex,30 /*iMethodYieldedSQLException*/,
            "Problem determining where a particular class is stored",((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName(),null,null);
       throw dbEx;
      }
      return null;
    }


    @Override
    public Optional<Void> before() throws DatabaseException
    {
      // Must run before action(): it builds the class list that action() queries.
      bestDatabaseTable = findFirstPatternAncestorWithKnownStorage(classToLookUp, classesNeedingInfo);
      if (bestDatabaseTable == null){
        // Fallback so every class ends up with storage even when no row matches.
        bestDatabaseTable = storageForOther();
      }
      // Started here and stopped in after(), so the measured time covers the query and the row
      // walk.
      otherIOElapsedTimer = getAndStartPalTimerForLookupTable(dbInterface);
      return Optional.absent();
    }

    @Override
    public void after()
    { 
      // Null when there was no thread or no PAL; nothing to stop then.
      if (otherIOElapsedTimer != null)
      {
        otherIOElapsedTimer.stopTiming();
      }
    }
  }


  /**
   * Sets the data storage table for the given class to the data storage table of the class's class group. If the storage table
   * information for that class group class is not yet known, this will populate it.
   * @param aClass The PRClass whose storage table is to be determined (this is a PRClass which is known to be stored in the same table as its class group)
   * @param aClassGroupClass The PRClass for the aClass's class group
   * @param aDbInterface The database context used for the lookup
   * @throws DatabaseException
   */
  private void lookupTableNameForClassGroup(PRClass aClass, PRClass aClassGroupClass, EngineDatabase aDbInterface) throws DatabaseException
  {
    // Only looks up the class group when its mapping is not cached yet; later calls reuse it.
    if (aClassGroupClass.mTableMap == null)
    {
      lookupTableName(aClassGroupClass, aDbInterface);
    }

    // The class shares the class group's storage object rather than a copy.
    aClass.mTableMap = aClassGroupClass.mTableMap;
    if (oClassToTableLog.isDebugEnabled())
    {
      oClassToTableLog.debug("Noting that class \"" + aClass.mDef + "\" is mapped to the same table as its class group \"" + aClassGroupClass.mDef.getName() + "\": " + aClass.mTableMap);
    }
  }


  /**
   * Generates the WHERE clause for accessing a class in an external table.
   *
   * @param aWhereClause the StringBuilder accumulating the WHERE clause.
   * @param aColumns the list of columns in the WHERE clause.
   * @param aCategorizer the ColumnCategorizer representing the external table.
   * @param aAlreadyFilteredOnTenantId
   * @throws ConfigurationException
   */
  public void computeWhereClauseForExternalTable(StringBuilder aWhereClause, List aColumns, ColumnCategorizer aCategorizer, boolean aAlreadyFilteredOnTenantId) throws ConfigurationException
  {
    DelimitedStrings whereConditions = new DelimitedStrings("and");
    // 1st column is tenant id in Multitenant
    List keyProperties = new ArrayList();
    
    // The tenant id goes first so its bound value comes before the keys.
    if(aCategorizer.getTableInfo().getColumn("pzTenantId") != null)
      keyProperties.add("pzTenantId"); 
    keyProperties.addAll(aCategorizer.getClassDef().getKeyPropertyList());
    //simple a list of keys
    for (Iterator keyIter = keyProperties.iterator(); keyIter.hasNext(); /*nothing*/)
    {
      String keyProperty = (String) keyIter.next();
      String targetColumn = null;
      //read the column mapping for the key property
      if (aCategorizer.getClassDef().specifiesColumnPropertyMapping())
        targetColumn = (String) aCategorizer.getClassDef().getColumnMap().get(keyProperty);
      // Without a column mapping, the key property name is used as the column name.
      if(targetColumn == null)
        targetColumn = keyProperty;
      Column keyColumn = aCategorizer.getTableInfo().getColumn(targetColumn);
      // Every key must be a column of the table, or no usable WHERE clause can be built.
      if (keyColumn == null)
        throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed", new String[] {aCategorizer.getClassDef().getName(), keyProperty}, 0, null, null);
      if (aColumns != null)
      {
        String columnName = keyColumn.getName();
        // The bound column is named after its mapped property when one exists, else after the
        // column itself.
        String mappedColumnName = aCategorizer.getColPropertyMap().get(columnName);
        aColumns.add(new Column(keyColumn.getCatalog(), keyColumn.getSchema(), keyColumn.getTable(), (mappedColumnName != null ? mappedColumnName : columnName), null, keyColumn.getPosition(), keyColumn.getType(), keyColumn.getDBTypeName(), keyColumn.isKey(), keyColumn.getDescr(), keyColumn.getLength(), keyColumn.getDecimalDigits(), keyColumn.isNullable()));
      }
      // When the from clause already filters on pzTenantId there is no need
      // to add this clause again
      // For other keys we need to append as well
      if (keyProperty.equals("pzTenantId") && aAlreadyFilteredOnTenantId)
        continue;
      
        whereConditions.add(StringUtils.concat(0, aCategorizer.decorateColumnName(keyColumn.getName()), " = ?"));
    }

    aWhereClause.append(" where ").append(whereConditions.toString());
  }

  
  /**
   * 
   * @param aFromClause
   * @param aCategorizer
   * @return true if already filtered on tenant, else false. 
   * @throws ConfigurationException
   */
  private boolean computeFromClauseForExternalTable(StringBuilder aFromClause, ColumnCategorizer aCategorizer) throws ConfigurationException 
  {
      boolean alreadyFilteredOnTenantId = false;
    
    if(!aCategorizer.hasTenantId())
    {
      aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());
    }
    else
    {

      PegaClassDefinition.MultitenantInstanceVisibility instanceVisibility = aCategorizer.getClassDef().getMultitenantInstanceVisibility(false);
      boolean tenantOverrideEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
      boolean uniqueEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY;
      // Only the override case needs the ranking subquery; other visibilities read the table
      // directly.
      if (!tenantOverrideEnabled)
      {
        aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());

      }
      else
        {
          // This one will get shared instances also -- generate the from clause for the override case.
          DelimitedStrings keyColumns = aCategorizer.getKeyColumns();
          // Ranks rows sharing the same key so that a tenant row ('1') sorts ahead of a 'shared'
          // row ('0'). Keeping myrank = 1 returns the tenant's own row if present, else the shared
          // one. The single "?" binds the tenant id.
          aFromClause.append("(select * from (select rank() OVER (PARTITION BY ");
          aFromClause.append(keyColumns);
          aFromClause.append(" order by case ");          
          aFromClause.append("pzTenantId");
          aFromClause.append(" WHEN 'shared' THEN '0' ELSE '1' END desc) myrank, t.* from ");
          aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());
          aFromClause.append(" t WHERE (");
          aFromClause.append("pzTenantId");
          aFromClause.append(" = ? or ");
          aFromClause.append("pzTenantId");
          aFromClause.append(" = 'shared')");                
          aFromClause.append(") t1 where myrank = 1) t2 ");
          // Tells the WHERE builder not to filter on tenant id again.
          alreadyFilteredOnTenantId = true;
        }
      
    }    
    return alreadyFilteredOnTenantId;
  }  


  /**
   * Returns the key property columns of the table that are exposed as properties of the given class.
   */
  private List<Column> getExposedKeyPropertyColumns(ClassDefinitionImpl aClass, ColumnCategorizer aGrouper, IPRThread thread)
  {
    // Returned in table column order, not key property order. Each column is renamed to its
    // property.
    List<Column> keyColumns = new ArrayList<>();
    List<String> keyProps = new ArrayList<>();
    for (Object property : aClass.getKeyPropertyList())
    {
      // Key properties and column names are compared case-insensitively.
      keyProps.add(((String) property).toLowerCase());
    }
    for (Column col : aGrouper.getTableInfo().getColumnList())
    {
      if (!keyProps.contains(col.getName().toLowerCase()))
      {
        continue;
      }
      String propertyName = aGrouper.getColPropertyMap().get(col.getName());
      if (propertyName != null && !propertyName.isEmpty())
      {
        boolean isPropExposed = false;
        // With no thread, exposure cannot be checked, so no column is returned.
        if (thread != null)
        {
          try
          {
            if (aClass.isPropertyExposed(propertyName, thread.getPublicAPI()))
            {
              keyColumns.add(new Column(col, propertyName, false));
            }
          }
          catch (DatabaseException e)
          {
            // the property is treated as not exposed
          }
        }
      }
    }
    return keyColumns;
  }


  private void addTenantIdColumn(ColumnCategorizer aGrouper, List<Column> keyColumns)
  {
    // The tenant id value comes from the categorizer and is bound under the column name
    // pzTenantId.
    keyColumns.add(new Column(aGrouper.getTenantId(), "pzTenantId"));
  }


  /**
   * @return true if an internal table has an exposed key property column of timestamp type.
   */
  public boolean hasRoundedOffKeys(ClassDefinitionImpl aClass, ColumnCategorizer aGrouper, IPRThread thread)
  {
    // Only internal tables are checked; external tables always give false.
    if (aGrouper.getTableInfo().isExternal())
    {
      return false;
    }
    List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
    for (Column col : keyProperties)
    {
      if (col.getType() == 93) // java.sql.Types.TIMESTAMP
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Builds the select, from and where clauses for opening an instance.
   *
   * @return the columns whose values are bound to the statement's parameters, or null if aGrouper is null
   */
  private List computeOpenStmt(StringBuilder aSelect, StringBuilder aFrom, StringBuilder aWhere, StringBuilder aWhereUsingKeys, ColumnCategorizer aGrouper, ClassDefinitionImpl aClass, IPRThread thread) throws DatabaseException
  {
    if (aGrouper == null)
    {
      return null;
    }
    computeOpenSelectStmt(aSelect, aGrouper);
    boolean alreadyFilteredOnTenantId = computeFromStmt(aFrom, aGrouper);
    List<Column> openColumns = new ArrayList<>();
    boolean isInternal = !aGrouper.getTableInfo().isExternal();
    boolean hasTenantID = aGrouper.getTableInfo().getColumn("pzTenantId") != null;
    if (isInternal)
    {
      // The override subquery's "?" precedes every WHERE placeholder, so its tenant column must be
      // first.
      if (alreadyFilteredOnTenantId && hasTenantID)
      {
        addTenantIdColumn(aGrouper, openColumns);
      }
      boolean hasRounded = hasRoundedOffKeys(aClass, aGrouper, thread);
      boolean supportsPzInsKey = aGrouper.getTableInfo().supportsPzInsKey();
      // The key-based WHERE is built only when a key is a timestamp or the table does not support
      // pzInsKey. aWhere always uses pzInsKey.
      if (hasRounded || !supportsPzInsKey)
      {
        List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
        if (!keyProperties.isEmpty())
        {
          aWhereUsingKeys.append(" where ");
          for (int i = 0; i < keyProperties.size(); i++)
          {
            if (i > 0)
            {
              aWhereUsingKeys.append(" and ");
            }
            String pName = keyProperties.get(i).getName();
            aWhereUsingKeys.append(aGrouper.decorateColumnName(pName) + " = ? ");
          }
          openColumns.addAll(keyProperties);
        }
      }
      aWhere.append(" where pzInsKey = ?");
      if (hasTenantID)
      {
        PegaClassDefinition.MultitenantInstanceVisibility instanceVisibility = aGrouper.getClassDef().getMultitenantInstanceVisibility(false);
        boolean tenantOverrideEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
        boolean uniqueEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY;
        // The override visibility is already filtered in the FROM subquery, so no tenant predicate
        // is added here.
        if (!tenantOverrideEnabled && !uniqueEnabled)
        {
          // Default visibility: the tenant's rows plus shared rows.
          aWhere.append(" and (pzTenantId = ? or pzTenantId = 'shared')");
          if (hasRounded)
          {
            aWhereUsingKeys.append(" and (pzTenantId = ? or pzTenantId = 'shared')");
            addTenantIdColumn(aGrouper, openColumns);
          }
        }
        else if (uniqueEnabled)
        {
          // TENANT_ONLY: only the tenant's own rows, never shared ones.
          aWhere.append(" and (pzTenantId = ?)");
          if (hasRounded)
          {
            aWhereUsingKeys.append(" and (pzTenantId = ?)");
            addTenantIdColumn(aGrouper, openColumns);
          }
        }
      }
    }
    else
    {
      computeWhereClauseForExternalTable(aWhere, openColumns, aGrouper, alreadyFilteredOnTenantId);
    }
    return openColumns;
  }


  private void computeOpenSelectStmt(StringBuilder aSelect, ColumnCategorizer aCategorizer) throws DatabaseException
  {
    boolean hasTenantID = aCategorizer.getTableInfo().getColumn("pzTenantId") != null;
    aSelect.append("select ");
    // The select list includes the tenant column only when the table has one.
    aSelect.append(new SelectColumnSet(aCategorizer.getTableInfo(), aCategorizer.getColPropertyMap(), hasTenantID).getSelectList());
  }


  /**
   * Appends the from clause for opening an instance.
   *
   * @return true if the from clause already filters on the tenant id, else false.
   */
  private boolean computeFromStmt(StringBuilder aFrom, ColumnCategorizer aCategorizer) throws DatabaseException
  {
    aFrom.append(" from ");
    boolean hasTenantID = aCategorizer.getTableInfo().getColumn("pzTenantId") != null;
    if (!aCategorizer.getTableInfo().isExternal())
    {
      if (hasTenantID)
      {
        boolean tenantOverrideEnabled = aCategorizer.getClassDef().getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
        if (hasTenantID && tenantOverrideEnabled)
        {
          // Prefer the tenant's own instance over the shared one with the same key.
          aFrom.append("(select * from (select rank() OVER (PARTITION BY pzInsKey ORDER BY CASE pzTenantId WHEN 'shared' THEN '0' ELSE '1' END desc) myrank, t.* from ");
          aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
          // The single "?" here binds the tenant id; returning true makes callers bind it first.
          aFrom.append(" t where (pzTenantId = ? or pzTenantId = 'shared')) t1 where myrank = 1) t2 ");
          return true;
        }
        aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
        return false;
      }
      aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
      return false;
    }
    return computeFromClauseForExternalTable(aFrom, aCategorizer);
  }


  /**
   * Builds a CQL delete keyed on every exposed key column.
   */
  private void computeCassandraDeleteStmt(StringBuilder aDelStmt, ColumnCategorizer aGrouper, ClassDefinitionImpl aClass, IPRThread thread) throws ConfigurationException
  {
    List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
    // With no exposed key column, for instance when thread is null, no statement is built and a
    // ConfigurationException is thrown.
    if (!keyProperties.isEmpty())
    {
      aDelStmt.append("delete from ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" where ");
      for (int i = 0; i < keyProperties.size(); i++)
      {
        if (i > 0)
        {
          aDelStmt.append(" and ");
        }
        String pName = keyProperties.get(i).getName();
        aDelStmt.append(aGrouper.decorateColumnName(pName)).append(" = ? ");
      }
      // Makes the delete conditional on the row existing.
      aDelStmt.append(" if exists");
      return;
    }
    throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed", new String[] {aGrouper.getClassDef().getName()}, 0, null, null);
  }


  private void computeRdbmsDeleteStmt(StringBuilder aQuery, ColumnCategorizer aCategorizer) throws ConfigurationException
  {
    // Internal tables are deleted by handle. Bind order is pzInsKey, then pzTenantId when the
    // table has one.
    if (!aCategorizer.getTableInfo().isExternal())
    {
      aQuery.append("delete from ").append(aCategorizer.getTable().getFullyQualifiedTableName())
                      .append(" where pzInsKey = ?");
      if (aCategorizer.getTableInfo().hasTenantId())
      {
        aQuery.append(" and pzTenantId = ?");
      }
    }
    else
    {
      // External tables have no pzInsKey guarantee, so the WHERE clause is built from the
      // categorizer's key columns.
      aQuery.append("delete from ").append(aCategorizer.getTable().getFullyQualifiedTableName()).append(" ");
      computeWhereClauseForExternalTable(aQuery, null, aCategorizer,false);
    }


  }


  private void computeInsertStmt(StringBuilder aInsertSQL, List aInsertColumns, ColumnCategorizer aGrouper) throws ConfigurationException
    {
    // Element 0 is the comma-separated column list and element 1 the matching bind markers, so the
    // two must stay aligned.
    DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarLists(aInsertColumns, false);
    aInsertSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName());
    aInsertSQL.append(" (").append(insertColsAndBindVars[0].toString()).append(")");
    aInsertSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");
  }


  private void computeInsertStmtForMT(StringBuilder aInsertSQL, List aInsertColumns, ColumnCategorizer aGrouper, boolean aFromShared) throws ConfigurationException
  {
    DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarLists(aInsertColumns, aFromShared);
    aInsertSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName());
    aInsertSQL.append(" (").append(insertColsAndBindVars[0].toString()).append(")");
    aInsertSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");
  }


  private void computeUpdateStmt(StringBuilder aUpdateSQL, List aUpdateColumns, ColumnCategorizer aGrouper, DatabaseTable aTable) throws ConfigurationException
    {

    aUpdateSQL.append("UPDATE ").append(aTable.getFullyQualifiedTableName());
    aUpdateSQL.append(" SET ").append(aGrouper.getSetClauses(aUpdateColumns));
    aUpdateSQL.append(" WHERE ").append(aGrouper.getWhereClause(aUpdateColumns,false).toString());

  }


  private void computeMergeStmt(StringBuilder aSQL, List aCols, ColumnCategorizer aGrouper, boolean supportsNativeMerge) throws ConfigurationException
  {

    DatabaseInformationImpl.DBType dbType = (DatabaseInformationImpl.DBType)aGrouper.getTableInfo().getDBType();

    if (dbType == DatabaseInformationImpl.DBType.ORACLE)
    {
      aSQL.append("MERGE INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t");
      // Oracle has no VALUES row constructor in USING, so the bind values are selected from dual
      // to form the one-row source "inputs".
      aSQL.append(" USING (SELECT ").append(aGrouper.getSelectAllVals(aCols).toString()).append(" FROM dual) inputs");

      aSQL.append(" ON (").append(aGrouper.getMergeMatchClauses("t", "inputs")).append(")");
      aSQL.append(" WHEN MATCHED THEN UPDATE SET ").append(aGrouper.getSetClausesForMerge(aCols));

      DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarListsForMerge(aCols);

      aSQL.append(" WHEN NOT MATCHED THEN INSERT (").append(insertColsAndBindVars[0].toString()).append(")");
      aSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");

    }
    else if (dbType == DatabaseInformationImpl.DBType.DB2ZOS || dbType == DatabaseInformationImpl.DBType.DB2UDB || dbType == DatabaseInformationImpl.DBType.MSSQL)
    {
      // Element 0 holds the column names and element 1 the bind markers. They name the columns of
      // the inline VALUES row so that the match clauses can refer to inputs.<column>.
      DelimitedStrings[] identityColsAndBindVarList = aGrouper.getAllInputsForMerge(aCols);
      aSQL.append("MERGE INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t");
      aSQL.append(" USING (VALUES (").append(identityColsAndBindVarList[1].toString()).append(")) AS inputs (").append(identityColsAndBindVarList[0].toString()).append(")");
      aSQL.append(" ON (").append(aGrouper.getMergeMatchClauses("t", "inputs")).append(")");
      aSQL.append(" WHEN MATCHED THEN UPDATE SET ").append(aGrouper.getSetClausesForMerge(aCols));

      DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarListsForMerge(aCols);

      aSQL.append(" WHEN NOT MATCHED THEN INSERT (").append(insertColsAndBindVars[0].toString()).append(")");
      aSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");

      // Statement terminator
      if(dbType == DatabaseInformationImpl.DBType.MSSQL)
      {
        // SQL Server requires a MERGE statement to end with a semicolon. The other engines in this
        // branch take it without one.
        aSQL.append(";");
      }
    }
    else if (dbType == DatabaseInformationImpl.DBType.POSTGRES)
    {
      // ON CONFLICT needs a unique or primary key on the conflict columns, so useNativeMerge falls
      // back to the CTE form when the keys do not line up.
      if(useNativeMerge(aGrouper, supportsNativeMerge))
      {
        aSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" (").append(aGrouper.getInsertColForUpsert()).append(")");
        aSQL.append(" VALUES (").append(aGrouper.getSelectAllValsForNativeMerge(aCols).toString()).append(")");
        aSQL.append(" ON CONFLICT (").append(aGrouper.getNativeMergeMatchClauses().toString()).append(") DO UPDATE SET ").append(aGrouper.getSetClausesForUpdateOnConflict());
      }
      else
      {
        // This branch emulates an upsert. The CTE updates matching rows with RETURNING, and the
        // INSERT runs only when the update returned no row, so each call writes exactly one of the
        // two statements.
        String tableAliasPrefix = "t.";
        aSQL.append("WITH source as (SELECT ").append(aGrouper.getSelectAllValsForUpsert(aCols).toString()).append("), upsert AS (");
        aSQL.append("UPDATE ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t SET ").append(aGrouper.getSetClausesForUpsert());
        aSQL.append(" FROM source WHERE ").append(aGrouper.getWhereClauseForUpsert(true, tableAliasPrefix).toString()).append(" RETURNING *) ");
        aSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" (").append(aGrouper.getInsertColForUpsert()).append(")");
        aSQL.append(" SELECT ").append(aGrouper.getAllInputsForUpsert()).append(" FROM source WHERE NOT EXISTS (SELECT null FROM upsert)");
      }
    }
    else
    {
      // Reached for any DB type other than Oracle, DB2 z/OS, DB2 UDB, MSSQL or Postgres. The
      // default merge decision only picks those, but an explicit True override does not check the
      // type.
      throw new IllegalStateException();
    }

  }


  // Native merge (ON CONFLICT) needs pzInsKey, if present, and the class keys to be real key columns
  private boolean useNativeMerge(ColumnCategorizer aGrouper, boolean supportsNativeMerge)
  {
    // A pzInsKey column that exists but is not a key column cannot serve as the ON CONFLICT
    // target. A table without pzInsKey passes this check.
    if(supportsNativeMerge)
    {
      Column column = aGrouper.getTableInfo().getColumn("pzInsKey");

      if ((column != null) && !column.isKey())
      {
        oLog.warn("pzInsKey column is exist in the table " + aGrouper.getTableInfo().getTableName() + ", it is not marked as primary key.");
        return false;
      }
    }

    // For external tables the class keys must map one-to-one onto the table's key columns.
    // Otherwise the ON CONFLICT target would not match a unique constraint.
    if (aGrouper.getTableInfo().isExternal() && !isClassKeysMatchWithTableKeys(aGrouper))
    {
      return false;
    }

    return supportsNativeMerge;
  }


  // Checks that the class key properties map exactly onto the table's key columns.
  boolean isClassKeysMatchWithTableKeys(ColumnCategorizer aGrouper) {
    // Example: two key properties against a table with three key columns fails on the count alone.
    // Equal counts still require every mapped column to exist and be a key.
    List<String> keyProperties = aGrouper.getKeyProperties();
    List<String> keyColumnsInTable = aGrouper.getTableInfo().getColumnList().stream().filter(Column::isKey).map(Column::getName).collect(Collectors.toList());

    if (keyColumnsInTable.size() != keyProperties.size()) {
      return false;
    }

    for(String propertyName : keyProperties) {
      String columnName = propertyName;
      // A property with no entry in the property-to-column map is looked up under its own name.
      String externalMappedColumn = (String) aGrouper.getClassDef().getPropertyToColumnMap().get(propertyName);
      if (externalMappedColumn!= null)
      {
        columnName = externalMappedColumn;
      }
      Column externalTableColumn = aGrouper.getTableInfo().getColumn(columnName);
      if (externalTableColumn != null && !externalTableColumn.isKey()) {
        oLog.warn("Column " + columnName + " for the property " + propertyName +" in table " + aGrouper.getTableInfo().getTableName() +" is not part of primary/unique key.");
        return false;
      }
      else if(externalTableColumn == null) {
        oLog.warn("Column " + columnName + " doesn't exist for the key property " + propertyName +" in table " + aGrouper.getTableInfo().getTableName());
        return false;
      }
    }
    return true;
  }


  protected ClassSQL lookupSQL(PRClass aClass, @Nullable DatabaseImpl aDB) throws ConfigurationException, DatabaseException
  {
    // The table map is resolved once per class and then reused by later lookups.
    if (aClass.mTableMap == null)
    {
      lookupTableName(aClass, aDB);
    }

    // With no database there is no thread, so the storage location is resolved without one.
    IPRThread thread = aDB == null ? null : aDB.getThread();
    DataStoreTable table = aClass.mTableMap.getStorageLocation(thread);

    // Only RDBMS tables are handled when aDB is null. Cassandra and Couchbase need it and
    // otherwise fall through to the exception.
    if (table instanceof DatabaseTableImpl)
    {
      return lookupSqlForRdbms(aClass, (DatabaseTableImpl)table, aDB, thread);
    }
    else if (table instanceof CassandraTable && aDB != null)
    {
      return lookupSqlForCassandra(aClass, (CassandraTable)table, aDB, thread);
    }
    else if (table instanceof CouchbaseTable && aDB != null)
    {
      return lookupQueryForNoSql(aClass, (CouchbaseTable) table, aDB);
    }
    else
    {
      // Programming error - unsupported storage type
      throw new IllegalStateException();
    }
  }


  private ClassSQL lookupSqlForCassandra(PRClass aClass, CassandraTable aTable, DatabaseImpl aDB, IPRThread aThread) throws DatabaseException
  {
    // The class name on the built SQL comes from the Data-Admin-DB-Table definition, not from
    // aClass.
    ClassDefinitionImpl classDef = (ClassDefinitionImpl) aDB.getClassDef("Data-Admin-DB-Table");
    CassandraClassSQLImpl.Builder queryBuilder = new CassandraClassSQLImpl.Builder();

    DataStoreTableKey tableKey = new DataStoreTableKey(aTable);

    CassandraTableInformation tableInfo =
            (CassandraTableInformation) TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, null);

    ColumnPropertyMap keyColumnMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      // The cached property map is stored under the null key. It is built on demand when absent.
      keyColumnMap = aClass.mColumnPropertyMap.get(null);
    }
    if (keyColumnMap == null)
    {
      keyColumnMap = lookupPropertyMap(aClass, aDB);
    }

    ColumnCategorizer colGrouper = new ColumnCategorizer(aClass.mDef, aTable, tableInfo, keyColumnMap);

    List<Column> insertColumnList = new LinkedList<>();
    StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
    computeInsertStmt(insertQuery, insertColumnList, colGrouper);
    String insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);
    queryBuilder.setInsertSql(insertInstanceStmt, insertColumnList);

    // Open
    StringBuilder openSelect = StringBuilderFactory.acquire(2048);
    StringBuilder openFrom = StringBuilderFactory.acquire(2048);
    StringBuilder openWhere = StringBuilderFactory.acquire(2048);
    StringBuilder openWhereUsingKeys = StringBuilderFactory.acquire(2048);

    List openColumns = computeOpenStmt(openSelect, openFrom, openWhere, openWhereUsingKeys,
                                      colGrouper, aClass.mDef, aThread);


    StringBuilder deleteStmt = StringBuilderFactory.acquire(4096 + 1);
    computeCassandraDeleteStmt(deleteStmt, colGrouper, aClass.mDef, aThread);
    String deleteInstanceStmt = StringBuilderFactory.exchangeForString(deleteStmt);
    queryBuilder.setDeleteSql(deleteInstanceStmt);

    queryBuilder.setClassName(classDef.getName())
      .setTable(aTable)
        .setHasTenantColumn(false)
        .setHasRoundedOffKeys(false)
        .setInsertFromSharedSql(null, null)
        .setInsertFromSharedSql(null, null)
    .setMergeSql(insertInstanceStmt, insertColumnList)
    .setExternal(tableInfo.isExternal())
    .setSupportsPzInsKey(tableInfo.supportsPzInsKey())
    .setOpenSql(StringBuilderFactory.exchangeForString(openSelect),
            StringBuilderFactory.exchangeForString(openFrom),
            StringBuilderFactory.exchangeForString(openWhere),
            StringBuilderFactory.exchangeForString(openWhereUsingKeys), openColumns)
    .setUpdateSql(null, null);

    // The result is cached on the class, so later callers reuse it until mSQL is cleared.
    aClass.mSQL = queryBuilder.build();
    return aClass.mSQL;
  }


  private ClassSQL lookupQueryForNoSql(PRClass aClass, CouchbaseTable aTable, DatabaseImpl aDB) throws DatabaseException
  {
    boolean shouldHaveTenantId = false;
    ClassDefinitionImpl classDef = (ClassDefinitionImpl) aDB.getClassDef("Data-Admin-DB-Table");
    // The tenant column is used only when the environment is multi-tenant, Data-Admin-DB-Table
    // belongs to the shared tenant, and the class is tenant-only.
    if (mIsMultiTenantEnv && "shared".equalsIgnoreCase(classDef.getTenantId()) &&
            PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY.equals(aClass.mDef.getMultitenantInstanceVisibility()))
    {
      shouldHaveTenantId = true;
    }

    // Couchbase needs no SQL text here. Every statement is null, and only the class name, table
    // and flags are set.
    CouchbaseClassSQLImpl.Builder queryBuilder = new CouchbaseClassSQLImpl.Builder();
    queryBuilder.setClassName(classDef.getName())
            .setDeleteSql(null)
            .setTable(aTable)
            .setHasTenantColumn(shouldHaveTenantId)
            .setHasRoundedOffKeys(false)
            .setInsertFromSharedSql(null, null)
            .setInsertSql(null, null)
            .setInsertFromSharedSql(null, null)
            .setMergeSql(null, null)
            .setSupportsPzInsKey(true)
            .setOpenSql(null, null, null, null, null)
            .setUpdateSql(null, null);

    aClass.mSQL = queryBuilder.build();
    return aClass.mSQL;
  }


  private ClassSQL lookupSqlForRdbms(PRClass aClass, DatabaseTableImpl aTable, DatabaseImpl aDB, IPRThread aThread) throws DatabaseException, ConfigurationException
  {
    ClassSQLImpl.Builder sqlBuilder = new ClassSQLImpl.Builder();

    sqlBuilder.setClassName(aClass.mDef.getName());

    // First, get the column-to-property map of the class
    ColumnPropertyMap columnPropertyMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      columnPropertyMap = aClass.mColumnPropertyMap.get(null);
    }
    if (columnPropertyMap == null)
    {
      columnPropertyMap = lookupPropertyMap(aClass, aDB);
    }

    DatabaseTableKey tableKey = new DatabaseTableKey(aTable);

    TableInformationImpl tableInfo =
            (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);

    sqlBuilder.setTable(aTable);

    sqlBuilder.setExternal(tableInfo.isExternal());
    sqlBuilder.setSupportsPzInsKey(tableInfo.supportsPzInsKey());
    // Whether the table has a tenant column is decided by the presence of pzTenantId alone, while
    // the insert and delete paths check hasTenantId().
    sqlBuilder.setHasTenantColumn(tableInfo.getColumn("pzTenantId") != null);

    ColumnCategorizer colGrouper = new ColumnCategorizer(aClass.mDef, aTable, tableInfo, columnPropertyMap);

    // The second flag is true only when a pzInsKey column exists and is typed NVARCHAR.
    sqlBuilder.setHandleSizeAndType(colGrouper.getHandleColSize(),
        tableInfo.getColumn("pzInsKey") != null &&
        tableInfo.getColumn("pzInsKey").getType() == Types.NVARCHAR);

    sqlBuilder.setHasRoundedOffKeys(hasRoundedOffKeys(aClass.mDef, colGrouper, aThread));

    // Open
    StringBuilder openSelect = StringBuilderFactory.acquire(2048);
    StringBuilder openFrom = StringBuilderFactory.acquire(2048);
    StringBuilder openWhere = StringBuilderFactory.acquire(2048);
    StringBuilder openWhereUsingKeys = StringBuilderFactory.acquire(2048);

    List openColumns = computeOpenStmt(openSelect, openFrom, openWhere, openWhereUsingKeys,
                                      colGrouper, aClass.mDef, aThread);
    sqlBuilder.setOpenSql(StringBuilderFactory.exchangeForString(openSelect),
                                StringBuilderFactory.exchangeForString(openFrom),
                                StringBuilderFactory.exchangeForString(openWhere),
                                StringBuilderFactory.exchangeForString(openWhereUsingKeys),
                                openColumns);

    StringBuilder deleteQuery = StringBuilderFactory.acquire(2048);
    computeRdbmsDeleteStmt(deleteQuery, colGrouper);
    String deleteSQL = StringBuilderFactory.exchangeForString(deleteQuery);
    sqlBuilder.setDeleteSql(deleteSQL);

    String insertInstanceStmt;
    String insertInstanceFromSharedStmt;
    List<Column> insertColumnList = new LinkedList<>();
    List<Column> insertFromSharedColumnList = new LinkedList<>();

    // Tenant tables get two inserts: one for the tenant's own rows and one built with aFromShared
    // set. Without a tenant column the from-shared statement stays null.
    if (tableInfo.hasTenantId())
    {
      StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmtForMT(insertQuery, insertColumnList, colGrouper, false);
      insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);

      StringBuilder insertFromSharedMTQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmtForMT(insertFromSharedMTQuery, insertFromSharedColumnList, colGrouper, true);
      insertInstanceFromSharedStmt = StringBuilderFactory.exchangeForString(insertFromSharedMTQuery);
    }
    else
    {
      StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmt(insertQuery, insertColumnList, colGrouper);
      insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);

      insertInstanceFromSharedStmt = null;
    }

    sqlBuilder.setInsertSql(insertInstanceStmt, insertColumnList);
    sqlBuilder.setInsertFromSharedSql(insertInstanceFromSharedStmt, insertFromSharedColumnList);

    StringBuilder updateQuery = StringBuilderFactory.acquire(4096 + 1);
    List<Column> updateColumnList = new LinkedList<>();
    computeUpdateStmt(updateQuery, updateColumnList, colGrouper, aTable);
    String updateInstanceStmt = StringBuilderFactory.exchangeForString(updateQuery);
    sqlBuilder.setUpdateSql(updateInstanceStmt, updateColumnList);

    SQLGenerator generator = SQLSelector.getSQLGenerator(DatabaseInformationMapImpl.getDBInfoMap().get(aTable.getDBName(), null, aDB));

    DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)DataProviderBridge.get().getDatabaseInformationMap().get(aTable.getDBName(), null, aDB);
    boolean jdbcDriverSupportsMerge;

    // Drivers reporting a JDBC major version below 4 are treated as not supporting MERGE.
    if (dbInfo.getMajorDriverJDBCVersion() < 4)
    {
      jdbcDriverSupportsMerge = false;
    }
    else
    {
      jdbcDriverSupportsMerge = true;
    }

    if (generator.useMerge() && !jdbcDriverSupportsMerge && !gAllowJDBC3)
    {
    }

    boolean usingMerge;

    // Any value other than Default overrides everything below. True forces MERGE even on a tenant
    // table or an unlisted DB type, and False disables it.
    DatabaseConfiguration.MergeValue mergeOverride = dbInfo.getDBConfig().getMerge();
    if (mergeOverride != DatabaseConfiguration.MergeValue.Default)
    {
      usingMerge = mergeOverride == DatabaseConfiguration.MergeValue.True;
    }
    else
    {
      // In the default case MERGE needs all of the following: generator support, support reported
      // by isMergeSupported, a grouper that allows it, one of the five listed DB types, and no
      // pzTenantId column.
      if (generator.useMerge() && isMergeSupported(dbInfo) && colGrouper.canUseMerge()
              && (tableInfo.getDBType() == DatabaseInformationImpl.DBType.DB2ZOS || tableInfo.getDBType() == DatabaseInformationImpl.DBType.DB2UDB
                || tableInfo.getDBType() == DatabaseInformationImpl.DBType.MSSQL || tableInfo.getDBType() == DatabaseInformationImpl.DBType.POSTGRES || tableInfo.getDBType() == DatabaseInformationImpl.DBType.ORACLE)
          && !tableInfo.hasTenantId())
      {
        usingMerge = true;
      }
      else
      {
        usingMerge = false;
      }
    }

    List<Column> mergeColList;
    String mergeStmt;

    if (usingMerge)
    {
      StringBuilder mergeQuery = StringBuilderFactory.acquire(4096 + 1);
      mergeColList = new ArrayList<>();
      computeMergeStmt(mergeQuery, mergeColList, colGrouper, generator.supportsNativeMerge());
      mergeStmt = StringBuilderFactory.exchangeForString(mergeQuery);
    }
    else
    {
      // Without MERGE both the statement and its column list are null, and the built ClassSQL
      // carries neither.
      mergeStmt = null;
      mergeColList = null;
    }

    sqlBuilder.setMergeSql(mergeStmt, mergeColList);

    final ClassSQL sql = sqlBuilder.build();
    aClass.mSQL = sql;
    return sql;
  }


    /**
     * This method fetches the cached column-property map if it is present; if not, a db query is used
     * to obtain the column/property mapping, and stores it in a new ColumnPropertyMap, which is cached along with the PRClass.
     *
     * @param aClass PRClass
     * @return ColumnPropertyMap
     * @throws DatabaseException If a Database problem occurs.
     */
    protected ColumnPropertyMap lookupPropertyMap(PRClass aClass, @Nullable EngineDatabase aDB) throws DatabaseException
    {
        // Wires the production collaborators. The package-private overload takes them as
        // parameters so tests can substitute them.
        return lookupPropertyMap(aClass, aDB, new DataStoreManager((DatabaseImpl) aDB), TableInformationMapImpl.getDBTableMap(), new DataStoreTableKeyConstructor());
    }

    
    /**
     * Lets tests replace how a DataStoreTableKey is built from a table.
     */
    class DataStoreTableKeyConstructor {
        
        DataStoreTableKey createDataStoreTableKey(EngineDatabaseTable table)  throws DatabaseException {
            return new DataStoreTableKey(table);
        }
    }


    /**
     * This method fetches the cached column-property map if it is present; if not, a db query is used
     * to obtain the column/property mapping, and stores it in a new ColumnPropertyMap, which is cached along with the PRClass.
     *
     * @param aClass PRClass
     * @return ColumnPropertyMap the column/property map
     * @throws DatabaseException If a Database problem occurs.
     */
    @VisibleForTesting
    ColumnPropertyMap lookupPropertyMap(PRClass aClass, final EngineDatabase aDB, DataStoreManager dataStoreManager, TableInformationMapImpl tableInformationMap, DataStoreTableKeyConstructor tableKeyConstructor) throws DatabaseException
    {
        // Precondition: aDB is non-null. This is checked only when assertions are enabled.
        assert aDB != null;
        
        final DatabaseTableImpl propertyDefTable = getPropertyTable(aDB);
        // The table map is filled lazily, so it must be present before the primary storage
        // location is read.
        if (aClass.getTableMap() == null) {
            lookupTableName(aClass, aDB);
        }
        DataStoreTable table = aClass.getTableMap().getPrimaryStorageLocation();         
        DataStoreTableKey tableKey = tableKeyConstructor.createDataStoreTableKey( table );

        DataStoreTableInformation tableInfo = tableInformationMap.getDataStoreTableInfo(tableKey, aDB, (DatabaseConnectionImpl) null);
        // The shortcuts apply only when the table information is a TableInformationImpl. Any other
        // kind always goes through the property query.
        if (tableInfo instanceof TableInformationImpl) {
            // Rule summary class: the map comes from table metadata via RuleSummaryUtils, with no
            // query against the property table.
            if ("Data-Rule-Summary".equals(aClass.mDef.getName())) {
                ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap
                    (aClass.mDef.getName(),
                     RuleSummaryUtils.getColumnPropertyMapForRuleSummary((TableInformationImpl) tableInfo));
                if (aClass.mColumnPropertyMap == null) {
                    aClass.mColumnPropertyMap = new HashMap(1);
                }

                // Cached under the null key. An existing map is reused and only that entry is
                // replaced, the same as in the other two branches.
                aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                return columnPropertyMap;
            } else if (isPropertyMappingTrivial(aClass, (TableInformationImpl) tableInfo)) {
                // Mixed-case identifiers, no explicit column/property mapping and no tenant
                // override of shared instances: no property map is needed.

                ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap(aClass.mDef.getName(), null); // assume trivial
                if (aClass.mColumnPropertyMap == null) {
                    aClass.mColumnPropertyMap = new HashMap(1);
                }

                aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                return columnPropertyMap;
            }
        }
        
        // Runs inside the data store transaction. before() builds the SQL and starts PAL timing,
        // action() reads property names and caches the result on aClass, and after() stops the
        // timer.
        class LookupPropertyAction extends TransactionActionAdapter<ColumnPropertyMap> {
        

        /** Duration counter for the timer monitor to measure Other IO used during this class's txn action. */
        private PALDuration otherIOElapsedTimer = null;
        private DataStoreTableInformation tableInfo=null;
        private DataStoreTableInformation propertyTableInfo = null;
        private final Set<String> ancestorAndClassGroupMemberList = new HashSet<String>();
        private DataStoreTable table;
        private String query;
        
        @Override
        public ColumnPropertyMap action() throws DatabaseException, TransactionFailure {
          
            DatabasePreparedStatement stmt = null;
            try
            {
                // Runs the query that before() built. action() relies on before() having filled
                // query, tableInfo and the class-name set first.
                stmt = getTransaction().getPrimaryConnection(propertyDefTable.getDBName()).prepareStatement(query,"Rule-Obj-Property", DatabasePreparedStatementImpl.sSQLSelect,propertyDefTable.getFullyQualifiedTableName());
                try
                {
                    stmt.setString(1, "Rule-Obj-Property");
                    int bindIdx = 2;

                    Iterator<String> classIterator = ancestorAndClassGroupMemberList.iterator();
                    while (classIterator.hasNext())
                    {
                        // Binds one value per IN placeholder, in the set's own iteration order.
                        // The set is not changed after before() built the query, so the bind count
                        // matches the placeholder count. For a class with two distinct ancestors,
                        // indexes 2 to 4 take the class names and, when multi-tenant, 5 and 6 take
                        // the tenant values.
                        stmt.setString(bindIdx++, classIterator.next());
                    }

                    if (mIsMultiTenantEnv)
                    {
                        // Both qualifiers are bound without their first character. The tenant
                        // clause then matches rows of the current tenant or shared rows.
                        stmt.setString(bindIdx++, mTenantIdSharedQualifier.substring(1));
                        stmt.setString(bindIdx++, getTenantIdQualifier().substring(1));
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug("Performing query to get property information for class " + aClass.mDef.getName() + ": " + query);

                    DatabaseResultSetAPI resultSet = stmt.executeQuery();
                    try
                    {
                        Map propertyMap = new HashMap();
                        Map classColumnMap = aClass.mDef.getColumnMap();
                        while (resultSet.next())
                        {
                            String propertyName = resultSet.getString(1);
                            // don't let the empty string (or null) be a property name:
                            if (propertyName == null || propertyName.length() == 0)
                            {
                                oLog.warn("Encountered a property record (defined on class "
                                          + aClass.mDef.getName()
                                          + ") with an empty name (pyPropertyName); it will be ignored");
                                continue;
                            }
                            String columnName = (String) classColumnMap.get(propertyName);
                            // Kept before defaulting: null means the property has no explicit
                            // column, and only such properties are searched for embedded mappings
                            // below.
                            String storedColumnName = columnName;
                            if (columnName == null)
                            {
                                columnName = propertyName;
                            }
                            // Format the column names the same way that they are at the table level.
                            columnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(columnName, tableInfo.getIdentifierCase());

                            // Explicitly mapped properties take precedence over properties mapped by name
                            if (!propertyMap.containsKey(columnName) || classColumnMap.containsKey(propertyName))
                                propertyMap.put(columnName, propertyName);
                            // Now look for embedded properties as well.
                            if (!classColumnMap.isEmpty() && storedColumnName == null)
                            {
                                // Here we can get advantage of user-defined columns, if the property is decomposed.
                                Set mappedProperties = classColumnMap.keySet();
                                Iterator mappedPropertiesItr = mappedProperties.iterator();
                                while (mappedPropertiesItr.hasNext())
                                {
                                    String mappedProperty = (String) mappedPropertiesItr.next();
                                    // Example: for property Address and a mapped key Address.City
                                    // with column C, column C is mapped to ".Address.City", which
                                    // is stored with a leading dot. This replaces any earlier
                                    // entry for that column.
                                    if (mappedProperty.length() > propertyName.length()+1 && mappedProperty.startsWith(propertyName) && mappedProperty.contains("."))
                                    {
                                        columnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase((String) classColumnMap.get(mappedProperty), tableInfo.getIdentifierCase());
                                        Column columnInTable;
                                        // For a column name containing "#", the table's own column
                                        // name is used when the table has that column, or has one
                                        // with "#" replaced by "_". Otherwise the formatted name
                                        // is kept.
                                        if(columnName.contains("#") && ((columnInTable = tableInfo.getColumn(columnName)) != null || (columnInTable = tableInfo.getColumn(StringUtils.replaceAll(columnName, "#", "_"))) != null || columnInTable != null ))
                                            columnName=columnInTable.getName();
                                        propertyMap.put(columnName, "." + mappedProperty);
                                        if (propMapLog.isDebugEnabled())
                                             propMapLog.debug("  .. embedded property mapping of property " + propertyName + " to column " + columnName);
                                    }
                                }
                            }
                        }
                        
                        // Map key properties that have a column in the table but no property record.
                        if (!tableInfo.hasStream())
                        {
                            List<String> keyPropList = aClass.mDef.getKeyPropertyList();
                            Iterator<String> keyPropListItr = keyPropList.iterator();
                            while (keyPropListItr.hasNext())
                            {
                                String key = keyPropListItr.next();
                                String explicitColumnName = (String)classColumnMap.get(key);
                                if (explicitColumnName != null)
                                    explicitColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(explicitColumnName, tableInfo.getIdentifierCase());
                                else
                                    explicitColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(key, tableInfo.getIdentifierCase());
                                // Only for tables without a stream. A key property with no
                                // property record but with a column in the table, found by
                                // explicit or by-name column in table case, is added with a
                                // warning. A key that already appears as a mapped property is left
                                // alone.
                                if (!propertyMap.containsValue(key) && tableInfo.getColumn(explicitColumnName) != null)
                                {
                                    propertyMap.put(explicitColumnName, key);
                                    oLog.warn("Class " + aClass.mName + " is defined with key " + key + " but no corresponding property for that key exists in the class.");
                                }
                            }
                        }

                        ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap(aClass.mDef.getName(), propertyMap);
                        if (aClass.mColumnPropertyMap == null)
                        {
                            aClass.mColumnPropertyMap = new HashMap(1);
                        }

                        aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                        return columnPropertyMap;
                    }
                    finally
                    {
                        // The nested finally blocks close the result set before the statement,
                        // also when reading throws.
                        resultSet.close();
                    }
                }
                finally
                {
                    stmt.close();
                }
            }
            catch (SQLException ex)
            {
                // stmt is still null when prepareStatement itself fails, so no SQL or inserts are
                // reported then.
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,
                                           0,
                                           "Database problem encountered when trying to map column names to property names",
                                           propertyDefTable.getDBName(),
                                           stmt == null ? null : stmt.getPreparedStatementSQL(),
                                           stmt == null ? null : stmt.getInserts());
                throw dbEx;
            }
        }

        @Override
        public void after() {

            // The timer is set only by startPal when the thread has a PAL. Otherwise there is
            // nothing to stop.
            if (otherIOElapsedTimer != null) {
                otherIOElapsedTimer.stopTiming();
            }
        }

        @Override
        public Optional<ColumnPropertyMap> before() throws DatabaseException, ConfigurationException {
            if (aClass.mTableMap == null) {
                lookupTableName(aClass, aDB);
            }
            // before() resolves table and tableInfo again through the static table map and a
            // directly built key. It does not use the tableInformationMap and tableKeyConstructor
            // given to the outer method, so substitutes passed there do not reach the query.
            table = aClass.mTableMap.getPrimaryStorageLocation();
            DataStoreTableKey tableKey = new DataStoreTableKey((table));
            startPal(aDB);
            this.tableInfo= TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, (DatabaseConnectionImpl) null);

            DataStoreTableKey propDefTableKey = new DataStoreTableKey(propertyDefTable);
            propertyTableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(propDefTableKey, aDB, (DatabaseConnectionImpl) null);
            
            //prepare the query
            for (Iterator ancestorIter = getNonLockingAncestorIter(aClass); ancestorIter.hasNext();)
            {
                String ancestorClassName = ((PRClass) ancestorIter.next()).mDef.getName();
                ancestorAndClassGroupMemberList.add(ancestorClassName);
            }
            // Add the classgroup members
            final Collection classGroupMembers = aClass.mClassGroupMembers;
            if (classGroupMembers != null)
            {
                for (final Object classGroupMember : classGroupMembers) {
                    PRClass classDef;
                    classDef = (PRClass) classGroupMember;
                    String classGroupMemberName = classDef.mDef.getName();
                    ancestorAndClassGroupMemberList.add(classGroupMemberName);
                }
            }

            StringBuilder queryBuilder = StringBuilderFactory.acquire(512);
            queryBuilder.append("select pyPropertyName ");
            queryBuilder.append(" from ");
            queryBuilder.append(propertyDefTable.getFullyQualifiedTableName());
            queryBuilder.append(" where pxObjClass = ? ");

            // The ancestor iterator always returns aClass first, so this set is never empty and
            // the IN list always has at least one placeholder.
            if (ancestorAndClassGroupMemberList.size() > 0)
            {
                queryBuilder.append(" AND pyClassName IN (");

                for (int i = 1; i <= ancestorAndClassGroupMemberList.size(); i++)
                {
                    queryBuilder.append(" ?");

                    if (i < ancestorAndClassGroupMemberList.size())
                        queryBuilder.append(", ");
                }

                queryBuilder.append(")");

                if (mIsMultiTenantEnv) //and (tenantid=value or tenantid=globalValue)
                    queryBuilder.append(" and (").append("pzTenantId").append(" = ? or ")
                            .append("pzTenantId").append(" = ?)");
            }
            
            query = StringBuilderFactory.exchangeForString(queryBuilder);
            
            return Optional.absent();
            
        }

        private void startPal(EngineDatabase aDB) {
            // Get the PAL for this thread, if there is one.
            if (aDB != null)
            { // We should always have an aDB, but you never know.
                IPRThread thread = aDB.getThread();
                if (thread != null)
                {
                    IPAL pal = (IPAL) thread.getPAL();
                    // Only collect statistics when the thread has a PAL.
                    if (pal != null)
                    { // Collect PAL stats.
                        // Count checking a database for info.
                        ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder()
                                                   .getOtherIOCount()))
                                .increment();
                        // Start the other IO timer.
                        otherIOElapsedTimer = (PALDuration) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder()
                                                                           .getOtherIOElapsed());
                        // Started here and stopped in after().
                        otherIOElapsedTimer.startRecursiveTiming();
                    }
                }
            }
        }
            
        }
        
        TransactionActionAdapter<ColumnPropertyMap> retryOperation= new LookupPropertyAction();
        IPRThread thread = aDB == null ? null :  aDB.getThread();
        
        // Reads in an auto-or-join transaction over the property table's database.
        return dataStoreManager.readInTransaction(TransactionAttribute.AUTO_OR_JOIN,
                                                           retryOperation,
                                                new ResourceSet().add(propertyDefTable.getDBName()),true
                                                );
    }



    /**
     * All three must hold for the map without entries: mixed-case identifiers, no explicit column
     * mapping, and no tenant override of shared instances.
     */
    private boolean isPropertyMappingTrivial(PRClass aClass, TableInformationImpl tableInfo) throws DatabaseException {
        return isTableIdentifierMixedCase(tableInfo)
           && !aClass.mDef.specifiesColumnPropertyMapping()
           && isClassMtVisibilityOverrideShared(aClass);
    }


    /**
     * @return true if multitenancy is off,
     *         or if instance visibility is not TENANT_CAN_OVERRIDE_SHARED;
     *         false otherwise.
     */
    private boolean isClassMtVisibilityOverrideShared(PRClass aClass)
    {
        return !mIsMultiTenantEnv
                || aClass.mDef.getMultitenantInstanceVisibility() != PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
    }


    /**
     * Returns true if the table's identifiers are mixed case.
     */
    private boolean isTableIdentifierMixedCase(TableInformationImpl tableInfo)
    {
        return tableInfo.getIdentifierCase() == IDatabaseInformation.IdentifierCase.MIXED;
    }


    private DatabaseTableImpl getPropertyTable(EngineDatabase aDB) throws DatabaseException
    {
        // Rule-Obj-Property is looked up by its upper-case name, the form used as a map key.
        PRClass propertyClass = getPRClass(StringUtils.toUpperCase(null,"Rule-Obj-Property"));
        if (propertyClass.mTableMap==null) {
            lookupTableName(propertyClass, aDB);
        }
        DatabaseTableImpl propertyDefTable = (DatabaseTableImpl)propertyClass.mTableMap.getPrimaryStorageLocation();
        // A second lookup is made when the table map exists but has no primary location. The
        // location is then read again.
        if (propertyDefTable == null) {
            lookupTableName(propertyClass, aDB);
            propertyDefTable = (DatabaseTableImpl)propertyClass.mTableMap.getPrimaryStorageLocation();
        }
        return propertyDefTable;
    }

    /**
     * Returns a new immutable Iterator over the given class and its ancestors, following pattern parents
     * (when the current directed class uses pattern inheritance) and directed parents. A class that has
     * already been returned is not returned again.
     *
     * @param aClass final PRClass
     * @return Iterator
     */
    protected Iterator getNonLockingAncestorIter(final PRClass aClass)
    {
        // Takes no lock itself. The element after the one returned is computed inside next(), so
        // hasNext() is only a null check. Example: A uses pattern inheritance, with pattern parent
        // B and directed parent C. The iterator returns A, then B, then C.
        return new Iterator()
        {
            private PRClass mCurrentDirectedClass = aClass;
            private boolean mDoesCurrentDirectedClassUsePatternInheritance;
            
            private PRClass mNextClass;
            private final HashsetOfString mClassesAlreadyReturnedSet = new HashsetOfString();

            {
                mDoesCurrentDirectedClassUsePatternInheritance = mCurrentDirectedClass.mDef.usesPatternInheritance();
                mNextClass = mCurrentDirectedClass;
            }
            
            public boolean hasNext()
            {
                return mNextClass != null;
            }

            public Object next()
            {
                if (mNextClass == null)
                    throw new NoSuchElementException();

                PRClass classToReturn = mNextClass;
                mClassesAlreadyReturnedSet.add(classToReturn.mDef.getName());
                do
                {
                    // try to return from PatternParent, if applicable:
                    if (mDoesCurrentDirectedClassUsePatternInheritance)
                    {
                        // The pattern chain is followed from the last class reached, as long as
                        // the current directed class uses pattern inheritance. When it ends, the
                        // walk falls back to the directed parent.
                        mNextClass = mNextClass.mPatternParent;
                        if (mNextClass != null)
                        {
                            if (mNextClass.mDef == null)
                            {
                                // A class without a definition stops the walk with
                                // IllegalStateException.
                                throw new IllegalStateException("Encountered class " + mNextClass.mName + " with a null definition");
                            }
                            continue;
                        }
                    }
                    // try to return from DirectedParent:
                    mNextClass = mCurrentDirectedClass.mDirectedParent;
                    if (mNextClass == null)
                        return classToReturn;
                    mCurrentDirectedClass = mNextClass;
                    mDoesCurrentDirectedClassUsePatternInheritance = mCurrentDirectedClass.mDef.usesPatternInheritance();
                    if (mNextClass.mDef == null)
                    {
                         throw new IllegalStateException("Encountered class " + mNextClass.mName + " with a null definition");
                    }
                } while (mClassesAlreadyReturnedSet.contains(mNextClass.mDef.getName()));
                return classToReturn;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns an immutable Iterator over the definitions of the descendants of the given class
     * that use pattern inheritance.
     *
     * @param aClassName String
     * @param aUCClassName String
     * @return Iterator
     * @throws BadClassDefinitionException if the class is not found
     */
    @Override
    public Iterator getPatternDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException
    {
        mLock.readLock().lock();
        try
        {
            // Look up the tenant-qualified class first, then the shared one.
            final PRClass prClass;
            // The tenant-qualified key is tried first, then the shared one. Keys are the
            // upper-case class name followed by the upper-case qualifier.
            if (mIsMultiTenantEnv)
            {
                String ucTenantIdQualifier = getTenantIdQualifier(true);
                PRClass prClassTemp = mMap.get(StringUtils.concat(0,aUCClassName,ucTenantIdQualifier));
                if (prClassTemp == null)
                   prClassTemp = mMap.get(StringUtils.concat(0,aUCClassName, mUCTenantIdSharedQualifier));
                prClass = prClassTemp;
            }
            else prClass = mMap.get(aUCClassName);
            if (prClass == null) {
                // The throw leaves the block between beginCriticalArea and endCriticalArea, and
                // the finally restores the saved state.
                final int toRestore = beginCriticalArea(null);
                try {
                    throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up descendants for " + aClassName);
                } finally {
                    endCriticalArea(null, toRestore);
                }
            }
            // The read lock is held only while resolving the class and building the walker. Each
            // hasNext and next takes it again on its own, so the lock is not held between calls.
            return new Iterator()
            {
                // This initializer runs while the outer read lock is still held.
                Iterator mIter = getNonLockingPatternDescendantIter(prClass);

                public boolean hasNext()
                {
                    mLock.readLock().lock();
                    try
                    {
                        return mIter.hasNext();
                    }
                    finally
                    {
                        mLock.readLock().unlock();
                    }
                }

                public Object next()
                {
                    mLock.readLock().lock();
                    try
                    {
                        // Returns the class definition, not the PRClass.
                        return ((PRClass) mIter.next()).mDef;
                    }
                    finally
                    {
                        mLock.readLock().unlock();
                    }
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
        finally
        {
            mLock.readLock().unlock();
        }
    }


    /**
     * Returns an immutable Iterator over the descendants of the given class that use pattern inheritance.
     * Descendants that do not use pattern inheritance are not returned, but their children are searched.
     *
     * @param aClass final PRClass
     * @return Iterator
     */
    protected Iterator getNonLockingPatternDescendantIter(final PRClass aClass)
    {
        return new Iterator()
        {
            private final Set/*<PRClass>*/ mPatternDescendants;
            private final Set/*<PRClass>*/ mEncounteredDescendants;
            {
                // Copied so that draining the work set never changes aClass.mPatternChildren.
                // aClass is marked as encountered, so it is never returned itself.
                mPatternDescendants = new HashSet/*<PRClass>*/(aClass.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) aClass.mPatternChildren);
                mEncounteredDescendants = new HashSet();
                mEncounteredDescendants.add(aClass);
            }

            public Object next()
            {
                while (!mPatternDescendants.isEmpty())
                {
                    // Takes an arbitrary element, so the visiting order follows HashSet iteration
                    // and is not defined.
                    Iterator patternDescendantIter = mPatternDescendants.iterator();
                    PRClass patternDescendant = (PRClass) patternDescendantIter.next();
                    patternDescendantIter.remove();
                    if (mEncounteredDescendants.contains(patternDescendant))
                        continue;
                    // Non-pattern descendants are dropped but their children are queued, so
                    // pattern classes below them are still found.
                    if (patternDescendant.mDef.usesPatternInheritance())
                    {
                        mEncounteredDescendants.add(patternDescendant);
                        mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                        return patternDescendant;
                    }
                    else
                    {
                        mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                        continue;
                    }
                }
                 throw new NoSuchElementException();
            }

            public boolean hasNext()
            {
              // hasNext also prunes the work set. Encountered and non-pattern entries are removed
              // and their children expanded, leaving a pattern descendant in place for next() to
              // take.
              while (!mPatternDescendants.isEmpty())
                {
                    Iterator patternDescendantIter = mPatternDescendants.iterator();
                    PRClass patternDescendant = (PRClass) patternDescendantIter.next();
                    if (mEncounteredDescendants.contains(patternDescendant))
                    {
                        mPatternDescendants.remove(patternDescendant);
                        continue;
                    }
                    if (patternDescendant == null)
                    {
                        oLog.infoForced("Encountered null patternDescendant");
                        throw new IllegalStateException("Encountered null patternDescendant");
                    }
                    if (patternDescendant.mDef == null)
                    {
                        oLog.infoForced("Encountered class " + patternDescendant.mName + " with a null definition");
                        throw new IllegalStateException("Encountered class " + patternDescendant.mName + " with a null definition");
                    }
                    if (patternDescendant.mDef.usesPatternInheritance())
                        return true;
                    mPatternDescendants.remove(patternDescendant);
                    mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                }

                return false;
            }

            public void remove()
            {
              throw new UnsupportedOperationException();
            }
        };
    }


  /**
   * Walks all descendants of aClass, returning each at most once and never aClass itself. Takes no
   * lock. The child sets of aClass are copied here, but those of deeper classes are read only as
   * the walk reaches them.
   */
  protected Iterator getNonLockingDescendantIter(final PRClass aClass)
  {
    return new Iterator()
    {
      private final Set mDirectDescendants;
      private final Set mPatternDescendants;
      private final Set mEncounteredDescendants = new HashSet();
      {
        // The walk works on copies, so it never changes the class's own child sets.
        mDirectDescendants = new HashSet((aClass.mDirectedChildren == null ? Collections.EMPTY_SET : aClass.mDirectedChildren));
        mPatternDescendants = new HashSet((aClass.mPatternChildren == null ? Collections.EMPTY_SET : aClass.mPatternChildren));
        // Seeding with aClass keeps it out of the results even if it is reachable again.
        mEncounteredDescendants.add(aClass);
      }


      @Override
      public Object next()
      {
        // Pattern descendants are drained before direct ones. A pattern descendant that does not
        // use pattern inheritance is not returned, but its pattern children are still queued, so
        // deeper classes that do use it can be reached.
        while(!mPatternDescendants.isEmpty())
        {
          Iterator patternDescendantIter = mPatternDescendants.iterator();
          PRClass patternDescendant = (PRClass) patternDescendantIter.next();
          patternDescendantIter.remove();

          if(mEncounteredDescendants.contains(patternDescendant))
          {
            continue;
          }
          if(patternDescendant.mDef.usesPatternInheritance())
          {
            mEncounteredDescendants.add(patternDescendant);
            // This class uses pattern inheritance, so any of its descendants
            // are valid descendants.
            mDirectDescendants.addAll((patternDescendant.mDirectedChildren == null ? Collections.EMPTY_SET : patternDescendant.mDirectedChildren));
            mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));

            return patternDescendant;
          }



          mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));

        }
        while(!mDirectDescendants.isEmpty())
        {
          Iterator directDescendantIter = mDirectDescendants.iterator();
          PRClass directDescendant = (PRClass) directDescendantIter.next();
          directDescendantIter.remove();

          if(!mEncounteredDescendants.contains(directDescendant))
          {
            // all direct descendants are valid descendants
            mDirectDescendants.addAll((directDescendant.mDirectedChildren == null ? Collections.EMPTY_SET : directDescendant.mDirectedChildren));

            mEncounteredDescendants.add(directDescendant);
            return directDescendant;
          }
        }

        throw new NoSuchElementException();
      }

      @Override
      public boolean hasNext()
      {
        // hasNext does the same skipping next would, dropping encountered entries and non-pattern
        // ones, so a following next starts at the entry found here. It queues no children for a
        // class it accepts; next does that.
        while(!mPatternDescendants.isEmpty())
        {
          Iterator patternDescendantIter = mPatternDescendants.iterator();
          PRClass patternDescendant = (PRClass) patternDescendantIter.next();
          if(mEncounteredDescendants.contains(patternDescendant))
          {
            mPatternDescendants.remove(patternDescendant);
            continue;
          }

          if(patternDescendant == null)
          {
            ClassMapImpl.oLog.infoForced("Encountered null patternDescendant");
            throw new IllegalStateException("Encountered null patternDescendant");
          }
          if(patternDescendant.mDef == null)
          {
            ClassMapImpl.oLog.infoForced("Encountered class " + patternDescendant.mName + " with a null definition");
            throw new IllegalStateException("Encountered class " + patternDescendant.mName + " with a null definition");
          }
          if(patternDescendant.mDef.usesPatternInheritance())
          {
            return true;
          }
          mPatternDescendants.remove(patternDescendant);
          mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));
        }
        while(!mDirectDescendants.isEmpty())
        {
          Iterator directDescendantIter = mDirectDescendants.iterator();
          PRClass directDescendant = (PRClass) directDescendantIter.next();
          if(!mEncounteredDescendants.contains(directDescendant))
          {
            return true;
          }
          mDirectDescendants.remove(directDescendant);
        }
        return false;
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

    };
  }

  
  /**
   * Returns the direct and pattern children of the given class that use pattern inheritance.
   */
  protected Iterator getNonLockingChildrenIter(final PRClass aClass)
  {
    return getNonLockingChildrenIter(aClass, false);
  }


  /**
   * Returns the direct and pattern children of the given class; unless aIncludeAll is true,
   * only those children that use pattern inheritance are returned.
   */
  protected Iterator getNonLockingChildrenIter(final PRClass aClass, final boolean aIncludeAll)
  {
    return new Iterator()
    {
      private final List mChildren = new ArrayList();


      {

        // The set removes duplicates when a class is both a directed and a pattern child.
        Set childrenSet = new HashSet();
        if(aClass.mDirectedChildren != null)
        {
          childrenSet.addAll(aClass.mDirectedChildren);
        }
        if(aClass.mPatternChildren != null)
        {
          childrenSet.addAll(aClass.mPatternChildren);
        }
        mChildren.addAll(childrenSet);

        Iterator iter = mChildren.iterator();
        // drop unusable children, and those without pattern inheritance unless all are wanted
        while(iter.hasNext())
        {
          PRClass child = (PRClass) iter.next();
          if(child == null)
          {
            oLog.warn("null child in iterator");
            iter.remove();
          }
          else if(child.mDef == null)
          {
            if(oLog.isWarnEnabled())
            {
              oLog.warn("null child.mDef in iterator, class =" + child.mName);
            }
            iter.remove();
          }
          else if(!aIncludeAll && !child.mDef.usesPatternInheritance())
          {
            iter.remove();
          }

        }


      }

      @Override
      public Object next()
      {
        if(!mChildren.isEmpty())
        {
          // Children come out in the order of the snapshot taken at construction.
          PRClass child = (PRClass) mChildren.remove(0);
          return child;
        }

        throw new NoSuchElementException();
      }

      @Override
      public boolean hasNext()
      {
        return !mChildren.isEmpty();
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

    };

  }


  //
  // Private Methods
  //

  private ClassStorageLocations getPatternAncestorsNeedingTableName(final PRClass aClass, final LinkedList aClassesNeedingInfo, final DelimitedStrings aClassesNeedingInfoString)
  {
    // Starts at aClass itself and follows pattern parents until one has a table map. Each class
    // passed over is pushed to the front of aClassesNeedingInfo, so the list runs from the highest
    // such ancestor down to aClass. Returns null when no class in the chain has a table map.
    PRClass ancestorClass = aClass;
    ClassStorageLocations bestStorage = null;
    do
    {
      if(ancestorClass.mTableMap != null)
      {
        // We found a table for this class
        bestStorage = ancestorClass.mTableMap;

        if(oClassToTableLog.isDebugEnabled())
        {
          oClassToTableLog.debug("\tBest known table so far comes from class " + ancestorClass.mDef.getName() + ": " + bestStorage);
        }
        return bestStorage;
      }
      aClassesNeedingInfo.addFirst(ancestorClass.mDef.getName());
      aClassesNeedingInfoString.addSingleQuoted(ancestorClass.mDef.getName());
      ancestorClass = ancestorClass.mPatternParent;
    }
    while(ancestorClass != null);

    if(oClassToTableLog.isDebugEnabled())
    {
      oClassToTableLog.debug("\tNo tables in ancestor chain so far; best known table is pr_other");
    }
    return bestStorage;
  }


  /**
   * Adds aClass to aClassTree only after adding its directed ancestors, recursively. Returns false
   * when aClass must be left out: a cycle, a failed ancestor, or a self-named or unknown class
   * group. aPendingClasses holds the classes on the current recursion path.
   */
  private boolean addClassToTree(final PRClass aClass, final Map aClassTree, final Map aClassesToAdd, final Map aPendingClasses)
  {
    //
    // Is this the ultimate base class?
    String ucUltimateBaseClass = StringUtils.toUpperCase(null, "@baseclass");
    
    // Tenant qualifier appended to keys in a multi-tenant environment
    String tenantIdQualifier = mIsMultiTenantEnv ? StringUtils.concat(0, ":", aClass.mTenantId) : "";
    // Example: tenant "t1" gives qualifier ":t1" and tree key "DATA-X:T1" for class Data-X. When
    // not multi-tenant the qualifier is empty, so keys are the plain uppercase name.
    String ucTenantIdQualifier = StringUtils.toUpperCase(null, tenantIdQualifier);

    if(aClass.mName.equals("@baseclass"))
    {
      aClassTree.put(StringUtils.toUpperCase(null, StringUtils.concat(0, aClass.mName, tenantIdQualifier)), aClass);
      return true;
    }

    String ucName = StringUtils.toUpperCase(null, aClass.mName);

    // Connect up class tree
    //
    // Identify the directed parent class
    //
    String ucSpecifiedDirectedParent = StringUtils.toUpperCase(null, aClass.mScratchPad.mSpecifiedDirectedParentName);

    // Passing tenant id to get the class associated with the correct tenant
    aClass.mDirectedParent = (PRClass) removeFromMapUC(aClassesToAdd, ucSpecifiedDirectedParent, aClass.mTenantId);
    // A parent found in aClassesToAdd has just been removed from it, so the recursion below adds
    // it exactly once. Otherwise the tree is searched, then the recursion path.
    if(aClass.mDirectedParent == null)
    {
      // Passing tenant id to get the class associated with the correct tenant
      aClass.mDirectedParent = getPRClass(aClassTree, ucSpecifiedDirectedParent, aClass.mTenantId);
      if(aClass.mDirectedParent == null)
      {
        // The directed parent is not yet in the tree; make sure the class is not a cycle
        // Passing tenant id to get the class associated with the correct tenant
        aClass.mDirectedParent = getPRClass(aPendingClasses, ucSpecifiedDirectedParent, aClass.mTenantId);
        // A parent on the current recursion path means the directed-parent chain loops back on
        // itself.
        if(aClass.mDirectedParent != null)
        {
          // Return false indicating the class will be ignored
          oLog.warn("A cycle has been found involving classes " + aClass.mName + " and " + aClass.mScratchPad.mSpecifiedDirectedParentName + "--class " + aClass.mName
              + " will be ignored!");
          return false;
        }

        // The directed parent is not a valid class, so the class does not have a directed parent
        if(oLog.isDebugEnabled() || oLog.isWarnEnabled())
        {
          String msg = StringUtils.concat(0, "Class ", aClass.mName, " has a bad directed parent class specified: \"", aClass.mScratchPad.mSpecifiedDirectedParentName,
              "\"; assuming its directed parent class is the ultimate base class");

          // Don't warn on History classes
          if(aClass.mName.startsWith("History-"))
          {
            // History- classes with a bad parent are logged at debug level only.
            oLog.debug(msg);
          }
          else
          {
            oLog.warn(msg);
          }
        }

        // The ultimate base class is looked up under the shared tenant qualifier
        aClass.mDirectedParent = (PRClass) aClassTree.get(StringUtils.concat(0,ucUltimateBaseClass,mUCTenantIdSharedQualifier));
      }
    }
    else
    {

      
      
      // Marks aClass as in progress, so that a parent chain leading back to it is reported as a
      // cycle. The mark is removed once the recursion returns.
      aPendingClasses.put(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClass);
      // Now ensure that the ancestors of the directed parent class get put into the tree down through aClass.mDirectedParent
      boolean addedParent = addClassToTree(aClass.mDirectedParent, aClassTree, aClassesToAdd, aPendingClasses);
      aPendingClasses.remove(StringUtils.concat(0,ucName,ucTenantIdQualifier));

      if(!addedParent)
      {
        oLog.warn("There was a problem adding an ancestor of " + aClass.mName + "--this class will be ignored!");
        return false;
      }

    }


    // mDirectedParent must be set here. If the fallback lookup above misses because @baseclass is
    // not yet in the tree under the shared qualifier, this check throws. Example: for Rule-Obj-
    // with parent Rule-, whose parent is @baseclass, mBaseClass becomes Rule-, while Rule- itself
    // gets null.
    if(aClass.mDirectedParent.mName.equals("@baseclass"))
    {
      aClass.mBaseClass = null;
    }
    else if(aClass.mDirectedParent.mDirectedParent.mName.equals("@baseclass"))
    {
      // this must be one of the base classes like Rule- or Embed-
      aClass.mBaseClass = aClass.mDirectedParent;
    }
    else
    {
      aClass.mBaseClass = aClass.mDirectedParent.mBaseClass;
    }


    // Tenant qualifier is appended to the classgroup name
    StringMap classGroupPage = mClassGroupMap.get(StringUtils.concat(0,aClass.mScratchPad.mClassGroupName,tenantIdQualifier));
    // Entered for every nonzero membership except membership 1 on a concrete class with no
    // classgroup page. That case falls to the else branch and uses the class's own definition.
    if(aClass.mScratchPad.mClassGroupMembership != 0 && (aClass.mScratchPad.mClassGroupMembership != 1 || !aClass.mScratchPad.mIsConcrete || classGroupPage != null))
    {
      //
      // Classes that specify a class group which has no entry in the classgroup table
      // take their key and lock information from the class group's class definition
      //

      if(aClass.mScratchPad.mClassGroupMembership == 2 && classGroupPage == null)
      {
        // Membership 2 with no classgroup page takes its key and lock lists from the group class's
        // own definition page. A class naming itself as that group would be its own source, so it
        // is dropped.
        oLog.warn("The class " + aClass.mName + " specifies class group " + aClass.mScratchPad.mClassGroupName
            + ", but there is no Data-Admin-DB-ClassGroup defined. Getting key and lock information from the Rule-Obj-Class definition for " + aClass.mScratchPad.mClassGroupName);

        // Make sure we don't get ourselves into an infinite loop
        if(aClass.mName.equals(aClass.mScratchPad.mClassGroupName))
        {
          // Warn that we are going to ignore this class
          oLog.warnForced("Class " + aClass.mName
              + " is specified to be the member of a class group, but the specified class group name is the name of the class; this class will be ignored");
          // Return false indicating that it was a problem
          return false;
        }


        String ucClassGroupName = StringUtils.toUpperCase(null, aClass.mScratchPad.mClassGroupName);
        // Lookup order is classes still to add, then the tree, then classes on the recursion path.
        // The tenant id picks the matching tenant's class.
        aClass.mClassGroupClass = getPRClass(aClassesToAdd, ucClassGroupName, aClass.mTenantId);
        if(aClass.mClassGroupClass == null)
        {
          aClass.mClassGroupClass = getPRClass(aClassTree, ucClassGroupName, aClass.mTenantId);
          if(aClass.mClassGroupClass == null)
          {
            // Not in the tree; it may be a pending class
           
            aClass.mClassGroupClass = getPRClass(aPendingClasses, ucClassGroupName, aClass.mTenantId);
            if(aClass.mClassGroupClass == null)
            {
              oLog.warn("Class " + aClass.mName + " has a class group that is not a class: " + aClass.mScratchPad.mClassGroupName + "; it will be ignored.");
              return false;
            }
          }
        }

        fillInKeyAndLockInfo(aClass, aClass.mClassGroupClass.mScratchPad.mStartupDefPage);
      }
      else
      {
        fillInKeyAndLockInfo(aClass, classGroupPage);


        // Make sure we can find our class group
        if(aClass.mName.equals(aClass.mScratchPad.mClassGroupName))
        {
          aClass.mClassGroupClass = aClass;
        }
        else
        {

          String ucClassGroupName = StringUtils.toUpperCase(null, aClass.mScratchPad.mClassGroupName);
          aClass.mClassGroupClass = getPRClass(aClassesToAdd, ucClassGroupName, aClass.mTenantId);

          if(aClass.mClassGroupClass == null)
          {
            aClass.mClassGroupClass = getPRClass(aClassTree, ucClassGroupName, aClass.mTenantId);
            if(aClass.mClassGroupClass == null)
            {
              // Not in the tree; it may be a pending class
             
              aClass.mClassGroupClass = getPRClass(aPendingClasses, ucClassGroupName, aClass.mTenantId);
              if(aClass.mClassGroupClass == null)
              {
                oLog.warn("Class " + aClass.mName + " has a class group that is not a class: " + aClass.mScratchPad.mClassGroupName + "; it will be ignored.");
                return false;
              }
            }
          }
        }
      }
    }
    else
    {

      //
      // Class without a usable class group

      if(aClass.mScratchPad.mClassGroupMembership != 0)
      {
        oLog.warn("The class " + aClass.mName + " has an invalid classgroup specified; defaulting to its class definition");
      }
      // Without a usable group, the class is its own class group and uses its own definition.
      fillInKeyAndLockInfo(aClass, aClass.mScratchPad.mStartupDefPage);
      aClass.mClassGroupClass = aClass;
    }


    // Only membership 1 or 2 registers aClass as a member of its group class.
    if(aClass.mScratchPad.mClassGroupMembership == 1 || aClass.mScratchPad.mClassGroupMembership == 2)
    {
      if(aClass.mClassGroupClass != null)
      {
        if(aClass.mClassGroupClass.mClassGroupMembers == null)
        {
          aClass.mClassGroupClass.mClassGroupMembers = new HashSet<PRClass>();
        }
        aClass.mClassGroupClass.mClassGroupMembers.add(aClass);
      }else if(oLog.isDebugEnabled()) {
        oLog.debug("Class group not set for " + ucName,new Throwable());
      }
      
    }

    // && binds tighter than ||, so this reads as (base class is Rule-) or (this class is Rule-).
    // Only those classes read pyRuleResolution.
    if(aClass.mBaseClass != null && aClass.mBaseClass.mName.equals("Rule-") || aClass.mName.equals("Rule-"))
    {
      String value = aClass.mScratchPad.mStartupDefPage.getString("pyRuleResolution");
      aClass.mScratchPad.mUsesRuleResolution = value.equals("true");
    }

    boolean goodBaseClass = true;
    if(aClass.mBaseClass == null)
    {
      if(aClass.mName.equals("Embed-") || aClass.mName.equals("Code-"))
      {
        goodBaseClass = false;
      }
    }
    else if(aClass.mBaseClass.mName.equals("Embed-") || aClass.mBaseClass.mName.equals("Code-"))
    {
      goodBaseClass = false;
    }
    // Instances may be written only when the base class is neither Embed- nor Code-, at least one
    // key property exists, and the class is concrete.
    aClass.mScratchPad.mMayWriteInstances = (goodBaseClass && aClass.mScratchPad.mKeyPropertyList.size() > 0 && aClass.mScratchPad.mIsConcrete);

    if(aClass.mDirectedParent != null)
    {
      if(aClass.mDirectedParent.mDirectedChildren == null)
      {
        aClass.mDirectedParent.mDirectedChildren = new HashSet<PRClass>(1);
      }
      aClass.mDirectedParent.mDirectedChildren.add(aClass);
    }

    // Identify the pattern parent class, if any
    aClass.mPatternParent = findPatternParentInSetupLists(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClassTree, aClassesToAdd, aPendingClasses);
  
    if(aClass.mPatternParent != null)
    {
      if(aClass.mPatternParent.mPatternChildren == null)
      {
        aClass.mPatternParent.mPatternChildren = new HashSet<>();
      }
      aClass.mPatternParent.mPatternChildren.add(aClass);
    }

    aClass.mScratchPad.mJavaGenerators = (Map) aClass.mScratchPad.mStartupDefPage.get("pyJavaGenerator");

    boolean isExcludedFromFTIndex = aClass.mScratchPad.mStartupDefPage.getString("pyExcludeFromFTIndex").equals("true");
    aClass.mScratchPad.mIsExcludedFromFTIndex = isExcludedFromFTIndex;

    // put the PRClass into the "Object Tree"
    aClassTree.put(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClass);
    // aClass is put into the tree last, so every directed ancestor is already there when it
    // appears.
    return true;
  }



  /**
   * Throws PRRuntimeException when either argument is null. Only the value "true" in
   * pyAllowLocking enables locking; any other value, including null, leaves it off.
   */
  private void fillInKeyAndLockInfo(final PRClass aClass, final StringMap aDef)
  {

    if(aClass == null)
    {
      throw new PRRuntimeException("aClass is null");
    }
    if(aDef == null)
    {
      throw new PRRuntimeException("aDef is null for aClass " + aClass);
    }
    aClass.mScratchPad.mKeyPropertyList = (List) aDef.get("pyKeyDefList");
    aClass.mScratchPad.mLockPropertyList = (List) aDef.get("pyLockDefList");

    String value = aDef.getString("pyAllowLocking");
    aClass.mScratchPad.mAllowsLocking = "true".equals(value);



  }

  private static PRClass findPatternParentInSetupLists(String aClassName, final Map aClassTree, final Map aClassesToAdd, final Map aPendingClasses)
  {
	String tenantIdQualifier = "";
	if(mIsMultiTenantEnv) {
	  // In a multi-tenant environment the name must carry a ":" tenant suffix, as built by
	  // addClassToTree; without one, classNameParts[1] throws.
	  String[] classNameParts = aClassName.split(":");
	  aClassName = classNameParts[0];
	  tenantIdQualifier = StringUtils.concat(0, ":", classNameParts[1].trim());
	}
    // Tries successive candidate names, each derived from the previous one, and returns the first
    // match. Returns null once no candidate is left.
    for(aClassName = getFirstPossiblePatternParent(aClassName); aClassName != null; aClassName = getFirstPossiblePatternParent(aClassName))
    {
      PRClass patternParent = null;
      String classNameKey;
      String classNameKeyMultiShared;
      // In each map the tenant-specific key is tried before the shared key.
      if(mIsMultiTenantEnv) {
    	classNameKey = StringUtils.concat(1, aClassName, tenantIdQualifier);
    	classNameKeyMultiShared = StringUtils.concat(1, aClassName, mTenantIdSharedQualifier);
      }else {
    	classNameKey = StringUtils.toUpperCase(null, aClassName);  
    	classNameKeyMultiShared = "";
      }
      if(aClassTree != null)
      {
        // see if we have it!
        patternParent = (PRClass) aClassTree.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aClassTree.get(classNameKeyMultiShared);
        }
      }
      if(patternParent == null && aClassesToAdd != null)
      {
        // see if it is in the new classes to be added
        patternParent = (PRClass) aClassesToAdd.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aClassesToAdd.get(classNameKeyMultiShared);
        }
      }
      if(patternParent == null && aPendingClasses != null)
      {
        // see if it is in the pending classes to be added
        patternParent = (PRClass) aPendingClasses.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aPendingClasses.get(classNameKeyMultiShared);
        }
      }

      // A match that is a membership-2 class naming itself as its own class group is passed over,
      // and the search moves on to the next candidate.
      if(patternParent != null
          && (patternParent.mScratchPad == null || patternParent.mScratchPad.mClassGroupMembership != 2 || !patternParent.mName.equals(patternParent.mScratchPad.mClassGroupName)))
      {
        return patternParent;
      }

    }
    return null;
  }

  
  /**
   * True when aPossibleAncestorName is a strictly shorter prefix that either ends in '-' or is
   * followed by '-' in aClassName. Examples: "Data-" and "Data" are ancestors of "Data-Admin", but
   * "Dat" is not. A name is never its own ancestor. The match is case-sensitive.
   */
  private static boolean isPatternAncestor(String aPossibleAncestorName, final String aClassName)
  {
    if(aClassName.startsWith(aPossibleAncestorName))
    {
      if(aPossibleAncestorName.length() >= aClassName.length())
      {
        return false;
      }
      else if(aPossibleAncestorName.charAt(aPossibleAncestorName.length() - 1) == '-')
      {
        return true;
      }
      else
      {
        return aClassName.charAt(aPossibleAncestorName.length()) == '-';
      }
    }
    return false;
  }

  
  
  @Override
  public Set getClassNames()
  {
    // Lazily built cache, read once from the volatile field. Two threads may both build it, and
    // the last store wins. The returned set is unmodifiable and keeps the original case of
    // pyClassName.
    Set unmodifiableNormalCaseNames = mClassDefNormalCaseNames;
    if(unmodifiableNormalCaseNames == null)
    {
      HashSet nameSet = new HashSet();

      mLock.readLock().lock();
      try
      {
	        for(Iterator definitions = mClassDefMap.values().iterator(); definitions.hasNext();)
	        {
	          nameSet.add(((ComplexStringMap) definitions.next()).get("pyClassName"));
	        }

        unmodifiableNormalCaseNames = Collections.unmodifiableSet(nameSet);
        mClassDefNormalCaseNames = unmodifiableNormalCaseNames;
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }

    return unmodifiableNormalCaseNames;
  }

  
  @Override
  public void accept(ClassDefinitionVisitor aVisitor)
  {
    // Reads the volatile field once, so the whole visit covers one map even if the field is
    // reassigned meanwhile. No lock is taken.
    Map<String,EngineClassDefinition.I> defs = mEngineClassDefinitionMap;
    Iterator<EngineClassDefinition.I> iterator = defs.values().iterator();
    
    while(iterator.hasNext())
    {
      EngineClassDefinition.I def = iterator.next();
      aVisitor.visit(def);
    }    
  }


  // Key describing the ancestor list of a leaf class
  class ClassAncestorsDigest
  {

    String mUCLeafClassName;
    String mHashKey;
    int mSize;
    String mTenantId;

    ClassAncestorsDigest(String aUCLeafClassName, String aHashKey, int aSize, String aTenantId)
    {
      mUCLeafClassName = aUCLeafClassName;
      mHashKey = aHashKey;
      mSize = aSize;
      // The tenant is blank outside a multi-tenant environment, so there it never separates two
      // digests.
      mTenantId = mIsMultiTenantEnv ? aTenantId : "";
    }

    public ClassAncestorsDigest()
    {
    }

    String getUCLeafClassName()
    {
      return mUCLeafClassName;
    }
    
    String getHashKey()
    {
      return mHashKey;
    }
    
    int getSize()
    {
      return mSize;
    }
    
    @Override
    public String toString() {
        return String.format("%s:%s (%s:%d)",mUCLeafClassName,mTenantId,mHashKey,mSize);
    }
    @Override
    public int hashCode() { return mHashKey.hashCode(); }
    @Override
    public boolean equals(Object obj) {
        ClassAncestorsDigest o = (ClassAncestorsDigest)obj;
        return this.mSize==o.mSize && this.mHashKey.equals(o.mHashKey) && StringUtils.compareStringsHandleNulls(mTenantId,o.mTenantId);
    }

    

  }



    class ClassAncestors extends ClassAncestorsDigest {
        /**
         * Each instance draws its own random value when it is created.
         */
        final int mRandom = mRandomGen.nextInt();

        private final List<ClassDefinition> mAncestors;

        ClassAncestors(PRClass aRootClass) {
            super();

            List<ClassDefinition> ancList = new ArrayList<>(1);
            for (Iterator it = getNonLockingAncestorIter(aRootClass); it.hasNext();) {
                PRClass anc = (PRClass)it.next();
                ancList.add(anc.mDef);
            }
            // The key is a digest of the whole chain of definitions, uppercased, so it ignores
            // case. Two classes share a key only when their ancestor lists print the same.
            mHashKey = PREngineProvider.getExec().getPRCryptoUtils().digestString(ancList.toString().toUpperCase());

            // The list starts with the root class's own definition, as the ancestor iterator
            // yields the class first; the hypothetical-class method below skips that first
            // element.
            mAncestors = Collections.unmodifiableList(ancList);
            mUCLeafClassName = aRootClass.mDef.getUCName();
            if (mIsMultiTenantEnv) {
                mTenantId = aRootClass.mTenantId;
            }
            else {
                mTenantId = "";
            }
            mSize = mAncestors.size();
        }

        ClassAncestors(String aDeletedClassName) {
            super();

            if (mIsMultiTenantEnv) {
                // In a multi-tenant environment the name must look like "Class:tenant", with the
                // tenant ID after the first colon. Without a colon, indexOf gives -1 and
                // substring(0, -1) throws StringIndexOutOfBoundsException.
                mTenantId = aDeletedClassName.substring( aDeletedClassName.indexOf(":") + 1);
                aDeletedClassName = aDeletedClassName.substring(0, aDeletedClassName.indexOf(":"));
            }
            else {
                mTenantId = "";
            }

            mUCLeafClassName = StringUtils.toUpperCase(null, aDeletedClassName);

            mAncestors = Collections.EMPTY_LIST;
            // A deleted class has no ancestors, so its key is the uppercased name itself rather
            // than a digest.
            mHashKey = mUCLeafClassName;
            mSize = 0;
        }

        List<ClassDefinition> getAncestors() {
            return mAncestors;
        }

    }


    // ============================== NESTED CLASS ============================== //
    /**
     * What the class map keeps about one class.
     */
    protected static class PRClass {
        /**
         * The class name.
         */
        protected String mName;

        /**
         * The definition of this class; may be null.
         */
        protected ClassDefinitionImpl mDef;

        /** The information needed to write SQL selects, saves, and deletes for the class. */
        protected ClassSQL mSQL = null;

        protected ClassStorageLocations mTableMap = null;
        protected Map<String, ColumnPropertyMap> mColumnPropertyMap = null;
        protected PRClass mBaseClass;

        /**
         * The class from which this class directly derives, and the one which has pattern-inheritance
         * relationships with it.  Both of these may be null.
         */
        protected PRClass mDirectedParent = null;
        protected PRClass mPatternParent = null;

        /**
         * Child relationships.  These may be null if there are no children.
         */
        protected Collection mDirectedChildren  = null;
        protected Collection mPatternChildren   = null;

        /**
         * The class group for this class, or null.
         */
        protected PRClass mClassGroupClass  = null;

        /**
         * The siblings in this class's class group, or null.
         */
        protected Collection mClassGroupMembers = null;

        /**
         * The scratchpad stores bits of information extracted from each class definition, to use
         * when putting this class into mMap.
         */
        protected ClassScratchPad mScratchPad   = new ClassScratchPad();

        /**
         * The tenant ID of this class.
         */
        protected String mTenantId  = null;

        /**
         * The information that the class map needs in temporary storage.
         */
        private class ClassScratchPad {
            protected StringMap             mStartupDefPage;
            protected String                mSpecifiedDirectedParentName;

            protected ClassScratchPad() {}

            protected boolean               mIsConcrete = false;
            protected String                mClassGroupName;
            protected boolean               mAllowsLocking      = false;
            protected String                mRulesetName;
            protected boolean               mMarkInstancesDeleted  = false;
            protected boolean               mSpecifiesRuleResolution;
            protected boolean               mUsesPatternInheritance    = false;
            protected boolean               mSpecifiesInheritance= false;
            protected int                   mClassGroupMembership = -1;
            protected List                  mKeyPropertyList;
            protected List                  mLockPropertyList   = null;
            protected boolean               mUsesRuleResolution = false;
            protected boolean               mMayWriteInstances;
            protected Map<String, String[]> mJavaGenerators = Collections.EMPTY_MAP;
            protected String                mJavaWrapperClassName = null;
            protected boolean               mIsExcludedFromFTIndex;
            protected boolean               mHasAutogeneratedKey;
       }

        /**
         * Constructor.  Note the absence of several important fields, which are filled in by other means.
         */
        protected PRClass(StringMap aDefPage)
            throws BadClassDefinitionException
        {
            String value;

            mScratchPad.mStartupDefPage  = aDefPage;
            mName           = aDefPage.getString("pyClassName");
            // A class with no name is rejected; the log names its creator and creation time, or
            // "<unknown>" when either is empty.
            if (mName.length() == 0) {
                value = aDefPage.getString("pxCreateDateTime");
                String createTime = (value.length() == 0)  ?  "<unknown>"  :  value;
                value = aDefPage.getString("pxCreateOperator");
                String createOperator = (value.length() == 0)  ?  "<unknown> "  :  value;
                oLog.warn(StringUtils.concat(0,"There is a class defined without a name!  It was created on ", createTime, " by ", createOperator, "."));
                throw new BadClassDefinitionException(0, "");
            }
            value = aDefPage.getString("pyDerivesFrom");
            mScratchPad.mSpecifiedDirectedParentName    = value;
            value = aDefPage.getString("pyClassType");
            // The class type is compared ignoring case, while every flag below is true only for
            // the exact lowercase string "true".
            mScratchPad.mIsConcrete               = value.equalsIgnoreCase("Concrete");
            value = aDefPage.getString("pyClassGroupIndicator");
            // An empty group indicator is passed on as null.
            mScratchPad.mClassGroupMembership             = ClassDefinitionImpl.determineMembership(mName, (value.length() != 0) ? value : null);
            value = aDefPage.getString("pyClassGroup");
            mScratchPad.mClassGroupName           = value;
            value = aDefPage.getString("pyRuleSet");
            mScratchPad.mRulesetName              = value;
            value = aDefPage.getString("pyMarkedAsDeleted");
            mScratchPad.mMarkInstancesDeleted      = value.equals("true");
            value = aDefPage.getString("pyPatternInheritance");
            mScratchPad.mUsesPatternInheritance = value.equals("true");
            value = aDefPage.getString("pyRuleResolution");
            mScratchPad.mSpecifiesRuleResolution = value.equals("true");
            value = aDefPage.getString("pyClassInheritance");
            mScratchPad.mSpecifiesInheritance   = value.equals("true");
            mScratchPad.mJavaWrapperClassName   = aDefPage.getString("pyJavaWrapperClassName");
            value = aDefPage.getString("pyExcludeFromFTIndex");
            mScratchPad.mIsExcludedFromFTIndex = value.equals("true");
            mTenantId                   = aDefPage.getString("pzTenantId");
            value = aDefPage.getString("pyAutogeneratedKey");
            // Only this flag is checked for a null value; the other getString results are used as
            // if they are never null.
            mScratchPad.mHasAutogeneratedKey = value == null ? false : value.equals("true");
        }

        /**
         * Constructor for an empty PRClass whose fields are filled in by other means.
         */
        protected PRClass() {}

        @Override
        public boolean equals(Object aOther) {
            if (!(aOther instanceof PRClass)) return false;
            PRClass aOtherClass = (PRClass) aOther;
            // Equality needs both the name and the tenant ID to match, and the name comparison is
            // case sensitive. hashCode uses only the name, which stays consistent with this:
            // same-named classes of different tenants share a hash but are not equal.
            return aOtherClass.mName.equals(mName) && StringUtils.compareStringsHandleNulls(mTenantId, aOtherClass.mTenantId);
        }

        @Override
        public int hashCode(){
            return mName.hashCode();
        }

        @Override
        public String toString() {
            // The definition's name is preferred once a definition is attached.
            return (mDef == null)  ?  mName : mDef.getName();
        }

        public ClassStorageLocations getTableMap() {
            return mTableMap;
        }
    }


    // ============================== NESTED CLASS ============================== //
    private class LockingSelectColumnSet extends SelectColumnSet {

        /**
         * Builds a column set that selects every column of the class.
         */
        protected LockingSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, IPRThread aThread)
            throws DatabaseException
        {
            super(aTableInfo, true, fetchTenantId);
            PRClass prClass;
            String uClassName = StringUtils.toUpperCase(null, aClassName);

            // The value returned here is handed back to endCriticalArea in the finally, so it is
            // restored even when a lookup throws.
            int nResults = beginCriticalArea(aThread);
            try {
                mLock.readLock().lock();
                try {
                    // There may not be entries for the particular PRClass/table map/column map.  If there are not,
                    // the maps must be reloaded.
                    prClass = getPRClass(aClassName, uClassName);
                    if (prClass.mTableMap == null ||
                        prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(null) == null)
                    {
                        // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so
                        // the read lock is released first; keeping it would deadlock this thread
                        // on the write lock.
                        mLock.readLock().unlock();
                        mLock.writeLock().lock();
                        try {
                            // The class is fetched and checked again under the write lock because
                            // another thread may have loaded the maps between the unlock and the
                            // lock; this keeps each lookup from running twice.
                            prClass = getPRClass(aClassName, uClassName);
                            if (prClass.mTableMap == null)
                                lookupTableName(prClass, (EngineDatabase)aThread.getDatabase());
                            // The partition name is always null here, so this check matches the
                            // get(null) check in the condition above.
                            String partitionName = null;
                            if (prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(partitionName) == null)
                                lookupPropertyMap(prClass, (EngineDatabase)aThread.getDatabase());
                        }
                        finally {
                            // Taking the read lock before releasing the write lock is a permitted
                            // downgrade. It leaves no gap for a writer, and it keeps the read
                            // unlock in the outer finally balanced.
                            mLock.readLock().lock();
                            mLock.writeLock().unlock();
                        }
                    }
                    // The column map is keyed by partition, and only the null partition is used
                    // here.
                    mPropertyMap = prClass.mColumnPropertyMap.get(null);
                    mNeedEverything = true;

                    // Build the table key for the class's table.
                    DatabaseTableImpl table = (DatabaseTableImpl) prClass.mTableMap.getStorageLocation(aThread);
                    new DatabaseTableKey(table);
                }
                finally {
                    // Never fail to assuage the locker of all locks.
                    mLock.readLock().unlock();
                }
            }
            finally {
                endCriticalArea(aThread, nResults);
            }
        }

        /**
         * Builds a column set for the given properties of the class with the given name.
         */
        LockingSelectColumnSet(String aClassName, Iterator aPropertyList, TableInformationImpl aTableInfo, boolean fetchTenantId, @Nullable IPRThread aThread)
            throws ConfigurationException, DatabaseException, WrongModeException
        {
            super(aTableInfo, false, fetchTenantId);
            PRClass prClass;
            String uClassName = StringUtils.toUpperCase(null, aClassName);

            int nResults = beginCriticalArea(aThread);
            try {

                mLock.readLock().lock();
                try {

                    prClass = getPRClass(aClassName, uClassName);

                    // There may not be entries for the particular PRClass/property->table map/table/SQL/column map.
                    // If there are not, the maps, tables, and SQL statements must be reloaded.
                    String partitionName = null;
                    if (prClass.mTableMap == null || prClass.mColumnPropertyMap == null ||
                            prClass.mColumnPropertyMap.get(partitionName) == null || prClass.mSQL == null)
                    {
                        // As above, the read lock must be dropped before the write lock is
                        // requested. The database is chosen while no lock is held.
                        mLock.readLock().unlock();

                        // Without a thread, a fresh DatabaseImpl is used for the lookups.
                        Database db = (aThread != null) ? aThread.getDatabase() : DatabaseImpl.newDatabaseImpl(null);
                        mLock.writeLock().lock();
                        try {
                            // This is the same double check as in the other constructor: re-read
                            // under the write lock, and fill in only the parts that are still
                            // missing.
                            prClass = getPRClass(aClassName, uClassName);
                            if (prClass.mTableMap == null)
                                lookupTableName(prClass, (EngineDatabase)db);
                            if (prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(partitionName) == null)
                                lookupPropertyMap(prClass, (EngineDatabase)db);
                            if (prClass.mSQL == null)
                                lookupSQL(prClass, (DatabaseImpl) db);
                        }
                        finally {
                            // The read lock is taken back before the write lock is released, so
                            // the finally below always has a read lock to release.
                            mLock.readLock().lock();
                            mLock.writeLock().unlock();
                        }
                    }

                    mPropertyMap = prClass.mColumnPropertyMap.get(null);

                    // Build the table key for the class's table.
                    DatabaseTableImpl table = (DatabaseTableImpl) prClass.mTableMap.getStorageLocation(aThread);
                    new DatabaseTableKey(table);

                    // Use the class's SQL.
                    mSQL = prClass.mSQL;

                    // Build the select list.
                    while (aPropertyList.hasNext()) {
                        String qualifiedPropertyName = (String) aPropertyList.next();
                        // A "property name" may well be a qualified property reference; only atomic names
                        // map to columns.
                        String propertyName = PropertyReferenceImpl.getNameIfAtomic(qualifiedPropertyName);
                        // This needs mDef to be set for the class. A name found in the map is
                        // replaced by its mapped value, and other names are added unchanged.
                        Map columnPropertyMap = prClass.mDef.getPropertyToColumnMap();
                        if (propertyName != null && columnPropertyMap != null  &&  columnPropertyMap.containsKey(propertyName))
                        {
                            propertyName = (String) columnPropertyMap.get(propertyName);
                        }
                        // A property that is not an atomic name cannot be mapped to one column, so
                        // the whole row is selected instead. Building stops, the remaining
                        // properties are not read, and pxObjClass, pzInsKey and the key properties
                        // are not added; the finally blocks still release the lock.
                        if (propertyName == null) {
                            mNeedEverything = true;
                            return;
                        }
                        super.add(propertyName);
                    }

                    // Internal tables also need the class and key columns; external ones need the key properties.
                    if (!mSQL.isExternal())
                    {
                        add("pxObjClass");
                        add("pzInsKey");
                    } else {
                        // Select key properties instead
                        for (Iterator keyPropertyIter = prClass.mDef.getKeyPropertyList().iterator(); keyPropertyIter.hasNext();) {
                            String keyProperty = (String)keyPropertyIter.next();
                            add(keyProperty);
                        }
                    }


                } finally {
                    // Never fail to assuage the locker of all locks.
                    mLock.readLock().unlock();
                }
            } finally {
                endCriticalArea(aThread, nResults);
            }
        }

        /**
         * Returns the select list while holding the class map's read lock.
         */
        @Override
        public String getSelectList() throws DatabaseException {
            // The read lock is held while the select list is built, so no writer can change the
            // class map's entries mid-build.
            mLock.readLock().lock();
            try {
                return super.getSelectList();
            } finally {
                mLock.readLock().unlock();
            }
        }

    }


    void makeCondensedPages(Collection aInstances, Map classMap, Map classGroupMap) {
        String tenantIdQualifier = mIsMultiTenantEnv ? this.getTenantIdQualifier() : "";
        String className;
        String classGroupName;
        String type;
        for (Iterator changeIter = aInstances.iterator(); changeIter.hasNext();) {

            ClipboardPageAPI change    = (ClipboardPageAPI) changeIter.next();

            // Dictionary lookup is switched off while the raw page values are read. The finally
            // restores it even when an instance is skipped by continue.
            boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
            try {
                type = change.getString("pxObjClass");
                // Instances with no pxObjClass are skipped, as are classes and class groups with a
                // missing or empty name.
                if ( type == null) continue;

                if (type.equals("Rule-Obj-Class")) {
                    ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                    if(classNameProperty == null)
                        continue;// silently skip classes without pyClassName

                    className = classNameProperty.getStringValue();
                    if (className.length() == 0) continue;

                    if (mIsMultiTenantEnv) {
                        // The tenant ID is the qualifier without its first character. It is
                        // written into the page before condensing so the condensed copy carries
                        // it.
                        change.putString("pzTenantId", tenantIdQualifier.substring(1));
                    }
                    StringMap condensedPage     = ClassMapDataUtils.condenseClassDefinition(change);
                    // Keys are the name as given, followed by the tenant qualifier when there is
                    // one; case is not changed.
                    classMap.put(StringUtils.concat(0, className, tenantIdQualifier), condensedPage);
                }
                else if (type.equals("Data-Admin-DB-ClassGroup")) {
                    ClipboardProperty classGroupProperty = change.getIfPresent("pyClassGroup");
                    if ( classGroupProperty == null) continue;

                    classGroupName = classGroupProperty.getStringValue();
                    if (classGroupName.length() == 0) continue;

                    StringMap condensedPage     = ClassMapDataUtils.condenseClassDefinition(change);
                    classGroupMap.put(StringUtils.concat(0, classGroupName, tenantIdQualifier), condensedPage);
                }
            } finally {
                change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
            }
        }
    }



    @Override
    @SuppressWarnings("unchecked")
    public Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef) {
        PRClass dummyClass;
        try {
            String tenantIdQualifier = mIsMultiTenantEnv ? this.getTenantIdQualifier() : "";
            StringMap defMap = ClassMapDataUtils.condenseClassDefinition(aClassDef, mIsMultiTenantEnv ? tenantIdQualifier.substring(1) : null);
            // Lock the class map while building the dummy class.
            mLock.readLock().lock();
            try {
                // Get a PRClass that ISN'T (necessarily) in mMap, but from which we'll get an iterator for the
                // position of its ancestors, if any.
                dummyClass = new PRClass(defMap);
                ClassDefinitionImpl dummyDef = new ClassDefinitionImpl(
                    this,
                    dummyClass.mName, dummyClass.mTenantId,
                    Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                    false, false, false, false, false,
                    dummyClass.mScratchPad.mUsesPatternInheritance,
                    false, null,
                    dummyClass.mScratchPad.mSpecifiedDirectedParentName,
                    0, false,
                    Collections.EMPTY_MAP,
                    null, null, null, dummyClass.mScratchPad.mIsExcludedFromFTIndex,
                    dummyClass.mScratchPad.mHasAutogeneratedKey);

                dummyClass.mDef = dummyDef;

                // The pattern parent is looked up under the tenant-qualified name, matching the
                // keys used for stored classes.
                dummyClass.mPatternParent       = findPatternParentInSetupLists(StringUtils.concat(0, dummyClass.mName, tenantIdQualifier), mMap, null, null);
                dummyClass.mDirectedParent      = getPRClass(StringUtils.toUpperCase(null, dummyClass.mScratchPad.mSpecifiedDirectedParentName));

                // Every class other than @baseclass must have an existing directed parent.
                if (dummyClass.mDirectedParent == null) {
                    // The check for the root class is case sensitive.
                    if (!dummyClass.mName.equals("@baseclass")) {

                        // The exception is thrown inside the critical area. The finally still
                        // restores the saved value as the exception leaves.
                        int toRestore = beginCriticalArea(null);
                        try {
                            throw new PRRuntimeException("Database-Config\tThis class specifies a nonexistent parent class: \""+dummyClass.mScratchPad.mSpecifiedDirectedParentName+"\"");
                        }
                        finally {
                            endCriticalArea(null, toRestore);
                        }
                    }
                    // @baseclass needs no parent and has no ancestors
                    return Collections.EMPTY_LIST.iterator();
                }

            } finally {
                mLock.readLock().unlock();
            }
            // The PRClass exists and has a parent. The iterator should exclude the PRClass itself.
            Iterator iter = getAncestorIter(dummyClass);
            iter.next();
            return iter;
        }
        catch(BadClassDefinitionException ex) {
            // A definition without a class name ends up here, wrapped as an unchecked exception.
            throw new PRRuntimeException(ex);
        }
    }


    private class PRDescendantAggregator extends HashSet<String> {
        private static final long serialVersionUID = 1L;

        public PRDescendantAggregator() {
            super(1);
        }

        /**
         * Adds the uppercased class name and, when the class is known, the names of its descendants.
         */
        @Override
        public boolean add(String key) {
            // Null keys are ignored. Every other key returns true, even when it was already
            // present, so the "updated" result in addAll is true for any class name it passes on.
            if (key == null) {
                return false;
            }
            String ucKey = StringUtils.toUpperCase(null, key);
            // Descendants are gathered only the first time a name is added; adding a name again
            // does no further work.
            if (super.add(ucKey)) {
                PRClass prClass = mMap.get(ucKey);

                // In multi-tenancy, fall back to the shared class of that name
                if (prClass == null && mIsMultiTenantEnv ) {
                    // The separator index is found in the original key and applied to the
                    // uppercased copy. For example, "Work-A:t1" gives the shared class "WORK-A"
                    // with the shared qualifier appended.
                    int nSepIdx = key.indexOf(":");
                    String ucClassName = (nSepIdx != -1) ? ucKey.substring(0, nSepIdx) : ucKey;

                    prClass = mMap.get( StringUtils.concat(0, ucClassName, mUCTenantIdSharedQualifier));
                }


                if (prClass != null) {
                    PRClass aClass;

                    for (Iterator descIt = getNonLockingDescendantIter(prClass); descIt.hasNext();) {
                        aClass = (PRClass) descIt.next();
                        // In a multi-tenant environment, descendants are added as their name plus
                        // the current tenant qualifier. Otherwise the uppercased definition name
                        // is used.
                        super.add( mIsMultiTenantEnv ? StringUtils.concat(1, aClass.mName, getTenantIdQualifier()) : aClass.mDef.getUCName() );
                    }
                }
            }
            return true;
        }

        /**
         * Adds the classes named by the Rule-Obj-Class pages in the collection, with their descendants.
         */
        @Override
        public boolean addAll(Collection c) {
            ClipboardPageAPI change;
            ClipboardProperty classNameProperty;
            Iterator cadIterator = c.iterator();
            boolean updated = false;

            while(cadIterator.hasNext() ){
                change = (ClipboardPageAPI)cadIterator.next();

                if( "Rule-Obj-Class".equals(change.getString("pxObjClass"))){
                    classNameProperty = change.getIfPresent("pyClassName");
                    if( classNameProperty != null && classNameProperty.getStringValue().length() > 0 )  {
                        // Without multi-tenancy, the page's class name is enough to identify the
                        // class.
                        if(!mIsMultiTenantEnv) {
                            if(this.add(StringUtils.toUpperCase(null, classNameProperty.getStringValue())))
                                updated = true;
                            continue;
                        }
                        ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                        // In a multi-tenant environment, a class name counts only when the page
                        // also has a tenant ID. The key is "name:tenant", the form the
                        // deleted-class constructor and add() split on.
                        if( tenantIdProperty != null && tenantIdProperty.getStringValue().length() > 0 ) {
                            if(this.add( StringUtils.concat(1, classNameProperty.getStringValue(),":", tenantIdProperty.getStringValue())))
                                updated = true;
                            continue;
                        }
                    }
                    // Otherwise fall back to the class name held in pzInsKey.
                    if ( (classNameProperty = change.getIfPresent("pzInsKey")) != null && classNameProperty.getStringValue().length() >= 16 )  {
                        String pzInsKeyValue = classNameProperty.getStringValue();

                        if ( pzInsKeyValue.length() >= 16 )  {
                            if ( mIsMultiTenantEnv )  {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");

                                // In a multi-tenant environment a pzInsKey without a tenant ID
                                // adds nothing.
                                if ( tenantIdProperty != null && tenantIdProperty.getStringValue().length() > 0 ) {
                                    if ( this.add(StringUtils.concat(1, classNameProperty.getStringValue().substring(15), ":", tenantIdProperty.getStringValue())) )
                                        updated = true;
                                }
                            } else
                                if ( this.add(StringUtils.toUpperCase(null, classNameProperty.getStringValue().substring(15))) )
                                    updated = true;
                        }
                    }
                }
            }
            // This is true when at least one class name was passed to add().
            return updated;
        }
    }


  /**
   * dump() - Writes out the contents of this map to the given Writer.
   */
  @Override
  public void dump(PrintWriter aWriter)
  {
    PRClass tCachedClass;
    // Print the column headers
    aWriter.print("Name,Good Class Definition?,Label,RuleSet Name,Directed Parent Specified in Rule-Obj-Class,Actual Directed Parent,Pattern Parent,Base Class,Uses Pattern Inheritance?,Key Properties,Concrete?,Rule?,Uses Rule Resolution?,Has Auto Generated Key?,Uses Inheritance?,Can Have Instances?,Allows Locking?,Custom Lock Properties?,Lock Properties,Head of Class Group?,Class Group,Database Name,Database Table,Instances Marked as Deleted?,Ancestors,Directed Children,Pattern Children,Class Group Members,");
    ClassSQLImpl.dumpHeaders(aWriter);
    aWriter.print(",Property to Column Mappings\n");
    // The read lock is held for the whole walk over mClassDefMap and the lookups in mMap. The
    // finally block always releases it.
    mLock.readLock().lock();
    // The current tenant is captured before the loop so the finally block can restore it after
    // per-class switching, even if writing a row throws.
    String oldTenantName = getTenantId();
    try
    {
      Iterator<String> tClassDefEntryIter = mClassDefMap.keySet().iterator();

      boolean isContextSwitched = true;
      while (tClassDefEntryIter.hasNext())
      {
        String tClassName = tClassDefEntryIter.next();

        // mMap is looked up by the upper-cased class name, while mClassDefMap is iterated by its
        // own keys. A definition with no PRClass under the upper-cased key is reported as a bad
        // class.
        tCachedClass = mMap.get(StringUtils.toUpperCase(null, tClassName));
        if (tCachedClass == null)
        {
          // Each value in mClassDefMap is cast to ComplexStringMap; any other type throws
          // ClassCastException here. The row shows the class name as stored in pyClassName, then
          // "false" for "Good Class Definition?", and no other columns.
          String tLcClassName = (String) ((ComplexStringMap) mClassDefMap.get(tClassName)).get("pyClassName");
          aWriter.print(tLcClassName);
          aWriter.print(",");
          aWriter.print(false);
          aWriter.print("\n");
        }
        else
        {
          if (mIsMultiTenantEnv)
          {
            // A class with no tenant id belongs to the default shared tenant. Each class row is
            // written while that class's tenant is current.
            String tTenantId = tCachedClass.mTenantId != null ? tCachedClass.mTenantId : TenantIdentifier.oDefaultShared.getTenantName();
            isContextSwitched = switchTenantForCurrentRequestor(tTenantId);
          }
        }
        // A class whose tenant could not be resolved gets no row at all, not even the short
        // "false" row used for missing classes.
        if (tCachedClass != null && isContextSwitched)
        {
          dumpClass(tCachedClass, aWriter);
        }
      }
    }
    finally
    {
      mLock.readLock().unlock();
      if (mIsMultiTenantEnv)
      {
        // Restores the tenant that was current on entry. This runs after the read lock is released
        // and also when the loop ends early with an exception.
        switchTenantForCurrentRequestor(oldTenantName);
      }

    }
  }


  @Override
  public void dump(PrintWriter aWriter, String sRuleSetName)
  {
    PRClass tCachedClass;
    // Print the column headers
    aWriter.print("Name,Good Class Definition?,Label,RuleSet Name,Directed Parent Specified in Rule-Obj-Class,Actual Directed Parent,Pattern Parent,Base Class,Uses Pattern Inheritance?,Key Properties,Concrete?,Rule?,Uses Rule Resolution?,Has Auto Generated Key?,Uses Inheritance?,Can Have Instances?,Allows Locking?,Custom Lock Properties?,Lock Properties,Head of Class Group?,Class Group,Database Name,Database Table,Instances Marked as Deleted?,Ancestors,Directed Children,Pattern Children,Class Group Members,");
    ClassSQLImpl.dumpHeaders(aWriter);
    aWriter.print(",Property to Column Mappings\n");
    mLock.readLock().lock();
    String oldTenantName = getTenantId();
    try
    {
      Iterator<String> tClassDefEntryIter = mClassDefMap.keySet().iterator();

      boolean isContextSwitched = true;
      while (tClassDefEntryIter.hasNext())
      {
        String tClassName = tClassDefEntryIter.next();

        tCachedClass = mMap.get(StringUtils.toUpperCase(null, tClassName));
        if (tCachedClass == null)
        {
          appendClassName(aWriter, sRuleSetName, tClassName);
        }
        else
        {
          if (mIsMultiTenantEnv)
          {
            String tTenantId = tCachedClass.mTenantId != null ? tCachedClass.mTenantId : TenantIdentifier.oDefaultShared.getTenantName();
            isContextSwitched = switchTenantForCurrentRequestor(tTenantId);
          }
        }
        if (tCachedClass != null && isContextSwitched)
        {
          dumpClass(tCachedClass, aWriter, sRuleSetName);
        }
      }
    }
    finally
    {
      mLock.readLock().unlock();
      if (mIsMultiTenantEnv)
      {
        switchTenantForCurrentRequestor(oldTenantName);
      }
    }
  }


  /**
   * Writes the short "not a good class" row only when no rule set filter is given. With a filter,
   * classes that have no PRClass are left out entirely.
   */
  private void appendClassName(PrintWriter aWriter, String sRuleSetName, String tClassName)
  {
    if (StringUtils.isBlank(sRuleSetName))
    {
      String tLcClassName = (String) ((ComplexStringMap) mClassDefMap.get(tClassName)).get("pyClassName");
      aWriter.print(tLcClassName);
      aWriter.print(",");
      aWriter.print(false);
      aWriter.print("\n");

    }
  }


  /**
   * Writes one CSV row in exactly the column order of the header printed by dump. Every field is
   * followed by a comma, so adding, removing or reordering a field here must be matched in the
   * header, in ClassSQLImpl's header and dump, and in the unfiltered dumpClass.
   */
  private void dumpClass(PRClass aClass, PrintWriter aWriter, String sRuleSetName)
  {
    DatabaseTable tTable;

    ClassDefinitionImpl tDef = aClass.mDef;
    if (tDef == null)
    {
      // An error line replaces the whole row, so this class has no CSV columns in the output.
      aWriter.println("ERROR: Class " + aClass.mName + " has a null definition");
      return;
    }

    // Only classes whose definition belongs to the requested rule set produce a row. The
    // null-definition error above is still written for classes in any rule set.
    if (sRuleSetName.equals(aClass.mDef.getRuleSetName()))
    {
      aWriter.print(tDef.getName());
      aWriter.print(",");
      aWriter.print(true);
      aWriter.print(",");
      StringMap tDefMap = tDef.getDefinition();
      if (tDefMap == null)
      {
        // This returns after two columns are already written, so the row is cut short and ends
        // with the error text.
        aWriter.println("ERROR: Class " + tDef.getName() + " has a null condensed clipboard page definition");
        return;
      }
      String tLabel = tDefMap.getString("pyLabel");

      if (tLabel != null)
      {
        // The label is the only field passed through CSV escaping; every other value is printed
        // as-is.
        StringUtils.writeEscapedCSVEntry(tLabel, aWriter);
      }
      aWriter.print(",");
      aWriter.print(tDef.getRuleSetName());
      aWriter.print(",");
      String tSpecifiedDirectedParentName = tDef.getSpecifiedDirectedParentName();
      if (tSpecifiedDirectedParentName != null)
      {
        aWriter.print(tSpecifiedDirectedParentName);
      }
      aWriter.print(",");
      ClassDefinition tActualDirectedParent = tDef.getDirectedParent();
      if (tActualDirectedParent != null)
      {
        aWriter.print(tActualDirectedParent.getName());
      }
      aWriter.print(",");
      ClassDefinition tPatternParent = tDef.getPatternParent();
      if (tPatternParent != null)
      {
        aWriter.print(tPatternParent.getName());
      }
      aWriter.print(",");

      if (aClass.mBaseClass != null)
      {
        if (aClass.mBaseClass.mDef == null)
        {
          aWriter.print("ERROR: The base class " + aClass.mBaseClass.mName + " for " + tDef.getName() + " is null");
        }
        else
        {
          aWriter.print(aClass.mBaseClass.mDef.getName());
        }
      }
      aWriter.print(",");
      aWriter.print(tDef.usesPatternInheritance());
      aWriter.print(",");
      // Key properties
      Collection<String> tKeyProperties = tDef.getKeyPropertyList();
      if (tKeyProperties != null)
      {
        Iterator<String> tIter = tKeyProperties.iterator();
        while (tIter.hasNext())
        {
          aWriter.print(tIter.next());
          aWriter.print(" ");
        }
      }
      aWriter.print(",");
      aWriter.print(tDef.isConcrete());
      aWriter.print(",");
      aWriter.print(tDef.isRule());
      aWriter.print(",");
      aWriter.print(tDef.usesRuleResolution());
      aWriter.print(",");
      aWriter.print(tDef.hasAutoGeneratedKey());
      aWriter.print(",");
      aWriter.print(tDef.usesInheritance());
      aWriter.print(",");
      aWriter.print(tDef.canWriteInstances());
      aWriter.print(",");
      aWriter.print(tDef.allowsLocking());
      aWriter.print(",");
      aWriter.print(tDef.hasCustomLockProperties());
      aWriter.print(",");

      Collection<String> tLockProperties = tDef.getLockPropertyList();
      if (tLockProperties != null)
      {
        Iterator<String> tIter2 = tLockProperties.iterator();
        while (tIter2.hasNext())
        {
          aWriter.print(tIter2.next());
          aWriter.print(" ");
        }
      }
      aWriter.print(",");

      aWriter.print(tDef.isHeadOfClassGroup());
      aWriter.print(",");
      ClassDefinition tClassGroup = tDef.getClassGroup();
      if (tClassGroup != null)
      {
        aWriter.print(tClassGroup.getName());
      }
      aWriter.print(",");

      // Storage information
      tTable = null;
      if (aClass.mTableMap != null)
      {
        tTable = aClass.mTableMap.getPrimaryStorageLocation();
      }

      // "?" marks a class with no table map, or with no primary storage location.
      aWriter.print(tTable == null ? "?" : tTable.getDBName());
      aWriter.print(",");

      aWriter.print(tTable == null ? "?" : tTable.getFullyQualifiedTableName());
      aWriter.print(",");
      aWriter.print(tDef.markInstancesAsDeleted());

      aWriter.print(",");
      dumpAncestorInfo(aWriter, tDef);
      dumpDirectedChildInfo(aClass, aWriter, tDef);
      dumpPatternChildInfo(aClass, aWriter, tDef);
      dumpClassGroupMembersInfo(aClass, aWriter, tDef);
      // SQL
      ClassSQLImpl tClassSQL = null;
      if (aClass.mSQL != null)
      {
        tClassSQL = (ClassSQLImpl) aClass.mSQL;
      }

      if (tClassSQL == null)
      {
        // Writes placeholder columns in place of the SQL dump so the columns after it keep their
        // positions.
        ClassSQLImpl.dumpNulls(aWriter);
        aWriter.print(",");
      }
      else
      {
        tClassSQL.dump(aWriter);
        aWriter.print(",");
      }

      dumpPropertyToColumnMapInfo(aClass, aWriter, tDef);
    }
  }


  /**
   * Multi-valued cells are space-separated and end with a trailing space. A null entry writes an
   * error into the cell and stops the list, but the closing comma is still written so the columns
   * stay aligned.
   */
  private void dumpAncestorInfo(PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Ancestors
    Iterator tIter = tDef.getAncestorIter();
    if (tIter != null)
    {
      while (tIter.hasNext())
      {
        ClassDefinition tAncestor = (ClassDefinition) tIter.next();
        if (tAncestor == null)
        {
          aWriter.print("ERROR: Ancestor iterator for class " + tDef.getName() + " returned null");
          break;
        }
        aWriter.print(tAncestor.getName());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
  }


  /**
   * On a null child or a child with no definition, the error text ends the cell and any later
   * children are not listed.
   */
  private void dumpDirectedChildInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Directed children
    if (aClass.mDirectedChildren != null)
    {
      Iterator tIter = aClass.mDirectedChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Directed children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Directed child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }


  private void dumpPatternChildInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Pattern children
    if (aClass.mPatternChildren != null)
    {
      Iterator tIter = aClass.mPatternChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Pattern children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Pattern child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }


  private void dumpClassGroupMembersInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Class group members
    if (aClass.mClassGroupMembers != null)
    {
      Iterator tIter = aClass.mClassGroupMembers.iterator();
      while (tIter.hasNext())
      {
        PRClass tMember = (PRClass) tIter.next();
        if (tMember == null)
        {
          aWriter.print("ERROR: Class group members for class " + tDef.getName() + " contains a null entry");
          break;
        }
        else
        {
          if (tMember.mDef == null)
          {
            aWriter.print("ERROR: Class group members " + tMember.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tMember.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }


  /**
   * Last column of the row, which this method ends with a newline. Each mapping is written as
   * value->key, in the map's entry order. "?" means no map is stored under the null key, and
   * "trivial" means the map reports itself as trivial.
   */
  private void dumpPropertyToColumnMapInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Property Map (property to column mappings)
    ColumnPropertyMap tMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      // Only the map stored under the null key is reported.
      tMap = aClass.mColumnPropertyMap.get(null);
    }
    if (tMap == null)
    {
      aWriter.print("?");
    }
    else
    {
      if (tMap.isTrivial())
      {
        aWriter.print("trivial");
      }
      else
      {
        Iterator tIter = tMap.getMappings().iterator();
        while (tIter.hasNext())
        {
          Map.Entry tEntry = (Map.Entry) tIter.next();
          if (tEntry == null)
          {
            aWriter.print("ERROR: Property-to-column mappings for class " + tDef.getName() + " contains a null entry");
            break;
          }
          else
          {
            aWriter.print(tEntry.getValue());
            aWriter.print("->");
            aWriter.print(tEntry.getKey());
            aWriter.print(" ");
          }
        }
      }
    }

    aWriter.print("\n");
  }


  /**
   * Makes sTenantId current for the requestor on this thread. Returns false only when the tenant
   * information cache has no entry for the id; the requestor is left unchanged in that case. When
   * there is no thread context, a known tenant still returns true without changing anything.
   */
  private boolean switchTenantForCurrentRequestor(String sTenantId)
  {

    PRThread tThread = ThreadContainer.get();

    ITenantInformation tenInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(sTenantId);
    if (tenInfo != null)
    {
      String sTenantName = tenInfo.getTenantName();
      if (tThread != null)
      {

        IPRRequestor tReq = (IPRRequestor) tThread.getRequestor();
        tReq.setTenantName(sTenantName);
      }
      return true;
    }
    return false;
  }


  /**
   * Same row layout as the rule-set variant, with no rule set filter. The two must stay
   * column-for-column identical because both follow the same header.
   */
  private void dumpClass(PRClass aClass, PrintWriter aWriter)
  {
    DatabaseTable tTable;

    ClassDefinitionImpl tDef = aClass.mDef;
    if (tDef == null)
    {
      aWriter.println("ERROR: Class " + aClass.mName + " has a null definition");
      return;
    }

    aWriter.print(tDef.getName());
    aWriter.print(",");
    aWriter.print(true);
    aWriter.print(",");
    StringMap tDefMap = tDef.getDefinition();
    if (tDefMap == null)
    {
      aWriter.println("ERROR: Class " + tDef.getName() + " has a null condensed clipboard page definition");
      return;
    }
    String tLabel = tDefMap.getString("pyLabel");

    if (tLabel != null)
    {
      StringUtils.writeEscapedCSVEntry(tLabel, aWriter);
    }
    aWriter.print(",");
    aWriter.print(tDef.getRuleSetName());
    aWriter.print(",");
    String tSpecifiedDirectedParentName = tDef.getSpecifiedDirectedParentName();
    if (tSpecifiedDirectedParentName != null)
    {
      aWriter.print(tSpecifiedDirectedParentName);
    }
    aWriter.print(",");
    ClassDefinition tActualDirectedParent = tDef.getDirectedParent();
    if (tActualDirectedParent != null)
    {
      aWriter.print(tActualDirectedParent.getName());
    }
    aWriter.print(",");
    ClassDefinition tPatternParent = tDef.getPatternParent();
    if (tPatternParent != null)
    {
      aWriter.print(tPatternParent.getName());
    }
    aWriter.print(",");

    if (aClass.mBaseClass != null)
    {
      if (aClass.mBaseClass.mDef == null)
      {
        aWriter.print("ERROR: The base class " + aClass.mBaseClass.mName + " for " + tDef.getName() + " is null");
      }
      else
      {
        aWriter.print(aClass.mBaseClass.mDef.getName());
      }
    }
    aWriter.print(",");
    aWriter.print(tDef.usesPatternInheritance());
    aWriter.print(",");
    // Key properties
    Collection<String> tKeyProperties = tDef.getKeyPropertyList();
    if (tKeyProperties != null)
    {
      Iterator<String> tIter = tKeyProperties.iterator();
      while (tIter.hasNext())
      {
        aWriter.print(tIter.next());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
    aWriter.print(tDef.isConcrete());
    aWriter.print(",");
    aWriter.print(tDef.isRule());
    aWriter.print(",");
    aWriter.print(tDef.usesRuleResolution());
    aWriter.print(",");
    aWriter.print(tDef.hasAutoGeneratedKey());
    aWriter.print(",");
    aWriter.print(tDef.usesInheritance());
    aWriter.print(",");
    aWriter.print(tDef.canWriteInstances());
    aWriter.print(",");
    aWriter.print(tDef.allowsLocking());
    aWriter.print(",");
    aWriter.print(tDef.hasCustomLockProperties());
    aWriter.print(",");

    Collection<String> tLockProperties = tDef.getLockPropertyList();
    if (tLockProperties != null)
    {
      Iterator<String> tIter2 = tLockProperties.iterator();
      while (tIter2.hasNext())
      {
        aWriter.print(tIter2.next());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");

    aWriter.print(tDef.isHeadOfClassGroup());
    aWriter.print(",");
    ClassDefinition tClassGroup = tDef.getClassGroup();
    if (tClassGroup != null)
    {
      aWriter.print(tClassGroup.getName());
    }
    aWriter.print(",");

    // Storage information
    tTable = null;
    if (aClass.mTableMap != null)
    {
      tTable = aClass.mTableMap.getPrimaryStorageLocation();
    }

    aWriter.print(tTable == null ? "?" : tTable.getDBName());
    aWriter.print(",");

    aWriter.print(tTable == null ? "?" : tTable.getFullyQualifiedTableName());
    aWriter.print(",");
    aWriter.print(tDef.markInstancesAsDeleted());

    aWriter.print(",");
    // Ancestors
    Iterator tIter = tDef.getAncestorIter();
    if (tIter != null)
    {
      while (tIter.hasNext())
      {
        ClassDefinition tAncestor = (ClassDefinition) tIter.next();
        if (tAncestor == null)
        {
          aWriter.print("ERROR: Ancestor iterator for class " + tDef.getName() + " returned null");
          break;
        }
        aWriter.print(tAncestor.getName());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
    // Directed children
    if (aClass.mDirectedChildren != null)
    {
      tIter = aClass.mDirectedChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Directed children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Directed child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // Pattern children
    if (aClass.mPatternChildren != null)
    {
      tIter = aClass.mPatternChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Pattern children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Pattern child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // Class group members
    if (aClass.mClassGroupMembers != null)
    {
      tIter = aClass.mClassGroupMembers.iterator();
      while (tIter.hasNext())
      {
        PRClass tMember = (PRClass) tIter.next();
        if (tMember == null)
        {
          aWriter.print("ERROR: Class group members for class " + tDef.getName() + " contains a null entry");
          break;
        }
        else
        {
          if (tMember.mDef == null)
          {
            aWriter.print("ERROR: Class group members " + tMember.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tMember.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // SQL
    ClassSQLImpl tClassSQL = null;
    if (aClass.mSQL != null)
    {
      tClassSQL = (ClassSQLImpl) aClass.mSQL;
    }

    if (tClassSQL == null)
    {
      ClassSQLImpl.dumpNulls(aWriter);
      aWriter.print(",");
    }
    else
    {
      tClassSQL.dump(aWriter);
      aWriter.print(",");
    }

    // Property Map (property to column mappings)
    ColumnPropertyMap tMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      tMap = aClass.mColumnPropertyMap.get(null);
    }
    if (tMap == null)
    {
      aWriter.print("?");
    }
    else
    {
      if (tMap.isTrivial())
      {
        aWriter.print("trivial");
      }
      else
      {
        tIter = tMap.getMappings().iterator();
        while (tIter.hasNext())
        {
          Map.Entry tEntry = (Map.Entry) tIter.next();
          if (tEntry == null)
          {
            aWriter.print("ERROR: Property-to-column mappings for class " + tDef.getName() + " contains a null entry");
            break;
          }
          else
          {
            aWriter.print(tEntry.getValue());
            aWriter.print("->");
            aWriter.print(tEntry.getKey());
            aWriter.print(" ");
          }
        }
      }
    }

    aWriter.print("\n");
  }


  /**
   * Counts PRClass entries in mMap. This can differ from the number of definitions in mClassDefMap
   * that dump walks.
   */
  @Override
  public long getTotalCount()
  {
    long cacheCount = 0;
    cacheCount = mMap.size();
    return cacheCount;
  }


  @Override
  public long getTotalSizeEstimate()
  {
    // Rough estimate of 2000 bytes per entry in the class map
    return getPRClassMapSizeWithLock() * 2000;
  }

  /**
   * Strips off the leading "." if present, in a property name.
   * 
   * @param aPropertyName
   *          a non-null property name.
   */
  public static final String normalizePropertyName(String aPropertyName)
  {
    if (aPropertyName.startsWith("."))
    {
      return aPropertyName.substring(1);
    }
    return aPropertyName;
  }

  
  /**
   * getConcreteDescendantsInCurrentApplication is a different version of the getConcreteDescendants function, 
   * except it only returns concrete classes that are defined in the active RulesetList for the application with which the
   * thread is currently associated (the information is fetched from the 'Application' page on the clipboard).
   * If no application information is associated with the thread or there is some issue in getting that from the database,
   * null will be returned.
   * @param aAncestorName the ancestor class for which to find realizations
   * @return an array of strings of all the concrete classes that realize that ancestor
   */
	@Override
	public String[] getConcreteDescendantsInCurrentApplication(String aAncestorName) throws InvalidConfigurationException
	{
		String[] resultStrings = null;
		List ruleSetSpecs = getApplicationRuleSetSpecificationList();
		if (ruleSetSpecs != null) 
		{			
			RulesetList appRulesets = PREngineProvider.getExec().getStaticRulesetList().createUnlocalizedRulesetListDeducingType(ruleSetSpecs);
			resultStrings = getConcreteDescendantsInCurrentApplication(aAncestorName, appRulesets);
		}
		return resultStrings;
	}


	/**
	 * Returns null when there is no PublicAPI, no application page can be found or opened, or the
	 * page has no pyRuleSetList. A value that is not a list gives an empty list, and only
	 * String-mode entries are kept.
	 */
	private final List getApplicationRuleSetSpecificationList() throws InvalidConfigurationException
	{    
		IPRThread prThread = ((IPRThread)ThreadContainer.get());
		PublicAPI tools = prThread.getPublicAPI();
		if (tools == null)
			return null;

		ClipboardPage applicationPage = tools.findPage("Application");
		if (applicationPage == null)
		{
			// With no Application page on the clipboard, the rule is opened by the current
			// application name and version from pxThread. A database failure is logged and treated
			// as not found.
			ClipboardPage threadPage = tools.findPage("pxThread");
			String applicationName = threadPage.getString("pxCurrentApplicationName");
			String applicationVersion = threadPage.getString("pxCurrentApplicationVersion");
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Application");
			keys.put("pyProductName", applicationName);
			keys.put("pyProductVersion", applicationVersion);
			try
			{
				applicationPage = prThread.getDatabase().open(keys, false);
			} 
			catch (DatabaseException e)
			{
				oLog.error("Exception while trying to get the application page for application name : " + applicationName + " and version : " + applicationVersion);
			}   
		}

		if (applicationPage == null)
			return null;

		ClipboardProperty prop = applicationPage.getProperty("pyRuleSetList");
		if (prop == null)
			return null;

		ArrayList ruleSetSpecs = new ArrayList();
		if (prop.isList())
		{
			for (Iterator iter = prop.iterator(); iter.hasNext();)
			{
				ClipboardProperty property = (ClipboardProperty) iter.next();
				String value = null;
				if ("String".equals(property.getModeName()))
					value = property.getStringValue();
				if (value != null)
					ruleSetSpecs.add(value);
			}
		}
		return ruleSetSpecs;
	}


	/**
	 * Returns the concrete descendants of a class that are defined in the specified RulesetList.
	 * @param aAncestorName the ancestor class for which to find realizations
	 * @param aRulesetList the RulesetList the returned classes must be defined in
	 * @return an array of strings of all the concrete classes that realize that ancestor
	 */
	public String[] getConcreteDescendantsInCurrentApplication(String aAncestorName, RulesetList aRulesetList)
	{
		String[] resultStrings = null;

		this.mLock.readLock().lock();
		try
		{
			// Class lookup is by the upper-case name.
			String ucName = StringUtils.toUpperCase(null, aAncestorName);
			PRClass prAncestor = this.getPRClass(ucName);

			PRClass current = prAncestor;
			String ruleSetName = current.mDef.getRuleSetName();
			// When the ancestor's own ruleset is in the list, null is returned without any search.
			if (aRulesetList.containsIgnoreVersion(ruleSetName))
				return null;

			// this stack serves as the nodes yet to be visted (open nodes)
			Stack<PRClass> toVisit = new Stack<PRClass>();
			Set<PRClass> added = new HashSet<PRClass>();
			Map<PRClass, Integer> distance = new HashMap<PRClass,Integer>();

			toVisit.add(current);
			distance.put(current, IntegerPool.get(0));

			while (!toVisit.isEmpty())
			{
				// current ends up as last element pushed
				current = toVisit.pop();

				Collection<PRClass> directedChildren = current.mDirectedChildren;
				if (directedChildren != null)
				{
					for (PRClass child : directedChildren)
					{
						// A direct child whose name starts with the ancestor name as given (a
						// case-sensitive prefix) is neither recorded nor walked, unless the
						// fallback switch is on.
						if (child.mName.regionMatches(0, aAncestorName, 0, aAncestorName.length()) && !PANIC_SWITCH)
						{
							// a child whose name starts with the ancestor's name is not traversed
						}
						else
						{
							// grab the node's dictionary distance, if it's already been placed in the table
							Integer childDistance = distance.get(child);
							// The distance table also serves as the visited set, so each class is
							// pushed at most once and the walk ends even if the graph has cycles.
							// Distances come from getRelationshipDistance, not from the depth of
							// the walk, so the order of the stack does not change them.
							if (childDistance == null)
							{
								// we don't already know the distance to that node, so this must be the first traversal to this node.
								// so, determine the distance for that node and add it to the distance table
								childDistance = getRelationshipDistance(prAncestor.mName, child.mName);
								distance.put(child, IntegerPool.get(childDistance.intValue()));
								toVisit.add(child);
							}
						}
					}
				}
				if (PANIC_SWITCH)
				{
					Collection<PRClass> patternChildren = current.mPatternChildren;
					if (patternChildren != null)
					{
						for (PRClass child : patternChildren)
						{
							Integer childDistance = distance.get(child);
							if (childDistance == null)
							{
								// we don't already know the distance to that node, so this must be the first traversal to this node.
								// so, determine the distance for that node and add it to the distance table
								childDistance = getRelationshipDistance(prAncestor.mName, child.mName);
								distance.put(child, IntegerPool.get(childDistance.intValue()));
								toVisit.add(child);
							}
						}
					}
				}
			} // while

			// remove self!
			distance.remove(prAncestor);

			// if (ln) descendent determination
			for (Iterator iter = distance.keySet().iterator(); iter.hasNext();)
			{
				PRClass prClass = (PRClass) iter.next();
				ruleSetName = prClass.mDef.getRuleSetName();
				if (prClass.mDef.isConcrete() && aRulesetList.containsIgnoreVersion(ruleSetName))
				{
					added.add(prClass);
				}
			}
    
			// Sort it out and log it.
			Comparator comp = new DistanceComparator(distance);
			Object[] results = added.toArray();
			int length = results.length;
			Arrays.sort(results, comp);

			resultStrings = new String[length];
			for (int index = 0; index < length; index++)
			{
				PRClass prClass = (PRClass) results[index];
				resultStrings[index] = prClass.mName;
				if (oLog.isDebugEnabled())
					oLog.debug("getConcreteDescendants: Name " + prClass.mName + ", distance: " + distance.get(prClass) + ", concrete? " + prClass.mDef.isConcrete());
			}
		} 
		finally
		{
			this.mLock.readLock().unlock();
		}

		return resultStrings;
	}



	/**
	 * A small comparator used in getConcreteDescendants()
	 */
	public static class DistanceComparator implements Comparator<PRClass>
	{
		/** The distances of each object. */
		Map<PRClass,Integer> distance;

		/**
		 * Creates a new instance of DistanceComparator
		 * @param aDistance
		 */
		public DistanceComparator(Map<PRClass,Integer> aDistance)
		{
			distance = aDistance;
		}

		/** {@inheritDoc} */
		@Override
		public final int compare(PRClass aO1, PRClass aO2)
		{
			return distance.get(aO1).intValue() - distance.get(aO2).intValue();
		}
	}


	/**
	 * Determines if someone is holding the class map lock.
	 * @return A string describing what is going on with the class map lock.  Null
	 * is returned if nobody is holding the lock.
	 */
	public String getLockStateIfHeld()
	{
		String result = null;

		// This is only a snapshot; the lock can change state right after it is taken.
		if (this.mLock.isWriteLocked() || this.mLock.getReadLockCount() > 0)
			result = this.mLock.toString();
		return result;
	}


	/**
	 * An iterator used to create rows for ClassMapImpl.ClassAncestors.
	 */
	private class ClassAncestorStringMapIterator implements Iterator<StringMap>
	{
		/** The list from which to do the inserts. */
		private final List<ClassDefinition> mAncestors;

		/** Where the values are stored. */
		private final ClipboardPage mWriterPage;

		/** The current position in the ancestors list. */
		private int mPosition;
		private String mTenantId;

		/**
		 * Creates a new instance of ClassAncestorStringMapIterator
		 * @param aWriterPage
		 * @param aAncestors
		 */
		public ClassAncestorStringMapIterator(ClipboardPage aWriterPage, ClassAncestors aAncestors)
		{
			mAncestors = aAncestors.getAncestors();
			mWriterPage = aWriterPage;
			mPosition = 0;
			aWriterPage.putString("pxUCLeafClassName", aAncestors.getUCLeafClassName());
			aWriterPage.putString("pzTenantId", mIsMultiTenantEnv ? aAncestors.mTenantId.toLowerCase() : aAncestors.mTenantId);

			// pxUCLeafClassName and pzTenantId are set even when there are no ancestors, because
			// the delete SQL reads them from the CLASSANCESTORWRITES page. pxLeafClassName is
			// taken from the first ancestor, which is the leaf.
			if (this.hasNext())
			{
				aWriterPage.putString("pxLeafClassName", mAncestors.get(0).getName());
				aWriterPage.putString("pxHashKey", aAncestors.getHashKey());
			}
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext()
		{
			return (mPosition < mAncestors.size());
		}

		/** {@inheritDoc} */
		@Override
		public StringMap next()
		{
			// The same page is filled in and returned on every call, so each row must be consumed
			// before next() is called again. pxHeight is the list position: for ancestors [A, B,
			// C], the rows get heights 0, 1 and 2.
			ClassDefinition ancestor = this.mAncestors.get(this.mPosition);
			mWriterPage.putString("pxClassName", ancestor.getName());
			mWriterPage.putString("pxUCClassName", ancestor.getName().toUpperCase());
			mWriterPage.getProperty("pxHeight").setValue(this.mPosition);
			++this.mPosition;
			return this.mWriterPage;
		}

		/** {@inheritDoc} */
		@Override
		public void remove()
		{
		}
	}

	
	@Override
	public boolean isClassMapInDatabaseEnabled()
	{ 
		return this.isClassMapInDatabaseEnabled;
	}


	@Override
	public boolean isClassMapInDatabaseActive()
	{
		
		// Active requires both the enabled setting and the per-instance storage flag.
		return (isClassMapInDatabaseEnabled() && this.mStoreClassAncestorInfoInDB);
	}

	/**
	 * Write any pending ancestors list to the database. 
	 * @param borrowedRequestor
	 * @param aBase1
	 * @param aBase2
	 * @param aInputs
	 * @param aInfo
	 * @return the number of ancestor lists processed
	 * @throws PRException 
	 */
    public int processPendingAncestorWritesInner(IPRRequestor borrowedRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) throws PRException
    {
		// aInputs[0] must be an EngineDatabase and aInputs[1] a Boolean. The borrowed requestor is
		// destroyed in finally whether the call succeeds or fails.
		try
		{      	
			EngineDatabase engineDatabase = (EngineDatabase) aInputs[0];

			engineDatabase.getThread().getRequestor();
			// always pass in shared for tenant name
			borrowedRequestor.setTenantName("shared");

			return processPendingAncestorWrites(engineDatabase, ((Boolean)aInputs[1]).booleanValue(), borrowedRequestor);
		}
		catch (PRException ex)
		{ 
			oLog.error("Failed to execute processPendingAncestorWrites for" + borrowedRequestor.getId(), ex);
			throw ex;
		} 
		finally
		{
			PREngineProvider.getSession().static_RequestorPoolManager().destroyRequestor(borrowedRequestor.getId(), borrowedRequestor.getTenantIdentifier());
		} 

    }


    /**
	 * Write any pending ancestors list to the database. 
	 * @param aDatabase - the EngineDatabase representing this thread's database     
	 * @throws DatabaseException
	 */
	public int processPendingAncestorWrites(EngineDatabase aDatabase, boolean aCheckConsistency) throws DatabaseException
	{
	  return processPendingAncestorWrites(aDatabase,aCheckConsistency, null);
	}


	/**
   * Write any pending ancestors list to the database. 
   * @param aDatabase - the EngineDatabase representing this thread's database
	 * @param aRequestor 
   * @throws DatabaseException
   */

	public int processPendingAncestorWrites(EngineDatabase aDatabase, boolean aCheckConsistency, IPRRequestor aRequestor) throws DatabaseException
	{
		// When class map storage is not active, queued lists are discarded rather than kept.
		if (this.isClassMapInDatabaseActive())
		{
			if (this.mPendingAncestors.size() > 0)
			{
			  // Without a database thread the queue is left as it is, so a later call can write
			  // it.
			  if (aDatabase != null && aDatabase.getThread() != null)
			  {
          Set<String> failingAncestors = new HashSet<String>();

			  // Here we need to handle the case of the cmt running on a CMT Requestor thread
			  IPRThread thread; 
			  TransactionalSaver saver;

			  // When a requestor is given, its thread and that thread's database saver are used
			  // instead of those of aDatabase.
			  if (aRequestor != null) {
			      thread = (IPRThread)aRequestor.getThread();
	          saver = ((EngineDatabase) thread.getDatabase()).getTransactionalSaver();
			  } else {
		      thread = aDatabase.getThread();
		      saver = aDatabase.getTransactionalSaver();
			  }
			  
        // Every beginCriticalArea is paired with endCriticalArea in the outer finally.
        int nResults = beginCriticalArea(thread);
        int nTotalExceptions = 0;
        // This allows between 0 and 25 traced failures, with a default of 5.
        int nMaxExceptions   = PREngineProvider.getExec().getSettings().getAsInt("/intialization/maxancestorexceptions", 5, "Number of ancestor write exceptions must be between 0 and 25", 0, 25);
			  
				try
				{
					CpuTimer start = null, acc = null, end = null;
					ClipboardPage writerPage = null;
					int processed = 0, writes = 0;
					StringBuilder exceptionMessage = null;
					// Need to clear out all existing rows for a given ancestor first.
						
					String deleteSql = "DELETE FROM {Class:Data-Rule-ClassAncestor} where pxUCLeafClassName = {CLASSANCESTORWRITES.pxUCLeafClassName}";
					// In a multi-tenant environment the delete is also limited to the tenant, so
					// rows for the same class that belong to other tenants are kept.
					if(mIsMultiTenantEnv)
						deleteSql = StringUtils.concat(0, deleteSql," and ", "pzTenantId", " = {CLASSANCESTORWRITES.", "pzTenantId", "}");
					
					if (oLog.isInfoEnabled())
					{
						oLog.info("Processing " + this.mPendingAncestors.size() + " ancestor lists");
						start = CpuTimerFactory.acquire();
					}
					try
					{
						writerPage = thread.createPage("Data-Rule-ClassAncestor", "CLASSANCESTORWRITES");
						// Need to set system operator info
						ClipboardPage requestorPage = thread.getRequestorPage();
						writerPage.putString("pxCreateSystemID", thread.getNodePage().getString(".pxSystemNodeID"));
						writerPage.putString("pxCreateOperator", requestorPage.getString("pxUserIdentifier"));
						writerPage.putString("pxCreateOpName", requestorPage.getString("pxUserName"));
						writerPage.getProperty("pxCreateDateTime").setValue(new Date());

						boolean containedCMWorkPool = false;
						ClassAncestors ancestors = null;
						Map<String, ClassAncestorsDigest> digests = null;
						// The digest is read when a consistency check is requested, or when more
						// than gCheckConsistencyThreshold lists are pending. The DB byte governor
						// is turned off only for the read and turned back on in finally.
						if (aCheckConsistency || (this.mPendingAncestors.size() > gCheckConsistencyThreshold)) 
						{
						  try
						  {	
						    if (thread != null)
						      thread.setIgnoreDBByteGovernor(true);
						    digests = this.readDatabaseClassAncestorsDigest(aDatabase);
						  }
						  finally
						  {
							if (thread != null)
							  thread.setIgnoreDBByteGovernor(false);	    
						  }
						}
						// poll() drains until the queue is empty, so lists added while the loop
						// runs are processed too.
						while ((ancestors = this.mPendingAncestors.poll()) != null)
						{
							if (digests != null)
							{
								// In a multi-tenant environment the key has the form
								// "UCLEAF:tenant", the same form used when the digests are updated
								// below.
								String digestKey = mIsMultiTenantEnv ? StringUtils.concat(0, ancestors.getUCLeafClassName(),":",ancestors.mTenantId) : ancestors.getUCLeafClassName();
								ClassAncestorsDigest digest = digests.get(digestKey);
								// A list that already matches the database digest counts as
								// processed but not as a write.
								if (digest != null && digest.equals(ancestors))
								{
									if (oLog.isDebugEnabled())
									{
										oLog.debug("Skipping write of " + ancestors.getUCLeafClassName() + " since it is already in DB.");
									}
									++processed;
									continue;
								}
							}

							try
							{
						    oLog.info("Populating class ancestry table.");
								if (oLog.isDebugEnabled())
								{
									oLog.debug("Writing " + ancestors.getUCLeafClassName() + " since it is not present or correct in DB.");
									containedCMWorkPool = ancestors.getUCLeafClassName().equals("CMWORKPOOL-SUBCASE1");
								}
								// First delete any existing
								saver.replaceAll(new ClassAncestorStringMapIterator(writerPage, ancestors), deleteSql, ancestors.getUCLeafClassName());

								// Digests are updated in memory only when a consistency check was
								// requested; this is also the only case where digests is sure to
								// be non-null. An empty ancestor list removes the key instead of
								// storing an empty entry.
								if (aCheckConsistency) 
								{
								  String digestKey;
								  if(mIsMultiTenantEnv)
									  digestKey = StringUtils.concat(0, ancestors.getUCLeafClassName(),":",ancestors.mTenantId);
								  else
									  digestKey = ancestors.getUCLeafClassName();

								  if (ancestors.getSize() > 0)
								  {
								    digests.put(digestKey, ancestors);
								  }
								  else
								  {
								    digests.remove(digestKey);
								  }
								}
								
								++processed;
								++writes;
								
								// Every gDigestWriteThreshold writes (with 500, after the 500th,
								// 1000th, ... write) the digests are read again from the database,
								// which replaces any in-memory updates made since the last read.
								if (digests != null && (writes % gDigestWriteThreshold) == 0) 
								{
								  try
								  {	
									if (thread != null)
									  thread.setIgnoreDBByteGovernor(true);
								    digests = this.readDatabaseClassAncestorsDigest(aDatabase);
								  }
								  finally
								  {
									if (thread != null)
									  thread.setIgnoreDBByteGovernor(false);	  
								  }
								}								
							}
							catch (DatabaseException e)
							{
							  if (ancestors != null)
								failingAncestors.add(ancestors.getUCLeafClassName());

							  // Only the first nMaxExceptions failures are logged with a trace,
							  // and 0 logs all of them. For example, with a maximum of 5 and 8
							  // failures, 5 traces are logged and the message reports "5 of 8".
							  if (++nTotalExceptions <= nMaxExceptions || nMaxExceptions == 0)
							    oLog.error("Failed to save ancestor (" + ancestors.getUCLeafClassName() + ") to the database", e);
							}
						}

						if (nTotalExceptions > 0)
						{
						  exceptionMessage = StringBuilderFactory.acquire();
						  exceptionMessage.append("The following ancestor(s) failed to write: ");
						  exceptionMessage.append(failingAncestors);
						  if (nMaxExceptions != 0 && nTotalExceptions > nMaxExceptions)
						  {
						    exceptionMessage.append(".  Only ").append(nMaxExceptions).append(" of ").append(nTotalExceptions); 
						    exceptionMessage.append(" exceptions were shown.  Add or change the value of /intialization/maxancestorexceptions to see more tracebacks (0 for all).");
						  }
						  // This is thrown only after the whole queue has been drained, so the
						  // processed count is not returned when any write fails.
						  throw new DatabaseException(exceptionMessage.toString());
						}
						
						if (oLog.isInfoEnabled())
						{
							end = CpuTimerFactory.acquire();
							acc = CpuTimerFactory.acquire(false);
							acc.accumulate(end, start);
							oLog.info("Processed " + processed + " ancestor lists in " + acc.formatWall(true) + " seconds (wall)");							
						}
						
						
						if (oLog.isDebugEnabled() && containedCMWorkPool) {
  					  // Log the ancestry stored in the database for CMWorkPool-SubCase1
  					  String classSQL = "select pxClassName as \"pxClassName\" from {Class:Data-Rule-ClassAncestor} where pxLeafClassName = 'CMWorkPool-SubCase1' order by pxHeight";
  					  ClipboardPage listPageIndex = aDatabase.getThread().createPage("Code-Pega-List","");
  					  listPageIndex.putString("pyMaxRecords","0");
  					  listPageIndex.putString("pyObjClass", "Data-Rule-ClassAncestor");       

  					  int countIndex = aDatabase.executeRDB(classSQL, listPageIndex);
  					  ClipboardProperty pxResultsPropIndex = listPageIndex.getProperty("pxResults");
  					  StringBuilder sb = new StringBuilder();
  					  sb.append('[');
  					  // pxResults pages are numbered from 1.
  					  for (int i=1;i<=countIndex;i++) {
  					    if (i!=1)
  					      sb.append("|");
  					    ClipboardPage  resultPageIndex = pxResultsPropIndex.getPageValue(i);
  					    sb.append(resultPageIndex.getString("pxClassName"));
  					  }
  					  sb.append(']');
  					  oLog.debug("RNF, class hier in db for CMWorkPool-SubCase1= " + sb.toString());	
						}

						// The integrity report is produced only when a consistency check was
						// requested.
						if (aCheckConsistency && oLog.isWarnEnabled()) 
						{
							String report = this.generateAncestorIntegrityReport(digests);
							if (report != null && oLog.isWarnEnabled())
							{
								oLog.warn("ClassMap ancestor consistency reports problems:\n" + report);
							}
						}

						return processed;
					} 
					finally
					{
						// Pooled builders and timers are returned, and the writer page is removed
						// from the clipboard, on every exit.
						if (exceptionMessage != null)
						{
							StringBuilderFactory.release(exceptionMessage);
						}
						if (writerPage != null)
						{
							writerPage.removeFromClipboard();
						}
						// Timers are acquired only when info logging is enabled, so each one may
						// be null here.
						if (start != null) CpuTimerFactory.release(start);
						if (end != null) CpuTimerFactory.release(end);
						if (acc != null) CpuTimerFactory.release(acc);
					}		  
        }
				finally
				{
					endCriticalArea(thread, nResults);
				}
			  }
        else
        {
          if (oLog.isDebugEnabled()) oLog.debug("Could not save ancestor list because the system is not fully initialized. Assuming retry.", new Throwable());
        }
			}
		}
		else
		{
			if (oLog.isDebugEnabled())
				oLog.debug("Class map ancestor processing is disabled. Clearing " + this.mPendingAncestors.size() + " enqueued items.");

			this.mPendingAncestors.clear();
		}

		return 0;
	}

	
	Map<String, ClassAncestorsDigest> readDatabaseClassAncestorsDigest(EngineDatabase aDatabase)
	{
	  return readDatabaseClassAncestorsDigest(aDatabase, new DataStoreManager((DatabaseImpl)aDatabase));
	}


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
      PRClass aClass = ClassMapImpl.this.mMap.get(StringUtils.toUpperCase(null, aClassName));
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
}
