/*
 * Turns a ReportContent model into one SQL string. getSQLQuery is the entry point. It can prepend
 * a WITH clause of app-context and rule-resolution CTEs gathered from the report and all its
 * subreports, add an insert clause, and then build one of three shapes: a ranked outer query, a
 * summary query wrapped around the inner query, or the plain inner query. The inner query is
 * assembled from select, from, join, where, group-by/having, set-query and order-by fragments.
 * Each fragment takes a pooled StringBuilder from StringBuilderFactory and either trades it for a
 * String or releases it in finally. prefixToDecoratorMap is filled lazily and passed to every
 * function-SQL call.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.StringKey;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds to AbstractSqlQueryGenerator the ReportContent-specific clause builders and the hooks the
 * superclass calls back, such as the field SQL, having/filter column names, rank fields and tenant
 * qualification.
 */
public class SqlQueryGenerator extends AbstractSqlQueryGenerator<ReportContent> implements
		QueryGenerator<ReportContent, String> {
	/**
	 * Registers the class's revision string with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: SqlQueryGenerator.java 198516 2016-06-17 05:41:28Z SampleDeveloper $");
	private AppContextGenerator appContextGenerator;
	private RuleResolutionGenerator ruleResolutionGenerator;
	/**
	 * Read from engine settings each time an instance is created, with false as the default. When
	 * true, the app-context and rule-resolution subqueries go inline into the joins. When false,
	 * they are emitted once as named CTEs at the front and the joins refer to them by name. Field
	 * initializers run before constructor bodies, so the no-arg constructor already sees this
	 * value.
	 */
	private boolean inlineCTEsforACandRR = PREngineProvider.getExec().getSettings().getAsBoolean("reporting/inlineCTEsforACandRR", false);

	/**
	 * The stream-access and function generators come from the implicit super() call. Only the
	 * app-context generator and the rule-resolution generator are chosen here.
	 */
	public SqlQueryGenerator() {
		this.appContextGenerator = new SqlAppContextGenerator();
		// The rule-resolution generator has to match the inline setting, because the same
		// getRuleResolutionQuery call builds both the CTE body and the inline subquery.
		this.ruleResolutionGenerator = inlineCTEsforACandRR ? new SqlInlineRuleResolutionGenerator() : new SqlRuleResolutionGenerator();
	}

	/**
	 * Takes all four generators from the caller. getQuery uses this constructor to build nested
	 * subreport queries with the same generators. The inline flag is still read from settings for
	 * the instance built here.
	 */
	public SqlQueryGenerator(
			StreamAccessGenerator streamAccessGenerator,
			FunctionGenerator functionGenerator,
			AppContextGenerator appContextGenerator,
			RuleResolutionGenerator ruleResolutionGenerator) {
		super(streamAccessGenerator, functionGenerator);
		this.appContextGenerator = appContextGenerator;
		this.ruleResolutionGenerator = ruleResolutionGenerator;
	}

	/**
	 * Steps run in a fixed order: the CTEs, then the optional insert clause, then the query body.
	 * A WITH clause must come first in the statement text.
	 */
	@Override
	public String getSQLQuery(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// With inlining on, getJoinForAppContext and getJoinForRuleResolution place the
			// subqueries directly in the joins, so no WITH clause is built.
			if (!inlineCTEsforACandRR) {
				sql.append(getCTEs(content, thread));
			}
			if (content.getBasicInfo().isInsertWithSelect()) {
				sql.append(getInsertClause(content, thread));
			}
			// Ranked reports use the superclass outer query. Summary-on-report queries that are
			// not set queries are wrapped by getOuterSetQuery. Everything else is the inner query
			// alone.
			if(content.getBasicInfo().isRanked()){
				sql.append(getOuterSQLQuery(content, thread));
			}else if(content.getBasicInfo().isSummaryOnReport() && !content.getBasicInfo().isSetQuery()){
				sql.append(getOuterSetQuery(content,thread));
			}else{
				sql.append(getInnerSQLQuery(content, thread));
			}
			// Once exchangeForString has taken the builder back, the variable is set to null so
			// that finally does not release it a second time. An exception thrown earlier leaves
			// it non-null, and finally then releases it.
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
	 * Builds the outer level for summary-on-report queries. It groups, filters and orders over the
	 * inner query's result. shouldAddInnerGrpBy is false in this case, so the inner query carries
	 * no GROUP BY or HAVING of its own, and getInnerSQLQuery also leaves out its ORDER BY.
	 */
	private String getOuterSetQuery(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(getOuterSetQuerySelectClause(content, thread));
			sql.append(getOuterSetQueryFromClause(content, thread));
			sql.append(getInnerGroupByClause(content, thread));
			sql.append(getInnerHavingClause(content.getHavingInfo(), content, thread));
			sql.append(getInnerOrderByClause(content, thread));
			String s = StringBuilderFactory.exchangeForString(sql);
			sql = null;
			return s;
		} finally {
			if (sql != null) {
				StringBuilderFactory.release(sql);
			}
		}
	}

	private String getOuterSetQueryFromClause(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" FROM ( ");
			sql.append(getInnerSQLQuery(content, thread));
			// The derived table takes the base table prefix as its alias, so the outer group-by
			// and having columns qualified with that prefix resolve against the inner result.
			sql.append(" ) ").append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));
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
	 * Grouping goes into the inner query only when the outer query will not do it (not
	 * summary-on-report) and approximation is off. For example, summaryOnReport=false with
	 * approximation=false gives true; setting either flag to true gives false.
	 */
	private boolean shouldAddInnerGrpBy(ReportContent content)
	{
		return !content.getBasicInfo().isSummaryOnReport() && !content.getBasicInfo().isApproximationAllowed();
	}

	/**
	 * Builds the single-level query that the other shapes wrap. getOuterSetQueryFromClause calls
	 * it as a derived table, getOuterFromClause calls it when there are no set queries, and
	 * getSQLQuery calls it directly otherwise.
	 */
	private String getInnerSQLQuery(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// Ranked reports do not get the set-operation prefix or the appended set queries here.
			// Their set queries are built through getInnerSetQuery inside getOuterFromClause
			// instead.
			if (!content.getSetOperationInfo().isEmpty() && !content.getBasicInfo().isRanked()) {
				sql.append(getSetOperationPrefix(content, thread));
			}
			sql.append(getInnerSelectClause(content, false, thread));
			sql.append(getInnerFromClause(content, thread));
			sql.append(getInnerJoinClause(content, thread));
			sql.append(getInnerWhereClause(content, thread));

			if(shouldAddInnerGrpBy(content)) {
				sql.append(getInnerGroupByClause(content, thread));
				sql.append(getInnerHavingClause(content.getHavingInfo(), content, thread));
			}

			if (!content.getBasicInfo().isRanked()) {
				sql.append(getInnerSetQueries(content.getSetQueries(), content, thread));
			}

			// ORDER BY is left out when an outer summary level applies it, or when the parent
			// report uses this content as its FROM subquery. In the second case the ordering would
			// sit inside a derived table.
			if (!content.getBasicInfo().isSummaryOnReport() && (content.getBasicInfo().getParent() == null || content.getBasicInfo().getParent().getSubreportFrom() == null)) {
				sql.append(getInnerOrderByClause(content, thread));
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
	 * Group fields and aggregates are selected only for summary reports with approximation off. In
	 * every other case only the list fields are projected.
	 */
	private boolean shouldAddGrpByFieldsInSelect(ReportContent content)
	{
		return content.getBasicInfo().isSummary() && !content.getBasicInfo().isApproximationAllowed();
	}

	/**
	 * isOuterRankClause is true only when getOuterFromClause calls this method. In that case list
	 * fields are read back by alias from the set-query derived table instead of being recomputed.
	 */
	private String getInnerSelectClause(ReportContent content, boolean isOuterRankClause, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try { 
			// SELECT * leaves out DISTINCT, every field list and the tenant-id column.
			if (content.getBasicInfo().isSelectAllFromSource()) {
				sql.append("SELECT * ");
				// The early return passes the builder to exchangeForString and sets it to null,
				// so the finally block does not release it a second time.
				String s = StringBuilderFactory.exchangeForString(sql);
				sql = null;
				return s;
			} else {
				sql.append("SELECT ");
			}
			if (content.getBasicInfo().isDistinctRows()) {
				sql.append("DISTINCT ");
			}
			if (shouldAddGrpByFieldsInSelect(content)) {
				if (!content.getGroupFields().isEmpty()) {
					if (content.getBasicInfo().isSummaryOnReport()) {
						sql.append(getInnerSelectClauseForFields(content.getGroupFields(), false, false, content, thread));
					} else {
						sql.append(getSelectClauseForFields(content.getGroupFields(), false, false, content, thread));
					}
					// A comma follows the group fields in every case but one: summary-on-report
					// with no list fields and exactly one aggregate named "*". In that case
					// nothing is appended after the group fields.
					if (!(content.getBasicInfo().isSummaryOnReport() && content.getListFields().isEmpty() && content.getAggregateFields().size() == 1 && content.getAggregateFields().get(0).getName()
							.equals("*"))) {
						sql.append(" , ");
					}
				}
				// Summary-on-report selects list, aggregate and having fields through the
				// inner-select helpers, so the outer query can refer to them by column. Otherwise
				// the aggregates come from getSelectClauseForAggregates.
				if (content.getBasicInfo().isSummaryOnReport()) {
					sql.append(getInnerSelectClauseForFields(content.getListFields(), false, false, content, thread));
					sql.append(getInnerSelectClauseForFields(content.getAggregateFields(), true, !content.getListFields().isEmpty(), content, thread));
					sql.append(getInnerSelectClauseForHavingFields(content, thread));
				} else {
					sql.append(getSelectClauseForAggregates(content, thread));
				}
			} else {
				sql.append(getSelectClauseForFields(content.getListFields(), false, isOuterRankClause, content, thread));
			}
			// The tenant-id column is appended after the fields on every path except SELECT *.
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
	 * Renders one projection by trying, in order: function, stream property, subquery, rank,
	 * outer-rank column, and plain column. Stream properties and plain columns can be wrapped in a
	 * security CASE built from the secured-property report contents stored under the field's
	 * prefix and property.
	 */
	private String getSelectClauseForField(ProjectionField f, boolean isDynamicUnion, boolean isOuterRankClause, ReportContent content, PRThread thread) throws DatabaseException {
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (f.isFunction()) {
				// In the outer rank select, the function was already computed in the set-query
				// derived table under its column alias, so only that alias on OUTER plus the base
				// prefix is referenced here.
				if (isOuterRankClause) {
					sql.append(QueryUtils.dbreference(StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()) + "." + StringUtils.quote(f.getColumnAlias()),
							f.getColumnType(), f.getReferenceType(), databaseType));
				} else {
					String functionSQL = functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
					sql.append(functionSQL);
				}
			} else if (f.isReadFromStream()) {
				// The lookup key is the prefix, a dot, and the property name with every
				// parenthesised alphanumeric argument emptied. For example, prefix "P" with
				// property "Amt(Key1)" gives the key "P.Amt()".
				List<ReportContent> rcList = content.getBasicInfo().getPropToReportContentListMap().get(new StringKey(f.getPrefix()+"."+f.getPropertyName().replaceAll("\\([a-zA-Z0-9]*\\)", "\\(\\)")));				
				String colref = streamAccessGenerator.getSQL(f.getPrefix(), f.getPropertyName(), f.getPropertyType(), baseSchemaName, f.isEncryptedField());
				// Summary reports never get the security CASE. Neither does a property with no
				// entry, or an empty entry, in the map.
				if(content.getBasicInfo().isSummary() || (rcList==null || rcList.isEmpty())) {
					sql.append(QueryUtils.castStreamReferenceToDateTime(colref, f.getPropertyType(), content.getBasicInfo().isInsertWithSelect(), databaseType));
				}else {
					sql.append(getCaseWhenSQLForSecurity(QueryUtils.castStreamReferenceToDateTime(colref, f.getPropertyType(), content.getBasicInfo().isInsertWithSelect(), databaseType),"."+f.getPropertyName(),rcList,thread));
				}
			} else if (f.isSubQuery()) {
				String subSQL = getSubQuery(f.getPrefix(), content, thread);
				sql.append("( ").append(subSQL).append(" )");
			} else if (f.isRank() && !isDynamicUnion) {
				sql.append(getRankClause(content, thread));
			} else if (isOuterRankClause) {
				sql.append(this.getFieldColumnName(databaseType, f, "OUTER" + content.getBasicInfo().getBaseTablePrefix()));
			} else {
				// Plain columns look up their security entries under the exact prefix and property
				// name, with no normalising of parentheses.
				List<ReportContent> rcList = content.getBasicInfo().getPropToReportContentListMap().get(new StringKey(f.getPrefix()+"."+f.getPropertyName()));
				String colref = QueryUtils.dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(), databaseType);
				if(content.getBasicInfo().isSummary() || (rcList==null || rcList.isEmpty()))
					sql.append(colref);
				else
					sql.append(getCaseWhenSQLForSecurity(colref,"."+f.getPropertyName(),rcList,thread));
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
	 * An empty list returns colref unchanged. One content with a single filter whose logic starts
	 * with "AutoAddedPolicyObjClass" returns that content's secured function directly, with no
	 * CASE. Otherwise each content adds "WHEN its filter THEN its secured function", and colref is
	 * the fallback. Two contents give "CASE  WHEN c1 THEN f1 WHEN c2 THEN f2 ELSE colref END".
	 */
	public String getCaseWhenSQLForSecurity(String colref, String propertyName, List<ReportContent> rcList, PRThread thread) throws DatabaseException {	
		if(rcList.isEmpty()) 
			return colref;
		// The key includes the leading dot that callers pass, for example ".Amt". It is looked up
		// in each content's secured-properties map.
		String key = propertyName;
		StringBuilder sb = new StringBuilder();
		int index = 1;
		if(rcList.size()==1 && rcList.get(0).getFilterInfo().getFilters().size()==1 && rcList.get(0).getFilterInfo().getFilters().get(0).getLogic()!=null && rcList.get(0).getFilterInfo().getFilters().get(0).getLogic().startsWith("AutoAddedPolicyObjClass")) {
			populatePrefixToDecoratorMap(rcList.get(0),thread);
			ListField functionField = rcList.get(0).getFilterInfo().getSecuredPropertiesInfo().get(new StringKey(key));
			sb.append(functionGenerator.getSQL(functionField.getFunction(), rcList.get(0).getBasicInfo().getSchemaName(), thread, rcList.get(0), prefixToDecoratorMap));
			return sb.toString();
		}
		for (ReportContent rc : rcList) {
			// Called before each function is rendered, so the decorator map has an entry ready for
			// the function generator.
			populatePrefixToDecoratorMap(rc,thread);
			ListField functionField = rc.getFilterInfo().getSecuredPropertiesInfo().get(new StringKey(key));
			if(index==1) sb.append("CASE ");
			sb.append(" WHEN ");
			sb.append(this.getWhereConditions(rc.getFilterInfo(), rc, thread));
			sb.append(" THEN ");
			sb.append(functionGenerator.getSQL(functionField.getFunction(), rc.getBasicInfo().getSchemaName(), thread, rc, prefixToDecoratorMap));
			index++;
		}
		sb.append(" ELSE ");
		sb.append(colref);
		sb.append(" END");
		return sb.toString();
	}
	
	/**
	 * Creates the shared decorator map when it is null. It adds an entry only while the map is
	 * empty, so after the first success, later contents with other prefixes add nothing. If no
	 * table info is found, the map stays empty and the next call tries again.
	 */
	private void populatePrefixToDecoratorMap(ReportContent rc, PRThread thread) throws DatabaseException {
		if(prefixToDecoratorMap==null)
			prefixToDecoratorMap = new HashMap<String, ColumnCategorizer.ColumnDecorator>();
		if (prefixToDecoratorMap.isEmpty()) {
			DataStoreTableInformation tableInfo = QueryUtils.getTableInfoForClass(rc.getBasicInfo().getClassName(), rc.getBasicInfo().getDatabaseName(), rc.getBasicInfo().useAlternateDB(), rc.getBasicInfo().getSchemaName(),
					thread);
			if (tableInfo != null) {
				prefixToDecoratorMap.put(rc.getBasicInfo().getBaseTablePrefix(), new ColumnCategorizer.ColumnDecorator(tableInfo));
			}
		}
	}

	/**
	 * Builds the comma-separated projection with an alias for each field. The propertiesSelected
	 * list lives across iterations and is handed to skipPropertyForRankClause on every field.
	 */
	private String getSelectClauseForFields(List<? extends ProjectionField> fields, boolean isDynamicUnion, boolean isOuterRankClause, ReportContent content, PRThread thread)
			throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		List<String> propertiesSelected = new ArrayList<String>();
		try {
			for (int i = 0; i < fields.size(); i++) {
				ProjectionField f = fields.get(i);
				if (skipPropertyForRankClause(isDynamicUnion, isOuterRankClause, content, f, propertiesSelected)) {
					continue;
				}
				boolean isRankField = false;
				boolean usePrefixInAliasName = true;
				// The separator depends on the index, not on whether something was already
				// written. Skipped fields therefore do not move the comma logic.
				if (i != 0) {
					sql.append(" , ");
				}
				// In a dynamic union or a set query, a rank placeholder is replaced by the rank
				// info's field. Whether it is then treated as a rank field depends on whether set
				// queries exist. Set queries also turn off the prefixed alias.
				if (f.isRank() && (isDynamicUnion || content.getBasicInfo().isSetQuery())) {
					if (!content.getSetQueries().isEmpty()) {
						isRankField = true;
					}
					if (content.getBasicInfo().isSetQuery()) {
						usePrefixInAliasName = false;
					}
					f = content.getRankInfo().getField();
				}
				sql.append(getSelectClauseForField(f, isDynamicUnion, isOuterRankClause, content, thread));
				sql.append(" AS ");
				// Ranked, non-union queries use positional aliases built from "L" and the 1-based
				// index. The third field, i=2, becomes L3, case-adjusted by dbcase and then
				// quoted. The field's hashed value is cleared first.
				if (content.getBasicInfo().isRanked() && !isDynamicUnion) {
					f.setHashedValue(null);
					sql.append(StringUtils.quote(QueryUtils.dbcase("L" + String.valueOf(i + 1), databaseType)));
				} else if (isDynamicUnion && !isRankField) {
					sql.append(getSelectAlias(f, false, i, content));
				} else if (usePrefixInAliasName && f.getColumnName() != null && usePrefixInAliasName(content, content.getBasicInfo().getParent())) {
					sql.append(StringUtils.quote(truncate(getPrefix(f.getPrefix(), content) + f.getColumnName(), databaseType)));
				} else {
					sql.append(getSelectAlias(f, content, thread));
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
	 * Only the top-level report emits CTEs. The two collectors walk every subreport, so a nested
	 * report's CTEs are already in the top-level WITH clause. For example, app-context reports
	 * {r1, r2} and rule-resolution reports {r1} give "WITH ac1, ac2,rr1". HashSet iteration order
	 * decides the order within each group.
	 */
	private String getCTEs(ReportContent content, PRThread thread) throws ConfigurationException, DatabaseException {
		if (content.getBasicInfo().isSubReport()) {
			return "";
		}
		StringBuilder sql = StringBuilderFactory.acquire();
		Set<ReportContent> acReports = this.getReportsWithFilterByAppContext(content);
		Set<ReportContent> rrReports = this.getReportsWithFilterByRuleResolution(content);
		try {
			if (!acReports.isEmpty() || !rrReports.isEmpty()) {
				sql.append("WITH ");
			}
			if (!acReports.isEmpty()) {
				sql.append(getAppRulesetsCTE(acReports, thread));
				// The comma between the app-context and rule-resolution groups is needed only when
				// both groups are non-empty.
				if (!rrReports.isEmpty()) {
					sql.append(",");
				}
			}
			if (!rrReports.isEmpty()) {
				sql.append(getRuleResolutionCTE(rrReports, thread));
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
	 * Ranked FROM clause, with the result aliased PARENT plus the base prefix. With set queries,
	 * the inner select reads aliases from the union wrapped as OUTER plus the prefix. For prefix
	 * "PC" this gives ... FROM ( SELECT ... FROM ( union ) "OUTERPC" ) "PARENTPC".
	 */
	@Override
	protected String getOuterFromClause(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" FROM ( ");

			if (!content.getSetQueries().isEmpty()) {
				sql.append(getInnerSelectClause(content, true, thread));
				sql.append(" FROM ( ");
				sql.append(getInnerSetQuery(content, thread));
				sql.append(" ) ").append(StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()));
			} else {
				sql.append(getInnerSQLQuery(content, thread));
			}
			sql.append(" ) ").append(StringUtils.quote("PARENT" + content.getBasicInfo().getBaseTablePrefix()));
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
	 * Builds the union body for ranked set queries. It uses dynamic-union aliases so the enclosing
	 * select can refer to the columns by alias, and it has no group-by, having or order-by.
	 */
	private Object getInnerSetQuery(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append("SELECT ");
			if (content.getBasicInfo().isDistinctRows()) {
				sql.append("DISTINCT ");
			}
			sql.append(getSelectClauseForFields(content.getListFields(), true, false, content, thread));
			sql.append(getInnerFromClause(content, thread));
			sql.append(getInnerJoinClause(content, thread));
			sql.append(getInnerWhereClause(content, thread));
			sql.append(getInnerSetQueries(content.getSetQueries(), content, thread));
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
	 * A subreport-from source is built as a nested query and aliased with the subreport's prefix.
	 * Otherwise the data-override source is followed by the base prefix, which is left unquoted
	 * for Couchbase and quoted for all other database types.
	 */
	private String getInnerFromClause(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" FROM ");
			if (content.getSubreportFrom() != null) {
				sql.append("( ");
				String subSQL = getQuery(content.getSubreportFrom().getContent(), thread);
				sql.append(subSQL);
				sql.append(" ) ").append(StringUtils.quote(content.getSubreportFrom().getPrefix()));
			} else {
				sql.append(getQueryForDataOverride(content, content.getBasicInfo().getClassName(), thread));
				if(DatabaseType.COUCHBASE == content.getBasicInfo().getDatabaseType()){
					sql.append(content.getBasicInfo().getBaseTablePrefix());
				}else{
					sql.append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));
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

	private String getInnerJoinClause(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			// Layer-cake resolution skips the app-context join even when app-context filtering is
			// set. Rule resolution is joined whenever its flag is on.
			if (!content.getBasicInfo().isLayerCakeResolution() && content.getBasicInfo().isFilterOnAppContext()) {
				sql.append(getJoinForAppContext(content, thread));
			}
			if (content.getBasicInfo().isFilterByRuleResolution()) {
				sql.append(getJoinForRuleResolution(content, thread));
			}

			// Joins are emitted in list order. A cartesian product is written as a comma with no
			// ON clause. Every other type gets an ON clause with its filter conditions plus the
			// tenant clause.
			for (Join join : content.getJoins()) {
				if (JoinType.CARTESIANPRODUCT == join.getType())
					sql.append(" ").append(",");
				else
					sql.append(" ").append(join.getType().asString()).append(" ");

				if (join.isSubQuery()) {
					String subSQL = getSubQuery(join.getPrefix(), content, thread);
					sql.append("( ").append(subSQL).append(" ) ");
				} else {
					sql.append(getQueryForDataOverride(content, join.getClassName(), thread));
				}
				sql.append(StringUtils.quote(join.getPrefix()));
				if (JoinType.CARTESIANPRODUCT != join.getType()) {
					sql.append(" ON (");
					sql.append(getWhereConditions(join.getFilterInfo(), content, thread));
					sql.append(getTenantClause(join.getFilterInfo(), content.getBasicInfo(), thread, isTenantQualified(content)));
					sql.append(")");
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
	 * Builds GROUP BY terms. Summary-on-report refers to columns of the inner derived table, while
	 * other queries repeat the original expressions. Functions that ignoreFunction accepts produce
	 * no term.
	 */
	@Override
	protected String getInnerGroupByClause(List<? extends ProjectionField> fields, ReportContent content, PRThread thread) {
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		StringBuilder sql = StringBuilderFactory.acquire();
		boolean addSeperator = false;
		boolean commaAppendedAtEnd = false;
		try {
			for (int i = 0; i < fields.size(); i++) {
				ProjectionField f = fields.get(i);
				if (addSeperator) {
					sql.append(" , ");
					commaAppendedAtEnd = true;
				} else {
					commaAppendedAtEnd = false;
				}
				addSeperator = true;
				if (f.isFunction()) {
					if (content.getBasicInfo().isSummaryOnReport()) {
						sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + (StringUtils.quote(f.getColumnAlias())), f.getColumnType(), f.getReferenceType(), databaseType));
					} else {
						if(ignoreFunction(f.getFunction())) {
							// If this iteration already appended " , ", deleting from len-3 to
							// len-1 removes the space and comma and keeps the last space. For [a,
							// ignored, b] the output is "a , " then "a " then "a  , b". An ignored
							// first field instead stops the next field from getting a leading
							// comma.
							if (commaAppendedAtEnd) {
								int len = sql.length();
								sql.delete(len - 3, len - 1);
							} else {
								addSeperator = false;
							}
						}else {// for other functions
							String functionSQL = functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
							sql.append(functionSQL);
						}
					}
				} else if (f.isReadFromStream()) {
					if (content.getBasicInfo().isSummaryOnReport()) {
						sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + (StringUtils.quote(f.getPropertyName())), f.getColumnType(), f.getReferenceType(), databaseType));
					} else {
						sql.append(streamAccessGenerator.getSQL(f.getPrefix(), f.getPropertyName(), f.getPropertyType(), baseSchemaName, f.isEncryptedField()));
					}
				} else if (content.getBasicInfo().isSummaryOnReport()) {
					sql.append(getFieldColumnName(databaseType, f, content.getBasicInfo().getBaseTablePrefix()));
				} else {
					sql.append(QueryUtils.dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(), databaseType));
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
	 * Inner-joins the app-rulesets source under the alias prefix plus "AR". In non-inline mode it
	 * refers to a name built from the lowercased prefix: prefix "PC" gives app_rulesets_pc "PCAR".
	 * The CTEs were written ahead of it by getSQLQuery through getCTEs.
	 */
	private String getJoinForAppContext(ReportContent content, PRThread thread) throws DatabaseException {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" ").append(JoinType.INNER.asString()).append(" ");			
			if (inlineCTEsforACandRR) {
				String appRulesets = appContextGenerator.getAppRulesetsQuery(content.getAppContext(), content.getBasicInfo()
						.getBaseTablePrefix(), content.getBasicInfo().isLayerCakeResolution(), content.getBasicInfo().getDatabaseType(), thread);
				sql.append(appRulesets);
			} else {
				sql.append("app_rulesets").append("_").append(content.getBasicInfo().getBaseTablePrefix().toLowerCase()).append(" ");
			}
			sql.append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix() + "AR"));
			sql.append(" ON (");
			sql.append(getAppContextFilters(content, thread));
			sql.append(") ");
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
	 * Inner-joins resolved rules on pzInsKey, under the alias "resolved_rules_" plus the
	 * lowercased prefix. Prefix "PC" gives resolved_rules_pc. The alias is also the table name
	 * used in non-inline mode.
	 */
	private String getJoinForRuleResolution(ReportContent content, PRThread thread) throws DatabaseException {
		String alias = "resolved_rules_" + content.getBasicInfo().getBaseTablePrefix().toLowerCase();
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			sql.append(" ").append(JoinType.INNER.asString()).append(" ");
			if (inlineCTEsforACandRR) {
				BasicInfo info = content.getBasicInfo();
				String resolvedRules = ruleResolutionGenerator.getRuleResolutionQuery(content.getRuleResolveContext(), info, thread);
				sql.append(resolvedRules);
			} else {
				sql.append(alias).append(" ");
			}
			sql.append(StringUtils.quote(alias));

			sql.append(" ON (").append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix())).append(".pzInsKey = ");
			sql.append(StringUtils.quote(alias)).append(".pzInsKey) ");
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
	 * Emits one app-rulesets CTE per report, separated by ", ". No separator is written before the
	 * first one.
	 */
	private String getAppRulesetsCTE(Set<ReportContent> contents, PRThread thread) throws DatabaseException {
		StringBuilder sb = StringBuilderFactory.acquire();
		String sep = "";
		try {
			for (ReportContent content : contents) {
				sb.append(sep);
				String appRulesets = appContextGenerator.getAppRulesetsCTE(content.getAppContext(), content.getBasicInfo()
						.getBaseTablePrefix(), content.getBasicInfo().isLayerCakeResolution(), content.getBasicInfo().getDatabaseType(), thread);
				sb.append(appRulesets);
				sep = ", ";
			}
			String s = StringBuilderFactory.exchangeForString(sb);
			sb = null;
			return s;
		} finally {
			if (sb != null) {
				StringBuilderFactory.release(sb);
			}
		}
	}

	/**
	 * Emits one rule-resolution CTE per report. It calls the same getRuleResolutionQuery as the
	 * inline join path, with ", " between entries.
	 */
	private String getRuleResolutionCTE(Set<ReportContent> contents, PRThread thread) throws DatabaseException {
		StringBuilder sb = StringBuilderFactory.acquire();
		String sep = "";
		try {
			for (ReportContent content : contents) {
				BasicInfo info = content.getBasicInfo();
				sb.append(sep);

				String resolvedRules = ruleResolutionGenerator.getRuleResolutionQuery(content.getRuleResolveContext(), info, thread);
				sb.append(resolvedRules);
				sep = ", ";
			}
			String s = StringBuilderFactory.exchangeForString(sb);
			sb = null;
			return s;
		} finally {
			if (sb != null) {
				StringBuilderFactory.release(sb);
			}
		}
	}

	private String getAppContextFilters(ReportContent content, PRThread thread) {
		return appContextGenerator.getAppContextFilters(content.getAppContext(), content.getBasicInfo().getBaseTablePrefix(),
				content.getBasicInfo().getDatabaseType(), thread);
	}


	/**
	 * Collects the report and all nested subreports that filter on app context. The set keeps each
	 * content only once.
	 */
	private Set<ReportContent> getReportsWithFilterByAppContext(ReportContent content) {
		Set<ReportContent> prefixes = new HashSet<ReportContent>();
		addReportsWithFilterByAppContext(prefixes, content);
		return prefixes;
	}

	private void addReportsWithFilterByAppContext(Set<ReportContent> prefixes, ReportContent content) {
		if (content.getBasicInfo().isFilterOnAppContext()) {
			prefixes.add(content);
		}
		for (SubReport sr : content.getSubreports()) {
			addReportsWithFilterByAppContext(prefixes, sr.getContent());
		}
	}

	/**
	 * Does the same recursive collection for reports that filter by rule resolution.
	 */
	private Set<ReportContent> getReportsWithFilterByRuleResolution(ReportContent content) {
		Set<ReportContent> prefixes = new HashSet<ReportContent>();
		addReportsWithFilterByRuleResolution(prefixes, content);
		return prefixes;
	}

	private void addReportsWithFilterByRuleResolution(Set<ReportContent> prefixes, ReportContent content) {
		if (content.getBasicInfo().isFilterByRuleResolution()) {
			prefixes.add(content);
		}
		for (SubReport sr : content.getSubreports()) {
			addReportsWithFilterByRuleResolution(prefixes, sr.getContent());
		}
	}

	/**
	 * The rank order clause is allowed only for top-level queries that are neither
	 * insert-with-select nor set queries.
	 */
	@Override
	protected boolean canGetOrderRankFieldClause(ReportContent content) {
		return !content.getBasicInfo().isSubReport() && !content.getBasicInfo().isInsertWithSelect() && !content.getBasicInfo().isSetQuery();
	}

	/**
	 * Column text for a HAVING operand. Under summary-on-report it refers to the inner derived
	 * table by base prefix. Otherwise it renders the expression, then applies UPPER, and then the
	 * aggregate wrapper. For example, SUM over a plain column gives "SUM(col)".
	 */
	@Override
	protected String getColNameForHavingFilter(ReportContent content, Filter.SelectionField operand, PRThread thread, String runTimeValue) {
		String name = runTimeValue;
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		if (operand.isFunction()) {
			if (content.getBasicInfo().isSummaryOnReport()) {
				name = StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()) + "." + (StringUtils.quote(operand.getColumnName()));
			} else {
				name = functionGenerator.getSQL(operand.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
			}
		} else if (operand.isReadFromStream()) {
			if (content.getBasicInfo().isSummaryOnReport()) {
				name = StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()) + "." + StringUtils.quote(operand.getColumnName());
			} else {
				name = streamAccessGenerator.getSQL(operand.getPrefix(), operand.getPropertyName(), operand.getPropertyType(), content.getBasicInfo().getSchemaName(), operand.isEncryptedField());
			}
		} else if (content.getBasicInfo().isSummaryOnReport() && (operand.getReferenceType() != ReferenceType.LITERAL)) {
			name = StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()) + "."
					+ (StringUtils.quote(truncate(operand.getPrefix() + operand.getColumnName(), databaseType)));
		} else {
			name = QueryUtils.getDecoratedRunTimeValue(name, prefixToDecoratorMap, operand.getName());
		}
		if (operand.isUpperCase()) {
			name = "UPPER(" + name + ")";
		}
		if (operand.getAggregateType() != null) {
			if (!operand.getAggregateType().equals(AggregateType.COUNTDISTINCT)) {
				name = QueryUtils.getAggregateType(operand) + "(" + name + ")";
			} else {
				name = QueryUtils.getAggregateType(operand) + "(" + name + ") )";
			}
		}
		return name;
	}

	/**
	 * With set queries, columns are read from the OUTER plus prefix derived table, using the alias
	 * for functions. Otherwise the function, stream or plain column expression is rendered
	 * directly.
	 */
	@Override
	protected String getSQLForOtherFields(ReportContent content, Field f, PRThread thread, DatabaseType databaseType, String baseSchemaName) {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (!content.getSetQueries().isEmpty()) {
				if (f.isFunction()) {
					sql.append(QueryUtils.dbreference(StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()) + "."
							+ (StringUtils.quote(((ProjectionField) f).getColumnAlias())), f.getColumnType(), f.getReferenceType(), databaseType));
				} else {
					sql.append(getFieldColumnName(databaseType, (ProjectionField) f, "OUTER" + content.getBasicInfo().getBaseTablePrefix()));
				}
			} else if (f.isFunction()) {
				sql.append(functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap));
			} else if (f.isReadFromStream()) {
				sql.append(streamAccessGenerator.getSQL(f.getPrefix(), f.getPropertyName(), f.getPropertyType(),baseSchemaName,f.isEncryptedField()));
			} else {
				sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + (QueryUtils.getColumnName(prefixToDecoratorMap, f)),
						f.getColumnType(), f.getReferenceType(), databaseType));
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
	 * Same branching as getSQLForOtherFields. With set queries the rank field's alias comes from
	 * getColumnAliasForRankField.
	 */
	@Override
	protected String getSQLForRankFields(ReportContent content, Field f, PRThread thread, DatabaseType databaseType, String baseSchemaName) {
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (!content.getSetQueries().isEmpty()) {
				sql.append(QueryUtils.dbreference(StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()) + "."
						+ getColumnAliasForRankField(content, f, databaseType), f.getColumnType(), f.getReferenceType(), databaseType));
			} else if (f.isFunction()) {
				sql.append(functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap));
			} else if (f.isReadFromStream()) {
				sql.append(streamAccessGenerator.getSQL(f.getPrefix(), f.getPropertyName(), f.getPropertyType(),baseSchemaName,f.isEncryptedField()));
			} else {
				sql.append(QueryUtils.dbreference(StringUtils.quote(f.getPrefix()) + "." + (QueryUtils.getColumnName(prefixToDecoratorMap, f)),
						f.getColumnType(), f.getReferenceType(), databaseType));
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
	 * Subreport aliases are case-adjusted with dbcase before quoting. Top-level aliases are quoted
	 * as they are.
	 */
	private String getColumnAliasForRankField(ReportContent content, Field f, DatabaseType databaseType) {
		if (content.getBasicInfo().isSubReport()) {
			return StringUtils.quote(QueryUtils.dbcase(((ProjectionField) f).getColumnAlias(), databaseType));
		}
		return StringUtils.quote(((ProjectionField) f).getColumnAlias());
	}

	/**
	 * Always true here, so every non-cartesian join gets the tenant clause in its ON condition.
	 */
	@Override
	protected boolean isTenantQualified(ReportContent content) {
		return true;
	}

	/**
	 * No optimiser hint is added for this generator.
	 */
	@Override
	protected String applyHint(ReportContent content) {
		return "";
	}
	/**
	 * Each nested subreport query is built by a new generator instance that shares this one's four
	 * generators.
	 */
	@Override
	protected String getQuery(ReportContent content, PRThread thread) {
		return new SqlQueryGenerator(this.streamAccessGenerator,this.functionGenerator,this.appContextGenerator,this.ruleResolutionGenerator).generateQuery(content,thread); 
	}

	/**
	 * Used by superclass select paths. Unlike getSelectClauseForField, it has no stream branch and
	 * no security CASE wrapping.
	 */
	@Override
	protected String getSQLForSelectField(ReportContent content, ProjectionField f, PRThread thread, DatabaseType databaseType) throws DatabaseException {
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		StringBuilder sql = StringBuilderFactory.acquire();
		try {
			if (f.isFunction()) {
				String functionSQL = functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
				sql.append(functionSQL);
			} else if (f.isSubQuery()) {
				String subSQL = getSubQuery(f.getPrefix(), content, thread);
				sql.append("( ").append(subSQL).append(" )");
			} else if (f.isRank()) {
				sql.append(getRankClause(content, thread));
			} else {
				sql.append(QueryUtils.dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(), databaseType));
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
	 * Column text for a WHERE operand. Plain columns are decorated through the map and then typed
	 * by dbreference. UPPER is applied last, so it wraps the finished expression.
	 */
	@Override
	protected String getColNameForFilter(ReportContent content, Filter.SelectionField operand, PRThread thread, String runTimeValue) {
		String baseSchemaName = content.getBasicInfo().getSchemaName();
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		String name = runTimeValue;

		if (operand.isFunction()) {
			name = functionGenerator.getSQL(operand.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
		} else if (operand.isReadFromStream()) {
			name = streamAccessGenerator.getSQL(operand.getPrefix(), operand.getPropertyName(), operand.getPropertyType(), content.getBasicInfo().getSchemaName(), operand.isEncryptedField());
		} else {
			name = QueryUtils.getDecoratedRunTimeValue(name, prefixToDecoratorMap, operand.getName());
			name = QueryUtils.dbreference(name, operand.getColumnType(), operand.getReferenceType(), databaseType);
		}
		if (operand.isUpperCase()) {
			name = "UPPER(" + name + ")";
		}
		return name;
	}
}
