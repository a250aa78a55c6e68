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
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.DatabaseUtilsCommon;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.ExtractUtils;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriter;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterCSV;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterDDL;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterXML;
import com.lanritec.belvarex.data.internal.bix.BIXSelectClauseGenerator;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSQLDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.data.internal.bix.schema.BIXXSDGenerator;
import com.lanritec.belvarex.data.internal.bix.schema.ExtractTreeNode;
import com.lanritec.belvarex.data.internal.bix.util.BIXXMLUtils;
import com.lanritec.belvarex.data.internal.bix.util.BIXXSDUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.BIXXMLStream;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.deploy.external.archive.ParUtils;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;
import com.lanritec.ibm.icu.util.Calendar;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.platform.securitycore.encryption.KMSConstants;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implements Runnable, for the worker threads that init starts, and EngineRunnable, for the locked
 * requestor call made by runEngineExtract; both paths end in runExtract on this same instance.
 */
public class ExtractImpl implements EngineRunnable, Runnable {
  /**
   * Registered once when the class loads; printDependentClassVersionInformation reads this static
   * VERSION field by reflection when debug logging is on.
   */
  private static final String VERSION = ModuleVersion
          .register("$Id: ExtractImpl.java 205915 2016-07-29 08:42:41Z JaneDoe $");
  private IPRRequestor gRequestor;
  /**
   * Thread of the caller or of the authenticated command-line user. runExtract clears it in its
   * finally block, after which methods that need a thread fall back to gThreadCmdLine.
   */
  private IPRThread gThread;
  /**
   * Thread used whenever gThread is null; initializeDatabase sets it either to gThread or to a
   * standard thread borrowed from an application requestor of the default shared tenant.
   */
  private IPRThread gThreadCmdLine;

  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);
  /**
   * Static, so an error in any instance marks the whole process; main turns it into exit code 1.
   * setMIsError sets it only in the command-line flow, while several failure paths below set it
   * directly.
   */
  private static boolean mIsError = false;
  private static boolean invalidDBType = false;
  /**
   * True once the output files for a children run have been opened; runExtract resets it for each
   * extract rule, so each rule opens its files once and the descendant classes that follow write
   * into them.
   */
  private boolean bFileInitialized = false;

  private static final String RELATIVE_DESTINATION_PATH_ONCLOUD = "bix";

  public static final String mRunIdProperty = "pxExtractIdentifier";
  public static final String mExtractDateTimeProperty = "pxExtractDateTime";
  public static final String mStartCommitDateTimeProperty = "pxStartCommitDateTime";
  public static final String mEndCommitDateTimeProperty = "pxEndCommitDateTime";
  public static final String mLastCommitDateTimeProperty = "pxLastSuccessFulCommitDateTime";

  private ConnectionManager mConnMgr = null;
  private EngineDatabase mDbImpl = null;
  /**
   * Extract rule names added through addToInstanceList; every addition re-resolves the whole list,
   * not only the new names.
   */
  private List mInstanceList = null;
  private String bixContentPage = "pyBIXContentPage";

  /**
   * Maps each rule key (pzInsKey) to the list of ExtractParameters it produced, one per class the
   * rule covers. runExtract synchronizes on this map and removes each entry from its list as it
   * takes it.
   */
  private Map mInstanceToClassParamListMap = null;
  /**
   * CSV writers by file name for a children run, so descendant classes append to the files the
   * first class opened; runExtract replaces the map for each rule.
   */
  private Map mFileWriterMapForCSV = null;
  /**
   * XML writers kept open across the classes of a children run; after the rule's last class
   * runExtract writes the closing Classes element to one of them and closes them.
   */
  private List mFileWriterForXML = null;
  /**
   * Keeps a children run from writing the CSV column header again for each descendant class;
   * runExtract resets it for each rule.
   */
  private boolean bHeaderWritten = false;

  /**
   * Tenant name set by setMTParameters; it is bound in the extract-time update and passed into the
   * summaries and the select clause generator.
   */
  private String mTenantName = null;
  /**
   * Tenant of the row being written, looked up from the row's pzTenantId hash by
   * findTenantNameAndSet; a value of shared also makes the counters treat the row as a shared
   * instance.
   */
  private String mObjTenantName = null;
  /**
   * Tenant hash used to bind pzTenantId in the rule, history and sequence-number queries.
   */
  private String mTenantId = null;
  /**
   * Run identifier written as pxExtractIdentifier and into log rows. processSequenceNumber appends
   * the day's sequence number to it, and runExtract resets it to mStoreId after each class so
   * suffixes do not pile up.
   */
  private String mId = null;
  /**
   * Value written into the pxRunIdentifier column when a target table has that column.
   */
  private String mRunId = null;
  /**
   * Base identifier that runExtract copies back into mId after every class.
   */
  private String mStoreId = null;
  /**
   * When not null, doExtract writes CREATE statements for the target tables into this file and
   * returns without extracting rows; setDbSchemaFile also forces a single thread.
   */
  private String mDbSchemaFile = null;
  private String mDbManifestSchemaFile = null;
  /**
   * Number of rows gathered before a batch insert is executed. Batching applies only when this is
   * above 1 and the target driver supports batch updates; setBatchNumber turns an unparsable value
   * into 0.
   */
  private int mBatch = 30;
  /**
   * Requested worker count; init lowers it to the number of resolved rules, and below 2 the
   * extract runs on the calling thread.
   */
  private int mThreadCount = 1;

  /**
   * Set by setLogClass when the log class exists; it gates every write of the log page to the
   * database.
   */
  private boolean mIsDbLogging = false;
  /**
   * Create time stamped on the log page; runExtract decides per rule and per class whether to take
   * a fresh time.
   */
  private String mCreateDate = null;

  /**
   * Worker threads started by init, kept so init can join them all.
   */
  private List mThreads = new ArrayList();

  /**
   * Manifest table name mapped to its column names in upper case, read from the manifest database
   * metadata before manifest DDL is written.
   */
  private Map mExistingManifestTablesMap = new HashMap();
  /**
   * Running counts per target table (or CSV file) for the manifest: element 0 counts written rows,
   * and element 1 is also adjusted in multi-tenant runs for rows of the shared tenant.
   */
  private Map<String, List<Integer>> mTargetTablesListManifestMap = new HashMap<String, List<Integer>>();
  /**
   * Same shape as the running map but holding only what the current page, or the current batch,
   * added; decrementInstanceCounts subtracts these from the running counts when that work is
   * rolled back.
   */
  private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<String, List<Integer>>();
  private Map<String, List<Integer>> mTotalInstanceListManifestMap = new HashMap<String, List<Integer>>();
  /**
   * Paths of the XML and CSV files written, used to zip them, to add the XSD file, and on cloud
   * nodes to delete them once zipped.
   */
  private List<String> mListofFiles = new ArrayList<>();
  /**
   * Paths of the DDL files written on cloud nodes, zipped by addGeneratedDDLToZip.
   */
  private List<String> mListofDDLfilesOnCloud = new ArrayList<>();
  /**
   * Cleared when zipping fails; doExtract deletes the local output files only while it is still
   * true, and as a field it keeps its value for later classes on this instance.
   */
  private boolean isCompressed = true;

  /**
   * Set when a class starts and when it ends; setExecutionSummary turns the difference into
   * minutes.
   */
  private Long startExtractTime;
  private Long endExtractTime;

  private String mApplication = null;
  private MgmtLog mMoveLog = null;
  /**
   * Guards the row, skip, error and CPU totals, which worker threads update concurrently.
   */
  private Object metricsLock = new Object();
  private int mRowsUpdated;
  private int mRowsSkipped;
  private int mRowsErrored;
  private double mCPUTime;
  private ClassMap mClassMap = null;

  /**
   * Taken at construction, in yyMMdd and yyMMddHHmmssSSS forms, and passed to ExtractDetails for
   * file-name wildcards and manifest records.
   */
  private String mRunDate = null;
  private String mRunDateTime = null;
  /**
   * Time returned by the source SQL generator for this class; doExtract stores it back into the
   * extract-time table after a run whose errorCode is 0.
   */
  private Timestamp lastExtractTime;
  /**
   * Start commit time from the SQL details, read only when the rule filters on data since the last
   * extraction.
   */
  private Timestamp startCommitDateTime;
  /**
   * Time of the last row in the last committed batch, set by insertRowsBatchModeForDatabaseType
   * and copied into the summary.
   */
  private Timestamp lastSuccessfulCommitDateTime = null;

  /**
   * Text form of lastExtractTime that WritetoOutput stamps as pxExtractDateTime on every page and
   * that processSequenceNumber stores in pyAppContext.
   */
  private String lastExtractTimeGMT;
  private Timestamp extractEndTime;
  /**
   * Page that receives user-facing messages through addErrMsg; doExtract points it at the log
   * page. It also carries the stopExtraction and propertyMappingMismatch flags that extractData
   * reads.
   */
  private ClipboardPage errPage = null;

  /**
   * Set by addErrMsg; once true, later messages are usually not written, and doExtract and
   * extractData stop early at several checks.
   */
  private boolean errBool = false;
  /**
   * Rows committed one by one or by batch in database output; updateErrorCountAndGetSummary uses
   * it to count unfinished rows as errors.
   */
  private int commitCount = 0;
  private int errorCount = 0;
  /**
   * Manifest check totals: checkSumWO holds the sum of the check-total property over the page just
   * written, batchCheckSum over the pending batch, and checkTotal over everything committed or
   * written.
   */
  private double checkTotal = 0;
  private double batchCheckSum = 0;
  private double checkSumWO = 0;
  private String checkSumProp = "";

  /**
   * Set to true by doExtract when mBatch is above 1 and the parameters are batched; nothing here
   * sets it back to false.
   */
  private boolean bBatchMode = false;

  /**
   * Keys of the pages added since the last batch flush, printed if that batch fails and cleared
   * after every flush.
   */
  private List<String> pzInskeyList = new ArrayList();

  /**
   * Side result of getTableSchemaName, which sets it to false before each lookup.
   */
  private boolean mTableExists = false;

  /**
   * Rows added to the pending batch; insertRowsBatchMode adds it to commitCount or errorCount and
   * resets it to 0.
   */
  private int mBatchCount = 0;

  /**
   * 0 after a clean batch flush, -1 after a failed batch that lets the run continue, -99 after one
   * that must stop a command-line run; extractData and doExtract act on it.
   */
  int errorCode = 0;

  /**
   * Set from the manifest writer's result or from an exception, and shown instead of Success in
   * the log message.
   */
  private boolean manifestError = false;
  private String manifestErrorMessage = null;

  private String mExtractName = null;
  private String mSequenceNumber = null;
  /**
   * Rule XML read from a file on the command line; when set, XSD output is built from it rather
   * than from the stored rule.
   */
  private String mRuleData = null;
  /**
   * Rule stream bytes keyed by pxInsName, kept by setParameters so XSD generation can adopt the
   * rule again without another query.
   */
  private Map<String, byte[]> mData = null;

  /**
   * Cloud folder created by preProcessForCloud when no customer SFTP path is used; zip output
   * streams are opened in it.
   */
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

  private static final String STATIC_CONTENT_LOCATION = "StaticContent" + File.separator + "global" + File.separator + "ServiceExport";

  /**
   * isCmdLineFlow marks a run started from main, isCmdLineFromActivity one started through
   * executeCommandLineExtract. Both are static and the finally block of parseAndRunExtractCommand
   * resets them.
   */
  private static boolean isCmdLineFlow = false;
  private static boolean isCmdLineFromActivity = false;

  /**
   * Schema of the extract-time table, looked up on first use and then shared by every instance.
   */
  private static String schemaName = null;

  /**
   * Static copy of the multi-tenant check, reassigned by each instance that initializes its
   * database.
   */
  private static boolean isMT = false;

  /**
   * How the connected database stores unquoted identifiers, UPPER, LOWER or MIXED, passed to
   * convertToDBCase for table and column names; static, so the last doExtract to set it wins for
   * all instances.
   */
  private static String caseIdentifier = "MIXED";

  /**
   * Any column whose name contains this text is filled from mObjTenantName rather than read from
   * the page.
   */
  private static String zTenantName = "pzTenantName";

  /**
   * Target connections cached by database name by getTargetDBConnection; closeDbStatements resets
   * their auto-commit, returns them and empties the map after each class.
   */
  private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<>();

  private static final String PEGA_RULES = "Pega-RULES";
  private static final String MAIN_THREAD = "Main Thread";

  /**
   * True when ExtractCommonUtils reports a cloud node; it redirects output to a temp folder and
   * enables zipping.
   */
  private boolean onCloud = false;
  private boolean hasTenantId = false;

  private boolean hasCommitDateTime = false;
  private boolean isExternal = false;
  private boolean isABACEnabled = false;

  /**
   * Parsed command-line options; activity and engine runs keep the defaults.
   */
  private ExtractCmdLineArgs cmdLineArgs = null;

  /**
   * Manifest database connection taken by getManifestWriter and returned in the finally of
   * writeToManifest.
   */
  private com.lanritec.belvarex.data.external.access.DatabaseConnection manifestDbConnect = null;
  private BIXSourceSQLGenerator sourceSQLGenerator;
  private BIXSchemaGenerator schemaGenerator = null;

  /**
   * True when the whole CSV is produced by the database download in executeCOPYTo instead of row
   * by row.
   */
  private boolean isCSVHighSpeedDownload;
  private static final String schemaGenerationMessage = "\nRun the Extract again to insert the records in to the database without the value for schema filename and path";
  private static final String schemaGenerationMessageOnCloud = "Schema files created";
  /**
   * Read from settings with default true; when set, WritetoXML streams each page with
   * BIXXMLUtils.getXML instead of pruning the page and writing a built string.
   */
  private boolean gUseOptimizedClipboardXML;

  /**
   * Read from settings with default false; when set, encrypted and password values are written
   * decrypted.
   */
  private boolean isClearTextWhileExtraction;

  public static final int XML_FILE_TYPE = 1;
  public static final int CSV_FILE_TYPE = 2;
  public static final int DATABASE_TYPE = 3;

  private MockedObjectsProvider mockedObjectsProvider;
  private static MockedObjectsProvider mockedObjectsProviderForStaticMembers;

  private ExtractSettings extractSettings;

  Map<String, String> columnToPropertyMap = new HashMap<>();

  /**
   * Production constructor. Log output goes to os; a failed connection to the database is only
   * logged and recorded through errBool, which parseAndRunExtractCommand checks before doing
   * anything else.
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

    // mConnMgr is a fresh field here, so this branch always runs and takes a connection manager
    // for the base database.
    if (mConnMgr == null) {
      try {
        mConnMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
        if (oLog.isDebugEnabled()) {
          oLog.debug("Successfully Connected to DB: " + mConnMgr.getBaseReportDBName());
        }
      } catch (DatabaseException dbEx) {
        oLog.error("Problem in connecting database: ", dbEx);
        // errPage is still null at this point, so addErrMsg only sets errBool.
        if (!errBool) {
          addErrMsg(errPage, "Problem in connecting database ", dbEx);
        }
      }
    }
    sourceSQLGenerator = new BIXSourceSQLGenerator();
    cmdLineArgs = new ExtractCmdLineArgs();
    extractSettings = new ExtractSettings(getExec());
    mClassMap = DataProviderBridge.get().getClassMap();
    // Both settings are read once per instance; the first defaults to true and the second to
    // false.
    gUseOptimizedClipboardXML =
            PREngineProvider.getExec().getSettings().getAsBoolean("/compatibility/BIXUseOptimizedClipboardXML", true);
    isClearTextWhileExtraction = PREngineProvider.getExec().getSettings().getAsBoolean("bix/getClearTextWhileExtraction", false);
  }

  @VisibleForTesting
  public ExtractImpl(MockedObjectsProvider mockedObjectsProvider) {
    mInstanceList = new ArrayList();

    mRowsUpdated = 0;
    mRowsSkipped = 0;
    mRowsErrored = 0;
    mCPUTime = 0.0;


    mRunDate = getDateTime(false);
    mRunDateTime = getDateTime(true);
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
    // isMT here asks the provider, because gThreadCmdLine is not set in tests.
    isMT = isMT();
    errPage = mockedObjectsProvider.getErrorPage();
    targetDBConnections = mockedObjectsProvider.getTargetDBConnections();
  }

  private boolean containsSystemSettings(MockedObjectsProvider mockedObjectsProvider) {
    return mockedObjectsProvider.getpRExecProvider() != null && mockedObjectsProvider.getpRExecProvider().getSettings() != null;
  }


  /**
   * Runs its body only once per instance, since a non-null mDbImpl skips it. With a user context
   * it borrows an application requestor, puts its thread on the ThreadContainer and authenticates
   * with the command-line user and password, throwing when that fails; the exception type depends
   * on the command-line flag.
   */
  void initializeDatabase(boolean aWithUserContext) {
    if (mDbImpl == null) {
      startEngine();

      if (aWithUserContext) {
        RequestDescriptor requestDescriptor =
                new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared);
        gRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDescriptor);
        gThread = (IPRThread) this.gRequestor.getOrCreateThread("STANDARD");

        // Runs before authentication, so a command-line tenant from -T is already on the requestor
        // when the user is checked.
        if (((PegaNode) this.gRequestor.getNode()).isMultiTenantEnvironment() && isCmdLineFlow) {
          validateAndSetMultiTenantDetails(gThread);
        }

        ThreadContainer.put(gThread);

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

      // With a thread, either the caller's or the one just authenticated, the database comes from
      // that thread and it also becomes gThreadCmdLine; otherwise a new standard thread is
      // borrowed and a new database object is built over it.
      if (gThread != null) {
        if (!PREngineProvider.getExec().getDeclareChangesHelper().isEnabled()) {
          PREngineProvider.getExec().getDeclareChangesHelper().initialize();
        }
        // A thread without a public API is given its initial executable first, since report
        // execution later needs it.
        if (gThread.getPublicAPI() == null) {
          PREngineProvider.getSession().getInitialExecutable(gThread);
        }
        mDbImpl = (EngineDatabase) gThread.getDatabase();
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
      // For the path without a user, tenant details are resolved only now, once gThreadCmdLine
      // exists; with a user they were resolved above and only for the command line.
      isMT = isMT();
      if (isMT && !aWithUserContext) {
        validateAndSetMultiTenantDetails(this.gThreadCmdLine);
      }
      if (!isMT && cmdLineArgs.getTenantName() != null) {
        oLog.warn("ERROR: -T option is ignored, as this is not a Multi-Tenant Environment");
      }
    }
  }

  private boolean isMT() {
    // Reads the multi-tenant flag from gThreadCmdLine's node, so initializeDatabase must have set
    // that thread unless a test provider answers.
    return isInstanceInJUnitMode() ? mockedObjectsProvider.isMT() : ((PegaNode) this.gThreadCmdLine.getRequestor().getNode()).isMultiTenantEnvironment();
  }

  void setMIsError() {
    // Only the command-line flow turns an error into the static exit flag; activity and engine
    // runs report through the error page instead.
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
   * On the command line a tenant name from -T is required and must be known; its hash becomes
   * mTenantId and the name is set on the requestor. Outside the command line the hash comes from
   * the thread's requestor, or null when there is no thread.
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
   * Saves and commits the log page with the bootstrap calls; any failure is only logged, so
   * logging never stops an extract.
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
    // Fills the standard properties a save needs on the log page; the two true flags are passed
    // unchanged to the shared helper.
    DatabaseUtilsCommonImpl.getInstance().setPropertiesOnSave(logClass, aLogPage, true, true, aDb);
  }

  /**
   * Starts the engine, runs the command, and in every case re-enables the cache and exits with 0,
   * or 1 when mIsError is set, even after an unexpected Throwable.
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

      DataProviderBridge.get().getCacheContainer().enable();
      oLog.shutdown();
      if (!mIsError) {
        System.exit(0);
      } else {
        System.exit(1);
      }
    }
  }

  public void executeCommandLineExtract(String[] args) {
    // Setting the static flag makes parseAndRunExtractCommand reuse this instance and turn
    // failures into runtime exceptions for the calling activity instead of setting the exit flag.
    ExtractImpl.isCmdLineFromActivity = true;
    parseAndRunExtractCommand(args, this);
  }

  /**
   * Command-line entry without an existing instance; a failed run is only logged at debug level
   * here because main reads mIsError itself.
   */
  public static void parseAndRunExtractCommand(String[] args) {
    ExtractImpl.parseAndRunExtractCommand(args, null);
    if (mIsError) {
      oLog.debug("Bix Terminated Abnormaly");
    }
  }


   
   //----------------------------------------
   // Public Methods
   //----------------------------------------
   
   public static void parseAndRunExtractCommand(String[] args, ExtractImpl extract)
   {
      // Order matters: the flow flags are set first, the arguments parsed, then rules resolved,
      // either the listed names through addToInstanceList or a rule file through readRule, then
      // the rule cache disabled and database logging decided, and only then does init run the
      // extract.
      setCmdLineFlow();
      ExtractImpl aExtract=null;
      boolean isRuleCacheEnabled=isRuleCacheEnabled();
      try {
         // A new instance is built unless an activity passed its own, and a connection failure in
         // its constructor ends the run at once.
         aExtract=isCmdLineFromActivity && extract != null ? extract : new ExtractImpl(System.out);
         if(aExtract.errBool)
            return;
         // parseAndSetCmdLineArgs returns true when the arguments could not be parsed, and the run
         // simply stops.
         if(parseAndSetCmdLineArgs(args, aExtract))
            return;
         if(aExtract.getCmdLineArgs().getDbSchemaFile() != null)
            aExtract.setDbSchemaFile(aExtract.getCmdLineArgs().getDbSchemaFile());
         // The batch size is passed through its text form; setBatchNumber turns a parse failure
         // into 0.
         aExtract.setBatchNumber(Integer.toString(aExtract.getCmdLineArgs().getBatch()));
         if(aExtract.getCmdLineArgs().getId() != null)
            aExtract.setId(aExtract.getCmdLineArgs().getId());
         aExtract.setThreadCount(aExtract.getCmdLineArgs().getThreadCount());
         IPAL pal=null;
         PALStatisticFinder psf=PREngineProvider.getMon().getPALStatFinder();
         PALDuration ruleTimer=null;
         IPRThread thread=aExtract.getThread();
         // With a thread and its PAL, rule loading is counted as one rule access and timed until
         // the rules are resolved.
         if(thread != null)
            pal=(IPAL)thread.getPAL();
         if(pal != null) {
            ((PALCount)pal.getStatVal(psf.getRuleCount())).increment();
            ruleTimer=(PALDuration)pal.getStatVal(psf.getRuleIOElapsed());
            ruleTimer.startRecursiveTiming();
         }
         try {
            if(aExtract.getCmdLineArgs().getInstanceDesc() != null)
               aExtract.addToInstanceList(aExtract.getCmdLineArgs().getInstanceDesc());
            else {
               aExtract.readRule(aExtract.getCmdLineArgs().getRule());
               // Runs after readRule because initializeDatabase is what sets isMT and mTenantId.
               aExtract.setMTParameters();
            }
         } finally {
            if(ruleTimer != null)
               ruleTimer.stopTiming();
         }
         // The rule cache is switched off for the extract; the finally block re-enables it only if
         // it was enabled globally at the start.
         DataProviderBridge.get().getCacheContainer().disable();
         ClassDefinition logClass=DataProviderBridge.get().getClass("Log-Extract");
         // Database logging is enabled only when the log class is defined.
         if(logClass != null)
            aExtract.setLogClass(true);
         else
            aExtract.setLogClass(false);
         Date start=new Date();
         aExtract.init();
         Date end=new Date();
         // In schema mode only the schema file is reported; timings are printed for ordinary runs.
         if(aExtract.getCmdLineArgs().getDbSchemaFile() != null
               && aExtract.getCmdLineArgs().getDbSchemaFile().compareTo("") != 0) {
            if(!mIsError)
               oLog.infoForced("Created a schema file: "+aExtract.getCmdLineArgs().getDbSchemaFile()+".sql");
         }
         else {
            oLog.infoForced("Elapsed Time (seconds): "+(end.getTime()-start.getTime())/1000.0);
            oLog.infoForced("Total CPU Time (seconds): "+aExtract.getTotalCPUTime());
            oLog.infoForced("#Instances Extracted: "+aExtract.getRowsUpdated());
            // Example: 500 instances in 10 seconds print 50 per second and 180000 per hour, since
            // 3.6E06 milliseconds is an hour. The division is in doubles, so zero elapsed time
            // prints Infinity or NaN rather than throwing.
            oLog.infoForced("#Instances per second: "
                  +aExtract.getRowsUpdated()/((end.getTime()-start.getTime())/1000.0));
            oLog.infoForced("#Instances per hour: "
                  +aExtract.getRowsUpdated()/((end.getTime()-start.getTime())/3.6E06));
            oLog.infoForced("#Rows Skipped: "+aExtract.getRowsSkipped());
            oLog.infoForced("#Instances not extracted due to errors: "+aExtract.getRowsErrored());
         }
      } catch(CommandLineExtractException pre) {
         // Argument and tenant errors end the run with a logged message and, on the command line,
         // the error exit code.
         oLog.error(pre.getMessage(),pre);
         if(isCmdLineFlow)
            mIsError=true;
         return;
      } catch(Exception e) {
         // Activity callers get a runtime exception with the message; the command line gets the
         // exit flag and a logged stack trace.
         if(isCmdLineFromActivity)
            throw new PRRuntimeException(e.getMessage());
         if(isCmdLineFlow)
            mIsError=true;
         oLog.error(e.getMessage(),e);
         return;
      } finally {
         // Resets the static flags so a later run in the same JVM starts from a clean state.
         if(isRuleCacheEnabled)
            DataProviderBridge.get().getCacheContainer().enable();
         aExtract=null;
         isCmdLineFlow=false;
         isCmdLineFromActivity=false;
      }
   }


   static void setCmdLineFlow()
   {
      // Activity mode wins: isCmdLineFlow is set only when not called from an activity, so
      // activity runs never set the exit flag through setMIsError.
      isCmdLineFromActivity=isCmdLineFromActivity();
      if(!isCmdLineFromActivity)
         isCmdLineFlow=true;
   }


   private static boolean isCmdLineFromActivity()
   {
      // Tests answer through the static provider because this check runs before any instance
      // exists.
      return isClassInJUnitMode() ? mockedObjectsProviderForStaticMembers.isCmdLineFromActivity() : isCmdLineFromActivity;
   }


   // returns true when the arguments could not be parsed and the run should stop
   private static boolean parseAndSetCmdLineArgs(String[] args, ExtractImpl aExtract) throws BadInputException
   {
      // The argument object answers true when parsing succeeded, so the result is negated to mean
      // stop.
      return !aExtract.getCmdLineArgs().parseAndSetCmdLineArgs(args, isCmdLineFromActivity);
   }


   private static boolean isRuleCacheEnabled()
   {
      // Remembers whether the cache was globally enabled, so parseAndRunExtractCommand restores
      // only what it switched off.
      return isClassInJUnitMode() ? mockedObjectsProviderForStaticMembers.isRuleCacheEnabled()
            : DataProviderBridge.get().getCacheContainer().enabledGlobally();
   }

   
   public void init()
   {
      // Never starts more threads than resolved rules: 5 requested with 3 rules gives 3 and logs
      // that only 3 are required. Zero or one runs on the calling thread.
      if (getInstanceSize() < mThreadCount) {
         oLog.infoForced("Only "+getInstanceSize()+" threads are required.");
         mThreadCount=getInstanceSize();
      }
      
      if(mThreadCount < 2)
         runExtract();
      else {
         // Every worker runs run() on this same instance, so they share all its fields; the map
         // lock in runExtract makes them take turns.
         for(int i=0; i<mThreadCount; i++) {
            Thread t=new Thread(this);
            mThreads.add(t);
            t.start();
         }
         
         // The caller waits for every worker; an interrupt while waiting is only logged and the
         // next thread is joined.
         for(Iterator threadIter=mThreads.iterator();threadIter.hasNext();) {
            Thread t=(Thread)threadIter.next();
            try {
               t.join();
            } catch(InterruptedException ie) {
               oLog.warn("Slave Thread has been intertupted ",ie);
            }
         }
      }
   }


   public void run()
   {
      runExtract();
   }



   // for database type 4 the clob columns are moved to the end of the list
   List reOrderedPropertyList(DatabaseInformationImpl dbInfo,IOData curNode)
   {
      // Example for type 4: properties [A clob, B, C clob, D] become [B, D, A, C], keeping the
      // order within each group; other types return the node's own list unchanged.
      // OpenDbStatements stores the result back, so addDbRow binds in the same order.
      if(dbInfo.getDatabaseType() == 4) {
         List<PropertyData> reorderedList = new ArrayList<PropertyData>();
         List<PropertyData> clobTypes = new ArrayList<PropertyData>();
         for(int i=0; i<curNode.mProperties.size(); i++) {
            PropertyData prop = (PropertyData)curNode.mProperties.get(i);
            if(DatabaseUtilsCommonImpl.isClobType(prop.mType))
               clobTypes.add(prop);
            else
               reorderedList.add(prop);
         }
         reorderedList.addAll(clobTypes);
         return reorderedList;
      }
      return curNode.mProperties;
   }


   public void addToInstanceList(SortedSet InstancesToAdd) throws BadInputException {
      // Adds the names and rebuilds the whole map from every name so far. Without a user and
      // without a thread the rules are read by SQL in setParameters; otherwise setEngineParameters
      // opens them through the engine.
      mInstanceList.addAll( InstancesToAdd );
      if (cmdLineArgs.getUserName() == null && gThread == null) // for non-thread case do this
         mInstanceToClassParamListMap=setParameters(mInstanceList);
      else                                   // for thread case do this
         mInstanceToClassParamListMap=setEngineParameters(mInstanceList);
   }


   public void readRule(String aFile) throws DatabaseException{
      // A user given on the command line means the database is initialized with an authenticated
      // requestor before the rule file is read.
      boolean hasUserContext=false;
      if(getCmdLineArgs().getUserName() != null)
         hasUserContext=true;
      initializeDatabase(hasUserContext);
      mInstanceToClassParamListMap=setParameters(aFile);
   }


   public int getInstanceSize() {
      // Number of rule keys resolved, which caps the thread count in init; the map must already
      // have been built.
      return mInstanceToClassParamListMap.size();
   }



   public boolean runEngineExtract() {
      // Runs this object under a locked requestor, the current thread's or an application
      // requestor, whose run method calls runExtract; a result that is not a Boolean counts as
      // failure.
      PRThread thread = ThreadContainer.get();
      PRRequestor req = thread == null ? null : thread.getRequestor();
      Object status = PREngineProvider.getSession().doWithRequestorLocked(req != null ? req : "APP",
                                                                          0,
                                                                          -1l,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          this,
                                                                          TenantIdentifier.oDefaultShared);
      if (status instanceof Boolean) {
          return (Boolean)status;
      }
      return false;
   }


   public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
      // Always reports success to the engine; errors are kept in the error page and flags instead.
      runExtract();
      return Boolean.TRUE;
   }


   /**
    * Processes every rule key in the map: resets per-rule writer state, fills a log page, then
    * takes each ExtractParameters off the rule's list and calls doExtract, writing the log after
    * each class. The thread's chaining and auto-populate flags are switched off for the run and
    * restored in finally.
    */
   public String runExtract() {
      isABACEnabled = isABACEnabled();
      boolean origAutoChain = gThread == null ? true : gThread.getDisableAutoChaining();
      boolean origInfEng = gThread == null ? true : gThread.getInferenceEngineEnabled();
      boolean origAutoPopulate = gThread == null ? true : gThread.getDisableAutoPopulate();
      // Both settings default to true, so forward and backward chaining are off during extraction
      // unless configured otherwise.
      boolean gDisableFwdChaining = getExec().getSettings().getAsBoolean("/compatibility/BIXdisableForwardChaining",true);
      boolean gDisableBackwdChaining = getExec().getSettings().getAsBoolean("/compatibility/BIXdisableBackwardChaining",true);
      if (gThread != null) {
        gThread.setDisableAutoPopulate(true);
        if (gDisableFwdChaining) {
          gThread.setInferenceEngineEnabled(false);
        }
        if (gDisableBackwdChaining) {
          gThread.setDisableAutoChaining(true);
        }
      }
      try
      {
         ExtractParameters myClass=null;
         boolean done=false;
         int rowsUpdated=0;
         IPerfTimer timer=getTimer();
         ClipboardPage logPage=null;
         String createDate="";
         timer.start();
         // fetched through a getter so it can be mocked in tests
         mInstanceToClassParamListMap=getmInstanceToClassParamListMap();
         // The whole pass runs while holding the map's monitor, so concurrent workers take turns;
         // because each taken entry is removed from its list, an entry is extracted by only one
         // thread.
         synchronized (mInstanceToClassParamListMap) {
            for(Iterator keySetItr=mInstanceToClassParamListMap.keySet().iterator();keySetItr.hasNext();){
               String insKey=(String)keySetItr.next();
               oLog.infoForced("Processing extract rule with insKey :"+insKey);
               List ClassList=(List)mInstanceToClassParamListMap.get(insKey);
               done=false;
               // Per-rule state is reset here so one rule's errors, headers, open files and
               // checksums do not carry into the next.
               errBool=false;
               bHeaderWritten=false;
               bFileInitialized=false;
               mFileWriterMapForCSV = new HashMap<String,Writer>();
               mFileWriterForXML=getmFileWriterForXML();
               checkTotal=0;
               batchCheckSum=0;
               checkSumWO=0;
               Iterator Iter = null;
               logPage=getLogPage();
               // populate the log for this extract run...
               if((mCreateDate == null) || (isCmdLineFlow && (cmdLineArgs.getUserName() == null)) || (isCmdLineFlow && cmdLineArgs.isChildren())
                     || (isCmdLineFlow && mInstanceToClassParamListMap.size() > 1))
                        mCreateDate = getExec().getDateTimeUtils().getCurrentTimeStamp();
               // With several command-line rules, each rule key becomes the run identifier unless
               // a unique identifier was requested and one is already set.
               if(isCmdLineFlow && mInstanceToClassParamListMap.size() > 1 && ((mId == null) || !cmdLineArgs.isUniqueIdentifier()))
                  mId=insKey;
               // The operator is the command-line user, else the thread's user identifier, else a
               // fixed batch user name.
               if(cmdLineArgs.getUserName() != null)
                  logPage.putString("pxCreateOperator", cmdLineArgs.getUserName());
               else if(gThread != null)
                  logPage.putString("pxCreateOperator", gThread.getRequestor().getRequestorPage().getString("pyUserIdentifier"));
               else
                  logPage.putString("pxCreateOperator", "BATCH USER");
               logPage.putString("pxCreateDateTime", mCreateDate);
               logPage.putString("pxUpdateDateTime", mCreateDate);
               logPage.putString("pxObjClass", "Log-Extract");
               logPage.putString("pyProperties", mId);
               String systemName=null;
               if (gThread != null)
                  mApplication=gThread.getThreadPage().getString("pxCurrentApplication");
               // The host name only labels the log row, so any failure falls back to UNKNOWN.
               try {
                  InetAddress inetAddress = getInetAddress();
                  systemName=inetAddress.getHostName();

               } catch (Exception ex) {
                  oLog.infoForced("Could not find hostname using hostname UNKNOWN",ex);
                  systemName="UNKNOWN";
               }
               logPage.putString("pySystemName",systemName);
               // Both values use the thread count, not a per-thread number, so all three workers
               // of a three-thread run write Thread-3.
               if(mThreadCount>=2) {
                  logPage.putString("pySystemId","Thread-"+mThreadCount);
                  logPage.putString("pyUserIdentifier","Thread-"+mThreadCount);
               }
               else {
                  logPage.putString("pySystemId", "Main Thread");
                  // Activity runs append the requestor id so concurrent runs can be told apart in
                  // the log.
                  String userIdentifier=isCmdLineFromActivity ? "Main Thread-" + gThread.getRequestor().getId() : "Main Thread";
                  logPage.putString("pyUserIdentifier", userIdentifier);
               }
               while(!done)
               {
                  //init block for Iter, the iterator of the currently processing ClassesList
                  if (Iter == null)
                  {
                     // An empty list, such as one whose classes were all invalid or already taken
                     // by another worker, is logged and recorded with zero counts; the iterator
                     // then ends the loop at once.
                     if(ClassList.isEmpty())
                     {
                        oLog.error("No valid extract rules found ");
                        populateAndWriteDBLog(logPage, "0%", insKey, ":0", "0", "No valid extract rules found.");
                     }
                     Iter=ClassList.iterator();
                  }
                  
                  if (Iter.hasNext())
                  {
                     myClass = (ExtractParameters)Iter.next();
                     // populate the log for this Object...
                     if((mCreateDate == null) || (isCmdLineFlow && cmdLineArgs.isChildren())) {
                           mCreateDate = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
                           logPage.putString("pxCreateDateTime", mCreateDate);
                           logPage.putString("pxUpdateDateTime", mCreateDate);
                     }
                     // Removing the entry means no later pass, on this or another worker, extracts
                     // it again.
                     Iter.remove();
                  }
                  else
                     done=true;
                  if(!done) {
                     try
                     {
                        // A DatabaseException ends only this class; the rule's other classes still
                        // run.
                        rowsUpdated+=doExtract(myClass, logPage);
                     }
                     catch (DatabaseException exc)
                     {
                        oLog.error("Unable to process " + myClass + ": " + exc.getMessage(), exc);
                        
                        if (oLog.isDebugEnabled())
                           oLog.debug(exc.toString(), exc);
                     }
                     // no more doExtract processing for this object..
                     // write it to the DB log
                     if(mIsDbLogging) {
                        // The log page is written after every class, whether it succeeded or not.
                        writeDbLog(logPage, mDbImpl);
                     }
                     // Drops the sequence suffix processSequenceNumber appended, so the next class
                     // starts from the stored identifier.
                     mId=mStoreId;
                  }
               }
               //If cmd line subscription execution and children should be subscribed
               // need to write trailers here to valid XML
               if(cmdLineArgs.isChildren()){
                  try {
                     if(!mFileWriterForXML.isEmpty() && (myClass.getAllProperties() || mRuleData != null) && mFileWriterForXML.get(0) != null )
                        getExec().getOSFileUtils().writeFile((Writer)mFileWriterForXML.get(0),"\n</Classes>");
                     else if(!mFileWriterForXML.isEmpty() && !myClass.getAllProperties() && mRuleData == null && mFileWriterForXML.get(1) != null)
                        PREngineProvider.getExec().getOSFileUtils().writeFile((Writer)mFileWriterForXML.get(1),"\n</Classes>");
                     
                  }catch(IOException e){
                     oLog.warnForced("could not write object: ",e);
                  }
                  List csvlist=new ArrayList(mFileWriterMapForCSV.values());
                  // In tests the XML writers come from the provider and are left open.
                  if(!mFileWriterForXML.isEmpty() && !isInstanceInJUnitMode())
                     ExtractCommonUtils.clearFileWriters(mFileWriterForXML);
                  if(!csvlist.isEmpty())
                     ExtractCommonUtils.clearFileWriters(csvlist);
               }
            }
         }
         timer.stop();
         // CPU seconds of this thread are added under the lock because workers finish
         // concurrently.
         synchronized (metricsLock) { mCPUTime+=timer.getThreadCPUSeconds(); }
         // Schema-file runs do not report row counts, since they wrote no rows.
         if(mDbSchemaFile == null) {
            mMoveLog.logMessage("#Instances this thread updated: "+rowsUpdated);
            mMoveLog.logMessage("CPU Time (this thread): "+timer.getThreadCPUSeconds()+" seconds\n");
         }
         return createDate;
      }finally {
         // Restores the thread flags captured at the start and drops gThread, so later work on
         // this instance uses gThreadCmdLine.
         if (gThread != null) {
           if (gDisableBackwdChaining) {
             gThread.setDisableAutoChaining(origAutoChain);
           }
           if (gDisableFwdChaining) {
             gThread.setInferenceEngineEnabled(origInfEng);
           }
           gThread.setDisableAutoPopulate(origAutoPopulate);
           gThread = null;
         }
      }
   }


   private InetAddress getInetAddress() throws UnknownHostException
   {
      // Like the other small getters below, answers from the MockedObjectsProvider when one was
      // supplied, and from the engine otherwise.
      return isInstanceInJUnitMode()  ? mockedObjectsProvider.getInetAddress() : InetAddress.getLocalHost();
   }

   private ClipboardPage getLogPage()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getPage() : ClipboardPageFactoryImpl.acquire();
   }


   private List getmFileWriterForXML()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getmFileWriterForXML() : new ArrayList<Writer>(2);
   }

   private Map getmInstanceToClassParamListMap()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getmInstanceToClassParamListMap() : mInstanceToClassParamListMap;
   }


   private IPerfTimer getTimer()
   {
      return isInstanceInJUnitMode()  ? mockedObjectsProvider.getTimer() : PREngineProvider.getMon().ctorPerfTimer();
   }


   /**
    * Returns the schema that holds aTable, or an empty string when none is found, and records in
    * mTableExists whether it was found. The given schema is searched first; failing that, the
    * first synonym of that name in any schema is used.
    */
   String getTableSchemaName(String aTable, String aSchemaName,DatabaseConnectionImpl aConnection)
   {
      //Get the default Schema for this table
      String tableSchemaName="";
      DatabaseResultSet result1= null;
      DatabaseResultSet result2 = null;
      mTableExists = false;
      try {
         // Tests skip PAL timing; otherwise the metadata lookup is counted as other I/O.
         PALDuration timer = isInstanceInJUnitMode() ? null : startPAL();
         try
         {
            DatabaseDatabaseMetaData configDBMetadata=aConnection.getMetaData(null);
            // First check for current Schema
            result1 = configDBMetadata.getTables(null, aSchemaName, aTable, null);
            if (result1 != null && result1.next())
            {
               tableSchemaName = aSchemaName;
               mTableExists =true;
            }
            else
            {
               //else search all for a synonym
               result2 = configDBMetadata.getTables(null, null, aTable, null);
               while(result2.next())
               {
                  // Columns 2 and 4 of the JDBC getTables result are TABLE_SCHEM and TABLE_TYPE.
                  String schema = result2.getString(2);
                  String type = result2.getString(4);
                  if (type.equalsIgnoreCase("SYNONYM"))
                  {
                     tableSchemaName = schema;
                     mTableExists = true;
                     break;
                  }
               }
            }
         }
         finally
         {
            if( timer != null )
               timer.stopTiming();
         }
      }catch(SQLException sqlEx){
         // A metadata failure is reported as a missing table but still returns whatever schema was
         // found so far, normally the empty string.
         if(!errBool)
            addErrMsg(errPage,"Table not found ",sqlEx);
         oLog.error("SQL Exception: ",sqlEx);
         return tableSchemaName;
      } finally {
         // Both result sets are closed on every path; closeDatabaseResultSet accepts null.
         closeDatabaseResultSet(result1);
         closeDatabaseResultSet(result2);
      }
      return tableSchemaName;
   }


   private PALDuration startPAL(){
      // Counts one other-I/O operation and starts its elapsed timer. Returns null when there is no
      // gThread or PAL, so callers must check before stopping it.
      IPAL pal= null;
      PALStatisticFinder  psf = PREngineProvider.getMon().getPALStatFinder();
      //Set up PAL
      PALDuration timer = null;
      if (gThread != null) {
         pal = (IPAL) gThread.getPAL();
      }
      if (pal != null) {
         ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
         timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
         timer.startRecursiveTiming();
      }
      return timer;
   }


  /**
   * Method checkIfColumnExists.
   * Check if given column is present in given table in given schema's
   * database.
   * @param aTableName String
   * @param aSchemaName String
   * @param aConnection DatabaseConnectionImpl
   * @param aColumnName String
   * @return boolean
   */
	boolean checkIfColumnExists(String aTableName , String aSchemaName , DatabaseConnectionImpl aConnection , String aColumnName) {
		SQLGenerator generator;
		List<Column> columnList;
		DatabaseInformationImpl dbInfo;

		// Both names are put into the identifier case recorded in caseIdentifier before the
		// metadata lookup.
		aTableName = ExtractCommonUtils.convertToDBCase(aTableName,caseIdentifier);
		aColumnName = ExtractCommonUtils.convertToDBCase(aColumnName,caseIdentifier);
		try {

			dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(aConnection.getDBName());
            if (dbInfo == null) {
					oLog.error("Error getting DBInfo, DBInfo returned null");
					return false;
			}

			generator = SQLSelector.getSQLGenerator(dbInfo);
			columnList = generator.getColumnList(aConnection, aTableName , aSchemaName,
					null, null, aColumnName);
			// The match ignores case; a missing DB info, a DatabaseException or a SQLException all
			// answer false, so a column that cannot be checked is treated as missing and left out
			// of the insert.
			for (Column aColumn : columnList) {
				if (aColumn.getName().equalsIgnoreCase(aColumnName)) {
					return true;
				}
			}
		} catch (DatabaseException e) {
			oLog.error("Error while getting DBInfo: ",e);
			return false;
		} catch (SQLException ex) {
			oLog.error("Error in getting the columns", ex);
			return false;
		}

		return false;
	}


	/**
	 * Method write Last Extract Update Time to the Databaes. Updates the
	 * existing row, inserts one if none was updated, and retries the insert
	 * if the update fails. Returns false if the last update time could not
	 * be written.
	 * 
	 * @param aParam
	 *            ExtractParameter
	 * @param aConnection
	 *            Connection
	 * @param aLastUpdate
	 *            Time
	 */
	boolean writeLastUpdateToDb(ExtractParameters aParam, DatabaseConnection aConnection, Timestamp aLastUpdate) {

		DatabasePreparedStatement _oPreparedStatementSet = null;
		DatabasePreparedStatement _oPreparedStatementIns = null;
		DatabasePreparedStatement _oPreparedStatementInsRetry = null;

		// Row key is class and purpose in upper case joined by !, so class Data-Order with purpose
		// Daily is stored as DATA-ORDER!DAILY.
		String tempVar = StringUtils.concat(0, StringUtils.toUpperCase(null, aParam.getClassName()),
				"!", StringUtils.toUpperCase(null, aParam.getPurpose()));
		Timestamp ruleCreationDate = aParam.getRuleCreateDate();
		// Drops fractional seconds before the time is stored; this changes the Timestamp object
		// the parameters handed back.
		ruleCreationDate.setNanos(0);
		String insertQry;
		String updateQry;
		ArrayList<String> setColumnNames=new ArrayList<String>();
		// The schema is looked up once and kept in the static field for all later writes.
		if (schemaName == null) {
			schemaName = getSchemaNameForPegaExtractTime(aParam.getClassName());
		}
		String querySchemaName = (schemaName == null ? "" : schemaName);
		

		// In multi-tenant runs pzTenantId joins both the insert columns and the update's filter
		// columns, so the binds below gain one more tenant value each.
		if (isMT) {
			setColumnNames.add("pyLastUpdateDate");
			setColumnNames.add("pyInsName");
			setColumnNames.add("pxCreateDateTime");
			setColumnNames.add("pzTenantId");
			insertQry = getInsertQuery("PR_EXTRACT_TIME", querySchemaName,
					setColumnNames,
					aConnection.getDBName());
			setColumnNames.clear();
			setColumnNames.add("pyInsName");
			setColumnNames.add("pzTenantId");
			updateQry = getUpdateQuery("PR_EXTRACT_TIME", querySchemaName,
					new ArrayList<String>(Arrays.asList(new String[]{"pyLastUpdateDate"})),
					setColumnNames, aConnection.getDBName());

		} else {
			setColumnNames.add("pyLastUpdateDate");
			setColumnNames.add("pyInsName");
			setColumnNames.add("pxCreateDateTime");
			insertQry = getInsertQuery("PR_EXTRACT_TIME", querySchemaName,
					setColumnNames,
					 aConnection.getDBName());
			setColumnNames.clear();
			setColumnNames.add("pyInsName");
			updateQry = getUpdateQuery("PR_EXTRACT_TIME", querySchemaName, new ArrayList<String>(
					Arrays.asList(new String[]{"pyLastUpdateDate"})),
					setColumnNames,aConnection.getDBName());
		}
		
		try {
			_oPreparedStatementSet = aConnection.prepareStatement(updateQry, null,
					DatabasePreparedStatementImpl.sSQLUpdate, null);
			// Update binds: 1 the new time, 2 the class and purpose key, 3 the tenant in
			// multi-tenant runs.
			_oPreparedStatementSet.setTimestamp(1, aLastUpdate);
			_oPreparedStatementSet.setString(2, tempVar);
			if (isMT) {
				_oPreparedStatementSet.setString(3, mTenantName);
			}
			int resultcount = _oPreparedStatementSet.executeUpdate();

			// An update that matched no row means this class and purpose have no row yet, so one
			// is inserted with the rule create time.
			if (resultcount == 0) {
				_oPreparedStatementIns = aConnection.prepareStatement(insertQry, null,
						DatabasePreparedStatementImpl.sSQLInsert, null);
				_oPreparedStatementIns.setTimestamp(1, aLastUpdate);
				_oPreparedStatementIns.setString(2, tempVar);
				_oPreparedStatementIns.setTimestamp(3, ruleCreationDate);
				if (isMT) {
					_oPreparedStatementIns.setString(4, mTenantName);
				}

				_oPreparedStatementIns.executeUpdate();

			}
			return true;

		} catch (SQLException ex) {
			// A connection failure is also reported on the error page before the retry.
			if (ExceptionInformation.exceptionHasSQLState(ex)&& ExceptionInformation.isConnectionException(ex))
		    {
				if(!errBool)
				{	addErrMsg(errPage, "could not connect to source database "+ aConnection.getDBName(), null);}
				oLog.error("SQL Exception could not connect to source db");
		    }
			// Any SQL failure of the update or the first insert is followed by one more insert;
			// only if that fails too is false returned, and updateExtractTimeToDB then rolls back.
			try {
				_oPreparedStatementInsRetry = aConnection.prepareStatement(insertQry, null,
						DatabasePreparedStatementImpl.sSQLInsert, null);
				_oPreparedStatementInsRetry.setTimestamp(1, aLastUpdate);
				_oPreparedStatementInsRetry.setString(2, tempVar);
				_oPreparedStatementInsRetry.setTimestamp(3, ruleCreationDate);
				if (isMT) {
					_oPreparedStatementInsRetry.setString(4, mTenantName);
				}
				_oPreparedStatementInsRetry.executeUpdate();
				return true;
			}
			catch (SQLException ex1) {
				oLog.error("SQL Exception could not set last update time", ex1);

				setMIsError();
				return false;
			}

		} finally {

			// All three statements are closed on every path; closePreparedStatement accepts null.
			closePreparedStatement(_oPreparedStatementSet);
			closePreparedStatement(_oPreparedStatementIns);
			closePreparedStatement(_oPreparedStatementInsRetry);

		}

	}


	/**
	 * Generate INSERT query for the given table and columns.
	 * 
	 * @param tableName
	 *            table to insert into
	 * @param schemaName
	 *            schema of the table
	 * @param insColumnNames
	 *            columns to insert
	 * @param dbName
	 *            database name
	 * @return query
	 */
	String getInsertQuery(String tableName, String schemaName, List<String> insColumnNames, String dbName) {
		return ExtractCommonUtils.getInsertQuery(tableName, schemaName, insColumnNames, dbName);
	}


	/**
	 * Generate UPDATE query for the given table, set columns and filter columns.
	 * 
	 * @param aTableName
	 *            table to update
	 * @param schemaName
	 *            schema of the table
	 * @param setColumnNames
	 *            columns to set
	 * @param testColumnNames
	 *            columns used in the filter
	 * @param aDBName
	 *            database name
	 * @return query
	 */
	String getUpdateQuery(String aTableName, String schemaName, List<String> setColumnNames,
			List<String> testColumnNames, String aDBName) {
			return ExtractCommonUtils.getUpdateQuery(aTableName, schemaName, setColumnNames, testColumnNames,
					aDBName);
	}


	public int doExtract(ExtractParameters aParam, ClipboardPage aLogPage)
			throws DatabaseException {
		printDependentClassVersionInformation(); // Print the version info of BIX related jars
		ReportContent content =  null;
		ParameterPage paramPage = null;
		if (cmdLineArgs.isNoSort()) {
			oLog.infoForced("WARNING: EXTRACT IS INVOKED WITH -n FLAG SET. IN CASE OF ANY ERROR, BIX CANNOT BE RESTARTED BASED ON THE LAST INSTANCE KEY PRINTED IN THE LOG.");
		}
		// Batch mode is switched on here and stays on for later classes on this instance.
		if (mBatch > 1 && aParam.mIsBatched)
			bBatchMode = true;
		DatabaseConnection conn = null;
		DatabaseConnection logConnection = null;
		String databaseName = null;
		int rowsToProcess = 0;
		boolean sourceHasStream = false;
		isExternal = false;
		// From here on addErrMsg writes its messages onto this class's log page.
		errPage = aLogPage;
		String percent = "";
		String checksum = "";
		String zipFileName = "";

		// BIX can be invoked from the Admin > Background Processing console,
		// or direct API call that is Multi-threaded so the specific thread
		// needs to be setup in the ThreadContainer.
		IPRThread origThread = (IPRThread) ThreadContainer.get();

		hasTenantId = false;

		commitCount = 0;
		errorCount = 0;
		// Generate the unique session identifier for this run.
		if (mId == null) {
			// Default identifiers are the current time cut to whole seconds and moved back 300000
			// ms, five minutes, in Timestamp text with colons removed; a clock at 10:15:42.913
			// gives BIX followed by the date and 101042.0.
			mId = "BIX" + new Timestamp(
					(System.currentTimeMillis() / 1000) * 1000 - 300000);
			mId = mId.replace(":", "");
		}
		// Generate the unique run identifier for this run.
		if (mRunId == null) {
			mRunId = "BIX" + new Timestamp(
					(System.currentTimeMillis() / 1000) * 1000 - 300000);
			mRunId = mRunId.replace(":", "");
		}

		DatabasePreparedStatement select = null;
		DatabasePreparedStatement update = null;
		// Result set and resultpage
		ResultSet rs = null;
		DatabaseResultSet dbrs = null;
		ResultSetResultPackager rsrp = null;
		ClipboardPage page = null;
		ClipboardPage sourceData = null;
		List ioStreamList = null;
		List manifestList = new ArrayList();
		startExtractTime = System.currentTimeMillis();
		int rowCount = 0;
		DecimalFormat percentage = new DecimalFormat("00.00%");
		boolean recalculatePercent = true;
		List prepValues = null;
		IPAL pal = null;
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
		PALDuration timer = null;
		if (gThread != null)
			pal = (IPAL) gThread.getPAL();
		ExtractSQLDetails sqlDetails = null;
		try {
			// If BIX is run multi-threaded, use its own thread
			if (isMT && gThread != null) {
				ThreadContainer.put(gThread);
			}

			// The caller's thread is preferred; otherwise the one initializeDatabase borrowed.
			IPRThread thread = (gThread != null) ? gThread : gThreadCmdLine;

			EngineDatabase mPRDatabase = (EngineDatabase) thread.getDatabase();
			EngineDatabaseTable tableName = mClassMap
					.getTableName(aParam.getClassName(), mPRDatabase);

			DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
			TableInformationImpl tableInformation = (TableInformationImpl) DataProviderBridge
					.get().getTableMap().get(tableKey, mPRDatabase);

			// Table facts steer the rest: external tables get their keys from the class, a stream
			// column means pages are rebuilt from the stored blob, and tenant and commit-time
			// columns are read from fixed result positions later.
			isExternal = tableInformation.isExternal();
			sourceHasStream = tableInformation.hasStream();
			hasTenantId = tableInformation.hasTenantId();
			hasCommitDateTime = tableInformation.hasCommitDateTime();

			sourceSQLGenerator = new BIXSourceSQLGenerator();
			databaseName = tableKey.getDBName();
			conn = (DatabaseConnectionImpl) mConnMgr.getConnection(databaseName,
					null, true);

			if (conn == null) {
				oLog.error("Database instance is not initialized");
				throw new PRRuntimeException(
						"Database instance is not initialized");
			}
			try {

				// Only UPPER or LOWER is set here; a database storing mixed case keeps whatever
				// value an earlier call left in the static field.
				if (((DatabaseConnectionImpl)conn).getMetaData(null).storesUpperCaseIdentifiers())
					caseIdentifier = "UPPER";
				else if (((DatabaseConnectionImpl)conn).getMetaData(null).storesLowerCaseIdentifiers())
					caseIdentifier = "LOWER";
			} catch (SQLException sqlEx) {
				oLog.error("SQL Exception: " + sqlEx.getMessage());
			}
			EngineClassDefinition.I classDefn = mClassMap.getDef(aParam
					.getClassName());

			// regular extract, not generating a schema file

			if (mDbSchemaFile == null) {

				// With standard sorting and fail-on-error in force, batched database output
				// resumes from the last extract time, which insertRowsBatchModeForDatabaseType
				// then advances after each committed batch.
				if (isSortingAndFailOnErrorEnabled(aParam) && bBatchMode && aParam.getOutputFormat() == 3){
					aParam.setUseLastExtractTimeForBatchExtract(true);
				}
				logConnection = getConnection("Log-Extract", mPRDatabase);
				if (logConnection == null) {
					oLog.error("Database instance is not initialized");
					throw new PRRuntimeException(
							"Database instance is not initialized");
				}
				// The log row and its sequence number must exist before the select is built,
				// because the sequence number is appended to mId, which the SQL generator receives
				// next.
				aLogPage = this.processSequenceNumber(aLogPage, aParam, logConnection);

				if (isExternal) {
					sourceSQLGenerator.setExternalKeys(classDefn
							.getKeyPropertyList());
				}

				sourceSQLGenerator.setId(mId);

				// The database type of the source decides whether the CSV can be produced by the
				// high-speed download.
				int dbType = DataProviderBridge.get()
						.getDatabaseInformationMap()
						.get(databaseName, conn, mDbImpl)
						.getDatabaseType();
				isCSVHighSpeedDownload = isHighSpeedDownloadAvailable(aParam,
						sourceHasStream, dbType);

				// The download writes one plain file itself, so children runs and header lines
				// cannot be combined with it.
				if (isCSVHighSpeedDownload && (cmdLineArgs.isChildren() || cmdLineArgs.isIncludeHeader())) {
					throw new CommandLineExtractException("Unsupported options "
							+ "when high speed download is enabled.");
				}
				sourceSQLGenerator.initialize(
						new BIXSelectClauseGenerator(conn, mDbImpl, mTenantName, gThreadCmdLine, errBool, isCSVHighSpeedDownload),
						errPage, getCmdLineArgs(), tableInformation);
				// Create the report content
				PegaAPI pega = (PegaAPI) thread.getPublicAPI();
				paramPage = pega.getParameterPage();
				// Report execution reads the parameter page from the public API, so one is created
				// when missing.
				if (paramPage == null) {
					paramPage = new ParameterPage();
					pega.setParameterPage(paramPage);
				}

				// Rules with a content page reuse its report definition after
				// clearUnwantedProperties strips the parts extraction does not use.
				if (aParam.getContentPage() == null) {
					content = new ReportContent();
				} else {
					content = ClipboardConverter.convert(
							aParam.getContentPage(), thread);
					clearUnwantedProperties(content);
				}

				// A unique results page name per class keeps consecutive report runs on the same
				// thread apart.
				String pageName = "RV" + System.currentTimeMillis();
				content.getBasicInfo().setResultsPageName(pageName);
				content.getBasicInfo().setClassName(aParam.getClassName());
				content.getBasicInfo().setBaseTablePrefix("PC0");
				content.getBasicInfo().setRowKeys(false);
				content.getBasicInfo().setRulesetContext(
						aParam.getRulesetContext());
				content.getBasicInfo().setContentSource("SOURCE_BIX");
				String queryTimeout = PREngineProvider.getExec()
						.getSystemSettings().getDynamic("Pega-RULES",
								"BIX/selectQueryTimeout");
				setSelectQueryTimeout(queryTimeout, content);
				// The count runs before the data query, and its result drives progress, the loop's
				// start and batch flushes.
				rowsToProcess = this.getInstanceCount(content, aParam,
						classDefn.isHeadOfClassGroup(), true, pal, psf, true);

				sqlDetails = sourceSQLGenerator.createSelectStatement(content,
						aParam, classDefn.isHeadOfClassGroup(), false,
						sourceHasStream);
				select = sqlDetails.getStmt();
				prepValues = sqlDetails.getPrepValues();
				// Errors the SQL generator recorded stop this class with zero rows.
				errBool = sqlDetails.isErrBool();
				lastExtractTime = sqlDetails.getLastExtractTime();
				// Its GMT text becomes pxExtractDateTime on every written page.
				lastExtractTimeGMT = PRDateFormat.formatIDT(lastExtractTime.getTime());
				if(isIncrementalExtractionEnabled(aParam)){
					startCommitDateTime = sqlDetails.getStartCommitDateTime();
				}

				if (errBool) {
					return 0;
				}

				// Debug only: the report is run a second time in bind-variable mode to log the SQL
				// text and its prepared values.
				if (oLog.isDebugEnabled()) {
					// executes the second report content to get the dbms sql
					ClipboardPage resultsPage = null;
					ReportContent queryOnlyContent = new ReportContent(content);
					queryOnlyContent.getBasicInfo()
									.setQueryWithBindVariablesMode(true);

					ClipboardPage tempPage = thread.createPage(
							"Code-Pega-List", "BX"
									+ System.currentTimeMillis());
					PRStackFrame frame = pega.pushStackFrame(paramPage,
							tempPage, true, false, PRStackFrame.Type.DEFAULT,
							"BIX", content.getBasicInfo().getClassName(),
							"");
					try {
						oLog.debug("Report Content " + " \n " + ReportContentJSONConverter.from(queryOnlyContent));

						resultsPage = (ClipboardPage) ReportSource.SQL
								.getReportExecutor()
								.execute(queryOnlyContent, paramPage, thread);
					} finally {
						// The frame and temp page are removed on every path so the thread's stack
						// is left as found.
						pega.popStackFrame(frame, false);
						thread.removePage(tempPage);
					}

					String sql = thread.getPublicAPI()
							.findPage(queryOnlyContent.getBasicInfo().getResultsPageName())
							.getString("pxSQL");
					if (!queryOnlyContent.hasMessages()) {
						List<PreparedStatementInsert> prepStmtInserts = new ArrayList<PreparedStatementInsert>();
						sql = DatabaseUtils.preProcessQuery(sql,
								queryOnlyContent.getPreparedValues(), prepStmtInserts);
						Iterator insertIter = prepStmtInserts.iterator();
						prepValues = new ArrayList();
						while (insertIter.hasNext()) {
							PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
							prepValues.add(insert.getVal());
						}
						oLog.debug("Generated SQL: " + sql + " " + prepValues.toString());
					}
				}
				// Execute the Statements and do other initial tasks.
				// Execute the report content after finding the total instances
				// to process.
				if (!isCSVHighSpeedDownload) {
					// Obtain ResultSet through the ReportExecutor interface
					if (pal != null) {
						((PALCount) pal.getStatVal(psf.getOtherIOCount()))
								.increment();
						((PALCount) pal
								.getStatVal(psf.getOpExceedingThresholdCount()))
								.increment();
						timer = (PALDuration) pal
								.getStatVal(psf.getOtherIOElapsed());
						timer.startRecursiveTiming();
					}

					ClipboardPage tempPage = thread.createPage(
							"Code-Pega-List", "BX"
									+ System.currentTimeMillis());
					PRStackFrame frame = pega.pushStackFrame(paramPage,
							tempPage, true, false, PRStackFrame.Type.DEFAULT,
							"BIX", content.getBasicInfo().getClassName(),
							"");
					try {
						// Obtain ResultSet through the ReportExecutor
						if (oLog.isDebugEnabled()) {
							oLog.debug("Report Content used to fetch the data for extract. \n"
										+ ReportContentJSONConverter.from(content)
										+ "\n Prepared value "
										+ content.getPreparedValues());
						}
						// The report executor returns a live result set wrapped in a packager,
						// which closeStatements closes at the end.
						rsrp = (ResultSetResultPackager) ReportSource.SQL_RETURNS_RESULTSET
								.getReportExecutor().execute(content, paramPage,
										thread);
						if (rsrp != null) {
							dbrs = rsrp.getDatabaseResultSet();
							if (dbrs != null) {
								rs = dbrs.getResultSet();
								// Column results may carry hashed aliases, which are mapped back
								// to property names once here.
								if (!sourceHasStream) {
									ResultSetMetaData metaData = rs
											.getMetaData();
									updateColumnToPropertyMapping(metaData,
											content);
								}
							}
						} else {
							// A null packager means the report failed; the first message is logged
							// and extractData then finds no cursor.
							oLog.error(content.getMessages().get(0));
						}
					}

					finally {
						if (timer != null)
							timer.stopTiming();
						pega.popStackFrame(frame, false);
						thread.removePage(tempPage);
					}
				}
				oLog.infoForced("Processing Class: " + aParam.getClassName()
						+ " with " + rowsToProcess
						+ " instances (Processing count may vary as records "
						+ "get modified before BIX extraction)");
				String bixVersion = BuildInfo.getDisplayVersion();
				if (bixVersion != null && !bixVersion.equals("")) {
					oLog.infoForced("BIX Version : " + bixVersion);
				}
				else {
					oLog.infoForced("BIX Rules created before BIX 2.3  ");
				}
			}

			// Log the fact that we are starting processing for this class
			if (mIsDbLogging) {

				// The log row first records the count to process with a started status.
				populateAndWriteDBLog(aLogPage, "0",
						aParam.getClassName() + "!" + aParam.getPurpose(), "0",
						Double.toString(rowsToProcess), "Processing Started");
			}

			if (!StringUtils.isBlank(cmdLineArgs.getOutputDirectory()))
				validateRuntimeOutputDirectory();

			// On cloud nodes output paths and file names are rewritten before any file is opened.
			onCloud = ExtractCommonUtils.isOnCloud();
			if (onCloud) preProcessForCloud(aParam);

			// Every format except XML needs extract nodes; XML can export the whole page.
			if (aParam.getOutputFormat() != 1
					&& aParam.getExtractNodes().isEmpty()) {
				addErrMsg(errPage, "No property is specified", null);
				return 0;

			}

			// When extracting children, the root node also needs the object class property.
			if (cmdLineArgs.isChildren() && aParam.getOutputFormat() == 2) {
				// Children CSV output adds the object class column to the root node so rows of
				// different classes can be told apart in shared files.
				Iterator headerNodeIter = aParam.getExtractNodes().entrySet()
						.iterator();
				while (headerNodeIter.hasNext()) {
					Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
					IOData curNode = (IOData) mapEntry
							.getValue();
					if (curNode.mName.equals("@base")) // Check for the root node.
					{
						ExtractCommonUtils.addObjClassProperty(curNode.mProperties);
					}
				}
			}
			if (cmdLineArgs.isChildren() && aParam.getOutputFormat() == 1)
				ExtractCommonUtils.addObjClassProperty(aParam.mProperties);
			// mDBSchemaFile is used to identify BIX is running in schema mode
			// or not
			if (aParam.mIncludeManifest
					&& aParam.getManifestOuputFormat() == 3) {

				// A manifest going to a database only triggers a support warning here.
				checkDatabaseType(aParam.getManifestDbName(), thread);
			}
			// File output with a manifest DDL file only writes the manifest schema and stops,
			// leaving the rows for a later run.
			if (aParam.getOutputFormat() != 3
					&& aParam.getManifestOuputFormat() == 3
					&& mDbManifestSchemaFile != null) {

				manifestList = OpenManifestSQLFiles(aParam);

				populateTheManifestExistingTablesInLocalCache(aParam);

				writeManifestSchema(aParam,
						(Writer) manifestList.get(manifestList.size() - 1));
				if (mIsDbLogging) {
					if (onCloud)
						populateAndWriteDBLog(aLogPage, "100%",
								aParam.getClassName() + "!" + aParam.getPurpose(), ":" + 0,
								"0", "Schema files created");
					else
						populateAndWriteDBLog(aLogPage, "100%",
								aParam.getClassName() + "!" + aParam.getPurpose(), ":" + 0,
								"0",
								"Created schema file to " + mDbManifestSchemaFile
										+ ".sql"
										+ "\nRun the Extract again to insert the records in to the database without the value for schema filename and path");
				}
				return 0;
			}
			if (aParam.getOutputFormat() == 1) {
				// Schema generation is refused for XML output, and the whole class fails.
				if (mDbSchemaFile != null) {
					mIsError = true;
					oLog.error("Cannot generate Database schema when output type set to XML");
					throw new PRRuntimeException(
							"Cannot generate Database schema when output type set to XML");
				}
				// Generate the XML schema for each class in the list
				Iterator classIter = aParam.getmClassList().iterator();
				String className = aParam.getClassName();
				// Writes one XSD per valid class; when XSD for all properties is configured the
				// loop stops, since that schema is built from the rows after extraction.
				while(classIter.hasNext()){
					String descClass = (String)classIter.next();
					// Validate the class
					if(!PREngineProvider.getData().getDatabaseUtilsCommon().isValidClass(descClass)){
						continue;
					}
					aParam.setClassName(descClass);
					if(ExtractCommonUtils.generateXSDForAll(aParam)){
						break;
					}
					ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
					extractDetails.setRunDate(mRunDate);
					extractDetails.setRunDateTime(mRunDateTime);
					extractDetails.setSequenceNum(mSequenceNumber);
					extractDetails.setHasTenantId(hasTenantId);

					BIXXSDGenerator xsdGenerator = new BIXXSDGenerator(cmdLineArgs, mFileWriterForXML, extractDetails);

					// The rule text comes, in order of preference, from a rule file, from the
					// streams cached by setParameters, or from opening the stored rule.
					if (isCmdLineFlow && mRuleData != null) { // Loaded from file
						xsdGenerator.outputXMLSchemaFromString(descClass, mRuleData, aParam);
					} else if (cmdLineArgs.getUserName() == null
							&& mData != null
							&& mData.get(aParam.getInsName()) != null) {
						page = ClipboardPageFactoryImpl
								.acquireAndAdopt(mData.get(aParam.getInsName()),
										false, true);
						if (page != null) {
							xsdGenerator.outputXMLSchema(page, aParam, true);
						}
					} else {
						String insName = aParam.getInsName();
						// Get the Page for the Rule-Admin-Extract Rule
						page = mDbImpl.open("Rule-Admin-Extract", insName.toUpperCase(), false);
						if (page != null) {
							xsdGenerator.outputXMLSchema(page, aParam, true);
						} else {
							oLog.error("The Extract rule "
									+ insName
									+ " does not exist. Please check the classname and the extract rule name");
							setMIsError();
						}
					}
				}
				// restore classname. because we have changed it.
				aParam.setClassName(className);
				// Validate Output directory
				File dir = new File(aParam.getDirectory());

				if (!dir.exists() || !dir.isDirectory()) {
					oLog.error("Path: "
							+ aParam.getDirectory()
							+ " mentioned in the output directory is invalid");
					throw new PRRuntimeException("Path: "
							+ aParam.getDirectory()
							+ " mentioned in the output directory is invalid");
				}

				ioStreamList = new ArrayList(2);
				Writer fileWriter = null;
				// write to File
				String fileName = replaceWildcards(aParam.getFileName(), aParam);

				String filePath = aParam.getDirectory() + File.separator
						+ fileName;

				try {
					// Paths over the allowed length are refused before the file is created.
					if (ExtractCommonUtils.isFilePathTooLongForWindowsOS(filePath))
						throw new IOException
					("The file name entered exceeds the maximum size allowed (255 characters):" + filePath);

					// Normal runs open a new XML file per class; a children run opens it once,
					// writes the opening Classes element and keeps the writer for later classes.
					if (!cmdLineArgs.isChildren()) {
						fileWriter = PREngineProvider.getExec().getOSFileUtils()
								.writeFile(aParam.getDirectory(), fileName,
										"xml", "<?xml version=\"1.0\"?>", null, false, false);

					} else if (cmdLineArgs.isChildren() && !bFileInitialized) {
						fileWriter = PREngineProvider.getExec().getOSFileUtils()
								.writeFile(aParam.getDirectory(), fileName,
										"xml", "<?xml version=\"1.0\"?>", null, false, false);
						PREngineProvider.getExec().getOSFileUtils()
								.writeFile(fileWriter, "\n\n<Classes>");
						mFileWriterForXML.add(fileWriter);
						bFileInitialized = true;
					}
					// Later classes of a children run reuse a writer kept from the first class.
					if (cmdLineArgs.isChildren() && fileWriter == null
							&& (aParam.getAllProperties() || mRuleData != null)) {
						fileWriter = (Writer) mFileWriterForXML.get(0);
					} else if (cmdLineArgs.isChildren() && fileWriter == null
							&& !aParam.getAllProperties() && mRuleData == null) {
						fileWriter = (Writer) mFileWriterForXML.get(1);
					}

					ioStreamList.add(fileWriter);
					mListofFiles.add(aParam.mOutputDirectory + File.separator
							+ fileName + ".xml");
					oLog.info("XML File " + fileName + " is created in "
							+ aParam.getDirectory());
				} catch (IOException ioex) {
					mIsError = true;
					oLog.error("Error in creating the XML file :" + filePath,
							ioex.getMessage());
					throw new PRRuntimeException(
							"Error in creating the XML file :"
									+ ioex.getMessage(), ioex);
				}
			} else if (aParam.getOutputFormat() == 2) {
				if (mDbSchemaFile != null) {
					mIsError = true;
					oLog.error("Cannot generate Database schema "
							+ "when output type set to csv");
					throw new PRRuntimeException(
							"Cannot generate Database schema "
									+ "when output type set to csv");
				}

				File dir = new File(aParam.getDirectory());
				// The CSV directory must exist; a missing one fails the class with an empty
				// runtime exception.
				if (!dir.exists() || !dir.isDirectory()) {
					oLog.error("Path: "
							+ aParam.getDirectory()
							+ " mentioned in the output direcotry is invalid");
					throw new PRRuntimeException();
				}
				ioStreamList = OpenCSVFiles(aParam);
				if (!isCSVHighSpeedDownload) {
					Iterator headerNodeIter = aParam.getExtractNodes()
							.entrySet().iterator();
					// CSV headers are written once per node file, and only once per rule in a
					// children run; the download path writes no header here.
					if (!cmdLineArgs.isChildren()
							|| (cmdLineArgs.isChildren() && !bHeaderWritten)) {
						while (headerNodeIter.hasNext()) {
							Map.Entry mapEntry = (Map.Entry)headerNodeIter
									.next();
							IOData curNode = (IOData) mapEntry.getValue();
							if (cmdLineArgs.isIncludeHeader()) {
								writeHeaderForCSVOutput(aParam, curNode);
							}
							writeCSVHeader(curNode);
						}
						if (cmdLineArgs.isChildren()) {
							bHeaderWritten = true;
						}
					}
				}
			} else if (aParam.getOutputFormat() == 3) {
				// Output format Database insert
				checkDatabaseType(aParam.mDatabaseName, thread);
				// Built for the database branch; WriteToSQL and getSchemaGen reuse it.
				schemaGenerator = new BIXSchemaGenerator(mDbImpl);
				DatabaseInformationImpl dbInfo = null;
				try {
					dbInfo = (DatabaseInformationImpl) mDbImpl
							.getDBInfo(aParam.getDatabaseName());
					// Determine if target DB
					DatabaseConnectionImpl targConn = getTargetDBConnection(aParam,
							aParam.getDatabaseName());
					if (targConn == null) {
						oLog.error("Database instance is not initialized");
						throw new PRRuntimeException(
								"Database instance is not initialized");
					}

					// Unlike the source check above, MIXED is set explicitly for the target
					// database.
					if (targConn.getMetaData(null).storesUpperCaseIdentifiers())
						caseIdentifier = "UPPER";
					else if (targConn.getMetaData(null).storesLowerCaseIdentifiers())
						caseIdentifier = "LOWER";
					else
						caseIdentifier = "MIXED";

				} catch (DatabaseException ex) {
					oLog.error("Could not open the target "
							+ "database information object \n" + ex.getMessage());
					if (!errBool)
						addErrMsg(errPage,
								"Could not open the target "
										+ "database information object ", ex);
					mIsError = true;
					return 0;
				}
				// Schema mode writes CREATE statements for the target tables, then optionally the
				// manifest DDL, logs the file name, and returns 0 without extracting.
				if (mDbSchemaFile != null) {

					ioStreamList = OpenSQLFiles(aParam);

					if (errBool) {
						return 0;
					}

					if (!WriteToSQL(
							aParam,
							(Writer) ioStreamList.get(ioStreamList.size() - 1))) {
						if (mIsDbLogging) populateAndWriteDBLog(aLogPage, "100%",
								aParam.getClassName() + "!" + aParam.getPurpose(), ":" + 0,
								"0",
								"Could not generate the schema file to "
										+ mDbSchemaFile
										+ ".sql .Please check the BIX "
										+ "log file for errors.");
						return 0;
					}

					if (aParam.getManifestOuputFormat() == 3
							&& mDbManifestSchemaFile != null) {

						manifestList = OpenManifestSQLFiles(aParam);

						populateTheManifestExistingTablesInLocalCache(aParam);

						writeManifestSchema(
								aParam,
								(Writer) manifestList.get(manifestList.size() - 1));
						if (mIsDbLogging) {
							String manifestSchemaFileMessage="Created schema file to " + mDbManifestSchemaFile + ".sql\n";
							if (onCloud)
								manifestSchemaFileMessage = "Schema files created";
							else
								manifestSchemaFileMessage=manifestSchemaFileMessage + "Run the Extract again to insert the records in to the database without the value for schema filename and path";
							populateAndWriteDBLog(aLogPage, "100%",
									aParam.getClassName() + "!" + aParam.getPurpose(), ":" + 0,
									"0",manifestSchemaFileMessage);
						}
						return 0;
					}
					oLog.infoForced("just after writing out the schema");

					if (mIsDbLogging) {
						String schemaFileMessage="Created schema file to " + mDbSchemaFile + ".sql\n";
						if (onCloud)
							schemaFileMessage = "Schema files created";
						else
							schemaFileMessage=schemaFileMessage + "Run the Extract again to insert the records in to the database without the value for schema filename and path";

						populateAndWriteDBLog(aLogPage, "100%", aParam.getClassName() + "!"
								+ aParam.getPurpose(), ":" + 0, "0", schemaFileMessage);
					}
					return 0;
				}
				else if (mDbManifestSchemaFile != null) {
					manifestList = OpenManifestSQLFiles(aParam);

					populateTheManifestExistingTablesInLocalCache(aParam);

					writeManifestSchema(aParam,
							(Writer) manifestList.get(manifestList.size() - 1));
					if (mIsDbLogging) {
						String schemaFileMessage="Created schema file to " + mDbManifestSchemaFile + ".sql\n";
						if (onCloud)
							schemaFileMessage = "Schema files created";
						else
							schemaFileMessage=schemaFileMessage + "Run the Extract again to insert the records in to the database without the value for schema filename and path";

						populateAndWriteDBLog(aLogPage, "100%", aParam.getClassName()
								+ "!" + aParam.getPurpose(), ":" + 0, "0", schemaFileMessage);
					}
					return 0;
				}
				// Prepares one insert per node; a missing target table returns null after setting
				// errBool, and the class stops.
				ioStreamList = OpenDbStatements(aParam);
				if (errBool) {
					return 0;
				}

				// Batching needs both a batch size above 1 and driver support; otherwise each row
				// is committed on its own.
				boolean isBatchDriver = dbInfo.supportsBatchUpdates();
				if (mBatch > 1 && isBatchDriver) {
					oLog.infoForced("Target database using batch inserts");
					aParam.setIsBatched(true);
				} else
					aParam.setIsBatched(false);
			}

			// This is the record loop
			ExtractSummary summary = null;
			if (!isCSVHighSpeedDownload) {
				summary = extractData(aParam, rs, dbrs, ioStreamList,
						sourceHasStream, rowsToProcess, aLogPage, mPRDatabase);
				// A null summary means the result metadata could not be read; the class returns 0.
				if (summary == null) {
					return 0;
				}

				rowCount = summary.getRowsProcessed();
				recalculatePercent = summary.isReCalculatePercent();
				// If XML or CSV finished successfully generate file footer
				// as necessary.
				if (aParam.getOutputFormat() == 1) {
					// The XML footer and closing element are written only after every row, so a
					// class that fails midway leaves its file without them.
					if (cmdLineArgs.isIncludeHeader()) {
						PREngineProvider.getExec()
						.getOSFileUtils()
						.writeFile(
								(Writer) ioStreamList
								.get(0),
								getFooterForXmlOutput(rowCount));
					}
					PREngineProvider
					.getExec()
					.getOSFileUtils()
					.writeFile(
							(Writer) ioStreamList.get(0),
							BIXXMLStream.getExportTopLevelElementEnd(aParam.getClassName()));
				} else if (aParam.getOutputFormat() == 2) {
					if (cmdLineArgs.isIncludeHeader())
						writeFooterForCSVOutput(aParam, rowCount);
				} else if (aParam.getOutputFormat() == 3) {
				}
			} else {
				// High-speed path: the report runs once in bind-variable mode only to obtain its
				// SQL text from pxSQL, and the SQL with its bind values goes to executeCOPYTo.
				content.getBasicInfo().setQueryWithBindVariablesMode(true);
				content.getBasicInfo().setRowKeys(false);
				PegaAPI pega = (PegaAPI) thread.getPublicAPI();
				ClipboardPage tempPage = thread.createPage(
						"Code-Pega-List", "BX"
								+ System.currentTimeMillis());
				PRStackFrame frame = pega.pushStackFrame(paramPage,
						tempPage, true, false, PRStackFrame.Type.DEFAULT,
						"BIX", content.getBasicInfo().getClassName(),
						"");
				try {
					if (oLog.isDebugEnabled()) {
						oLog.debug(" Repost Content to fetch number of instance to extract. \n"
									+ ReportContentJSONConverter.from(content)
									+ "\n"
									+ content.getPreparedValues());
					}
					ReportSource.SQL.getReportExecutor().execute(content,
							paramPage, thread);
				} finally {
					pega.popStackFrame(frame, false);
					thread.removePage(tempPage);
				}
				if (!content.hasMessages()) {
					String sql = thread
							.getPublicAPI()
							.findPage(
									content.getBasicInfo().getResultsPageName())
									.getString("pxSQL");
					prepValues = new ArrayList();
					sql = DatabaseUtils.preProcessQueryAndUpdatePreparedInserts(
							sql, content.getPreparedValues(), prepValues);
					summary = extractDataWithHighSpeedDownload(sql,
							prepValues, aParam, rowsToProcess);
					rowCount = summary.getRowsProcessed();
				}

			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Number of row(s) skipped: " + mRowsSkipped);
			}
			// write manifest information
			writeToManifest(aParam, summary);

			// The timer started here is stopped inside updateExtractTimeToDB.
			if (pal != null) {
				((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
				timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
				timer.startRecursiveTiming();
			}

			// The extract time is stored only when errorCode is 0, so a class whose last batch
			// failed reads the same rows again on the next run.
			if (errorCode == 0) {
				updateExtractTimeToDB(aParam, timer, mPRDatabase, lastExtractTime);
			}

			// Cloud runs zip the files with their file manifest; the checksum and zip name go to
			// the log page later.
			if (onCloud && aParam.isIncludeManifest() && aParam.getManifestOuputFormat() != 3) {
				zipFileName = getZipFileName(aParam);
				checksum = postProcessFilesForCloud(aParam, zipFileName);
			}

		} catch (CommandLineExtractException ex) {
			// Command-line and database exceptions pass straight up; everything else is logged and
			// written to the log page here.
			throw ex;

		} catch (DatabaseException ex) {
			throw ex;

		} catch (Exception e) {
			if (mIsDbLogging) {
				aLogPage.putString("pxCreateOpName", aParam.getClassName()
						+ "!" + aParam.getPurpose());
				if (!errBool)
					addErrMsg(errPage, "Could not process ", e);
				writeDbLog(aLogPage, mDbImpl);
			}
			oLog.error("Unable to process " + aParam.getClassName() + ": "
					+ e.getMessage(), e);
			if (oLog.isDebugEnabled()) {
				oLog.debug(e.toString(), e);
			}

			if (!errBool)
				addErrMsg(errPage,
						"Unable to process " + aParam.getClassName(), e);
			// Activity callers get the failure as an exception; the command line only sets the
			// exit flag.
			if (isCmdLineFromActivity)
				throw new PRRuntimeException("Unable to process "
						+ aParam.getClassName());
			setMIsError();
		} finally {

			if (gThread != null) {
				// PAL statistics for the run are logged only when there is a caller thread.
				oLog.info("PAL Statistics for BIX Extract run :" + '\n'
						+ "Non-rule-resolved instances accessed from the database: "
						+ gThread.getPAL().getStats().getString("pxOtherIOCount") + '\n'
						+ "CPU time accessing non-rule-resolved instances from the database: "
						+ gThread.getPAL().getStats().getString("pxOtherIOCPU") + '\n'
						+ "Elapsed Time accessing non-rule-resolved instances from the database: "
						+ gThread.getPAL().getStats().getString("pxOtherIOElapsed") + '\n'
						+ "CPU time retrieving rule-resolved Rules from the database: "
						+ gThread.getPAL().getStats().getString("pxRuleCPU") + '\n'
						+ "Rule-resolved rules requested from database or cache: "
						+ gThread.getPAL().getStats().getString("pxRuleCount") + '\n'
						+ "Bytes read from database Storage Streams (uncompressed): "
						+ gThread.getPAL().getStats().getString("pxDBInputBytes") + '\n'
						+ "Number of database requests that exceeded the time threshold: "
						+ gThread.getPAL().getStats().getString("pxDBOpExceedingThresholdCount")
						+ '\n' + "CPU time spent performing BLOB decryption: "
						+ gThread.getPAL().getStats().getString("pxDecryptCPU") + '\n'
						+ "Elapsed time spent performing BLOB decryption: "
						+ gThread.getPAL().getStats().getString("pxDecryptElapsed") + '\n'
						+ "BLOB decryption: "
						+ gThread.getPAL().getStats().getString("pxDecryptCount") + '\n'
						);
				if (!sourceHasStream) {

					gThread.removePage(sourceData);
				}
			}

			// Writers of a children run stay open for later classes; insert statements in the list
			// are closed, and schema writers are closed and, on cloud nodes, their DDL zipped.
			try {
				String zipFileNameForDDL = getZipFileNameForDDLOnCloud(mDbSchemaFile, mDbManifestSchemaFile, aParam);
				if (ioStreamList != null) {
					Iterator writers = ioStreamList.iterator();
					Object writer = null;
					while (writers.hasNext()) {
						writer = writers.next();
						if (writer == null) {
							continue;
						} else if (aParam.getOutputFormat() == 2
								|| aParam.getOutputFormat() == 1) {
							if (!cmdLineArgs.isChildren()) {
								PREngineProvider.getExec().getOSFileUtils()
								.closeFile((Writer) writer);
							}
						} else if (mDbSchemaFile != null) {
							PREngineProvider.getExec().getOSFileUtils()
							.closeFile((Writer) writer);
							if (onCloud) addGeneratedDDLToZip(zipFileNameForDDL);
						} else {
							DatabasePreparedStatement stmt = (DatabasePreparedStatement) writer;
							closePreparedStatement(stmt);
						}
					}
				}
				// Manifest writers are closed only when a manifest was requested.
				if (manifestList != null) {
					Iterator writers = manifestList.iterator();
					Object writer = null;
					while (writers.hasNext()) {
						writer = writers.next();
						if (writer == null) {
							continue;
						} else if (aParam.isIncludeManifest()) {
							PREngineProvider.getExec().getOSFileUtils()
							.closeFile((Writer) writer);
							if (onCloud) addGeneratedDDLToZip(zipFileNameForDDL);
						}
					}
				}
			} catch (IOException ex) {
				mMoveLog.logMessage("Cannot Modify: The file is already in process.");
				oLog.error("Error while writing to file ", ex);
			}
			// Puts back the thread that was current before this class when BIX installed its own.
			if (isMT && origThread != null) {
				ThreadContainer.put(origThread);
			}
			closeStatements(rs, select, update, rsrp);

			// to avoid connection leaks
			if (conn != null)
				mConnMgr.returnConnection(conn);

			// closes all the batch inserts and updates
			closeDbStatements(aParam);

			if (logConnection != null)
				mConnMgr.returnConnection(logConnection);
		}

		// On cloud nodes the local XML and CSV files are deleted once zipped; a failed zip keeps
		// them.
		if (isCompressed && onCloud && aParam.getOutputFormat() == 2) {

			deleteXMlCSVoutputFiles(mListofFiles);
		} else if (isCompressed && onCloud && aParam.getOutputFormat() == 1) {

			deleteXMlCSVoutputFiles(mListofFiles);
		}
		int totalInstancesRetrieved = rowCount - errorCount;
		oLog.infoForced("# Total Instances retrieved: "+ totalInstancesRetrieved);
		// Run totals are added under the lock because workers finish classes concurrently.
		synchronized (metricsLock) {
			mRowsUpdated += (rowCount - errorCount);
			mRowsErrored += errorCount;
		}

		if (mIsDbLogging) {

			// After we have processed the entity record a row in the database
			// saying how many entities were processed successfully
			if (recalculatePercent) {
				// Example: 200 rows with 10 errors give 0.95, formatted as 95.00%; no rows give 0.
				percent = rowCount == 0 ? "0": percentage.format((double)(rowCount - errorCount) / (double)rowCount);
			}
			aLogPage.putString("pxCreateOpName", aParam.getClassName() + "!"
					+ aParam.getPurpose());
			aLogPage.putString("pyRowsProcessed", Integer.toString(rowCount - errorCount));
			aLogPage.putString("pyTotalRecords", Integer.toString(rowCount));
			if (onCloud) {
				aLogPage.putString("pyFileName", zipFileName);
				aLogPage.putString("pyServerName",checksum);
			}

			// Any error row replaces the success message and shows the partial percentage as the
			// label.
			if (errorCount > 0) {
				if (recalculatePercent) {
					percent = percentage.format((double) (rowCount - errorCount) / (double)rowCount);
				}
				aLogPage.putString("pyMessage", "Not all rows extracted. Please refer to log file for errors.");
				aLogPage.putString("pyPercentCompleted", percent);
				aLogPage.putString("pyLabel", percent);
			} else {
				if (!errBool) {
					if (manifestError)
						aLogPage.putString("pyMessage", "Could not write manifest summary : " + manifestErrorMessage);
					else
						aLogPage.putString("pyMessage", "Success");
					aLogPage.putString("pyPercentCompleted", "100%");
					aLogPage.putString("pyLabel", "100%");
				}
			}
		}
		return rowCount - errorCount;
	}


    /**
     * Standard sorting and fail-on-error apply only when neither the command line nor the extract
     * disables them.
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     */
    private boolean isSortingAndFailOnErrorEnabled(ExtractParameters aParam)
    {
        return !cmdLineArgs.isNoSort() && !aParam.skipStandardSorting() && !cmdLineArgs.isIgnoreError();
    }


    /**
     * Store the last update time of the extract to the database
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     */
    private void updateExtractTimeToDB(ExtractParameters aParam, PALDuration timer, EngineDatabase mPRDatabase, Timestamp aLastUpdate)
    {
        // Runs on a connection with auto-commit off, so the update-or-insert in
        // writeLastUpdateToDb commits or rolls back as one unit; the original auto-commit mode is
        // restored and the connection returned even after a failure.
        boolean autoCommit = true;

        DatabaseConnection pegaExtractTimeConn = null;
        try
        {
            String className = "Pega-Extract-Time";

            pegaExtractTimeConn = getConnection(className, mPRDatabase);
            autoCommit = pegaExtractTimeConn.getAutoCommit();
            pegaExtractTimeConn.setAutoCommit(false);

            boolean success = writeLastUpdateToDb(aParam, pegaExtractTimeConn, aLastUpdate);
            if (success)
            {
                pegaExtractTimeConn.commit();
            }
            else
            {
                pegaExtractTimeConn.rollback();
            }
        }
        catch (DatabaseException | SQLException sqlEx)
        {
            oLog.error("Exception in updateExtractTimeToDB: ", sqlEx);
        }
        finally
        {
            if (timer != null)
                timer.stopTiming();

            if (pegaExtractTimeConn != null)
            {
                try
                {
                    pegaExtractTimeConn.setAutoCommit(autoCommit);
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Exception in updateExtractTimeToDB: ", sqlEx);
                }
                finally
                {
                    mConnMgr.returnConnection(pegaExtractTimeConn);
                    oLog.debug("Returned Connection For " + pegaExtractTimeConn);
                }
            }
        }
    }


    /**
     * Determine if an extraction filter of type 'only data since last extraction' should be created
     * 
     * @param aParam
     *            - properties of the extract to be processed.
     * 
     * @return True if either mIsLastExtractionFilter or mUseLastUpdate are true; false otherwise.
     */
    private boolean isIncrementalExtractionEnabled(ExtractParameters aParam)
    {
        boolean result = false;
        if (aParam.mIsLastExtractionFilter
                ||  
                aParam.mUseLastUpdate)
        {
            result = true;
        }

        return result;
    }


    void checkDatabaseType(String databaseName, PRThread thread)
    {
        // Only warns; an unsupported database does not stop the extract.
        boolean isTargetDBQualifiedForExtraction = thread.getDatabase()
                .isSupportedDatabaseForExtraction(databaseName, thread);

        if (!isTargetDBQualifiedForExtraction)
            oLog.warn("The database " + databaseName + " is not supported for extraction");
    }


    /*
     * Applies a positive timeout in seconds to the query; blank or invalid values leave it unset.
     */
    private void setSelectQueryTimeout(String queryTimeout, ReportContent content)
    {
        if (!StringUtils.isBlank(queryTimeout))
        {
            try
            {
                // Example: 30 sets a 30-second timeout, while 0 or -5 leave it unset.
                Long selectQueryTimeout = Long.parseLong(queryTimeout);
                if (selectQueryTimeout > 0)
                {
                    content.getBasicInfo().setQueryTimeout(selectQueryTimeout);
                    oLog.debug("Select Query Timeout Set to " + selectQueryTimeout + "s");
                }
            }
            catch (NumberFormatException e)
            {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error retrieving Query Timeout from DSS BIX/selectQueryTimeout", e);
                }
            }
        }
    }


    void updateColumnToPropertyMapping(ResultSetMetaData metaData, ReportContent content)
    {
        // clear the map in case it gets reused
        columnToPropertyMap.clear();

        try
        {
            // Create map between alias and property name for column name re-mapping later on
            for (int i = 1; i <= metaData.getColumnCount(); i++)
            {
                String columnName = metaData.getColumnName(i);
                for (ListField field : content.getListFields())
                {
                    if (field.isHashedValue() && field.getHashedValue().equals(columnName))
                    {
                        columnToPropertyMap.put(columnName, field.getPropertyName());
                        break;
                    }
                }
            }

        }
        catch (SQLException ex)
        {
            oLog.error(
                    "SQL error while fetching the result: errorCode = " + ex.getErrorCode() + " error :", ex);
        }
    }


    private String getZipFileNameForDDLOnCloud(String mDbSchemaFile, String mDbManifestSchemaFile,
            ExtractParameters aParam)
    {
        // Example: schema file out_123456_GMT for class C and purpose P gives BIXDDL_C_P_123456,
        // with colons turned into dots and spaces dropped. Null when neither schema file is set.
        String zipFileName;
        if (mDbSchemaFile == null && mDbManifestSchemaFile == null)
        {
            zipFileName = null;
        }
        else
        {
            String fileName = mDbSchemaFile != null ? mDbSchemaFile : mDbManifestSchemaFile;

            fileName = fileName.replace("_GMT", "");
            String timeStamp = fileName.substring(fileName.lastIndexOf("_") + 1);

            zipFileName = "BIXDDL_" + aParam.getClassName() + "_" + aParam.getPurpose() + "_" + timeStamp;

            // Replace ':' and remove ' ' in the name
            zipFileName = zipFileName.replace(":", ".");
            zipFileName = zipFileName.replace(" ", "");
        }
        return zipFileName;
    }


    /**
     * 
     * Gets a connection for a data class.
     */
    private DatabaseConnection getConnection(String className, EngineDatabase mPRDatabase) throws ConfigurationException,
            DatabaseException
    {
        // Resolves the data store table of the class and takes a connection to its database from
        // the connection manager.
        EngineDatabaseTable table = DataProviderBridge.get().getClassMap()
                .getDataStoreTableName(className, mPRDatabase);

        return (DatabaseConnectionImpl) mConnMgr.getConnection(table.getDBName(), null, true);
    }


    /**
     * Remove clauses which are not designed for extraction
     * 
     * @param content
     */
    private void clearUnwantedProperties(ReportContent content)
    {
        // Each disabled feature overwrites functionality, so the one warning names only the last
        // feature found; a report with both joins and subreports warns only about Subreports.
        String functionality = null;

        // App Context
        if (content.getBasicInfo().isFilterOnAppContext())
        {
            functionality = "AppContext";
            content.getBasicInfo().setFilterOnAppContext(false);
        }

        // Rule resolution
        if (content.getBasicInfo().isFilterByRuleResolution())
        {
            functionality = "RuleResolution";
            content.getBasicInfo().setFilterByRuleResolution(false);
        }

        // Alternate DB
        content.getBasicInfo().setUseAlternateDB(false);

        // Report viewer
        content.getBasicInfo().setReportViewerMode(false);

        // Ranking
        if (content.getBasicInfo().isRanked())
        {
            functionality = "Ranking";
            content.getBasicInfo().setRanked(false);
        }

        // Insert with select
        if (content.getBasicInfo().isInsertWithSelect())
        {
            functionality = "InsertWithSelect";
            content.getBasicInfo().setInsertWithSelect(false);
        }

        // Implementation class
        if (content.getBasicInfo().isUseImplementationClass())
        {
            functionality = "Use Implementation Class";
            content.getBasicInfo().setUseImplemenationClass(false);
        }

        // Disabled IncludeAllDescendantClasses
        if (content.getBasicInfo().isIncludeAllDescendantClasses())
        {
            functionality = "Include Descendant Classes";
            content.getBasicInfo().setIncludeAllDescendantClasses(false);
        }

        // Joins
        if (!content.getJoins().isEmpty())
        {
            functionality = "Joins";
            content.getJoins().clear();
        }

        // Associations
        if (!content.getAssociations().isEmpty())
        {
            functionality = "Associations";
            content.getAssociations().clear();
        }

        // Indexes
        if (!content.getIndexes().isEmpty())
        {
            functionality = "Indexes";
            content.getIndexes().clear();
        }

        // Sub-report
        if (!content.getSubreports().isEmpty())
        {
            functionality = "Subreports";
            content.getSubreports().clear();
        }

        // Having filters
        if (content.getHavingInfo().hasFilters())
        {
            functionality = "having Filters";
            content.getHavingInfo().getFilters().clear();
            content.getHavingInfo().setLogic("");
        }

        // Set queries
        if (!content.getSetQueries().isEmpty())
        {
            functionality = "Set Queries";
            content.getSetQueries().clear();
            content.setSetOperationInfo("");
        }

        // always unset summary
        content.getBasicInfo().setSummary(false);
        
        // group fields are dropped
        content.getGroupFields().clear();
        
        if (!StringUtils.isBlank(functionality))
        {
            oLog.warn(functionality + " is not supported in Extracts");
        }

    }


	/**
	 * Walks the open source cursor, builds a page from each row and writes it in the chosen
	 * format, returning a summary or null when the result metadata cannot be read. rowCount counts
	 * every row read, including skipped ones, and errorCount the failed ones. A SQL error while
	 * reading or moving to the next row abandons the rest and counts every row not yet committed
	 * as an error.
	 */
	ExtractSummary extractData(final ExtractParameters aParam, ResultSet rs,
			DatabaseResultSet dbrs, List ioStreamList,
			boolean sourceHasStream, int rowsToProcess,
			ClipboardPage aLogPage, EngineDatabase mPRDatabase) throws

				IOException, DatabaseException, SQLException {
		int totalSharedInstanceCount = 0;
		int rowCount = 0;
		int totalInstancesRetrieved = 0;
		boolean writeSuccess = true;
		String lastSuccessfulWrite = "";
		String currentInsKey = null;
		ClipboardPage instancePage = null;
		DecimalFormat percentage = new DecimalFormat("00.00%");
		ResultSetMetaData resultData = null;
		String percent = "";
		double percentComplete = 0.0;

		boolean isInvalidOutputMode = false;
		ExtractSummary summary = new ExtractSummary(mId, mApplication,
				new Double(Integer.toString(rowsToProcess)).doubleValue(),
				lastExtractTime, startCommitDateTime, mTenantName);
		summary.setReCalculatePercent(true);
		IPAL pal = null;
		PALStatisticFinder psf = getMon().getPALStatFinder();
		if (gThread != null) {
			pal = (IPAL) gThread.getPAL();
		}

		EngineClassDefinition.I classDefn = mClassMap.getDef(aParam
				.getClassName());
		String databaseName = classDefn.getTable().getDBName();
		Timestamp lastExtractInstanceTimeStamp = null;

		//Obtain the metadata (column info) of the DB table
		boolean hasNext = false;
		int counter = 1;
		try {
			// Stream sources start only when the count found rows and a cursor exists; column
			// sources start from the count alone.
			if (sourceHasStream) {
				if (null != rs && 0 != rowsToProcess) {
					resultData = rs.getMetaData();
					hasNext = true;
				}
			} else {
				if (null != dbrs) {
					resultData = rs.getMetaData();
					int resultCount = rowsToProcess;
					hasNext = (resultCount > 0);
				}
			}
		} catch (SQLException ex) {
			logSQLException(databaseName, ex);
			return null;
		}

		//Write the opening tags of the XML file for this source class
		if (aParam.getOutputFormat() == 1) {
			PREngineProvider.getExec().getOSFileUtils().writeFile((Writer)ioStreamList.get(0),
					BIXXMLStream.getExportTopLevelElementStart(aParam.getClassName()));
			if (cmdLineArgs.isIncludeHeader()) {
				PREngineProvider.getExec().getOSFileUtils().writeFile(((Writer)ioStreamList.get(0)),getHeaderForXmlOutput(aParam));
			}
		}

		/* progress is written to the DB only outside command-line runs */
		boolean writeProgressToDB = (!isCmdLineFlow && !isCmdLineFromActivity) ? true : false;

		// Reuses the XSD tree saved on the previous run's history record, so properties seen then
		// stay in the schema; otherwise it starts from an empty Root node.
		ExtractTreeNode root = deserializeRootObject(aParam);
		
		if(root ==null)
		{
			final Map<String, ExtractTreeNode> lookupMap = new LinkedHashMap<>();
			root = new ExtractTreeNode(ExtractTreeNode.PropertyMode.EMBEDDED,"Root",lookupMap);
		}	
		
		while (hasNext) {

			if(hasNext) {

				boolean isInvalidStreamError = false;
				Exception exception = null;
				try {
					// Counted before the row is read, so skipped and failed rows are included.
					rowCount++;
					instancePage = null;
					currentInsKey = null;

					try {
						if (sourceHasStream) {
							instancePage = getPageFromStreamBytes(rs, pal, psf, databaseName, resultData, isMT, aParam, dbrs);
						} else {
							instancePage = getPageFromResultSet(dbrs, resultData, aParam, databaseName);
						}
					} catch (SQLException sqlExp) {
						oLog.error(String.format("SQL error while reading row %s, remaining rows will not be processed", rowCount), sqlExp);
						return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
					}

					if (instancePage != null) {
						currentInsKey = instancePage.getString("pzInsKey");
						//resolve the tenant of this row from its pzTenantId column
						if (isMT && !sourceHasStream && hasTenantId) {
							// The tenant column is found by name on every row of a column-based
							// select.
							int index = 0;
							for (int i = 1; i <= resultData.getColumnCount(); i++) {
								if ("pzTenantId".equalsIgnoreCase(resultData.getColumnName(i))) {
									index = i;
									break;
								}
							}
							String woTenantId = dbrs.getResultSet().getString(index);
							findTenantNameAndSet(woTenantId);
						}
						Object commitDateTimeVal = null;
						// Stream selects put the commit time in column 2, or column 3 when column
						// 2 holds the tenant id; a DATE value keeps only the first 8 characters of
						// its formatted text.
						if (sourceHasStream) {
							if (hasCommitDateTime) {
								commitDateTimeVal = hasTenantId ? rs.getObject(3) : rs.getObject(2);
								commitDateTimeVal = getNormalizedDBObject(commitDateTimeVal, rs,
										hasTenantId ? 3 : 2 );
								if (commitDateTimeVal instanceof Timestamp) {
                                    		instancePage.putString("pxCommitDateTime", mDbImpl
                                        		.getDateFormat()
                                        		.format(new Date(((Timestamp) commitDateTimeVal).getTime())).toString());
								} else if (commitDateTimeVal instanceof java.sql.Date) {
									instancePage.putString("pxCommitDateTime",mDbImpl.getDateFormat()
											.format(commitDateTimeVal).substring(0, 8).toString());
								}
							}
						}

						// Tracks the time of the latest row written so a committed batch can store
						// it as the resume point; the filter property's value is used, falling
						// back to the commit time when that value is null.
						if (aParam.isUseLastExtractTimeForBatchExtract()
								&& !StringUtils.isBlank(aParam.getLastExtractFilterProperty())) {
							Object extractTimeFilterValue = getExtractTimeFilterPropertyValue(aParam, rs);
							if(null==extractTimeFilterValue && null!=commitDateTimeVal) {
                                			lastExtractInstanceTimeStamp = getTimestampFromObject(
                                    		lastExtractInstanceTimeStamp,
                                    		commitDateTimeVal);
							}
							else {
	                                                lastExtractInstanceTimeStamp = getTimestampFromObject(
	                                                        lastExtractInstanceTimeStamp,
	                                                        extractTimeFilterValue);
							}
						}

						if (isMT && "shared".equals(mObjTenantName))
							totalSharedInstanceCount++;

						// The check-total property becomes a page reference by prefixing a dot.
						if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                            checkSumProp = "." + aParam.getCheckTotalPropName();
						// External tables have no stored key, so one is built from the class key
						// properties.
						if(isExternal)
							instancePage.putString("pzInsKey", DataProviderBridge.get().getInstanceName().getHandle(instancePage,classDefn,mDbImpl));	
							
						//Writing main body part
						if (aParam.getOutputFormat() == 1) {								
							checkSumWO = 0;
							writeSuccess = this.WritetoXML(instancePage, aParam, (Writer)ioStreamList.get(0),root);
							if (aParam.isIncludeManifest() && writeSuccess && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                checkTotal += checkSumWO;
							
							
						} else if (aParam.getOutputFormat() == 2) {
							
							// The dictionary-lookup setting is passed as text to Boolean.valueOf,
							// so anything but true turns it off.
							if (sourceHasStream) {
								((ClipboardPageAPI) instancePage).setUseDictionaryLookup(Boolean.valueOf(getExec()
										.getSystemSettings()
										.getDynamic("Pega-RULES", "BIX/enableDictionaryLookUpForCSV")));
							}
							
							writeSuccess = WritetoOutput(instancePage, aParam);
							if (aParam.isIncludeManifest() && writeSuccess && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                checkTotal += checkSumWO;
						} else if (aParam.getOutputFormat() == 3) {
							if (sourceHasStream) {
								((ClipboardPageAPI) instancePage)
										.setUseDictionaryLookup(Boolean.valueOf(getExec()
										.getSystemSettings()
										.getDynamic("Pega-RULES", "BIX/enableDictionaryLookUpForDBExtract")));
							}							
							// Rows are committed explicitly on the target connection, one by one
							// or per batch.
							targetDBConnections.get(aParam.getDatabaseName()).setAutoCommit(false);

							//reset the per-table instance counts at the start of each batch
							if (bBatchMode && mBatchCount == 0) {
								for(Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap_WO.entrySet())
									ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, entry.getKey());
							}

							writeSuccess = WritetoOutput(instancePage, aParam);
							// In batch mode a written row only joins the batch; otherwise it is
							// committed now and its check value added to the total.
							if (writeSuccess) {
								if (bBatchMode) {
									mBatchCount++;
									if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                                                                batchCheckSum += checkSumWO;
								} else {
									commitCount++;
									targetDBConnections.get(aParam.getDatabaseName()).commit();
									if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                                                                checkTotal += checkSumWO;
								}
							} else {
								// A type mismatch caused by an encrypted value stops the whole
								// loop rather than skipping the row.
								if (errPage.getString("propertyMappingMismatch").equalsIgnoreCase("true")) {
									String errMsg ="Encrypted properties cannot be extracted to DB due to type mismatch";
									addErrMsg(errPage, errMsg, null);
									break;
								}	
								errorCount++;								
								// Outside batch mode the failed row's partial inserts are rolled
								// back and its manifest counts undone.
								if (!bBatchMode) {
									targetDBConnections.get(aParam.getDatabaseName()).rollback();
									if (aParam.isIncludeManifest()) decrementInstanceCounts();
								}
							}
						} else {
							isInvalidOutputMode = true;
							break;
					    }
						
						/* stop when the error page asks for it, resetting its stopExtraction flag first */
						if(!writeSuccess && errPage.getBoolean("stopExtraction")) {
							errPage.putString("stopExtraction", "false"); 
							break;
						}

					} else {
						// A row that gave no page still counts in rowCount; the cursor advances
						// and, on the last counted row, any pending batch is flushed before
						// continuing without a progress update.
						try {
							hasNext = sourceHasStream ? rs.next() : dbrs.next();
							if (rowsToProcess == rowCount) {
								insertRowsBatchModeForDatabaseType(aParam,
										mPRDatabase, hasNext,
										lastExtractTime);
							}
						} catch (SQLException ex) {
							logSQLException(databaseName, ex);
							oLog.error(String.format("SQL error while moving to the next row after row %s, remaining rows will not be processed", rowCount), ex);
							return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
						}
						continue;
					}
				} catch (InvalidStreamError ex) {
					isInvalidStreamError = true;
					exception = ex;
					oLog.error("Error while reading the blob");
				} catch (SQLException ex) {
					// Errors from this row raise a runtime exception that ends the class; the
					// finally block below still counts the row.
					summary.setReCalculatePercent(false);
					exception = ex;
					throw new PRRuntimeException(ex.getMessage(), ex);
				} catch (Exception e)
				{
					exception = e;
				} finally {
					// For a failed row the key is read from the cursor when the page had none; the
					// row is counted as an error, rolled back when rows are committed one by one,
					// and its manifest counts undone.
					if (exception != null) {
						if (currentInsKey == null)
							currentInsKey = rs.getString("pzInsKey");

						oLog.error("Inskey of the corrupt Instance "
								+ currentInsKey + ". Error : ", exception);
						errorCount++;
						if (aParam.getOutputFormat() == 3 && !isbBatchMode()) {
							targetDBConnections.get(aParam.getDatabaseName()).rollback();
							if (aParam.isIncludeManifest())
								decrementInstanceCounts();
						}

						// decrementInstanceCounts is skipped when the blob of the instance could not be read.
						if (decrementCounts(aParam) && !isInvalidStreamError) {
								decrementInstanceCounts();
						}

						oLog.error("Unable to process while reading the source Db "
										+ aParam.getClassName()
										+ ": " + exception.getLocalizedMessage(), exception);
					}
				}// end of finally
			}
			
			// A failed write advances the cursor itself and skips the flush and progress steps,
			// except on the last counted row, where it falls through so the last batch is flushed.
			if(!writeSuccess)
			{
				writeSuccess = true;
				if(hasNext)
					hasNext = sourceHasStream ? rs.next() : dbrs.next();
				if (rowsToProcess != rowCount) continue;
			}

			try {
				if(hasNext)
					hasNext = sourceHasStream ? rs.next() : dbrs.next();				
				// Flushes when the batch is full or the cursor is exhausted; see
				// insertRowsBatchModeForDatabaseType.
				insertRowsBatchModeForDatabaseType(aParam, mPRDatabase, hasNext, lastExtractInstanceTimeStamp);
			} catch (SQLException ex) {
				logSQLException(databaseName, ex);
				oLog.error(String.format("SQL error while moving to the next row after row %s, remaining rows will not be processed", rowCount), ex);
				return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
			}

			totalInstancesRetrieved = rowCount - errorCount;

			// Example: 200 to process, 50 read and 2 errors give 48 / 200 = 0.24, shown as 24.00%;
			// the larger of rows read and rows counted is the divisor.
			if (0 != rowsToProcess)
				percentComplete = (double) totalInstancesRetrieved / (rowCount > rowsToProcess ? rowCount : rowsToProcess);

			percent = percentage.format(percentComplete);
			// A batch count of 0 means a batch was just flushed, so the last key and progress are
			// logged once per batch.
			if (bBatchMode && mBatchCount == 0) {
				lastSuccessfulWrite = currentInsKey;
				if (aParam.getOutputFormat() == 3) {
					oLog.infoForced("# Instances Retrieved till this batch: "
									+ totalInstancesRetrieved + " -- " + percent
									+ " Complete - Last Id Processed in this Batch Execution: "
									+ lastSuccessfulWrite);
				}
			}

			if (mIsDbLogging) {
				populateAndWriteDBLog(aLogPage, percent, aParam
						.getClassName()
						+ "!" + aParam.getPurpose(), Double
						.toString(rowCount - errorCount), Double
						.toString(rowsToProcess), "Processing", writeProgressToDB);
			}

			// A batch that must stop the command-line run prints the totals and ends the class
			// with an exception.
			if (errorCode == -99) {
				oLog.infoForced("# Total Instances Retrieved: " + rowsToProcess);
				oLog.infoForced("# Instances Extracted: " + commitCount);
				oLog.infoForced("# Instances not extracted due to errors:" + errorCount);
				oLog.debug( "# Instances skipped due to the usage of -f option:"+ (rowsToProcess - commitCount - errorCount));
				mIsError = true;
				throw new CommandLineExtractException("Batch insertion failed");
			}

			// A recoverable batch failure still ends the loop for activity runs unless errors are
			// to be ignored.
			if (errorCode == -1 && isCmdLineFromActivity
					&& !this.cmdLineArgs.isIgnoreError()) {
				hasNext = false;
			}
		}

		// The all-properties XSD is built from the tree gathered over every row, and the tree is
		// saved on the history record for the next run.
		if (ExtractCommonUtils.generateXSDForAll(aParam)) {
			ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
			extractDetails.setRunDate(mRunDate);
			extractDetails.setRunDateTime(mRunDateTime);
			extractDetails.setSequenceNum(mSequenceNumber);
			extractDetails.setHasTenantId(hasTenantId);
			BIXXSDGenerator xsdGenerator = new BIXXSDGenerator(cmdLineArgs, mFileWriterForXML, extractDetails);
			if(oLog.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				BIXXSDUtils.printExtractTree(root,sb,0);
				oLog.infoForced(sb);
				sb = null;
			}
			ClipboardPage page = BIXXSDUtils.getExtractPage(root,aParam,gThreadCmdLine);
			xsdGenerator.outputXMLSchema(page,aParam,true);
			aLogPage.putObject(".javaObject",root);
			populateAndWriteDBLog(aLogPage, percent, aParam.getClassName() + "!" + aParam.getPurpose(), Double.toString(rowCount - errorCount), Double.toString(rowsToProcess), "Processing", true);
		}

		endExtractTime = System.currentTimeMillis();
		extractEndTime = new Timestamp(((System.currentTimeMillis() / 1000) * 1000) - 300000);

		// Set an error message if an unknown Output Format was selected
		if (isInvalidOutputMode) {
			throw new PRRuntimeException("Invalid output format specified");
		}

		return setExecutionSummary(summary, rowCount, totalSharedInstanceCount);
	}


	protected boolean isbBatchMode() {
		return this.bBatchMode;
	}


	/**
	 * Elapsed time is stored in minutes: 90000 ms gives 1.5.
	 */
	private ExtractSummary setExecutionSummary(ExtractSummary summary,
			int rowCount, int totalSharedInstanceCount) {
		endExtractTime = System.currentTimeMillis();
		extractEndTime = new Timestamp(((System.currentTimeMillis() / 1000) * 1000) - 300000);
		summary.setCheckSum(checkTotal);
		summary.setEndDateTime(extractEndTime);
		summary.setFailedClassInstanceCount(new Double(Integer.toString(errorCount)));
		summary.setSharedInstanceCount(totalSharedInstanceCount);
		summary.setRowsProcessed(rowCount);
		summary.setElapsedTime(new Double(endExtractTime- startExtractTime) / (60 * 1000));
		summary.setLastSuccessfulCommitDateTime(lastSuccessfulCommitDateTime);
		return summary;
	}


	private ExtractSummary updateErrorCountAndGetSummary(int totalSharedInstanceCount, int rowCount, ExtractSummary summary, ExtractParameters aParam) {
		// Adds rowCount minus commitCount to errorCount; commitCount advances only for database
		// output, so for file output every row read counts.
		if (aParam.isIncludeManifest()) decrementInstanceCounts();
		errorCount += rowCount - commitCount;
		errorCode = -1;
		return setExecutionSummary(summary, rowCount, totalSharedInstanceCount);
	}


	private Object getExtractTimeFilterPropertyValue(ExtractParameters aParam, ResultSet rs) {
		Object extractTimeFilterValue = null;
		try {
			// Reads the filter property by column name; a failure is logged and answers null.
			extractTimeFilterValue = rs.getObject(aParam.getLastExtractFilterProperty());
		} catch (SQLException e) {
			oLog.error("Error in getting last update property value:" + e);
		}
		return extractTimeFilterValue;
	}


	private Timestamp getTimestampFromObject(
			Timestamp lastExtractInstanceTimeStamp, Object commitDateTimeVal) {
		// Timestamps are used as they are and dates are widened; any other value leaves the
		// previous timestamp in place.
		if (commitDateTimeVal instanceof Timestamp)
			lastExtractInstanceTimeStamp = (Timestamp) commitDateTimeVal;
		else if (commitDateTimeVal instanceof java.sql.Date) {
			lastExtractInstanceTimeStamp =new Timestamp(((java.sql.Date) commitDateTimeVal).getTime());
		}
		return lastExtractInstanceTimeStamp;
	}


  /**
   * Converts a column value that is not yet a basic Java type into one, based on the SQL type of the column.
   */
  private Object getNormalizedDBObject(Object aVal, ResultSet rs, int aColumnIdx) throws SQLException
  {

    // handle anything that's already been converted
    if (aVal instanceof String || aVal instanceof Boolean || aVal instanceof Timestamp || aVal instanceof Byte
        || aVal instanceof Short || aVal instanceof BigDecimal || aVal instanceof Integer || aVal instanceof Long
        || aVal instanceof Float || aVal instanceof Double)
    {
      return aVal;
    }
    // Numbers and character or binary types come back as strings, DATE as a java.sql.Date,
    // TIMESTAMP and CLOB as the driver returns them; every other type gives null.
    int dbType = rs.getMetaData().getColumnType(aColumnIdx);
    switch (dbType)
    {
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.BIT:
      case Types.FLOAT:
        return rs.getString(aColumnIdx);

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return rs.getString(aColumnIdx);

      case Types.DATE:
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(rs.getDate(aColumnIdx).getTime());
        java.sql.Date dt1 = new java.sql.Date(cal1.getTimeInMillis());
        return dt1;

      case Types.TIMESTAMP:
        return rs.getTimestamp(aColumnIdx);

      case Types.CLOB:
        return rs.getObject(aColumnIdx);

      case Types.NULL:
        return null;
      case Types.BLOB:
        break;
      case Types.TIME:
        break;
      case Types.DATALINK:
        break;
      case Types.BOOLEAN:
        break;
      case Types.ARRAY:
        break;
      case Types.STRUCT:
        break;
      case Types.REF:
        break;
      case Types.JAVA_OBJECT:
        break;
      case Types.DISTINCT:
        break;

    }
    // give up on anything we don't recognize
    return null;
  }


  /**
   * Extracts data using highspeed feature
   * 
   * @param sqlQuery
   * @param prepValues
   * @param aParam
   * @param rowsToProcess
   * @throws DatabaseException
   * @throws IOException
   */
  private ExtractSummary extractDataWithHighSpeedDownload( String sqlQuery, List<Object> prepValues,
      final ExtractParameters aParam, final int rowsToProcess ) throws DatabaseException, IOException
  {
    // Unlike extractData, no rows pass through pages: the count comes back from the database
    // download, checksums are 0, and each node's table gets the full count once when a manifest is
    // wanted.
    final ExtractSummary summary = new ExtractSummary(mId, mApplication,
        new Double(Integer.toString(rowsToProcess)).doubleValue(), lastExtractTime, startCommitDateTime, mTenantName);
    if (isClearTextWhileExtraction)
    {
      oLog.infoForced(
        "The text encrypted properties will not be decrypted in HighSpeedDownload");
    }

    final int rowCount = executeCOPYTo(sqlQuery, prepValues, aParam);

    endExtractTime = System.currentTimeMillis();
    extractEndTime = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - (300 * 1000));
    summary.setEndDateTime(extractEndTime);
    summary.setFailedClassInstanceCount(new Double(Integer.toString(errorCount)));
    // In multi-tenant runs every row counts as shared only when the current object tenant is
    // shared.
    summary.setSharedInstanceCount(isMT && "shared".equals(mObjTenantName) ? rowCount : 0.0);
    summary.setRowsProcessed(rowCount);
    summary.setCheckSum(0.0);
    summary.setElapsedTime(new Double(endExtractTime.longValue() - startExtractTime.longValue()) / 60000.0);

    if (aParam.isIncludeManifest())
    {

      Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
      while (nodeIter.hasNext())
      {
        Map.Entry mapEntry = (Map.Entry) nodeIter.next();
        final IOData curNode = (IOData) mapEntry.getValue();

        if (!mTargetTablesListManifestMap.containsKey(curNode.mTable))
        {
          ExtractCommonUtils.setInstanceCounts(mTargetTablesListManifestMap, curNode.mTable, isMT, mObjTenantName, rowCount);
        }

      }

    }
    return summary;
  }


  /**
   * This function should be used only when BIX-Settings are set to download file into targeted directory.
   * 
   * @param sqlQuery
   * @param bindVals
   * @param aParam
   * @return
   * @throws DatabaseException
   * @throws IOException
   */
  private int executeCOPYTo( String sqlQuery, List<Object> bindVals, final ExtractParameters aParam )
      throws DatabaseException, IOException
  {
    // The default delimiter ", " is trimmed; a single-character one (a tab or a space) is passed
    // as given. The file is always named with a ".csv" suffix.
    String delimiter = cmdLineArgs.getDelimiter();
    return (int) mDbImpl.getDataUploader().download(sqlQuery, "CSV", delimiter.length() == 1 ? delimiter : delimiter.trim(),
        aParam.getDirectory(), aParam.getFileName() + ".csv", aParam.getClassName(), bindVals);
  }


  /**
   * Write manifest summary using the configured manifest writer
   * 
   * @param aParam
   * @param summary
   * @throws PRRuntimeException
   */
  void writeToManifest( final ExtractParameters aParam, final ExtractSummary summary )
  {

    // Failures other than command-line ones are recorded in manifestError for the log page,
    // written to the logs and rethrown only for activity callers. The manifest database connection
    // is returned in every case.
    if (!aParam.isIncludeManifest())
      return; // nothing to do

    if (aParam.getOutputFormat() == 1 && aParam.getAllProperties())
      oLog.infoForced(
        "Node level information will not be added to the manifest when getAllProperties is selected in the extract rule form for XML extraction");

    BIXManifestWriter manifestWriter = null;

    final ExtractDetails extractDetails = populateExtractDetails();

    try
    {
      manifestWriter = getManifestWriter(aParam, extractDetails);
      ManifestSummary manifestSummary = manifestWriter.writeToManifest(aParam, summary);
      if (manifestSummary != null)
      {
        manifestError = manifestSummary.isManifestError();
        manifestErrorMessage = manifestSummary.getManifestErrorMessage();
      }

      if (extractDetails.isError())
      {
        mIsError = true;
      }
    }
    catch (CommandLineExtractException ex)
    {
      throw ex;
    }
    catch (Exception e)
    {
      manifestError = true;
      manifestErrorMessage = e.getMessage();
      oLog.error("Could not write manifest summary :" + e.getMessage(), e);
      if (manifestWriter != null)
      {
        manifestWriter.writeManifestInfoToLogs(aParam.getClassName(), summary);
      }
      if (isCmdLineFromActivity)
      {
        throw new PRRuntimeException("Could not write manifest summary :" + e.getMessage());
      }
      setMIsError();
    }
    finally
    {
      if (manifestDbConnect != null)
      {
        mConnMgr.returnConnection(manifestDbConnect);
        manifestDbConnect = null;
      }
    }
  }



  /**
   * Returns the appropriate manifest writer, based on the manifest output format (DDL, CSV or XML)
   * 
   * @param aParam
   * @param extractDetails
   */
  BIXManifestWriter getManifestWriter( final ExtractParameters aParam, final ExtractDetails extractDetails )
  {
    // Format 2 gives the CSV writer, 3 the DDL writer on a connection kept in manifestDbConnect,
    // and 1 the XML writer; any other value gives null, which fails in writeToManifest and is
    // caught there.
    BIXManifestWriter manifestWriter = null;
    if (aParam.getManifestOuputFormat() == 2)
    {
      manifestWriter = new BIXManifestWriterCSV(extractDetails, cmdLineArgs);

    }
    else if (aParam.getManifestOuputFormat() == 3)
    {
      try
      {
        manifestDbConnect = mConnMgr
            .getConnection(aParam.getManifestDbName(), null, true);
      }
      catch (DatabaseException ex)
      {
        oLog.error("Error connecting to Manifest DB: ", ex);
      }
      manifestWriter = new BIXManifestWriterDDL(manifestDbConnect, mDbImpl, extractDetails);

    }
    else if (aParam.getManifestOuputFormat() == 1)
    {
      manifestWriter = new BIXManifestWriterXML(extractDetails, cmdLineArgs, (gThread == null) ? gThreadCmdLine : gThread);
    }
    return manifestWriter;
  }


  /**
   * Populate the extract details which is required for manifest writer
   * 
   * @return
   */
  ExtractDetails populateExtractDetails()
  {
    // Built afresh on each call, so it carries the current identifier, sequence number, tenant and
    // checksum; replaceWildcards and the writers read from it.
    final ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
    extractDetails.setRunDate(mRunDate);
    extractDetails.setRunDateTime(mRunDateTime);
    extractDetails.setSequenceNum(mSequenceNumber);
    extractDetails.setCheckSumProp(checkSumProp);
    extractDetails.setCheckSumWO(checkSumWO);
    extractDetails.setExternal(isExternal);
    extractDetails.setHasTenantId(hasTenantId);
    extractDetails.setObjTenantName(mObjTenantName);
    extractDetails.setTargetTablesListManifestMap(mTargetTablesListManifestMap);
    extractDetails.setTargetTablesListManifestMap_WO(mTargetTablesListManifestMap_WO);
    extractDetails.setTotalInstanceListManifestMap(mTotalInstanceListManifestMap);
    extractDetails.setListOfFiles(mListofFiles);

    return extractDetails;
  }


  /**
   * Returns destination folder path for the cloud
   * 
   * @param aParam
   * @return
   */
  private String getBIXCloudDestinationFolderPath( final ExtractParameters aParam )
  {

    // Example: base /x and subfolder /a/b/ give /x/a/b, one leading and one trailing separator
    // being removed from the subfolder.
    String cloudDestinationFolderPath = extractSettings.getDestinationFolderforCloud();
    String cloudDestinationSubFolderPath = aParam.getCloudOutputSubDirectory();
    if (StringUtils.isNotBlank(cloudDestinationSubFolderPath))
    {
      cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.trim();
      // If cloudDestinationSubFolderPath starts with '/' then it will trim the first character
      if (cloudDestinationSubFolderPath.startsWith(File.separator))
      {
        cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.substring(1);
      }
      if (cloudDestinationSubFolderPath.endsWith(File.separator))
      {
        cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.substring(0, cloudDestinationSubFolderPath.length() - 1);
      }

      cloudDestinationFolderPath = cloudDestinationFolderPath
          + ((cloudDestinationFolderPath.endsWith(File.separator)) ? "" : File.separator) + cloudDestinationSubFolderPath;
    }
    return cloudDestinationFolderPath;
  }


  /**
   * Prepares the output folders and file names needed for the BIX while running on the Cloud
   * 
   * @param aParam
   */
  void preProcessForCloud( final ExtractParameters aParam )
  {
    // All output goes to a BIXTemp folder under the temp path, file names switch to the %c_%r_%s
    // pattern, and manifests are forced on for XML and CSV. The mkdir result is not checked, so an
    // existing folder is accepted.
    String tempPath = getExec().getSettings().getTempPath() + File.separator + "BIXTemp";
    File file = new File(tempPath);
    file.mkdir();

    // Create destination folder on the cloud if customers SFTP server is not used
    if (extractSettings.isUseCustomersFTPEnable())
    {
      createORValidateSharedPath();
    }
    else
    {
      final String bixCloudDestinationFolderPath = getBIXCloudDestinationFolderPath(aParam);
      try
      {
        destinationFolderOnCloud = ExtractCommonUtils.createDestinationFolder(bixCloudDestinationFolderPath);
      }
      catch (Exception e)
      {
        oLog.error("User does not have access to the Output directory : " + bixCloudDestinationFolderPath, e);
        throw new PRRuntimeException("User does not have access to the Output directory : " + bixCloudDestinationFolderPath);
      }
    }

    // Setting the extract file output path to tempPath
    aParam.setDirectory(tempPath);
    aParam.setManifestDirectory(tempPath);
    String outputFileName = "%c_%r_%s";

    if (aParam.getOutputFormat() == 1)
    {
      aParam.setIncludeManifest(true);
      aParam.setSchemaDirectory(tempPath);
      aParam.setFileName(outputFileName);
      aParam.setSchemaFileName(outputFileName);
      aParam.setManifestOutputFormat(1);
      aParam.setManifestFileName("%c_%r_%s_manifest");

      String fileName = replaceWildcards(outputFileName, aParam);
      oLog.debug("xml output file name : " + fileName);
      oLog.debug("xml schema file name : " + fileName);
      oLog.debug("xml manifest output file name : " + replaceWildcards(aParam.getManifestFileName(), aParam));

    }

    if (aParam.getOutputFormat() == 2)
    {
      aParam.setIncludeManifest(true);
      aParam.setCSVOutputFileName(outputFileName);
      aParam.setManifestOutputFormat(2);
      aParam.setCSVManifestFileName(outputFileName + "_manifest");
      aParam.setCSVManifestSummaryFileName("%c_%r_%s_manifestSummary");

      oLog.debug("csv output file name : " + replaceWildcards(outputFileName, aParam));
      oLog.debug("csv manifest file name : " + replaceWildcards(aParam.getCSVManifestFileName(), aParam));
      oLog.debug("csv manifest summary file name : " + replaceWildcards(aParam.getCSVManifestSummaryFileName(), aParam));
    }

    if (aParam.getOutputFormat() == 3)
    {
      if (aParam.isIncludeManifest() && aParam.getManifestOuputFormat() == 1)
      {
        aParam.setManifestDirectory(tempPath);
        aParam.setManifestFileName("%c_%r_%s_manifest");
        aParam.setFileName(outputFileName);
      }
      else if (aParam.isIncludeManifest() && aParam.getManifestOuputFormat() == 2)
      {
        aParam.setManifestDirectory(tempPath);
        aParam.setCSVManifestFileName(outputFileName + "_manifest");
        aParam.setCSVManifestSummaryFileName("%c_%r_%s_manifestSummary");
        aParam.setCSVOutputFileName(outputFileName);
      }

    }

  }


  /**
   * Add generated DDL files to zip folder.
   * 
   * @param zipFileName
   */
  private void addGeneratedDDLToZip( final String zipFileName )
  {
    // DDL zips are written under the static content folder of the temp path.
    String staticContentLocation = PREngineProvider.getExec().getSettings().getTempPath() + File.separator
        + STATIC_CONTENT_LOCATION;
    String zipFile = null;
    zipFile = staticContentLocation + File.separator + zipFileName + ".zip";
    createZIPFile(mListofDDLfilesOnCloud, zipFile, "", true);
  }


  /**
   * Create the Master Zip file
   * 
   * @param aParam
   * @param zipFileName
   */
  String postProcessFilesForCloud( final ExtractParameters aParam, final String zipFileName )
  {
    // Zips the data files, with a password if the rule has one, either into the shared SFTP path
    // or into the cloud folder. A checksum is computed only for the SFTP path; otherwise -9999 is
    // returned.
    String sharedExtractPath = extractSettings.getSharedExtractPath();
    boolean useCustomersSFTP = extractSettings.isUseCustomersFTPEnable();
    String zipFile = null;

    if (aParam.getOutputFormat() == 1
        && aParam.getManifestOuputFormat() == 1 && (!aParam.mGetAllProperties || ExtractCommonUtils.generateXSDForAll(aParam)))
    {
      // The XSD sits beside the first data file: /t/BIXTemp/a.xml adds /t/BIXTemp/a.xsd.
      mListofFiles.add(mListofFiles.get(0).replace(".xml", ".xsd"));
    }
    if (aParam.getManifestOuputFormat() == 1 || aParam.getManifestOuputFormat() == 2)
    {
      if (useCustomersSFTP)
      {
        zipFile = sharedExtractPath + File.separator + zipFileName + ".zip";
      }
      else
      {
        zipFile = zipFileName + ".zip";
      }

      createZIPFile(mListofFiles, zipFile, aParam.getPassword(), useCustomersSFTP);
    }
    if (useCustomersSFTP)
    {
      return ExtractUtils.getInstance().computeChecksum(zipFile);
    }
    else
    {
      return "-9999";
    }
  }


  /**
   * Create the Zip file name
   * 
   * @param aParam
   * @return
   */
  String getZipFileName( final ExtractParameters aParam )
  {
    // The setting drops the class name from the zip name; only manifest formats 1 and 2 produce a
    // name, otherwise null.
    boolean ignoreExtractClassName = Boolean.valueOf(getExec().getSystemSettings()
        .getDynamic("Pega-RULES", "BIX/ignoreExtractClassNameInZipFileOnCloud"));

    String zipFileName;
    if (ignoreExtractClassName)
    {
      zipFileName = "BIX_%r_%d_%s";
    }
    else
    {
      zipFileName = "BIX_%c_%r_%d_%s";
    }

    if (aParam.getManifestOuputFormat() == 1)
    {
      return replaceWildcards(zipFileName, aParam);
    }
    else if (aParam.getManifestOuputFormat() == 2)
    {
      return replaceWildcards(zipFileName, aParam);
    }

    return null;
  }


  /**
   * Create the shared extract path for the Customer's SFTP server files
   */
  private void createORValidateSharedPath()
  {
    // A blank shared path falls back to a fixed folder, which is also stored back into the
    // settings object.
    String sharedPath = extractSettings.getSharedExtractPath();
    if (StringUtils.isBlank(sharedPath))
    {
      sharedPath = "/usr/local/tomcat/work/BIXExtracts";
      extractSettings.setSharedExtractPath(sharedPath);
    }
    File sharedFolder = new File(sharedPath);
    createDirectory(sharedFolder);
    checkFilePermission(sharedFolder);
  }


  /**
   * @param targetFile is tied to shared path for SFTP
   */
  void createDirectory( final File targetFile )
  {
    // mkdir creates only the last folder, so a missing parent makes this throw.
    if (!targetFile.exists())
    {
      boolean result = targetFile.mkdir();
      if (!result)
      {
        throw new PRRuntimeException(
          "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: "
              + targetFile.getAbsolutePath());
      }
    }

  }


  /**
   * to check user permissions on the App Server
   * 
   * @param targetFile
   */
  void checkFilePermission( final File targetFile )
  {
    if (!targetFile.canRead() || !targetFile.canWrite())
    {
      throw new PRRuntimeException(
        "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: "
            + targetFile.getAbsolutePath());
    }

  }


  private void findTenantNameAndSet( final String woTenantId )
  {

    // A blank hash leaves the previous tenant name in place.
    if (StringUtils.isBlank(woTenantId))
    {
      return;
    }

    ITenantInformation tenInfo = PREngineProvider.getSession().getTenantInformationCache()
        .getInfoFromHash(woTenantId);

    mObjTenantName = tenInfo.getTenantName();

  }


  /**
   * This method is called for fetching the data from the source
   * 
   * @param query
   * @param listPage
   * @param inserts
   * @throws DatabaseException
   */
  private void fetchDataFromSource( String query, ClipboardPage listPage, List<String> inserts ) throws DatabaseException
  {
    int i = 1;

    for (final String filterValue : inserts)
    {
      listPage.getProperty("pyPreparedValues").add(i, filterValue);
      i++;
    }
    IPRThread thread = gThread != null ? gThread : gThreadCmdLine;
    thread.getDatabase().executeRDB(query, listPage);
  }


    /**
     * Returns the number of instances qualified for the extraction.
     */
    int getInstanceCount(ReportContent content, ExtractParameters aParam, boolean headOfClassGroup, boolean isCountStmt, IPAL pal, PALStatisticFinder psf, boolean sourceHasStream)
    {
        // Copies the report into a summary query for a count. When the class is not external and
        // debug logging is on, the full result is fetched instead and each key logged, the count
        // then being the number of results. A report error throws.
        int rowsToProcess = 0;
        PALDuration timer = null;
        createSelectStatement(content, aParam, headOfClassGroup, isCountStmt, sourceHasStream);

        // check if error occurred while generating the SQL
        if (errBool) {
            return 0;
        }
        ReportContent countContent;

        if (pal != null)
        {
            ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
            ((PALCount) pal.getStatVal(psf.getOpExceedingThresholdCount())).increment();
            timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
            timer.startRecursiveTiming();
        }

        ClipboardPage resultsPage = null;
        PRStackFrame frame = null;

        IPRThread thread = getThread() != null ? getThread() : gThreadCmdLine;

        PegaAPI pega = (PegaAPI)thread.getPublicAPI();
        ClipboardPage tempPage = thread.createPage("Code-Pega-List", "BX" + System.currentTimeMillis());
        try
        {
            countContent = new ReportContent(content);
            // set the report to be a summary report which actually only performs
            // a select count(*) on the database. When not running externally and
            // debug logging is on, the full results are fetched so that the
            // selected instances can be logged.
            if (!isExternal && oLog.isDebugEnabled()) {
                // do nothing
            } else {
                countContent.getBasicInfo().setSummary(true);
            }

            ParameterPage paramPage = null;
            paramPage = pega.getParameterPage();
            if (paramPage == null) {
                paramPage = new ParameterPage();
                pega.setParameterPage(paramPage);
            }
            frame = pega.pushStackFrame(paramPage, tempPage, true, false, PRStackFrame.Type.DEFAULT, "BIX", content.getBasicInfo().getClassName(), "");

            if (oLog.isDebugEnabled()) {
                oLog.debug("Report Content to fetch number of instance to extract \n" + ReportContentJSONConverter.from(countContent) + "\n Prepared value " + countContent.getPreparedValues());
            }
            resultsPage = executeSQLReport(countContent, paramPage, thread);
            if (resultsPage.hasMessages()) {
                // throw exception if encountered error occurred while getting
                // count to get count of instances for extract
                throw new PRRuntimeException("Error while retrieving the number of records being considered for extraction " + resultsPage.getMessagesAll());
            }
        }
        finally
        {
            if (timer != null)
            {
                timer.stopTiming();
            }
            pega.popStackFrame(frame, false);
            thread.removePage(tempPage);
        }

        // In debug mode, enumerate the instances qualified for extract
        if (resultsPage.getInteger("pxResultCount") > 0)
        {
            if (!isExternal && oLog.isDebugEnabled())
            {
                oLog.debug("The following Instances are Qualified List for the Current Extraction :");

                // Get property from current page
                ClipboardProperty results = resultsPage
                        .getProperty(".pxResults");

                // Get prop value page factory
                Iterator it = results.iterator();
                while (it.hasNext())
                {
                    ClipboardPage resultPage = ((ClipboardProperty) it.next())
                            .getPageValue();

                    rowsToProcess++;
                    oLog.debug("Instance " + rowsToProcess + " : "
                            + resultPage.getString("pzInsKey"));
                }
                oLog.debug("Total Count " + rowsToProcess + " instances");
            }
            else
            {
                // Figure out the number of rows to process
                ClipboardProperty cp = resultsPage.getProperty("pxResults")
                        .getPropertyValue(1);
                rowsToProcess = cp.getPageValue()
                        .getInteger("pySummaryCount(1)");
            }
        }
        return rowsToProcess;
    }


    void createSelectStatement(ReportContent content, ExtractParameters aParam, boolean headOfClassGroup, boolean isCountStmt, boolean sourceHasStream) {
        sourceSQLGenerator.createSelectStatement(content, aParam, headOfClassGroup, isCountStmt, sourceHasStream);
    }


    ClipboardPage executeSQLReport(ReportContent content, ParameterPage paramPage, IPRThread thread){
        return (ClipboardPage) (ReportSource.SQL).getReportExecutor().execute(content, paramPage, thread);
    }


    /**
     * Reads the single stream column with decryption timed under PAL and, in multi-tenant runs,
     * takes the tenant hash from column 2. SQL errors count as skipped rows unless
     * shouldStopExtraction says to abort, in which case they propagate.
     */
    ClipboardPage getPageFromStreamBytes(ResultSet rs, IPAL pal, PALStatisticFinder psf, String databaseName, ResultSetMetaData resultData, boolean isMT, ExtractParameters param,DatabaseResultSet dbrs) throws InvalidStreamError,DatabaseException, SQLException {
        ClipboardPage instancePage = null;
        byte[] data = null;
        String tenantId = "";
        try {
            PALDuration decryptTimer = null;
            if (pal != null) {
                decryptTimer = (PALDuration) pal.getStatVal(psf.getDecryptTime());
                ((PALCount) pal.getStatVal(psf.getDecryptCount())).increment();
                decryptTimer.startRecursiveTiming();
            }
            try {
                int aStreamColumnType = resultData.getColumnType(1); // There will be only one column for a blob Extract.
                data = PageDatabaseMapperImpl.getInstance().getStreamBytesWithDecrypt(dbrs, 1, aStreamColumnType);
                if(isMT && hasTenantId){
                    tenantId = rs.getString(2);
                    findTenantNameAndSet(tenantId);
                }
            }
            finally {
                if (decryptTimer != null) {
                    decryptTimer.stopTiming();
                }
            }
        }
        catch (SQLException ex) {
            logSQLException(databaseName, ex);
            if(shouldStopExtraction(param, databaseName, ex)){
                throw ex;
            }
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }
        // treat empty instances as 'skipped instances' (the log statistics may refer to this as 'skipped' instead of 'excluded')
        if ((data != null) && ((data == null) || (data.length != 0))) {
            instancePage = ClipboardPageFactory.acquireAndAdopt(data, false, true);
        }
        else {
            synchronized(metricsLock)
            {
                mRowsSkipped++;
            }

            instancePage = null;
        }

        return instancePage;
    }



    /**
     * Fills a new page from the exposed columns, renaming hashed aliases through
     * columnToPropertyMap. A failure counts a skipped row and still returns the page that was
     * acquired, unless shouldStopExtraction rethrows the SQL error.
     */
    ClipboardPage getPageFromResultSet(DatabaseResultSet dbrs, ResultSetMetaData resultData, ExtractParameters param, String databaseName) throws SQLException, DatabaseException {
        ClipboardPage instancePage = null;
        IPRThread thread = gThread != null ? gThread : gThreadCmdLine;

        try {
            instancePage = getInstancePage(resultData);
            String[] columnNames = new String[resultData.getColumnCount()];
            for (int i = 1; i <= resultData.getColumnCount(); i++){
                if (columnToPropertyMap.get(resultData.getColumnName(i)) != null) {
                    columnNames[i - 1] = columnToPropertyMap.get(resultData.getColumnName(i));
                }
                else {
                    columnNames[i - 1] = resultData.getColumnName(i);
                }
            }
            PageDatabaseMapperImpl.getInstance().populatePageFromExposedColumns(instancePage, dbrs, columnNames, -1, thread.getDatabase().getClassDef(param.getClassName()), false, true, mDbImpl.getDateFormat(),mDbImpl);
        }
        catch (SQLException ex) {
            oLog.error("SQL error while fetching the result: errorCode = " + ex.getErrorCode() + " error :", ex);
            if(shouldStopExtraction(param, databaseName, ex)){
                throw ex;
            }
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }
        catch (Exception e) {
            oLog.error("Exception while fetching results : ", e);
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }

        return instancePage;
    }


    private boolean shouldStopExtraction(ExtractParameters param, String databaseName, SQLException ex) throws DatabaseException {
        // Aborts only for batched resumable extracts and only for the snapshot error, so the next
        // run can resume from the stored time.
        return param.isUseLastExtractTimeForBatchExtract() && isExceptionRecoverable(databaseName, ex);
    }


    private boolean isExceptionRecoverable(String databaseName, SQLException ex) throws DatabaseException {
        return isOracleSnapshotError(databaseName, ex);
    }


    // database type 4 is Oracle; error code 1555 is "snapshot too old"
    protected boolean isOracleSnapshotError(String databaseName, SQLException ex) throws DatabaseException {
        return mDbImpl.getDBInfo(databaseName).getDatabaseType() == 4 && ex.getErrorCode() == 1555;
    }


    private ClipboardPage getInstancePage(ResultSetMetaData resultData) throws SQLException {
        // Pages are sized for the column count plus one.
        return isInstanceInJUnitMode() ?
                mockedObjectsProvider.getPage() :
                (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire('D', resultData.getColumnCount() + 1);
    }


    void logSQLException(String databaseName, SQLException ex) throws DatabaseException {
        // Always sets mIsError, so any logged SQL error marks the process as failed.
        if(isOracleSnapshotError(databaseName, ex)){
            oLog.error("Snapshot too old error occured while getting source rows ");
            oLog.error("Consider increasing rollback segments or extracting less data in a run");
        }
        else {
            oLog.error("SQL error getting the next row to be extracted");
        }
        oLog.error("SQL error while reading the blob: errorCode = " + ex.getErrorCode() + ". Error :", ex);
        oLog.debug("SQL error while reading the blob: " + ex);
        mIsError = true;
    }


    private void validateRuntimeOutputDirectory()
    {
        // Make sure the output directory is valid
        if (StringUtils.isBlank(mDbSchemaFile))
        {
            File dir = new File(cmdLineArgs.getOutputDirectory());

            if (!dir.exists())
            {
                oLog.error("The specified file directory "
                        + cmdLineArgs.getOutputDirectory()
                        + " doesnot exist");
                throw new PRRuntimeError(
                    "The specified file directory "
                            + cmdLineArgs.getOutputDirectory()
                            + " doesnot exist");
            }

            if (!dir.isDirectory())
            {
                oLog.error("The specified file directory "
                        + cmdLineArgs.getOutputDirectory()
                        + " is not a directory");
                throw new PRRuntimeError(
                	"The specified file directory "
                            + cmdLineArgs.getOutputDirectory()
                            + " is not a directory");
            }
        }
    }

    
    
    
    /**
     * Populate the local cache variable with all the existing manifest tables
     * and their list of columns 
     * @param aParam
     */
	void populateTheManifestExistingTablesInLocalCache(ExtractParameters aParam)
	{
		// For each of the two manifest tables found in the manifest database's default schema,
		// records its column names in upper case; tables that are missing are simply not recorded.
		DatabaseResultSet rsTables = null;
		
		List DBColumns = null;
		
		List<Column> columnList = null;
		
		DatabaseConnectionImpl conn = getTargetDBConnection(aParam,aParam.getManifestDbName());
		String aCatalogName = null;

		if (conn == null) {
			oLog.error("Database instance is not initialized");
			throw new PRRuntimeException("Database instance is not initialized");
		}

		try {
			DatabaseDatabaseMetaData targetDBMetaData = conn.getMetaData(null);
			String[] manifestTableName = {"pr_extract_summary","pr_extract_details"};
		
		
			for (String table : manifestTableName) 
			{
				try
				{
					DatabaseInformationImpl dbInfo = null;
					String tempSchemaName = null;
					try{
						dbInfo = ((DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getManifestDbName()));
						tempSchemaName = dbInfo.getDefaultSchema();
					}

					catch(DatabaseException e){
						oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
						tempSchemaName = null;
					}

					final String schemaName = tempSchemaName;

					if(dbInfo == null) {
						oLog.error("Error, dbInfo returned as null");
					}
					else {
						SQLGenerator generator = com.lanritec.belvarex.data.internal.access.SQLSelector.getSQLGenerator(dbInfo);
						rsTables = generator.getTableNamesFromMeta(targetDBMetaData, aCatalogName, schemaName, ExtractCommonUtils.convertToDBCase(table,caseIdentifier), table.length());

						if (rsTables != null && rsTables.next()) 
						{
							columnList = generator.getColumnList(conn, table, schemaName, null, null, null);
							DBColumns = columnList.stream().map(column -> column.getName()).collect(Collectors.toList());
							if (DBColumns != null) 
							{
								DBColumns = ExtractCommonUtils.convertAllToUpperCase(DBColumns);
								mExistingManifestTablesMap.put(table, DBColumns);
							}
						}
					}
				} 
				finally 
				{
					closeDatabaseResultSet(rsTables);
				}
			}
		} 
		catch (SQLException sqlEx) 
		{
			oLog.error("SQL Exception: " ,sqlEx);
		}
	}

    
    boolean generateXSDForAll(ExtractParameters param){
        // Needs both the all-properties option and the dynamic setting, parsed with
        // Boolean.valueOf so only true enables it.
        return param.getAllProperties() && Boolean.valueOf(getExec().getSystemSettings().getDynamic("Pega-RULES", "BIX/generateXSDForAllProperties"));
    }


    /**
     * Writes one page as XML and sets checkSumWO for it. Returns false without writing when no
     * properties are listed, or when attribute-based security is on and an extracted property is
     * encrypted but encrypted extraction is not allowed.
     */
    boolean WritetoXML(ClipboardPage aPage, ExtractParameters aParam, Writer aFileWriter, ExtractTreeNode root) {
        String xmlform = null;
        boolean isEncryptedProp = false;

        checkSumWO = 0;

        // if asked to extract all properties , ignore list
        // if property list is empty, report an error

        if (!aParam.getAllProperties() && aParam.mProperties.isEmpty()) {
            addErrMsg(errPage, "No property is specified.Refer log file for details.", null);
            return false;
        }
        if(isABACEnabled){
            Iterator propNamesIterator = aParam.getExtractPropertyNames().iterator();
            ISecurityPolicyCache secPolCache = getExec().getSecurityCacheProvider().getRowLevelSecurityCache();
            IPRThread thread = gThread != null? gThread : gThreadCmdLine;

            while (propNamesIterator.hasNext()) {
                String propName = (String) propNamesIterator.next();
                // check if property is encrypted
                if (secPolCache.isPropertyEncrypted(thread.getPublicAPI(), aParam.getClassName(), propName)) {
                    isEncryptedProp = true;
                    break;
                }
            }
        }
        if(isEncryptedProp && !allowExtractionOfEncryptedProperty()){
            return false;
        }
        if (generateXSDForAll(aParam)){
            BIXXSDUtils.populateExtractTreeNode(aPage, root, "", root.getLookupMap());
        }

        // Initialize the instance count local map Variable for Manifest table pr_extract_Details
        
        mTargetTablesListManifestMap_WO = getmTargetTablesListManifestMap_wo();
        // Zeroes the per-page counts before this page is written.
        for (Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap_WO.entrySet()) {
            ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, entry.getKey());
        }

        // keep only the properties to be extracted on the page
        if (!aParam.getAllProperties() && !gUseOptimizedClipboardXML) {
            ((ClipboardPageAPI) aPage).retainAll(aParam.getExtractPropertyNames(), false);
        }

        String pageName = aPage.getString("pzInsKey");
        // The page is renamed from its cleaned key, or Page when that is empty, and the name
        // becomes the XML element name.
        String insName = new String(StringUtils.pageNameClean(pageName));

        // if the page name is empty, name the page Page
        if (insName.compareTo("") == 0) {
            insName = "Page";
        }

        ((ClipboardPageAPI) aPage).setName(insName, true);

        ExtractDetails extractDetails = populateExtractDetails();

        try {

            if (gUseOptimizedClipboardXML) {
                BIXXMLUtils.getXML(aPage, aParam.getAllProperties() ? null : aParam.getExtractPropertyNames(), aFileWriter, aParam.isIncludeManifest(), extractDetails, cmdLineArgs);
                checkSumWO = extractDetails.getCheckSumWO();
                aFileWriter.flush();
                return true;
            } else {
                xmlform = getXmlform(aPage, aParam, extractDetails);

                checkSumWO = extractDetails.getCheckSumWO();

                // An empty or ? result means the page could not be serialized, and the row counts
                // as failed.
                if (xmlform.compareTo("") == 0 || xmlform.compareTo("?") == 0) {
                    return false;
                }
                getExec().getOSFileUtils().writeFile(aFileWriter, xmlform);
                return true;
            }

        } catch (IOException IOEx) {

            oLog.warnForced("could not write object: ", IOEx);
            return false;
        }
    }


    private String getXmlform(ClipboardPage aPage, ExtractParameters aParam, ExtractDetails extractDetails) {
        return  isInstanceInJUnitMode() ?
                mockedObjectsProvider.getXmlform() :
                BIXXMLUtils.getXMLNoHeader(aPage, aParam.isIncludeManifest(), extractDetails, cmdLineArgs);
    }


    /**
     * Parsed with Boolean.valueOf, so a missing setting means off.
     */
    private Boolean isABACEnabled() {
        return Boolean.valueOf(getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "EnableAttributeBasedSecurity"));
    }


    ExtractTreeNode deserializeRootObject(ExtractParameters aParam) {
        ExtractTreeNode root = null;

        // get the extract history page for the latest extract run
        ClipboardPage page = getRecentExtractLogPage(aParam.getInsName(), true);
        if (page != null) {
            root = (ExtractTreeNode) page.getObject(".javaObject");
        } 

        if (oLog.isDebugEnabled()) {
            if (root == null) {
                oLog.debug("Constructing ExtractTreeNode from scratch");
            } else {
                oLog.debug("Re-using ExtractTreeNode retrieved from history record of previous extract run");
            }
        }

        return root;
    }


    // opens the FileWriters for the CSV files
    List OpenCSVFiles(ExtractParameters aParam) {
        // Opens one writer per extract node: the root node uses the CSV output name and other
        // nodes their own file name or fileName_node. The node's mTable is set to the file name,
        // which the manifest counts use as the table key.
        List ioStreamList = new ArrayList();

        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();

        // loop through the extract nodes
        while (nodeIter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) nodeIter.next();
            IOData aNode = (IOData) mapEntry.getValue();
            String filename = "";
            String filePath = "";

            try {
                if (aNode.mName.compareToIgnoreCase("@base") == 0) {
                    filename = replaceWildcards(aParam.getCSVOutputFileName(), aParam);
                    filePath = aParam.getDirectory() + File.separator + filename;

                    if(onCloud) {
                        String tempFilename = "%c_%r_%s";
                        tempFilename = replaceWildcards(tempFilename, aParam);
                        filePath = aParam.getDirectory() + File.separator + tempFilename;
                        filename = tempFilename;
                    }
                    getFileWriterForCSV(filename, aParam, ioStreamList, aNode);
                } else {
                    if (aNode.mFile.compareTo("") != 0) {
                        filename = replaceWildcards(aNode.mFile, aParam);
                    } else {
                        filename = replaceWildcards(StringUtils.concat(0, aParam.getFileName(), "_", aNode.mName), aParam);
                    }

                    if(onCloud) {
                        filename = replaceWildcards(filename + "_%r_%s", aParam);
                    }

                    filePath = aParam.getDirectory() + File.separator + filename;

                    if(onCloud) {
                        String tempFilename = "%c_%r_%s_";

                        // Example on the cloud: class C with node file C_Items gives
                        // %c_%r_%s_Items before wildcards are replaced.
                        if (aNode.mFile.contains(aParam.mClassName)) {
                            tempFilename += aNode.mFile.substring((aParam.mClassName.length()+1));
                        }
                        else{
                            tempFilename += aNode.mFile;
                        }
                        tempFilename = replaceWildcards(tempFilename, aParam);

                        filePath = aParam.getDirectory() + File.separator + tempFilename;
                        filename = tempFilename;
                    }
                    getFileWriterForCSV(filename, aParam, ioStreamList, aNode);
                }
                // The last node's name is left on the parameters, and every file is listed for
                // zipping.
                aParam.setFileName(filename);
                mListofFiles.add(aParam.mOutputDirectory+File.separator+filename+".csv");
            } catch (IOException IOEx) {
                // On failure the writers opened so far are closed before the class fails.
                ExtractCommonUtils.clearFileWriters(ioStreamList);
                mIsError = true;

                oLog.error("Error in creating the csv file :" + filePath, IOEx);
                throw new PRRuntimeException("Error in creating the csv file :" + IOEx.getMessage(), IOEx);
            }
            aNode.mTable = filename;
        }

        bFileInitialized = true;

        return ioStreamList;
    }




    void getFileWriterForCSV(String fileName, ExtractParameters aParam, List ioStreamList, IOData aNode) throws IOException {
        String filePath = aParam.getDirectory() + File.separator + fileName;
        if (!ExtractCommonUtils.isFilePathTooLongForWindowsOS(filePath)){
            // The high-speed download writes the file itself, so no writer is opened and none is
            // added to the list.
            if(isCSVHighSpeedDownload) {
                return;
            }
            Writer fileWriter = null;
            // A children run opens each file once and reuses the writer from mFileWriterMapForCSV
            // for later classes.
            if(!cmdLineArgs.isChildren()) {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParam.getDirectory(), fileName, "csv", "", null, false, false);
            }else if(cmdLineArgs.isChildren() && !bFileInitialized) {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParam.getDirectory(), fileName, "csv", "", null, false, false);
                mFileWriterMapForCSV.put(fileName,fileWriter);
            }
            if(cmdLineArgs.isChildren() && fileWriter == null) {
                fileWriter = (Writer) mFileWriterMapForCSV.get(fileName);
            }

            ioStreamList.add(fileWriter);
            aNode.mIOStream = fileWriter;
        }
        else {
            throw new java.io.IOException("The file name entered exceeds the maximum size allowed (255 characters):"+filePath);
        }

        return;
    }


    List OpenSQLFiles(ExtractParameters aParam)
    {
        List ioStreamList = new ArrayList();
        int indexOfName = -1;

        // A path containing / or \ is split into folder and name: /out/ddl/schema writes
        // schema.sql into /out/ddl, while a bare name goes into the output directory. Cloud runs
        // use the output directory after replacing wildcards.
        mDbSchemaFile = getmDbSchemaFile();

        if(onCloud) {
            mDbSchemaFile = replaceWildcards(mDbSchemaFile,aParam);
        }
        else {
            indexOfName = mDbSchemaFile.lastIndexOf("/");
            if(indexOfName == -1)
            {
                indexOfName = mDbSchemaFile.lastIndexOf("\\");
            }
        }

        Writer fileWriter = null;

        try
        {
            if(indexOfName == -1)
            {
                fileWriter = getExec().getOSFileUtils().writeFile(aParam.getDirectory(), mDbSchemaFile, "sql", "", null, false, false);
            }
            else
            {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(mDbSchemaFile.substring(0, indexOfName), mDbSchemaFile.substring(indexOfName + 1), "sql", "", null, false, false);
            }
            if(onCloud) {
                mListofDDLfilesOnCloud.add(aParam.mOutputDirectory+File.separator+mDbSchemaFile+".sql");
            }

        }
        catch (java.io.IOException IOEx)
        {
            oLog.error("Error: ", IOEx);
            if (isCmdLineFlow){
            	throw new CommandLineExtractException("Unable to write since File Path: " + mDbSchemaFile
    					+ " mentioned in the DDL Schema generation output directory is invalid");
            }
            oLog.error("Unable to write: " + mDbSchemaFile);
            throw new PRRuntimeException("File Path: " + mDbSchemaFile
					+ " mentioned in the DDL Schema generation output directory is invalid");
        }

        ioStreamList.add(fileWriter);

        return ioStreamList;
    }


    private String getmDbSchemaFile() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getmDbSchemaFile() : mDbSchemaFile;
    }


    List OpenManifestSQLFiles(ExtractParameters aParam)
    {
        // Without a manifest the list stays empty; otherwise the same folder-and-name split as
        // OpenSQLFiles applies, based on the manifest directory.
        List ioStreamList = new ArrayList();

        if(!aParam.isIncludeManifest()) {
            return ioStreamList;
        }

        int indexOfName = -1;

        mDbManifestSchemaFile = getmDbManifestSchemaFile();

        if(onCloud) {
            mDbManifestSchemaFile = replaceWildcards(mDbManifestSchemaFile,aParam);
        }
        else
        {
            indexOfName = mDbManifestSchemaFile.lastIndexOf("/");
            if(indexOfName == -1)
            {
                indexOfName = mDbManifestSchemaFile.lastIndexOf("\\");
            }
        }

        Writer fileWriter = null;

        try
        {
            if(indexOfName == -1)
            {
                fileWriter = getExec().getOSFileUtils().writeFile(aParam.getManifestDirectory(), mDbManifestSchemaFile, "sql", "", null, false, false);
            }
            else
            {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(mDbManifestSchemaFile.substring(0, indexOfName), mDbManifestSchemaFile.substring(indexOfName + 1), "sql", "", null, false, false);
            }
            if(onCloud) {
                mListofDDLfilesOnCloud.add(aParam.mManifestDirectory+File.separator+mDbManifestSchemaFile+".sql");
            }

        }
        catch (java.io.IOException IOEx)
        {
            oLog.error("Error: ", IOEx);
            if (isCmdLineFlow){
            	throw new CommandLineExtractException("Unable to write since File Path: " + mDbManifestSchemaFile
    					+ " mentioned in the Manifest Schema DDL output directory is invalid");
            }
            oLog.error("Unable to write: " + mDbManifestSchemaFile);
            throw new PRRuntimeException("File Path: " + mDbManifestSchemaFile
					+ " mentioned in the Manifest Schema DDL output directory is invalid");
        }

        ioStreamList.add(fileWriter);

        return ioStreamList;
    }


    private String getmDbManifestSchemaFile() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getmDbManifestSchemaFile() : mDbManifestSchemaFile;
    }


    /*
     * Generate CREATE TABLE statements for target table
     */
    private boolean WriteToSQL(ExtractParameters aParam, Writer aWriter)
    {
        // Writes each DDL statement followed by the generator's separator and a newline; false
        // stops the schema run with a failure message in the log.
        DatabaseInformationImpl dbInfo = null;
        try
        {
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName()); //dbInfo initiatlization for targetdb

        }
        catch (DatabaseException e)
        {
            oLog.error("Error while getting DBInfo: ", e);
            return false;
        }

         DatabaseConnectionImpl conn = getTargetDBConnection(aParam, aParam.getDatabaseName());


        // Duplicate column names would give an invalid table, so they are refused before any DDL
        // is built.
        if (hasDuplicateColumnNames(aParam)){
        	return false;
        }

        SQLGenerator generator = SQLSelector.getSQLGenerator(dbInfo);
        List<String> ddl = null;
        try{
            ddl = schemaGenerator.getDDLForTargetTables(aParam, conn, isMT, this);
        }catch(ExtractDDLGenerationException e){
        	oLog.error(e.getMessage(), e);
        	return false;
        }

        for(String stmt: ddl){
            try{
            	aWriter.write(stmt + generator.getQuerySeparator() + '\n');
                if(oLog.isDebugEnabled())
                        oLog.debug("Generated SQL: " + stmt);
            }catch(java.io.IOException IOEx){
                oLog.error("Error while writing the SQL: " + stmt, IOEx);
                return false;
            }
        }

        return true;

    }


    private boolean hasDuplicateColumnNames(ExtractParameters aParam) {
        // Compares output names, or property names when none is set, without case inside each
        // node: Name and NAME collide. The first collision is reported and answers true.
        Iterator headerNodeIter = aParam.getExtractNodes().entrySet().iterator();
            while (headerNodeIter.hasNext())
            {
                Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
                IOData curNode = (IOData) mapEntry.getValue();

                Iterator propertiesItr = curNode.mProperties.iterator();
                Set propNameSet = new HashSet();
                while (propertiesItr.hasNext())
                {
                    PropertyData propData = (PropertyData) propertiesItr.next();
                    String colStr = propData.mName;
                    if (!StringUtils.isBlank(propData.mOutputName))
                    {
                        colStr = propData.mOutputName;
                    }

                    if (!propNameSet.add(colStr.toLowerCase())) {
                    	addErrMsg(errPage, "More than one property is mapped to column " + colStr, null);
                    	oLog.error("More than one property is mapped to column " + colStr);
                    	mIsError = true;
                    	return true;
                    }
            }
         }
        return false;

    }


    void writeManifestSchema(ExtractParameters aParam, Writer aWriter){

        // DDL for the manifest tables; errors mark the run as failed but do not stop the extract.
        DatabaseInformationImpl dbInfo = null;
        try{
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getManifestDbName()); //dbInfo initiatlization for targetdb

        }catch (DatabaseException e){
            oLog.error("Error while getting DBInfo: ", e);
        }


        DatabaseConnectionImpl conn = getTargetDBConnection(aParam, aParam.getManifestDbName());


        SQLGenerator generator = SQLSelector.getSQLGenerator(dbInfo);

        BIXSchemaGenerator schemaGen = getSchemaGen();
        List<String> ddl = null;
        try{
            ddl = schemaGen.getDDLForManifestTables(aParam, conn, isMT);
        }catch(ExtractDDLGenerationException e){
            oLog.error(e.getMessage(), e);
            setMIsError();
            return;
        }

        for(String stmt: ddl){
            try{
                aWriter.write(stmt + generator.getQuerySeparator() + '\n');
            }catch(java.io.IOException IOEx){
                oLog.error("Error while writing the SQL: " + stmt, IOEx);
                setMIsError();
            }
        }
        return;
    }


    private BIXSchemaGenerator getSchemaGen() {
    	// Tests use the provider's generator; otherwise the one doExtract built, or a new one.
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getSchemaGen() : (schemaGenerator != null ? schemaGenerator : new BIXSchemaGenerator(mDbImpl));
    }


	List OpenDbStatements(ExtractParameters aParam) throws SQLException{
        // Two passes over the nodes: the first checks that each target table exists and records
        // which extract columns it has, returning null on a missing table; the second builds one
        // INSERT per node with only those columns. All nodes share the same target connection.
        List ioStreamList = new ArrayList();
        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        DatabaseConnection conn = getTargetDBConnection(aParam, aParam.getDatabaseName());
        DatabaseInformationImpl dbInfo = null;

        try
        {
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName());
        }
        catch (DatabaseException ex)
        {
            oLog.error("exception occurred while determining the database type : ", ex);
        }

        if (conn == null){
            throw new PRRuntimeException("Database instance is not initialized");
        }

        // turn off auto-commit on the target connection
        try
        {
            conn.setAutoCommit(false);
        } catch (SQLException e)
        {
            oLog.error("SQL Exception: ", e);
        }

        String tableName = null;
        // Iterate through the extract nodes
		while (nodeIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) nodeIter.next();
			IOData curNode = (IOData) mapEntry.getValue();

			// Adding connection to IOData object.
			curNode.mConnection = (DatabaseConnectionImpl)conn;
			String tempTableName="";
			String tempSchemaName = null;
			// Example: sch.orders is split into schema SCH and table ORDERS, the table name then
			// put into the database's identifier case; without a dot the default schema is used.
			tempTableName = getTableName(aParam,curNode).toUpperCase();

			if(tempTableName.contains(".")){
			    tempSchemaName = tempTableName.substring(0, tempTableName.indexOf("."));
			    tempTableName = tempTableName.substring(tempTableName.indexOf(".") + 1);
			}
			tempTableName=ExtractCommonUtils.convertToDBCase(tempTableName,caseIdentifier);
			if(tempSchemaName == null){
			    try{
			        tempSchemaName = dbInfo.getDefaultSchema();
			    }catch(Exception e){
			        oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
			        tempSchemaName = null;
			    }
			}

            tempSchemaName = getTableSchemaName(tempTableName,tempSchemaName,(DatabaseConnectionImpl) curNode.mConnection);
            mTableExists = doesTableExist();
            // Stops at the first missing table, so later nodes get no statement.
            if(!mTableExists)
            {
                if(!errBool){
                    addErrMsg(errPage, curNode.mTable + ": table doesn't exist in target Database: " + aParam.getDatabaseName(),null);
                }

             oLog.error(curNode.mTable + ": table doesn't exist in target Database: " + aParam.getDatabaseName());
             if (isCmdLineFlow){
                mIsError = true; // for the command line flow a missing table marks the extract as failed
             }

                return null;
            }

			curNode.bHasExtractTimeStamp = checkIfColumnExists(tempTableName,tempSchemaName,
					    (DatabaseConnectionImpl) curNode.mConnection, "pxExtractDateTime");

           curNode.bHasRunId = checkIfColumnExists(tempTableName,tempSchemaName,
			            (DatabaseConnectionImpl) curNode.mConnection, "pxExtractIdentifier");

			curNode.bHasOldRunId = checkIfColumnExists(tempTableName,tempSchemaName,
			            (DatabaseConnectionImpl) curNode.mConnection, "pxRunIdentifier");
		}

		nodeIter = aParam.getExtractNodes().entrySet().iterator();
		boolean useQuotedColumnNames = useQuotedColumnNames(aParam);
        // Iterate through the extract nodes
	    while (nodeIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) nodeIter.next();
			IOData curNode = (IOData) mapEntry.getValue();

	        // Adding connection to IOData object.
	        curNode.mConnection = conn;

			 tableName = getTableName(aParam,curNode);
			 // Unqualified table names get the target's default schema in the INSERT text.
			 if(!tableName.contains(".") ){
	            String tempSchemaName = getDefaultSchemaName(aParam,false);
	            if(tempSchemaName != null){
	               tableName = tempSchemaName + "." + tableName;
	            }
	         }

			String insertStmt = StringUtils.concat(0, "INSERT INTO ", tableName, " (");
			String insertStmtInserts = "VALUES (";
			// The node's property order is fixed here and addDbRow binds values in the same order.
			curNode.mProperties = reOrderedPropertyList(dbInfo, curNode);
			Iterator propIter = curNode.mProperties.iterator();

				while (propIter.hasNext())
				{
					PropertyData prop = (PropertyData) propIter.next();
					// Append column names
					if(prop.mOutputName.compareTo("")==0){
					    prop.mOutputName=prop.mName;
					}
					// Extract columns are left out when the table lacks them, so only existing
					// columns are named.
					if((prop.mOutputName.equals("pxExtractDateTime") && (!curNode.bHasExtractTimeStamp))||
					   (prop.mOutputName.equals("pxExtractIdentifier") && (!curNode.bHasRunId) && (!curNode.bHasOldRunId))){ // do not insert pxExtract columns if they don't exist
						continue;
                    }
					// A table with both the old and new identifier columns gets both, in that
					// order: pxExtractIdentifier, then pxRunIdentifier.
					if(prop.mOutputName.equals("pxExtractIdentifier") && curNode.bHasOldRunId  && curNode.bHasRunId ) // to handle the case when the table has both fields
					{ // insert both into DB
					    insertStmt = StringUtils.concat(0, insertStmt,ExtractCommonUtils.getColumnNameForDefaultCols(prop.mOutputName,useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
                        insertStmtInserts = StringUtils.concat(0, insertStmtInserts, "?, ");
					}

					if(prop.mOutputName.equals("pxExtractIdentifier") && curNode.bHasOldRunId)
					{ // insert into pxRunIdentifier
					    insertStmt = StringUtils.concat(0, insertStmt ,ExtractCommonUtils.getColumnNameForDefaultCols("pxRunIdentifier",useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
					}
					else
					{
					    insertStmt = StringUtils.concat(0, insertStmt ,ExtractCommonUtils.getColumnNameForDefaultCols(prop.mOutputName,useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
					}
					insertStmtInserts = StringUtils.concat(0, insertStmtInserts, "?, ");
				}

            	// Trims the trailing separators: INSERT INTO S.T (A, B, and VALUES (?, ?, become
            	// INSERT INTO S.T (A, B) VALUES (?, ?).
            	int lastidx = insertStmt.lastIndexOf(", ");
            	insertStmt = insertStmt.substring(0,lastidx);
				int lastinsertidx = insertStmtInserts.lastIndexOf(",");
				insertStmtInserts = insertStmtInserts.substring(0,lastinsertidx);
				insertStmt = StringUtils.concat(0, insertStmt, ") ",  insertStmtInserts, ")");
				oLog.debug("Insert sql statement is:\t" + insertStmt);
				DatabasePreparedStatement insertPrepStmt = null;
				try
				{
					insertPrepStmt = conn.prepareStatement(insertStmt,
							null, DatabasePreparedStatementImpl.sSQLInsert, null);
				}
				catch (SQLException e)
				{
					// A failed prepare leaves a null statement on the node.
					oLog.error("SQL Error while creating prepared statement " + e.getMessage());
				}
				curNode.mInsertStmt = insertPrepStmt;
				ioStreamList.add(insertPrepStmt);
			}
        return ioStreamList;
	}


    private boolean doesTableExist() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.ismTableExists() : mTableExists;
    }


	private void closeDbStatements(ExtractParameters aParam)
    {
	    // Closes every node's insert, resets auto-commit on each cached target connection, returns
	    // it, and empties the cache, so the next class prepares everything again.
	    Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        try{

        while (nodeIter.hasNext())
        {
           Map.Entry mapEntry = (Map.Entry) nodeIter.next();
           IOData curNode = (IOData) mapEntry.getValue();

           if(curNode.mInsertStmt != null)
               curNode.mInsertStmt.close();
  		}
  		for (Map.Entry<String,DatabaseConnectionImpl> entry: targetDBConnections.entrySet())
  		{
            DatabaseConnection curConn = (DatabaseConnection)entry.getValue();


            try{
                curConn.setAutoCommit(true);
            }catch(SQLException e){
                oLog.error("Could not set Auto commit for connection : " + curConn,e);
            }finally{
                 mConnMgr.returnConnection(curConn);
                 oLog.debug("Returned Connection For " + curConn);
            }

        }

        targetDBConnections.clear();

        }catch(SQLException se){
            oLog.error("Could not return target db statements",se);
        }
  }


	/*
	 * Cleans up the result set, the statements and the result set packager.
	 */
	void closeStatements(ResultSet resultSet,
			DatabasePreparedStatement selectPrepStmt, DatabasePreparedStatement updateStmt,
			ResultSetResultPackager resultSetResultPackager) {
		// Closes the result set, then the statements, then the packager; each failure is only
		// logged so the rest still close.
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing result set : ", e);
			}
		}
		resultSet = null;
		if (updateStmt != null)
		{
			try
			{
				updateStmt.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing statement : ", e);
			}
		}
		updateStmt = null;
		if (selectPrepStmt != null)
		{
			try
			{
				selectPrepStmt.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing statement : ", e);
			}
		}
		selectPrepStmt = null;
		if (resultSetResultPackager != null)
		{
			try
			{
				resultSetResultPackager.close();
			}
			catch (DatabaseException ex)
			{
				oLog.error("DB Error while closing result set packager : ", ex);
			}
		}
		resultSetResultPackager = null;
	}


    /**
     * Writes one page to every extract node (CSV files or target tables) and returns the last
     * node's result. For database output the first failing node stops the rest.
     */
    private boolean WritetoOutput(ClipboardPage aPage, ExtractParameters aParam)
    {

        // Keys are remembered for the batch failure log and cleared after each flush.
        pzInskeyList.add(aPage.getString("pzInsKey"));

        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        boolean writeSuccess = false;

        aParam.getExtractNodes().size();

        if(aParam.isIncludeManifest())
        {
            // Per-page counts are zeroed before each page outside batch mode, and for file output
            // even in batch mode.
            if(!bBatchMode || decrementCounts(aParam))
            {
                //initialize the instanceCounts in the WO map
                for (String tab : mTargetTablesListManifestMap_WO.keySet()) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, tab);
                }
            }
        }

        checkSumWO = 0.0;

        // Iterate through the extract nodes
        while (nodeIter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) nodeIter.next();
            IOData curNode = (IOData) mapEntry.getValue();

            if(aParam.isIncludeManifest()) {
                if (!mTargetTablesListManifestMap.containsKey(curNode.mTable)) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap, curNode.mTable);
                }
                if(!mTargetTablesListManifestMap_WO.containsKey(curNode.mTable)) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, curNode.mTable);
                }
            }

            Object fileWriter = (Object)curNode.mIOStream;
            ArrayList aLevelList = (ArrayList)curNode.mNodes;
            String aPath = "";
            // Every page gets the run's extract time and identifier before writing, so they reach
            // the output like ordinary properties.
            aPage.putString("pxExtractDateTime",lastExtractTimeGMT);
            aPage.putString("pxExtractIdentifier", mId);
            // Write out each node
            writeSuccess = writeRow(aPage,aParam, curNode, fileWriter, aLevelList, 0, aPath);

            // for output format 3 stop at the first failed row
            if(aParam.getOutputFormat() == 3)
            {
                if(!writeSuccess)
                    break;
            }
        }

        return writeSuccess;
    }


  String getTableName(ExtractParameters aParam, IOData aCurNode)
  {
    // Example: root table Orders with node Line Items and no own table gives Orders_Line_Items
    // after wildcards, hyphens and spaces becoming underscores. The result is saved back on the
    // node.
    String tableName = null;

    if (aCurNode.mName.compareToIgnoreCase("@base")==0)
    {
      //The node is the root node
      tableName =  replaceWildcards(aParam.getRootTableName(),aParam);
    }
    else if (aCurNode.mTable.compareTo("") == 0)
    {
      // There is no user-specified table name, build one out of root table name and node name
      tableName = StringUtils.concat(0, aParam.getRootTableName(),"_", aCurNode.mName);
      tableName =  replaceWildcards(tableName,aParam);
    }
    else
    {
      // Explicit table name specified, replace any wildcards in it
      tableName =  replaceWildcards(aCurNode.mTable,aParam);
    }

    // Replace special charcters like '-' with '_'
    tableName = tableName.replace("-","_");
   
    // Replace space character with '_' if any
    tableName = tableName.replace(" ","_");
    
    //Store the updated table name
    aCurNode.mTable = tableName;
    
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Table Name is: "  + tableName);
    }

    return tableName;
  }



  /**
   *Method to get Default schema name for the database.
  */
  private String getDefaultSchemaName(ExtractParameters aParam, boolean isManifestDB)
  {
    String tempSchemaName = null;
    try
    {
        String databaseName = null;
        if (isManifestDB) 
            databaseName = aParam.getManifestDbName();
        else
            databaseName = aParam.getDatabaseName();
        // Get the default schema name for the new Database.
        DatabaseInformationImpl dbInfo   = (DatabaseInformationImpl)mDbImpl.getDBInfo(databaseName);
        tempSchemaName                   = dbInfo.getDefaultSchema();
    }
    catch (DatabaseException e)
    {
        oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
    }
    return tempSchemaName;
  }



  /**
   * Walks the node's path level by level, the index being increased before use: list levels
   * recurse once per element with (n) appended, group levels once per subscript, and page levels
   * by name. An empty list or group writes nothing and succeeds; the first failed element stops
   * the walk. At the leaf the row goes to CSV or the target database.
   */
  private boolean writeRow(ClipboardPage aPage, ExtractParameters aParam, IOData aCurNode, Object aFileWriter, ArrayList aNodes, int aNodeIndex, String aPath)
  {
    NodeData curLevelNode;
    ClipboardProperty curPgList;
    boolean writeProps = true;
    int  listsize;

    aNodeIndex++;

    if (aNodes.size() > aNodeIndex)
    {
      //This property is not at leaf level, we need to iterate
      curLevelNode = (NodeData)aNodes.get(aNodeIndex);

      if (DatabaseUtilsCommonImpl.getInstance().isPageListType(curLevelNode.mType) || DatabaseUtilsCommonImpl.getInstance().isValueListType(curLevelNode.mType))
      {
        //Node is a PageList or ValueList
        aPath = StringUtils.concat(0, aPath,".",curLevelNode.mName);
        curPgList = aPage.getProperty(aPath);
        listsize = curPgList.size();

        if (listsize == 0)
        {
          //Empty List
          return true;
        }

        for(int i=1;i <= listsize;i++)
        {
          //Iterate for members of the list recursively
          String curIterString = Integer.toString(i);
          // Example: path .Items becomes .Items(1) for the first element and is cut back to .Items
          // after it, before (2) is appended.
          aPath = StringUtils.concat(0, aPath, "(",curIterString, ")");

          writeProps = writeRow( aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);

          if (writeProps == false)
          {
            break;
          }

          int aPathIdx = aPath.lastIndexOf("(");
          aPath = aPath.substring(0,aPathIdx);
        }
        return writeProps;
      }
      else if (DatabaseUtilsCommonImpl.getInstance().isPageGroupType(curLevelNode.mType) || DatabaseUtilsCommonImpl.getInstance().isValueGroupType(curLevelNode.mType))
      {
        //Node is a PageGroup or ValueGroup
        aPath = StringUtils.concat(0, aPath, ".", curLevelNode.mName);

        ClipboardProperty curPgGroup = aPage.getProperty(aPath);
        Iterator grpIter = curPgGroup.iterator();

        if(!grpIter.hasNext())
        {
          //Empty Group
          return true;
        }
        while(grpIter.hasNext() )
        {
          ClipboardProperty grpProp = (ClipboardProperty)grpIter.next();
          String curIterString = grpProp.getName();
          aPath = StringUtils.concat(0, aPath, "(",curIterString, ")");

          writeProps = writeRow(aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);
          if (writeProps == false)
          {
            
            break;
          }

          int aPathIdx = aPath.lastIndexOf("(");
          aPath = aPath.substring(0,aPathIdx);
        }
        return writeProps;
      }
      else if (aNodes.size() != aNodeIndex+1 && DatabaseUtilsCommonImpl.getInstance().isPageType(curLevelNode.mType))
      {
        //This is a PageNode that is not the last node
        aPath = StringUtils.concat(0, aPath,".",curLevelNode.mName);
        writeProps = writeRow(aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);
        return writeProps;
      }
    }

    // We are at leaf node, process this
    if (writeProps)
    {
      if (aParam.getOutputFormat() == 2)
      {
        //Format is CSV
        return addCSVData(aPage, aCurNode, aPath, (Writer)aFileWriter ,aParam.isIncludeManifest());
      }
      else
      {
        return addDbRow(aPage, aCurNode, aPath, aParam, targetDBConnections.get(aParam.getDatabaseName()));
      }
    }
    else
    {
      return false;
    }
  }



  void writeCSVHeader(IOData aNode)
  {
    //Write the CSV Header for the NOde reached recursively
    String header = "";

    Writer csvFileWriter = aNode.mIOStream;

    Iterator propIter = aNode.mProperties.iterator();

    while(propIter.hasNext())
    {
      PropertyData prop =(PropertyData)propIter.next();

      if (prop.mOutputName.compareTo("") == 0)
      {
        prop.mOutputName = prop.mName;
      }

      header = StringUtils.concat(0, header, prop.mOutputName, cmdLineArgs.getDelimiter());

    }

    int lastindex = header.lastIndexOf(cmdLineArgs.getDelimiter());
    header = (lastindex!=-1)?header.substring(0,lastindex):header;

    header = StringUtils.concat(0, header,"\n");

    try
    {
      getExec().getOSFileUtils().writeFile(csvFileWriter, header);
    }
    catch(IOException e)
    {
      //Only log the error
      oLog.error("Could not write csv header : ",e);
    }
  }




  /**
   * Builds one delimited line from the node's properties, quoting and escaping each value. The
   * line is written only when some value, other than a root pzInsKey, is not empty; false is
   * returned only when an encrypted property may not be extracted.
   */
  boolean addCSVData(ClipboardPage aPage, IOData aNode, String aPath, Writer aFileWriter, boolean includeManifest)
  {
    //Generate the row for the node reached recursively
    Iterator propIter = aNode.mProperties.iterator();
    int nodeLevel;
    String data = "";
    Boolean writeRow = false;

    while(propIter.hasNext())
    {
      PropertyData prop = (PropertyData)propIter.next();
      ClipboardProperty cp = null;
      String itemName = prop.mName;
      nodeLevel = prop.mNodeLevel;
      boolean isBooleanProp = false;
      boolean isDateTimeProp = false;
      boolean isEncryptedProp = false;

      // Properties below the root read their values relative to the current path, and generated
      // columns take their data from the path itself.
      if (nodeLevel !=0)
      {
        //Property is not a root node property
        if(prop.mGenerated)
        {
          //Generated column
          data = ExtractCommonUtils.getGenPropertyData(data,aPath,nodeLevel,false, cmdLineArgs.getDelimiter());
        }
        else
        {
          //Database column
          if(prop.mIsPageProp)
          {
            //Property is page property
            itemName = StringUtils.concat(0, aPath,".",prop.mNodeName,itemName);
          }
          else
          {
            if (aPath.compareTo("") != 0)
            {
              itemName = StringUtils.concat(0, aPath,".",itemName);
              //Value lists and groups are read from the path itself
              if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType))
              {
                itemName = aPath;
              }
            }
          }

          String colData = "";
          // Tenant columns are filled from the row's tenant name instead of the page, and stay
          // empty when the table has no tenant id.
          if (!itemName.contains(zTenantName))
          {
            cp = aPage.getProperty(itemName);
            isBooleanProp = (cp.getType() == 'S');
            isDateTimeProp = (cp.getType() == 'M');
            isEncryptedProp = ExtractCommonUtils.isPropertyEncrypted(cp);
            if(isEncryptedProp && !allowExtractionOfEncryptedProperty())
            {
              // At this point, there is no need to check for all parent nodes of the property for annotation as it happens in application extract.
              return false;
            }

            // In clear-text mode values of the encrypted type are also sent for decryption.
            if (isClearTextWhileExtraction)
              isEncryptedProp = (cp.getType() == 'H') || isEncryptedProp;
            String value = "";
            if(!StringUtils.isBlank(cp.getStringValue()))
              value = ExtractFormattingUtils.preProcessValue(cp.getStringValue(), isBooleanProp, isDateTimeProp, isEncryptedProp, getCmdLineArgs());
            colData = DatabaseUtilsCommonImpl.quoteAndEscape(value);
          }

          else if (hasTenantId)
          {
            colData = DatabaseUtilsCommonImpl.quoteAndEscape(mObjTenantName);
          }

          if (colData.compareTo("") != 0)
            writeRow = true;

          // The pair ,= gets a space inserted, becoming , = in the written value.
          if (colData.contains(",="))
            colData = colData.replace(",=", ", =");

          data = StringUtils.concat(0, data, colData, cmdLineArgs.getDelimiter());
        }
      }
      else
      {
        //Root node property
        String colData = "";
        if (!itemName.contains(zTenantName))
        {
          cp = aPage.getProperty(itemName);
          isBooleanProp = (cp.getType() == 'S');
          isDateTimeProp = prop.mType.equalsIgnoreCase("DateTime");
          isEncryptedProp = ExtractCommonUtils.isPropertyEncrypted(cp);
          if(isEncryptedProp && !allowExtractionOfEncryptedProperty())
          {
            return false;
          }

          if (isClearTextWhileExtraction)
            isEncryptedProp = (cp.getType() == 'H') || isEncryptedProp;
          String value = "";
          if(!StringUtils.isBlank(cp.getStringValue()))
            value = ExtractFormattingUtils.preProcessValue(cp.getStringValue(), isBooleanProp, isDateTimeProp, isEncryptedProp, getCmdLineArgs());
          colData = DatabaseUtilsCommonImpl.quoteAndEscape(value);
        }
        else if (hasTenantId)
        {
          colData = DatabaseUtilsCommonImpl.quoteAndEscape(mObjTenantName);
        }

        // We should only write the row if only after we write data other than the pzInskey column.
        if ((itemName.compareToIgnoreCase("pzInsKey") != 0) &&
            (colData.compareTo("") != 0))
            writeRow=true;

        if (colData.contains(",="))
          colData = colData.replace(",=", ", =");

        data = StringUtils.concat(0, data, colData, cmdLineArgs.getDelimiter());
      }
     
      // Adds the check-total value of this row to checkSumWO; a value that is not a number makes
      // Double.parseDouble throw.
      if (includeManifest)
      {
        String itemNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(itemName);
        if ((!StringUtils.isBlank(checkSumProp)) && (checkSumProp.equalsIgnoreCase(itemNameWithoutIndex)))
        {
          String checkSumVal = aPage.getString(itemName);

          if (!StringUtils.isBlank(checkSumVal))
          {
            checkSumWO+=Double.parseDouble(checkSumVal);
          }
        }
      }
    }

    // Removes the trailing delimiter: A,B, becomes A,B followed by a newline.
    int lastidx = data.lastIndexOf(cmdLineArgs.getDelimiter());
    data  = (lastidx!=-1)?data.substring(0,lastidx):data;
    data = StringUtils.concat(0, data,"\n");

    //Write csv data to file
    writeFileIfRequired(aNode, aFileWriter, includeManifest, data, writeRow);

    return true;
  }


  /**
   *Method to write data into the file.
  */
  void writeFileIfRequired(IOData aNode, Writer aFileWriter, boolean includeManifest, String data, Boolean writeRow)
  {
    // Counts are raised in both maps only after the row was written, so rows left unwritten are
    // not counted.
    if(writeRow)
    {
      try
      {
        getExec().getOSFileUtils().writeFile(aFileWriter, data);
        if (includeManifest)
        {
          mTargetTablesListManifestMap_WO = getmTargetTablesListManifestMap_wo();
          mTargetTablesListManifestMap = getmTargetTablesListManifestMap();
          ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
          ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
        }
      }
      catch (IOException e) 
      {
        oLog.error("Error while adding csv data: ", e);
        if (!errBool) {
          addErrMsg(errPage, "Error while adding csv data", e);
        }
        setMIsError();
      }
    }
  }


  /**
   *Method to get value of this.mTargetTablesListManifestMap.
  */
  Map<String,List<Integer>> getmTargetTablesListManifestMap()
  {
    // In test mode, access data from MockedObjectsProvider interface.
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getmTargetTablesListManifestMap() : mTargetTablesListManifestMap;
  }


  /**
   *Method to get value of this.mTargetTablesListManifestMap_WO
  */
  Map<String,List<Integer>> getmTargetTablesListManifestMap_wo()
  {
    // In test mode, access data from MockedObjectsProvider interface.
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getmTargetTablesListManifestMap_WO() : mTargetTablesListManifestMap_WO;
  }


  /**
   * Builds column, value and type lists in the same property order the INSERT was prepared with,
   * binds them, then executes at once or adds to the batch. Returns false on binding errors,
   * failed inserts or encrypted values that cannot be written.
   */
  boolean addDbRow(ClipboardPage aPage, IOData aNode, String aPath, ExtractParameters aParam, DatabaseConnection aConn)
  {
    List columnList;
    List  valueList;
    List  typeList;

    //Generate the row for the node reached recursively
    Iterator propIter = aNode.mProperties.iterator();
    int nodeLevel;
    columnList = new ArrayList();
    valueList = new ArrayList();
    typeList  = new ArrayList();
    DatabaseInformationImpl DBInfo = null;
    
    try
    {
      DBInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName());
    }
    catch(DatabaseException e)
    {
      oLog.error("Error while getting DBInfo: ", e);
    }

    while(propIter.hasNext())
    {
      PropertyData prop =(PropertyData)propIter.next();
      ClipboardProperty cp = null;
      String itemName = prop.mName;
      nodeLevel = prop.mNodeLevel;

      if (nodeLevel != 0)
      {   //Property is not a root node property
        // Generated columns take their value from the path, such as list positions.
        if( prop.mGenerated)   //Generated column
        {
          // Generated column
          columnList.add(prop.mOutputName);
          typeList.add(prop.mType);

          valueList.add(ExtractCommonUtils.getGenPropertyData(null,aPath,nodeLevel,true, null));
        }
        else   //Database column
        {
          String propertyType = "Text";
          if(prop.mIsPageProp)
          {
            // Property is page property
            itemName = StringUtils.concat(0, aPath,".",prop.mNodeName,itemName);
          }
          else
          {
            if (aPath.compareTo("") != 0)
            {
              itemName = StringUtils.concat(0, aPath,".",itemName);
            }
          }

          //Value lists and groups are read from the path itself
          if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType))
          {
            itemName = aPath;
            propertyType = "Text";
          }
          else
            propertyType = prop.mType;

          columnList.add(prop.mOutputName);
          String strValue = "";
          boolean isEncrypted = false;
          if (!itemName.contains(zTenantName))
          {
            strValue = aPage.getString(itemName);
            cp = aPage.getProperty(itemName);
            isEncrypted = ExtractCommonUtils.isPropertyEncrypted(cp);
            if(isEncrypted && !allowExtractionOfEncryptedProperty())
            {
              // At this point, there is no need to check for all parent nodes of the property for annotation as it happens in application extract.
              return false;
            }
          }

          if (isClearTextWhileExtraction && !StringUtils.isBlank(strValue) && (isEncrypted || propertyType.equalsIgnoreCase("TextEncrypted") || DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType)))
          {
            strValue = ExtractFormattingUtils.decrypt(strValue);
          }
          // An encrypted value bound for a numeric, date or boolean column cannot be converted;
          // the flag set here makes extractData stop the loop.
          if (!isClearTextWhileExtraction && isEncrypted && (propertyType.equalsIgnoreCase("Integer") || propertyType.equalsIgnoreCase("Decimal") || propertyType.equalsIgnoreCase("DateTime") || propertyType.equalsIgnoreCase("TrueFalse")))
          {
            //Property is mapped to a non-text column but have encrypted value.
            //Flag the mismatch on the error page.
            errPage.putString("propertyMappingMismatch","true");
            
            return false;
          }

          if (propertyType.equalsIgnoreCase("Text") || propertyType.equalsIgnoreCase("Identifier") || propertyType.equalsIgnoreCase("TextEncrypted")|| propertyType.equalsIgnoreCase("Password"))
          {
            int colLength =  prop.mColumnLength;

            // Length -1 means not looked up yet; getColumnLength stores the found length on the
            // property, so the lookup runs once per property.
            if (colLength == -1)
            {
              //Column length is not known yet, look it up
              colLength = getColumnLength(aNode,prop);
            }

            //Can the property value get truncated
            if ((prop.mColumnType != Types.CLOB) && (strValue.length() > colLength))
            {
              strValue = strValue.substring(0, colLength-1);
              strValue = strValue.concat("+");
            }
          }
          else if (propertyType.equalsIgnoreCase("TrueFalse"))
          {
            //Convert value to 1 or 0 if BOOLEAN not supported

            if (DBInfo.getDatabaseType() == 6)
            {
              if (strValue.equals("true") )
              {
                propertyType = "Integer";
                strValue = "1";
              }
              else if (strValue.equals("false"))
              {
                propertyType = "Integer";
                strValue = "0";
              }
            }
          }
          typeList.add(propertyType);
          if(prop.mOutputName.contains(zTenantName) && hasTenantId)
          {
            valueList.add(mObjTenantName);
          }
          else
          {
            valueList.add(strValue);
          }
        }
      }
      else  // root node property
      {
        //Skip the extract identifier and extract time columns when the table does not have them
        if ((!prop.mOutputName.equals("pxExtractIdentifier") || aNode.bHasRunId || aNode.bHasOldRunId) &&
                (!prop.mOutputName.equals("pxExtractDateTime") || aNode.bHasExtractTimeStamp))
        {
          // A table with the old run column gets mRunId there; when it also has the new column,
          // the page's identifier goes into that one first.
          if (prop.mOutputName.equals("pxExtractIdentifier") && aNode.bHasOldRunId)
          {
            if (aNode.bHasRunId)
            {
              //Table has both columns, also insert the extract identifier itself
              columnList.add(prop.mOutputName);
              typeList.add(prop.mType);
              valueList.add(aPage.getString(itemName));
            }

            // Insert the run id into the RunIdentifier column
            columnList.add("pxRunIdentifier");
          }
          else
          {
            columnList.add(prop.mOutputName);
          }
          
          typeList.add(prop.mType);

          if ((prop.mOutputName.equals("pxExtractIdentifier") && aNode.bHasOldRunId))
          {
            valueList.add(mRunId);
          }
          else
          {
            valueList.add(aPage.getString(itemName));
          }
        }
      }
      
      // Same check-total sum as addCSVData, taken per node row.
      if (aParam.isIncludeManifest())
      {
        String itemNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(itemName);
        if ((!StringUtils.isBlank(checkSumProp)) && (checkSumProp.equalsIgnoreCase(itemNameWithoutIndex)))
        {
          String checkSumVal = aPage.getString(itemName);

          if (!StringUtils.isBlank(checkSumVal))
          {
            checkSumWO+=Double.parseDouble(checkSumVal);
          }
        }
      }
    }

    // Add the row  to be inserted to the batch
    DatabasePreparedStatement insert = aNode.mInsertStmt;

    try
    {
      //Prepare insert statement
      this.fillInStatementFromValList(columnList,valueList,typeList,insert);
    }
    catch(BadTableMappingException btx)
    {
      oLog.error("Bad Table Mapping Exception when writing Row",btx);
      oLog.error("pzInsKey of the failing record due to Bad Table Mapping is: "+aPage.getString(".pzInsKey"));
      return false;
    }
    catch(InvalidValueException ive)
    {
      oLog.error("Invalid Value Exception when writing Row",ive);
      oLog.error("pzInsKey of the failing record due to data type mismatch is: "+aPage.getString(".pzInsKey"));
      return false;
    }
    catch(SQLException e)
    {
      oLog.error("SQL Error occured when creating Insert Statement",e);
      return false;
    }
    // Outside batch mode counts are raised before the insert runs, and the caller's rollback path
    // undoes them if the insert fails.
    if (!bBatchMode)
    {
      if (aParam.isIncludeManifest())
      {
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
      }

      return insertRow(aPage, insert);
    }

    try
    {
      if (aParam.isIncludeManifest())
      {
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
      }
      //This is batch mode insert - add array to batch and return

      insert.addBatch();

      return true;
    }
    catch(SQLException ex)
    {
      addErrMsg(errPage,"Error on adding insert stmt to batch",ex);
      oLog.error("Error on adding insert stmt to batch",ex);

    }

    return false;
  }


  void fillInStatementFromValList(List columnList,List valueList,List typeList, DatabasePreparedStatement insert) throws SQLException, BadTableMappingException
  {
    // Passes the lists through in the order the shared helper expects, values first.
    DatabaseUtilsCommonImpl.getInstance().fillInStatementFromValList(valueList,columnList,typeList,insert);
  }


  private PRExecProvider getExec() {
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRExecProvider() : PREngineProvider.getExec();
  }


  private PRMonProvider getMon() {
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRMonProvider() : PREngineProvider.getMon();
  }


	/**
	 * Executes the pending batch of every node and commits once on the last node's connection,
	 * which all nodes share because OpenDbStatements gave them the same one. On failure it rolls
	 * back, counts the whole batch as errors and logs the keys, returning -1 when the run may go
	 * on and -99 on the command line without ignore-error. The key list and batch count are reset
	 * either way.
	 */
	int insertRowsBatchMode(ExtractParameters aParam) {

		PALDuration timer = isInstanceInJUnitMode() ? null : startPAL();
		DatabaseConnection connection = null;
		try {
			Iterator oIterator = null;
			IOData curNode = null;
			Map.Entry oMapEntry = null;
			try {
				oIterator = aParam.getExtractNodes().entrySet().iterator();

				aParam.getExtractNodes().size();
				while (oIterator.hasNext()) {
					oMapEntry = (Map.Entry) oIterator.next();
					curNode = (IOData) oMapEntry.getValue();
					connection = curNode.mConnection;
					if (((DatabasePreparedStatementImpl) curNode.mInsertStmt).getBatchCount() > 0) {
						curNode.mInsertStmt.executeBatch();
						curNode.mInsertStmt.clearBatch();
					}
				}
				connection.commit();

				if (aParam.isIncludeManifest())
					checkTotal = checkTotal + batchCheckSum;
				commitCount += mBatchCount;

			} catch (SQLException sqlEx) {
				oLog.error("Severe SQL Exception: " + sqlEx.getMessage(), sqlEx);
				try {
					connection.rollback();
					if (aParam.isIncludeManifest())
						decrementInstanceCounts();

				} catch (SQLException e) {
					oLog.error("Error on rolling back after failure in Batch Execution ", e);
				}

				errorCount += mBatchCount;
				oLog.error("Batch Failure occured on table: " + curNode.mTable);
				oLog.error("Skipping " + pzInskeyList.size() + " Instances due to errors in the following Instances: ");
				oLog.error("List of pzInskeys of skipped/failed records in this batch Execution: ");
				for (int i = 0; i < pzInskeyList.size(); i++) {
					oLog.error("Batch Failed: pzInskey of the record that was not inserted : " + pzInskeyList.toArray()[i]);
				}
				if (cmdLineArgs.isIgnoreError() || (!isCmdLineFlow)) {
					// Batches are cleared so the failed rows are not sent again with the next
					// batch.
					oIterator = aParam.getExtractNodes().entrySet().iterator();
					while (oIterator.hasNext()) {
						try {
							oMapEntry = (Map.Entry) oIterator.next();
							curNode = (IOData) oMapEntry.getValue();
							curNode.mInsertStmt.clearBatch();
						} catch (SQLException e) {
							oLog.error(
									"Error on clearing the batch of table: " + curNode.mTable + "after failure in Batch Execution ", e);
						}
					}
					return -1;
				} else {
					return -99;
				}

			} finally {
				pzInskeyList.clear();
				mBatchCount = 0;
			}

		} finally {
			if (timer != null)
				timer.stopTiming();
		}
		return 0;
	}


	boolean insertRow(ClipboardPage aPage, DatabasePreparedStatement insert) {
		// Runs the prepared insert and answers false instead of throwing, logging the key of the
		// row.
		PALDuration timer = isInstanceInJUnitMode() ? null : startPAL();
		try {

			insert.executeUpdate();

		} catch (SQLException e) {
			oLog.error("SQL Exception: Execution of insert returned 0 rows inserted. PzInsKey of the errored row: " + aPage.getString("pzInsKey"), e);
			return false;
		} catch (Exception e) {
			oLog.error("General Exception: Execution of insert returned 0 rows inserted. PzInsKey of the errored row: " + aPage.getString("pzInsKey"), e);
			return false;
		} finally {
			if (timer != null)
				timer.stopTiming();
		}

		return true;
	}


	/**
	 * Starts from the property precision, or 32 when it is blank or not positive, then takes the
	 * length of the first matching target column and stores that length and type on the property.
	 */
	int getColumnLength(IOData aNode, PropertyData aProp) {

		int colLength;
		if (StringUtils.isBlank(aProp.mPrecision)) {
			colLength = 32;
		} else {
			colLength = Integer.parseInt(aProp.mPrecision);
			if (colLength <= 0) {
				colLength = 32;
			}
		}
		try {
			String tempSchemaName = "";
			String tempTableName = aNode.mTable.toUpperCase();

			try {
				// A qualified table name supplies its own schema; otherwise the database's default
				// schema is used, or null when it cannot be found.
				DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(aNode.mConnection.getDBName());
				if (tempTableName.contains(".")) {
					oLog.debug("tempTableName is qualified: " + tempTableName);
					tempSchemaName = tempTableName.substring(0, tempTableName.indexOf("."));
					tempTableName = tempTableName.substring(tempTableName.indexOf(".") + 1);
				}

				if (tempSchemaName.equals("")) {
					try {
						tempSchemaName = dbInfo.getDefaultSchema();
						oLog.debug("tempSchemaName returned by DBInfo defaultSchema: " + tempSchemaName);
					} catch (Exception e) {
						oLog.error("Unable to determine schema name for class " + aNode.mTable, e);
						tempSchemaName = null;
					}
				}
			} catch (DatabaseException e) {
				oLog.error("Unable to determine schema name ", e);
				tempSchemaName = null;
			}

			tempTableName = ExtractCommonUtils.convertToDBCase(tempTableName, caseIdentifier);

			tempSchemaName = getTableSchemaName(tempTableName, tempSchemaName, (DatabaseConnectionImpl) aNode.mConnection);

			PALDuration timer = startPAL();
			try {
				SQLGenerator generator = SQLSelector.getSQLGenerator(((DatabaseConnectionImpl) aNode.mConnection).getDbInfo());
				List<Column> listOfColumns = generator.getColumnList((DatabaseConnectionImpl) aNode.mConnection, tempTableName, tempSchemaName,
						null, aNode.mConnection.getDBName(), ExtractCommonUtils.convertToDBCase(aProp.mOutputName, caseIdentifier));

				Iterator iterator = listOfColumns.iterator();

				// only the first matching column is used
				while (iterator.hasNext()) {
					Column aColumn = (Column) iterator.next();
					colLength = aColumn.getLength();
					aProp.mColumnType = aColumn.getType();
					aProp.mColumnLength = colLength;
					break;
				}
			} catch (DatabaseException e) {
				oLog.error("Error getting column length, could not get DB Info. Please check your database configuration.", e);
			} finally {
				if (timer != null)
					timer.stopTiming();
			}

		} catch (SQLException e) {
			oLog.error("Error getting column length", e);
		}
		return colLength;
	}


	void closeDatabaseResultSet(DatabaseResultSet databaseResultSet) {
		try {
			if (databaseResultSet != null) {
				databaseResultSet.close();

			}
		} catch (SQLException ex) {
			oLog.error("SQL Error while closing result set : ", ex);
		} catch (Exception ex) {
			oLog.error("Error while closing result set : ", ex);
		}
	}


	public int getRowsUpdated() {
		// Totals are read under metricsLock since workers add to them.
		synchronized (metricsLock) {
			return mRowsUpdated;
		}
	}


	public int getRowsSkipped() {
		synchronized (metricsLock) {
			return mRowsSkipped;
		}
	}


	public int getRowsErrored() {
		synchronized (metricsLock) {
			return mRowsErrored;
		}
	}


	public double getTotalCPUTime() {
		synchronized (metricsLock) {
			return mCPUTime;
		}
	}


	private String getDateTime(boolean aShowTime) {
		DateFormat dateFormat = null;
		if (aShowTime) {
			// The date-time form ends with a space, for example yyMMddHHmmssSSS followed by a
			// blank; the date form is yyMMdd.
			dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS ");
		} else {
			dateFormat = new SimpleDateFormat("yyMMdd");
		}
		Date date = new Date();
		return dateFormat.format(date);
	}


	String replaceWildcards(String aString, ExtractParameters aParam) {
		// Builds fresh extract details first, so wildcards see the current identifier and sequence
		// number.
		ExtractDetails extractDetails = populateExtractDetails();
		boolean retainOrginalNameCSV = extractSettings.retainOriginalNameCSV();
		aString = ExtractCommonUtils.replaceWildcards(aString, aParam, extractDetails, retainOrginalNameCSV);
		return aString;
	}


	void setMTParameters() {
		// In multi-tenant runs the name comes from -T, or from the tenant hash when -T was not
		// given.
		if (isMT) {
			mTenantName = cmdLineArgs.getTenantName();
			if (StringUtils.isBlank(mTenantName)) {
				ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(mTenantId);
				mTenantName = tenantInfo.getTenantName();
			}
		}
	}


	/**
	 * Opens each named rule through the engine database and maps its key to ExtractParameters. A
	 * missing rule throws on the command line and in activity mode, and is only logged otherwise;
	 * other errors are logged and mark the run.
	 */
	public Map setEngineParameters(List aInstanceList) {
		Map instanceToClassMap = new HashMap();
		ClipboardPage page = null;

		if (cmdLineArgs.getUserName() != null) {
			initializeDatabase(true);
		}
		if (gThread != null) {
			initializeDatabase(false);
		}

		try {

			Iterator iter = aInstanceList.iterator();
			setMTParameters();

			while (iter.hasNext()) {
				String insName = (String) iter.next();
				page = mDbImpl.open("Rule-Admin-Extract", insName.toUpperCase(), false);

				if (page == null) {
					if (isCmdLineFlow) {
						throw new CommandLineExtractException(
								"The Extract rule " + insName + " does not exist. Please check the classname and the extract rule name");
					}
					if (isCmdLineFromActivity) {
						oLog.error(
								"The Extract rule " + insName + " does not exist. Please check the classname and the extract rule name");
						throw new PRRuntimeException(
								"The Extract rule " + insName + " does not exist. Please check the classname and the extract rule name.");
					}

					oLog.error("The Extract rule " + insName + " does not exist. Please check the classname and the extract rule name");
				} else {
					// A stored name that differs from the upper-cased request takes its class from
					// the part before !.
					if (!page.getProperty("pxInsName").getStringValue().equals(insName.toUpperCase()))
						page.putString("pyClassName", insName.substring(0, insName.indexOf("!")));

					mExtractName = page.getString("pyPurpose");
					// The rule key becomes the run identifier when none is set or when the
					// identifier equals the rule's purpose.
					if (mId == null || mId.equals(mExtractName)) {
						mId = page.getString("pzInsKey");
						mStoreId = page.getString("pzInsKey");
					}
					populateInstanceToClassMap(instanceToClassMap, page);
				}
			}
		} catch (CommandLineExtractException ex) {
			throw ex;
		} catch (Exception e) {
			oLog.error("Unable to get the list of Extract rules: " + e.getMessage(), e);
			if (!errBool)
				addErrMsg(errPage, "Unable to get the list of Extract rules", null);

			setMIsError();
		}

		return instanceToClassMap;
	}


	/**
	 * Reads the rules with one query over their stored streams. Two names give where pxObjClass =
	 * 'Rule-Admin-Extract' AND (pxInsName = ? OR pxInsName = ? ); multi-tenant runs add AND
	 * (pzTenantId = ? OR pzTenantId = ?) with shared and mTenantId bound after the names.
	 */
	public Map setParameters(List aInstanceList) {

		Map instanceToClassMap = new HashMap();
		DatabasePreparedStatement extractStatement = null;
		DatabaseResultSetAPI rs = null;
		byte[] data = null;
		ClipboardPage page = null;
		DatabaseConnection conn = null;
		IPAL pal = null;
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
		PALDuration timer = null;

		if (gThread != null) {
			pal = (IPAL) gThread.getPAL();
		}

		try {

			Iterator iter = aInstanceList.iterator();

			initializeDatabase(false);

			DatabaseTable aTable = mClassMap.getTableName("Rule-Admin-Extract", mDbImpl);

			if (aTable == null)
				oLog.infoForced("Database table structure  is null");
			String databaseName = aTable.getDBName();

			conn = mConnMgr.getConnection(databaseName, null, true);

			if (conn == null) {
				throw new PRRuntimeException("Database instance is not initialized");
			}

			String selectStatement = "select pzPVStream from " + aTable.getFullyQualifiedTableName();

			String whereClause = " where pxObjClass = 'Rule-Admin-Extract' AND (";
			int whereSize = aInstanceList.size();

			for (int i = 1; i <= whereSize; i++) {
				whereClause += "pxInsName = ? ";

				// connect where clause placeholder params with OR
				if (i != whereSize) {
					whereClause += " OR ";
				}

			}

			if (isMT) {
				// close the OR group so the tenant filter applies to every instance name
				whereClause += ") AND (pzTenantId = ? OR pzTenantId = ? ";
			}
			String stmt = selectStatement + whereClause + " ) ";

			mData = new HashMap<>(aInstanceList.size());

			extractStatement = conn.prepareStatement(stmt, "Rule-Admin-Extract", "Select", aTable.getFullyQualifiedTableName());

			for (int i = 1; i <= whereSize; i++) {
				String paramval = (String) iter.next();
				// Names are trimmed and upper-cased to match the stored names.
				extractStatement.setString(i, paramval.trim().toUpperCase());
			}

			if (isMT) {

				extractStatement.setString(whereSize + 1, "shared");
				extractStatement.setString(whereSize + 2, mTenantId);
			}

			if (pal != null) {
				// count the query and time it as other I/O
				((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
				timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
				timer.startRecursiveTiming();
			}

			try {
				rs = extractStatement.executeQuery();
			} finally {
				if (timer != null)
					timer.stopTiming();
			}

			if (rs == null)
				throw new PRRuntimeException("Could not obtain extract rules");

			// Each stream is adopted into a page, cached in mData by name, and mapped to its
			// parameters.
			int resultType = rs.getMetaData().getColumnType(1);
			int ruleCount = 0;
			while (rs.next()) {

				PALDuration decryptTimer = null;
				try {
					if (pal != null) {
						// reading the stream is counted and timed as decryption
						decryptTimer = (PALDuration) pal.getStatVal(psf.getDecryptTime());
						((PALCount) pal.getStatVal(psf.getDecryptCount())).increment();

						decryptTimer.startRecursiveTiming();
					}
					data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs.getResultSet(), 1, resultType);
				} finally {
					if (decryptTimer != null) {
						decryptTimer.stopTiming();
					}
				}

				ruleCount++;
				page = ClipboardPageFactoryImpl.acquireAndAdopt(data, false, true);
				if (page != null) {
					populateInstanceToClassMap(instanceToClassMap, page);
					mData.put(page.getString("pxInsName"), data);
					mExtractName = page.getString("pyPurpose");
					if (mId == null || mId.equals(mExtractName)) {
						mId = page.getString("pzInsKey");
						mStoreId = page.getString("pzInsKey");
					}
				}
			}

			// No matching rule fails the command line and is only logged otherwise.
			if (ruleCount == 0) {
				if (isCmdLineFlow) {
					throw new CommandLineExtractException(
							"The Extract rule does not exist. Please check the classname and the extract rule name");
				}
				oLog.error("The Extract rule does not exist. Please check the classname and the extract rule name");
			}
		} catch (CommandLineExtractException ex) {
			throw ex;
		} catch (Exception e) {
			oLog.error("Unable to get the list of Extract rules: " + e.getMessage(), e);

			if (!errBool) {
				addErrMsg(errPage, "Unable to get the list of Extract rules", null);
			}
			if (isCmdLineFlow) {
				// command line utility
				mIsError = true;
			}
		} finally {

			try {
				if (extractStatement != null) {
					extractStatement.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (mConnMgr != null && conn != null) {
					mConnMgr.returnConnection(conn);
				}
			} catch (SQLException se) {
				oLog.error("Unable close the statement for obtaining extract Rule: : " + se.getMessage(), se);
			}
		}
		return instanceToClassMap;

	}


	/**
	 * Creates parameters for the rule's class and, when children are wanted, for each valid
	 * descendant class, skipping invalid classes and a repeat of the head class. The list is
	 * stored under the rule's key even when empty.
	 */
	private void populateInstanceToClassMap(Map instanceToClassMap, ClipboardPage page) throws BadInputException {
		List parameters = new ArrayList();

		String className = page.getString("pyClassName");
		ExtractParameters params;
		boolean findChildren = false;
		findChildren = page.getBoolean("pyChildren");

		RulesetContext rsContext = null;
		try {
			rsContext = ((ClipboardPageAPI) page).getRulesetContext();
		} catch (DatabaseException e) {
			oLog.error("Error in retrieving the RulesetContext", e);
		}

		List classList = new ArrayList();
		if (cmdLineArgs.isChildren() || findChildren) {
			classList.addAll(getClassListHelper().getAllClasses(className, true));

			if (getDatabaseUtilsCommon().isValidClass(className)) {
				params = createExtractParams(page);
				params.getmClassList().add(className);
				params.setClassName(className);
				params.setRulesetContext(rsContext);
				parameters.add(params);
			}

			Iterator classIter = classList.iterator();
			while (classIter.hasNext()) {
				String descClass = (String) classIter.next();
				if (getDatabaseUtilsCommon().isValidClass(descClass) && (!descClass.equals(className))) {
					params = createExtractParams(page);
					params.setClassName(descClass);
					params.getmClassList().add(descClass);
					params.setRulesetContext(rsContext);
					parameters.add(params);
				}
			}

		} else {
			classList.add(className);
			if (getDatabaseUtilsCommon().isValidClass(className)) {
				params = createExtractParams(page);
				params.getmClassList().add(className);
				params.setRulesetContext(rsContext);
				parameters.add(params);
			}

		}

		instanceToClassMap.put(page.getString("pzInsKey"), parameters);
	}


	ExtractParameters createExtractParams(ClipboardPage page) {
		return new ExtractParameters(page, mDbImpl, isMT, cmdLineArgs.getOutputDirectory());
	}


	protected IExport.IClassListHelper getClassListHelper() {
		return PREngineProvider.getDeploy().getClassListHelper();
	}


	DatabaseUtilsCommon getDatabaseUtilsCommon() {
		return PREngineProvider.getData().getDatabaseUtilsCommon();
	}

  
  
  /**
   * Read the parameters from the file
   * @param aFile
   * @return
   * @throws DatabaseException
   */
  public Map setParameters(String aFile) throws DatabaseException
  {
    // Adopts the rule XML read from the file, maps it like a stored rule, and keeps the text in
    // mRuleData for XSD output and children trailers.
    Map instanceToClassMap = new HashMap();
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    
    String ruleData = readRuleFromFile(aFile);
    try
    {
      page.adoptXMLForm(ruleData);
    }
    catch (InvalidStreamError e)
    {
      throw new DatabaseException(e, "Unable to adapt to Clipboard ");
    }
   
    
    if (page != null)
    {
      populateInstanceToClassMap(instanceToClassMap, page);
    
      mExtractName = page.getString("pyPurpose");
      if(mId == null || mId.equals(mExtractName))
      {
    	  mId = page.getString("pzInsKey");
    	  mStoreId = page.getString("pzInsKey");
      }
      mRuleData = ruleData;
    }
    return instanceToClassMap;
    
  }


  /**
   * Read the rule page from the file
   * @param aFile
   * @return
   */
  private String readRuleFromFile(String aFile)
  {
    // Each line is followed by a newline; any read failure is logged and rethrown as a runtime
    // exception, and both readers are closed.
    String ruleData = null;
    
    BufferedReader input = null;
    FileReader fileReader = null;
   
    try
    {
      fileReader = new FileReader(aFile);
      input = new BufferedReader(fileReader);
      String line = input.readLine();
      while (line != null)
      {
        ruleData = StringUtils.concat(0, ruleData, line, "\n");
        line = input.readLine();
      }
    } catch (Exception e)
    {
        oLog.error("Unable to read the rule from file ", e);
        throw new PRRuntimeException(e);
    }
    finally
    {
    	closeStream(input);
    	closeStream(fileReader);
    }
    return ruleData;

  }


  private void closeStream(Closeable input)
  {
	if(input != null)
	{
	    try
	    {
	      input.close();
	    }
	    catch (IOException e)
	    {
	      oLog.error("Unable to close the Stream ", e);
	    }
	}

  }


  private void addErrMsg(ClipboardPage errPage, String custMsg, Exception e)
  {
    // Sets errBool even when there is no page. Custom text Could not process with exception
    // message X gives Could not process: X.
    errBool = true;
    String msg = "";
    if (e != null && e.getMessage() != null)
      msg = custMsg + ": " + e.getMessage();
    else
      msg = custMsg;

    if (errPage != null)
      errPage.putString("pyMessage", msg);

  }

  
  /**
   * This writes the first line for the output BIX-Extract files.
   * @param aParam the ExtractParam object contains the extract start time.
   * @param node the IOData object indicates CSV output.
   */
  void writeHeaderForCSVOutput(ExtractParameters aParam, IOData node)
  {
	    // Writes four quoted fields, rule name, ruleset, version and start time, joined by the
	    // delimiter and ended by a newline.
	    StringBuilder fileContent = StringBuilderFactory.acquire(1024);
 	    Writer fileWriter = node.mIOStream;
	    fileContent.append(StringUtils.quoteAndEscape("Rule name: " + aParam.getRuleName())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape("Ruleset name: " + aParam.getRuleSetName())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape( "Ruleset version: " +  aParam.getRuleSetVersion())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape( "Extract start time: " + aParam.getExtractRunTime())).append("\n");
	    try
	    {
	      getExec().getOSFileUtils().writeFile(fileWriter, StringBuilderFactory.exchangeForString(fileContent));
	    } catch (IOException e)
	    {
	      oLog.error("Could not write header for CSV output.", e);
	    }    
  }


  /**
   * This writes the last line for the output BIX-Extract files.
   * @param aParam
   * @param rowsExtracted
   */
  void writeFooterForCSVOutput(ExtractParameters aParam, int rowsExtracted)
  {
	    // Writes the footer to every node file; the error count is mRowsErrored, which doExtract
	    // adds to only after a class ends, so it holds the errors of classes finished earlier on
	    // this instance.
	    Iterator nodeIterator = aParam.getExtractNodes().entrySet().iterator();
	    while (nodeIterator.hasNext())
	    {
	      Map.Entry mapEntry = (Map.Entry) nodeIterator.next();
	      IOData currentNode = (IOData) mapEntry.getValue();
	      Writer fileWriter = currentNode.mIOStream;
	 	  StringBuilder fileContent = StringBuilderFactory.acquire(1024);
	 	  fileContent.append(StringUtils.quoteAndEscape( "Rows extracted: " +  rowsExtracted)).append(cmdLineArgs.getDelimiter());
	 	  fileContent.append(StringUtils.quoteAndEscape( "Rows with errors: " +  mRowsErrored)).append("\n");

	      try
	      {
 	        getExec().getOSFileUtils().writeFile(fileWriter, StringBuilderFactory.exchangeForString(fileContent));
	      } catch (IOException e)
	      {
	        oLog.error("Could not write footer for CSV output.", e);
	      }
	    }
  }


  /**
   * This is a helper method for writing header and footer records for the XML file Extracts.
   * @param sb
   * @param attrName
   * @param attrValue
   */
  private void appendAttributeToHeader(StringBuilder sb, String attrName, String attrValue)
  {
	  // Each attribute is written as name="value" followed by a space.
	  sb.append(attrName).append("=\"").append(attrValue).append("\" ");
  }

  
  /**
   * Return the header record for XML file Extracts.
   * @param params
   * @return
   */
  private String getHeaderForXmlOutput(ExtractParameters params)
  {
	  // Example: <header rulename="R" rulesetname="S" rulesetversion="V" extractstarttime="T" />
	  // followed by a newline.
	  StringBuilder sb = StringBuilderFactory.acquire(1024);
	  sb.append("<").append("header").append(" ");
	  appendAttributeToHeader(sb, "rulename", params.getRuleName());
	  appendAttributeToHeader(sb, "rulesetname", params.getRuleSetName());
	  appendAttributeToHeader(sb, "rulesetversion", params.getRuleSetVersion());
	  appendAttributeToHeader(sb, "extractstarttime", params.getExtractRunTime());
	  sb.append("/>\n");
	  
      return StringBuilderFactory.exchangeForString(sb);
  }

  
  /**
   * Return the file footer record for XML format.
   * @param rowsUpdated
   * @return
   */
  private String getFooterForXmlOutput(int rowsUpdated)
  {
	  // Uses mRowsErrored, which holds the errors of classes finished earlier on this instance.
	  StringBuilder sb = StringBuilderFactory.acquire(1024);
	  sb.append("<").append("footer").append(" ");
	  appendAttributeToHeader(sb, "rowsextracted", String.valueOf(rowsUpdated));
	  appendAttributeToHeader(sb, "rowswitherrors", String.valueOf(mRowsErrored));
	  sb.append("/>\n");
	  
      return StringBuilderFactory.exchangeForString(sb);  	
  }


  /**
   * This is called only in debug mode and it is useful to check the version numbers of all the classes that are
   * being used in this extract instance.
   */
  private void printDependentClassVersionInformation()
  {
    // Logs the static VERSION field of each listed class; the first class or field that cannot be
    // read stops the listing.
    if (oLog.isDebugEnabled())
    {
      List<String> listOfClasses = new ArrayList<String>();
      
      // add the names of the parent classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractImpl");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractParameters");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.PropertyData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.NodeData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.FilterData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.IOData");
      
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.TransformFinder");

      listOfClasses.add("com.lanritec.belvarex.deploy.external.archive.ParUtils");
      listOfClasses.add("com.lanritec.belvarex.data.external.access.DatabasePreparedStatement");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.DatabaseUtilsCommonImpl");
      
      // add BIX classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.BIXSourceSQLGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.BIXSchemaGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterDDL");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterCSV");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterXML");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils");
      
      // add sql classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.SQLSelector");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.SQLGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.oracle.SQLGeneratorOracle");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2ZOS");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.mssql.SQLGeneratorMssql");
      
      try
      {
        oLog.debug(" -------   Module Versions of Extract Classes ---------");
        for (String className:listOfClasses)
        {
          Class temp = Class.forName(className);
          oLog.debug(temp.getField("VERSION").get(null));
        }
        
        oLog.debug(" ---------------------  End --------------------------");        
      } 
      catch (ClassNotFoundException cnfe)
      {
        oLog.error(cnfe.getMessage());
      }
      catch (NoSuchFieldException nsfe)
      {
        oLog.error(nsfe.getMessage());
      }
      catch (Exception ex)
      {
        oLog.error(ex.getMessage());
      }
    }
  }

  
  /***
   * Inserts a new extract log row with the next sequence number of the day and
   * stores the resulting sequence number on the log page.
   * @param aLogPage
   * @param aParam
   * @param conn
   * @return
   */
  ClipboardPage processSequenceNumber(ClipboardPage aLogPage, ExtractParameters aParam, DatabaseConnection conn)
  {
    // Inserts a log row whose pyItemId is one more than the rows already created today with the
    // same run identifier, reads that number back by key, and appends it to mId. Example:
    // identifier X with 2 earlier rows today gives sequence 3 and mId X3. Children runs do this
    // only for the head class and reuse mSequenceNumber otherwise.
    String insKey = null;
    String tableName = null;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    String curDate = dateFormat.format(date);

    //  Get the InsKey and store it in pzInsKey
    try
    {
      insKey = mDbImpl.getHandle(aLogPage); 
    } 
    catch (DatabaseException e1)
    {
      oLog.error("Error while generating the handle for logging",e1);
    }
    
    DatabaseInformationImpl dbInfo = null;
    try
    {
      dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(conn.getDBName());    
    }
    catch (DatabaseException e)
    {
      oLog.error("Error while getting DBInfo: ", e);
    }
    
    
    String sequenceNumber = null;
    
    DatabasePreparedStatement sequenceNumberCountPrepStmt = null;
    ResultSet rsSequenceNumberCount = null;
    DatabaseTable aTable = null;
    try
    {
      aTable = mClassMap.getTableName("Log-Extract", mDbImpl);
    } catch (DatabaseException e1)
    {
      oLog.error("Error while getting the table info ", e1);
    }

    
    tableName =getFullyQualifiedTableName(aTable);
    
    // The head class is recognised as the second space-separated word of the log page's
    // pyProperties.
    if(!cmdLineArgs.isChildren() || (cmdLineArgs.isChildren() && aParam.getClassName().equalsIgnoreCase(Arrays.asList(aLogPage.getString("pyProperties").split(" ")).get(1).toString())))
    {
	    try
	    {
	    	String sequenceNumberCountStmt = null;
	    	String defaultTable ="";
	    	String countQuery ="";
	    	// Only these database types get a count query; the count subquery for each compares
	    	// the date of pxCreateDateTime with today's yyyy-MM-dd text.
	    	if (dbInfo.getDatabaseType() == 4)
	    	{
	    		countQuery = "select count(*)+1 from "+ tableName +" where TO_CHAR(pxCreateDateTime,'yyyy-MM-dd') = ?";
	    		defaultTable = "from dual";
	    	}
	    	else if(dbInfo.getDatabaseType() == 1 )

	    	{
	        	countQuery = "select count(*)+1 from "+ tableName +" where Convert(Date,pxCreateDateTime,126) =  ?";
	    	}
	    	else if((dbInfo.getDatabaseType() == 2) || (dbInfo.getDatabaseType() == 3))
	    	{
	    		countQuery = "select cast(count(*)+1 as char(64)) from "+ tableName +" where Date(pxCreateDateTime) = ?";
	    		defaultTable = "from sysibm.sysdummy1";
	    	}
	    	else if(dbInfo.getDatabaseType() == 6)
	    	{
	    		countQuery = "select count(*)+1 from "+ tableName +" where TO_CHAR(Date(pxCreateDateTime),'yyyy-MM-dd') = ?";
	    	}
	    	
	    	String insertSeqNoQuery = getInsertSeqNoQuery( dbInfo.getDatabaseType(),isMT);
	    	// Type 3 writes the key, time and identifier into the statement text, escaped, and
	    	// binds only the date and identifier; other types bind key, time, identifier, date,
	    	// identifier and, in multi-tenant runs, tenant, in that order.
	    	if(dbInfo.getDatabaseType() == 3)
	    	{
	    		sequenceNumberCountStmt = String.format(insertSeqNoQuery,tableName, escapeSqlLiteral(insKey), escapeSqlLiteral(lastExtractTimeGMT), escapeSqlLiteral(mId), countQuery, defaultTable );
	    		sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, DatabasePreparedStatementImpl.sSQLInsert, tableName );	    	
		        sequenceNumberCountPrepStmt.setString(1, curDate);
		        sequenceNumberCountPrepStmt.setString(2, mId);
	    	}
	    	else
	    	{
	    		sequenceNumberCountStmt = String.format(insertSeqNoQuery,tableName, countQuery, defaultTable );
	    		sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, DatabasePreparedStatementImpl.sSQLInsert, tableName );	    	
		        sequenceNumberCountPrepStmt.setString(1, insKey);
		        sequenceNumberCountPrepStmt.setString(2, lastExtractTimeGMT);
		        sequenceNumberCountPrepStmt.setString(3, mId);
		        
				sequenceNumberCountPrepStmt.setString(4, curDate);
				
				sequenceNumberCountPrepStmt.setString(5, mId);
				if(isMT)
					sequenceNumberCountPrepStmt.setString(6, mTenantId);
	    	}
	       	    	
	        sequenceNumberCountPrepStmt.executeUpdate();
	    }
	    catch (Exception e)
	    {
	    	oLog.error("Error while getting the sequenceNumber", e);
	    }
	    finally
	    {
	    	closePreparedStatement(sequenceNumberCountPrepStmt);    	
	    } 
	    
	    try
	    {
	    	// The insert is committed explicitly, with the connection's auto-commit mode put back
	    	// afterwards.
	    	boolean autoCommit = conn.getAutoCommit();
	    	 
	        if(conn != null)
	        {
	          conn.setAutoCommit(false);
	          conn.commit();
	          conn.setAutoCommit(autoCommit);
	        }
		} 
	    catch (SQLException e)
		{
			oLog.error("Error while doing a commit to pr_log Table", e);
		} 
    }
    if(!cmdLineArgs.isChildren() || (cmdLineArgs.isChildren() && aParam.getClassName().equalsIgnoreCase(Arrays.asList(aLogPage.getString("pyProperties").split(" ")).get(1).toString())))
    {
	    try
	    {
	    	String sequenceNumberCountStmt = null;
	    	
	    	if(isMT)
	    		sequenceNumberCountStmt = "select pyItemId from " + tableName + " where pzInsKey = ? and pzTenantId = ?";
	    	else
	    		sequenceNumberCountStmt = "select pyItemId from " + tableName + " where pzInsKey = ?";
	    	
	    	sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, "SELECT", tableName );	    	
	    	
	    	sequenceNumberCountPrepStmt.setString(1, insKey);
	    	if(isMT)
	    		sequenceNumberCountPrepStmt.setString(2, mTenantId);
	    	sequenceNumberCountPrepStmt.executeQuery();
	    	rsSequenceNumberCount = sequenceNumberCountPrepStmt.getResultSet().getResultSet();
	    	while(rsSequenceNumberCount.next())
	    	{
	    	sequenceNumber = rsSequenceNumberCount.getString(1);
	    	}
	    } catch (SQLException e)
	    {
	      oLog.error("Error while getting the count from manifest table", e);
	    }
	    closeResultSet(rsSequenceNumberCount);
	    closePreparedStatement(sequenceNumberCountPrepStmt);
	    // The value is trimmed since some databases return it padded, such as a cast to char(64).
	    sequenceNumber = sequenceNumber != null ? sequenceNumber.trim() : sequenceNumber;
    }
    else
    {
     	sequenceNumber = mSequenceNumber;
    }

    // In Memory for further use
    ((ClipboardPageAPI) aLogPage).setDBOpenTime(new Date());
    aLogPage.putString("pzInsKey", insKey);
    aLogPage.putString("pyAppContext", lastExtractTimeGMT);
    aLogPage.putString("pyProperties", mId);
    aLogPage.putString("pyItemId", sequenceNumber);

    // Line breaks are removed so the identifier stays on one line in files and queries.
    mId = (mId + sequenceNumber).replaceAll("\\r|\\n", "");
    mSequenceNumber = sequenceNumber;

    return aLogPage;
  }


/**
 * Returns a format with placeholders for the table, the count query and the dummy-table clause;
 * type 3 also takes the literal key, time and identifier.
 */
private String getInsertSeqNoQuery(int dbType, boolean isMT)
{
	String insertSeqNoQuery = null;
	
	// database type 3 gets the key values written into the statement text
	if (dbType == 3)
	{
		// The tenant id is escaped for SQL and any % doubled, so String.format keeps it as text.
		if (isMT)
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId, pzTenantId) select '%s','%s', '%s', (%s and pyProperties = ?), '"+escapeSqlLiteral(mTenantId).replace("%", "%%")+ "' %s";
		else
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId) select '%s','%s', '%s', (%s and pyProperties = ?) %s";
	}
	else
	{
		if (isMT)
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId, pzTenantId) select ?, ?, ?, (%s and pyProperties = ?), ? %s";
		else
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId) select ?, ?, ?, (%s and pyProperties = ?) %s"; 	
	}

	return insertSeqNoQuery;
	
}


private static String escapeSqlLiteral(String value)
{
	// Quotes are doubled, so O'K becomes O''K; null becomes the text null.
	return value == null ? "null" : value.replace("'", "''");
}


private String getFullyQualifiedTableName(DatabaseTable aTable)
{
	return isInstanceInJUnitMode() ? mockedObjectsProvider.getTableName() : aTable.getFullyQualifiedTableName();
}


  
  void closeResultSet(ResultSet resultSet)
  {
    try
    {
      if (resultSet != null)
        resultSet.close();
  
    } catch (SQLException e)
    {
      oLog.error("SQL Error while closing the statement", e);
    } catch (Exception e)
    {
      oLog.error("Error while closing the statement", e);
    }
  }

  
  void closePreparedStatement(DatabasePreparedStatement preparedStatement)
  {
    try
    {
      if (preparedStatement != null)
        preparedStatement.close();
    } catch (SQLException e)
    {
      oLog.error("SQL Error while closing the statement", e);
    } catch (Exception e)
    {
      oLog.error("Error while closing the statement", e);
    }

  }

  
  /**
   * Get schema name for PEGA-EXTRACT-TIME table
   * @param className
   * @return
   */
  String getSchemaNameForPegaExtractTime(String className)
  {
    String tempSchemaName = null;
    try
    {
      ClassDefinition classDef = DataProviderBridge.get().getClass("PEGA-EXTRACT-TIME");

      if (classDef != null)
      {
        tempSchemaName = ((ClassDefinitionImpl) classDef).getSchemaName();
      }
      else
      {
        tempSchemaName = null;
        oLog.warn("Unable to find class " + className + ", so setting schema to null.");
      }
    } 
    catch (DatabaseException e)
    {
        oLog.error("Unable to determine schema name for class " + className, e);
        tempSchemaName = null;
    }
    return tempSchemaName;
  }

  
  /**
   * Populates database log with information. 
   * @param aLogPage The log page to be filled and written to the PR_LOG table.
   * @param aLabel The pyLabel for the log page.
   * @param aCreateOpName The pxCreateOpName of the log page.
   * @param aRowsProcessed The rows processed to be set in the log page.
   * @param aTotalRecords The total records to be set in the log page.
   * @param aMessage The message to be set in the log page.
   * 
   */
  private void populateAndWriteDBLog(ClipboardPage aLogPage, String aLabel, String aCreateOpName, String aRowsProcessed, String aTotalRecords,String aMessage) 
  {
	  populateAndWriteDBLog(aLogPage, aLabel, aCreateOpName, aRowsProcessed, aTotalRecords,aMessage, true);
  }

  
  /**
   * Populates formatted log information and optionally writes it to the PR_LOG table.
   * @param aLogPage The log page to be filled and written to the PR_LOG table.
   * @param aLabel The pyLabel for the log page.
   * @param aCreateOpName The pxCreateOpName of the log page.
   * @param aRowsProcessed The rows processed to be set in the log page.
   * @param aTotalRecords The total records to be set in the log page.
   * @param aMessage The message to be set in the log page.
   * @param writeToDB a flag to indicate whether the entry should be written to the PR_LOG table.
   */
  private void populateAndWriteDBLog(ClipboardPage aLogPage, String aLabel, String aCreateOpName, String aRowsProcessed, String aTotalRecords,String aMessage, boolean writeToDB) 
  {
	  aLogPage.putString("pyLabel", aLabel);
	  aLogPage.putString("pxCreateOpName", aCreateOpName);
	  aLogPage.putString("pyRowsProcessed", aRowsProcessed);
	  aLogPage.putString("pyTotalRecords", aTotalRecords);			  
	  aLogPage.putString("pyMessage", aMessage);
	  
	  if (writeToDB)
		  writeDbLog(aLogPage, mDbImpl);
  }


  /***
   * Get / create a target DB connection for the target table
   * @param aParam
   * @param databaseName
   * @return
   */
  DatabaseConnectionImpl getTargetDBConnection(ExtractParameters aParam, String databaseName)
  {
	  // Reuses a cached connection for the database or takes and caches a new one; a failure is
	  // logged and gives null, which callers check.
	  DatabaseConnectionImpl conn = null;
	    
	  if(targetDBConnections.containsKey(databaseName))
	  {
		  conn = targetDBConnections.get(databaseName);
	  }
	  else
	  {
		  try
		  {
			  conn  = (DatabaseConnectionImpl) mConnMgr.getConnection(databaseName, null, true);
			  
			  targetDBConnections.put(databaseName, conn);
		  }
		  catch (DatabaseException dbEx)
		  {
			  oLog.error("Error connecting to DB: ", dbEx);
		  }
	  }
	  
	  return conn;
  }


  // Writes the source files into a zip file, encrypted when a password is given.
  private void createZIPFile(List<String> srcFiles, String zipFile, String aPassword, boolean useLocalFileSystem)
  {
	// Encrypts when a password is given; an IOException clears isCompressed and is turned into a
	// runtime exception, leaving the files in the temp path.
	String tempPath = getExec().getSettings().getTempPath() + File.separator + "BIXTemp";
    String errorMessage = "";

  	try 
    {
      if (!StringUtils.isBlank(aPassword))
        encryptZipFile(srcFiles, zipFile, aPassword, tempPath, useLocalFileSystem);
      else
        writeContentsToZip(srcFiles, zipFile, useLocalFileSystem);
    } 
    catch (IOException ioe)
    {
    	isCompressed = false;
      oLog.error("Error creating zip file: ", ioe);
     errorMessage = "Error creating zip file";
    }
    if (!isCompressed)
    {
    	oLog.debug("The extract output files are present at  " + tempPath);

    	throw new PRRuntimeException(errorMessage);
    }
  }


    /**
     * Writes an AES-256 zip; entry names are the paths without the temp path and its separator, so
     * /t/BIXTemp/a.csv becomes a.csv.
     */
    private void encryptZipFile(List<String> srcFiles, String zipFile, String aPassword, String tempPath, boolean useCustomersSFTP) throws java.io.IOException {
        AesZipFileEncrypter zipEncrypter = null;
        OutputStream outputStream = null;
        try {
            if (useCustomersSFTP) {
                outputStream = new FileOutputStream(zipFile);
            } else {
                outputStream = ExtractCommonUtils.getOutputStream(destinationFolderOnCloud, zipFile);
            }
            //Note:  argument 256 means creates 256-bit file.
            AESEncrypterBC encrypter = new AESEncrypterBC();
            encrypter.init(aPassword, 256);
            zipEncrypter = new AesZipFileEncrypter(outputStream, encrypter);
            Iterator listiIterator = srcFiles.iterator();
            while (listiIterator.hasNext()) {
                String filePath = (String) listiIterator.next();
                File srcFile = new File(filePath);
                zipEncrypter.add(srcFile, filePath.substring(tempPath.length() + 1), aPassword);
            }
        } finally {
            if (null != zipEncrypter) {
                zipEncrypter.close();
            }
            closeStream(outputStream);
        }
    }


    /**
     * Copies each file into a plain zip entry named by its file name, 1024 bytes at a time,
     * closing each input before the next.
     */
    private void writeContentsToZip(List<String> srcFiles, String zipFile, boolean useLocalFileSystem) throws java.io.IOException {
        FileInputStream fis = null;
        ZipOutputStream zos = null;
        OutputStream fos = null;
        byte[] buffer = new byte[1024];
        try {
            if (useLocalFileSystem) {
                fos = new FileOutputStream(zipFile);
            } else {
                fos = ExtractCommonUtils.getOutputStream(destinationFolderOnCloud, zipFile);
            }
            zos = new ZipOutputStream(fos);
            Iterator listiIterator = srcFiles.iterator();
            while (listiIterator.hasNext()) {
                File srcFile = new File((String) listiIterator.next());
                fis = new FileInputStream(srcFile);
                // begin writing a new ZIP entry, positions the stream to the start of the entry data
                zos.putNextEntry(new ZipEntry(srcFile.getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                closeStream(fis);
                fis = null;
            }
        } finally {
            closeStream(fis);
            closeStream(zos);
            closeStream(fos);
        }
    }


    /**
     * Overloads for FileInputStream and OutputStream arguments, used by the zip code; the
     * Closeable version serves the file readers.
     */
    private void closeStream(FileInputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                oLog.error("Error while closing InputStream while creating the ZIP file: ", e);
            }
        }
    }


    private void closeStream(OutputStream os) {
        if (null != os) {
            try {
                os.close();
            } catch (IOException e) {
                oLog.error("Error while closing OutputStream while creating the ZIP file: ", e);
            }
        }
    }


    /**
     * A file that cannot be deleted is only logged.
     */
    private void deleteXMlCSVoutputFiles(List<String> srcFiles) {
        Iterator listiIterator = srcFiles.iterator();
        while (listiIterator.hasNext()) {
            File srcFile = new File((String) listiIterator.next());
            boolean wasDeleted = srcFile.delete();
            if (!wasDeleted) {
                oLog.info("The file was not deleted " + srcFile.getAbsolutePath());
            }
        }
    }


    /**
     * Subtracts the per-page or per-batch counts from the running counts per table, never below 0:
     * running 10 and rolled back 3 leave 7. Element 1 is adjusted only for rows of the shared
     * tenant in multi-tenant runs.
     */
    private void decrementInstanceCounts() {
        int totalCount;
        int newCount;
        int rollbackCount;
        for (Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap.entrySet()) {
            List counts = entry.getValue();
            totalCount = (int) counts.get(0);
            List rollbackCounts = mTargetTablesListManifestMap_WO.get(entry.getKey());
            rollbackCount = (int) rollbackCounts.get(0);
            newCount = totalCount - rollbackCount;
            newCount = newCount < 0 ? 0 : newCount;
            counts.set(0, newCount);
            if (isMT && "shared".equals(mObjTenantName)) {
                totalCount = (int) counts.get(1);
                rollbackCount = (int) rollbackCounts.get(1);
                newCount = totalCount - rollbackCount;
                newCount = newCount < 0 ? 0 : newCount;
                counts.set(1, newCount);
            }
            entry.setValue(counts);
        }
    }


    private boolean decrementCounts(ExtractParameters aParam) {
        // File formats undo counts on failed rows here; database output undoes them on rollback
        // instead.
        return aParam.isIncludeManifest() && (aParam.getOutputFormat() == 2 || aParam.getOutputFormat() == 1);
    }


    private boolean isHighSpeedDownloadAvailable(ExtractParameters aParam, boolean sourceHasStream, int type) {
        // Needs database type 6, a single-tenant node, the setting on (default true), a source
        // without a stream column, and CSV output.
        return 6 == type && !isMT &&
                PREngineProvider.getExec().getSettings().getAsBoolean("bix/useHighThroughputDownloadForCSV", true) &&
                !sourceHasStream && 2 == aParam.getOutputFormat();
    }


    /**
     * Set the createDate value.
     * @param aCreateDate is the create date to set.
     */
    public void setCreateDate(String aCreateDate)
    {
        mCreateDate = aCreateDate;
    }


    /**
     * Set the thread.
     * @param aThread is the thread to set.
     */
    public void setThread(IPRThread aThread)
    {
        gThread = aThread;
    }


    public IPRThread getThread() {
        return this.gThread;
    }


    /**
     * Set the Id values.
     * @param aId is the Id to set.
     */
    public void setId(String aId)
    {
        // One value sets the run, stored and written identifiers together.
        mId = aId;
        mRunId = aId;
        mStoreId = aId;
    }


    /**
     * @param aFileName - set the schema file to use for the run.
     */
    public void setDbSchemaFile(String aFileName)
    {
        // Schema generation runs on one thread only.
        mDbSchemaFile = aFileName;
        mThreadCount = 1;
    }


    /**
     * @param aFileName - set the Manifest schema file to use for the run.
     */
    public void setDbManifestSchemaFile(String aFileName)
    {
        mDbManifestSchemaFile = aFileName;
    }


    /**
     * Set the batch size value.
     * @param batch is the batch size to set.
     */
    public void setBatchNumber(String batch)
    {
        // A value that is not a number sets the batch size to 0, which turns batching off.
        try {
            mBatch = Integer.parseInt(batch);
        } catch (Exception e) {
            mBatch = 0;
            oLog.infoForced("Error Processing Batch Size. Assigning the batch size to: " + mBatch);
        }
    }


    /**
     * @param aLog - whether database logging is enabled.
     */
    public void setLogClass(boolean aLog)
    {
        mIsDbLogging = aLog;
    }



    private void setThreadCount(int threadCount) {
        mThreadCount = threadCount;
    }


    public void clearExtractXSDCache(String pxInsHandle)
    {
        // Removes the saved XSD tree from the newest history record of the rule so the next run
        // builds it from scratch; a save failure is only logged.
        initializeDatabase(false);
        com.lanritec.belvarex.pub.clipboard.ClipboardPage page = getRecentExtractLogPage(pxInsHandle, false);
        if(page != null) {
            page.remove(".javaObject");
            try {
                mDbImpl.save(page, false, false);
            } catch (Exception ex) {
                oLog.error("Error while saving the history record by clearing the ExtractTreeNode object", ex);
            }
        }

    }


    /**
     * Reads history records of the rule newest first; during a run the first record is skipped,
     * otherwise it is the one returned. Any error is logged and gives null.
     */
    private com.lanritec.belvarex.pub.clipboard.ClipboardPage getRecentExtractLogPage(String insName, boolean isExtractRun) {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage page = null;
        DatabaseConnection conn = null;
        DatabasePreparedStatement extractStatement = null;
        DatabaseResultSetAPI rs = null;
        try
        {
            DatabaseTable aTable = mClassMap.getTableName("Log-Extract", mDbImpl);
            String databaseName = aTable.getDBName();
            conn = this.mConnMgr.getConnection(databaseName, null, true);
            if (conn == null) {
                throw new PRRuntimeException("Database instance is not initialized");
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("select ").append("pzPVStream").append(" ");
                sql.append("from ").append(aTable.getFullyQualifiedTableName()).append(" ");
                sql.append("where ").append("Upper(").append("pxCreateOpName").append(") = ? AND ").append("pxObjClass").append(" = ? ");
                if (isMT) {
                    sql.append("AND (").append("pzTenantId").append(" = ? OR ").append("pzTenantId").append(" = ? )");
                }
                sql.append("order by ").append("pxCreateDateTime").append(" desc");
                extractStatement = conn.prepareStatement(sql.toString(), "Log-Extract", "Select", aTable.getFullyQualifiedTableName());
                extractStatement.setString(1, insName);
                extractStatement.setString(2, "Log-Extract");
                if (isMT) {
                    extractStatement.setString(3, "shared");
                    extractStatement.setString(4, mTenantId);
                }
                rs = extractStatement.executeQuery();
                int resultType = rs.getMetaData().getColumnType(1);
                byte[] data = null;
                if (isExtractRun) {
                    // skip the current run's record and read the previous one
                    if (rs.next() && rs.next()) {
                        data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs.getResultSet(), 1, resultType);
                    }
                } else if (rs.next()) {
                    data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs.getResultSet(), 1, resultType);
                }
                if (data != null) {
                    page = ClipboardPageFactoryImpl.acquireAndAdopt(data, false, true);
                }
            }
        } catch (Exception e) {
            oLog.error("Error in getting the history record of the previous extract run", e);
            return page;
        } finally {
            try {
                if (extractStatement != null) {
                    extractStatement.close();
                }
            } catch (SQLException exp) {
                oLog.error("Error while closing the statement", exp);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException exp) {
                oLog.error("Error while closing the resultset", exp);
            }
            if (mConnMgr != null) {
                if (conn != null) {
                    mConnMgr.returnConnection(conn);
                    conn = null;
                }
            }
        }
        return page;
    }



    private boolean allowExtractionOfEncryptedProperty() {
        // Encrypted values may be extracted only in clear-text mode or with site-specific keys;
        // otherwise the error page gets a message and the stopExtraction flag that makes
        // extractData end its loop.
        final String encryption = PREngineProvider.getExec().getCrypto().getActivatedDataEncryptionType();
        final boolean isSiteSpecific = !StringUtils.isBlank(encryption) && encryption.equals(KMSConstants.KMSType.SITE_SPECIFIC.toString());
        if (!isClearTextWhileExtraction && !isSiteSpecific) {
            final String errMsg = "Platform cipher is used for data encryption. Extraction can only be done in clear text mode.";
            addErrMsg(errPage, errMsg, null);
            errPage.putString("stopExtraction", "true");
            oLog.error(errMsg);
            return false;
        }
        return true;
    }


    PRDeployProvider getDeploy() {
        return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRDeployProvider() : PREngineProvider.getDeploy();
    }


    private void startEngine() {
        // Initializes the engine for the virtual file system before the first requestor is
        // borrowed.
        PRDeployProvider prDeployProvider = getDeploy();
        ParUtils parUtils = prDeployProvider.getParUtils();
        parUtils.initEngineForVfs();
    }


    private boolean isInstanceInJUnitMode() {
        // An instance is in test mode when it was built with a MockedObjectsProvider.
        return mockedObjectsProvider != null;
    }


    private static boolean isClassInJUnitMode() {
        // Static paths run before any instance exists, so they use the separate static provider.
        return mockedObjectsProviderForStaticMembers != null;
    }


    @VisibleForTesting
    static void setMockedObjectsProviderForStaticMembers(MockedObjectsProvider mockedObjectsProvider) {
        ExtractImpl.mockedObjectsProviderForStaticMembers = mockedObjectsProvider;
    }


    private boolean useQuotedColumnNames(ExtractParameters aParam) {
        // Tests decide quoting through the provider; otherwise it depends on the target database.
        return isInstanceInJUnitMode() ? mockedObjectsProvider.useQuotedColumnNames() : ExtractCommonUtils.useQuotedColumnsForDB(aParam.getDatabaseName());
    }


    /**
     * Flushes the batch for database output when the cursor is exhausted or the batch holds mBatch
     * rows, e.g. after the 30th row with the default. A clean flush of a resumable extract also
     * stores the last row's time, and the batch checksum is cleared for the next batch.
     */
    void insertRowsBatchModeForDatabaseType (ExtractParameters aParam, EngineDatabase mPRDatabase, boolean hasNext, Timestamp lastInstanceTimeStamp) {
        if (aParam.getOutputFormat() == 3 && bBatchMode) {
            if (!hasNext || (mBatchCount >= mBatch)) {
                errorCode = insertRowsBatchMode(aParam);
                //Only if there are no errors, as part of batch operation
                //Update the last successfully extracted time stamp to DB for access in next runs
                if (errorCode == 0 && aParam.isUseLastExtractTimeForBatchExtract() && null != lastInstanceTimeStamp) {
                    updateExtractTimeToDB(aParam, null, mPRDatabase, lastInstanceTimeStamp);
                    lastSuccessfulCommitDateTime = lastInstanceTimeStamp;
                }
                if(aParam.isIncludeManifest()) {
                    batchCheckSum = 0.0;
                }
            }
        }
    }
}
