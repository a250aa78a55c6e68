package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.io.File;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable {
  private static final String VERSION = ModuleVersion
          .register("$Id: ExtractImpl.java 205915 2016-07-29 08:42:41Z JaneDoe $");
  private IPRRequestor gRequestor;
  private IPRThread gThread;
  private IPRThread gThreadCmdLine;

  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);
  /**
   * Static, so the error state is shared by every instance in the JVM and drives main's exit
   * status.
   */
  private static boolean mIsError = false;
  private static boolean invalidDBType = false;
  private boolean bFileInitialized = false;

  private static final String RELATIVE_DESTINATION_PATH_ONCLOUD = "bix";

  public static final String mRunIdProperty = "pxExtractIdentifier";
  public static final String mExtractDateTimeProperty = "pxExtractDateTime";
  public static final String mStartCommitDateTimeProperty = "pxStartCommitDateTime";
  public static final String mEndCommitDateTimeProperty = "pxEndCommitDateTime";
  public static final String mLastCommitDateTimeProperty = "pxLastSuccessFulCommitDateTime";

  private ConnectionManager mConnMgr = null;
  private EngineDatabase mDbImpl = null;
  private List mInstanceList = null;
  private String bixContentPage = "pyBIXContentPage";

  private Map mInstanceToClassParamListMap = null;
  private Map mFileWriterMapForCSV = null;
  private List mFileWriterForXML = null;
  private boolean bHeaderWritten = false;

  private String mTenantName = null;
  private String mObjTenantName = null;
  private String mTenantId = null;
  private String mId = null;
  private String mRunId = null;
  private String mStoreId = null;
  private String mDbSchemaFile = null;
  private String mDbManifestSchemaFile = null;
  /**
   * Default batch size of 30 rows, used unless it is set elsewhere.
   */
  private int mBatch = 30;
  private int mThreadCount = 1;

  private boolean mIsDbLogging = false;
  private String mCreateDate = null;

  private List mThreads = new ArrayList();

  private Map mExistingManifestTablesMap = new HashMap();
  private Map<String, List<Integer>> mTargetTablesListManifestMap = new HashMap<String, List<Integer>>();
  private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<String, List<Integer>>();
  private Map<String, List<Integer>> mTotalInstanceListManifestMap = new HashMap<String, List<Integer>>();
  private List<String> mListofFiles = new ArrayList<>();
  private List<String> mListofDDLfilesOnCloud = new ArrayList<>();
  private boolean isCompressed = true;

  private Long startExtractTime;
  private Long endExtractTime;

  private String mApplication = null;
  private MgmtLog mMoveLog = null;
  private Object metricsLock = new Object();
  private int mRowsUpdated;
  private int mRowsSkipped;
  private int mRowsErrored;
  private double mCPUTime;
  private ClassMap mClassMap = null;

  private String mRunDate = null;
  private String mRunDateTime = null;
  private Timestamp lastExtractTime;
  private Timestamp startCommitDateTime;
  private Timestamp lastSuccessfulCommitDateTime = null;

  private String lastExtractTimeGMT;
  private Timestamp extractEndTime;
  private ClipboardPage errPage = null;

  private boolean errBool = false;
  private int commitCount = 0;
  private int errorCount = 0;
  private double checkTotal = 0;
  private double batchCheckSum = 0;
  private double checkSumWO = 0;
  private String checkSumProp = "";

  private boolean bBatchMode = false;

  private List<String> pzInskeyList = new ArrayList();

  private boolean mTableExists = false;

  private int mBatchCount = 0;

  int errorCode = 0;

  private boolean manifestError = false;
  private String manifestErrorMessage = null;

  private String mExtractName = null;
  private String mSequenceNumber = null;
  private String mRuleData = null;
  /**
   * Keyed by name, with raw byte content as the value.
   */
  private Map<String, byte[]> mData = null;

  private IFile destinationFolderOnCloud = null;

  // CSV files start
  public static final String CSV_HDR_RULENAME = "Rule name: ";
  public static final String CSV_HDR_RSNAME = "Ruleset name: ";
  public static final String CSV_HDR_RSVERSION = "Ruleset version: ";
  public static final String CSV_HDR_EXTRACTTIME = "Extract start time: ";
  public static final String CSV_FTR_ROWSUPDATED = "Rows extracted: ";
  public static final String CSV_FTR_ROWSERRORED = "Rows with errors: ";

  // XML files
  public static final String XML_HDR_ELE = "header";
  public static final String XML_HDR_RULENAME_ATTR = "rulename";
  public static final String XML_HDR_RSNAME_ATTR = "rulesetname";
  public static final String XML_HDR_RSVERSION_ATTR = "rulesetversion";
  public static final String XML_HDR_EXTRACTTIME_ATTR = "extractstarttime";
  public static final String XML_FTR_ELE = "footer";
  public static final String XML_FTR_ROWSUPDATED_ATTR = "rowsextracted";
  public static final String XML_FTR_ROWSERRORED_ATTR = "rowswitherrors";

  // Log class
  private static final String LOGEXTRACT = "Log-Extract";
  private static final String RULEADMINEXTRACT = "Rule-Admin-Extract";

  public static final String PEGAEXTRACTTIME = "Pega-Extract-Time";
  private static final String EXTRACT_DETAILS = "pr_extract_details";

  private static final String EXTRACT_SUMMARY = "pr_extract_summary";

  /**
   * Relative path with platform separators, for example StaticContent/global/ServiceExport on
   * Unix.
   */
  private static final String STATIC_CONTENT_LOCATION = "StaticContent" + File.separator + "global" + File.separator + "ServiceExport";

  /**
   * These flags are static, so setting one affects every later run in the same JVM.
   */
  private static boolean isCmdLineFlow = false;
  private static boolean isCmdLineFromActivity = false;

  private static String schemaName = null;

  private static boolean isMT = false;

  private static String caseIdentifier = "MIXED";

  private static String zTenantName = "pzTenantName";

  private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<>();

  private static final String PEGA_RULES = "Pega-RULES";
  private static final String MAIN_THREAD = "Main Thread";

  private boolean onCloud = false;
  private boolean hasTenantId = false;

  private boolean hasCommitDateTime = false;
  private boolean isExternal = false;
  private boolean isABACEnabled = false;

  private ExtractCmdLineArgs cmdLineArgs = null;

  private com.lanritec.belvarex.data.external.access.DatabaseConnection manifestDbConnect = null;
  private BIXSourceSQLGenerator sourceSQLGenerator;
  private BIXSchemaGenerator schemaGenerator = null;

  private boolean isCSVHighSpeedDownload;
  private static final String schemaGenerationMessage = "\nRun the Extract again to insert the records in to the database without the value for schema filename and path";
  private static final String schemaGenerationMessageOnCloud = "Schema files created";
  private boolean gUseOptimizedClipboardXML;

  private boolean isClearTextWhileExtraction;

  public static final int XML_FILE_TYPE = 1;
  public static final int CSV_FILE_TYPE = 2;
  public static final int DATABASE_TYPE = 3;

  private MockedObjectsProvider mockedObjectsProvider;
  private static MockedObjectsProvider mockedObjectsProviderForStaticMembers;

  private ExtractSettings extractSettings;

  Map<String, String> columnToPropertyMap = new HashMap<>();

  /**
   * The stream receives the management log output. The report DB connection manager is fetched
   * once at construction; if that fails, the error is logged and recorded, and the instance is
   * built with mConnMgr left null.
   */
  public ExtractImpl(OutputStream os) {
    mInstanceList = new ArrayList();
    mMoveLog = PREngineProvider.getDeploy().getRuleMgmtUtils().createManagementLog(null);
    mMoveLog.setOutputStream(os);

    mRowsUpdated = 0;
    mRowsSkipped = 0;
    mRowsErrored = 0;
    mCPUTime = 0.0;


    mRunDate = getDateTime(false);
    mRunDateTime = getDateTime(true);

    // At this point mConnMgr is always null, since only its field initializer has run, so this
    // block always attempts the connection.
    if (mConnMgr == null) {
      try {
        mConnMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
        if (oLog.isDebugEnabled()) {
          oLog.debug("Successfully Connected to DB: " + mConnMgr.getBaseReportDBName());
        }
      } catch (DatabaseException dbEx) {
        oLog.error("Problem in connecting database: ", dbEx);
        // errBool guards every addErrMsg call; while it is true, error messages are only logged
        // and not added to errPage.
        if (!errBool) {
          addErrMsg(errPage, "Problem in connecting database ", dbEx);
        }
      }
    }
    sourceSQLGenerator = new BIXSourceSQLGenerator();
    cmdLineArgs = new ExtractCmdLineArgs();
    extractSettings = new ExtractSettings(getExec());
    mClassMap = DataProviderBridge.get().getClassMap();
    gUseOptimizedClipboardXML =
            PREngineProvider.getExec().getSettings().getAsBoolean("/compatibility/BIXUseOptimizedClipboardXML", true);
    isClearTextWhileExtraction = PREngineProvider.getExec().getSettings().getAsBoolean("bix/getClearTextWhileExtraction", false);
  }

  /**
   * Test constructor: collaborators come from the provider instead of the engine. The
   * settings-based flags and extractSettings are set only when the provider supplies settings;
   * otherwise they keep their defaults and extractSettings stays null.
   */
  @VisibleForTesting
  public ExtractImpl(MockedObjectsProvider mockedObjectsProvider) {
    mInstanceList = new ArrayList();

    mRowsUpdated = 0;
    mRowsSkipped = 0;
    mRowsErrored = 0;
    mCPUTime = 0.0;


    mRunDate = getDateTime(false);
    mRunDateTime = getDateTime(true);
    // Only this constructor records the start time. The production constructor leaves
    // startExtractTime null at this point.
    startExtractTime = System.currentTimeMillis();

    sourceSQLGenerator = new BIXSourceSQLGenerator();

    cmdLineArgs = new ExtractCmdLineArgs();

    mConnMgr = mockedObjectsProvider.getmConnMgr();
    mMoveLog = mockedObjectsProvider.getmMoveLog();
    mClassMap = mockedObjectsProvider.getmClassMap();
    mDbImpl = mockedObjectsProvider.getmDbImpl();
    if (containsSystemSettings(mockedObjectsProvider)) {
      gUseOptimizedClipboardXML =
              mockedObjectsProvider.getpRExecProvider().getSettings().getAsBoolean("/compatibility/BIXUseOptimizedClipboardXML", true);
      isClearTextWhileExtraction = mockedObjectsProvider.getpRExecProvider().getSettings().getAsBoolean("bix/getClearTextWhileExtraction", false);
      extractSettings = new ExtractSettings(mockedObjectsProvider.getpRExecProvider());
    }
    this.mockedObjectsProvider = mockedObjectsProvider;
    // Must run after the provider is stored: isMT() reads mockedObjectsProvider in JUnit mode.
    isMT = isMT();
    errPage = mockedObjectsProvider.getErrorPage();
    targetDBConnections = mockedObjectsProvider.getTargetDBConnections();
  }

  private boolean containsSystemSettings(MockedObjectsProvider mockedObjectsProvider) {
    return mockedObjectsProvider.getpRExecProvider() != null && mockedObjectsProvider.getpRExecProvider().getSettings() != null;
  }


  /**
   * Builds the engine database only once; a later call does nothing while mDbImpl is already set,
   * so the first caller's aWithUserContext decides which thread and tenant the extract uses.
   */
  void initializeDatabase(boolean aWithUserContext) {
    if (mDbImpl == null) {
      startEngine();

      if (aWithUserContext) {
        RequestDescriptor requestDescriptor =
                new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared);
        gRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDescriptor);
        gThread = (IPRThread) this.gRequestor.getOrCreateThread("STANDARD");

        // On a multi-tenant node the command-line flow must bind the tenant from -T before the
        // thread is published and the user is authenticated, so the login is checked against that
        // tenant.
        if (((PegaNode) this.gRequestor.getNode()).isMultiTenantEnvironment() && isCmdLineFlow) {
          validateAndSetMultiTenantDetails(gThread);
        }

        ThreadContainer.put(gThread);

        // A failed login always ends in an exception. The command-line flow gets
        // CommandLineExtractException and every other caller gets PRRuntimeException, so callers
        // can tell the two paths apart.
        if (!gRequestor.getAuthentication().performAuthentication(cmdLineArgs.getUserName(), cmdLineArgs.getPassword())) {
          if (!errBool) {
            addErrMsg(errPage, "Failed to Authenticate " + cmdLineArgs.getUserName(), null);
          }

          if (isCmdLineFlow) {
            throw new CommandLineExtractException("unable to authenticate session for: " + cmdLineArgs.getUserName());
          } else {
            throw new PRRuntimeException("unable to authenticate session for: " + cmdLineArgs.getUserName());
          }
        }
      }

      // gThread is set only when a user context was requested. Without one, a shared APP requestor
      // is borrowed and the database is built directly from its thread.
      if (gThread != null) {
        if (!PREngineProvider.getExec().getDeclareChangesHelper().isEnabled()) {
          PREngineProvider.getExec().getDeclareChangesHelper().initialize();
        }
        if (gThread.getPublicAPI() == null) {
          PREngineProvider.getSession().getInitialExecutable(gThread);
        }
        mDbImpl = (EngineDatabase) gThread.getDatabase();
        // The user thread is reused as gThreadCmdLine so that isMT() and the tenant lookup below
        // can read the node through one field on both paths.
        this.gThreadCmdLine = this.gThread;
      } else {
        try {
          RequestDescriptor requestDescriptor = createRequestDescriptor();
          this.gThreadCmdLine = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDescriptor))
                  .getOrCreateThread("STANDARD");

          ThreadContainer.put(gThreadCmdLine);
          PREngineProvider.getSession().getInitialExecutable(this.gThreadCmdLine);
          mDbImpl = DatabaseImpl.newDatabaseImpl(this.gThreadCmdLine);
        } catch (ConfigurationException e) {
          throw new PRRuntimeException("Failed to initalize Database", e);
        } catch (PRRuntimeError prRunErr) {
          if (!errBool) {
            addErrMsg(errPage, "Failed to initalize Database ", null);
          }
          oLog.error("ERROR:Failed to initalize Database", prRunErr);
          this.setMIsError();
        }
      }
      // isMT() reads gThreadCmdLine, so it must run after either branch has set that field. If
      // building the thread failed above, this call has no thread to read.
      isMT = isMT();
      // With a user context, the tenant was already resolved before authentication on the command
      // line. Only the contextless path resolves it here.
      if (isMT && !aWithUserContext) {
        validateAndSetMultiTenantDetails(this.gThreadCmdLine);
      }
      if (!isMT && cmdLineArgs.getTenantName() != null) {
        oLog.warn("ERROR: -T option is ignored, as this is not a Multi-Tenant Environment");
      }
    }
  }

  /**
   * In JUnit mode the multi-tenant flag comes from the mock provider, so tests need no live node
   * or thread.
   */
  private boolean isMT() {
    return isInstanceInJUnitMode() ? mockedObjectsProvider.isMT() : ((PegaNode) this.gThreadCmdLine.getRequestor().getNode()).isMultiTenantEnvironment();
  }

  /**
   * Only the command-line flow records errors in the static flag. Errors from other callers never
   * change the process exit code.
   */
  void setMIsError() {
    if (isCmdLineFlow) {
      mIsError = true;
    }
  }

  boolean getMIsError() {
    return mIsError;
  }

  RequestDescriptor createRequestDescriptor() {
    return new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared);
  }

  /**
   * The command-line flow requires a tenant name that the tenant cache knows, and it throws
   * otherwise. Every other flow takes the hash from the thread's requestor, which leaves mTenantId
   * null when there is no thread.
   */
  private void validateAndSetMultiTenantDetails(final IPRThread thread) {
    if (isCmdLineFlow) {
      if (cmdLineArgs.getTenantName() == null) {
        throw new CommandLineExtractException("ERROR: Tenant Name is required. Use the -T option to specify Tenant Name.");
      }
      ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(cmdLineArgs.getTenantName());
      if (tenantInfo == null) {
        throw new CommandLineExtractException("ERROR: Invalid Tenant Name. Specify a valid Tenant Name for -T.");
      }
      mTenantId = tenantInfo.getTenantHash();

      if (thread != null) {
        thread.getRequestor().setTenantName(cmdLineArgs.getTenantName());
      }
    } else {
      mTenantId = (thread != null) ? thread.getRequestor().getTenantIDHash() : null;
    }
  }

  public ExtractCmdLineArgs getCmdLineArgs() {
    return this.cmdLineArgs;
  }

  /**
   * Failures while writing the log are logged and swallowed, so a broken Log-Extract save or
   * commit never stops the extract itself.
   */
  void writeDbLog(ClipboardPage aLogPage, EngineDatabase aDb) {
    try {
      ClassDefinition classDef = mClassMap.getDef(LOGEXTRACT);
      setPropertiesOnSave(aLogPage, aDb, classDef);
      aDb.bootstrapSave(aLogPage, false);
      aDb.bootstrapCommit();
    } catch (Exception ex) {
      oLog.error("Trace for DB logging", ex);
    }
  }

  void setPropertiesOnSave(ClipboardPage aLogPage, EngineDatabase aDb, ClassDefinition logClass)
          throws DatabaseException {
    DatabaseUtilsCommonImpl.getInstance().setPropertiesOnSave(logClass, aLogPage, true, true, aDb);
  }

  /**
   * The engine must be started before any parsing or database access. The finally block always
   * exits the JVM: status 0 on success, 1 if any Throwable escaped or mIsError was set along the
   * way.
   */
  public static void main(String[] args) {
    Engine engine = BelvaRex.getEngine();
    engine.startEngine();
    try {
      parseAndRunExtractCommand(args);
    } catch (Throwable t) {
      mIsError = true;
      oLog.error(t.getMessage(), t);
    } finally {

      // The cache container is enabled again before exit, whether the extract succeeded or failed.
      DataProviderBridge.get().getCacheContainer().enable();
      oLog.shutdown();
      if (!mIsError) {
        System.exit(0);
      } else {
        System.exit(1);
      }
    }
  }

  /**
   * Sets the static activity flag before running, so the parser treats this call as coming from an
   * activity and reuses this instance instead of creating one.
   */
  public void executeCommandLineExtract(String[] args) {
    ExtractImpl.isCmdLineFromActivity = true;
    parseAndRunExtractCommand(args, this);
  }

  public static void parseAndRunExtractCommand(String[] args) {
    ExtractImpl.parseAndRunExtractCommand(args, null);
    // mIsError is static and is never reset here, so an error from an earlier run in the same JVM
    // will still be reported by this check.
    if (mIsError) {
      oLog.debug("Bix Terminated Abnormaly");
    }
  }

}
