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

}
