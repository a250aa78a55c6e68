package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseUtilsCommon;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable {

	private IPRThread gThread;

	private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

	private static boolean mIsError = false;
	private ConnectionManager mConnMgr = null;
	private EngineDatabase mDbImpl = null;
	private String mTenantName = null;
	private String mTenantId = null;
	private String mId = null;
	private String mStoreId = null;
	private Object metricsLock = new Object();
	private int mRowsUpdated;
	private int mRowsSkipped;
	private int mRowsErrored;
	private double mCPUTime;
	private ClassMap mClassMap = null;
	private ClipboardPage errPage = null;
	private boolean errBool = false;

	private int commitCount = 0;
	private int errorCount = 0;
	private double checkTotal = 0;
	private double batchCheckSum = 0;
	private List<String> pzInskeyList = new ArrayList<>();
	private int mBatchCount = 0;
	private String mExtractName = null;
	private Map<String, byte[]> mData = null;

	private static boolean isCmdLineFlow = false;
	private static boolean isCmdLineFromActivity = false;

	private static boolean isMT = false;

	private static String caseIdentifier = "MIXED";

	private ExtractCmdLineArgs cmdLineArgs = null;
	private ExtractSettings extractSettings;

	/**
	 * Runs the queued inserts of every extract node as one batch and commits them together.
	 * Returns 0 on success, -1 for a failure the run can continue past, and -99 for a failure that
	 * should stop a command-line run.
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
				// One commit covers all nodes, and it uses the connection of the last node
				// iterated. This assumes every node shares that connection. If the node map is
				// empty, connection stays null and the commit throws.
				connection.commit();

				// The batch checksum is added to the running total only after a successful commit,
				// so the manifest total counts committed rows only.
				if (aParam.isIncludeManifest())
					checkTotal = checkTotal + batchCheckSum;
				commitCount += mBatchCount;

			} catch (SQLException sqlEx) {
				oLog.error("Severe SQL Exception: " + sqlEx.getMessage(), sqlEx);
				try {
					connection.rollback();
					// After a rollback the instance counts for the batch are decremented so the
					// manifest matches what was actually written.
					if (aParam.isIncludeManifest())
						decrementInstanceCounts();

				} catch (SQLException e) {
					oLog.error("Error on rolling back after failure in Batch Execution ", e);
				}

				// The whole batch counts as errored, because the rollback discards every row in
				// it, not only the failing one.
				errorCount += mBatchCount;
				oLog.error("Batch Failure occured on table: " + curNode.mTable);
				oLog.error("Skipping " + pzInskeyList.size() + " Instances due to errors in the following Instances: ");
				oLog.error("List of pzInskeys of skipped/failed records in this batch Execution: ");
				for (int i = 0; i < pzInskeyList.size(); i++) {
					oLog.error("Batch Failed: pzInskey of the record that was not inserted : " + pzInskeyList.toArray()[i]);
				}
				// Pending batches on every node are cleared before returning -1. Otherwise rows
				// from the failed batch would run again with the next executeBatch.
				if (cmdLineArgs.isIgnoreError() || (!isCmdLineFlow)) {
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
					// Without ignore-error on the command line, a failed batch returns -99 instead
					// of -1. The queued statements are left uncleared, so the caller can treat -99
					// as fatal.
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

	/**
	 * Runs one insert immediately. Any failure is logged with the row's pzInsKey and returned as
	 * false instead of thrown, so the caller decides whether to skip the row.
	 */
	boolean insertRow(ClipboardPage aPage, DatabasePreparedStatement insert) {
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
	 * Returns the database column length for a property. It falls back to the declared precision,
	 * or to 32 when the precision is blank or not positive. For example, a precision of "0" gives
	 * 32. A precision that is not a number throws NumberFormatException out of this method.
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
				DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(aNode.mConnection.getDBName());
				// A qualified name such as "SCHEMA.TABLE" is split at the first dot. Its schema
				// part takes priority over the database's default schema.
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
						// A null schema means it could not be determined. getTableSchemaName is
						// still asked to resolve one.
						tempSchemaName = null;
					}
				}
			} catch (DatabaseException e) {
				oLog.error("Unable to determine schema name ", e);
				tempSchemaName = null;
			}

			// Table and column names are converted to the database's case before the metadata
			// lookup, so the name matching does not miss because of case.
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
					// Besides returning the length, the column type and length found are stored on
					// the property, so later steps can reuse them.
					colLength = aColumn.getLength();
					aProp.mColumnType = aColumn.getType();
					aProp.mColumnLength = colLength;
					break;
				}
			} catch (DatabaseException e) {
				// On a metadata failure the precision-based length is still returned.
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

	/**
	 * With time, the pattern yields something like "240131235959123 ", which includes a trailing
	 * space. Without time it yields "240131".
	 */
	private String getDateTime(boolean aShowTime) {
		DateFormat dateFormat = null;
		if (aShowTime) {
			dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS ");
		} else {
			dateFormat = new SimpleDateFormat("yyMMdd");
		}
		Date date = new Date();
		return dateFormat.format(date);
	}

	String replaceWildcards(String aString, ExtractParameters aParam) {
		ExtractDetails extractDetails = populateExtractDetails();
		boolean retainOrginalNameCSV = extractSettings.retainOriginalNameCSV();
		aString = ExtractCommonUtils.replaceWildcards(aString, aParam, extractDetails, retainOrginalNameCSV);
		return aString;
	}

	/**
	 * In multi-tenant mode an explicit command-line tenant name wins. Otherwise the name is looked
	 * up from the tenant hash in mTenantId.
	 */
	void setMTParameters() {
		if (isMT) {
			mTenantName = cmdLineArgs.getTenantName();
			if (StringUtils.isBlank(mTenantName)) {
				ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(mTenantId);
				mTenantName = tenantInfo.getTenantName();
			}
		}
	}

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
					// A name that does not match pxInsName exactly takes its class from the text
					// before "!". A name without "!" would make substring throw, and the failure
					// lands in the generic catch below.
					if (!page.getProperty("pxInsName").getStringValue().equals(insName.toUpperCase()))
						page.putString("pyClassName", insName.substring(0, insName.indexOf("!")));

					mExtractName = page.getString("pyPurpose");
					// mId is set from the first rule read, or replaced when it still equals the
					// current rule's purpose.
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
			// aTable is only logged when null, so the next line would then throw. That exception
			// is caught below as a failure to read the rules.
			String databaseName = aTable.getDBName();

			conn = mConnMgr.getConnection(databaseName, null, true);

			if (conn == null) {
				throw new PRRuntimeException("Database instance is not initialized");
			}

			// The query reads the stored stream of each named extract rule. There is one
			// placeholder per instance name, joined with OR.
			String selectStatement = "select pzPVStream from " + aTable.getFullyQualifiedTableName();

			String whereClause = " where pxObjClass = 'Rule-Admin-Extract' AND (";
			int whereSize = aInstanceList.size();

			// For 3 names the clause becomes "pxInsName = ? OR pxInsName = ? OR pxInsName = ?". An
			// empty list leaves "AND ( )", which is not valid SQL.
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
			// The trailing ")" closes the OR group, or the tenant group in multi-tenant mode.
			String stmt = selectStatement + whereClause + " ) ";

			mData = new HashMap<>(aInstanceList.size());

			extractStatement = conn.prepareStatement(stmt, "Rule-Admin-Extract", "Select", aTable.getFullyQualifiedTableName());

			// Parameters are bound in list order, trimmed and upper-cased to match the stored
			// pxInsName. Tenant values take positions whereSize+1 and whereSize+2.
			for (int i = 1; i <= whereSize; i++) {
				String paramval = (String) iter.next();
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

			// The column type is read once, so each row's stream is decoded the same way whether
			// it is a blob or another binary type.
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
					// Raw rule bytes are kept by pxInsName, so a later step can rebuild the rule
					// without a second query.
					mData.put(page.getString("pxInsName"), data);
					mExtractName = page.getString("pyPurpose");
					if (mId == null || mId.equals(mExtractName)) {
						mId = page.getString("pzInsKey");
						mStoreId = page.getString("pzInsKey");
					}
				}
			}

			// Zero rows is fatal only on the command line. Otherwise it is only logged.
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

			// The statement, result set and connection are released even when reading fails. A
			// close error is logged, and the connection is not returned if the close throws first.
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
	 * Builds one ExtractParameters per valid class under the rule's pzInsKey. With children
	 * enabled, the rule's own class comes first and each valid descendant class follows once.
	 * Invalid classes are skipped, so the list can be empty.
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

}
