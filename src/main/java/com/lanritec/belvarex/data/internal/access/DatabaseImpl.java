/*
 * Each instance keeps a map of named transaction frames with one current frame, and most instance
 * methods act on that frame: saves and deletes add deferred operations to it, and commit hands
 * those operations and the frame's release-on-commit locks to UpdateProcessor. The reporter stack,
 * lock manager, date formats and batch processor are built on first use and then kept for the
 * instance's life, while a static flag and the class lock guard the class map's one-time setup in
 * the constructor. Two private templates, withSQLGenerator and withMetaData, borrow a connection
 * from the current frame's store, run a callback, wrap failures as DatabaseException and give the
 * connection back in a finally block. The system pulse uses them in turn: stored procedures give a
 * time window, a query reads the updates cache entries that other nodes posted in it, and an
 * update records the window's end for this node.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.Saveable;
import com.lanritec.belvarex.data.external.access.TransactionalSaver;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.database.schema.SchemaBuilder;
import com.lanritec.belvarex.data.internal.access.database.schema.SchemaDesigner;
import com.lanritec.belvarex.data.internal.access.database.schema.SchemaDesignerUtility;
import com.lanritec.belvarex.data.internal.access.database.schema.SchemaValidationUtil;
import com.lanritec.belvarex.data.internal.database.uploadutility.DataUploader;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.lock.LockCacheCreator;
import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.data.internal.lock.SystemLockTimer;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValuesRetriever;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.ConnectionBroker;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterStack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.schema.Index;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesignerUtility;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaValidationUtil;
import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.DistinctQueryInfo;
import com.lanritec.belvarex.priv.database.uploadutility.MultiPackagePegaUploader;
import com.lanritec.belvarex.priv.database.uploadutility.PegaDataUploader;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.BaseDatabaseDetails;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The engine's database interface of one requestor thread. It holds the thread's state (its
 * named transactions with their deferred operations, connection store and release-on-commit
 * locks, the lock manager, the reporter stack) and hands each operation on to the data layer's
 * classes that do the work: Opener, Saver, Deleter, Lister, the rule resolvers, UpdateProcessor
 * (commit), CacheUtil, the DDL executor and the schema classes.
 */
public class DatabaseImpl implements EngineDatabase
{
  /**
   * Holds what ModuleVersion.register returns for this class's identifier string. The registration
   * happens when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseImpl.java $");

  /**
   * One logger for the class, used by the static reporting helpers and by the instance methods
   * alike.
   */
  private static final LogHelper oLog = new LogHelper(DatabaseImpl.class);

  /** Time zone of the dates the engine writes to and reads from the database. */
  public static final TimeZone oDefaultTimeZone = TimeZone.getTimeZone("GMT");

  /** Name of the transaction a database interface starts in. */
  static final String DEFAULT_TRANSACTION_NAME = "default";

  /** Ruleset of the engine's own rules. */
  private static final String BASE_RULESET_NAME = "Pega-RULES";

  /**
   * Setting keys. Each getter below reads its setting again on every call and supplies its own
   * default when the setting is absent, so a changed setting takes effect on the next call without
   * rebuilding this object.
   */
  private static final String SETTING_OPTIME_THRESHOLD = "alerts/database/operationTime/threshold";
  private static final String SETTING_PACKAGE_THRESHOLD = "alerts/database/packageTime/threshold";
  private static final String SETTING_SUPPRESS_INSERTS = "database/suppressInserts";
  private static final String SETTING_LOCK_BEAN = "database/locking/useLockBean";
  private static final String SETTING_LOCK_CACHE = "database/locking/cacheEnabled";
  private static final String SETTING_LOCK_EXPIRATION_MINUTES = "database/locking/expirationMinutes";
  private static final String SETTING_SHOW_SQL = "database/showSQLInListPage";
  private static final String SETTING_NOTIFY_OTHER_SYSTEMS = "database/notifyOtherSystems";
  private static final String SETTING_CUSTOM_UNIQUE_ID_PROCEDURE = "database/customUniqueIdProcedure";
  private static final String SETTING_BATCH_SIZE = "database/batchUpdates/size";

  /**
   * A node-wide running total shared by every instance. It is atomic so that concurrent threads
   * can add to it without the class lock.
   */
  private static final java.util.concurrent.atomic.AtomicLong gInputBytes = new java.util.concurrent.atomic.AtomicLong();

  /**
   * Checked before the class lock is taken, so that once setup has completed, later constructions
   * skip both the lock and the class map's init.
   */
  private static boolean gIsInit = false;

  /** Reserved words of SQL that no column may be named (the ones all the supported platforms share). */
  private static final Set<String> SQL_RESERVED_WORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
    "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "CROSS",
    "CURRENT", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FOR", "FOREIGN", "FROM", "FULL",
    "GRANT", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "NOT", "NULL",
    "ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "SELECT", "SET", "TABLE", "THEN", "TO", "UNION",
    "UNIQUE", "UPDATE", "USER", "VALUES", "WHEN", "WHERE", "WITH"));

  /**
   * Null for a thread-less interface. Methods that read the node page or create pages through it
   * (newListPage, performSystemPulse, setDataNodeState, executeExtract) need a thread. Others,
   * such as getHostName, tenantId and getLockManager, check for null first.
   */
  private final IPRThread mThread;
  /**
   * Only stored and returned by isRequestorSystem within this class.
   */
  private final boolean mIsRequestorSystem;
  private final String mSchemaName;

  /**
   * Frames by transaction name. This class only adds entries, in the constructor and in
   * setCurrentTransaction, so returning to a name resumes that frame with its pending work.
   */
  private final Map<String, NamedTransactionFrame> mTransactions = new HashMap<String, NamedTransactionFrame>();
  /**
   * Never null: the constructor sets it to the default frame, and it is only ever replaced by a
   * frame taken from mTransactions.
   */
  private NamedTransactionFrame mCurrentTransaction;

  /**
   * Created on first use by getReporterStack and kept afterwards.
   */
  private ReporterStack mReporterStack;
  /**
   * Built on first use by getLockManager, with settings read at that moment. Later setting changes
   * do not reach an existing manager.
   */
  private LockManager mLockManager;
  /**
   * Both formats are built lazily by their synchronized getters. The first uses GMT; the second
   * uses the JVM's default time zone.
   */
  private DateFormat mDateFormat;
  private DateFormat mLocalTimeZoneDateFormat;

  /**
   * Starts true. setRequireLocksForCommit returns the previous value so that a caller can restore
   * it afterwards.
   */
  private boolean mRequireLocksForCommit = true;
  /**
   * When false, performTriggers returns without running any trigger.
   */
  private boolean mTriggersEnabled = true;
  /**
   * Only recorded by validateInstances and reported by areInstancesValidated.
   */
  private boolean mInstancesValidated = false;
  private boolean mAgentUpdated = false;
  /**
   * While true, each commit first commits the pending batch. Leaving batch mode through
   * setIsBatchMode also commits it.
   */
  private boolean mIsBatchMode = false;
  /**
   * Created the first time batch mode is switched on, and kept after batch mode ends, so
   * getCurrentBatchCount can still report it.
   */
  private BatchProcessor mBatchProcessor;
  /**
   * Written only by recordActivity; it is read back only for the debug log line.
   */
  private String mLastActivity;
  /**
   * Non-null while class mapping saves are being held; null means each save migrates at once.
   */
  private List<ClipboardPage> mPendingClassMappings;

  //==================================================================================================
  //  Creation

  /**
   * Creates the database interface of a thread (null for a thread-less interface, as the class
   * map and the command line extract use).
   */
  public static DatabaseImpl newDatabaseImpl(IPRThread aThread) throws ConfigurationException
  {
    // Declares ConfigurationException, but a failure of the class map's setup comes out of the
    // constructor as a PRRuntimeError instead.
    return new DatabaseImpl(aThread, false, null);
  }

  public DatabaseImpl(IPRThread aThread)
  {
    this(aThread, false, null);
  }

  public DatabaseImpl(IPRThread aThread, boolean aIsRequestorSystem)
  {
    this(aThread, aIsRequestorSystem, null);
  }

  public DatabaseImpl(IPRThread aThread, String aSchemaName)
  {
    this(aThread, false, aSchemaName);
  }

  /**
   * All public constructors end here. The schema name and the requestor-system flag are fixed for
   * the instance's life.
   */
  private DatabaseImpl(IPRThread aThread, boolean aIsRequestorSystem, String aSchemaName)
  {
    mThread = aThread;
    mIsRequestorSystem = aIsRequestorSystem;
    mSchemaName = aSchemaName;
    // The default frame is registered in the map as well as made current. That way
    // setCurrentTransaction(null) or ("") comes back to this same frame, with its deferred
    // operations and locks.
    mCurrentTransaction = new NamedTransactionFrame(this, DEFAULT_TRANSACTION_NAME);
    mTransactions.put(DEFAULT_TRANSACTION_NAME, mCurrentTransaction);
    // The one-time setup of the older engine's database: the first database made (with a thread
    // or without) reads the class definitions into the class map. Set only when it completes, so
    // the next database retries after a failure.
    if (!gIsInit)
    {
      synchronized (DatabaseImpl.class)
      {
        try
        {
          // The class map reads the definitions through the given thread, which may be null.
          PREngineProvider.getData().getClassMap().init(aThread);
        }
        catch (DatabaseException e)
        {
          // Constructors declare no checked exceptions, so the database failure is wrapped as an
          // unchecked error. No instance is created in that case.
          throw new com.lanritec.belvarex.pub.PRRuntimeError("Problem reading class definitions", e);
        }
      }
      gIsInit = true;
    }
  }

  //==================================================================================================
  //  Static services the data layer's classes call

  /**
   * The connection manager of the engine's databases. Callers use it where no database exception
   * is expected, so a failure to set it up comes as an unchecked exception.
   */
  public static ConnectionManager getConnectionManager()
  {
    try
    {
      return DataProviderBridge.get().getConnectionManager();
    }
    catch (DatabaseException e)
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to set up the connection manager", e);
    }
  }

  /**
   * The broker that hands out the data store connections. Callers hand this method around as a
   * supplier, so a failure to set the broker up comes as an unchecked exception.
   */
  public static ConnectionBroker getConnectionBroker()
  {
    try
    {
      return DataProviderBridge.get().getConnectionBroker();
    }
    catch (DatabaseException e)
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to set up the connection broker", e);
    }
  }

  /** Doubles each single quote, so that a value stands as a literal in SQL. */
  public static String escapeSQL(String aValue)
  {
    // Null, or a value without quotes, comes back as the same reference with no copy made.
    if (aValue == null || aValue.indexOf('\'') < 0)
      return aValue;
    // The spare 8 characters hold up to 8 doubled quotes before the builder has to grow. For
    // example, O'Neil becomes O''Neil, 7 characters from 6.
    StringBuilder buf = new StringBuilder(aValue.length() + 8);
    for (int i = 0; i < aValue.length(); i++)
    {
      char c = aValue.charAt(i);
      // The character is always copied, and a quote gets a second copy right after it. So '' in
      // the input becomes '''' in the output.
      buf.append(c);
      if (c == '\'')
        buf.append('\'');
    }
    return buf.toString();
  }

  /** Milliseconds beyond which a database operation is reported (alert PEGA0005). */
  public static long getOpTimeThreshold()
  {
    // This threshold comes from the data provider bridge, not from the operation-time setting key
    // above.
    return DataProviderBridge.get().getOPTIMETHRESHOLD();
  }

  /** Milliseconds beyond which packaging the results of a query is reported (alert PEGA0042). */
  public static long getPackageTimeThreshold()
  {
    // The default is 500 milliseconds when the setting is absent.
    return PREngineProvider.getExec().getSettings().getAsInt(SETTING_PACKAGE_THRESHOLD, 500);
  }

  /** Whether the values of prepared statements are kept out of logs and traces. */
  public static boolean suppressInserts()
  {
    // Defaults to false, so values may appear in logs unless the setting is turned on.
    return PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_SUPPRESS_INSERTS, false);
  }

  /** Whether locks are taken through the lock bean rather than the lock table. */
  public static boolean isLockingWithLockBean()
  {
    // Defaults to false, which means the lock table.
    return PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_LOCK_BEAN, false);
  }

  public static String getBaseRulesetName()
  {
    return BASE_RULESET_NAME;
  }

  /**
   * Counts bytes read from instance streams, for the thread's and the node's statistics. Not under
   * the class lock: the class map's one-time setup holds that lock while it reads instances.
   */
  public static void incrementInputByteCounters(long aBytes, PRThread aThread)
  {
    // Adds to the one node-wide total that getInputBytes returns. The thread argument is not read
    // here.
    gInputBytes.addAndGet(aBytes);
  }

  public static long getInputBytes()
  {
    return gInputBytes.get();
  }

  /** Turns auto-commit off on the connection and starts a transaction on it. */
  public static void setAutoCommitOffAndStartTransaction(DataStoreConnection aConnection) throws SQLException
  {
    // Only switches when auto-commit is on. A connection already in manual mode keeps whatever
    // work it has open. With auto-commit off, the next statement begins a transaction that lasts
    // until a commit or rollback.
    if (aConnection.getAutoCommit())
      aConnection.setAutoCommit(false);
  }

  /** Commits (or rolls back, when the action failed), restores auto-commit and ends the transaction. */
  public static void commitOrRollbackAndRestoreAutoCommitAndEndTransaction(boolean aDatabaseActionSucceeded, DataStoreConnection aConnection)
    throws SQLException, com.lanritec.belvarex.pub.database.JTAException
  {
    // All the work, including the choice between commit and rollback, happens in Committer.
    Committer.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(aDatabaseActionSucceeded, aConnection);
  }

  /** Logs the warnings a statement or connection left. */
  public static void reportWarnings(LogHelper aLog, SQLWarning aWarning, String aDoing)
  {
    // Walks the whole chain through getNextWarning and logs one line per warning. A null warning
    // logs nothing.
    for (SQLWarning w = aWarning; w != null; w = w.getNextWarning())
      aLog.warn("Database warning while " + aDoing + ": " + w.getMessage() + " (SQLState " + w.getSQLState() + ", code " + w.getErrorCode() + ")");
  }

  /** Puts an error message on a message page (a list page), or logs it when there is no page. */
  public static void reportErrorOnMsgPage(ClipboardPage aMsgPage, String aMessage, Throwable aCause)
  {
    // The message goes on the page when there is one, and is logged in every case, with the
    // cause's stack when one is given.
    if (aMsgPage != null)
      aMsgPage.addMessage(aMessage);
    if (aCause != null)
      oLog.error(aMessage, aCause);
    else
      oLog.error(aMessage);
  }

  /** The keys of an instance as "name=value" pairs, for messages. */
  public static String generateKeyListStatic(StringMap aKeys)
  {
    // Null keys give an empty string rather than null, so callers can append the result to a
    // message.
    if (aKeys == null)
      return "";
    StringBuilder buf = new StringBuilder();
    for (Iterator it = aKeys.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      if (buf.length() > 0)
        buf.append(", ");
      // For example, keys pxObjClass=Data-X and pyName=A give "pxObjClass=Data-X, pyName=A", in
      // the key set's iteration order.
      buf.append(key).append('=').append(aKeys.getString(key));
    }
    return buf.toString();
  }

  /** Removes from an opened page the properties that only the open used (the locking information). */
  public static void trimUnwantedPropertiesFromOpenedPage(ClipboardPage aPage)
  {
    if (aPage == null)
      return;
    // A null page is ignored. Removing a property the page lacks is left to the page's own remove.
    aPage.remove("pxLockHandle");
    aPage.remove("pxLockInfo");
  }

  /** Notes the change of an instance for the caches of this node (see UpdateProcessor.noteChange). */
  public static void noteChange(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, DatabaseImpl aDB)
  {
    // Passes false for the fourth flag, as clearInvalidSystemCaches does for an update.
    UpdateProcessor.noteChange(aPage, aIsUpdate, aIsDelete, false, aDB);
  }

  public static void processChangesFromPulse(DatabaseImpl aDB, List aChanges)
  {
    // A new ProcessChangesFromPulse is made per call, so this class keeps no state between pulses.
    new ProcessChangesFromPulse(aDB).processChangesFromPulse(aChanges);
  }

  /**
   * The three dump methods write the bridge's class map, database information map and table map,
   * in that order of method, to the given writer.
   */
  public static void dumpClassMapInfo(PrintWriter aWriter)
  {
    DataProviderBridge.get().getClassMap().dump(aWriter);
  }

  public static void dumpDBNameInfo(PrintWriter aWriter)
  {
    DataProviderBridge.get().getDatabaseInformationMap().dump(aWriter);
  }

  public static void dumpDBTableInfo(PrintWriter aWriter)
  {
    DataProviderBridge.get().getTableMap().dump(aWriter);
  }

  public static ClipboardPage openStaticContentRule(DatabaseImpl aDB, StringMap aKeys, RulesetList aRuleSetList) throws DatabaseException
  {
    // The ruleset list's hash is computed here, through the session's authorization utilities. A
    // null list gives a null hash.
    return OpenRuleResolver.openStaticContentRule(aDB, aKeys, aRuleSetList, hashOf(aRuleSetList));
  }

  //==================================================================================================
  //  Thread, transactions and state

  @Override
  public IPRThread getThread()
  {
    return mThread;
  }

  public boolean isRequestorSystem()
  {
    return mIsRequestorSystem;
  }

  /** The schema (tenant data schema) this interface was created for, or null for the default. */
  public String getSchemaName()
  {
    return mSchemaName;
  }

  public ReporterStack getReporterStack()
  {
    // Created once per interface; getReporter, recordCustomAction and performSystemPulse all push
    // onto this same stack.
    if (mReporterStack == null)
      mReporterStack = PREngineProvider.getMon().ctorReporterStack(this);
    return mReporterStack;
  }

  @Override
  public Reporter getReporter()
  {
    // The top reporter of the stack, which is created first if needed.
    return getReporterStack().getTop();
  }

  @Override
  public Transaction getConnectionStore()
  {
    // The connection store belongs to the current named transaction, so switching transactions
    // also switches connections.
    return mCurrentTransaction.getConnectionStore();
  }

  /** Makes the given transaction the connection store of the current named transaction. */
  public void swapInNewTransaction(Transaction aTransaction)
  {
    // Replaces only the current frame's store. rollback uses this to install the store that
    // Transaction.rollback returns.
    mCurrentTransaction.setTransaction(aTransaction);
  }

  public <T> T doInTransaction(TransactionAttribute aAttribute, TransactionActionAdapter<T> aOperation, ResourceSet aResources) throws DatabaseException
  {
    // A new DataStoreManager is built per call, bound to this interface, so no manager state
    // survives between calls.
    return new DataStoreManager(this).doInTransaction(aAttribute, aOperation, aResources);
  }

  @Override
  public DeferredOperationsImpl getDeferredOperationsForUpdate()
  {
    // Deferred saves and deletes collect here, in the current frame, until commit or
    // flushDeferredOps processes them.
    return mCurrentTransaction.getDeferredOperations();
  }

  /** Replaces the deferred operations of the current transaction (Saver and Deleter swap in a fresh list). */
  void setDeferredOperations(DeferredOperationsImpl aOps)
  {
    mCurrentTransaction.setDeferredOperationsList(aOps);
  }

  @Override
  public Collection getDeferredOps()
  {
    // A read-only wrapper: callers cannot add or remove operations through it.
    return Collections.unmodifiableCollection(getDeferredOperationsForUpdate().getOps());
  }

  @Override
  public String getCurrentTransactionName()
  {
    return mCurrentTransaction.getName();
  }

  @Override
  public void setCurrentTransaction(String aName)
  {
    // Null or empty names mean the default frame, so setCurrentTransaction("") returns to
    // "default".
    String name = (aName == null || aName.length() == 0) ? DEFAULT_TRANSACTION_NAME : aName;
    NamedTransactionFrame frame = mTransactions.get(name);
    // A new name gets a fresh frame with no pending work. A known name resumes its frame exactly
    // as it was left.
    if (frame == null)
    {
      frame = new NamedTransactionFrame(this, name);
      mTransactions.put(name, frame);
    }
    mCurrentTransaction = frame;
  }

  @Override
  public void assertTransactionComplete() throws DatabaseException
  {
    // Checks only the current frame; other named frames may still hold work.
    mCurrentTransaction.assertComplete();
  }

  @Override
  public void setSuppressFinishTransaction(boolean aValue)
  {
    mCurrentTransaction.setSuppressFinishTransaction(aValue);
  }

  @Override
  public void diagnosticDestroy()
  {
    // Covers every frame ever created on this interface, not just the current one.
    for (NamedTransactionFrame frame : mTransactions.values())
      frame.diagnosticDestroy();
  }

  @Override
  public boolean executingUpdate()
  {
    return mCurrentTransaction.isExecutingUpdates();
  }

  void setExecutingUpdates(boolean aValue)
  {
    mCurrentTransaction.setExecutingUpdates(aValue);
  }

  /** Adds a lock to those released when the current transaction commits. */
  public void addLock(String aLockName)
  {
    // The locks are held in a set, so adding a name twice keeps one entry, and removeLock then
    // takes it out entirely.
    mCurrentTransaction.getReleaseOnCommitLocks().add(aLockName);
  }

  /** Takes a lock out of those released on commit (it is kept after the commit). */
  public void removeLock(String aLockName)
  {
    mCurrentTransaction.getReleaseOnCommitLocks().remove(aLockName);
  }

  public boolean isReleaseOnCommitLock(String aLockName)
  {
    return mCurrentTransaction.getReleaseOnCommitLocks().contains(aLockName);
  }

  @Override
  public boolean requireLocksForCommit()
  {
    return mRequireLocksForCommit;
  }

  @Override
  public boolean setRequireLocksForCommit(boolean aValue)
  {
    // Both setters return the previous value so that a caller can put it back, for example in a
    // finally block.
    boolean old = mRequireLocksForCommit;
    mRequireLocksForCommit = aValue;
    return old;
  }

  @Override
  public boolean setTriggersEnabled(boolean aValue)
  {
    boolean old = mTriggersEnabled;
    mTriggersEnabled = aValue;
    return old;
  }

  /** Runs the triggers of the instance for the action ("s" save, "d" delete, "cs"/"cd" on commit). */
  public void performTriggers(String aAction, ClipboardPage aInstance)
  {
    // A new TriggerHandler is made per call, with the trigger support from the exec provider. When
    // triggers are disabled, nothing is called at all.
    if (mTriggersEnabled)
      new TriggerHandler(this).performTriggers(aAction, aInstance, PREngineProvider.getExec().getTrigger());
  }

  @Override
  public boolean isAgentUpdated()
  {
    return mAgentUpdated;
  }

  @Override
  public void setAgentUpdated(boolean aValue)
  {
    mAgentUpdated = aValue;
  }

  public boolean isNotifyOtherSystemsEnabled()
  {
    // Defaults to true when the setting is absent.
    return PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_NOTIFY_OTHER_SYSTEMS, true);
  }

  @Override
  public LockManager getLockManager()
  {
    if (mLockManager == null)
    {
      try
      {
        // Defaults to 120 minutes, which gives 120 * 60 * 1000 = 7,200,000 ms to the timer below.
        // The product is int arithmetic, so it stays exact only up to 35,791 minutes.
        int minutes = PREngineProvider.getExec().getSettings().getAsInt(SETTING_LOCK_EXPIRATION_MINUTES, 120);
        mLockManager = LockManagerImpl.getCreator()
          .setDatabase(this)
          .setLockCache(LockCacheCreator.createFromEnabledFlag(PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_LOCK_CACHE, true)))
          .setLockTimer(new SystemLockTimer(minutes * 60 * 1000))
          .setRequestorReader(new LockManagerImpl.RequestorIDReader()
            {
              public String get()
              {
                return mThread == null ? null : mThread.getRequestor().getId();
              }
            })
          .setSystemName(mThread == null ? null : mThread.getNodePage().getString("pxSystemName"))
          .create();
      }
      catch (DatabaseException e)
      {
        // getLockManager declares no checked exception, so a failure to build the manager is
        // unchecked. The field stays null, and the next call tries again.
        throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to create the lock manager", e);
      }
    }
    return mLockManager;
  }

  @Override
  public String getHostName()
  {
    // With a thread, the node ID comes from the node page. Without one, it is the local host's
    // name, or the literal "localhost" when that name cannot be resolved.
    if (mThread != null)
      return mThread.getNodePage().getString("pxSystemNodeID");
    try
    {
      return java.net.InetAddress.getLocalHost().getHostName();
    }
    catch (java.net.UnknownHostException e)
    {
      return "localhost";
    }
  }

  @Override
  public synchronized DateFormat getDateFormat()
  {
    if (mDateFormat == null)
    {
      // Synchronized so that two callers cannot build two instances. The format is fixed to GMT
      // (oDefaultTimeZone) once, when it is built.
      mDateFormat = new SimpleDateFormat(sDateFormat);
      mDateFormat.setTimeZone(oDefaultTimeZone);
    }
    return mDateFormat;
  }

  @Override
  public synchronized DateFormat getLocalTimeZoneDateFormat()
  {
    // Same pattern as getDateFormat, but without setting a zone, so it formats in the JVM's
    // default time zone.
    if (mLocalTimeZoneDateFormat == null)
      mLocalTimeZoneDateFormat = new SimpleDateFormat(sDateFormat);
    return mLocalTimeZoneDateFormat;
  }

  @Override
  public boolean getPrePostSQLVisibility()
  {
    // Defaults to false.
    return PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_SHOW_SQL, false);
  }

  public String getCustomUniqueIdProcedure()
  {
    // Null when the setting is absent.
    return PREngineProvider.getExec().getSettings().getSetting(SETTING_CUSTOM_UNIQUE_ID_PROCEDURE, null);
  }

  /** The tenant hash of the thread's requestor in a multi-tenant system ("shared" without a thread), else null. */
  String tenantId()
  {
    // Outside a multi-tenant environment, the answer is null whether or not there is a thread.
    if (!DataProviderBridge.get().isMultiTenantEnvironment())
      return null;
    // A thread-less interface in a multi-tenant environment uses the literal "shared". Contrast
    // getTenantForStaticContentResolution, which returns null in that case.
    return mThread == null ? "shared" : mThread.getRequestor().getTenantIDHash();
  }

  @Override
  public String getTenantForStaticContentResolution()
  {
    // Null in two cases: outside multi-tenancy, and without a thread.
    if (!DataProviderBridge.get().isMultiTenantEnvironment() || mThread == null)
      return null;
    return mThread.getRequestor().getTenantIDHash();
  }

  @Override
  public Object getSerializedForm()
  {
    // Covers only the current frame's deferred operations. Other named frames are not part of the
    // serialized form.
    return getDeferredOperationsForUpdate().getSerializedForm();
  }

  @Override
  public void restoreSerializedForm(Object aRestore)
  {
    getDeferredOperationsForUpdate().restoreSerializedForm(aRestore);
  }

  @Override
  public void recordActivity(boolean aAnonymousRequest, String aClassName, String aActivityCode, String aDetail)
  {
    // For example, activity "Save" on class "Data-X" with no detail gives "Save Data-X"; with
    // detail "d" it gives "Save Data-X: d".
    mLastActivity = aActivityCode + " " + aClassName + (aDetail == null ? "" : ": " + aDetail);
    if (oLog.isDebugEnabled())
      oLog.debug("activity " + mLastActivity + (aAnonymousRequest ? " (anonymous)" : ""));
  }

  @Override
  public void recordCustomAction(String aMessage)
  {
    // Pushing and then popping at once records the message through the reporter stack without
    // wrapping any work.
    Reporter reporter = getReporterStack().push(aMessage);
    getReporterStack().pop(reporter);
  }

  @Override
  public void recordAssembly(boolean aIsHit, String aSubKey, String aRuleName)
  {
    // Assembly hits and misses are only logged, at debug level.
    if (oLog.isDebugEnabled())
      oLog.debug("assembly " + (aIsHit ? "hit" : "miss") + " for " + aRuleName + " (" + aSubKey + ")");
  }

  //==================================================================================================
  //  Commit and rollback

  @Override
  public void commit() throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException
  {
    commit(false);
  }

  @Override
  public void commit(boolean aLocked) throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException
  {
    // In batch mode, the pending batch is committed before the frame's deferred operations are
    // processed.
    if (mIsBatchMode)
      commitBatch();
    DeferredOperationsImpl ops = getDeferredOperationsForUpdate();
    Set<String> locks = mCurrentTransaction.getReleaseOnCommitLocks();
    // The third argument is the release-locks flag, as flushDeferredOps shows. So commit() and
    // commit(false) release the frame's release-on-commit locks, and commit(true) keeps them.
    new UpdateProcessor(ops, locks, !aLocked, this).processUpdates();
  }

  @Override
  public void rollback() throws DatabaseException
  {
    // The deferred operations are rolled back first. The connection store is rolled back only when
    // it is in a transaction, and the store that rollback returns replaces the old one.
    getDeferredOperationsForUpdate().rollback();
    Transaction txn = getConnectionStore();
    if (txn != null && txn.isInTransaction())
      swapInNewTransaction(txn.rollback());
  }

  @Override
  public void flushDeferredOps(boolean aReleaseLocks) throws DatabaseException
  {
    // Unlike commit, this does not commit a pending batch, and the caller chooses directly whether
    // locks are released.
    new UpdateProcessor(getDeferredOperationsForUpdate(), mCurrentTransaction.getReleaseOnCommitLocks(), aReleaseLocks, this).processUpdates();
  }

  @Override
  public void cancelDeferredOps() throws DatabaseException
  {
    // Drops every pending operation of the current frame; nothing is sent to the database.
    getDeferredOperationsForUpdate().clear();
  }

  @Override
  public void cancelDeferredUpdate(ClipboardPage aPage) throws DatabaseException
  {
    // The handle is computed from the page's keys, which fails with DatabaseException when the
    // page's class cannot be found.
    getDeferredOperationsForUpdate().cancel(getHandle(aPage));
  }

  @Override
  public boolean cancelDeferredQueueItem(String aInsKey) throws DatabaseException
  {
    // Cancels by instance key and returns what the deferred list's cancel reports.
    return getDeferredOperationsForUpdate().cancel(aInsKey);
  }

  @Override
  public boolean assertThreadLocalConnectionsClear()
  {
    Transaction txn = getConnectionStore();
    // True when there is no store at all, or when the store is not in a transaction.
    return txn == null || !txn.isInTransaction();
  }

  @Override
  public void bootstrapSave(ClipboardPage aPage, boolean aValidate) throws DatabaseException
  {
    // The flags, in Saver's order: not only-if-new, no security check, save with errors when
    // validation is off (!aValidate), ignore the system updates cache, set the save date and time,
    // default history handling.
    Saver.saveDeferred(aPage, false, false, !aValidate, true, true, null, this);
  }

  @Override
  public void bootstrapCommit() throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException
  {
    // The same as commit(false), so release-on-commit locks are released.
    commit(false);
  }

  @Override
  public void saveInOwnTransaction(ClipboardPage aPage, boolean aCheckSecurity, boolean aFlushDeferredOps) throws DatabaseException
  {
    String previous = getCurrentTransactionName();
    // The frame name is "own:" plus the page's handle. For example, handle DATA-X A gives
    // "own:DATA-X A". The caller's pending work stays in its own frame and is not committed here.
    setCurrentTransaction("own:" + getHandle(aPage));
    try
    {
      Saver.saveDeferred(aPage, false, aCheckSecurity, false, false, true, null, this);
      commit(false);
    }
    finally
    {
      // Restored even when the save or commit fails, so the caller continues in its own frame.
      setCurrentTransaction(previous);
    }
    // Runs after the switch back, so it flushes the caller's frame without releasing its locks.
    if (aFlushDeferredOps)
      flushDeferredOps(false);
  }

  //==================================================================================================
  //  Open

  private Opener opener()
  {
    // A new Opener is made per call; it holds this interface and no state across opens.
    return new Opener(this);
  }

  /** The rulesets of the thread's authorization, with the base ruleset. */
  private RulesetList getRulesetList()
  {
    // Null without a thread. Callers pass this on as the ruleset list, and hashOf turns it into a
    // null hash.
    if (mThread == null)
      return null;
    RulesetList rs = ((com.lanritec.belvarex.session.external.authorization.IAuthorization) mThread.getAuthorization()).getRuleSets();
    // The list comes from the thread's authorization, and the base ruleset is made sure of before
    // it is used for resolution.
    rs.makeSureBaseRulesetIsIncluded();
    return rs;
  }

  private static String hashOf(RulesetList aRuleSetList)
  {
    return aRuleSetList == null ? null : PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(aRuleSetList);
  }

  @Override
  public ClipboardPage open(StringMap aKeys, boolean aLock) throws DatabaseException
  {
    // No security check here, as the older engine's two-argument open: the engine's own reads
    // (settings, its system, the role objects the access check itself is built from) come this way.
    return open(aKeys, aLock, false, false, null);
  }

  @Override
  public ClipboardPage open(StringMap aKeys, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo) throws DatabaseException
  {
    EngineClassDefinition.I instanceClass = getClassFromKeys(aKeys);
    RulesetList rs = getRulesetList();
    // The eighth argument is the stale flag: false here and true in openIfStale, which is the main
    // difference between the two calls. The last argument is the return-false-if-not-stale flag.
    return opener().open(this, instanceClass, aKeys, null, rs, hashOf(rs), aCheckSecurity, false, aLock,
                         aUnlockOnCommit, aLockInfo, null, false, true, false, false);
  }

  @Override
  public ClipboardPage open(StringMap aKeys, RulesetList aRuleSetList, String aClassName, boolean aLock) throws DatabaseException
  {
    // An explicit class name wins over the keys' pxObjClass. The security check is always on in
    // this form, and locks are not released on commit.
    EngineClassDefinition.I instanceClass = aClassName != null ? getEngineClass(aClassName) : getClassFromKeys(aKeys);
    return opener().open(this, instanceClass, aKeys, null, aRuleSetList, hashOf(aRuleSetList), true,
                         false, aLock, false, null, null, false, true, false, false);
  }

  @Override
  public ClipboardPage openIfStale(ClipboardPage aPage, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo) throws DatabaseException
  {
    // Defaults to not from a load action, return the page even when not stale, and no rule
    // assembly as a data instance.
    return openIfStale(aPage, aLock, aUnlockOnCommit, aCheckSecurity, aLockInfo, false, false, false);
  }

  @Override
  public ClipboardPage openIfStale(ClipboardPage aPage, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo,
                                   boolean aIsFromDBLoadAction, boolean aReturnFalseIfNotStale, boolean aRuleAssemblyAsDataInstance) throws DatabaseException
  {
    // The keys come from the page itself; StringMap is read through the page.
    EngineClassDefinition.I instanceClass = getClassFromKeys(aPage);
    RulesetList rs = getRulesetList();
    return opener().open(this, instanceClass, aPage, null, rs, hashOf(rs), aCheckSecurity, true, aLock,
                         aUnlockOnCommit, aLockInfo, null, false, true, false, aReturnFalseIfNotStale);
  }

  @Override
  public ClipboardPage openDefault(StringMap aKeys, boolean aCheckSecurity) throws DatabaseException
  {
    return opener().openDefault(this, aKeys, aCheckSecurity);
  }

  @Override
  public Map openForAllCircumstanceVals(StringMap aKeys, RuleResolutionInformation aRuleInfo) throws DatabaseException
  {
    return OpenRuleResolver.openForAllCircumstanceVals(this, aKeys, aRuleInfo);
  }

  @Override
  public ClipboardPage open(String aHandle, boolean aLock) throws DatabaseException
  {
    // The two-argument handle open always checks security, does not unlock on commit and has no
    // lock info.
    return opener().open(this, aHandle, true, aLock, false, null);
  }

  @Override
  public ClipboardPage open(String aHandle, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo) throws DatabaseException
  {
    return opener().open(this, aHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
  }

  @Override
  public ClipboardPage open(String aHandle, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, boolean aReturnHistory, StringMap aLockInfo) throws DatabaseException
  {
    // Forwards the same arguments as the five-argument handle open.
    return opener().open(this, aHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
  }

  @Override
  public ClipboardPage open(String aInstanceClass, String aInstanceName, boolean aCheckSecurity) throws DatabaseException
  {
    return opener().open(this, aInstanceClass, aInstanceName, aCheckSecurity);
  }

  /** Opens an instance as it is stored, bypassing rule resolution (the handle, class and keys given). */
  public ClipboardPage openData(EngineClassDefinition.I aClass, StringMap aKeys, String aHandle, String aInstanceName, String[] aColumns,
                                boolean aOnlyIfStale, boolean aCheckDeferredList, boolean aCheckCache) throws DatabaseException
  {
    return opener().openData(aClass, aKeys, aHandle, aInstanceName, aColumns, aOnlyIfStale, aCheckDeferredList, aCheckCache);
  }

  private ClipboardPage openRelated(String aClass, String aReferenceKey, String aReferenceProperty)
  {
    try
    {
      // Builds a list of the class filtered on the reference property. For example,
      // openAttachments("Data-A", "W-1") sets pySelectionCriteria to "pyAttachmentReference=W-1"
      // and the criterion pyCriteria.pyAttachmentReference to W-1.
      ClipboardPage listPage = newListPage(aClass);
      listPage.putString("pySelectionCriteria", aReferenceProperty + "=" + aReferenceKey);
      listPage.getProperty("pyCriteria." + aReferenceProperty).setValue(aReferenceKey);
      // Lists with the security check on. A database failure is logged and gives null, so callers
      // see null rather than an exception.
      list(listPage, true);
      return listPage;
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to list " + aClass + " instances of " + aReferenceKey, e);
      return null;
    }
  }

  private ClipboardPage newListPage(String aClass)
  {
    // Needs a thread, because the list page is created on it.
    ClipboardPage listPage = mThread.createPage("Code-Pega-List", "pyList");
    listPage.putString("pyObjClass", aClass);
    return listPage;
  }

  @Override
  public ClipboardPage openHistory(String aClass, String aInsKey)
  {
    // The history class is derived from the instance's class by the bridge. The list is filtered
    // on pyHistoryForReference.
    return openRelated(DataProviderBridge.get().getHistoryClassName(aClass, this), aInsKey, "pyHistoryForReference");
  }

  @Override
  public ClipboardPage openFieldAuditInstances(String aClass, String aInsKey)
  {
    return openRelated(aClass, aInsKey, "pyFieldAuditReference");
  }

  @Override
  public ClipboardPage openAttachments(String aClass, String aInsKey)
  {
    return openRelated(aClass, aInsKey, "pyAttachmentReference");
  }

  @Override
  public ClipboardPage openAttachments(String aClass, String aInsKey, String aFileNames)
  {
    // File names are only added when the list succeeded; a null list is passed straight through.
    ClipboardPage result = openAttachments(aClass, aInsKey);
    if (result != null && aFileNames != null)
      result.putString("pyFileNames", aFileNames);
    return result;
  }

  @Override
  public ClipboardPage downloadAttachment(String aAttachmentReferenceKey, String aAttachmentKey)
  {
    try
    {
      // The attachment key is opened as a handle, without a lock. The reference key appears only
      // in the error message.
      return open(aAttachmentKey, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to open attachment " + aAttachmentKey + " of " + aAttachmentReferenceKey, e);
      return null;
    }
  }

  @Override
  public ClipboardPage openSocialMessages(String aClass, String aInsKey)
  {
    return openRelated(aClass, aInsKey, "pyClipboardReference");
  }

  @Override
  public ClipboardPage openRDB(String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity) throws DatabaseException
  {
    return Opener.openRDB(this, aObjectClass, aRequestType, aAccessMethod, aCheckSecurity);
  }

  @Override
  public ClipboardPage openSelectedColumns(StringMap aKeys, String[] aColumns) throws DatabaseException
  {
    return opener().openSelectedColumns(this, aKeys, aColumns, true);
  }

  @Override
  public ClipboardPage openSelectedColumns(StringMap aKeys, String[] aColumns, boolean aFailIfUnExposed) throws DatabaseException
  {
    return opener().openSelectedColumns(this, aKeys, aColumns, aFailIfUnExposed);
  }

  @Override
  public ClipboardPage openStaticContentRule(StringMap aKeys, RulesetList aRuleSetList, String aClassName) throws DatabaseException
  {
    // Delegates to the static form, passing this interface.
    return openStaticContentRule(this, aKeys, aRuleSetList);
  }

  @Override
  public boolean doesInstanceExist(String aHandle) throws DatabaseException
  {
    return opener().doesInstanceExist(aHandle);
  }

  @Override
  public RuleResolutionCandidates openAllVersionsWithStats(StringMap aKeys) throws DatabaseException
  {
    return OpenRuleResolver.openAllVersionsWithStats(this, aKeys);
  }

  @Override
  public Collection openAllVersions(StringMap aKeys) throws DatabaseException
  {
    // Keeps the candidates and drops the statistics.
    return openAllVersionsWithStats(aKeys).getCandidates();
  }

  @Override
  public Collection openAllVersions(String aClassName, String aInstanceName) throws DatabaseException
  {
    // Uses the thread's rulesets, or null without a thread.
    return openAllVersions(aClassName, aInstanceName, getRulesetList());
  }

  @Override
  public Collection openAllVersions(String aClassName, String aInstanceName, List aRuleSets) throws DatabaseException
  {
    return openAllVersions(aClassName, aInstanceName, getRulesetList());
  }

  @Override
  public Collection openAllVersions(String aClassName, String aInstanceName, RulesetList aRuleSetList) throws DatabaseException
  {
    return OpenRuleResolver.openAllVersionsWithStatsByClassAndName(this, getEngineClass(aClassName), aClassName, aInstanceName, aRuleSetList).getCandidates();
  }

  @Override
  public ClipboardPage findVersionWithQualifiers(StringMap aKeys, String aCircumstanceVal, String aDateCircumstanceVal, String aStartDate, String aEndDate) throws DatabaseException
  {
    // The class comes from pxObjClass in the keys. The instance name is derived from the keys and
    // that class's definition.
    String className = aKeys.getString("pxObjClass");
    RulesetList rs = getRulesetList();
    return RuleResolver.findVersionWithQualifiers(getEngineClass(className), className, getInstanceName(aKeys, getClassDef(className)), rs,
                                                  hashOf(rs), aCircumstanceVal, aDateCircumstanceVal, aStartDate, aEndDate, this);
  }

  @Override
  public ClipboardPage getHighestRuleSetMatchingSpec(RuleSetSpecification aSpec) throws DatabaseException
  {
    return RuleResolver.getHighestRuleSetMatchingSpec(aSpec, this);
  }

  //==================================================================================================
  //  Save and delete

  @Override
  public void saveDeferred(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity) throws DatabaseException
  {
    Saver.saveDeferred(aPage, aOnlyIfNew, aCheckSecurity, false, false, true, null, this);
  }

  @Override
  public void saveDeferred(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors) throws DatabaseException
  {
    Saver.saveDeferred(aPage, aOnlyIfNew, aCheckSecurity, aWithErrors, false, true, null, this);
  }

  @Override
  public void saveDeferred(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, Boolean aSkipHistorySaving) throws DatabaseException
  {
    Saver.saveDeferred(aPage, aOnlyIfNew, aCheckSecurity, aWithErrors, false, true, aSkipHistorySaving, this);
  }

  @Override
  public void saveDeferred(ClipboardPage aPage, PegaSaveOption... aSaveOptions) throws BadInputException, BadClassDefinitionException,
    BadInstanceDataException, BadTableMappingException, DatabaseException
  {
    // The options map onto Saver's flags. The security check is on unless oNotCheckSecurity is
    // given, and the save date and time are set unless oNotSetPxSaveDateTime is given.
    // Skip-history is TRUE only when present and null otherwise, never FALSE.
    Saver.saveDeferred(aPage, has(aSaveOptions, PegaSaveOption.oOnlyIfNew), !has(aSaveOptions, PegaSaveOption.oNotCheckSecurity),
                       has(aSaveOptions, PegaSaveOption.oWithErrors), has(aSaveOptions, PegaSaveOption.oIgnoreSystemUpdatesCache),
                       !has(aSaveOptions, PegaSaveOption.oNotSetPxSaveDateTime),
                       has(aSaveOptions, PegaSaveOption.oSkipHistorySaving) ? Boolean.TRUE : null, this);
  }

  private static boolean has(Object[] aOptions, Object aOption)
  {
    // Options match by identity (==), not equals. A null array, or one without the option, gives
    // false.
    if (aOptions != null)
      for (Object o : aOptions)
        if (o == aOption)
          return true;
    return false;
  }

  @Override
  public void save(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity) throws DatabaseException
  {
    // An immediate save with defaults: no errors allowed, the system updates cache not ignored,
    // and both trailing flags true.
    Saver.save(this, aPage, aOnlyIfNew, aCheckSecurity, false, false, true, true, null);
  }

  @Override
  public void save(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors) throws DatabaseException
  {
    Saver.save(this, aPage, aOnlyIfNew, aCheckSecurity, aWithErrors, false, true, true, null);
  }

  @Override
  public void save(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, boolean aIgnoreSystemUpdatesCache)
    throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException
  {
    Saver.save(this, aPage, aOnlyIfNew, aCheckSecurity, aWithErrors, aIgnoreSystemUpdatesCache, true, true, null);
  }

  @Override
  public void save(ClipboardPage aPage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, boolean aIgnoreSystemUpdatesCache, Boolean aSkipHistorySaving)
    throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException
  {
    Saver.save(this, aPage, aOnlyIfNew, aCheckSecurity, aWithErrors, aIgnoreSystemUpdatesCache, true, true, aSkipHistorySaving);
  }

  @Override
  public void save(ClipboardPage aPage, PegaSaveOption... aSaveOptions) throws BadInputException, BadClassDefinitionException,
    BadInstanceDataException, BadTableMappingException, DatabaseException
  {
    Saver.save(this, aPage, aSaveOptions);
  }

  @Override
  public Object save(Saveable aSaveable) throws DatabaseException
  {
    // The Saveable saves itself; this interface plays no part in it.
    return aSaveable.save();
  }

  @Override
  public void saveInShared(ClipboardPage aPage) throws DatabaseException
  {
    // Both flags are false for a shared save.
    Saver.saveInShared(this, aPage, false, false);
  }

  @Override
  public void saveRDB(String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity) throws DatabaseException
  {
    Saver.saveRDB(this, aObjectClass, aRequestType, aAccessMethod, aCheckSecurity);
  }

  @Override
  public TransactionalSaver getTransactionalSaver()
  {
    // Each call returns a new saver bound to this interface.
    return new SaverImpl(this);
  }

  @Override
  public void deleteDeferred(String aHandle, boolean aCheckSecurity, boolean aLock, boolean aUnlockOnCommit, StringMap aLockInfo) throws DatabaseException
  {
    // lockBeforeDelete opens the instance, and locks it when asked. A null page means there is
    // nothing to delete, and the call quietly does nothing.
    ClipboardPage page = Deleter.lockBeforeDelete(this, aHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
    if (page != null)
      Deleter.deleteDeferred(page, aCheckSecurity, false, this, true, null);
  }

  @Override
  public void deleteDeferred(ClipboardPage aPage, boolean aCheckSecurity) throws DatabaseException
  {
    Deleter.deleteDeferred(aPage, aCheckSecurity, false, this, false, null);
  }

  @Override
  public void deleteDeferred(ClipboardPage aPage, boolean aCheckSecurity, Boolean aSkipHistorySaving) throws BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    Deleter.deleteDeferred(aPage, aCheckSecurity, false, this, false, aSkipHistorySaving);
  }

  @Override
  public void deleteDeferred(ClipboardPage aPage, PegaDeleteOption... aDeleteOptions) throws BadInputException, BadClassDefinitionException,
    BadInstanceDataException, BadTableMappingException, DatabaseException
  {
    Deleter.deleteDeferred(this, aPage, aDeleteOptions);
  }

  @Override
  public boolean delete(String aHandle, boolean aCheckSecurity, boolean aLock, boolean aUnlockOnCommit, StringMap aLockInfo) throws DatabaseException
  {
    ClipboardPage page = Deleter.lockBeforeDelete(this, aHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
    // False, with no delete attempted, when the open found no page; otherwise whatever
    // Deleter.delete reports.
    return page != null && Deleter.delete(this, page, aCheckSecurity, true, null);
  }

  @Override
  public boolean delete(ClipboardPage aPage, boolean aCheckSecurity) throws DatabaseException
  {
    return Deleter.delete(this, aPage, aCheckSecurity, false, null);
  }

  @Override
  public boolean delete(ClipboardPage aPage, boolean aCheckSecurity, Boolean aSkipHistorySaving) throws DatabaseException
  {
    return Deleter.delete(this, aPage, aCheckSecurity, false, aSkipHistorySaving);
  }

  @Override
  public void deleteRDB(String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity) throws DatabaseException
  {
    Deleter.deleteRDB(this, aObjectClass, aRequestType, aAccessMethod, aCheckSecurity);
  }

  /** Fails when instances of the class may not be deleted through the table (the class is not mapped to a table of its own). */
  void checkIfDeleteIsAllowed(String aClassName) throws DatabaseException
  {
    // Only an undefined class fails here; a defined class passes.
    EngineClassDefinition.I def = getEngineClass(aClassName);
    if (def == null)
      throw new DatabaseException("Class " + aClassName + " is not defined; its instances cannot be deleted");
  }

  @Override
  public void deleteFromTableForClass(String aClassName, Map<String, List> aPropValueMap) throws DatabaseException, Exception
  {
    DeleteFromTable.deleteFromTableForClass(this, aClassName, aPropValueMap);
  }

  @Override
  public int deleteDataFromTable(String aTableName, String aDbName, List<String> aColumns, List<String> aValues) throws DatabaseException
  {
    return DeleteFromTable.deleteDataFromTable(this, aTableName, aDbName, aColumns, aValues);
  }

  @Override
  public void saveClassMappingAndMigrateInstances(ClipboardPage aClassMappingPage) throws DatabaseException, IllegalArgumentException
  {
    // While tracking is on, the page is only held and applied later in order. Otherwise migration
    // is deferred at once.
    if (mPendingClassMappings != null)
      mPendingClassMappings.add(aClassMappingPage);
    else
      Migrator.migrateDeferred(aClassMappingPage, this);
  }

  public void migrateClassInstances(String aClassName, ClassSQL aOldSQL, ClassSQL aNewSQL) throws DatabaseException
  {
    Migrator.migrateClassInstances(aClassName, aOldSQL, aNewSQL, this);
  }

  //==================================================================================================
  //  Lists and queries

  @Override
  public int list(ClipboardPage aListPage, boolean aCheckSecurity) throws DatabaseException
  {
    // List page form: the results and the count come from Lister.
    return Lister.list(this, aListPage, aCheckSecurity);
  }

  @Override
  public void list(ListSpecification aListSpec, ResultPackager aResultPackager) throws DatabaseException
  {
    // Without the flag, a failing list does not roll back.
    new Lister(this).listWithResultPackager(aListSpec, aResultPackager, false);
  }

  @Override
  public void list(ListSpecification aListSpec, ResultPackager aResultPackager, boolean aRollbackOnError) throws DatabaseException
  {
    new Lister(this).listWithResultPackager(aListSpec, aResultPackager, aRollbackOnError);
  }

  public void list(ListSpecification aListSpec, ResultPackager aResultPackager, boolean aRollbackOnError, boolean aRunAsReadOnlyUser, String aDBName) throws DatabaseException
  {
    // Lets the caller choose a read-only user and a named database for the list.
    new Lister(this).list(aListSpec, aResultPackager, aRollbackOnError, aRunAsReadOnlyUser, aDBName);
  }

  @Override
  public int listRDB(ClipboardPage aListPage, String aRequestType, String aAccessMethod, boolean aCheckSecurity) throws DatabaseException
  {
    return Lister.listRDB(this, aListPage, aRequestType, aAccessMethod, aCheckSecurity);
  }

  @Override
  public Date listRuleResolutionForAllCircumstances(BasicListSpecification aSpec, RulesetList aRuleSets, Map aResults) throws DatabaseException
  {
    return Lister.listRuleResolutionForAllCircumstances(this, aSpec, aRuleSets, aResults);
  }

  @Override
  public void convertListCriteria(ClipboardPage aListPage) throws DatabaseException
  {
    ListPageHelper.getInstance().convertListCriteria(this, aListPage);
  }

  @Override
  public void resolveResultsOnListPage(ClipboardPage aListPage) throws DatabaseException
  {
    RuleResolver.resolveResultsOnListPage(aListPage, mThread, this);
  }

  @Override
  public int executeRDB(String aSQL, ClipboardPage aListPage) throws DatabaseException
  {
    // Defaults: roll back on error, aDisableMT false, no parameter page and no query object.
    return DBQueryExecutor.executeRDB(this, aSQL, aListPage, null, true, false, null);
  }

  @Override
  public int executeRDB(String aSQL, ClipboardPage aListPage, boolean aRollbackOnError) throws BadInputException, ConfigurationException,
    BadInstanceDataException, BadClassDefinitionException, DatabaseException
  {
    return DBQueryExecutor.executeRDB(this, aSQL, aListPage, null, aRollbackOnError, false, null);
  }

  @Override
  public int executeRDB(String aSQL, ClipboardPage aListPage, boolean aRollbackOnError, boolean aDisableMT) throws DatabaseException
  {
    return DBQueryExecutor.executeRDB(this, aSQL, aListPage, null, aRollbackOnError, aDisableMT, null);
  }

  @Override
  public int executeRDB(String aDBName, ClipboardPage aListPage, boolean aDisableMT, boolean aRollbackOnError, boolean aRunAsReadOnly, String aSQL) throws DatabaseException
  {
    // This overload takes the database name first and the SQL last; they are reordered into the
    // executor's order here.
    return DBQueryExecutor.executeRDB(this, aSQL, aListPage, null, aRollbackOnError, aDisableMT, null, aRunAsReadOnly, aDBName);
  }

  @Override
  public int executeRDB(ISQLSelectQuery aQuery, ClipboardPage aListPage) throws DatabaseException
  {
    // Only queries that implement ISQLSelectQueryCreator are accepted. The SQL string is then
    // passed as null, and the query object supplies it.
    if (!(aQuery instanceof com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator))
      throw new DatabaseException("executeRDB needs a query built by the engine's SQL generation classes, not " + aQuery);
    com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator query = (com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator) aQuery;
    return DBQueryExecutor.executeRDB(this, null, aListPage, null, true, false, query);
  }

  @Override
  public RDBListSpecification createRDBListSpec(String aSQL, ClipboardPage aListPage) throws DatabaseException
  {
    // Defaults to aDisableMT false with no parameter page, judging by the overloads below.
    return new RDBListSpecificationImpl(aSQL, aListPage, this);
  }

  @Override
  public RDBListSpecification createRDBListSpec(String aSQL, ClipboardPage aListPage, boolean aDisableMT) throws DatabaseException
  {
    return new RDBListSpecificationImpl(aSQL, aListPage, this, aDisableMT, null);
  }

  @Override
  public RDBListSpecification createRDBListSpec(String aSQL, ClipboardPage aListPage, boolean aDisableMT, ParameterPage aParamPage) throws DatabaseException
  {
    return new RDBListSpecificationImpl(aSQL, aListPage, this, aDisableMT, aParamPage);
  }

  @Override
  public ClipboardPage getDistinctValuesForProperty(DistinctQueryInfo aQuery, String aResultsPageName, PRThread aThread)
  {
    // A new retriever is made per call, and the caller's thread is used rather than this
    // interface's.
    return new DistinctValuesRetriever().getDistinctValuesForProperty(aQuery, aResultsPageName, aThread);
  }

  @Override
  public int getDistinctValuesTotalForProperty(DistinctQueryInfo aQuery, PRThread aThread)
  {
    return new DistinctValuesRetriever().getDistinctValuesTotalForProperty(aQuery, aThread);
  }

  @Override
  public INativeSQLBuilder getNativeSQLBuilder()
  {
    return DataProviderBridge.get().getNativeSQLBuilder();
  }

  @Override
  public void executeNativeSQL(String aClassName, INativeSQLBuilder aBuilder, PRThread aThread)
  {
    DataProviderBridge.get().executeNativeSQL(aClassName, aBuilder, aThread);
  }

  @Override
  public ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder aBuilder, PRThread aThread)
  {
    return DataProviderBridge.get().executeNativeSQLReturnResultSet(aBuilder, aThread);
  }

  @Override
  public INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder)
  {
    return new NativeSQLBatchExecutor(aBuilder);
  }

  @Override
  public void saveDeferredForNativeSQL(INativeSQLBatchExecutor aBatch) throws DatabaseException
  {
    // The operation is an inner object of the current frame's deferred list, and is added to that
    // same list, queued with the other deferred operations.
    getDeferredOperationsForUpdate().add(getDeferredOperationsForUpdate().new NativeSQLBatchOperation(aBatch));
  }

  //==================================================================================================
  //  Classes, handles and names

  private EngineClassDefinition.I getEngineClass(String aClassName)
  {
    // A null name gives null without a lookup, and an unknown class also gives null through
    // getDefOrNull.
    return aClassName == null ? null : DataProviderBridge.get().getClassMap().getDefOrNull(aClassName);
  }

  private EngineClassDefinition.I getClassFromKeys(StringMap aKeys) throws DatabaseException
  {
    try
    {
      // A bad key page becomes a DatabaseException whose message lists the keys, through
      // generateKeyListStatic.
      return Opener.getClassFromKeyPage(aKeys);
    }
    catch (BadInputException e)
    {
      throw new DatabaseException(e, "Unable to find the class of the keys " + generateKeyListStatic(aKeys));
    }
  }

  @Override
  public ClassDefinition getClassDef(String aClassName)
  {
    return getEngineClass(aClassName);
  }

  @Override
  public ClassDefinition getFirstRealPatternAncestor(String aClassName)
  {
    return DataProviderBridge.get().getClassMap().getFirstRealPatternAncestor(aClassName);
  }

  @Override
  public Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef)
  {
    return DataProviderBridge.get().getClassMap().getAncestorsOfHypotheticalClass(aClassDef);
  }

  @Override
  public String[] getConcreteDescendantsInCurrentApplication(String aClassName) throws InvalidConfigurationException
  {
    return DataProviderBridge.get().getClassMap().getConcreteDescendantsInCurrentApplication(aClassName);
  }

  @Override
  public List<String> getImplementationClassesList(String aClassName, PRThread aThread) throws InvalidConfigurationException
  {
    List<String> result = new ArrayList<String>();
    // The array is copied into a new modifiable list, so callers may change the result.
    Collections.addAll(result, getConcreteDescendantsInCurrentApplication(aClassName));
    return result;
  }

  @Override
  public String getHandle(StringMap aKeys) throws DatabaseException
  {
    // The handle is built from the keys and the class found from their pxObjClass.
    return InstanceName.getInstance().getHandle(aKeys, getClassFromKeys(aKeys), this);
  }

  @Override
  public String findHandle(StringMap aKeys) throws DatabaseException
  {
    return findHandle(aKeys, null, null, null);
  }

  @Override
  public String findHandle(StringMap aKeys, String aCircumstanceOverride, Date aCircumstanceDateOverride, Date aDateOverride) throws DatabaseException
  {
    String className = aKeys.getString("pxObjClass");
    RulesetList rs = getRulesetList();
    // Resolves against the thread's rulesets with optional circumstance and date overrides. The
    // result is null when no candidate qualifies.
    RuleCandidate candidate = RuleResolver.findBestRuleCandidate(getEngineClass(className), getInstanceName(aKeys, getClassDef(className)), rs,
                                                                 hashOf(rs), aCircumstanceOverride,
                                                                 aCircumstanceDateOverride, aDateOverride, this);
    return candidate == null ? null : candidate.getHandle();
  }

  @Override
  public RuleCandidate getInsHandle(StringMap aKeys, boolean aCheckSecurity) throws DatabaseException
  {
    String className = aKeys.getString("pxObjClass");
    RulesetList rs = getRulesetList();
    // The flags and the null arguments are fixed here, so only the keys, the class and the
    // security flag vary.
    return com.lanritec.belvarex.data.internal.lock.LockHelper.getInsHandle(this, getEngineClass(className), aKeys, null, rs,
                                                                            hashOf(rs), aCheckSecurity, false, false, false, null);
  }

  @Override
  public String getInstanceName(StringMap aKeys, ClassDefinition aClass)
  {
    return DataProviderBridge.get().getInstanceName().getInstanceName(aKeys, aClass);
  }

  @Override
  public String getInsIdFromInsName(String aClassName, String aInstanceName) throws BadClassDefinitionException
  {
    return InstanceName.getInstance().getInsIdFromInsName(aClassName, aInstanceName);
  }

  @Override
  public String generateKeyList(StringMap aKeys)
  {
    return generateKeyListStatic(aKeys);
  }

  /** Work done with the SQL generator of a database and a connection to it. */
  private interface SQLGeneratorWork<T>
  {
    T run(SQLGenerator aGenerator, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConnection) throws Exception;
  }

  /** Runs the work with the SQL generator and a connection of the database that holds the class's table. */
  private <T> T withSQLGenerator(String aClassName, SQLGeneratorWork<T> aWork) throws DatabaseException
  {
    // An undefined class fails before any connection is taken, so nothing needs to be returned in
    // that case.
    EngineClassDefinition.I def = getEngineClass(aClassName);
    if (def == null)
      throw new DatabaseException("Class " + aClassName + " is not defined");
    String dbName = def.getTable().getDBName();
    // The connection is taken from the current frame's store for the database that holds the
    // class's table. The finally block gives it back even when the work throws.
    com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl conn =
      (com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl) getConnectionStore().getConnection(dbName);
    try
    {
      // The generator matches the database's type, as read from its data store information.
      return aWork.run(SQLSelector.getSQLGenerator((com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl) getDataStoreInfo(dbName)), conn);
    }
    catch (DatabaseException e)
    {
      // Database exceptions pass through unchanged. Any other exception is wrapped with the class
      // name, so callers only ever see DatabaseException.
      throw e;
    }
    catch (Exception e)
    {
      throw new DatabaseException(e, "Database operation on the table of " + aClassName + " failed");
    }
    finally
    {
      getConnectionStore().returnConnection(conn, dbName);
    }
  }

  /** Calls a stored procedure of the schema that holds the class's table; returns its output values. */
  public List<?> callStoredProc(final String aStoredProc, String aClassName, final List<?> aInputs, final List<?> aOutputs, final boolean aCommit) throws DatabaseException
  {
    // Looked up before a connection is taken. An undefined class fails here with
    // ConfigurationException.
    final String schema = lookupSchemaNameForClass(aClassName);
    return withSQLGenerator(aClassName, new SQLGeneratorWork<List<?>>()
      {
        public List<?> run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          List<?> result = aGen.callStoredProc(schema, aConn, aStoredProc, aInputs, aOutputs);
          // Commits only when asked, and only when auto-commit is off; with auto-commit on, the
          // call's work is already committed.
          if (aCommit && !aConn.getAutoCommit())
            aConn.commit();
          return result;
        }
      });
  }

  @Override
  public String getDataUniqueID(final String aPrefix, final String aOrganization, final String aSuffix) throws DatabaseException
  {
    final DatabaseImpl db = this;
    // "Data-" chooses the database. The tenant hash, which is null outside multi-tenancy, is
    // passed along with the prefix, organization and suffix.
    return withSQLGenerator("Data-", new SQLGeneratorWork<String>()
      {
        public String run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          return aGen.getDataUniqueID(db, aConn, aPrefix, aOrganization, aSuffix, db.tenantId());
        }
      });
  }

  @Override
  public String getUniqueID(String aTableName, String aPrefix) throws DatabaseException
  {
    // Same as getDataUniqueID with an empty organization and suffix.
    return getDataUniqueID(aPrefix, "", "");
  }

  @Override
  public boolean prepareIdGenerationUpgrade(String aPrefix, long aLastReservedId) throws DatabaseException
  {
    return new com.lanritec.belvarex.data.internal.access.idgenerator.BatchIDGeneratorFromDB(this, aPrefix, "").prepareIdGenerationUpgrade(aPrefix, aLastReservedId);
  }

  @Override
  public RulesetContext getRulesetContext(ClipboardPage aRulePage) throws DatabaseException
  {
    return new RulesetContextImpl(aRulePage, this);
  }

  @Override
  public RulesetContext getRulesetContext(ClipboardPage aRulePage, String aRuleSetNameProperty, String aRuleSetVersionProperty) throws DatabaseException
  {
    return new RulesetContextImpl(aRulePage, aRuleSetNameProperty, aRuleSetVersionProperty, this);
  }

  @Override
  public RuleChooser getRuleChooser(Date aDate, PRThread aThread)
  {
    // RuleChooserImpl takes, in order: circumstance override, date, class name and thread.
    return new RuleChooserImpl(null, aDate, null, aThread);
  }

  @Override
  public RuleChooser getRuleChooser(PRThread aThread)
  {
    return new RuleChooserImpl(null, null, null, aThread);
  }

  @Override
  public RuleChooser getRuleChooser(String aCircumstanceOverride, PRThread aThread)
  {
    return new RuleChooserImpl(aCircumstanceOverride, null, null, aThread);
  }

  @Override
  public RuleChooser getRuleChooser(StringMap aKeys, PRThread aThread)
  {
    // The circumstance and class name are taken from pyCircumstanceVal and pyClassName in the
    // keys.
    return new RuleChooserImpl(aKeys.getString("pyCircumstanceVal"), null, aKeys.getString("pyClassName"), aThread);
  }

  @Override
  public void validateRuleKeyProperties(ClipboardPage aRulePage)
  {
    RuleResolver.validateRuleKeyProperties(aRulePage, this);
  }

  @Override
  public boolean hasValidDateCircumstancingDefined(ClipboardPage aRulePage)
  {
    String dateProperty = aRulePage.getString("pyCircumstanceDateProp");
    // True only when a date property is named and at least one of the circumstance date, start
    // date or end date is filled. A named property with all three empty gives false.
    return dateProperty != null && dateProperty.length() > 0
      && (aRulePage.getString("pyCircumstanceDate").length() > 0
          || aRulePage.getString("pyStartDate").length() > 0 || aRulePage.getString("pyEndDate").length() > 0);
  }

  @Override
  public boolean isRuleTheOnlyDefaultForAnotherRule(ClipboardPage aRulePage)
  {
    return RuleResolver.isRuleTheOnlyDefaultForAnotherRule(aRulePage, this);
  }

  @Override
  public boolean doesRuleAlreadyExist(ClipboardPage aRulePage)
  {
    return RuleResolver.doesRuleAlreadyExist(aRulePage, this);
  }

  @Override
  public boolean doesFunctionSignatureAlreadyExist(ClipboardPage aRulePage)
  {
    return RuleResolver.doesFunctionSignatureAlreadyExist(aRulePage, this);
  }

  @Override
  public String determineFunctionIdentifier(ClipboardPage aRulePage)
  {
    return RuleResolver.determineFunctionIdentifier(aRulePage, this);
  }

  @Override
  public String getCircumstancePropertyForRuleFamily(StringMap aKeys) throws MultipleCircumstancePropertiesException
  {
    return RuleResolver.getCircumstancePropertyForRuleFamily(aKeys, this);
  }

  @Override
  public String getCircumstanceDatePropertyForRuleFamily(StringMap aKeys) throws MultipleCircumstancePropertiesException
  {
    return RuleResolver.getCircumstanceDatePropertyForRuleFamily(aKeys, this);
  }

  @Override
  public Collection getRuleSetPrerequisites(String aRuleSetName) throws DatabaseException
  {
    List<RuleSetSpecification> result = new ArrayList<RuleSetSpecification>();
    // Looks up the ruleset's specification in the exec provider's cache, then collects its
    // dependents.
    RuleResolver.addDependentRulesetsABVAndRSP(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRuleSetName), result, this);
    return result;
  }

  @Override
  public Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites(String aClassName, String aRuleSetName, String aRuleSetVersion) throws DatabaseException
  {
    Map<RuleSetSpecification, Collection<RuleSetSpecification>> result = new HashMap<RuleSetSpecification, Collection<RuleSetSpecification>>();
    // The range runs from the given version to the same version, so only specifications of exactly
    // that version are mapped.
    for (RuleSetSpecification spec : RuleResolver.getAllExistingRuleSetSpecsInRange(aRuleSetName, aRuleSetVersion, aRuleSetVersion, this))
    {
      List<RuleSetSpecification> prereqs = new ArrayList<RuleSetSpecification>();
      RuleResolver.addDependentRulesetsABVAndRSP(spec, prereqs, this);
      result.put(spec, prereqs);
    }
    return result;
  }

  @Override
  public List<String> getRulesetsFromApplication(List aApplications, boolean aOnlyNames, boolean aReverse) throws DatabaseException
  {
    List<String> result = new ArrayList<String>();
    RulesetList rs = getRulesetList();
    // For example, rulesets A:01 and B:02 with names only give [A, B], and with aReverse give [B,
    // A]. Without a thread the list is empty.
    if (rs != null)
      for (int i = 0; i < rs.size(); i++)
        result.add(aOnlyNames ? rs.get(i).getName() : rs.get(i).toString());
    if (aReverse)
      Collections.reverse(result);
    return result;
  }

  //==================================================================================================
  //  Caches and system pulse

  @Override
  public void clearCache()
  {
    // Clears the cache container the bridge keeps for this thread.
    DataProviderBridge.get().getCacheContainer(mThread).clear();
  }

  @Override
  public void clearCachesInDatabase()
  {
    clearCache();
  }

  @Override
  public void clearInvalidSystemCaches(ClipboardPage aNewRule)
  {
    // Records the new rule as an update, not a delete, so the affected caches are invalidated.
    UpdateProcessor.noteChange(aNewRule, true, false, false, this);
  }

  @Override
  public void flushUpdatesCache(int aDeltaMinutes) throws BadInputException, DatabaseException
  {
    CacheUtil.flushUpdatesCache(this, aDeltaMinutes);
  }

  @Override
  public void addToUpdatesCache(String aClearType, ClipboardPage aPage, String aNodeID, boolean aOnThisNode, boolean aOnAllSystems) throws DatabaseException
  {
    // In this overload the node ID goes where the other overload takes its parameters string.
    CacheUtil.addToUpdatesCache(this, aClearType, aPage.getString("pxObjClass"), aPage.getString("pzInsKey"), aNodeID, aOnThisNode, aOnAllSystems);
  }

  @Override
  public void addToUpdatesCache(String aClearType, String aObjClass, String aInsKey, String aParameters, boolean aOnThisNode, boolean aOnAllSystems) throws DatabaseException
  {
    CacheUtil.addToUpdatesCache(this, aClearType, aObjClass, aInsKey, aParameters, aOnThisNode, aOnAllSystems);
  }

  @Override
  public void removeFromNodeCache(String aObjClass, String aInsKey)
  {
    try
    {
      // Failures are logged, not thrown, because the interface method declares no exceptions.
      CacheUtil.removeFromNodeCache_(this, aObjClass, null, aInsKey, true, false, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to remove " + aInsKey + " from the node's caches", e);
    }
  }

  @Override
  public void removeFromNodeCache(ClipboardPage aPage)
  {
    try
    {
      CacheUtil.removeFromNodeCache_(this, aPage.getString("pxObjClass"), aPage.getString("pyRuleSet"), aPage.getString("pzInsKey"), true, false, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to remove " + aPage.getString("pzInsKey") + " from the node's caches", e);
    }
  }

  @Override
  public void processChangesFromPulse(List aChanges)
  {
    processChangesFromPulse(this, aChanges);
  }

  @Override
  public Hashtable performSystemPulse() throws DatabaseException, NotSupportedException
  {
    // The pulse and the index run share one body, selected by the flag.
    return performSystemPulse(false);
  }

  @Override
  public Map performSystemIndex() throws DatabaseException, NotSupportedException
  {
    return performSystemPulse(true);
  }

  /**
   * Reads the entries of the system updates cache that other nodes posted since this node's last
   * pulse (or index run), up to the database's current time, and records that time as the
   * node's last pulse (or index build) time in pr_sys_statusnodes. The result holds one page a
   * row (pzClearCacheType, pzObjClass, pzKeyString, pzParameters), keyed 0, 1, ... in the order
   * the entries were created.
   */
  private Hashtable performSystemPulse(final boolean aIsIndexRun) throws DatabaseException, NotSupportedException
  {
    // Pushed before any work and popped in the finally block, so the reporter stack stays balanced
    // when the pulse fails.
    Reporter reporter = getReporterStack().push(aIsIndexRun ? "perform system index" : "perform system pulse");
    try
    {
      // Needs a thread, because the node's identity comes from its node page.
      ClipboardPage nodePage = mThread.getNodePage();
      final String nodeID = nodePage.getString("pxSystemNodeID");
      // The key of this node's row in pr_sys_statusnodes: SYSTEM-STATUS-NODES, a space, then the
      // system name, the node name and the node ID separated by '!'.
      final String nodeInsKey = "SYSTEM-STATUS-NODES " + nodePage.getString("pxSystemName") + "!" + nodePage.getString("pxSystemNode") + "!" + nodeID;

      List<Object> inputs = new ArrayList<Object>();
      inputs.add(nodeInsKey);
      List<Object> outputs = new ArrayList<Object>();
      // Two output slots, each seeded with a Timestamp at epoch zero. They receive the node's last
      // pulse (or index) time and the database's current time, in that order.
      outputs.add(new java.sql.Timestamp(0));
      outputs.add(new java.sql.Timestamp(0));
      List<?> times;
      try
      {
        // The procedure runs against the database of "Data-" without a commit, because it only
        // reads.
        times = callStoredProc(aIsIndexRun ? "sppr_sys_getindextime" : "sppr_sys_updatescache_gettime", "Data-", inputs, outputs, false);
      }
      catch (DatabaseException ex)
      {
        // The log line points at a missing procedure; the original exception is still rethrown.
        oLog.error("Error calling the gettime stored procedure of the system pulse. Make sure it is installed");
        throw ex;
      }
      final java.sql.Timestamp lastPulseTime = (java.sql.Timestamp) times.get(0);
      final java.sql.Timestamp currentDBTime = (java.sql.Timestamp) times.get(1);

      String table;
      try
      {
        // The table comes from the class map when the class is defined. If not, the fixed default
        // table name is used.
        table = DataProviderBridge.get().getClassMap().getDef("System-Updates-Cache").getTable().getFullyQualifiedTableName();
      }
      catch (BadClassDefinitionException ex)
      {
        oLog.warn("The system updates cache class (System-Updates-Cache) is not defined in this system--assuming system updates are stored in table pr_sys_updatescache");
        table = "pr_sys_updatescache";
      }
      final String updatesCacheTable = table;
      // The window is half-open, from last pulse inclusive to current time exclusive, so a row
      // sitting on a boundary is read exactly once. Rows from this node are skipped, but rows with
      // no node name are kept.
      final String selectSQL = "select pzClearCacheType, pzObjClass, pzKeyString, pzParameters from " + updatesCacheTable
        + " where ((pzNodeName <> ?) or (pzNodeName is NULL)) and (pzCreateDateTime >= ?) and (pzCreateDateTime < ?) "
        + (aIsIndexRun ? "and (pzClearCacheType = 'Index') " : "and (pzClearCacheType <> 'Index') ")
        + "order by pzCreateDateTime asc";

      return withSQLGenerator("Data-", new SQLGeneratorWork<Hashtable>()
        {
          public Hashtable run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
          {
            Hashtable rows = new Hashtable();
            // Prepared through the engine's statement wrapper, which is told the class, the action
            // and the table.
            com.lanritec.belvarex.data.external.access.DatabasePreparedStatement stmt = aConn.prepareStatement(selectSQL, "System-Updates-Cache", "select", updatesCacheTable);
            try
            {
              // Parameters in SQL order: this node's ID, the window start and the window end.
              stmt.setString(1, nodeID);
              stmt.setTimestamp(2, lastPulseTime);
              stmt.setTimestamp(3, currentDBTime);
              com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI rs = stmt.executeQuery();
              java.sql.ResultSetMetaData md = rs.getMetaData();
              while (rs.next())
              {
                ClipboardPage row = com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory.acquire();
                // Column names are uppercased and null values stored as "", so every row page has
                // all four keys.
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                  String value = rs.getString(i);
                  row.putString(md.getColumnName(i).toUpperCase(), value == null ? "" : value);
                }
                // The key is the count before the put, so rows are keyed 0, 1, 2 and so on in the
                // query's date order.
                rows.put(Integer.valueOf(rows.size()), row);
              }
            }
            finally
            {
              // Closed in finally, before the update statement is prepared, even when the read
              // fails.
              stmt.close();
            }
            if (oLog.isInfoEnabled())
              oLog.info((aIsIndexRun ? "Number of updated items since last index: " : "Number of updated items since last pulse: ") + rows.size());

            // The stored time is the database time read at the start, so rows created during this
            // pulse fall into the next window.
            com.lanritec.belvarex.data.external.access.DatabasePreparedStatement update = aConn.prepareStatement(
              "update pr_sys_statusnodes set " + (aIsIndexRun ? "pyLastIndexBuildDateTime" : "pyLastPulseDateTime") + " = ? where pzInsKey = ?",
              null, "update", "pr_sys_statusnodes");
            try
            {
              // Stores the end of the window, which becomes the start of the next pulse's window.
              update.setTimestamp(1, currentDBTime);
              update.setString(2, nodeInsKey);
              update.executeUpdate();
            }
            finally
            {
              update.close();
            }
            // The commit makes the new pulse time durable; with auto-commit on, the update has
            // already been committed.
            if (!aConn.getAutoCommit())
              aConn.commit();
            return rows;
          }
        });
    }
    finally
    {
      getReporterStack().pop(reporter);
    }
  }

  @Override
  public void noteConfigChangesInClassMap(Collection aAdded, Collection aDeleted) throws DatabaseException
  {
    // Passes this interface's thread, which may be null.
    DataProviderBridge.get().getClassMap().noteConfigInstanceChanges(aAdded, aDeleted, mThread);
  }

  /**
   * From now on, class mapping saves (saveClassMappingAndMigrateInstances) are held instead of
   * applied, until applyClassMappingChangesAndMigrateClasses.
   */
  @Override
  public void startTrackingAndBlockingClassMappingChanges()
  {
    // A fresh list: any pages held from an earlier, unapplied tracking period are dropped.
    mPendingClassMappings = new ArrayList<ClipboardPage>();
  }

  /** Applies the held class mapping saves in their order, migrating each class's instances, and stops holding. */
  @Override
  public void applyClassMappingChangesAndMigrateClasses() throws DatabaseException
  {
    List<ClipboardPage> pending = mPendingClassMappings;
    // The field is cleared before the loop, so a migration that itself saves a class mapping
    // migrates at once instead of joining the list being walked. If a migration fails, the pages
    // after it are not applied.
    mPendingClassMappings = null;
    if (pending != null)
      for (ClipboardPage mapping : pending)
        Migrator.migrateDeferred(mapping, this);
  }

  @Override
  public void writeIndexesForPage(ClipboardPage aPage) throws DatabaseException
  {
    // The index writes go into the current frame's deferred operations, so they take effect with
    // the frame's commit.
    Indexer.writeAllIndexesForInstance(aPage, getDeferredOperationsForUpdate(), this, true);
  }

  @Override
  public boolean setDataNodeState(PegaNode.RunState aState) throws DatabaseException
  {
    String state;
    // Starting up and running both map to "start"; shutting down and stopped both map to "stop".
    // Any other state fails with BadInputException.
    switch (aState)
    {
      case startingUp:
      case running:
        state = "start";
        break;
      case shuttingDown:
      case stopped:
        state = "stop";
        break;
      default:
        throw new BadInputException("Unknown system state " + aState);
    }
    ClipboardPage nodePage = mThread.getNodePage();
    List<Object> inputs = new ArrayList<Object>();
    inputs.add(state);
    inputs.add(nodePage.getString("pxSystemName"));
    inputs.add(nodePage.getString("pxSystemNode"));
    inputs.add(nodePage.getString("pxSystemNodeID"));
    // The node's row is set through the stored procedure, with no outputs and a commit. The method
    // returns true whenever no exception is thrown.
    callStoredProc("sppr_sys_statusnodes_set", "Data-", inputs, null, true);
    return true;
  }

  @Override
  public void validateInstances(boolean aForceValidation)
  {
    // Only records the flag; no validation runs here.
    mInstancesValidated = aForceValidation;
  }

  @Override
  public boolean areInstancesValidated()
  {
    return mInstancesValidated;
  }

  @Override
  public ClipboardPage validateClassConnection(ClipboardPage aClassDef)
  {
    return new ClassConnectionValidator(this).validateClassConnection(aClassDef);
  }

  @Override
  public String packageNewStyleMessageParams(String aMessageClass, String aProperty, String aMessageName, Object[] aArgs)
  {
    StringBuilder buf = new StringBuilder(aMessageName);
    // For example, message "M" with arguments "a" and 1 gives "M\ta\t1"; a null argument array
    // gives just "M".
    if (aArgs != null)
      for (Object arg : aArgs)
        buf.append('\t').append(arg);
    return buf.toString();
  }

  @Override
  public Set<String> getDataRuleSummaryConsistencyIssues() throws DatabaseException
  {
    return DataRuleSummaryConsistencyCheck.checkConsistency(this);
  }

  @Override
  public void callAggregateUsageSP() throws DatabaseException
  {
    // No inputs and no outputs; the work is committed after the call.
    callStoredProc("sppr_aggregate_usage", "Data-", new ArrayList<Object>(), null, true);
  }

  //==================================================================================================
  //  Database and table information

  public DataStoreInformation getDataStoreInfo(String aDBName) throws DatabaseException
  {
    // The information map resolves the database name through this interface.
    return DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(aDBName, null, this);
  }

  @Override
  public DatabaseInformation getDBInfo(String aDBName) throws DatabaseException
  {
    return DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, null, this);
  }

  @Override
  public IDatabaseInformation getIDBInfo(String aDBName) throws DatabaseException
  {
    return (IDatabaseInformation) getDataStoreInfo(aDBName);
  }

  @Override
  public boolean isPostgres(String aDBName) throws DatabaseException
  {
    // Relies on the data store information being the engine's own DatabaseInformationImpl; the
    // cast fails otherwise.
    return ((com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl) getDataStoreInfo(aDBName)).getDatabaseTypeAsEnum() == com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl.DBType.POSTGRES;
  }

  @Override
  public boolean isOracle(String aDBName) throws DatabaseException
  {
    return ((com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl) getDataStoreInfo(aDBName)).getDatabaseTypeAsEnum() == com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl.DBType.ORACLE;
  }

  @Override
  public BaseDatabaseDetails getBaseTableDBInfo() throws DatabaseException
  {
    return new BaseTableDBInfo().getBaseTableDBInfo();
  }

  @Override
  public String lookupSchemaNameForClass(String aClassName) throws ConfigurationException, DatabaseException
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    if (def == null)
      throw new ConfigurationException("Class " + aClassName + " is not defined");
    // The schema of the class's mapped table; an undefined class fails with
    // ConfigurationException.
    return def.getTable().getSchemaName();
  }

  @Override
  public DatabaseTable getDBTable(String aDBName, String aTableName)
  {
    // The table object is built from the two names only; no database is consulted.
    return new DatabaseTableImpl(aDBName, null, null, null, aTableName, null);
  }

  @Override
  public Collection getClassesInTable(String aTableName, String aDBName) throws DatabaseException
  {
    return getClassesInTable(aDBName, null, null, aTableName);
  }

  @Override
  public Collection getClassesInTable(String aDBName, String aCatalog, String aSchema, String aTableName) throws DatabaseException
  {
    DatabaseTable table = new DatabaseTableImpl(aDBName, null, aCatalog, aSchema, aTableName, null);
    return DataProviderBridge.get().getClassMap().getClassesInTable(table, mThread);
  }

  @Override
  public boolean doesTableExistForClass(String aClassName)
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    try
    {
      // Any failure to read the table counts as no table.
      return def != null && def.getTable() != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public boolean doClassesBelongToSingleDb(boolean aReturnAllClasses, ArrayList aClassNames) throws DatabaseException
  {
    String dbName = null;
    // Classes without a definition or a table are skipped. For example, three classes in DB1, DB1
    // and an unmapped class give true; DB1 and DB2 give false. An empty or all-unmapped list gives
    // true.
    for (Object name : aClassNames)
    {
      EngineClassDefinition.I def = getEngineClass((String) name);
      if (def == null || def.getTable() == null)
        continue;
      String classDB = def.getTable().getDBName();
      if (dbName == null)
        dbName = classDB;
      else if (!dbName.equals(classDB))
        return false;
    }
    return true;
  }

  @Override
  public Map getPropertyToColumnMap(String aClassName)
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    // Unknown classes give the shared immutable empty map.
    return def == null ? Collections.EMPTY_MAP : def.getPropertyToColumnMap();
  }

  /** The column of the class's table that the property maps to, null when the table has no such column. */
  @Override
  public String getColumnForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    if (def == null)
      return null;
    // The column name comes from the validator and is then checked against the table information
    // the engine keeps. It is returned only if that table really has the column.
    String columnName = new ClassConnectionValidator(this).getColumnForProperty(def, aPropertyName);
    return getTableColumn(def.getTable(), columnName) == null ? null : columnName;
  }

  /** The column of a table, from the table information the engine keeps of it. */
  private Column getTableColumn(EngineDatabaseTable aTable, String aColumnName) throws DatabaseException
  {
    try
    {
      // A ConfigurationException while reading the table information becomes a DatabaseException
      // naming the table.
      TableInformation info = DataProviderBridge.get().getTableMap().get(new DatabaseTableKey(aTable), this);
      return info == null ? null : info.getColumn(aColumnName);
    }
    catch (ConfigurationException e)
    {
      throw new DatabaseException(e, "Unable to read the columns of " + aTable.getFullyQualifiedTableName());
    }
  }

  private Column getColumn(String aClassName, String aPropertyName) throws DatabaseException
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    String columnName = getColumnForProperty(aClassName, aPropertyName);
    // getColumnForProperty already returns null for an unknown class, so this check covers the
    // case where either lookup found nothing.
    if (def == null || columnName == null)
      return null;
    return getTableColumn(def.getTable(), columnName);
  }

  @Override
  public Column getColumnObjForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    return getColumn(aClassName, aPropertyName);
  }

  @Override
  public int getColumnSQLTypeForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    Column column = getColumn(aClassName, aPropertyName);
    // Types.NULL stands for no mapped column; the length getter below uses -1 the same way.
    return column == null ? Types.NULL : column.getType();
  }

  @Override
  public String getColumnDataTypeForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    Column column = getColumn(aClassName, aPropertyName);
    return column == null ? null : column.getDBTypeName();
  }

  @Override
  public int getColumnLengthForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    Column column = getColumn(aClassName, aPropertyName);
    return column == null ? -1 : column.getLength();
  }

  private Column getReportDBColumn(String aClassName, String aPropertyName, String aDBName, String aSchema) throws DatabaseException
  {
    EngineClassDefinition.I def = getEngineClass(aClassName);
    String columnName = getColumnForProperty(aClassName, aPropertyName);
    if (def == null || columnName == null)
      return null;
    // Same table name and column as in the class's own database, but looked up in the given
    // database and schema, with no catalog.
    return getTableColumn(new DatabaseTableImpl(aDBName, null, null, aSchema, def.getTable().getTableName(), null), columnName);
  }

  @Override
  public int getColumnSQLTypeForPropertyFromReportDB(String aClassName, String aPropertyName, String aDBName, String aSchema) throws DatabaseException
  {
    Column column = getReportDBColumn(aClassName, aPropertyName, aDBName, aSchema);
    return column == null ? Types.NULL : column.getType();
  }

  @Override
  public String getColumnDataTypeForPropertyFromReportDB(String aClassName, String aPropertyName, String aDBName, String aSchema) throws DatabaseException
  {
    Column column = getReportDBColumn(aClassName, aPropertyName, aDBName, aSchema);
    return column == null ? null : column.getDBTypeName();
  }

  @Override
  public Collection getExposedList(ClassDefinition aClass) throws DatabaseException
  {
    // The argument must be the engine's EngineClassDefinition.I, because of the cast.
    return ((EngineClassDefinition.I) aClass).getPropertyToColumnMap().keySet();
  }

  @Override
  public List getAllExposedProperties(String aClassName, boolean aColumnNames) throws DatabaseException
  {
    Map map = getPropertyToColumnMap(aClassName);
    // A new list, of column names when asked and of property names otherwise.
    return new ArrayList(aColumnNames ? map.values() : map.keySet());
  }

  /** Runs a JDBC metadata request on a connection of the database and gives the connection back. */
  private interface MetaDataRequest<T>
  {
    T run(DatabaseMetaData aMetaData) throws SQLException;
  }

  private <T> T withMetaData(String aDBName, MetaDataRequest<T> aRequest) throws DatabaseException
  {
    com.lanritec.belvarex.data.external.access.DatabaseConnection conn = getConnectionStore().getConnection(aDBName);
    try
    {
      // Reads the JDBC metadata of the wrapped raw connection. SQL errors are wrapped with the
      // database name, and the connection is given back in every case.
      return aRequest.run(((com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl) conn).getRawConnection().getMetaData());
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to read the metadata of database " + aDBName);
    }
    finally
    {
      getConnectionStore().returnConnection(conn, aDBName);
    }
  }

  @Override
  public List<String> getDBSchemas(String aDBName) throws DatabaseException
  {
    return withMetaData(aDBName, new MetaDataRequest<List<String>>()
      {
        public List<String> run(DatabaseMetaData aMD) throws SQLException
        {
          List<String> result = new ArrayList<String>();
          // Try-with-resources closes the result set before withMetaData gives the connection
          // back.
          try (ResultSet rs = aMD.getSchemas())
          {
            while (rs.next())
              result.add(rs.getString("TABLE_SCHEM"));
          }
          return result;
        }
      });
  }

  @Override
  public Collection getDBTables(final String aDBName, final String aCatalog, final String aSchema, final String[] aTypes) throws DatabaseException
  {
    return withMetaData(aDBName, new MetaDataRequest<Collection>()
      {
        public Collection run(DatabaseMetaData aMD) throws SQLException
        {
          List<String> result = new ArrayList<String>();
          // A null table name pattern means every table of the catalog, schema and types given.
          try (ResultSet rs = aMD.getTables(aCatalog, aSchema, null, aTypes))
          {
            while (rs.next())
              result.add(rs.getString("TABLE_NAME"));
          }
          return result;
        }
      });
  }

  @Override
  public List<String> getAllTables(String aDBName, String aSchema, String aTablePattern) throws DatabaseException
  {
    final String schema = aSchema, pattern = aTablePattern;
    return withMetaData(aDBName, new MetaDataRequest<List<String>>()
      {
        public List<String> run(DatabaseMetaData aMD) throws SQLException
        {
          List<String> result = new ArrayList<String>();
          try (ResultSet rs = aMD.getTables(null, schema, pattern, new String[] {"TABLE"}))
          {
            while (rs.next())
              result.add(rs.getString("TABLE_NAME"));
          }
          return result;
        }
      });
  }

  @Override
  public List<String> getListofTables(String aColumnName, String aDBName) throws DatabaseException
  {
    final String column = aColumnName;
    return withMetaData(aDBName, new MetaDataRequest<List<String>>()
      {
        public List<String> run(DatabaseMetaData aMD) throws SQLException
        {
          // The column name is matched in the case the database stores identifiers in. For
          // example, pyLabel becomes PYLABEL on an upper-case store. The TreeSet both removes
          // duplicate tables and sorts them.
          String name = aMD.storesLowerCaseIdentifiers() ? column.toLowerCase() : aMD.storesUpperCaseIdentifiers() ? column.toUpperCase() : column;
          Set<String> result = new TreeSet<String>();
          try (ResultSet rs = aMD.getColumns(null, null, null, name))
          {
            while (rs.next())
              result.add(rs.getString("TABLE_NAME"));
          }
          return new ArrayList<String>(result);
        }
      });
  }

  @Override
  public boolean isTableExists(String aTableName, String aSchema, String aDBName, String aUnused) throws DatabaseException
  {
    // The table name is passed as a JDBC pattern, so % or _ in it match as wildcards.
    return !getAllTables(aDBName, aSchema, aTableName).isEmpty();
  }

  @Override
  public SortedSet getColumnsForTable(final String aDBName, final String aTableName) throws DatabaseException
  {
    return withMetaData(aDBName, new MetaDataRequest<SortedSet>()
      {
        public SortedSet run(DatabaseMetaData aMD) throws SQLException
        {
          SortedSet<String> result = new TreeSet<String>();
          // Null catalog and schema: a table of the same name in several schemas contributes all
          // its columns to the one set.
          try (ResultSet rs = aMD.getColumns(null, null, aTableName, null))
          {
            while (rs.next())
              result.add(rs.getString("COLUMN_NAME"));
          }
          return result;
        }
      });
  }

  @Override
  public SortedSet getColumnsForUndefinedTable(String aDBName, String aTableName, String aSkipColumn, String aUnused) throws DatabaseException
  {
    SortedSet result = getColumnsForTable(aDBName, aTableName);
    // Removed by exact, case-sensitive match against the names the metadata returned.
    if (aSkipColumn != null)
      result.remove(aSkipColumn);
    return result;
  }

  @Override
  public List<Index> getIndexesForTable(String aDBName, String aTableName, String aSchema) throws DatabaseException, SQLException
  {
    final String table = aTableName, schema = aSchema;
    return withMetaData(aDBName, new MetaDataRequest<List<Index>>()
      {
        public List<Index> run(DatabaseMetaData aMD) throws SQLException
        {
          Map<String, IndexImpl> indexes = new java.util.LinkedHashMap<String, IndexImpl>();
          // getIndexInfo returns one row per indexed column, with approximate statistics allowed.
          // The first row of each index decides its flags. Rows with a null index name, such as
          // table statistics, are skipped. The LinkedHashMap keeps the order in which indexes were
          // first seen.
          try (ResultSet rs = aMD.getIndexInfo(null, schema, table, false, true))
          {
            while (rs.next())
            {
              String name = rs.getString("INDEX_NAME");
              if (name == null || indexes.containsKey(name))
                continue;
              IndexImpl index = new IndexImpl();
              index.setName(name);
              index.setUnique(!rs.getBoolean("NON_UNIQUE"));
              index.setClustered(rs.getShort("TYPE") == DatabaseMetaData.tableIndexClustered);
              indexes.put(name, index);
            }
          }
          return new ArrayList<Index>(indexes.values());
        }
      });
  }

  @Override
  public boolean isColumnTypeSupported(int aColumnType)
  {
    // Character, numeric, date/time and binary types are supported; any other JDBC type is not.
    switch (aColumnType)
    {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB:
      case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.BLOB: case Types.LONGVARBINARY: case Types.VARBINARY:
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean isColumnTypeSupported(int aColumnType, String aDBName)
  {
    // The database name takes no part; every database gets the same answer.
    return isColumnTypeSupported(aColumnType);
  }

  @Override
  public String getBestPegaTypeForColumnType(int aColumnType) throws DatabaseException
  {
    // Each supported non-binary type maps to one property type. For example, BIGINT gives Integer.
    // BLOB, the binary types and unsupported types fail.
    switch (aColumnType)
    {
      case Types.BIT: case Types.BOOLEAN: return "TrueFalse";
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return "Integer";
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "Double";
      case Types.DECIMAL: case Types.NUMERIC: return "Decimal";
      case Types.DATE: return "Date";
      case Types.TIME: return "TimeOfDay";
      case Types.TIMESTAMP: return "DateTime";
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB: return "Text";
      default:
        throw new DatabaseException("Column type " + aColumnType + " has no property type");
    }
  }

  @Override
  public boolean isSQLKeyWord(String aName)
  {
    if (aName == null)
      return false;
    // Trimmed and uppercased first, so " select " counts as the reserved word SELECT.
    String name = aName.trim().toUpperCase();
    if (SQL_RESERVED_WORDS.contains(name))
      return true;
    try
    {
      // Words outside the fixed list are checked against the base database's own keyword list,
      // which JDBC gives as one comma-separated string.
      String keywords = withMetaData(DataProviderBridge.get().getConnectionManager().getBaseDBName(), new MetaDataRequest<String>()
        {
          public String run(DatabaseMetaData aMD) throws SQLException
          {
            return aMD.getSQLKeywords();
          }
        });
      for (String keyword : keywords.split(","))
        if (keyword.trim().equalsIgnoreCase(name))
          return true;
    }
    catch (DatabaseException e)
    {
      // A failure to read the keywords is only logged, and the name then counts as not a keyword.
      oLog.warn("Unable to read the SQL keywords of the base database: " + e.getMessage());
    }
    return false;
  }

  @Override
  public Date getCurrentDBTime() throws DatabaseException
  {
    return withSQLGenerator("Data-", new SQLGeneratorWork<Date>()
      {
        public Date run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          // The database clock, read through the generator of the database that holds "Data-".
          return aGen.getCurrentDBTimestamp(aConn);
        }
      });
  }

  @Override
  public long getApproximateNodeToDBTimeDelta()
  {
    try
    {
      // Positive when the node's clock is ahead. For example, a node at 1,000,500 ms and a
      // database at 1,000,000 ms give 500. A failure also gives 0, the same as no drift.
      return System.currentTimeMillis() - getCurrentDBTime().getTime();
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the database time", e);
      return 0;
    }
  }

  @Override
  public int getBatchSize(String aDBName)
  {
    // One setting for every database, with 100 as the default.
    return PREngineProvider.getExec().getSettings().getAsInt(SETTING_BATCH_SIZE, 100);
  }

  @Override
  public ClipboardProperty getRDBProperty(String aType)
  {
    // Defaults to the thread's pyWorkPage, or to no page without a thread.
    return getRDBProperty(aType, mThread == null ? null : mThread.getPage("pyWorkPage", false));
  }

  @Override
  public ClipboardProperty getRDBProperty(String aType, ClipboardPage aPage)
  {
    // A reference that names a top-level page ("Page.prop") is looked up among the pages of this
    // database's thread, as the thread may not be the current one; others on the page given.
    int dot = aType.indexOf('.');
    // For "Customer.Name", dot is 8, so the top-level page Customer is looked up and ".Name" is
    // read from it. A reference that starts with a dot (dot 0), or one whose page is not found, is
    // read from the given page instead.
    ClipboardPage top = (dot > 0 && mThread != null) ? mThread.getPage(aType.substring(0, dot)) : null;
    if (top != null)
      return top.getProperty(aType.substring(dot));
    return aPage == null ? null : aPage.getProperty(aType);
  }

  @Override
  public void testConnection(String aURL, String aDriver, String aUser, String aPassword, String aSchema, String aCatalog, PegaAPI aAPI) throws DatabaseException
  {
    // Of the extra arguments, none take part: only URL, driver, user and password are used.
    testConnection(aURL, aDriver, aUser, aPassword);
  }

  @Override
  public void testConnection(String aURL, String aDriver, String aUser, String aPassword, String aSchema, String aCatalog, PRThread aThread) throws DatabaseException
  {
    testConnection(aURL, aDriver, aUser, aPassword);
  }

  @Override
  public void testConnection(String aURL, String aDriver, String aUser, String aPassword, String aSchema, String aCatalog, String aAuthMechanism,
                             String aSessionCreationKey, String aSessionName, String aPortalName, String aRelyingPartyID, String aSubject, PRThread aThread) throws DatabaseException
  {
    testConnection(aURL, aDriver, aUser, aPassword);
  }

  @Override
  public void testConnection(String aURL, String aDriver, String aUser, String aPassword, String aSchema, String aCatalog, String aAuthMechanism,
                             String aSessionCreationKey, String aSessionName, String aPortalName, String aRelyingPartyID, String aSubject, PegaAPI aAPI) throws DatabaseException
  {
    testConnection(aURL, aDriver, aUser, aPassword);
  }

  @Override
  public void testConnection(ClipboardPage aDatabasePage, PRThread aThread) throws DatabaseException
  {
    // The stored password is decrypted first when it is kept encrypted.
    testConnection(aDatabasePage.getString("pyConnectionURL"), aDatabasePage.getString("pyDriverClass"), aDatabasePage.getString("pyUserName"),
                   DataProviderBridge.get().decryptPasswordIfEncrypted(aDatabasePage.getString("pyUserPassword")));
  }

  /** Opens a JDBC connection with the given settings and closes it again. */
  private void testConnection(String aURL, String aDriver, String aUser, String aPassword) throws DatabaseException
  {
    try
    {
      // Loading the named driver class lets it register with DriverManager. An empty name leaves
      // driver lookup to DriverManager.
      if (aDriver != null && aDriver.length() > 0)
        Class.forName(aDriver);
      try (Connection conn = java.sql.DriverManager.getConnection(aURL, aUser, aPassword))
      {
        // Reading the metadata touches the open connection. Try-with-resources closes it whether
        // the test passes or not.
        conn.getMetaData();
      }
    }
    catch (ClassNotFoundException e)
    {
      throw new DatabaseException(e, "JDBC driver " + aDriver + " not found");
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to connect to " + aURL);
    }
  }

  //==================================================================================================
  //  Schema changes

  @Override
  public boolean executeDBSchemaDDL(List<IDDLExecutionWrapper> aCommands, String aDBName, String aUserName, String aPassword) throws DatabaseException
  {
    // No table metadata information is passed; the final flag is true in every DDL call here.
    return DBSchemaDDLExecutor.executeDBSchemaDDL(this, aCommands, aDBName, aUserName, aPassword, null, true);
  }

  @Override
  public boolean executeDBSchemaDDL(List<IDDLExecutionWrapper> aCommands, String aDBName, String aUserName, String aPassword, String aClassName, String aTableName) throws DatabaseException
  {
    DDLMetaDataInfo info = new DDLMetaDataInfo(aClassName, aTableName);
    return DBSchemaDDLExecutor.executeDBSchemaDDL(this, aCommands, aDBName, aUserName, aPassword, info, true);
  }

  @Override
  public void executeDBSchemaDDL(List<DDLWrapper> aCommands, String aDBName, DatabaseTable aTable, String aUserName, String aPassword) throws DatabaseException
  {
    // Only the SQL text of each wrapper is passed on, in list order.
    List<String> statements = new ArrayList<String>();
    for (DDLWrapper command : aCommands)
      statements.add(command.getStatement());
    DBSchemaDDLExecutor.executeDBSchemaUpdates(this, statements, aDBName, aUserName, aPassword, null, true);
  }

  @Override
  public void executeDBSchemaUpdates(List aCommands, String aDBName, String aUserName, String aPassword) throws DatabaseException
  {
    DBSchemaDDLExecutor.executeDBSchemaUpdates(this, aCommands, aDBName, aUserName, aPassword, null, true);
  }

  @Override
  public void executeDBSchemaUpdates(List aCommands, String aDBName, String aUserName, String aPassword, String aTargetDBType) throws DatabaseException
  {
    DBSchemaDDLExecutor.executeDBSchemaUpdates(this, aCommands, aDBName, aUserName, aPassword, null, true);
  }

  @Override
  public boolean executeDBAddIndex(String aIndexName, String aTableName, List aProperties, Appendable aSQL)
  {
    // Delegates to the same executor call as executeDBAddIndexColumns.
    return DBSchemaDDLExecutor.executeDBAddIndexColumns(this, aIndexName, aProperties, aSQL);
  }

  @Override
  public boolean executeDBAddIndexColumns(String aIndexName, List aProperties, Appendable aSQL)
  {
    return DBSchemaDDLExecutor.executeDBAddIndexColumns(this, aIndexName, aProperties, aSQL);
  }

  @Override
  public List addColumnsToClassTable(String aClassName, List aProperties, List aSizeOverrides) throws DatabaseException
  {
    // Only generates the DDL and returns it; the overload below passes credentials and true, so
    // the statements are also run.
    return DataProviderBridge.get().getLegacySchemaChangeUtility().generateAddColumnDDL(aClassName, aProperties, aSizeOverrides, "DatabaseImpl", false);
  }

  @Override
  public void executeAddColumnsToClassTable(String aClassName, List aProperties, List aSizeOverrides, String aUserName, String aPassword) throws DatabaseException
  {
    DataProviderBridge.get().getLegacySchemaChangeUtility().generateAddColumnDDL(aClassName, aProperties, aSizeOverrides, "DatabaseImpl", aUserName, aPassword, true);
  }

  @Override
  public String generateSchemaForClass(List aProperties, String aClassName, String aDBName, String aTableName) throws DatabaseException
  {
    StringBuilder ddl = new StringBuilder();
    // Each previewed statement is joined with ";\n", so two statements give "A;\nB;\n".
    for (String statement : new SchemaBuilder(aClassName, aDBName, false, this).previewSchemaChanges())
      ddl.append(statement).append(";\n");
    return ddl.toString();
  }

  @Override
  public String modifyTableForExternalMapping(String aTopLevelClass, String aReferencedPageClass, String aPropertyName) throws DatabaseException
  {
    // The legacy schema change utility's data model hands this call to the database, so the work
    // is done here: the page property of the referenced class gets a column of its own in the
    // top-level class's table, and the name of that column is returned.
    EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(aTopLevelClass, this);
    // Fails before any SQL is generated when the class has no table.
    if (table == null)
      throw new DatabaseException("Class " + aTopLevelClass + " not associated with appropriate table");
    SQLGenerator generator = SQLSelector.getSQLGenerator((com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl) getDataStoreInfo(table.getDBName()));
    // The column name is made unique for the page property within the top-level class. It is used
    // in the ALTER statement and then returned.
    String column = generator.getUniqueColumnNameForPageProperty(aPropertyName, aTopLevelClass, this, null);
    String alter = generator.getQueryForExternalMapping(aTopLevelClass, column, aReferencedPageClass, aPropertyName, table, this);
    // Runs the single statement on the table's database with no separate credentials.
    DBSchemaDDLExecutor.executeDBSchemaUpdates(this, Collections.singletonList(alter), table.getDBName(), null, null, null, true);
    return column;
  }

  @Override
  public PegaSchemaBuilder getSchemaBuilderForClass(String aClassName, String aDBName) throws DatabaseException
  {
    // The third flag is true here and false in the schema preview of generateSchemaForClass.
    return new SchemaBuilder(aClassName, aDBName, true, this);
  }

  @Override
  public PegaSchemaDesigner getPegaSchemaDesigner(String aDBName) throws DatabaseException
  {
    return new SchemaDesigner(aDBName, this);
  }

  @Override
  public PegaSchemaDesignerUtility getPegaSchemaDesignerUtility()
  {
    return new SchemaDesignerUtility(this, getConnectionManager());
  }

  @Override
  public PegaSchemaValidationUtil getPegaSchemaValidationUtil(String aDBName) throws DatabaseException
  {
    return new SchemaValidationUtil(aDBName, this);
  }

  @Override
  public SchemaAdministrator getSchemaAdministrator()
  {
    return com.lanritec.platform.modules.PRModulesProvider.get().getDataStoreExecutor().getSchemaAdministrator();
  }

  @Override
  public boolean isSchemaOperationAllowed(String aDBName) throws DatabaseException
  {
    // The same answer for every database: whether optimization and table creation are enabled.
    return DataProviderBridge.get().getDatabaseValidationUtils().isOptimizationAndTableCreationEnabled();
  }

  @Override
  public void truncateTableForClass(String aClassName) throws DatabaseException
  {
    final String className = aClassName;
    withSQLGenerator(aClassName, new SQLGeneratorWork<Object>()
      {
        public Object run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          // A purge with no column and "0" days, applied to the class's table through its own
          // database connection.
          aGen.purgeTableContainingClass(aConn, className, null, "0");
          return null;
        }
      });
  }

  @Override
  public void purgeTable(final String aTableName, final String aColumn, final String aDays) throws DatabaseException
  {
    withSQLGenerator("Data-", new SQLGeneratorWork<Object>()
      {
        public Object run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          // Runs on the connection of the database that holds "Data-", whichever table is named.
          aGen.purgeTable(aConn, aTableName, aColumn, aDays);
          return null;
        }
      });
  }

  @Override
  public void purgeTableContainingClass(final String aClassName, final String aColumn, final String aDays) throws DatabaseException
  {
    withSQLGenerator(aClassName, new SQLGeneratorWork<Object>()
      {
        public Object run(SQLGenerator aGen, com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl aConn) throws Exception
        {
          aGen.purgeTableContainingClass(aConn, aClassName, aColumn, aDays);
          return null;
        }
      });
  }

  @Override
  public void defragmentTableForClass(String aClassName) throws DatabaseException
  {
    List<Object> inputs = new ArrayList<Object>();
    // Needs a defined class, because the definition's table is read directly. The procedure
    // receives the fully qualified table name.
    inputs.add(getEngineClass(aClassName).getTable().getFullyQualifiedTableName());
    callStoredProc("sppr_defragment_table", aClassName, inputs, null, true);
  }

  @Override
  public void clearAutogeneratedKey(ClipboardPage aPage)
  {
    // Removing the key lets a later save generate a new one.
    aPage.remove("pzInsKey");
  }

  //==================================================================================================
  //  Batch mode, uploads and extract

  @Override
  public boolean setIsBatchMode(boolean aBatchMode) throws DatabaseException
  {
    boolean old = mIsBatchMode;
    // Leaving batch mode commits the pending batch before the flag changes. Entering it creates
    // the processor once. For example, true then false returns false then true, with one commit
    // between.
    if (old && !aBatchMode)
      commitBatch();
    mIsBatchMode = aBatchMode;
    if (aBatchMode && mBatchProcessor == null)
      mBatchProcessor = new BatchProcessor(this);
    return old;
  }

  @Override
  public boolean getIsBatchMode()
  {
    return mIsBatchMode;
  }

  @Override
  public int getCurrentBatchCount()
  {
    // 0 when batch mode was never entered.
    return mBatchProcessor == null ? 0 : mBatchProcessor.getBatchCount();
  }

  @Override
  public void commitBatch() throws DatabaseException
  {
    // Nothing to commit when batch mode was never entered.
    if (mBatchProcessor != null)
      mBatchProcessor.commitBatch();
  }

  @Override
  public void saveBatchStats(ClipboardPage aStatsPage) throws DatabaseException
  {
    if (mBatchProcessor != null)
    {
      try
      {
        // The statistics are saved only when a processor exists; SQL errors are wrapped.
        mBatchProcessor.saveBatchStats(aStatsPage);
      }
      catch (java.sql.SQLException e)
      {
        throw new DatabaseException(e, "Unable to save the statistics of the batch");
      }
    }
  }

  @Override
  public PegaDataUploader getDataUploader() throws DatabaseException
  {
    return new DataUploader();
  }

  @Override
  public MultiPackagePegaUploader getMultiPackageDataUploader(String aFileLocation, String aStagingLocation) throws DatabaseException
  {
    return new DataUploader(aFileLocation, aStagingLocation);
  }

  @Override
  public void executeCommandLineExtract(String[] aArgs)
  {
    // Output goes to standard out.
    new ExtractImpl(System.out).executeCommandLineExtract(aArgs);
  }

  @Override
  public Boolean executeExtract(String aTreePage, String aTreeProperty, int aSchemeCode, String aClassName, String aValidateDefinition, String aInspectDB)
  {
    return executeExtract(aTreePage, aTreeProperty, aSchemeCode, aClassName, aValidateDefinition, aInspectDB, null);
  }

  @Override
  public Boolean executeExtract(String aTreePage, String aTreeProperty, int aSchemeCode, String aClassName, String aValidateDefinition, String aInspectDB, String aStage)
  {
    // Without the named tree page the result is FALSE, and nothing is extracted.
    ClipboardPage tree = mThread.getPage(aTreePage, false);
    if (tree == null)
      return Boolean.FALSE;
    // An empty or null property means the whole tree page is the node to extract.
    ClipboardPage treeNode = aTreeProperty == null || aTreeProperty.length() == 0 ? tree : tree.getProperty(aTreeProperty).getPageValue();
    EngineClassDefinition.I def = getEngineClass(aClassName);
    String dbName;
    try
    {
      // An unknown class gives a null database name. A failure to read the table is unchecked,
      // because the method declares no exceptions.
      dbName = def == null ? null : def.getTable().getDBName();
    }
    catch (DatabaseException e)
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to find the table of class " + aClassName + " for the extract", e);
    }
    Map<String, com.lanritec.belvarex.priv.extract.OutputData> outputs = DataProviderBridge.get().parseExtractTree(treeNode, this);
    // The tree is parsed into outputs first, then the work object is extracted with those outputs
    // and the database name. TRUE is returned when both calls finish.
    DataProviderBridge.get().extractWorkObject(treeNode, new com.lanritec.belvarex.priv.extract.ExtractInfo(dbName, outputs), this);
    return Boolean.TRUE;
  }

  @Override
  public boolean isSupportedDatabaseForExtraction(String aDBName, PRThread aThread)
  {
    return new ExtractValidator().isSupportedDatabaseForExtraction(aDBName, aThread);
  }

  @Override
  public boolean isConfigurationValidForDatabase(String aDBName, PRThread aThread)
  {
    return new ExtractValidator().isConfigurationValidForDatabase(aDBName, aThread);
  }

  @Override
  public boolean isExtractOutputRepositoryConfiguredAndValidOnCloud(String aDBName, PRThread aThread)
  {
    return new ExtractValidator().isExtractOutputRepositoryConfiguredAndValidOnCloud(aDBName, aThread);
  }

  @Override
  public String getExtractLocationOnCloud(String aDBName)
  {
    return new ExtractValidator().getExtractLocationOnCloud(aDBName);
  }

  @Override
  public String toString()
  {
    // For example, a thread named T in the default transaction gives "DatabaseImpl[T, transaction
    // default]".
    return "DatabaseImpl[" + (mThread == null ? "no thread" : mThread.getName()) + ", transaction " + getCurrentTransactionName() + "]";
  }
}
