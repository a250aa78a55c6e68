/*
 * Builds SQL text for a report description: generateQuery first caches one column decorator per
 * table prefix, then hands off to a subclass's getSQLQuery. The subclass puts the statement
 * together from the protected clause builders here: INSERT, SELECT, FROM, WHERE, HAVING, GROUP BY
 * and ORDER BY, plus an optional ROW_NUMBER ranking. A ranked query is wrapped in an outer query
 * that filters on the rank's positional L column. Subreports and set queries are rendered by
 * finding the nested content by prefix and recursing through the abstract getQuery. Column naming
 * relies on prefixToDecoratorMap, so that map must be filled before any clause is built. Every
 * builder takes a pooled StringBuilder and either trades it for a String or releases it in a
 * finally block.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Order;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PartitionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialect-neutral base for SQL generation. Subclasses supply the FROM clause, hints, field and
 * column SQL, tenant qualification and the recursive getQuery used for nested reports.
 */
public abstract class AbstractSqlQueryGenerator<T extends ReportContent> extends SqlBaseQueryGenerator implements QueryGenerator<T, String> {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractSqlQueryGenerator.java 198507 2016-06-17 05:15:22Z jdoe $");
	static final LogHelper oLog = new LogHelper(AbstractSqlQueryGenerator.class);

	public static final String APPEND_HINT = "/*+APPEND*/";


	/**
	 * Renders SQL that reads a property from stored stream data instead of a plain column. It is
	 * used for fields flagged as read-from-stream in aggregates and in HAVING support columns.
	 */
	protected StreamAccessGenerator streamAccessGenerator;

	/**
	 * Renders function fields into SQL, and receives prefixToDecoratorMap so that column names
	 * inside functions get the same decoration as plain columns.
	 */
	protected FunctionGenerator functionGenerator;

	/**
	 * Maps a table prefix to the decorator built from that prefix's table information. Entries are
	 * added or overwritten by populateColumnDecoratorForEachPrefix and are not removed anywhere in
	 * this class. getColumnDelimiter and prefixedColumnName read the map and expect the prefix to
	 * be present.
	 */
	protected java.util.Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap = null;

	/**
	 * Uses the plain SQL implementations of stream access and function rendering.
	 */
	public AbstractSqlQueryGenerator() {
		streamAccessGenerator = new SqlStreamAccessGenerator();
		functionGenerator = new SqlFunctionGenerator();
		prefixToDecoratorMap = new java.util.HashMap();
	}

	/**
	 * <p>
	 * Constructor of the query generator
	 * </p>
	 */
	public AbstractSqlQueryGenerator(StreamAccessGenerator streamAccessGenerator, FunctionGenerator functionGenerator) {
		// Stores the given generators as they are; no null check is made, so a null generator only
		// fails once a field needs it.
		this.streamAccessGenerator = streamAccessGenerator;
		this.functionGenerator =functionGenerator;
		prefixToDecoratorMap = new java.util.HashMap();
	}


	/**
	 * Entry point. It returns the SQL for the whole report, or throws a GenerateQueryException
	 * after logging the failure together with the report content.
	 */
	public String generateQuery(T content, PRThread thread) {
		String query="";
		try {
			// Must run before getSQLQuery, because column names and delimiters in every clause are
			// looked up in prefixToDecoratorMap.
			populateColumnDecoratorForEachPrefix(content, thread);
			query = getSQLQuery(content,thread);
		} catch (GenerateQueryException gqEx) {
			// An exception that is already a GenerateQueryException is logged and rethrown
			// unchanged, so it is not wrapped a second time.
			logGenerateQueryExceptionAndReturnErrMsg(gqEx, content);
			throw gqEx;			
		} catch (Exception ex) {
			// Any other Exception is wrapped with the logged message as its text. Errors such as
			// the AssertionError from getFilterConditions are not Exceptions, so they pass through
			// without logging or wrapping.
			String errorMessage = logGenerateQueryExceptionAndReturnErrMsg(ex, content);
			throw new GenerateQueryException(errorMessage, ex);					
		}
		return query;
	}

	/**
	 * By calling this method, we are caching or populating ColumnDecorator for each prefix in the report
	 * once and using the prefix to ColumnDecorator for generating query. 
	 * ColumnDecorator tells how column name should be formed for custom columns
	 * @param content
	 * @param thread
	 * @throws DatabaseException
	 */
	private void populateColumnDecoratorForEachPrefix(T content, PRThread thread) throws DatabaseException {
		// Each prefix-to-class entry is resolved to table information with the report's database
		// name, alternate-database flag and schema. A prefix whose lookup returns null gets no
		// decorator, so a later getColumnDelimiter call for that prefix would throw a
		// NullPointerException.
		for (java.util.Map.Entry<String, String> mapEntry : content.getPrefixToClassMap().entrySet()) {
			DataStoreTableInformation tableInfo = QueryUtils.getTableInfoForClass(
					mapEntry.getValue(),
					content.getBasicInfo().getDatabaseName(),
					content.getBasicInfo().useAlternateDB(),
					content.getBasicInfo().getSchemaName(),
					thread);

			if (tableInfo != null) {
				prefixToDecoratorMap.put(mapEntry.getKey(), new ColumnCategorizer.ColumnDecorator(tableInfo));
			}
		}		
	}


	/**
	 * Create SQL Query for the given Report Content.
	 * 
	 * @param content
	 * @param thread
	 * @return
	 * @throws DatabaseException
	 */
	public abstract String getSQLQuery(T content, PRThread thread) throws DatabaseException ;

	/**
	 * INSERT [hint] INTO [target-class] ( insert-fields-list )
	 */
	protected String getInsertClause(T content, PRThread thread) throws ConfigurationException, DatabaseException {

		// Produces "INSERT <hint> INTO <table> ( c1 , c2 ) ". The target is either the table
		// mapped to a target class or an explicit schema.table pair.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// The subclass's applyHint text goes between INSERT and INTO. An empty hint leaves
			// only the extra spaces.
			sql.append("INSERT ").append(applyHint(content)).append(" INTO ");
			// is a dynamic report
			if (content.getInsertInfo().getTargetClass() != null) {
				// A target class is turned into its database table through the engine's class map
				// for this requestor's database, and the fully qualified table name is written.
				DatabaseTable table = (PREngineProvider.getData().getClassMap().<DatabaseTable>getTableName(content.getInsertInfo().getTargetClass(), (EngineDatabase)thread.getDatabase()));
				sql.append(table.getFullyQualifiedTableName()).append(" ");				
			} else {
				// With no target class, the explicit target table is used. A missing target schema
				// falls back to the report's own schema.
				String schemaName = content.getInsertInfo().getTargetSchema();
				String tableName = content.getInsertInfo().getTargetTable(); 
				if (schemaName == null) {
					schemaName = content.getBasicInfo().getSchemaName();
				}
				//Insert data to a Fixed table
				sql.append(" " + schemaName + "." + tableName + " ");
			}
			// Add columns to the target class
			int insertFieldsSize = content.getInsertInfo().getInsertFields().size();
			// The column list is written only when insert fields exist. For fields a, b and c the
			// loop writes "a , b , " and the last field closes it: " ( a , b , c ) ". With zero
			// fields, no list is written at all.
			if (insertFieldsSize > 0) {
				sql.append(" ( ");
				for (int i=0; i < insertFieldsSize-1; i++) {
					sql.append(content.getInsertInfo().getInsertFields().get(i).getColumnName() + " , ");
				}
				sql.append(content.getInsertInfo().getInsertFields().get(insertFieldsSize-1).getColumnName());
				sql.append(" ) ");
			} 
			// exchangeForString returns the text and hands the builder back to the pool. Setting
			// sql to null stops the finally block from releasing it a second time, while a thrown
			// exception still leads to a release. Every builder method below follows the same
			// pattern.
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Builds the outer wrapper of a ranked query in this fixed order: SELECT of the
	 * PARENT-prefixed L columns, the subclass FROM clause, the WHERE that keeps rows up to the
	 * rank limit, and the ORDER BY.
	 */
	protected String getOuterSQLQuery(T content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(getOuterSelectClause(content, thread));
			sql.append(getOuterFromClause(content, thread));
			sql.append(getOuterWhereClause(content, thread));
			sql.append(getOuterOrderByClause(content, thread));	
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Part of the set operation info that precedes the base table prefix
	 * 
	 * @param content
	 * @param thread
	 * @return
	 */
	protected String getSetOperationPrefix(T content,PRThread thread) {
		// Returns the text of the set-operation expression that comes before the first occurrence
		// of the base table prefix, plus a space. For "( A UNION B )" with base prefix A, the
		// result is "( ". The prefix must appear in the text, otherwise indexOf gives -1 and
		// substring throws.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			String setOperationInfo = content.getSetOperationInfo();
			sql.append(setOperationInfo.substring(0, setOperationInfo.indexOf(content.getBasicInfo().getBaseTablePrefix())));
			sql.append(" ");
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * UNION ALL
	 * SELECT [inner fields] FROM 
	 * 
	 * @param setqueries
	 * @param content
	 * @param thread
	 * @return
	 */
	protected String getInnerSetQueries(List<SubReport> setqueries, T content, PRThread thread) {
		// Renders the part of the set-operation expression from the base prefix onward. Keywords
		// and parentheses are copied, the base prefix itself is dropped, and each other token is
		// replaced by the SQL of the set query that has that prefix.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// With no set queries, the empty pooled builder is traded for an empty string and
			// returned straight away.
			if (setqueries.isEmpty()) {
				try {
					String s = StringBuilderFactory.exchangeForString(sql);
					sql = null;
					return s;
				} finally {
					if (sql != null) {
						StringBuilderFactory.release(sql);
					}
				}

			}
			String setOperationInfo = content.getSetOperationInfo();
			// Keeps the text starting at the base prefix, the counterpart of
			// getSetOperationPrefix, so the two pieces together cover the whole expression.
			setOperationInfo = setOperationInfo.substring(setOperationInfo.indexOf(content.getBasicInfo().getBaseTablePrefix()), setOperationInfo.length());
			if (!setOperationInfo.equals("")){
				DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
				setOperationInfo = setOperationInfoForDBType(setOperationInfo,databaseType);			
				// Parentheses are padded with spaces so that split(" ") yields them as separate
				// tokens. For example, "A UNION (B MINUS C)" on a non-Oracle database becomes
				// tokens A, UNION, "", (, B, EXCEPT, C, ), which gives " UNION ( <B sql> EXCEPT <C
				// sql> )".
				setOperationInfo = setOperationInfo.replace(")", " ) ");
				setOperationInfo = setOperationInfo.replace("(", " ( ");
				String[] tokens = setOperationInfo.split(" ");

				for (String token : tokens) {
					if (isDBKeywordOrParanthesis(token)) {
						sql.append(" "+token);
					} else if (token.equals(content.getBasicInfo().getBaseTablePrefix()) || "".equals(token)){
						// Empty tokens come from the doubled spaces left by the padding. They are
						// skipped along with the base prefix, whose query is built elsewhere.
						continue;
					} else {
						// Any token that is not a keyword, a parenthesis, blank or the base prefix
						// is treated as a set-query prefix. An unknown prefix makes getSetQuery
						// throw.
						String setSQL = getSetQuery(token, content, thread);
						sql.append(" " + setSQL);					
					}
				}
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Matches the set keywords UNION, ALL, MINUS, INTERSECT and EXCEPT regardless of case, and any
	 * token that begins with a parenthesis.
	 */
	private boolean isDBKeywordOrParanthesis(String token) {
		boolean keyWordFlag  = "UNION".equalsIgnoreCase(token) || "ALL".equalsIgnoreCase(token) || "MINUS".equalsIgnoreCase(token) || "INTERSECT".equalsIgnoreCase(token);
		return keyWordFlag || "EXCEPT".equalsIgnoreCase(token) || token.startsWith("(") || token.startsWith(")");
	}

	/**
	 * Oracle uses MINUS and the other databases use EXCEPT, so the expression is rewritten to the
	 * target's word. Only all-uppercase and all-lowercase spellings are replaced.
	 */
	private String setOperationInfoForDBType(String setOperationInfo, DatabaseType databaseType){
		if (databaseType != DatabaseType.ORACLE) {
			setOperationInfo = setOperationInfo.replaceAll("MINUS", "EXCEPT");
			setOperationInfo = setOperationInfo.replaceAll("minus", "EXCEPT");
		} else if (databaseType == DatabaseType.ORACLE) {
			setOperationInfo = setOperationInfo.replaceAll("EXCEPT", "MINUS");
			setOperationInfo = setOperationInfo.replaceAll("except", "MINUS");
		}
		return setOperationInfo;
	}

	/**
	 * SELECT [outer select fields]
	 */
	private String getOuterSelectClause(T content, PRThread thread) {
		// Writes "SELECT " followed by the PARENT-prefixed outer list columns and, when requested,
		// the tenant id column.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append("SELECT ");
			sql.append(getSelectClauseForOuterFields(content.getListFields(), content, thread));
			sql.append(getTenantIdSelectClause(content, thread));
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Adds ",<tenant value> AS "pzTenantId"" only when the insert info asks for the tenant id to
	 * be inserted. Otherwise it returns an empty string without taking a pooled builder.
	 */
	protected String getTenantIdSelectClause(T content, PRThread thread) {
		if (!content.getInsertInfo().isInsertTenantId()) return "";

		StringBuilder sql = StringBuilderFactory.acquire();
		try	{
			// On DB2 UDB and DB2 z/OS the tenant value is wrapped in cast(... AS VARCHAR(128)).
			// Other databases get the value as it is.
			if (content.getBasicInfo().getDatabaseType() == DatabaseType.DB2UDB || content.getBasicInfo().getDatabaseType() == DatabaseType.DB2ZOS) {
				sql.append(",").append("cast(")
				.append(getTenantValue(content, content.getBasicInfo().getResultsPageName(), thread))
				.append(" AS VARCHAR(128))").append(" AS \"pzTenantId\"");
			} else {
				sql.append(",").append(getTenantValue(content, content.getBasicInfo().getResultsPageName(), thread)).append(" AS \"pzTenantId\"");
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}

	}

	/**
	 * Chooses the tenant value. When prepared values are replaced inline, the literal 'shared' is
	 * used on both branches. Otherwise a prepared-value placeholder is produced whose index
	 * argument is 1 when the requestor's tenant hash equals "shared" and 2 otherwise.
	 */
	private String getTenantValue(T content, String resultPageName, PRThread thread) {
		boolean isQueryOnlyMode = content.getBasicInfo().isQueryOnlyMode();
		StringBuilder sql = StringBuilderFactory.acquire();
		String tenantId = ((PegaRequestor)thread.getRequestor()).getTenantIDHash();
		String tenantValue = null;

		try	{
			if (tenantId.equals("shared")) {
				tenantValue = content.getBasicInfo().isReplacePreparedValuesSet() ? "'shared'" : PrepValUtils.getPrepValuesFormat(isQueryOnlyMode, null, 1, resultPageName);
			} else {
				tenantValue = content.getBasicInfo().isReplacePreparedValuesSet() ? "'shared'" : PrepValUtils.getPrepValuesFormat(isQueryOnlyMode, null, 2, resultPageName);
			}

			sql.append(tenantValue);
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}


	/**
	 * Get SQL for SQL fields (non-aggregate fields)
	 * 
	 * @param fields
	 * @return
	 */
	private String getSelectClauseForOuterFields(List<? extends ProjectionField> fields, T content, PRThread thread) {

		// Each list field i is selected from the inner query by position as "PARENT<base>".L(i+1).
		// The inner select must therefore list the fields in the same order.
		String outerPrefix = "PARENT" + content.getBasicInfo().getBaseTablePrefix();
		StringBuilder sql = StringBuilderFactory.acquire();
		try	{
			for (int i = 0; i < fields.size(); i++) {
				ProjectionField f = fields.get(i);
				// Ignored rank fields are skipped, but i still advances, so the other fields keep
				// their positional numbers. For fields [a, rank, b], b is read from L3, not L2.
				if (f.isRank() && content.getBasicInfo().isIgnoreRankField()) {
					continue;
				}
				if (i != 0) {
					sql.append(" , ");
				}
				sql.append(StringUtils.quote(outerPrefix)).append(".").append("L").append(String.valueOf(i + 1));
				sql.append(" AS ");
				sql.append(getSelectAlias(f, content, thread));								
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Picks the column alias in a fixed priority: a hashed value first, then special handling for
	 * subreport-reference fields in a top-level query, then the case-adjusted alias inside a
	 * subreport, a quoted alias for most databases, and delimiter-wrapped text for Couchbase.
	 */
	protected String getSelectAlias(ProjectionField field, T content, PRThread thread) {
		String alias = "";
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		if (field.isHashedValue()){
			alias = StringUtils.quote(field.getHashedValue());
			//NEWDB TODO-CASING FOR SUBREPORT OR SETQUERY !SUBREPORT SHOULD BE FINE, SUBREPORT NEEDS SOME MORE WORK
		} else if (!content.getBasicInfo().isSubReport() && !content.getBasicInfo().isSetQuery() && field.getReferenceType() == ReferenceType.SUBREPORT) {
			// A detailed (non-summary) report that has a named rank field and set queries keeps
			// the field's own column alias. Otherwise the mapped alias is used, falling back to
			// the property name when no mapping exists.
			if (!content.getBasicInfo().isSummary() && content.getRankInfo().getField() != null && !StringUtils.isBlank(content.getRankInfo().getField().getName()) && !content.getSetQueries().isEmpty()) {
				alias = StringUtils.quote(field.getColumnAlias());
			} else {
				//For groups without aggregates mappedAlias will be null for on subreport columns
				alias = field.getMappedAlias() != null ? StringUtils.quote(field.getMappedAlias()) : StringUtils.quote(field.getPropertyName());
			}
		} else if (content.getBasicInfo().isSubReport()) {
			alias = StringUtils.quote(QueryUtils.dbcase(field.getColumnAlias(), databaseType));
		} else if (databaseType != DatabaseType.COUCHBASE) {
			alias = StringUtils.quote(field.getColumnAlias());
		} else {
			// Couchbase wraps the alias in the delimiter from the decorator of the field's prefix,
			// so that prefix must have a decorator.
			alias = getColumnDelimiter(field)+field.getColumnAlias()+getColumnDelimiter(field);
		}

		return alias;
	}

	/**
	 * Get the rank clause if present
	 * , ROW_NUMBER() OVER ( PARTITION BY [partition for each group by column, if any] order by define the order of the rank )
	 * @throws DatabaseException 
	 */
	protected String getRankClause(T content, PRThread thread) throws DatabaseException {
		// Produces "ROW_NUMBER() OVER (<partition>ORDER BY ...)". A PARTITION BY part is included
		// only when the rank is partitioned by grouping.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append("ROW_NUMBER() OVER (");
			if (content.getRankInfo().getPartitionType() == PartitionType.GROUPING) {
				sql.append(getRankPartitionClause(content, thread));
			} 
			sql.append(getRankOrderClause(content, thread));
			sql.append(")");
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Add partition by column for the ranking
	 * 
	 * @return
	 */
	private String getRankPartitionClause(T content, PRThread thread) {
		// Partitions by the fields that QueryUtils.sortedFields returns for the list fields with
		// its flag set to true. Each is rendered by the subclass's getSQLForOtherFields and
		// separated by ", ". The trailing space keeps the clause apart from the ORDER BY that
		// follows; an empty field list leaves only that space.
		StringBuilder sql = StringBuilderFactory.acquire();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		List<ProjectionField> fields = QueryUtils.sortedFields(content.getListFields(), true);
		try {
			if (!fields.isEmpty()) {
				sql.append("PARTITION BY ");
			}
			String sep="";
			for (Field f : fields) {
				sql.append(sep);
				sql.append(getSQLForOtherFields(content, f, thread, databaseType, content.getBasicInfo().getSchemaName()));
				sep = ", ";
			}
			sql.append(" ");
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * 	ORDER BY <field> [TOP - DESC | BOTTOM - ASC]
	 * @throws DatabaseException 
	 */
	private String getRankOrderClause(T content, PRThread thread) throws DatabaseException {
		// Orders the window by the rank field as rendered by the subclass. TOP ranks sort
		// descending and BOTTOM ranks use the default ascending order.
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		Field f = content.getRankInfo().getField();
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append("ORDER BY ");
			String orderByField=getSQLForRankFields(content, f, thread, databaseType, baseSchemaName);
			// SQLServer/TERADATA have no NULLS LAST, so order the NULLs last through a CASE expression
			if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.TERADATA) {
				StringBuilder caseField = StringBuilderFactory.acquire();
				caseField.append("(CASE WHEN ").append(orderByField).append(" IS NULL THEN 1 ELSE 0 END), ").append(orderByField);
				orderByField = StringBuilderFactory.exchangeForString(caseField);
			}

			sql.append(orderByField);

			// For a TOP rank on other databases, X gives "ORDER BY X DESC NULLS LAST", so null
			// values do not take the top places.
			if (content.getRankInfo().getRankType() == RankType.TOP) {
				sql.append(" DESC");
				//SQLServer/TERADATA donot have support for NULLS LAST
				if (!(databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.TERADATA)) {
					sql.append(" NULLS LAST");
				}
			}

			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Get the list of functions in the select query
	 * SELECT function(list of prepared value) AS
	 */
	protected String getSelectClauseForAggregates(T content, PRThread thread) {
		// Renders each aggregate field as "<AGG>(<source>) AS <alias>", separated by " , ". Fields
		// marked as null columns are left out entirely.
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		// A first-flag is used instead of the loop index because skipped null-column fields would
		// otherwise leave a leading separator.
		boolean first = true;
		try {
			for (AggregateField f : content.getAggregateFields()) {
				if (f.isNullColumn()){
					continue;
				}

				if (!first) {
					sql.append(" , ");
				}

				// COUNTDISTINCT has no SQL function of its own, so it is written as COUNT(DISTINCT
				// <source>).
				if (f.getAggregateType() == AggregateType.COUNTDISTINCT){
					sql.append(AggregateType.COUNT).append("(");
					sql.append("DISTINCT ");
				} else {
					sql.append(f.getAggregateType()).append("(");
				}

				// The source is chosen in priority order: function SQL, a stream read (cast to
				// date-time as the property type requires), the raw column name for wildcard
				// fields such as *, or the prefixed column passed through dbreference for its
				// column and reference type.
				if(f.isFunction()){
					String functionSQL=functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
					sql.append(functionSQL);
				}else if(f.isReadFromStream()){
					String colref = streamAccessGenerator.getSQL(f.getPrefix(), f.getPropertyName(), f.getFieldPropertyType(), baseSchemaName, f.isEncryptedField());
					sql.append(QueryUtils.castStreamReferenceToDateTime(colref, f.getFieldPropertyType(),content.getBasicInfo().isInsertWithSelect(), databaseType));
				}else if(f.isWildcard()){
					sql.append(f.getColumnName());
				}else{
					sql.append(QueryUtils.dbreference(prefixedColumnName(f,databaseType), f.getFieldColumnType(), f.getReferenceType(), databaseType));
				}

				sql.append(") AS ");

				// Subreport aliases are case-adjusted for the database so that the outer query can
				// refer to them.
				if (content.getBasicInfo().isSubReport()){
					sql.append(StringUtils.quote(QueryUtils.dbcase(f.getColumnAlias(), databaseType)));
				}else if (databaseType == DatabaseType.COUCHBASE) {
					// For Couchbase, a plain alias becomes `alias`. An alias that contains "(" and
					// does not already start with "." becomes `.alias`; for example SUM(x) gives
					// `.SUM(x)`.
					String columnAlias;
					if (!f.getColumnAlias().contains("(") || f.getColumnAlias().startsWith(".")) {
						columnAlias = "`"+f.getColumnAlias()+"`";
					} else {
						columnAlias = "`."+f.getColumnAlias()+"`";
					}

					// The field keeps the backticked alias. getInnerOrderByClause recognises this
					// form by its leading and trailing backticks and reuses it unchanged.
					f.setColumnAlias(columnAlias);
					sql.append(columnAlias);

				} else {
					sql.append(StringUtils.quote(f.getColumnAlias()));
				}


				first = false;
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * FROM <class>
	 * FOR NOSQL - Main data (group selection and data pagination), if multiple class then FROM (SELECT ..... UNION ALL .. ) <alias>
	 * 
	 * @param content
	 * @param thread
	 * @return
	 * @throws DatabaseException 
	 */
	protected abstract String getOuterFromClause(T content, PRThread thread) throws DatabaseException;;

	/**
	 * Returns the FROM source for a class. In most cases this is just its table. In a multitenant
	 * environment, when the class has a tenant id column, allows tenants to override shared
	 * instances, the requestor is not the shared tenant and the report is tenant-qualified, a
	 * derived table is built that merges tenant rows with shared rows that the tenant has not
	 * overridden.
	 */
	protected String getQueryForDataOverride(T content, String className, PRThread thread) throws DatabaseException {
		String tenantId = ((PegaRequestor)thread.getRequestor()).getTenantIDHash();
		StringBuilder sql = StringBuilderFactory.acquire(256);

		ClassDefinitionImpl classDef = (ClassDefinitionImpl) PREngineProvider.getData().getClass(className);
		boolean tenantQualification = isTenantQualified(content);
		try {
			if (PREngineProvider.getData().isMultiTenantEnvironment()) {
				PegaClassDefinition.MultitenantInstanceVisibility classOverride = classDef.getMultitenantInstanceVisibility(); 
				if (DatabaseUtils.hasTenantId(className, thread)
						&& PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED == classOverride
						&& !(tenantId.equalsIgnoreCase("shared")) && tenantQualification) {

					// The first branch selects the rows matching prepared value index 1. The UNION
					// ALL branch selects rows matching index 2 for which no row of the requestor's
					// tenant has the same pzInsKey, so each instance appears once with the
					// tenant's copy preferred.
					sql.append("( SELECT * FROM ");
					sql.append(getClassOrTableName(content, className, classDef));
					sql.append("WHERE ");
					//Perform fetch only for TenantID instance if tenant value not shared. 
					sql.append("pzTenantId").append(" = ").append(PrepValUtils.getPrepValuesFormat(content.getBasicInfo().isQueryOnlyMode(), null, 1, content.getBasicInfo().getResultsPageName())).append(" ");
					sql.append("UNION ALL SELECT * FROM ");
					sql.append(getClassOrTableName(content, className, classDef)).append(" ").append("p1 ");


					sql.append("WHERE ");
					sql.append("pzTenantId").append(" = ").append(PrepValUtils.getPrepValuesFormat(content.getBasicInfo().isQueryOnlyMode(), null, 2, content.getBasicInfo().getResultsPageName())).append(" ");
					sql.append("AND NOT EXISTS (");
					sql.append("SELECT 'x' FROM ");
					sql.append(getClassOrTableName(content, className, classDef)).append("p2 ");
					sql.append("WHERE p2.pzTenantid = '"+tenantId+"' AND p2.pzInsKey = p1.pzInsKey ");
					sql.append(")");
					sql.append(")");
				} else {
					sql.append(getClassOrTableName(content, className, classDef));
				}
			} else {
				sql.append(getClassOrTableName(content, className, classDef));
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * The query-only mode writes a class token " {CLASS: name } " instead of a table name. The
	 * alternate database uses the report schema with the bare table name, and otherwise the
	 * class's fully qualified table name is used. Every form ends with a space so a following
	 * keyword or alias stays separate.
	 */
	protected String getClassOrTableName(T content, String className, ClassDefinitionImpl classDef) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire(64);
		try {
			if (content.getBasicInfo().isQueryOnlyMode()) {
				sql.append(" {CLASS: ");
				sql.append(className);
				sql.append(" } ");
			} else if (content.getBasicInfo().useAlternateDB()) {
				String tableName = classDef.getTable().getTableName();
				sql.append(content.getBasicInfo().getSchemaName() + "."+ tableName).append(" ");
			} else {
				sql.append(classDef.getTable().getFullyQualifiedTableName()).append(" ");
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Get the where clause of the outer query
	 * outer.L<order> <= content.getRankInfo().getRuntimeRows().get()
	 */
	private String getOuterWhereClause(T content, PRThread thread) {
		// Keeps only rows whose rank is within the requested count. The rank field's position n
		// from the list fields names the column "PARENT<base>".Ln, which is compared with the
		// runtime row count using the LTE operator text.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" WHERE ");
			sql.append(StringUtils.quote("PARENT" + content.getBasicInfo().getBaseTablePrefix())).append(".");
			sql.append("L").append(QueryUtils.getOrderForRankField(content.getListFields()));
			sql.append(" ").append(OperatorType.LTE.asString()).append(" ");		
			sql.append(content.getRankInfo().getRuntimeRows().get());
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Inner where Clause
	 * @param content
	 * @throws DatabaseException 
	 */
	protected String getInnerWhereClause(T content, PRThread thread) throws DatabaseException {
		// The tenant clause is computed first so that the early return happens only when there are
		// neither filter tokens nor tenant conditions.
		final String tenantClause = getTenantClause(content.getFilterInfo(), content.getBasicInfo(), thread, isTenantQualified(content));

		if (StringUtils.isBlank(tenantClause) && content.getFilterInfo().getLogicTokens().isEmpty()) {
			return "";
		}

		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" WHERE ");
			sql.append(getWhereConditions(content.getFilterInfo(), content, thread));
			// Comes after the filter conditions. When filters are present it starts with " AND",
			// so the two parts join into one condition.
			sql.append(tenantClause);
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Inner HaveingCluase  Clause
	 * @param hFInfo
	 * @param content
	 * @param thread
	 * @throws DatabaseException 
	 */
	protected String getInnerHavingClause(HavingInfo hFInfo, T content, PRThread thread) throws DatabaseException {
		// Returns an empty string when the HAVING logic has no tokens, so no empty HAVING keyword
		// is written.
		if (hFInfo.getLogicTokens().isEmpty()) {
			return "";
		}

		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" HAVING ");
			sql.append(getHavingConditions(hFInfo, content, thread));
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}
	/**
	 * WHERE clause
	 * @param fInfo
	 * @param content
	 * @param thread
	 * @return
	 * @throws DatabaseException 
	 */
	protected String getWhereConditions(FilterInfo fInfo, T content, PRThread thread) throws DatabaseException {
		// Walks the logic tokens. Keywords and parentheses are copied with spaces around them, and
		// every other token must be an integer index into the filter list. For ["(", "0", "OR",
		// "1", ")"] the result is " ( <filter 0>  OR <filter 1> ) ". A non-numeric token throws
		// NumberFormatException, which generateQuery wraps.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			Map<String, String> columnAliases = null;
			BasicInfo info = content.getBasicInfo();
			DatabaseType databaseType = info.getDatabaseType();
			// Only Couchbase filters are resolved against list-field aliases. For other databases
			// the map stays null and the alias checks further down are skipped.
			if (databaseType == DatabaseType.COUCHBASE) {
				columnAliases = getColumnAliases(content);
			}

			for (String token : fInfo.getLogicTokens()) {
				if (LogicUtils.isKeyWord(token)) {
					sql.append(" ").append(token).append(" ");
				} else if ("(".equals(token) || ")".equals(token)) {
					sql.append(" ").append(token).append(" ");
				} else {
					final int index = Integer.parseInt(token);
					final Filter f = fInfo.getFilters().get(index);

					String name = f.getRuntimeName() != null ? f.getRuntimeName().get() : null;

					Filter.SelectionField leftOperand = f.getLeftOperand();
					// EXISTS and NOTEXISTS emit no left-hand column, so the name is resolved only
					// for the other operators. Couchbase uses the matching list-field alias when
					// one exists, and otherwise the subclass builds the column name from the left
					// operand.
					if (f.getRuntimeOperation() != OperatorType.EXISTS && f.getRuntimeOperation() != OperatorType.NOTEXISTS) {
						if (columnAliases != null && columnAliases.containsKey(name)) {
							name = columnAliases.get(name);
						} else {
							name = getColNameForFilter(content, leftOperand, thread,name);
						}
					}
					sql.append(getFilterConditions(f, content, thread, true, name, columnAliases));
				}
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Keys are prefix plus field name, and values are the first non-empty alias found for that
	 * key. Later duplicates with the same key do not replace it.
	 */
	private Map<String, String> getColumnAliases(T content) {
		Map<String, String> columnAliases = new HashMap<String, String>();
		for (ListField field : content.getListFields()) {
			String alias = field.getColumnAlias();
			if (alias != null && !alias.isEmpty()) {
				String columnName = field.getPrefix() + field.getName();
				if (columnAliases.get(columnName) == null) {
					columnAliases.put(columnName, alias);
				}
			}
		}
		return columnAliases;
	}

	/**
	 * One comparison is written per runtime value. They are joined with OR for LIKE and with AND
	 * for NOTLIKE; for values 'a%' and 'b%' under LIKE this gives " N LIKE 'a%'  OR N LIKE 'b%' ".
	 * An escape clause is added when the value's escape character is not the NUL character.
	 */
	private String getWhereClauseForLike(Filter f, String name) {
		String sep = "";
		StringBuilder sql = StringBuilderFactory.acquire();
		String joinOperand = f.getRuntimeOperation() == OperatorType.LIKE ? "OR" : "AND";
		try {
			for (Value value : f.getRuntimeValues()) {
				sql.append(sep).append(" ");
				sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ").append(value.get()).append(" ");
				if (value.getEscape() != '\0') {
					sql.append("escape '").append(value.getEscape()).append("'");
				}
				sep = joinOperand;
			}

			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Renders the right-hand side of a WHERE comparison. For Couchbase, a standard-reference right
	 * operand whose prefix and name match a list-field alias is replaced by that alias.
	 */
	private String getWhereClauseForComparision(Filter f, T content, PRThread thread, Map<String, String> columnAliases) {

		if (columnAliases != null) {
			Filter.SelectionField right = f.getRightOperand();
			BasicInfo info = content.getBasicInfo();
			boolean addAlias = info         != null
					& (info.getDatabaseType() == DatabaseType.COUCHBASE)
					&& (right != null)
					&& (right.getReferenceType()==ReferenceType.STANDARD);

			if (addAlias) {
				String key = right.getPrefix() + right.getName();
				if (columnAliases.containsKey(key))
					return columnAliases.get(key);
			}
		}


		// Otherwise the first runtime value, or an empty string when there are none, goes to the
		// subclass together with the right operand to produce the column or value text.
		String runTimeValue = f.getRuntimeValues().isEmpty() ? "" : f.getRuntimeValues().get(0).get();
		return getColNameForFilter(content, f.getRightOperand(), thread, runTimeValue);
	}

	/**
	 * Uses the same token walk as getWhereConditions, but for HAVING filters. Names are resolved
	 * with the having-specific subclass method, and no Couchbase alias map is passed.
	 */
	private String getHavingConditions(HavingInfo hFInfo, T content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			for (String token : hFInfo.getLogicTokens()) {
				if (LogicUtils.isKeyWord(token)) {
					sql.append(" ").append(token).append(" ");
				} else if ("(".equals(token) || ")".equals(token)) {
					sql.append(" ").append(token).append(" ");
				} else {
					final int index = Integer.parseInt(token);
					final Filter f = hFInfo.getFilters().get(index);
					Filter.SelectionField leftOperand = f.getLeftOperand();
					final String runTimeName = f.getRuntimeName() != null ? f.getRuntimeName().get() : null;
					String name = getColNameForHavingFilter(content, leftOperand, thread, runTimeName);
					// A wildcard left operand stands for the row count, so its name becomes
					// COUNT(*) whatever name was resolved for it.
					if (leftOperand.isWildCardEntry()) {
						name = "COUNT(*)";
					}

					sql.append(getFilterConditions(f, content, thread, false, name, null));
				}
			}
			final String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Like getWhereClauseForLike, but values whose resolved text starts with "@@" are replaced by
	 * an expression built from the right operand. That expression is the base-prefixed column in
	 * summary-on-report mode and the function SQL otherwise, optionally wrapped in UPPER and then
	 * in the operand's aggregate, for example <agg>(UPPER(<source>)).
	 */
	private String getHavingConditionForLike(Filter f, T content, String name, PRThread thread) {
		StringBuilder sql = StringBuilderFactory.acquire();
		Filter.SelectionField rightOperand = f.getRightOperand();
		String joinOperand = f.getRuntimeOperation() == OperatorType.LIKE ? "OR" : "AND";
		String sep = "";
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		try {
			for (Value value : f.getRuntimeValues()) {
				sql.append(sep).append(" ");
				if (value.getResolvedValue().startsWith("@@")) {
					String fValue = "";
					if (rightOperand.getAggregateType() != null) {
						fValue += QueryUtils.getAggregateType(rightOperand)+"(";
					}
					String functionSource;
					if (content.getBasicInfo().isSummaryOnReport()) {
						functionSource = StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()) + "." + StringUtils.quote(rightOperand.getColumnName());
					} else {
						functionSource = functionGenerator.getSQL(rightOperand.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
					}
					if (rightOperand.isUpperCase()) {
						fValue += "UPPER(" + functionSource + ")";
					} else {
						fValue += functionSource;
					}

					if (rightOperand.getAggregateType() != null) {
						fValue += ")";
					}
					sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ").append(fValue).append(" ");
				} else {
					sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ").append(value.get()).append(" ");
				}
				if (value.getEscape() != '\0') {
					sql.append("escape '").append(value.getEscape()).append("'");
				}
				sep = joinOperand;
			}

			final String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Uses the first runtime value to resolve the right-hand side, so the filter needs at least
	 * one runtime value or get(0) throws.
	 */
	private String getHavingClauseForComparision(Filter f, T content, PRThread thread) {
		final String runTimeValue = f.getRuntimeValues().get(0).get();
		return getColNameForHavingFilter(content, f.getRightOperand(), thread, runTimeValue);
	}

	/**
	 * Dispatches on the runtime operator and writes the full condition for one filter.
	 * isWhereClause chooses between the WHERE and HAVING forms of LIKE and of the comparison
	 * operators.
	 */
	private String getFilterConditions(Filter f, T content, PRThread thread, boolean isWhereClause, String name, Map<String, String> columnAliases) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		Filter.SelectionField rightOperand = f.getRightOperand();
		try {
			switch(f.getRuntimeOperation()) {
			case LIKE:
			case NOTLIKE:
				getSQLForLikeNotLikeOP(f, content, thread, isWhereClause, name, sql, rightOperand);
				break;
			case IN:
			case NOTIN:
				getSQLForINnotINOP(f, content, thread, name, sql);
				break;
			case EXISTS: 
			case NOTEXISTS:
				sql.append(f.getRuntimeOperation().asString()).append(" ");
				sql.append("(");
				// EXISTS and NOTEXISTS take no left operand. They wrap the subreport named by the
				// right operand's prefix in parentheses.
				final String subSQL = getSubQuery(rightOperand.getPrefix(), content, thread);
				sql.append(subSQL);
				sql.append(")");

				break;
			case BETWEEN:
			case NOTBETWEEN:
				sql.append(getWhereClauseForBetween(f, name));
				break;
			case ISNULL:
			case ISNOTNULL:
				sql.append(name).append(" ").append(f.getRuntimeOperation().asString());
				break;
			case EQ:
			case NEQ:
			case GT:
			case GTE:
			case LT:
			case LTE:
				sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ");
				// For comparison operators the right side is a parenthesised subreport when the
				// operand is a subquery, and otherwise the value or column text from the WHERE or
				// HAVING resolver.
				if (f.getRightOperand().isSubQuery()) {
					sql.append("(").append(getSubQuery(rightOperand.getPrefix(), content, thread)).append(")");
				} else if (isWhereClause) {
					sql.append(getWhereClauseForComparision(f, content, thread, columnAliases));
				} else {
					sql.append(getHavingClauseForComparision(f, content, thread));
				}
				break;
			default:
				// Any other operator raises AssertionError. This is an Error, so generateQuery
				// neither logs it nor wraps it.
				throw new AssertionError("Unsupported filter operation type: "
						+ f.getRuntimeOperation());
			}

			final String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Writes "name IN (v1, v2)", or with square brackets for Couchbase where the list is an array.
	 * A subquery operand puts the subreport SQL inside the brackets, and an empty value list
	 * leaves the brackets empty.
	 */
	private void getSQLForINnotINOP(Filter f, T content, PRThread thread, String name_p, StringBuilder sql_p) {
		sql_p.append(name_p).append(" ").append(f.getRuntimeOperation().asString())
		.append(" ");
		final DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		final boolean isNoSql = databaseType == DatabaseType.COUCHBASE;
		final String openingBracket = isNoSql ? "[" : "(";
		final String closingBracket = isNoSql ? "]" : ")";
		sql_p.append(openingBracket);
		if (f.getRightOperand().isSubQuery()) {
			final String subSQL = getSubQuery(f.getRightOperand().getPrefix(),
					content, thread);
			sql_p.append(subSQL);
		} else {
			String sep = "";
			for (Value value : f.getRuntimeValues()) {
				sql_p.append(sep);
				sql_p.append(value.get());
				sep = ", ";
			}
		}
		sql_p.append(closingBracket);
	}

	/**
	 * A subquery operand gives "name LIKE (<subreport sql>)". Otherwise the value-by-value form is
	 * used, wrapped in parentheses when there is more than one value so the OR/AND chain binds as
	 * one condition next to other filters.
	 */
	private void getSQLForLikeNotLikeOP(Filter f, T content, PRThread thread, boolean isWhereClause, String name, StringBuilder sql, Filter.SelectionField rightOperand) {
		if (f.getRightOperand().isSubQuery()) {
			sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ");
			sql.append("("+getSubQuery(rightOperand.getPrefix(), content, thread)+")");
		} else {
			int numValues = f.getRuntimeValues().size();
			if (numValues > 1) {
				sql.append("(");
			}
			if (isWhereClause) {
				sql.append(getWhereClauseForLike(f, name));
			} else {
				sql.append(getHavingConditionForLike(f, content, name, thread));
			}
			if (numValues > 1) {
				sql.append(")");
			}
		}
	}

	/**
	 * Runtime values are taken as lower/upper pairs and so need an even count of at least two.
	 * More than one pair is joined with OR for BETWEEN and AND for NOTBETWEEN; values [1,5,10,20]
	 * under BETWEEN give "(N BETWEEN 1 AND 5 OR N BETWEEN 10 AND 20)".
	 */
	private String getWhereClauseForBetween(Filter f, String name) {
		StringBuilder sql = StringBuilderFactory.acquire();
		final int numValues = f.getRuntimeValues().size();
		try {
			if (numValues > 2) {
				String sep = "";
				int index = 0;
				final String joinOperand = f.getRuntimeOperation() == OperatorType.BETWEEN ? " OR " : " AND ";
				sql.append("(");
				while (index < numValues) {
					sql.append(sep);
					sql.append(getBetweenClause(f, name, index));
					index += 2;
					sep = joinOperand;
				}
				sql.append(")");
			} else {
				sql.append(getBetweenClause(f, name, 0));
			}

			final String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;

		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Writes one "name <op> low AND high" for the pair that starts at position, so position+1 must
	 * exist.
	 */
	private String getBetweenClause(Filter f, String name, int position) {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(name).append(" ").append(f.getRuntimeOperation().asString()).append(" ");
			sql.append(f.getRuntimeValues().get(position).get());
			sql.append(" AND ");
			sql.append(f.getRuntimeValues().get(position+1).get());

			final String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;

		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * In a multitenant environment, for a tenant-qualified report, appends one tenant condition
	 * per tenant prefix, using the inherited getTenantConditions with that prefix's visibility
	 * flag. Otherwise it returns an empty string.
	 */
	protected String getTenantClause(FilterInfo fInfo, BasicInfo basicInfo, PRThread thread, boolean isTenantQualified) {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (PREngineProvider.getData().isMultiTenantEnvironment() && isTenantQualified) {
				// The leading " AND" is used only when filter conditions come before this clause.
				// With no filters the first tenant condition stands alone.
				String sep = fInfo.hasFilters() && !fInfo.getLogicTokens().isEmpty() ? " AND" : "";
				for (Iterator it = fInfo.getTenantPrefixesAndVisibility().entrySet().iterator(); it.hasNext(); ) {
					Map.Entry tenantPrefixes = (Map.Entry)it.next();
					//"AND PANUTA.PZTENANTID = 'xyz' AND PRULEUU4.PZTENANTID = 'zfe'" OR SET ("(PANUTA.PZTENANTID = 'xyz' OR PANUTA.PZTENANTID = 'shared') AND ( PRULEUU4.PZTENANTID = 'zfe' OR PRULEUU4.PZTENANTID = 'shared')")
					sql.append(sep);
					sql.append(getTenantConditions((String)tenantPrefixes.getKey(), thread, ((Boolean)tenantPrefixes.getValue()).booleanValue(), basicInfo.getResultsPageName(), basicInfo.isQueryOnlyMode(), basicInfo.isReplacePreparedValuesSet()));
					sep = "AND";
				}
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}

	}

	/**
	 * GROUP BY <group-by-column>
	 * @param content
	 * @param thread 
	 */
	protected String getInnerGroupByClause(T content, PRThread thread) {
		// When order-group fields exist and their count differs from the group fields, the group
		// field list of the content is replaced in place. Later builders on the same content then
		// see the replaced list.
		if (!content.getOrderGroupFields().isEmpty() && content.getOrderGroupFields().size() != content.getGroupFields().size()) {
			content.getGroupFields().clear();
			content.getGroupFields().addAll(content.getOrderGroupFields());
		}
		if (content.getGroupFields().isEmpty()) {
			return "";
		}

		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// Returns nothing when every group field is an ignorable function and no tenant id
			// grouping is needed, because GROUP BY would otherwise be empty.
			if (!this.addGroupByClause(content) && !QueryUtils.addTenantIdGroupByClause(content.getInsertInfo(), content.getBasicInfo())) {
				return "";
			}
			sql.append(" GROUP BY ");
			if (!content.getGroupFields().isEmpty()) {
				// Group-on-sort-order passes the group fields through QueryUtils.sortedFields
				// before the subclass renders the references.
				if(content.getBasicInfo().isGroupOnSortOrder()){
					sql.append(getInnerGroupByClause(QueryUtils.sortedFields(content.getGroupFields()), content,thread));
				}
				else{
					sql.append(getInnerGroupByClause(content.getGroupFields(),content, thread));
				}
			}

			// The tenant id column is appended after the field references when tenant id grouping
			// is required.
			sql.append(getTenantIdGroupByClause(content, thread));
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Counts the group fields that are functions which ignoreFunction skips, unless the summary is
	 * shown on the report. Grouping is needed only if at least one field remains; for two group
	 * fields that are both non-property functions, the count is 2, equal to the size, so the
	 * result is false.
	 */
	private boolean addGroupByClause(T content) {
		if (content.getGroupFields().isEmpty()) {
			return false;
		}
		// ignore function OPS unless explicitly required summary on report
		int ignoreCount = 0;
		for (int i = 0; i < content.getGroupFields().size(); i++) {
			ProjectionField f = content.getGroupFields().get(i);
			if (f.isFunction() && ignoreFunction(f.getFunction()) && !content.getBasicInfo().isSummaryOnReport()) {
				ignoreCount++;
			}
		}
		return ignoreCount != content.getGroupFields().size();
	}

	/**
	 * Functions that do not reference a property are ignored for grouping. Subclasses can override
	 * this rule.
	 */
	protected boolean ignoreFunction(Function function) {
		return !function.isPropertyReference();
	}

	/**
	 * Adds ""pzTenantId" " to GROUP BY, with a leading " , " when group field references come
	 * before it.
	 */
	private String getTenantIdGroupByClause(T content, PRThread thread) {
		if (!QueryUtils.addTenantIdGroupByClause(content.getInsertInfo(), content.getBasicInfo())) {
			return "";
		}
		StringBuilder sql = StringBuilderFactory.acquire();
		try {

			if (!content.getGroupFields().isEmpty()) {
				sql.append(" , ");
			}
			sql.append("\"pzTenantId\" ");

			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * group-by refrences
	 * @param fields
	 * @return
	 */
	protected abstract String getInnerGroupByClause(List<? extends ProjectionField> fields, T content, PRThread thread);

	/**
	 * Order by pyL<orderField> ASC
	 */
	private String getOuterOrderByClause(T content, PRThread thread) {
		// Orders the outer ranked query when the subclass allows it. For a grouping partition on
		// an ordered report, each ordering's order text and direction come first, followed by the
		// rank field's position number used on its own with ASC.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (canGetOrderRankFieldClause(content)) {
				sql.append(" ORDER BY ");
				if (content.getRankInfo().getPartitionType() == PartitionType.GROUPING && content.getBasicInfo().isOrdered()) {
					for (Order order : content.getOrdering().values()) {
						sql.append(order.getOrder()).append(" ").append(order.getType());
						sql.append(", ");
					}
				}
				sql.append(QueryUtils.getOrderForRankField(content.getListFields())).append(" ASC ");
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * If rankField and Order by are part of the same field, it will be ordered once and rank field will be ignored 
	 * REUVISIT/TODO oracle would not add another order as it has changed the order and thus not adhering to the result order specified
	 * could however add logic 
	 * @param content
	 * @return
	 */
	protected abstract boolean canGetOrderRankFieldClause(T content);

	/**
	 * inner ORDER BY [order reference, [asc|desc]] ,
	 * @param content
	 * @return
	 */
	protected String getInnerOrderByClause(T content, PRThread thread) {
		// Returns nothing when ordering is ignored or the report has no ordering. Otherwise each
		// ordering becomes one key with its direction, in the order of the ordering map's values.
		if (content.getBasicInfo().isIgnoreOrder() || !content.getBasicInfo().isOrdered()) {
			return "";
		}

		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" ORDER BY ");
			String sep="";
			for (Order order : content.getOrdering().values()) {
				sql.append(sep);
				// Fields flagged for order-by are written as expressions (function SQL, aggregate
				// over the prefixed column, or the prefixed column). Other orderings use the alias
				// on Couchbase and the ordering's own order text elsewhere.
				if (order.getField() != null && order.getField().isOrderByFiled()) {
					if (order.getField().isFunction()) {
						String functionSQL=functionGenerator.getSQL(order.getField().getFunction(), baseSchemaName, thread, content,prefixToDecoratorMap);
						sql.append(functionSQL);
					}else if(order.getField() instanceof AggregateField && order.getField().getAggregateType()!= null){
						if (order.getField().getAggregateType() == AggregateType.COUNTDISTINCT){
							sql.append(AggregateType.COUNT).append("(");
							sql.append("DISTINCT ");
						} else {
							sql.append(order.getField().getAggregateType()).append("(");
						}

						sql.append(QueryUtils.dbreference(prefixedColumnName(order.getField(),databaseType), order.getField().getColumnType(), order.getField().getReferenceType(), databaseType)).append(" )");
					}else{
						sql.append(QueryUtils.dbreference(prefixedColumnName(order.getField(), databaseType), order.getField().getColumnType(), order.getField().getReferenceType(), databaseType));
					}
				} else {
					if (databaseType == DatabaseType.COUCHBASE) {
						String alias = order.getField().getColumnAlias();
						// An alias already wrapped in backticks by getSelectClauseForAggregates is
						// used as it is. Other aliases are wrapped in the decorator delimiter for
						// the field's prefix.
						if (alias.startsWith("`") && alias.endsWith("`")) {
							sql.append(alias);
						} else {
							sql.append(getColumnDelimiter(order.getField())+alias+getColumnDelimiter(order.getField()));
						}
					} else {
						sql.append(order.getOrder());
					}
				}
				sql.append(" ").append(order.getType());
				sep = ", ";
			}
			// The force-order hint, when it applies, is appended after the last ordering key.
			useForceOrderHint(sql, content, PREngineProvider.getExec());
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}

		}
	}

	@VisibleForTesting
	void useForceOrderHint(StringBuilder sql, T reportContent, PRExecProvider execProvider){
		if(reportContent.getBasicInfo().getDatabaseType() == DatabaseType.SQLSERVER && reportContent.getBasicInfo().isFilterByRuleResolution()){
			boolean useForceOrderHint = Boolean.valueOf(execProvider.getSystemSettings().getDynamic("Pega-RULES", "reporting/useForceOrderHint"));
			boolean useForceOrderHintForRRandAC = Boolean.valueOf(execProvider.getSystemSettings().getDynamic("Pega-RULES", "reporting/useForceOrderHintForRRandAC"));
			if(useForceOrderHint || useForceOrderHintForRRandAC){
				sql.append(" OPTION (FORCE ORDER) ");
			}
		}
	}

	/**
	 * Finds the first subreport whose prefix matches and renders its content through the
	 * subclass's getQuery, recursing for nested subreports. An unknown prefix throws
	 * GenerateQueryException, which generateQuery rethrows unchanged.
	 */
	protected String getSubQuery(String prefix, T content, PRThread thread) {
		for (SubReport sr : content.getSubreports()) {
			if (sr.getPrefix().equals(prefix)) {
				return getQuery((T) sr.getContent(), thread);
			}
		}
		throw new GenerateQueryException("Invalid sub-report prefix specified - " + prefix);
	}

	/**
	 * Works like getSubQuery but searches the set queries. It is called for each operand token of
	 * the set-operation expression.
	 */
	private String getSetQuery(String prefix, T content, PRThread thread) {
		for (SubReport sr : content.getSetQueries()) {
			if (sr.getPrefix().equals(prefix)) {
				return getQuery((T) sr.getContent(), thread);
			}
		}
		throw new GenerateQueryException("Invalid set-query prefix specified - " + prefix);
	}
	
	protected abstract String getQuery(T getSubreports, PRThread thread);
	
	/**
	 * Always logs the message at error level. Only when debug is enabled does it also log the
	 * trace and a JSON form of the report content.
	 */
	private String logGenerateQueryExceptionAndReturnErrMsg(Exception ex, T content) {
		String errorMessage = "An error occured on generating the query for the report definition - " + ex.getMessage();
		oLog.error(errorMessage, ex);
		if (oLog.isDebugEnabled()) {
			oLog.debug("Error trace: ", ex);
			oLog.debug("Report content: " + ReportContentJSONConverter.from(content));
		}
		return errorMessage;
	}
	
	/**
	 * @param content
	 * @param field
	 * @param thread
	 * @param databaseType
	 * @return
	 * @throws DatabaseException 
	 */
	protected abstract String getSQLForSelectField(T content, ProjectionField field, PRThread thread, DatabaseType databaseType) throws DatabaseException;

	/**
	 * Return hint if present
	 * @param content 
	 * @return
	 */
	protected abstract String applyHint(T content);

	/**
	 * SELECT <field> [AS alias]
	 * @param content
	 * @param field
	 * @param thread
	 * @param databaseType
	 * @param baseSchemaName
	 * @return
	 */
	protected abstract String getSQLForOtherFields(T content, Field field, PRThread thread, DatabaseType databaseType, String baseSchemaName);

	/**
	 * For rank field, the SQL can differ for some query generators
	 * @param content
	 * @param field
	 * @param thread
	 * @param databaseType
	 * @param baseSchemaName
	 * @return
	 */
	protected abstract String getSQLForRankFields(T content, Field field, PRThread thread, DatabaseType databaseType, String baseSchemaName);
	/**
	 * All data fetch is tenant qualified by default
	 * 
	 * @param content
	 * @return
	 */
	protected abstract boolean isTenantQualified(T content);

	protected abstract String getColNameForFilter(T content, Filter.SelectionField operand, PRThread thread, String name);

	/* Make sure the format is <prefix><colname> */
	protected abstract String getColNameForHavingFilter(T content, Filter.SelectionField operand, PRThread thread, String name);

	/**
	 * Construct the prefixed column name (prefix+column)
	 * @param f
	 * @return
	 */
	protected String prefixedColumnName(Field f, DatabaseType databasetype) {
		// Couchbase and Cassandra get the prefix unquoted. Other databases quote it. The column
		// part comes from QueryUtils using the decorator map, so custom columns are named the way
		// the decorator describes.
		if(databasetype==DatabaseType.COUCHBASE || databasetype==DatabaseType.CASSANDRA ){
			return f.getPrefix() + "." + QueryUtils.getColumnName(prefixToDecoratorMap, f);
		}else{
			return StringUtils.quote(f.getPrefix()) + "." + QueryUtils.getColumnName(prefixToDecoratorMap, f);
		}
	}

	/**
	 * Throws a NullPointerException when the field's prefix has no decorator, for example when its
	 * table information could not be found.
	 */
	protected String getColumnDelimiter(Field f) {
		return prefixToDecoratorMap.get(f.getPrefix()).getDelimiter();
	}

	/**
	 * Writes "SELECT [DISTINCT] <group columns>, <aggregates>" over the set-query derived table.
	 * The separator is added only when group fields exist.
	 */
	protected String getOuterSetQuerySelectClause(T content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try	{
			sql.append("SELECT ");
			if(content.getBasicInfo().isDistinctRows()){
				sql.append("DISTINCT ");
			}
			if (!content.getGroupFields().isEmpty()){
				sql.append(getOuterSelectClauseForFields(content.getGroupFields(), content, thread));
				sql.append(", ");
			}
			sql.append(getOuterSelectClauseForAggregates(content, thread));
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}


	/**
	 * Get SQL for SQL fields (non-aggregate fields)
	 * 
	 * @param fields
	 * @return
	 * @throws DatabaseException 
	 */
	protected String getOuterSelectClauseForFields(List<? extends ProjectionField> fields, T content, PRThread thread) throws DatabaseException {
		// References columns of the derived table by alias: function fields by their column alias,
		// stream fields by property name, subquery fields as an inline parenthesised subreport,
		// and all others through getFieldColumnName.
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		try	{
			for (int i = 0; i < fields.size(); i++) {
				ProjectionField f = fields.get(i);
				if (i != 0) {
					sql.append(" , ");
				}
				if(f.isFunction()){
					sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnAlias()), f.getColumnType(), f.getReferenceType(), databaseType));
				}else if(f.isReadFromStream()){
					sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getPropertyName()), f.getColumnType(), f.getReferenceType(), databaseType));
				} else if (f.isSubQuery()) {
					final String subSQL = getSubQuery(f.getPrefix(), content, thread);
					sql.append("( ").append(subSQL).append(" )");
				} else {
					sql.append(getFieldColumnName(databaseType, f, content.getBasicInfo().getBaseTablePrefix()));
				}

				sql.append(" AS ");
				sql.append(getSelectAlias(f, content, thread));
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Get the list of functions in the select query
	 * SELECT function(list of prepared value) AS
	 */
	protected String getOuterSelectClauseForAggregates(T content, PRThread thread) {
		// Aggregates again over the derived table's columns, using the same COUNTDISTINCT rewrite
		// and alias casing as the inner aggregate builder.
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		try	{
			for (int i = 0; i < content.getAggregateFields().size(); i++) {
				AggregateField f = content.getAggregateFields().get(i);
				if (i != 0) {
					sql.append(" , ");
				}

				//check if prepared value needs to be used here
				if (f.getAggregateType() == AggregateType.COUNTDISTINCT){
					sql.append(AggregateType.COUNT).append("(");
					sql.append("DISTINCT ");
				}else{
					sql.append(f.getAggregateType()).append("(");
				}

				if(f.isFunction()){
					sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnAlias()), f.getFieldColumnType(), f.getReferenceType(), databaseType));
				}else if(f.isReadFromStream()){
					sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getPropertyName()), f.getFieldColumnType(), f.getReferenceType(), databaseType));
				}else if(f.isWildcard()){
					sql.append(f.getColumnName());
				}else{
					sql.append(getFieldColumnName(databaseType, f, content.getBasicInfo().getBaseTablePrefix()));
				}

				sql.append(") AS ");

				if (content.getBasicInfo().isSubReport()){
					sql.append(StringUtils.quote(QueryUtils.dbcase(f.getColumnAlias(), databaseType)));
				}else{
					sql.append(StringUtils.quote(f.getColumnAlias()));
				}
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * References the inner column by the base prefix and the field's prefix joined to its column
	 * name, shortened for Oracle. Base prefix A, field prefix B and column Col give "A"."BCol"
	 * before dbreference adjusts it for type.
	 */
	protected String getFieldColumnName(DatabaseType databaseType, ProjectionField f, String prefix) {
		return QueryUtils.dbreference(StringUtils.quote(prefix) + "." + StringUtils.quote(truncate(f.getPrefix()+f.getColumnName(),databaseType)), f.getColumnType(), f.getReferenceType(), databaseType);
	}

	/**
	 * Adds select columns that HAVING operands need but that are not already selected. A set query
	 * uses its parent's HAVING info, because the filters are defined there.
	 */
	protected String getInnerSelectClauseForHavingFields(T content, PRThread thread) throws DatabaseException {
		HavingInfo hFInfo = content.getHavingInfo();
		if (content.getBasicInfo().isSetQuery()) {
			hFInfo = content.getBasicInfo().getParent().getHavingInfo();
		}
		StringBuilder sql = StringBuilderFactory.acquire();
		// The list is seeded with the group, aggregate and list field names. isPropertySelected
		// then adds each new operand, so a column shared by several filters is emitted only once.
		List<String> selectedProperties = getFieldNames(content.getGroupFields());
		selectedProperties.addAll(getFieldNames(content.getAggregateFields()));
		selectedProperties.addAll(getFieldNames(content.getListFields()));
		try {
			for (String token : hFInfo.getLogicTokens()) {
				if (LogicUtils.isKeyWord(token) || "(".equals(token) || ")".equals(token)) {
					continue;
				} 
				final int index = Integer.parseInt(token);
				final Filter f = hFInfo.getFilters().get(index);
				Filter.SelectionField leftOperand = f.getLeftOperand();
				Filter.SelectionField rightOperand = f.getRightOperand();
				String name =  f.getRuntimeName() != null ? f.getRuntimeName().get() : null;
				if (processLeftOperand(leftOperand)) {
					sql.append(getSelectClauseForHavingField(leftOperand, name, true, index, selectedProperties, content, thread));
				}
				if (processRightOperand(rightOperand)) {
					sql.append(getSelectClauseForHavingField(rightOperand, name, false, index, selectedProperties, content, thread));
				}
			} 
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Returns an empty string for an operand that is already selected. Otherwise it writes
	 * ",<expression> AS <alias>".
	 */
	private String getSelectClauseForHavingField(Filter.SelectionField filterOperand, String name_p, boolean isLeftOperand,
			int index, List<String> selectedProperties, T content, PRThread thread){
		StringBuilder sql = StringBuilderFactory.acquire();
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		String localName=name_p;
		
		if (isPropertySelected(selectedProperties, filterOperand.getPrefix(), filterOperand.getPropertyName(), filterOperand.getColumnName(), true, content)) {
			return "";
		}
		try {
		if(filterOperand.isFunction()){
			localName=functionGenerator.getSQL(filterOperand.getFunction(), baseSchemaName, thread, content,prefixToDecoratorMap);
			// Inside a set query, the parent's base prefix in the rendered function or stream SQL
			// is replaced with the set query's own base prefix.
			if (content.getBasicInfo().isSetQuery()) {
				sql.append(",").append(localName.replace(content.getBasicInfo().getParent().getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getBaseTablePrefix()));
				
			} else {
				sql.append(",").append(localName);
			}
		}else if(filterOperand.isReadFromStream()){
			localName = streamAccessGenerator.getSQL(filterOperand.getPrefix(), filterOperand.getPropertyName(), filterOperand.getPropertyType(), content.getBasicInfo().getSchemaName(), filterOperand.isEncryptedField());
			if (content.getBasicInfo().isSetQuery()) {
				sql.append(",").append(localName.replace(content.getBasicInfo().getParent().getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getBaseTablePrefix()));
			} else {
				sql.append(",").append(localName);
			}
		}
		else{
			sql.append(",").append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()) + "." + QueryUtils.getColumnName(prefixToDecoratorMap,filterOperand));
		}
		//alias
		sql.append(" AS ");
		if (filterOperand.isReadFromStream()) {
			sql.append(StringUtils.quote(filterOperand.getPropertyName()));
		}  else if (filterOperand.isFunction()) {
			// Function operands get the alias pyLFunction<index> or pyRFunction<index>, and the
			// operand's column name is set to the same value so the HAVING condition can refer to
			// it. For filter index 2 on the left this is pyLFunction2.
			if (isLeftOperand) {
				sql.append(StringUtils.quote("pyLFunction"+index));
				filterOperand.setColumnName("pyLFunction"+index);
				//just sending the dbref with proper col alias as setting alias to the filter blocks generation with aliased functions
			} else {
				sql.append(StringUtils.quote("pyRFunction"+index));
				filterOperand.setColumnName("pyRFunction"+index);
			}
		} else {
			sql.append(StringUtils.quote(filterOperand.getColumnName()));
		}
		
		String s = StringBuilderFactory.exchangeForString(sql);
		sql = null;
		return s;
		
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	private boolean processLeftOperand(Filter.SelectionField leftOperand_p){
		return !leftOperand_p.isWildCardEntry();
	}

	/**
	 * A right operand needs its own column only if it is not a wildcard and is either a
	 * non-literal, a symbolic literal or a subquery. Plain literals are written inline in the
	 * condition.
	 */
	private boolean processRightOperand(Filter.SelectionField rightOperand_p){
		return !rightOperand_p.isWildCardEntry() && 
				(rightOperand_p.getReferenceType()!=ReferenceType.LITERAL || 
				rightOperand_p.isSymbolic() || 
				rightOperand_p.isSubQuery());
		//TODO TIMEF TIMEZONE checking if there is any support from nosql for timezone - check for timef, pyValuationTime, pyCompletionTime
	}

	/**
	 * Get SQL for SQL fields (non-aggregate fields)
	 * 
	 * @param fields
	 * @return
	 * @throws DatabaseException 
	 */
	protected String getInnerSelectClauseForFields(List<? extends ProjectionField> fields, boolean isListField, boolean addSeperator, T content, PRThread thread) throws DatabaseException {
		// For list fields, the group field names are used as the already-selected set so that a
		// list field duplicating a group column is skipped. Other field kinds start with an empty
		// set.
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			List<String> propertiesSelected = null;
			if (isListField) {
				propertiesSelected = getFieldNames(content.getGroupFields());
			} else {
				propertiesSelected = new ArrayList<String>();
			}
			final DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
			for (int i = 0; i < fields.size(); i++) {
				ProjectionField f = fields.get(i);
				//Dont add select for wild card entry now. Will be replaced by Column names
				if ("*".equals(f.getName()) || 
						isPropertySelected(propertiesSelected, f.getPrefix(), f.getPropertyName(), f.getColumnName(), isListField, content)) {
					continue;
				}

				// A separator comes before every field except the first, or before the first too
				// when addSeperator says the clause continues an earlier list.
				if (i != 0 || addSeperator) {
					sql.append(" , ");
				}

				String name = getSQLForSelectField(content, f, thread, databaseType);

				sql.append(name);
				sql.append(" AS ");
				sql.append(getSelectAlias(f, isListField, i, content));
			}
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * Picks the alias by position. A function list field takes the alias of the aggregate field at
	 * the same index, and a non-list function in a set query under a summary or ranked parent
	 * takes the alias of the parent's group field at that index. Both lists must therefore be at
	 * least as long as index.
	 */
	protected String getSelectAlias(ProjectionField f, boolean isListField, int index, T content) {
		StringBuilder sql = StringBuilderFactory.acquire();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		try {
			if (f.isReadFromStream()) {
				sql.append(StringUtils.quote(f.getPropertyName()));
			} else if (f.isFunction() && isListField) {
				sql.append(StringUtils.quote(content.getAggregateFields().get(index).getColumnAlias())); //map column alias works fine
			} else if (f.isFunction() && !isListField) {
				if (usePrefixInAliasName(content, (T) content.getBasicInfo().getParent())) {
					sql.append(StringUtils.quote(content.getBasicInfo().getParent().getGroupFields().get(index).getColumnAlias()));
				} else {
					sql.append(StringUtils.quote(f.getColumnAlias()));
				}
			} else if (useParentContentPrefix(f.getPrefix(), content)) {
				// A set query's own base prefix is replaced with the parent's prefix in the alias,
				// so the column names line up with the parent query.
				sql.append(StringUtils.quote(truncate(getParentContentPrefix(content) + f.getColumnName(),databaseType)));
			} else{
				sql.append(StringUtils.quote(truncate(f.getPrefix() + f.getColumnName(),databaseType)));
			} 
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	/**
	 * For Oracle only, text longer than 30 characters is cut to its first 30. A 35-character alias
	 * loses its last five characters.
	 */
	protected String truncate(String input, DatabaseType databaseType){
		if(DatabaseType.ORACLE.equals(databaseType) && input.length() > 30) {
			input = input.substring(0, 30);
		}
		return input;
	}

	/**
	 * True only for a set query whose parent shows a summary on the report or is ranked.
	 */
	protected boolean usePrefixInAliasName(T content, T parentContent) {
		return content.getBasicInfo().isSetQuery() && parentContent != null && (parentContent.getBasicInfo().isSummaryOnReport() || parentContent.getBasicInfo().isRanked());
	}

	/**
	 * Maps a set query's own base prefix to the parent's base prefix and leaves every other prefix
	 * unchanged.
	 */
	protected String getPrefix(String prefix, T content) {
		if (useParentContentPrefix(prefix, content)) {
			return getParentContentPrefix(content);
		} else {
			return prefix;
		}
	}

	private boolean useParentContentPrefix(String prefix, T content) {
		return content.getBasicInfo().isSetQuery() && prefix.equals(content.getBasicInfo().getBaseTablePrefix());
	}

	private String getParentContentPrefix(T content) {
		return content.getBasicInfo().getParent().getBasicInfo().getBaseTablePrefix();
	}

	/**
	 * Names are the prefix joined to the property name for stream fields and to the column name
	 * otherwise. Fields with a null column name are left out.
	 */
	private List getFieldNames(List<? extends ProjectionField> fields) {
		List<String> fieldNames = new ArrayList<String>();
		for (ProjectionField field : fields) {
			if (field.isReadFromStream()) {
				fieldNames.add(field.getPrefix()+field.getPropertyName());
			} else {
				if(field.getColumnName()!=null){
					fieldNames.add(field.getPrefix()+field.getColumnName());
				}
			}
		}
		return fieldNames;
	}

	/**
	 * Checks membership and records the name as a side effect. The second call with the same name
	 * returns true and the first returns false. Inside a set query, the parent's base prefix is
	 * mapped to the set query's own prefix, the column name is preferred over the property name,
	 * and a field with neither returns false without recording anything.
	 */
	private boolean isPropertySelected(List<String> propertiesSelected, String prefix, String propertyName, String columnName, boolean isListField, T content) {
		String fieldPrefix = prefix;
		if (content.getBasicInfo().isSetQuery() && fieldPrefix.equals(content.getBasicInfo().getParent().getBasicInfo().getBaseTablePrefix())) {
			fieldPrefix = content.getBasicInfo().getBaseTablePrefix();
		}

		String fieldName;
		if (columnName!=null) {
			fieldName =fieldPrefix + columnName;
		} else {
			if(propertyName==null) {
				return false;
			}
			fieldName =fieldPrefix + propertyName;
		}

		if (propertiesSelected.contains(fieldName)) {
			return true;
		} else {
			propertiesSelected.add(fieldName);
			return false;
		}
	}

	/**
	 * Condition to check if a property can be ignored for rank select clause (avoid select prop, func(prop) from pg ,)
	 * @param isDynamicUnion
	 * @param isOuterRankClause
	 * @param content
	 * @param f
	 * @param propertiesSelected
	 * @return
	 */
	protected boolean skipPropertyForRankClause(boolean isDynamicUnion, boolean isOuterRankClause, T content, ProjectionField f, List<String> propertiesSelected) {
		// Skips a field only for a dynamic union or for a set query under a ranked parent, outside
		// the outer rank clause, when it has already been selected. Because isPropertySelected
		// comes last in the chain, the field is recorded only when the earlier conditions hold.
		return (isDynamicUnion || (content.getBasicInfo().isSetQuery() && content.getBasicInfo().getParent().getBasicInfo().isRanked()))&&
				!isOuterRankClause && 
				isPropertySelected(propertiesSelected, f.getPrefix(), f.getPropertyName(), f.getColumnName(), true, content);
	}
}
