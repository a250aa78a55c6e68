package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.bix.BIXSelectClauseGenerator;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSQLDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.schema.BIXXSDGenerator;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.BIXXMLStream;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable {
	private IPRThread gThread;
	private IPRThread gThreadCmdLine;

	// Java Log handler
	private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

	// Our class map
	private ClassMap mClassMap = null;

	// Error in any part of BIX this will be set to true
	private static boolean mIsError = false;

	// Connection Manager, database provider
	private ConnectionManager mConnMgr = null;
	private EngineDatabase mDbImpl = null;

	// Writers shared across classes when extracting children to XML
	private List mFileWriterForXML = null;

	// whether the shared XML file has been opened
	private boolean bFileInitialized = false;
	// to print header once
	private boolean bHeaderWritten = false;

	private String mTenantName = null;

	private String mId = null;
	private String mRunId = null;

	// schema file name
	private String mDbSchemaFile = null;

	// Manifest schema File name
	private String mDbManifestSchemaFile = null;

	// Batch inserts size
	private int mBatch = 30;
	// whether to log the progress to the database
	private boolean mIsDbLogging = false;

	private List<String> mListofFiles = new ArrayList<String>();
	private boolean isCompressed = true;
	private Long startExtractTime;
	private MgmtLog mMoveLog = null;

	// row metrics

	private Object metricsLock = new Object();
	private int mRowsUpdated;
	private int mRowsSkipped;
	private int mRowsErrored;

	private String mRunDate = null;
	private String mRunDateTime = null;
	private Timestamp lastExtractTime;
	private Timestamp startCommitDateTime;
	private String lastExtractTimeGMT;

	private ClipboardPage errPage = null;

	private boolean errBool = false;

	private int commitCount = 0;

	private int errorCount = 0;

	private boolean bBatchMode = false;

	int errorCode = 0;

	private boolean manifestError = false; // Gets set to true if an error occurs during manifest summary write

	private String manifestErrorMessage = null;

	private String mSequenceNumber = null;

	private String mRuleData = null;

	private Map<String, byte[]> mData = null;

	private static boolean isCmdLineFlow = false;

	private static boolean isCmdLineFromActivity = false;

	private static boolean isMT = false;

	private static String caseIdentifier = "MIXED";

	private boolean onCloud = false;

	private boolean hasTenantId = false;

	private boolean hasCommitDateTime = false;

	private boolean isExternal = false;

	private ExtractCmdLineArgs cmdLineArgs = null;

	private BIXSourceSQLGenerator sourceSQLGenerator;

	private BIXSchemaGenerator schemaGenerator = null;

	private boolean isCSVHighSpeedDownload;

	public int doExtract(ExtractParameters aParam, ClipboardPage aLogPage)
			throws DatabaseException {
		printDependentClassVersionInformation(); // Print the version info of BIX related jars
		ReportContent content =  null;
		ParameterPage paramPage = null;
		if (cmdLineArgs.isNoSort()) {
			oLog.infoForced("WARNING: EXTRACT IS INVOKED WITH -n FLAG SET. IN CASE OF ANY ERROR, BIX CANNOT BE RESTARTED BASED ON THE LAST INSTANCE KEY PRINTED IN THE LOG.");
		}
		// Batch mode needs both a batch size above one and a batched request. Otherwise rows are
		// written one at a time.
		if (mBatch > 1 && aParam.mIsBatched)
			bBatchMode = true;
		DatabaseConnection conn = null;
		DatabaseConnection logConnection = null;
		String databaseName = null;
		int rowsToProcess = 0;
		boolean sourceHasStream = false;
		isExternal = false;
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
			// The session id is the current time truncated to whole seconds, minus 300000 ms (five
			// minutes), with colons stripped. For example, 2020-01-01 12:00:07.850 becomes
			// "BIX2020-01-01 115507.0". It is only generated once per instance, so later calls
			// reuse the same id.
			mId = "BIX" + new Timestamp(
					(System.currentTimeMillis() / 1000) * 1000 - 300000);
			mId = mId.replace(":", "");
		}
		// Generate the unique run identifier for this run.
		if (mRunId == null) {
			// The run id is built the same way as mId and is also kept across calls, so every
			// class extracted by this instance shares one run id.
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
				// In multi-threaded mode the worker thread is put into the ThreadContainer for the
				// whole run. The original thread captured above is restored in the finally block.
				ThreadContainer.put(gThread);
			}

			// The command-line thread is used only when no engine thread was supplied. One of the
			// two must be non-null, or the next line fails.
			IPRThread thread = (gThread != null) ? gThread : gThreadCmdLine;

			EngineDatabase mPRDatabase = (EngineDatabase) thread.getDatabase();
			EngineDatabaseTable tableName = mClassMap
					.getTableName(aParam.getClassName(), mPRDatabase);

			DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
			TableInformationImpl tableInformation = (TableInformationImpl) DataProviderBridge
					.get().getTableMap().get(tableKey, mPRDatabase);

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

				// caseIdentifier is static, so it is shared by all instances. If the source stores
				// mixed-case identifiers, the previous value is kept here rather than reset to
				// "MIXED". A metadata failure is only logged.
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

				// When sorting with fail-on-error is on for batched database output, the last
				// extract time is used for the batch extract.
				if (isSortingAndFailOnErrorEnabled(aParam) && bBatchMode && aParam.getOutputFormat() == 3){
					aParam.setUseLastExtractTimeForBatchExtract(true);
				}
				logConnection = getConnection("Log-Extract", mPRDatabase);
				if (logConnection == null) {
					oLog.error("Database instance is not initialized");
					throw new PRRuntimeException(
							"Database instance is not initialized");
				}
				aLogPage = this.processSequenceNumber(aLogPage, aParam, logConnection);

				if (isExternal) {
					sourceSQLGenerator.setExternalKeys(classDefn
							.getKeyPropertyList());
				}

				sourceSQLGenerator.setId(mId);

				String dbType = DataProviderBridge.get()
						.getDatabaseInformationMap()
						.get(databaseName, conn, mDbImpl)
						.getDatabaseType();
				isCSVHighSpeedDownload = isHighSpeedDownloadAvailable(aParam,
						sourceHasStream, dbType);

				// High-speed CSV download writes rows directly, so child extraction and header
				// options cannot be honoured and are rejected before any SQL is built.
				if (isCSVHighSpeedDownload && (cmdLineArgs.isChildren() || cmdLineArgs.isIncludeHeader())) {
					throw new CommandLineExtractException("Unsupported options "
							+ "when high speed download is enabled.");
				}
				// The select-clause generator receives the errBool value as it stands before this
				// run's SQL is generated.
				sourceSQLGenerator.initialize(
						new BIXSelectClauseGenerator(conn, mDbImpl, mTenantName, gThreadCmdLine, errBool, isCSVHighSpeedDownload),
						errPage, getCmdLineArgs(), tableInformation);
				// Create the report content
				PegaAPI pega = (PegaAPI) thread.getPublicAPI();
				paramPage = pega.getParameterPage();
				if (paramPage == null) {
					paramPage = new ParameterPage();
					pega.setParameterPage(paramPage);
				}

				if (aParam.getContentPage() == null) {
					content = new ReportContent();
				} else {
					content = ClipboardConverter.convert(
							aParam.getContentPage(), thread);
					clearUnwantedProperties(content);
				}

				// The results page name is unique per millisecond. The same name is later used to
				// look up the generated pxSQL.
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
				// The instance count is taken before the data query runs. The log message below
				// notes that the final count may differ as records change.
				rowsToProcess = this.getInstanceCount(content, aParam,
						classDefn.isHeadOfClassGroup(), true, pal, psf, true);

				sqlDetails = sourceSQLGenerator.createSelectStatement(content,
						aParam, classDefn.isHeadOfClassGroup(), false,
						sourceHasStream);
				select = sqlDetails.getStmt();
				prepValues = sqlDetails.getPrepValues();
				errBool = sqlDetails.isErrBool();
				lastExtractTime = sqlDetails.getLastExtractTime();
				// createSelectStatement must always return a last extract time, because it is
				// formatted unconditionally here.
				lastExtractTimeGMT = PRDateFormat.formatIDT(lastExtractTime.getTime());
				if(isIncrementalExtractionEnabled(aParam)){
					startCommitDateTime = sqlDetails.getStartCommitDateTime();
				}

				// Returning here still runs the finally block, so connections and statements are
				// returned.
				if (errBool) {
					return 0;
				}

				// Debug-only path. It executes a copy of the content in bind-variable mode purely
				// to log the SQL, and prepValues is rebuilt from the resulting inserts.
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
					// The stack frame and temporary page are always removed, even if report
					// execution throws.
					try {
						oLog.debug("Report Content " + " \n " + ReportContentJSONConverter.from(queryOnlyContent));

						resultsPage = (ClipboardPage) ReportSource.SQL
								.getReportExecutor()
								.execute(queryOnlyContent, paramPage, thread);
					} finally {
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
						// A null packager means the report failed. Only its first message is
						// logged, and rs stays null for extractData.
						rsrp = (ResultSetResultPackager) ReportSource.SQL_RETURNS_RESULTSET
								.getReportExecutor().execute(content, paramPage,
										thread);
						if (rsrp != null) {
							dbrs = rsrp.getDatabaseResultSet();
							if (dbrs != null) {
								rs = dbrs.getResultSet();
								// Column-to-property mapping is only refreshed for sources without
								// a storage stream.
								if (!sourceHasStream) {
									ResultSetMetaData metaData = rs
											.getMetaData();
									updateColumnToPropertyMapping(metaData,
											content);
								}
							}
						} else {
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

				// The progress value "0" and the total row count mark the start of processing for
				// this class in the log table.
				populateAndWriteDBLog(aLogPage, "0",
						aParam.getClassName() + "!" + aParam.getPurpose(), "0",
						Double.toString(rowsToProcess), "Processing Started");
			}

			if (!StringUtils.isBlank(cmdLineArgs.getOutputDirectory()))
				validateRuntimeOutputDirectory();

			onCloud = ExtractCommonUtils.isOnCloud();
			if (onCloud) preProcessForCloud(aParam);

			// Output formats: 1 is XML, 2 is CSV, 3 is database insert. Only XML may run without
			// any extract nodes.
			if (aParam.getOutputFormat() != 1
					&& aParam.getExtractNodes().isEmpty()) {
				addErrMsg(errPage, "No property is specified", null);
				return 0;

			}

			// When extracting children, the root node also needs the object class property.
			if (cmdLineArgs.isChildren() && aParam.getOutputFormat() == 2) {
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

				checkDatabaseType(aParam.getManifestDbName(), thread);
			}
			// For XML or CSV output with database manifests, only the manifest schema is written
			// and the extract stops without touching data.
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
				if (mDbSchemaFile != null) {
					mIsError = true;
					oLog.error("Cannot generate Database schema when output type set to XML");
					throw new PRRuntimeException(
							"Cannot generate Database schema when output type set to XML");
				}
				// Generate the XML schema for each class in the list
				Iterator classIter = aParam.getmClassList().iterator();
				String className = aParam.getClassName();
				// aParam's class name is changed for each class in the list and restored after the
				// loop, so the XSD generator sees the class currently being processed.
				while(classIter.hasNext()){
					String descClass = (String)classIter.next();
					// Validate the class
					if(!PREngineProvider.getData().getDatabaseUtilsCommon().isValidClass(descClass)){
						continue;
					}
					aParam.setClassName(descClass);
					// When generateXSDForAll returns true, no further per-class schemas are
					// generated.
					if(ExtractCommonUtils.generateXSDForAll(aParam)){
						break;
					}
					ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
					extractDetails.setRunDate(mRunDate);
					extractDetails.setRunDateTime(mRunDateTime);
					extractDetails.setSequenceNum(mSequenceNumber);
					extractDetails.setHasTenantId(hasTenantId);

					BIXXSDGenerator xsdGenerator = new BIXXSDGenerator(cmdLineArgs, mFileWriterForXML, extractDetails);

					// A rule loaded from a file takes priority. Next come cached rule bytes, used
					// only when no user name was given. Otherwise the rule is opened from the
					// database by its upper-cased name.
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
					// Paths longer than the Windows limit are rejected before any file is created.
					if (ExtractCommonUtils.isFilePathTooLongForWindowsOS(filePath))
						throw new IOException
					("The file name entered exceeds the maximum size allowed (255 characters):" + filePath);

					// Without children, each class gets its own XML file. With children, one file
					// is opened once, wrapped in <Classes>, and shared by later classes.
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
					// Shared writers are picked by position: index 0 serves all-properties or
					// file-loaded rules, and index 1 serves explicit property lists. Both must
					// already be in mFileWriterForXML.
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
					// With children, the CSV header is written only once across all classes that
					// share the files.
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

					// For database output the target database decides the identifier case, and
					// this branch always sets one of the three values.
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
				// Schema mode writes DDL files and returns. It never extracts rows, and the
				// finally block closes the writers.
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
				// OpenDbStatements may set errBool, in which case nothing is extracted.
				ioStreamList = OpenDbStatements(aParam);
				if (errBool) {
					return 0;
				}

				// Batch inserts are used only when the target driver reports batch support and the
				// batch size exceeds one.
				boolean isBatchDriver = dbInfo.supportsBatchUpdates();
				if (mBatch > 1 && isBatchDriver) {
					oLog.infoForced("Target database using batch inserts");
					aParam.setIsBatched(true);
				} else
					aParam.setIsBatched(false);
			}

			// This is the record loop
			ExtractSummary summary = null;
			// A null summary from extractData ends the run with zero rows.
			if (!isCSVHighSpeedDownload) {
				summary = extractData(aParam, rs, dbrs, ioStreamList,
						sourceHasStream, rowsToProcess, aLogPage, mPRDatabase);
				if (summary == null) {
					return 0;
				}

				rowCount = summary.getRowsProcessed();
				recalculatePercent = summary.isReCalculatePercent();
				// If XML or CSV finished successfully generate file footer
				// as necessary.
				if (aParam.getOutputFormat() == 1) {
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
				// In high-speed mode the SQL is generated by executing the content in
				// bind-variable mode, then handed to the direct download with its bind values. If
				// the content has messages, summary stays null.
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

			if (pal != null) {
				((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
				timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
				timer.startRecursiveTiming();
			}

			// The last extract time is only advanced when no error code was recorded, so a failed
			// run is repeated from the same point.
			if (errorCode == 0) {
				updateExtractTimeToDB(aParam, timer, mPRDatabase, lastExtractTime);
			}

			// On cloud, output files and the manifest are zipped, and the checksum is recorded in
			// the log page.
			if (onCloud && aParam.isIncludeManifest() && aParam.getManifestOuputFormat() != 3) {
				zipFileName = getZipFileName(aParam);
				checksum = postProcessFilesForCloud(aParam, zipFileName);
			}

		} catch (CommandLineExtractException ex) {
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
			if (isCmdLineFromActivity)
				throw new PRRuntimeException("Unable to process "
						+ aParam.getClassName());
			setMIsError();
		} finally {

			if (gThread != null) {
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

					// The sourceData page is only removed for sources without a stream.
					gThread.removePage(sourceData);
				}
			}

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
							// Shared children writers are not closed here because later classes
							// keep writing to them.
							if (!cmdLineArgs.isChildren()) {
								PREngineProvider.getExec().getOSFileUtils()
								.closeFile((Writer) writer);
							}
						} else if (mDbSchemaFile != null) {
							PREngineProvider.getExec().getOSFileUtils()
							.closeFile((Writer) writer);
							if (onCloud) addGeneratedDDLToZip(zipFileNameForDDL);
						} else {
							// In database output mode the list holds prepared statements, not
							// writers.
							DatabasePreparedStatement stmt = (DatabasePreparedStatement) writer;
							closePreparedStatement(stmt);
						}
					}
				}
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
			// This restores the thread that was current on entry. It must run even after an
			// exception, or the caller would keep this extract's thread.
			if (isMT && origThread != null) {
				ThreadContainer.put(origThread);
			}
			// Result set and statements are closed before their connection is returned. Batch
			// statements are closed after that.
			closeStatements(rs, select, update, rsrp);

			// to avoid connection leaks
			if (conn != null)
				mConnMgr.returnConnection(conn);

			// closes all the batch inserts and updates
			closeDbStatements(aParam);

			if (logConnection != null)
				mConnMgr.returnConnection(logConnection);
		}

		// On cloud, compressed XML and CSV files are deleted once they have been zipped.
		if (isCompressed && onCloud && aParam.getOutputFormat() == 2) {

			deleteXMlCSVoutputFiles(mListofFiles);
		} else if (isCompressed && onCloud && aParam.getOutputFormat() == 1) {

			deleteXMlCSVoutputFiles(mListofFiles);
		}
		// Rows that failed are not counted as retrieved. This same difference is also the method's
		// return value and the pyRowsProcessed entry.
		int totalInstancesRetrieved = rowCount - errorCount;
		oLog.infoForced("# Total Instances retrieved: "+ totalInstancesRetrieved);
		// The counters are updated under metricsLock because several extract threads can run on
		// one instance when BIX is multi-threaded.
		synchronized (metricsLock) {
			mRowsUpdated += (rowCount - errorCount);
			mRowsErrored += errorCount;
		}

		if (mIsDbLogging) {

			// After we have processed the entity record a row in the database
			// saying how many entities were processed successfully
			if (recalculatePercent) {
				// Share of rows extracted without error, formatted with "00.00%". With 200 rows
				// and 10 errors this gives 190/200 = "95.00%", and a single-digit share prints as
				// "05.00%". Zero rows yields "0" instead of dividing by zero.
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

			// Any row error reports a partial percentage. Otherwise "100%" is written unless
			// errBool is set, and a manifest failure replaces the success message.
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

}
