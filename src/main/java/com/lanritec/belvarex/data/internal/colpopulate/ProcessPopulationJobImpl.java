/*
 * Runs one column population job as a loop over chunks of instance keys. populate switches the
 * thread to the job's ruleset list, or else to its access group, then runs populateColumns and
 * restores the original setting in a finally block. In each pass the previous end key becomes the
 * start key and a new end key is computed, either by prepared statements or by a generated rank
 * query. The expose object then saves the instances in that key range. After each chunk the count,
 * percentage, status and error messages are saved through the job manager, and the loop stops when
 * no end key is left, the job is cancelled, or the expose log reports a timeout.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ColPopulationConstants.JobStatus;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClause;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.RankClause;
import com.lanritec.belvarex.data.external.sqlgeneration.RankClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClause;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.sqlgen.IColPopulationSQL;
import com.lanritec.belvarex.data.internal.colpopulate.utils.ColPopulationUtils;
import com.lanritec.belvarex.deploy.external.util.IExpose;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ReIndexType;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeOptions;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Perform execution of the column population job
 */
public class ProcessPopulationJobImpl implements IProcessPopulationJob
	{

	private static final String VERSION = ModuleVersion
			.register("$Id: ProcessPopulationJobImpl.java 184145 2016-03-29 05:20:48Z devuser1 $"); //$NON-NLS-1$

	/**
	 * Built in the constructor from the options below; populateData calls its saveInstances for
	 * each chunk, and updateInstancesProcessedCount reads its error messages.
	 */
	private IExpose aColumnExposer = null;

	/**
	 * Configured once in the constructor and passed to ctorExpose. populateData resets the key
	 * range, access group, ruleset list and app key on it before every save, and
	 * updateInstancesProcessedCount reads the operation status from its move log.
	 */
	ReindexAndExposeOptions options = null;

	//initialize the logger
	static final LogHelper oLog = new LogHelper(ProcessPopulationJobImpl.class);

	/**
	 * Clipboard reference to the first row of a results page, where the single MAX row of the rank
	 * query lands.
	 */
	private static final String FIRST_RESULT = ".pxResults(1)";

	/**
	 * Constructor
	 * @throws DatabaseException
	 * @throws IOException
	 */
	public ProcessPopulationJobImpl(ColPopulationJob aJob) throws DatabaseException, IOException
		{
		// Reindexing follows the job's resave flag and, when it is on, is always of the FULL type;
		// filters, termination time and columns to update come straight from the job.
		options = new ReindexAndExposeOptions();
		options.setReIndex(aJob.isResaveIndex());
		options.setReindexType(ReIndexType.FULL.name());
		options.setExposeFilters(aJob.getFilters());		
        options.setTerminationTime(aJob.getTerminationTime());
        options.setColumnToUpdate(aJob.getColumnsToUpdate());
		
		// The expose object writes its output to standard output.
		aColumnExposer = PREngineProvider.getDeploy().ctorExpose(System.out, options);
		}

	@Override
	public JobStatus populate(ColPopulationJob aJob, PRThread aThread) throws InvalidLocaleException, InvalidConfigurationException, ColumnPopulationException, DatabaseException, NotSupportedException, InvalidStreamError, SQLException
		{
		JobStatus jobStatus = null;
		String userAccessGroup = aJob.getAccessGroup();
		// The current access group and ruleset list are captured before any change so the finally
		// block can put them back.
		String batchReqAcsGrp = ((IAuthorization) aThread.getAuthorization()).getCurrentAccessGroup();
		List origRSL = ((IAuthorization) aThread.getAuthorization()).getRuleSets().toListOfStrings();
		try
			{
			// A job ruleset list takes precedence over its access group, so only one of the two is
			// applied, and the finally block undoes that same branch.
			if (aJob.getRuleSetList() != null)
				{
				((IAuthorization) aThread.getAuthorization()).alterRuleSetList(4, aJob.getRuleSetList());
				}
			else if (userAccessGroup != null)
				{
				((IAuthorization) aThread.getAuthorization()).replaceAccessGroup(aThread, userAccessGroup);
				}
			jobStatus = populateColumns(aJob, aThread);
			}
		finally
			{
			// This runs even when populateColumns throws, so the thread does not keep the job's
			// authorization after the job ends.
			if (aJob.getRuleSetList() != null)
				{
				// reset back the RS list
				((IAuthorization) aThread.getAuthorization()).alterRuleSetList(4, origRSL);
				}
			else if (userAccessGroup != null)
				{
				// reset the acsgrp
				((IAuthorization) aThread.getAuthorization()).replaceAccessGroup(aThread, batchReqAcsGrp);
				}
			}
		return jobStatus;
		}

	/**
	 * Populate columns
	 * 
	 * @param aJob
	 * @param aThread
	 * @return job status
	 * @throws ColumnPopulationException
	 * @throws DatabaseException
	 * @throws NotSupportedException
	 * @throws InvalidStreamError
	 * @throws SQLException
	 */
	private JobStatus populateColumns(ColPopulationJob aJob, PRThread aThread) throws ColumnPopulationException, DatabaseException, NotSupportedException, InvalidStreamError, SQLException
		{
		// A new job manager is used to persist progress after every chunk; the SQL generator is
		// chosen for the job's class and database and decides how end keys are found.
		IColPopulationJobManager jobManager = new ColPopulationJobManagerImpl();
		EngineDatabase db = (EngineDatabase) aThread.getDatabase();
		IColPopulationSQL sqlGenerator = ColPopulationUtils.getSQLGenerator(aJob.getClassName(), db);
		int processed = 0;

		do
			{
			// Each chunk starts where the previous one ended; on the first pass, whatever end key
			// the job already holds becomes the start key.
			aJob.setStartKey(aJob.getEndKey());
			setEndKeyToProcess(aJob, db, sqlGenerator, aThread);

			// A null or blank end key means no instances remain past the start key, so the job
			// ends as complete before anything is saved.
			if (aJob.getEndKey() == null || aJob.getEndKey().trim().equals(""))
				{
				return JobStatus.COMPLETE;
				}
			// now set the end key and populate the data for that key chunk
			processed = populateData(aJob, aThread);
			updateInstancesProcessedCount(jobManager, aJob, aThread, db, processed);
			// Cancellation is only checked after a chunk has been saved and recorded, so it takes
			// effect at a chunk boundary.
			if (JobStatus.CANCEL.getValue().equals(aJob.getStatus()))
				{
				return JobStatus.CANCEL;
				}
			}
			while(!JobStatus.TIMEDOUT.getValue().equals(aJob.getStatus()));
			return JobStatus.TIMEDOUT;
		}

	/**
	 * Copies the current chunk range and the job's authorization settings into the shared options,
	 * then returns the count from saveInstances, which is added to the processed total.
	 */
	private int populateData(ColPopulationJob aJob, PRThread aThread) throws DatabaseException, InvalidStreamError, SQLException {
		options.setStartKey(aJob.getStartKey());
		options.setEndKey(aJob.getEndKey());
		options.setAccessGroup(aJob.getAccessGroup());
		options.setRuleSetList(aJob.getRuleSetList());
		options.setAppInskey(aJob.getAppInsKey());
		return aColumnExposer.saveInstances(aThread, aJob.getClassName());
	}

	/**
	 * Set the end key of the next chunk of instances to process on the job
	 * 
	 * @param aJob
	 *            - the column population job
	 * @param aDb
	 *            - database of the current thread
	 * @param sqlGenerator
	 *            - SQL generator for the class
	 * @param gThread
	 *            - current thread
	 * @throws DatabaseException
	 */
	private static void setEndKeyToProcess(ColPopulationJob aJob, EngineDatabase aDb, IColPopulationSQL sqlGenerator, PRThread gThread) throws DatabaseException {
		// Generators that support limit/offset get end keys through prepared statements; the
		// others use the generated MAX-over-rank query below.
		if (sqlGenerator.supportsLimitOffset())
			{
			aJob.setEndKey(getEndKeyOptimized(aJob, aDb, sqlGenerator));
			}
		else
			{
			ClipboardPage outputPage = gThread.createPage("Code-Pega-List", "");
			outputPage.putString("pyObjClass", aJob.getClassName());
			// Outer query: MAX of the key column, named pzEndKey, taken over the ranked subquery,
			// giving the last key of the chunk.
			String aMinChunkKey = aJob.getStartKey();
			SQLSelectFactory qry = new SQLSelectQueryFactory();
			//forming the select query
			ISQLSelectQueryCreator selectQry = qry.createSQLSelectQuery();
			FieldInfo f1 = new FieldInfoImpl("\"pzInskey\"", "pzEndKey", "pc1");
			SelectClause sci = SelectClauseImpl.getInstance();
			sci.addAggregateField(f1, SQLConstants.SUMMARY_FUNCTION.MAX);
			selectQry.setSelectClause(sci);
			//forming the rank query
			ISQLSelectQueryCreator aCreateSubQuery = qry.createSQLSelectQuery();
			FieldInfo F1 = new FieldInfoImpl("pzInskey", "pzEndKey", "pc1");
			SelectClause sci1 = SelectClauseImpl.getInstance();
			sci1.addListField(F1);
			aCreateSubQuery.setSelectClause(sci1);
			FromClause fromClause = new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, aJob.getClassName(), "pc1");
			aCreateSubQuery.setFromClause(fromClause);
			FieldInfo filterName1 = new FieldInfoImpl("pxObjClass", "ObjClass", "pc1");
			FieldInfo filterValue1 = new FieldInfoImpl("'" + aJob.getClassName() + "'", "ClassName", "pc1", true);
			Filter filter1 = new FilterImpl("FA1", filterName1, filterValue1, SQLConstants.FILTEROPERATORS.EQUAL);
			WhereClause whereClause = WhereClauseImpl.getInstance();
			// With no start key (the first chunk) only the class filter applies; otherwise keys
			// must also be greater than the start key, joined with AND.
			if ((aMinChunkKey != null && !"".equals(aMinChunkKey))) {
				FieldInfo filterName2 = new FieldInfoImpl("pzinskey", "ObjClass", "pc1");
				// escape quotes so the key stays a single SQL literal
				FieldInfo filterValue2 = new FieldInfoImpl("'" + aMinChunkKey.replace("'", "''") + "'", "MinChunk", "pc1", true);
				Filter filter2 = new FilterImpl("FA2", filterName2, filterValue2, SQLConstants.FILTEROPERATORS.GREATERTHAN);
				whereClause.addFilter(filter1);
				whereClause.addFilter(filter2);
				whereClause.setFilterLogic(filter1.getFilterLabel() + " AND " + filter2.getFilterLabel());
			} else {
				whereClause.addFilter(filter1);
				whereClause.setFilterLogic(filter1.getFilterLabel());
			}
			aCreateSubQuery.setWhereClause(whereClause);
			FieldInfo aRankFieldInfo = new FieldInfoImpl("pzInskey", "rank1", "pc1");
			String aNumRows = Integer.toString(25000);
			RankClause rankClause = new RankClauseImpl(SQLConstants.PARTITION_TYPE.ALL, SQLConstants.RANK_TYPE.BOTTOM_RANKED, aRankFieldInfo, aNumRows);
			aCreateSubQuery.setRankClause(rankClause);
			// Tenant qualification is turned off for both the subquery and the main query.
			aCreateSubQuery.setbIsQryTenantQaulified(false);
			FromClause fromClause1 = new FromClauseImpl(SQLConstants.FROM_TYPE.SUBQUERY, "", "pc1");
			//build the main query
			selectQry.setSubQuery(aCreateSubQuery);
			selectQry.setFromClause(fromClause1);
			selectQry.setbIsQryTenantQaulified(false);
			//execute the query
			aDb.executeRDB(selectQry, outputPage);
			// The single result row holds the MAX key; when no keys match, this value is what
			// populateColumns treats as the end of the job.
			String maxInsHandle = outputPage.getPage(FIRST_RESULT).getString("pzEndKey");
			aJob.setEndKey(maxInsHandle);
			}
		}

	/**
	 * Calculate the end key of the next chunk with a prepared statement, falling back to the final end key
	 * 
	 * @param aJob
	 * @param aDb
	 * @param sqlGenerator
	 * @return end key of the next chunk
	 * @throws DatabaseException
	 */
	private static String getEndKeyOptimized(ColPopulationJob aJob, EngineDatabase aDb, IColPopulationSQL sqlGenerator)
		throws DatabaseException {
		try {
			ClassDefinition classDef = aDb.getClassDef(aJob.getClassName());
			// The first statement asks for the end key of a chunk of 25,000 keys after the start
			// key.
			String query = sqlGenerator.getEndKeySQL(aJob.getStartKey(), classDef, 25_000);
			String endKey = withPreparedStatement(aDb.getThread(), query, classDef, stmt -> {
				sqlGenerator.fillInPreparedStatementForEndKey(stmt, aJob.getStartKey(), classDef);
				return executeAndReturnFirst(stmt);
			});
			// When the chunk query yields no key, the final end key query is run with the same
			// bindings; an empty result from it ends the job in populateColumns.
			if (!Strings.isNullOrEmpty(endKey)) return endKey;
			query = sqlGenerator.getFinalEndKeySQL(aJob.getStartKey(), classDef);
			return withPreparedStatement(aDb.getThread(), query, classDef, stmt -> {
				sqlGenerator.fillInPreparedStatementForEndKey(stmt, aJob.getStartKey(), classDef);
				return executeAndReturnFirst(stmt);
			});
		} catch (DatabaseException | SQLException sqle) {
			throw new DatabaseException(sqle, "Error while trying to calculate end key for column population batch.");
		}
	}

	/**
	 * Returns column 1 of the first row, or null when the query returns no rows; the
	 * try-with-resources block closes the result set either way.
	 */
	private static String executeAndReturnFirst(DatabasePreparedStatement stmt) throws SQLException
		{
		String endKey = null;
		try (DatabaseResultSetAPI rs = stmt.executeQuery())
			{
			if (rs.next())
				{
				endKey = rs.getString(1);
				}
			}
		return endKey;
		}

	/**
	 * Lets the lambdas below throw the checked SQL and database exceptions, which standard
	 * java.util.function types can't.
	 */
	@FunctionalInterface
	private interface ThrowingFunction<T, S> {
		S apply(T input) throws SQLException, DatabaseException;
	}

	/**
	 * Prepares a SELECT statement on a connection to the class's database, hands it to the
	 * function and closes it in finally, even when preparing or executing fails.
	 */
	private static String withPreparedStatement(IPRThread thread, String query, ClassDefinition classDef, ThrowingFunction<DatabasePreparedStatement, String> function)
			throws SQLException, DatabaseException {
		return withConnection(thread, classDef.getDatabase(), conn -> {
			DatabasePreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(query, classDef.getName(), "SELECT", "");
				return function.apply(stmt);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		});
	}

	/**
	 * Takes a connection from the broker's JDBC connection manager and hands it back in finally,
	 * whether the function returns or throws.
	 */
	private static String withConnection(IPRThread thread, String dbName, ThrowingFunction<DatabaseConnection, String> function) throws SQLException, DatabaseException {
		DatabaseConnection conn = null;
		try {
			conn = DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager().getConnection(dbName, thread, false);
			return function.apply(conn);
		} finally {
			DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager().returnConnection(conn);
		}
	}

	/**
	 * update the count of successful instances processed in job manager
	 * 
	 * @param aJobManager
	 * @param aJob
	 * @param aThread
	 * @param aDb
	 * @param processed
	 * @throws ColumnPopulationException
	 */
	private void updateInstancesProcessedCount(IColPopulationJobManager aJobManager, ColPopulationJob aJob, PRThread aThread, Database aDb, int processed) throws ColumnPopulationException
		{
		int percentage;
		// Example: with 90 of 100 already done and 25 processed now, the sum 115 is capped to 100.
		int processedInstances = aJob.getInstancesProcessed() + processed;
		int totalInstances = aJob.getTotalInstances();

		// cap the processed count at the total number of instances
		if (processedInstances > totalInstances)
			{
			processedInstances = totalInstances;
			}
		aJob.setInstancesProcessed(processedInstances);
		// A zero total gives 100 percent instead of dividing by zero; otherwise, for example, 30
		// of 120 gives 3000 / 120 = 25.
		if (totalInstances != 0)
			{
			percentage = (processedInstances * 100) / totalInstances;
			}
		else
			{
			percentage = 100;
			}
		aJob.setProgressPercent(percentage);
		// The expose log's pyOperationStatus is the only source of TIMEDOUT here, and that status
		// is what stops the chunk loop.
		String opStatus = options.getMoveLog().getLogPage().getString("pyOperationStatus");
		if (JobStatus.TIMEDOUT.getValue().equals(opStatus))
			{
			aJob.setStatus(JobStatus.TIMEDOUT);
			}
		// Errors collected for the class are stored on the job, and the job is saved after every
		// chunk so that its progress is persisted.
		aJob.setErrorMessages(aColumnExposer.getErrorMessages(aJob.getClassName()));
		aJobManager.save(aJob, aThread);
		}
	}
