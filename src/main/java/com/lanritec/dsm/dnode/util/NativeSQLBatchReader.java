/*
 * Runs one query, given as a NativeSQLBuilder or as a ReportContent, over a single forward-only,
 * read-only JDBC statement and returns the rows one at a time as clipboard pages. The constructor
 * does the database work: it generates the SQL, opens the connection, sets holdability and, on
 * PostgreSQL, auto-commit, then binds the values, executes the statement and keeps the result
 * iterator. hasNext and next then read rows lazily, fetching batchSize rows at a time. release
 * must follow, because it restores auto-commit and closes the packager that owns the connection
 * and cursor.
 */
package com.lanritec.dsm.dnode.util;

import com.lanritec.decision.dsm.batch.BatchReader;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.metrics.Stopwatch;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.ListInformation;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecificationImpl;
import com.lanritec.belvarex.data.internal.access.NativeSQLResultSetPackagerImpl;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.rd.querygen.SqlQueryGenerator;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLAPIResolver;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a NativeSQL-based {@link BatchReader}, a mechanism for
 * iterating through a large data set. The current implementation is based on
 * JDBC forward-only cursors.
 */
public class NativeSQLBatchReader implements BatchReader, Iterator<ClipboardPage> {

	private static final Logger log = LoggerFactory.getLogger(NativeSQLBatchReader.class);
	private static final String UNABLE_TO_QUERY_THE_DATABASE = "Unable to query the database";
	/**
	 * Used as the JDBC fetch size when the caller gives no batch size.
	 */
	private static final int DEFAULT_BATCH_SIZE = 250;
	/**
	 * Passed on as maxRecords by the constructor that takes no record limit.
	 */
	private static final int ALL_RECORDS = 0;
	// postgresql specific constant, work only for postgresql jdbc driver
	private static final String POSTGRESQL = "postgresql";

	/**
	 * Shared by all instances; it turns a built query into the ReportContent that the main
	 * constructor consumes.
	 */
	private static final NativeSQLAPIResolver sqlResolver = new NativeSQLAPIResolver();
	private final SqlQueryGenerator sqlGenerator = new SqlQueryGenerator();
	private final String className;

	private ResultSetIterator resultSetIterator;
	private final PublicAPI tools;
	private final int batchSize;
	private final Stopwatch nextResult, buildPage, createSql, prepStatement, executeQuery;
	/**
	 * Maps each field's hashed value to its column alias, so that result keys can be renamed to
	 * property names in convertToPage.
	 */
	private final Map<String, String> aliasToPropertyMap;
	private NativeSQLResultSetPackagerImpl packager;
	private DatabaseConnection connection;
	/**
	 * Set in init only when the database product is PostgreSQL; release reads it to decide whether
	 * to switch auto-commit back on.
	 */
	private boolean manageAutoCommit;

	/**
	 * @param tools
	 *            the tools to retrieve the data set through
	 * @param queryBuilder
	 *            the query to execute
	 * @param className
	 *            the type of <code>Object</code>s in the result set
	 * @param maxRecords
	 *            the maximum number of records to retrieve
	 * @param metrics
	 *            the performance metrics collector
	 */
	public NativeSQLBatchReader(PublicAPI tools, NativeSQLBuilder queryBuilder, String className, int maxRecords, int batchSize, PerformanceMetrics metrics) {
		// The builder's query is resolved against the requestor's thread into a ReportContent
		// before delegating.
		this(tools, sqlResolver.resolve(queryBuilder.build(), null, tools.getThread()), className, maxRecords, batchSize, metrics);
	}

	public NativeSQLBatchReader(PublicAPI tools, NativeSQLBuilder queryBuilder, String className, int maxRecords) {
		this(tools, queryBuilder, className, maxRecords, DEFAULT_BATCH_SIZE, new PerformanceMetrics.NonMeasuringMetrics());
	}

	public NativeSQLBatchReader(PublicAPI tools, NativeSQLBuilder queryBuilder, String className) {
		this(tools, queryBuilder, className, ALL_RECORDS);
	}

	/**
	 * @param tools
	 *            the tools to retrieve the data set through
	 * @param reportContent
	 *            the ReportContent to execute
	 * @param className
	 *            the type of <code>Object</code>s in the result set
	 * @param maxRecords
	 *            the maximum number of records to retrieve
	 * @param metrics
	 *            the performance metrics collector
	 */
	public NativeSQLBatchReader(PublicAPI tools, ReportContent reportContent, String className, int maxRecords, int batchSize, PerformanceMetrics metrics) {
		this.tools = tools;
		this.className = className;
		this.batchSize = batchSize;

		// The stopwatches must exist before init runs, because init starts and stops them.
		createSql = metrics.getStopwatch("Create sql query");
		prepStatement = metrics.getStopwatch("Create prepared statement");
		nextResult = metrics.getStopwatch("Fetch next result from DB");
		buildPage = metrics.getStopwatch("Build clipboard page");
		executeQuery = metrics.getStopwatch("Execute query");
		aliasToPropertyMap = buildAliasToPropertyMap(reportContent);
		init(tools, reportContent, className, maxRecords);
	}

	public NativeSQLBatchReader(PublicAPI tools, ReportContent reportContent, String className, int maxRecords) {
		this(tools, reportContent, className, maxRecords, DEFAULT_BATCH_SIZE, new PerformanceMetrics.NonMeasuringMetrics());
	}

	/**
	 * Later calls overwrite earlier entries that share a hashed key, so a group field takes
	 * precedence over an aggregate or list field with the same hash.
	 */
	private Map<String, String> buildAliasToPropertyMap(ReportContent content) {
		final Map<String, String> result = new HashMap<>();
		putEntries(content.getListFields(), result);
		putEntries(content.getAggregateFields(), result);
		putEntries(content.getGroupFields(), result);
		return result;
	}

	private void putEntries(List<? extends ProjectionField> fields, final Map<String, String> map) {
		for (ProjectionField field : fields) {
			final String key = field.getHashedValue();
			final String value = field.getColumnAlias();
			// A field lacking either value is skipped, so its result key reaches the page
			// unchanged.
			if (key != null && value != null) {
				map.put(key, value);
			}
		}
	}

	private void init(PublicAPI tools, ReportContent reportContent, String className, int maxRecords) {
		createSql.start();
		String sql = sqlGenerator.generateQuery(reportContent, tools.getThread());
		EngineDatabase database = (EngineDatabase) tools.getDatabase();
		List<PreparedStatementInsert> prepStmtInserts = new ArrayList<>();

		// Rewrites the SQL for the report's prepared values and collects the inserts into
		// prepStmtInserts. The specification takes this list and later supplies the values bound
		// to the statement.
		sql = DatabaseUtils.preProcessQuery(sql, reportContent.getPreparedValues(), prepStmtInserts);
		createSql.stop();

		log.debug("Performing query: {}", sql);
		long now = System.currentTimeMillis();

		prepStatement.start();
		NativeSQLListSpecificationImpl spec = new NativeSQLListSpecificationImpl(sql, database, prepStmtInserts, className, maxRecords, batchSize);
		packager = new NativeSQLResultSetPackagerImpl(spec, database);

		// May be null; it is only passed on for statement tracking and error reports.
		final String qualifiedTableName = spec.getTable() == null ? null : spec.getTable().getFullyQualifiedTableName();

		try {
			connection = packager.getConnection();
			final DatabaseMetaData dbMetaData = connection.getRawConnection().getMetaData();
			// auto-commit is managed only for PostgreSQL
			manageAutoCommit = POSTGRESQL.equalsIgnoreCase(dbMetaData.getDatabaseProductName());

			// Prefers closing cursors at commit and otherwise keeps the driver's default
			// holdability. It is set before the statement is prepared, so the statement is created
			// under it.
			int holdability = dbMetaData.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT) ? ResultSet.CLOSE_CURSORS_AT_COMMIT : dbMetaData.getResultSetHoldability();
			connection.getRawConnection().setHoldability(holdability);
			// The PostgreSQL JDBC driver honours the fetch size with a streaming cursor only while
			// auto-commit is off; with auto-commit on, it would load the whole result into memory.
			if (manageAutoCommit) {
				connection.setAutoCommit(false);
			}
			PreparedStatement rawPreparedStatement = connection
					.getRawConnection()
					.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			final DatabasePreparedStatement stmt = SQLSelector.getDatabasePreparedStatement(
					rawPreparedStatement,
					sql,
					className,
					spec.getSQLOperation(),
					qualifiedTableName,
					(DatabaseConnectionImpl) connection,
					(IPRThread) tools.getThread());

			ListInformation listInfo = new ListInformation();

			// Binds the specification's insert values to the statement's placeholders for the
			// condition columns.
			PageDatabaseMapperImpl.getInstance().fillInStatementFromValList(
					spec.getQueryInserts(listInfo),
					spec.getQueryConditionColumnList(listInfo),
					stmt,
					(IPRThread) tools.getThread());

			// Sets how many rows each round trip to the database fetches.
			stmt.setFetchSize(batchSize);
			prepStatement.stop();

			executeQuery.start();
			stmt.execute();
			// The packager wraps the open result set, and the iterator it returns reads further
			// rows only as next is called.
			packager.packageResults(stmt, listInfo);
			resultSetIterator = packager.getResults();
			executeQuery.stop();

			if (log.isDebugEnabled()) {
				log.debug("Query {} executed (without reading results) in {} ms.", sql, System.currentTimeMillis() - now);
			}

		} catch (DatabaseException e) {
			// The packager is created before the try block, so it is never null here. release
			// restores auto-commit and closes the packager before the exception is rethrown.
			e.setSQL(sql);
			packager.reportError(e);
			release();
			throw new PRRuntimeException(UNABLE_TO_QUERY_THE_DATABASE, e);
		} catch (SQLException e) {
			// A raw JDBC failure is converted into a DatabaseException that carries the table name
			// and SQL, so both failure paths report and clean up the same way.
			DatabaseException dbex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, UNABLE_TO_QUERY_THE_DATABASE, qualifiedTableName, sql, null);
			packager.reportError(dbex);
			release();
			throw new PRRuntimeException(UNABLE_TO_QUERY_THE_DATABASE, dbex);
		}
	}

	@Override
	public boolean hasNext() {
		// Returns false when init never stored an iterator.
		return resultSetIterator != null ? resultSetIterator.hasNext() : false;
	}

	/** Remove is not supported */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("NativeSQLBatchIterator does not support remove");
	}

	@Override
	public ClipboardPage next() {
		try {
			nextResult.start();
			StringMap result = resultSetIterator.next();
			nextResult.stop();
			buildPage.start();
			ClipboardPage page = convertToPage(result, className);
			buildPage.stop();
			return page;
		} catch (DatabaseException e) {
			throw new PRRuntimeException("Cannot get the next record for batch iterator", e);
		}
	}

	/**
	 * Must be called when you are done with the batch reader, or you <strong>will</strong>
	 * leak JDBC cursors.
	 */
	@Override
	public void release() {
		try {
			if (manageAutoCommit && connection != null) {
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			log.error("Unable to set auto commit flag on", e);
		} finally {
			try {
				packager.close();
			} catch (Exception e) {
				log.error("There was an issue during result set packager close", e);
			}
		}
	}

	/**
	 * Blank values are not written, so those properties stay unset on the page; every other key is
	 * renamed through mapToProperty.
	 */
	private ClipboardPage convertToPage(StringMap map, String className) {
		ClipboardPage page = tools.createPage(className, "");
		for (String key : (Set<String>) map.keySet()) {
			final String value = map.getString(key);
			if (StringUtils.isNotBlank(value)) {
				page.putString(mapToProperty(key), value);
			}
		}
		return page;
	}

	private String mapToProperty(String name) {
		final String propertyName = aliasToPropertyMap.get(name);
		// A key with no alias entry is used as the property name unchanged.
		return propertyName != null ? propertyName : name;
	}
}
