/*
 * Resolves a parsed native SQL content object in place so it is ready for SQL generation. resolve
 * runs a fixed sequence of steps: it resets prepared values and report flags, maps prefixes to
 * classes and loads base table metadata, then handles sub-reports, fields, set and WITH queries,
 * ranks, a FROM subquery, filters, having filters, joins, tenant criteria, DML fields and
 * security. Nested contents are resolved by calling resolve on them, so every level runs the same
 * sequence against its own prepared-value map. Literals become prepared values registered on the
 * content, either as placeholder expressions or as directly substituted text, depending on the
 * replace-prepared-values flag. Validation failures add a message to the content and raise through
 * ValidationUtils.
 */
package com.lanritec.belvarex.data.internal.sqlapi.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.querygen.QueryUtils;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.data.internal.rd.utils.ClipboardUtils;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConfigurationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Has no instance fields. All working state lives on the NativeSQLContent passed to resolve and on
 * the objects it reaches.
 */
public class NativeSQLAPIResolver implements ContentResolver<NativeSQLContent> {
	/**
	 * Registers this class's revision identifier with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLAPIResolver.java 207117 2016-08-05 12:59:10Z devuser $");
	
	private static final LogHelper oLog = new LogHelper(NativeSQLAPIResolver.class);
	
	/**
	 * Used with String.matches, so the whole string must have the form "[:" plus optional digits
	 * plus "]". "[:3]" and "[:]" match, but "x[:3]" does not. Values matching this form are
	 * treated as existing placeholder tokens rather than as literal text.
	 */
	private static final String PATTERN = "\\[:\\d*\\]";
	@Override
	public NativeSQLContent resolve(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		// A fresh map means values from an earlier resolve of the same content do not accumulate.
		// Each nested content clears its own map when resolve recurses into it.
		clearPreparedValues(content);
		resolveBasicInfo(content);
		NativeSQLResolverUtils.populatePrefixToClassNameMap(content);
		// Can be null when the class has no definition or its table metadata cannot be loaded.
		// Later steps that use it check for null first.
		final TableInformation tableInfo = resolveDBRelatedInfo(content, content.getBasicInfo().getClassName(), thread);
		// Runs after the map reset and before any field or filter literal is registered, so
		// anything it adds sits ahead of those entries in the insertion-ordered map.
		PrepValUtils.addTenantIdToPreparedValuesForMT(content, thread);
		// Policy filters are added before resolveFilters runs, and resolveFilters skips any filter
		// flagged as a policy condition, so these keep the form the helper gave them.
		resolveSecurityPolicies(content, thread);
		
		resolveSubReports(content, paramPage, thread);
		resolveFields(content, thread, paramPage);
		resolveSetQueries(content, paramPage, thread);
		resolveWithQueries(content, paramPage, thread);
		resolveRanks(content, thread, paramPage);
		resolveSubQuery(content, paramPage, thread);
		// The same filter resolution is applied to the WHERE, START WITH and CONNECT BY filter
		// sets. Each uses the base prefix and base class as its reference point.
		resolveFilters(content.getFilterInfo(), content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName(), content, thread, tableInfo, paramPage);
		resolveFilters(content.getStartWithInfo(), content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName(), content, thread, tableInfo, paramPage);
		resolveFilters(content.getConnectByInfo(), content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName(), content, thread, tableInfo, paramPage);
		resolveHavingFilters(content.getHavingInfo(), content.getBasicInfo().getBaseTablePrefix(), content, thread, tableInfo);
		// Must follow resolveSubReports, because the joins that resolveSR appends for subreports
		// get their ON filters resolved here.
		resolveJoins(content, thread, tableInfo, paramPage);
		addTenantCriteria(content, thread);
		resovleInsertFields(content, tableInfo, thread);
		resolveMergeFields(content, tableInfo, thread);
		resovleUpdateFields(content, tableInfo, thread);
		resolveSecurity(content, paramPage, thread);
		// Only acts in query-only mode. It renames the policy placeholders after resolveSecurity
		// has passed.
		updateSecurityPreparedValues(content, paramPage, thread);
		return content;
	}
	
	/**
	 * In query-only mode this rewrites each policy filter's runtime values. A value is kept only
	 * when its expression equals a key in the security prepared values, and it is re-keyed with a
	 * POLICY marker. For example, key "[:7]" becomes "[:POLICY7]" while the resolved value and
	 * property type are carried over. The security map is then replaced by the renamed entries, in
	 * filter order.
	 */
	private void updateSecurityPreparedValues(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		if (!content.getBasicInfo().isQueryOnlyMode())
			return;
		Map<String, Value> tempSecurityPreparedValues = new LinkedHashMap<>();
		for (Filter filter : content.getFilterInfo().getFilters()) {
			if(!filter.isPolicyCondition())
				continue;
			List<Value> valueList = new ArrayList<>();
			for (Value filterVal : filter.getRuntimeValues()) {
				for (java.util.Map.Entry<String, Value> entry : content.getSecurityPreparedValues().entrySet()) {
					String key = entry.getKey();
					// Matching is on the value's prepared expression, not its resolved text.
					// substring(2) assumes every key starts with the two characters "[:".
					if(key.equals(filterVal.get())) {
						String newKey = "[:POLICY" + key.substring(2);
						Value newValue = new Value(newKey, filterVal.getResolvedValue(), filterVal.getPropType());
						valueList.add(newValue);
						tempSecurityPreparedValues.put(newKey, newValue);
						// Only the first matching key is used for each runtime value.
						break;
					}
				}
			}
			// The filter's list is rebuilt only from matched values, so a runtime value with no
			// matching security key is dropped from the filter.
			filter.getRuntimeValues().clear();
			for (Value val : valueList) {
				filter.addRuntimeValue(val);
			}
		}
		
		// After this step, no original, un-renamed key remains in the security map.
		content.getSecurityPreparedValues().clear();
		content.getSecurityPreparedValues().putAll(tempSecurityPreparedValues);
	}
	
	/**
	 * Adds tenant and visibility criteria to the right filter sets, based on the join types. It
	 * returns early for a content with a WITH alias or a FROM subquery; a FROM subquery's own
	 * resolve call runs this step for its inner class. Example: a single inner join puts
	 * base-class and joined-class criteria into the join's ON filters and leaves WHERE alone. A
	 * left outer join also puts base-class criteria into WHERE. A right outer join also puts the
	 * joined class's criteria into WHERE.
	 */
	private void addTenantCriteria(NativeSQLContent content, PRThread thread) {
		if(content.getWithAlias()!=null || content.getFromSubQueryContent()!=null)return;
		boolean leftOuter = false;
		for (Join j : content.getJoins()) {
			// Subquery and WITH-query joins get criteria for the base class only, because their
			// own classes are handled when their content is resolved.
			if (j.isSubQuery() || j.isWithQuery()) {
				CommonUtils.addTenantCriteriaForPrefixAndVisibility(j.getFilterInfo(), content.getBasicInfo().getClassName(), content.getBasicInfo().getBaseTablePrefix(), thread);
			} else if (j.getType() != JoinType.CARTESIANPRODUCT) {
				CommonUtils.addTenantCriteriaForPrefixAndVisibility(j.getFilterInfo(), content.getBasicInfo().getClassName(), content.getBasicInfo().getBaseTablePrefix(), thread);
				CommonUtils.addTenantCriteriaForPrefixAndVisibility(j.getFilterInfo(), j.getClassName(), j.getPrefix(), thread);
			}

			// Any left outer join sets the flag, including one that is a subquery.
			if (j.getType() == JoinType.LEFTOUTER) {
				leftOuter = true;
			} else if (!j.isSubQuery()) {
				if (j.getType() == JoinType.RIGHTOUTER) {
					CommonUtils.addTenantCriteriaForPrefixAndVisibility(content.getFilterInfo(), j.getClassName(), j.getPrefix(), thread);
				}
			}
		}

		// With no joins at all, the base-class criteria go straight into WHERE.
		if (content.getJoins().isEmpty() || leftOuter) {
			CommonUtils.addTenantCriteriaForPrefixAndVisibility(content.getFilterInfo(), content.getBasicInfo().getClassName(), content.getBasicInfo().getBaseTablePrefix(), thread);
		}
	}

	private void clearPreparedValues(NativeSQLContent content) {
		content.setPreparedValues(new LinkedHashMap<String, Value>());
	}

	/**
	 * Each set query is resolved through resolveSQ. When resolution fails with a user error, the
	 * nested content's messages are copied up to this content before the exception is rethrown, so
	 * the caller sees them on the outer content.
	 */
	private void resolveSetQueries(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		for (SubReport sr : content.getSetQueries()) {
			try {
				resolveSQ(sr, thread, paramPage, content);
			} catch (UserResolveReportException e) {
				if(sr.getContent().getMessages().size()>0) {
					content.getMessages().addAll(sr.getContent().getMessages());
				}
				throw e;
			}
		}
	}
	
	/**
	 * Only runs when the content selects FROM a subquery. The alias is mapped to the inner class
	 * in both the outer and inner prefix maps, so prefix lookups on either level resolve it.
	 */
	private void resolveSubQuery(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		if(content.getFromSubQueryContent() == null) return;
		content.getPrefixToClassMap().put(content.getFromSubqueryAlias(), content.getFromSubQueryContent().getBasicInfo().getClassName());
		content.getFromSubQueryContent().getPrefixToClassMap().put(content.getFromSubqueryAlias(), content.getFromSubQueryContent().getBasicInfo().getClassName());
		// Setting the parent lets getWithContent in the inner content find WITH queries declared
		// on this outer content.
		content.getFromSubQueryContent().getBasicInfo().setParent(content);
		// When the outer statement is not a select, security is switched off for the inner query.
		// The outer statement's own security checks still run.
		if (!NativeSQLResolverUtils.isSelectQuery(content)) {
			content.getFromSubQueryContent().setSecurityEnabled(false);
		}
		// The inner query inherits the outer query's mode for substituting prepared values, so
		// both levels emit values the same way.
		content.getFromSubQueryContent().getBasicInfo().setReplacePreparedValues(content.getBasicInfo().isReplacePreparedValuesSet());
		resolve(content.getFromSubQueryContent(), paramPage, thread);
	}

	/**
	 * Resolves each join's ON filters, using the join's own prefix and class as the base. The base
	 * table's metadata is passed through unchanged. Cartesian-product joins are skipped.
	 */
	private void resolveJoins(NativeSQLContent content, PRThread thread, TableInformation tableInfo, ParameterPage parameterPage) {
		for (Join j : content.getJoins()) {
			if (j.getType() == JoinType.CARTESIANPRODUCT)
				continue;
			resolveFilters(j.getFilterInfo(), j.getPrefix(), j.getClassName(), content, thread, tableInfo, parameterPage);
		}
	}



	/**
	 * Resolves each WITH query through resolveSQ. It then finds the first join whose class name
	 * equals the WITH query's name and maps that join's prefix to the WITH query's class. For
	 * example, a join with prefix "W" and class "cte1" becomes "W" mapped to the class of the WITH
	 * query named "cte1".
	 */
	private void resolveWithQueries(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		for (SubReport sr : content.getWithqueries()) {
			resolveSQ(sr, thread, paramPage, content);
			for (Join j : content.getJoins()) {
				if (j.isWithQuery() && j.getClassName().equals(sr.getName())) {
					content.getPrefixToClassMap().put(j.getPrefix(), sr.getClassName());
					break;
				}
			}
		}
	}

	/**
	 * Resolves each subreport through resolveSR, which also turns joined subreports into joins on
	 * this content. On a user error, nested messages are copied to this content before rethrowing,
	 * as in resolveSetQueries.
	 */
	private void resolveSubReports(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		for (SubReport sr : content.getSubreports()) {
			try {
				resolveSR(sr, thread, paramPage, content);
			} catch (UserResolveReportException e) {
				if(sr.getContent().getMessages().size()>0) {
					content.getMessages().addAll(sr.getContent().getMessages());
				}
				throw e;
			}
		}
	}

	/**
	 * Switches off the report-generation options listed here, so later SQL generation does not
	 * apply them. Query-only mode keeps whatever value it was given.
	 */
	private void resolveBasicInfo(NativeSQLContent content) {
		content.getBasicInfo().setGroupOnSortOrder(false);
		content.getBasicInfo().setSortFields(false);
		content.getBasicInfo().setPropertySecurity(false);
		if (!content.getBasicInfo().isQueryOnlyMode()) {
			content.getBasicInfo().setQueryOnlyMode(false);
		}
		content.getBasicInfo().setFilterOnAppContext(false);
		content.getBasicInfo().setFilterByRuleResolution(false);
		content.getBasicInfo().setUseImplemenationClass(false);
		content.getBasicInfo().setRowKeys(false);
	}

	/**
	 * Only acts when security is enabled. The filter mode is set to "Update" or "Delete" to match
	 * the statement; because the delete check runs second, it wins if both tests are true. The
	 * helper then adds policy filters for the base class, and after that for the joins.
	 */
	private void resolveSecurityPolicies(NativeSQLContent content, PRThread thread) {
		if (content.isSecurityEnabled()) {
			if(NativeSQLResolverUtils.isUpdateQuery(content)) {
				content.getBasicInfo().setSecurityFilterMode("Update");
			}

			if(NativeSQLResolverUtils.isDeleteQuery(content)) {
				content.getBasicInfo().setSecurityFilterMode("Delete");
			}
			NativeSQLSecurityPolicyHelper helper = new NativeSQLSecurityPolicyHelper();
			helper.addSecurityPolicyFiltersForBaseClass(content, thread);
			helper.addSecurityPolicyFiltersForJoins(content, thread);
		}
	}
	
	/**
	 * Returns null for any class name; it supplies no policy filter text through this resolver.
	 */
	@Override
	public String policyFilterResolver(PRThread thread, String className) {
		
		return null;
	}

	/**
	 * A select-all-from-source query only sets its flag and returns, leaving every field list
	 * untouched. Otherwise, list fields are resolved first, and aggregate and group fields only
	 * when the query is a summary.
	 */
	private void resolveFields(NativeSQLContent content, PRThread thread, ParameterPage parameterPage) {

		// short circuit select all from class query
		if (NativeSQLResolverUtils.isSelectAllFromSource(content)) { 
			content.getBasicInfo().setSelectAllFromSource(true);
			return;
		}
		resolveSelectFields(content.getListFields(), content, thread, true, parameterPage);
		if (content.getBasicInfo().isSummary()) {
			resolveSelectFields(content.getAggregateFields(), content, thread, true, parameterPage);
			// Group fields pass false for prepared values. Literal function arguments in a GROUP
			// BY are therefore written inline by setRuntimeValue instead of becoming placeholders.
			resolveSelectFields(content.getGroupFields(), content, thread, false, parameterPage);
		}
	}


	/**
	 * Classifies each projection field as a subquery, function, analytic function or Oracle plain
	 * column, and fills in its resolved details. Every field then gets subreport alias rewriting,
	 * a class name from the prefix map, alias hashing when needed, null-column defaults, and
	 * literal binding. loopIndex is the field's 1-based position in the list. For example, a
	 * 31-character alias on the second field is hashed as hashColumnAlias(alias, 2, "L").
	 */
	private void resolveSelectFields(List<? extends ProjectionField> fields, NativeSQLContent content, PRThread thread, boolean isUsePreparedValues, ParameterPage parameterPage) {
		int loopIndex = 1;
		for (ProjectionField field : fields) {
			if (field.isSubQuery()) {
				field.setReferenceType(ReferenceType.SUBREPORT);
				// A subquery field's nested content is resolved with no parameter page.
				resolve(NativeSQLResolverUtils.getSubQueryForPrefix(field.getPrefix(), content), null , thread);
			} else if (field.isFunction()) {
				setResolvedFunctionForField(field, content, thread, isUsePreparedValues, parameterPage);
				// The function field is named after its column alias, so later lookups by property
				// name find it under that alias.
				field.setPropertyName(field.getColumnAlias());
			}
			else if (field.isAnalyticFunction()) {
				resolveFieldForAnalyticFunction(content, content.getPrefixToClassMap(), field);
			} else if(DatabaseType.ORACLE == content.getBasicInfo().getDatabaseType()) {
				// The table metadata is looked up again for each Oracle field. Because the class
				// is the content's own class, this also refreshes its class information.
				final TableInformation tableInfo = resolveDBRelatedInfo(content, content.getBasicInfo().getClassName(), thread);
				if (tableInfo != null) {
					setColumnTypeForField(content, field, tableInfo);
				}
			}
			// When a column belongs to a joined subreport, its name is replaced with the runtime
			// alias given to it in resolveSR, such as SRCOL2.
			if (!field.isSubQuery() && ValidationUtils.isSubReportPrefix(field.getPrefix(), content.getSubreports())) {
				field.setColumnName(getSRAlias(field.getColumnName(), field.getPrefix(), content.getSubreports(), false));
			}
			// This overwrites the class set by setResolvedFunctionForField or
			// resolveFieldForAnalyticFunction with whatever the prefix map holds. The result is
			// null if the prefix is not mapped.
			field.setClassName(content.getPrefixToClassMap().get(field.getPrefix()));
			// Only aliases longer than 30 characters get a hashed value.
			if((field.getColumnAlias() != null) && (field.getColumnAlias().length() >30)) {
				String hashedValue = CommonUtils.hashColumnAlias(field.getColumnAlias(), loopIndex, "L");
				field.setHashedValue(hashedValue);
			}
			if (content.getFromSubQueryContent() != null) {
				field.setColumnName(field.getColumnName());
			}
			
			// Runs after the prefix-map lookup, so a null column always ends up attributed to the
			// base prefix and class.
			if(field.isNullColumn()) {
				resolveNullField(content, field);
			}
			
			if (ReferenceType.LITERAL.equals(field.getReferenceType())) {
				String propertyType = null;
				try {
					// Maps the literal's SQL column type to the name of an engine property type.
					// Any database error falls back to "TEXT" so the literal can still be bound.
					propertyType = ((EngineDatabase) thread.getDatabase()).getBestPegaTypeForColumnType(field.getColumnType().getSQLType());
				} catch (DatabaseException e) {
					oLog.error("Error during conversion of literal type to property type", e);
					propertyType = "TEXT";
				}
				final PropertyType propType = PropertyType.enumOf(propertyType);
				Value value = null;
				// In replace mode, the value comes from PrepValUtils.getAppropriateValue.
				// Otherwise a new placeholder expression is paired with the literal text. Either
				// way, the value is set on the field and registered on the content.
				if (content.getBasicInfo().isReplacePreparedValuesSet()) {
					value = PrepValUtils.getAppropriateValue(field.getColumnName(), content, field.getColumnType(), content.getBasicInfo().getDatabaseType(), propType, 'A', false);
				} else {
					value = new Value(PrepValUtils.getPreparedExpression(content, propType), field.getColumnName(), propType);
				}
				field.setVal(value);				
				PrepValUtils.addPreparedValue(value, content);
			}
			// Increments for every field, including subqueries and literals, so it stays equal to
			// the field's position.
			loopIndex++;
		}
	}

	/**
	 * Copies the type and length from the table column of the same name. If the column is not
	 * found, the field is left unchanged.
	 */
	private void setColumnTypeForField(@Nonnull NativeSQLContent content, @Nonnull Field field, @Nonnull TableInformation tableInfo) {
		Column col = tableInfo.getColumn(field.getColumnName());
		if (col != null) {
			int columnType = col.getType();
			field.setColumnType(ColumnType.enumOf(columnType, content.getBasicInfo().getDatabaseType().asString()));
			field.setColumnLength(col.getLength());
		}
	}
	
	/**
	 * True only for Oracle when the filter's left side is a plain column rather than a function.
	 * Only those filters get their column type taken from the table.
	 */
	private boolean isOracleNonFunctionFilter(NativeSQLContent content, Filter filter) {
		return DatabaseType.ORACLE == content.getBasicInfo().getDatabaseType() && !filter.getLeftOperand().isFunction();
	}
	
	/**
	 * An analytic-function field is named after its alias and attributed to the base class and
	 * prefix. Any ORDER BY or PARTITION BY column that comes from a joined subreport gets its
	 * column name replaced by that subreport's runtime alias.
	 */
	private void resolveFieldForAnalyticFunction(NativeSQLContent content, Map prefixToClassMap, ProjectionField field) {
		field.setPropertyName(field.getColumnAlias());
		field.setClassName(content.getBasicInfo().getClassName());
		field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
		List orderByFields = field.getAnalyticFunction().getOrderByFieldsList();
		Iterator<ProjectionField> fieldsIter = orderByFields.iterator();
		while(fieldsIter.hasNext()) {
			ProjectionField projectionField = fieldsIter.next();
			if (!projectionField.isSubQuery() && ValidationUtils.isSubReportPrefix(projectionField.getPrefix(), content.getSubreports())) {
				 projectionField.setColumnName(getSRAlias(projectionField.getColumnName(), projectionField.getPrefix(), content.getSubreports(), false));
			}					
			field.setClassName((String) prefixToClassMap.get(field.getPrefix()));
		}
		List partitionByFields = field.getAnalyticFunction().getPartitionFieldsList();
		fieldsIter = partitionByFields.iterator();
		while(fieldsIter.hasNext()) {
			ProjectionField projectionField = fieldsIter.next();
			if (!projectionField.isSubQuery() && ValidationUtils.isSubReportPrefix(projectionField.getPrefix(), content.getSubreports())) {
				 projectionField.setColumnName(getSRAlias(projectionField.getColumnName(), projectionField.getPrefix(), content.getSubreports(), false));
			}					
			field.setClassName((String) prefixToClassMap.get(field.getPrefix()));
		}
	}
	
	/**
	 * Pins a null-column projection to the base prefix and class. Its mapped alias is the same as
	 * its column alias.
	 */
	private void resolveNullField(NativeSQLContent content, ProjectionField field) {
		field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
		field.setClassName(content.getBasicInfo().getClassName());
		field.setMappedAlias(field.getColumnAlias());
	}

	/**
	 * Replaces the field's function with the resolved one and copies its return property and
	 * column types onto the field. The field is then attributed to the base prefix and class and
	 * marked as a function reference.
	 */
	private void setResolvedFunctionForField(Field field, NativeSQLContent content, PRThread thread, boolean isUsePreparedValues, ParameterPage parameterPage) {
		Function function = resolveFunction(field.getFunction(), content, thread, isUsePreparedValues, parameterPage);
		field.setFunction(function);
		field.setPropertyType(function.getReturnPropertyType());
		field.setColumnType(function.getReturnColumnType());
		field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
		field.setClassName(content.getBasicInfo().getClassName());
		field.setReferenceType(ReferenceType.FUNCTION);

	}

	/**
	 * The tenant field is appended before typing, so for an insert with values,
	 * updateColumnAndPropertyType also types the appended tenant column.
	 */
	private void resovleInsertFields(NativeSQLContent content, TableInformation tableInfo, PRThread thread) {
		addTenantId(content, thread);
		if (content.isInsertWithValues()) {
			updateColumnAndPropertyType(content, content.getInsertInfo().getInsertFields(), tableInfo, thread);
		}
	}

	/**
	 * The order matters. The support check runs first and can throw. The tenant-id and PV-stream
	 * columns are then rejected from the user's lists before addTenantIdForMergeClause appends its
	 * own tenant column, which would otherwise trip that same check. Next, the select, update and
	 * insert fields are typed from table metadata. Finally, the source prefix is mapped to the
	 * target class.
	 */
	private void resolveMergeFields(NativeSQLContent content, TableInformation tableInfo, PRThread thread) {
		if (content.isMergeWithValue()) {
			checkMergeQuerySupport(content, thread);
			validateMergeField(content, "pzTenantId");
			validateMergeField(content, "pzPVStream");
			addTenantIdForMergeClause(content, thread);
			updateColumnAndPropertyType(content, content.getMergeInfo().getselectFields(), tableInfo, thread);
			updateColumnAndPropertyType(content, content.getMergeInfo().getUpdateFields(), tableInfo, thread);
			updateColumnAndPropertyType(content, content.getMergeInfo().getInsertFields(), tableInfo, thread);
			content.getPrefixToClassMap().put(content.getMergeInfo().getSrcPrefix(), content.getMergeInfo().getTargetClass());
		}
	}

	/**
	 * Only acts in a multi-tenant environment with a non-empty insert list. The appended field
	 * carries the requestor's tenant id hash directly as its value. A DatabaseException is logged
	 * and not rethrown, so the merge continues without the tenant column.
	 */
	private void addTenantIdForMergeClause(NativeSQLContent content, PRThread thread) {
		if(!DataProviderBridge.get().isMultiTenantEnvironment() || content.getMergeInfo().getInsertFields().isEmpty())return;
		try {
			if (DatabaseUtils.hasTenantId(content.getMergeInfo().getTargetClass(), thread)) {
				String tenantId = ((PegaRequestor) thread.getRequestor()).getTenantIDHash();
				UpsertField upsertField = new UpsertField("pzTenantId");
				upsertField.setValue(tenantId);
				upsertField.setColumnName("pzTenantId");
				content.getMergeInfo().getInsertFields().add(upsertField);
			}
		} catch (DatabaseException e) {
			oLog.error("Problem in checking if the class table has tenant id ", e);
		}
	}

	/**
	 * Applies to both insert-with-select and insert-with-values, but only in a multi-tenant
	 * environment with a non-empty insert field list. When the target table has a tenant id, the
	 * insert is flagged and a tenant field is appended. A DatabaseException is only logged.
	 */
	private void addTenantId(NativeSQLContent content, PRThread thread) {
		final boolean isInsertQuery = content.getBasicInfo().isInsertWithSelect() || content.isInsertWithValues();
		if(!DataProviderBridge.get().isMultiTenantEnvironment()|| !isInsertQuery|| content.getInsertInfo().getInsertFields().isEmpty())return;
		try {
			if (DatabaseUtils.hasTenantId(content.getInsertInfo().getTargetClass(), thread)) {
				content.getInsertInfo().setInsertTenantId(true);
				InsertField insf = getTenantIdInsertField(content, thread);
				insf.setColumnName("pzTenantId");
				content.getInsertInfo().getInsertFields().add(insf);
			}
		} catch (DatabaseException e) {
			oLog.error("Problem in checking if the class table has tenant id ", e);
		}
	}

	/**
	 * For insert-with-select, the field carries only its name, with no value. For
	 * insert-with-values, the requestor's tenant id hash becomes the field's value.
	 */
	private InsertField getTenantIdInsertField(NativeSQLContent content, PRThread thread) {
		if (content.getBasicInfo().isInsertWithSelect()) {
			return new InsertField("pzTenantId");
		}
		String tenantId = ((PegaRequestor) thread.getRequestor()).getTenantIDHash();
		return new InsertField("pzTenantId", tenantId);
	}

	/**
	 * Runs for every statement; validateField itself returns early unless this is an update
	 * statement. The tenant-id and PV-stream columns are checked before the update fields are
	 * typed.
	 */
	private void resovleUpdateFields(NativeSQLContent content, TableInformation tableInfo, PRThread thread) {
		validateField(content, "pzTenantId");
		validateField(content, "pzPVStream");
		updateColumnAndPropertyType(content, content.getUpdateInfo().getUpdateFields(), tableInfo, thread);
	}	
	/**
	 * When security is enabled, both read access to the queried classes and write access to the
	 * target class must pass. If either fails, the content is flagged as violated, a localized
	 * message is added and logged, and ValidationUtils throws.
	 */
	private void resolveSecurity(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		if (content.isSecurityEnabled()) {
			if (!hasAccessToQuery(content, paramPage, thread) || !hasAccessToModify(content, paramPage, thread)) {
				content.getBasicInfo().setSecurityViolated(true);
				String msg = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel","NoAccessPermissionForReport");
				content.getMessages().add(msg);
				oLog.error(msg);
				ValidationUtils.throwException(msg, content);
			}
		}
	}

	/**
	 * Builds a set of classes, without duplicates, to check with access code 3. The base class is
	 * included only for selects and insert-with-select. All non-WITH joins are included, among
	 * them the subreport joins added by resolveSR. Subreports of type NONE never become joins, so
	 * they are added here separately.
	 */
	private boolean hasAccessToQuery(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		final Set<String> allClasses = new HashSet<String>();
		if(NativeSQLResolverUtils.isSelectQuery(content) || content.getBasicInfo().isInsertWithSelect()) {
			allClasses.add(content.getBasicInfo().getClassName());
		}
		for (Join k : content.getJoins()) {
			if (!k.isWithQuery()) {
				allClasses.add(k.getClassName());
			}
		}

		for (SubReport sr : content.getSubreports()) {
			if (sr.getType() == JoinType.NONE) {
				allClasses.add(sr.getClassName());
			}
		}
		return SecurityPolicyUtils.hasAccess(content.getBasicInfo().getClassName(), allClasses, 3, thread);
	}

	/**
	 * Checks the single target class of a DML statement. Deletes use access code 2, while inserts,
	 * updates and merges use 1. Any other statement has nothing to modify, so it returns true.
	 */
	private boolean hasAccessToModify(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		final Set<String> allClasses = new HashSet<String>();
		int accessCode = 1;
		if (content.getBasicInfo().isInsertWithSelect() || content.isInsertWithValues()) {
			allClasses.add(content.getInsertInfo().getTargetClass());
		} else if (content.isDeleteFromWhere()) {
			allClasses.add(content.getDeleteInfo().getTargetClass());
			accessCode = 2;
		} else if (content.isUpdateStatement()) {
			allClasses.add(content.getUpdateInfo().getTargetClass());
		} else if (content.isMergeWithValue()) {
			allClasses.add(content.getMergeInfo().getTargetClass());
		} else {
			return true;
		}

		return SecurityPolicyUtils.hasAccess(content.getBasicInfo().getClassName(), allClasses, accessCode, thread);
	}
	
	/**
	 * Returns without a check when the database is not a DatabaseImpl or its configuration is not
	 * a DatabaseConfigurationImpl. Otherwise it throws through ValidationUtils when the SQL
	 * generator does not use merge, the class map reports merge as unsupported for this database,
	 * or the configuration turns merge off. A DatabaseException is also converted into a content
	 * message and thrown.
	 */
	private void checkMergeQuerySupport(NativeSQLContent content, PRThread thread) {
		SQLGenerator generator = null;
		DatabaseInformationImpl dbInfo = null;
		boolean usingMerge = true; 
		try {
			final Database database = thread.getDatabase();
			if(!(database instanceof DatabaseImpl)) {
				return;
			}
			final DatabaseImpl dbImpl = (DatabaseImpl)database;
			ClassMapImpl classMap = (ClassMapImpl) PREngineProvider.getData().getClassMap();
			DatabaseTableImpl tableName = classMap.getTableName(content.getMergeInfo().getTargetClass(), dbImpl);
            generator = SQLSelector.getSQLGenerator(DatabaseInformationMapImpl.getDBInfoMap().get(tableName.getDBName(), null, dbImpl));
            dbInfo = ((DatabaseInformationImpl) DataProviderBridge.get().getDatabaseInformationMap().get(tableName.getDBName(), null, dbImpl));
			if (!(dbInfo.getDBConfig() instanceof DatabaseConfigurationImpl)) {
				return;
			}
			DatabaseConfiguration.MergeValue mergeOverride = ((DatabaseConfigurationImpl)dbInfo.getDBConfig()).getMerge();
			// A Default setting leaves usingMerge true, so only an explicit False override blocks
			// the merge.
			if (mergeOverride != DatabaseConfiguration.MergeValue.Default) {
				usingMerge = (mergeOverride == DatabaseConfiguration.MergeValue.True);
			}
			
			boolean isCurrentDatabseSupported = true;
			
			if(dbInfo.isOracle() || dbInfo.isPostgres() || dbInfo.isZOS() || dbInfo.isMSSQL() || dbInfo.isDB2UDB()) {
					isCurrentDatabseSupported = true;
			}
			if (!generator.useMerge() || !classMap.isMergeSupported(dbInfo) || !isCurrentDatabseSupported || !usingMerge) {
				String message = "Database does not support merge query";
				content.getMessages().add(message);
				oLog.error(message + " DB NAME " + dbInfo.getDatabaseTypeAsEnum() + " Driver version " + dbInfo.getDriverVersion());
				ValidationUtils.throwException(message, content);
			}
		} catch (DatabaseException e) {
			String message = e.getMessage();
			content.getMessages().add(message);
			oLog.error(message, e);
			ValidationUtils.throwException(message, content);
		}
	}

	/**
	 * Every field must name a column in the given table metadata; a missing column adds a message
	 * and throws. Column type and length come from that column. Function fields are resolved with
	 * prepared values and no parameter page. The property type is always derived from the column
	 * type, and a DatabaseException here also becomes a thrown message.
	 */
	private void updateColumnAndPropertyType(final NativeSQLContent content, final List<? extends Field> fieldList, final TableInformation tableInfo, final PRThread thread) {
		for (final Field field : fieldList) {
			final Column col = tableInfo.getColumn(field.getColumnName());
			if (col == null) {
				String message = "Column " + field.getColumnName() + "doesn't exists. Please specify a valid column name";
				content.getMessages().add(message);
				oLog.error(message);
				ValidationUtils.throwException(message, content);
			}
			final int columnType = col.getType();
			field.setColumnType(ColumnType.enumOf(columnType, content.getBasicInfo().getDatabaseType().asString()));
			field.setColumnLength(col.getLength());
			try {
				if (field.isFunction()) {
					Function function = resolveFunction(field.getFunction(), content, thread, true, null);
					field.setFunction(function);
					field.setReferenceType(ReferenceType.FUNCTION);
					setResolvedValueForFunctionParameter(content, col, function);
				}
				field.setPropertyType(DatabaseUtils.getPropertyTypeForColType(thread, col, content.getBasicInfo().getDatabaseType()));
			} catch (DatabaseException e) {
				String message = e.getMessage();
				content.getMessages().add(message);
				oLog.error(message,e);
				ValidationUtils.throwException(message, content);
			}
		}
	}

	
	/**
	 * Only acts for DB2 UDB and DB2 z/OS. Each function parameter that already has a runtime value
	 * keeps its expression and property type, but its resolved value becomes a run of spaces as
	 * long as the target column. For example, a column of length 5 gives five spaces.
	 */
	private void setResolvedValueForFunctionParameter(NativeSQLContent content, Column col, Function function) {
		DatabaseType dbType = content.getBasicInfo().getDatabaseType();
		if(dbType == DatabaseType.DB2UDB || dbType ==  DatabaseType.DB2ZOS) {
			for(FunctionParameter fp : function.getParameters()){
				if(fp.getRuntimeValue() != null) {
					Value value = fp.getRuntimeValue();
					String resolvedValue = getResolvedValueForFunctionParameter(col.getLength());
					Value newValue = new Value(value.get(), resolvedValue, value.getPropType());
					fp.setRuntimeValue(newValue);
				}				
			}
		}
		
	}
	
	/**
	 * Returns aLength spaces. A length of zero or less gives an empty string.
	 */
	private String getResolvedValueForFunctionParameter(int aLength) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < aLength; i++) {
			builder.append(" ");
		}
		return builder.toString();
	}

	

	/**
	 * Only acts for merges. The tenant-id column is checked only in a multi-tenant environment,
	 * while the PV-stream column is always checked. Matching is case-insensitive and covers both
	 * the update and the insert lists.
	 */
	private void validateMergeField(NativeSQLContent content, String fieldName) {
		if(!content.isMergeWithValue() || ( !DataProviderBridge.get().isMultiTenantEnvironment() && "pzTenantId".equals(fieldName))) return;
		validateMergeFieldForInsertAndUpdateFields(content, fieldName, content.getMergeInfo().getUpdateFields());
		validateMergeFieldForInsertAndUpdateFields(content, fieldName, content.getMergeInfo().getInsertFields());
	}

	/**
	 * The first column name that matches, ignoring case, adds a message and throws, so at most one
	 * message is produced per call.
	 */
	private void validateMergeFieldForInsertAndUpdateFields(NativeSQLContent content, String fieldName, List<UpsertField> upsertFields) {
		for (UpsertField updf : upsertFields) {
			if (updf.getColumnName().equalsIgnoreCase(fieldName)) {
				String message = "Use of custom sql to update column " + fieldName + " is not allowed.";
				content.getMessages().add(message);
				oLog.error(message);
				ValidationUtils.throwException(message, content);
			}
		}
	}
	
	/**
	 * The same rule applied to an UPDATE statement's SET list. A case-insensitive match on the
	 * named column adds a message and throws.
	 */
	private void validateField(NativeSQLContent content, String fieldName) {
		if(!content.isUpdateStatement() || ( !DataProviderBridge.get().isMultiTenantEnvironment() && "pzTenantId".equals(fieldName))) return;
		for (UpdateField updf : content.getUpdateInfo().getUpdateFields()) {
			if (updf.getColumnName().equalsIgnoreCase(fieldName)) {
				String message = "Use of custom sql to update column " + fieldName + " is not allowed.";
				content.getMessages().add(message);
				oLog.error(message);
				ValidationUtils.throwException(message, content);
			}
		}
	}

	/**
	 * Resolves one filter set in place, skipping policy conditions. For filters other than EXISTS,
	 * it resolves a function on the left side, rewrites left-side subreport columns to a quoted
	 * prefix with the SRCOLn alias, and on Oracle types plain left columns. The right side is then
	 * handled as a nested subquery, a function, a subreport column, or literal values. Logic
	 * tokens are rebuilt afterwards, against the now-resolved filters.
	 */
	private void resolveFilters(FilterInfo fInfo, String baseTablePrefix, String className, NativeSQLContent content, PRThread thread, TableInformation tableInfo, ParameterPage parameterPage) {
		for (Filter filter : fInfo.getFilters()) {
			if(filter.isPolicyCondition()) continue;
			// EXISTS and NOT EXISTS filters skip left-operand handling and go straight to the
			// right side.
			if (!(filter.getRuntimeOperation() == OperatorType.EXISTS || filter.getRuntimeOperation() == OperatorType.NOTEXISTS)) {
				if (filter.getLeftOperand().isFunction()) {
					filter.getLeftOperand().setFunction(resolveFunction(filter.getLeftOperand().getFunction(), content, thread, true, parameterPage));
					filter.getLeftOperand().setReferenceType(ReferenceType.FUNCTION);
				}
				if(ValidationUtils.isSubReportPrefix(filter.getLeftOperand().getPrefix(), content.getSubreports())) {
					filter.getLeftOperand().setReferenceType(ReferenceType.SUBREPORT);
					filter.setRuntimeName(new Value(getSRAlias(filter.getRuntimeName().get(), filter.getLeftOperand().getPrefix(), content.getSubreports(), true)));
				}
				if(isOracleNonFunctionFilter(content, filter)) {
					if (tableInfo != null) {
						setColumnTypeForField(content, filter.getLeftOperand(), tableInfo);
					}
				}
			}
			
			if (filter.getRightOperand().isSubQuery()) {
				filter.getRightOperand().setReferenceType(ReferenceType.SUBREPORT);
				NativeSQLContent rhsSubQueryContent = NativeSQLResolverUtils.getSubQueryForPrefix(filter.getRightOperand().getPrefix(), content);
				// A subquery nested in a DELETE, UPDATE or MERGE condition is resolved with
				// security turned off.
				if (content.isDeleteFromWhere() || (content.isUpdateStatement()) || content.isMergeWithValue()) {
					rhsSubQueryContent.setSecurityEnabled(false);
				}
				resolve(rhsSubQueryContent, null, thread);
			} else if (filter.getRightOperand().isFunction()) {
				Function function = resolveFunction(filter.getRightOperand().getFunction(), content, thread, true, parameterPage);
				filter.getRightOperand().setFunction(function);
				filter.getRightOperand().setReferenceType(ReferenceType.FUNCTION);

			} else if(ValidationUtils.isSubReportPrefix(filter.getRightOperand().getPrefix(), content.getSubreports())) {
					filter.getRightOperand().setReferenceType(ReferenceType.SUBREPORT);
					// Only the first runtime value is read; the list is replaced by a single value
					// carrying the subreport alias.
					String val = filter.getRuntimeValues().get(0).get();
					filter.getRuntimeValues().clear();
					filter.addRuntimeValue(new Value(getSRAlias(val, filter.getRightOperand().getPrefix(),content.getSubreports(),true)));
				} else {
					resolveFilterValueLiteral(filter, content, thread, tableInfo, className, baseTablePrefix);
				} 
		}

		// The check is on the logic string, but tokenizing uses the runtime logic.
		if (!StringUtils.isBlank(fInfo.getLogic())) {
			List<String> tokens = LogicUtils.getTokenListFromLogic(fInfo.getRuntimeLogic(), fInfo.getFilters(), thread);
			fInfo.setLogicTokens(tokens);
		}
	}

	/**
	 * Acts only when the right side is not a column. Each existing runtime value is replaced by a
	 * resolved one whose types follow the left side. If the left side is a function, its return
	 * types are used. If the left prefix differs from the base, the types come from the joined
	 * class's column. Otherwise getRHSPropTypeWhenLHSIsBasePrefix decides. When the table metadata
	 * is null and the left side is a plain column, both types stay null.
	 */
	private void resolveFilterValueLiteral(Filter filter, NativeSQLContent content, PRThread thread, TableInformation tableInfo, String className, String baseTablePrefix) {
		if (filter.getRightOperand().getColumnName() == null) {
			List<Value> valList = new ArrayList<>();
			valList.addAll(filter.getRuntimeValues());
			filter.getRuntimeValues().clear();
			for (Value val : valList) {
				PropertyType propType = null;
				ColumnType columnType = null;
				if (!filter.getLeftOperand().isFunction()) {
					if(tableInfo != null) {
						if (filter.getLeftOperand().getPrefix()!= null && !filter.getLeftOperand().getPrefix().equals(baseTablePrefix)) {
							String joinClassName = content.getPrefixToClassMap().get(filter.getLeftOperand().getPrefix());
							String columnName = getResolvedColumnName(filter, thread, joinClassName);
							Object[] types = getColumnInfoFromTable(content, joinClassName, columnName, thread, tableInfo);
							propType = (PropertyType) types[0];
							columnType  = (ColumnType) types[1];
						} else {
							Object[] types = getRHSPropTypeWhenLHSIsBasePrefix(filter, content, thread, className, tableInfo);
							propType = (PropertyType) types[0];
							columnType  = (ColumnType) types[1];
						}						
					}

				} else {
					propType = filter.getLeftOperand().getFunction().getReturnPropertyType();
					columnType = filter.getLeftOperand().getFunction().getReturnColumnType();
				}
				// For a case-insensitive filter, the value is upper-cased here and the left
				// operand may be marked for upper-casing too.
				String filterValue = resolveFilterIfCaseInSensitive(filter, val, propType);
				Value value = null;
				// In query-only mode, a value that is already a placeholder token keeps it as its
				// expression with a single space as the resolved value. For example, "[:2]"
				// becomes Value("[:2]", " ", type).
				if (content.getBasicInfo().isQueryOnlyMode() && val.getResolvedValue().matches(PATTERN)) {
					value = new Value(val.getResolvedValue(), " ", propType);
				} else if(content.getBasicInfo().isReplacePreparedValuesSet()) {
					value = PrepValUtils.getAppropriateValue(filterValue, content, columnType, content.getBasicInfo().getDatabaseType(), propType, 'A', false);
				} else {
					value = new Value(PrepValUtils.getPreparedExpression(content, propType), filterValue, val.getEscape(), propType);
				}
				
				filter.addRuntimeValue(value);
				PrepValUtils.addPreparedValue(value, content);

			}
		}
	}

	/**
	 * A left column named SRCOL... that refers to a subreport is a generated alias. The real
	 * column is looked up from the operand's property name on the joined class. If that lookup
	 * fails, the error is logged and the alias is returned unchanged.
	 */
	private String getResolvedColumnName(Filter filter, PRThread thread, String joinClassName) {
		String columnName = filter.getLeftOperand().getColumnName();
		if (columnName.startsWith("SRCOL")
				&& filter.getLeftOperand().getReferenceType().equals(ReferenceType.SUBREPORT)){
			try {
				columnName = thread.getDatabase().getColumnForProperty(joinClassName,filter.getLeftOperand().getPropertyName() );
			} catch (DatabaseException e) {
				oLog.error ("Failed to get column name for property %s in Class %s", joinClassName, filter.getLeftOperand().getPropertyName(), e);
			}
		}
		return columnName;
	}

	/**
	 * Blank values are returned unchanged. Otherwise a case-insensitive filter upper-cases the
	 * value, for example "abc" becomes "ABC", and asks convertLeftOperandIfCaseInSesitive to
	 * upper-case the column side.
	 */
	private String resolveFilterIfCaseInSensitive(Filter filter, Value val, PropertyType propType) {
		String filterValue = val.getResolvedValue();
		if (!StringUtils.isBlank(filterValue) && filter.isCaseInsensitive()) {
			filterValue = filterValue.toUpperCase();
			convertLeftOperandIfCaseInSesitive(filter, propType);
		}
		return filterValue;
	}

	/**
	 * Marks the left operand for upper-casing unless the property type is a date or number. A null
	 * type is therefore upper-cased.
	 */
	private void convertLeftOperandIfCaseInSesitive(Filter filter, PropertyType propType) {
		if (!isCaseSensitiveNotRequired(propType)) {
			filter.getLeftOperand().setUpperCase(true);
		}
		return;
	}

	/**
	 * True only for DATETIME, INTEGER, DOUBLE and DECIMAL. A null or any other type gives false.
	 */
	private boolean isCaseSensitiveNotRequired(PropertyType propertyType) {
		boolean caseSensitiveNotRequired = false;
		if (propertyType == null) {
			return caseSensitiveNotRequired;
		}
		switch (propertyType) {
		case DATETIME  : 
		case INTEGER   : 
		case DOUBLE    :
		case DECIMAL   :
			caseSensitiveNotRequired = true;
			break;
		default        : caseSensitiveNotRequired = false;
		}
		return caseSensitiveNotRequired;
	}

	/**
	 * Returns {propertyType, columnType}, which default to null and VARCHAR when no list field
	 * matches. If the left prefix is the FROM-subquery alias, the types come from the inner list
	 * field whose alias equals the left column. If the prefix is the WITH alias, the same lookup
	 * runs against the WITH content. Otherwise the base table is used. In the first two cases, an
	 * analytic-function field is typed INTEGER.
	 */
	private Object[] getRHSPropTypeWhenLHSIsBasePrefix(Filter filter, NativeSQLContent content, PRThread thread, String className, TableInformation tableInfo) {
		Object[] types = new Object[2];
		PropertyType propType = null;
		ColumnType columnType = ColumnType.VARCHAR; 
		if (filter.getLeftOperand().getPrefix() != null && filter.getLeftOperand().getPrefix().equals(content.getFromSubqueryAlias())) {
			TableInformation joinTableInfo = resolveDBRelatedInfo(content.getFromSubQueryContent(), content.getFromSubQueryContent().getBasicInfo().getClassName(), thread);
			for(ListField lf: content.getFromSubQueryContent().getListFields()){
				if(lf.getColumnAlias().equals(filter.getLeftOperand().getColumnName())){
					if (lf.isAnalyticFunction()) {
						propType = PropertyType.INTEGER;
						columnType = ColumnType.INTEGER;
					} else if (joinTableInfo != null && joinTableInfo.getColumn(lf.getColumnName()) != null) {
						propType = NativeSQLResolverUtils.getPropertyType(joinTableInfo.getColumn(lf.getColumnName()).getType());
						columnType = ColumnType.enumOf(String.valueOf(joinTableInfo.getColumn(lf.getColumnName()).getType()));
					}
					break;
				}
			}
			// Expects a runtime name of the form prefix.column. It quotes the prefix part and
			// keeps the column part, for example "sq.COL" becomes quote("sq") + ".COL".
			if(content.getFromSubQueryContent() != null) {
				String str = filter.getRuntimeName().get();
				String colName = str.substring(str.indexOf(".") + 1);
				String prefix = str.substring(0, str.indexOf("."));
				filter.setRuntimeName(new Value(StringUtils.quote(prefix)+ "." + colName));
			}
		} else if(filter.getLeftOperand().getPrefix() != null && filter.getLeftOperand().getPrefix().equals(content.getWithAlias())){
			NativeSQLContent withContent = getWithContent(content.getWithAlias() ,content);
			if(withContent != null) {
				TableInformation joinTableInfo = resolveDBRelatedInfo(withContent, withContent.getBasicInfo().getClassName(), thread);
				for(ListField lf: withContent.getListFields()){
					if(lf.getColumnAlias().equals(filter.getLeftOperand().getColumnName())){
						if (lf.isAnalyticFunction()) {
							propType = PropertyType.INTEGER;
							columnType = ColumnType.INTEGER;
						} else if (joinTableInfo != null) {
							Column column = joinTableInfo.getColumn(lf.getColumnName());
							if(column != null) {
								propType = NativeSQLResolverUtils.getPropertyType(column.getType());
								columnType = ColumnType.enumOf(column.getType(), content.getBasicInfo().getDatabaseType().asString());
							}
						}
						break;
					}
				}
			}
		} else {
			return getColumnInfoFromTable(content, className, filter.getLeftOperand().getColumnName(), thread, tableInfo);
		}
		
		types[0] = propType;
		types[1] = columnType;
		return types;
		
	}

	/**
	 * Looks for the named WITH query first on this content and then on its direct parent only.
	 * Returns null when neither level has it.
	 */
	private NativeSQLContent getWithContent(String prefix, NativeSQLContent content) {
		NativeSQLContent withContent = null;
		for (SubReport sr : content.getWithqueries()) {
			if(sr.getName().equals(prefix)) {
				withContent = (NativeSQLContent) sr.getContent();
				return withContent;
			}
		}
		if(content.getBasicInfo().getParent()!=null) {
			for (SubReport sr : ((NativeSQLContent)content.getBasicInfo().getParent()).getWithqueries()) {
				if(sr.getName().equals(prefix)) {
					withContent = (NativeSQLContent) sr.getContent();
					return withContent;
				}
			}
		}
		return withContent;
	}

	/**
	 * Resolves HAVING filters in place. Functions are resolved with no parameter page. A right
	 * side with the base prefix is treated as a column reference. Any other plain right side
	 * becomes a late-resolved literal. A literal whose column name is set but is not a placeholder
	 * token is left as is. Otherwise its values are rebuilt with types: COUNT and COUNT DISTINCT
	 * give INTEGER, a plain column uses its base table column, and a function uses its return
	 * types.
	 */
	private void resolveHavingFilters(HavingInfo hFInfo, String baseTablePrefix, NativeSQLContent content, PRThread thread, TableInformation tableInfo) {
		Function lhsFunction = null;
		for (Filter hF : hFInfo.getFilters()) {
			// Reset on each filter, so a right side is never typed from a previous filter's
			// function.
			lhsFunction = null;
			if (hF.getLeftOperand().isFunction()) {
				lhsFunction = resolveFunction(hF.getLeftOperand().getFunction(), content, thread, true, null);
				hF.getLeftOperand().setFunction(lhsFunction);
			}
			if(isOracleNonFunctionFilter(content, hF)) {
				if (tableInfo != null) {
					setColumnTypeForField(content, hF.getLeftOperand(), tableInfo);
				}
			}

			if (hF.getRightOperand().isSubQuery()) {
				hF.getRightOperand().setReferenceType(ReferenceType.SUBREPORT);
				resolve(NativeSQLResolverUtils.getSubQueryForPrefix(hF.getRightOperand().getPrefix(), content), null, thread);
			} else if (hF.getRightOperand().isFunction()) {
				Function function = resolveFunction(hF.getRightOperand().getFunction(), content, thread, true, null);
				hF.getRightOperand().setFunction(function);
			} else {
				// Expects a non-null base prefix.
				if (baseTablePrefix.equals(hF.getRightOperand().getPrefix()) ){
					hF.getRightOperand().setReferenceType(ReferenceType.NONE);
				} else {
					hF.getRightOperand().setReferenceType(ReferenceType.LITERAL);
					hF.getRightOperand().setLateResolve(true);
					String columnName = hF.getRightOperand().getColumnName();
					if (columnName != null && !columnName.matches(PATTERN)) {
						continue;
					}
					List<Value> valList = new ArrayList<>();
					valList.addAll(hF.getRuntimeValues());
					hF.getRuntimeValues().clear();
					for (Value val : valList) {
						PropertyType propType = null;
						ColumnType columnType = null;
						if ((AggregateType.COUNT == hF.getLeftOperand().getAggregateType()) || (AggregateType.COUNTDISTINCT == hF.getLeftOperand().getAggregateType())) {
							propType = PropertyType.INTEGER;
							columnType = ColumnType.INTEGER;
						} else if (!hF.getLeftOperand().isFunction()) {
							if(tableInfo != null) {
								Column col = tableInfo.getColumn(hF.getLeftOperand().getColumnName());
								propType = NativeSQLResolverUtils.getPropertyType(col.getType());
								columnType = ColumnType.enumOf(col.getType(), content.getBasicInfo().getDatabaseType().asString());
							}
						} else {
							propType = lhsFunction.getReturnPropertyType();
							columnType = lhsFunction.getReturnColumnType();
						}
						Value value = null;
						// Unlike WHERE filters, query-only mode here keeps every value's text as
						// its expression with a space as the resolved value, whether or not it
						// looks like a placeholder.
						if (content.getBasicInfo().isQueryOnlyMode()) {
							value = new Value(val.getResolvedValue(), " ", propType);
						} else if(content.getBasicInfo().isReplacePreparedValuesSet()) {
							value = PrepValUtils.getAppropriateValue(val.getResolvedValue(), content, columnType, content.getBasicInfo().getDatabaseType(), propType, 'A', false);
						} else {
							value = new Value(PrepValUtils.getPreparedExpression(content, propType), val.getResolvedValue(), propType);
						} 
						hF.addRuntimeValue(value);
						PrepValUtils.addPreparedValue(value, content);
					}
				}
			}
		}

		if (!StringUtils.isBlank(hFInfo.getLogic())) {
			List<String> tokens = LogicUtils.getTokenListFromLogic(hFInfo.getRuntimeLogic(), hFInfo.getFilters(), thread);
			hFInfo.setLogicTokens(tokens);
		}
	}
	
	/**
	 * Only acts for ranked queries, and sets ignore-order. If the last list field is not already
	 * the rank column, a pzRank list field is appended; it copies the prefix and column of the
	 * rank field after subreport aliasing and function resolution. The row count then becomes a
	 * prepared INTEGER value set as the runtime rows, for example rows 10 gives the text "10". The
	 * list fields must not be empty.
	 */
	private void resolveRanks(NativeSQLContent content, PRThread thread, ParameterPage parameterPage) {
		if (!content.getBasicInfo().isRanked())
			return;
		content.getBasicInfo().setIgnoreOrder(true);

		// if no rank field exists add one
		if (!content.getListFields().get(content.getListFields().size() - 1).isRank()) {
			ProjectionField f = new ListField(".pzRank", "pzRank");
			ProjectionField rankF = content.getRankInfo().getField();
			if (ValidationUtils.isSubReportPrefix(rankF.getPrefix(), content.getSubreports())) {
				rankF.setColumnName(getSRAlias(rankF.getColumnName(), rankF.getPrefix(), content.getSubreports(), false));
			}
			if (rankF.isFunction()) {
				setResolvedFunctionForField(rankF, content, thread, true, parameterPage);
			}
			f.setPrefix(rankF.getPrefix());
			f.setClassName(content.getBasicInfo().getClassName());
			f.setColumnName(content.getRankInfo().getField().getColumnName());
			f.setColumnAlias("pzRank");
			f.setMappedAlias("pzRank");
			f.setLabel("pzRank");
			content.getListFields().add((ListField) f);
		} else {
			ProjectionField rankF = content.getRankInfo().getField();
			if (rankF.isFunction()) {
				setResolvedFunctionForField(rankF, content, thread, true, parameterPage);
			}
		}

		String rows = String.valueOf(content.getRankInfo().getRows());
		Value value = null;
		if(content.getBasicInfo().isReplacePreparedValuesSet()) {
			value = PrepValUtils.getAppropriateValue(rows, content, ColumnType.INTEGER, content.getBasicInfo().getDatabaseType(), null, 'A', false);
		} else {
			value = new Value(PrepValUtils.getPreparedExpression(content), rows ,PropertyType.INTEGER);
		}
		content.getRankInfo().setRuntimeRows(value);
		PrepValUtils.addPreparedValue(value, content);
		
	}

	/**
	 * Returns the table metadata for the mapped class. It is null when the class has no definition
	 * or the table-map lookup throws, in which case the error is logged. A failure to get the
	 * class definition is rethrown as UnexpectedResolveReportException. When the mapped class is
	 * the content's own class, its basic info is refreshed as a side effect.
	 */
	private TableInformation resolveDBRelatedInfo(NativeSQLContent content, String mappedClassName, PRThread thread) {
		TableInformation tableInfo = null;
		try {
			BasicInfo basicInfo = content.getBasicInfo();
			final ClassDefinition classDef = thread.getDatabase().getClassDef(mappedClassName);
			if (classDef != null) {
				classDef.getDatabase();
				if (basicInfo.getClassName().equals(mappedClassName)) {
					CommonUtils.updateClassInformation(basicInfo, thread);
				}
				try {
					DatabaseTableKey tableKey = new DatabaseTableKey((EngineDatabaseTable) classDef.getTable());
					tableInfo = DataProviderBridge.get().getTableMap().get(tableKey, (EngineDatabase)thread.getDatabase()); 
				} catch (DatabaseException e) {
					oLog.error(e);
				}
			}
		} catch (DatabaseException ex) {
			throw new UnexpectedResolveReportException(ex);
		}
		return tableInfo;
	}

	/**
	 * Subreports of type NONE are not turned into joins. Otherwise the nested content is resolved,
	 * and each subreport column gets an alias from its echo name with spaces replaced by
	 * underscores and upper-cased, so "Total Cost" becomes "TOTAL_COST". Columns are numbered
	 * SRCOL1, SRCOL2 and so on, and matched to inner fields. A join built from the subreport is
	 * then appended to the parent.
	 */
	private void resolveSR(SubReport sr, PRThread thread, ParameterPage paramPage, NativeSQLContent parentContent) {
		if (sr.getType() == JoinType.NONE)
			return;
		final NativeSQLContent srContent = (NativeSQLContent) sr.getContent();
		srContent.getBasicInfo().setReplacePreparedValues(parentContent.getBasicInfo().isReplacePreparedValuesSet());
		resolve(srContent, paramPage, thread);		
		String newAlias = null;
		int i = 0;
		for (SubReport.Column col : sr.getColumns()) {
			i++;
			col.setPrefix(sr.getPrefix());
			col.setAlias(col.getEchoName().replaceAll(" ", "_").toUpperCase());
			// i counts every column, so SRCOLn follows column order even when a column matches no
			// field.
			newAlias = "SRCOL" + i;
			if (srContent.getBasicInfo().isSummary()) {
				// For summaries, aggregate fields are tried first and group fields only when no
				// aggregate matched.
				boolean found = _updatePrefixAndAlias(srContent.getAggregateFields(), true, newAlias, col);
				if (!found) {
					_updatePrefixAndAlias(srContent.getGroupFields(), false, newAlias, col);
				}
			} else {
				_updatePrefixAndAlias(srContent.getListFields(), false, newAlias, col);
			}
		}
		final Join join = new Join(sr.getPrefix(), sr.getClassName(), sr.getType());
		join.setSubQuery(true);
		boolean found;
		for (Filter filter : sr.getFilterInfo().getFilters()) {
			found = false;
			for (SubReport.Column column : sr.getColumns()) {
				// A filter's left name matching a subreport column becomes the prefix, a dot and
				// the runtime alias. Any other name has the prefix prepended with no separator
				// added.
				if (column.getName().equals(filter.getLeftOperand().getName())) {
					filter.getLeftOperand().setName(sr.getPrefix() + '.' + column.getRuntimeAlias());
					found = true;
					break;
				}
			}
			if (!found) {
				filter.getLeftOperand().setName(sr.getPrefix() + filter.getLeftOperand().getName());
			}
		}
		join.setFilterInfo(sr.getFilterInfo());
		parentContent.getJoins().add(join);
	}

	/**
	 * Resolves a set or WITH query. Security is turned off on the nested content when the parent
	 * has it off, but never turned on. The parent's mode for substituting prepared values is
	 * always inherited.
	 */
	private void resolveSQ(SubReport sr, PRThread thread, ParameterPage paramPage, NativeSQLContent parentContent) {
		final NativeSQLContent srContent = (NativeSQLContent) sr.getContent();
		if (!parentContent.isSecurityEnabled()) {
			// disable Security, if parent Query is not Security Enabled.
			srContent.setSecurityEnabled(false);
		}
		srContent.getBasicInfo().setReplacePreparedValues(parentContent.getBasicInfo().isReplacePreparedValuesSet());
		resolve(srContent, paramPage, thread);
	}

	/**
	 * Claims the first field whose name matches the column, whose label equals its echo name, that
	 * is not already mapped, and, for aggregates, that has the same aggregate type. The field
	 * takes the generated alias, the SRCOLn alias and the subreport prefix. Marking it mapped
	 * stops a second column from claiming it. Returns whether a field was found.
	 */
	private boolean _updatePrefixAndAlias(List<? extends ProjectionField> fields, boolean aggregate, String newAlias, SubReport.Column column) {
		for (ProjectionField field : fields) {
			if (field.getName().equals(column.getName()) && field.getLabel().equals(column.getEchoName())	&& !field.isMappedColumn() && (!aggregate || field.getAggregateType() == column.getAggregateType())) {
				field.setGenColumnAlias(column.getAlias());
				field.setColumnAlias(newAlias);
				field.setMappedColumn(true);
				field.setPrefix(column.getPrefix());
				column.setRuntimeAlias(newAlias);
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the function's definition under "D_"+name and its formal parameters under "P_"+name
	 * for the database type, and sets the return types. Actual parameter i is paired with formal
	 * parameter i. Nested functions are resolved recursively, and a nested property reference
	 * marks the outer function as one too. Any parameter that is not late-resolved also marks the
	 * function as a property reference.
	 */
	private Function resolveFunction(Function function, NativeSQLContent content, PRThread thread, boolean isUsePreparedValues, ParameterPage parameterPage) {
		DatabaseType productType = content.getBasicInfo().getDatabaseType();
		StringMap resolvedData = NativeSQLStandardFunctions.resolve(thread.getPublicAPI(), function.getName(), productType);
		StringMap funcData = (StringMap) resolvedData.get("D_" + function.getName());
		List<StringMap> funcParams;
		funcParams = (ArrayList<StringMap>) resolvedData.get("P_" + function.getName());
		final PropertyType returnPropertyType = PropertyType.enumOf(funcData.getString("pyReturnType"));
		final ColumnType returnColumnType = DatabaseUtils.getColumnTypeForPegaType(content.getBasicInfo().getDatabaseType(), returnPropertyType);
		function.setLabel(funcData.getString("pyLabel"));
		function.setReturnPropertyType(returnPropertyType);
		function.setReturnColumnType(returnColumnType);
		function.setProductType(productType.toString());
		for (int i = 0; i < function.getParameters().size(); i++) {
			FunctionParameter actualParam = function.getParameters().get(i);
			StringMap formalParam = funcParams.get(i);
			PropertyType formalParamType = PropertyType.enumOf(formalParam.getString("pyParametersDataType"));
			String reference = actualParam.getName();			
			if (actualParam.isFunction()) {
				Function innerFunction = resolveFunction(actualParam.getFunction(), content, thread, isUsePreparedValues, parameterPage);
				ColumnType columnType = DatabaseUtils.getColumnTypeForPegaType(content.getBasicInfo().getDatabaseType(), innerFunction.getReturnPropertyType());
				actualParam.setFunction(innerFunction);
				actualParam.setColumnType(columnType);
				actualParam.setActualType(innerFunction.getReturnPropertyType());
				if (innerFunction.isPropertyReference()) {
					function.setPropertyReference(true);
				}
			} else {
				String prefix = "";
				// For "T.Name", indexOfDot is 1, so the prefix is "T" and the property is "Name".
				// For "Name", indexOfDot is -1, substring(0) keeps the whole string and the prefix
				// stays empty. For ".Name", the prefix comes from the parameter's own prefix when
				// it has one.
				int indexOfDot = reference.indexOf(".");
				String className="";
				String propertyName = reference;
				if(indexOfDot>0) {
					prefix = reference.substring(0, indexOfDot);
				} else if (indexOfDot == 0 && !StringUtils.isBlank(actualParam.getPrefix())) {
					prefix = actualParam.getPrefix();
				}
				String propReference = reference.substring(indexOfDot + 1);
				propertyName = propReference;
				// The column is always looked up against the base class, whatever the prefix. A
				// lookup failure throws an invalid-reference error, and a blank result falls back
				// to the property name.
				String columnName = getColumnNameForProperty(content.getBasicInfo().getClassName(), propertyName, reference, thread, content);
				if (StringUtils.isBlank(columnName)) {
					columnName = propertyName;
				}
				PropertyType propType = actualParam.getPropertyType();
				propType = (propType == null) ? formalParamType : propType;
				ColumnType colType = DatabaseUtils.getColumnTypeForPegaType(productType, propType); 
				if (!StringUtils.isBlank(prefix))  {
					// A prefix belonging to a subreport that is not joined is marked as a subquery
					// reference.
					if(ValidationUtils.isDoNotJoinSubReport(prefix, content.getSubreports())) {
						actualParam.setReferenceType(ReferenceType.SUBREPORT);
						actualParam.setSubQuery(true);
					} else {
						ReferenceType referenceType = CommonUtils.getReferenceType(reference, content);
						// Parameter references are resolved from the parameter page at once. Other
						// prefixed references become a quoted prefix, a dot and the column name.
						if(ReferenceType.PARAMETER.equals(referenceType)) {
							actualParam.setReferenceType(ReferenceType.PARAMETER);
							actualParam.setRuntimeValue(new Value(ClipboardUtils.resolveParameterReference(reference, content.getParameters(), parameterPage)));
						} else {
							actualParam.setReferenceType(ReferenceType.NONE);
							actualParam.setRuntimeValue(new Value(StringUtils.quote(prefix) + '.' + columnName));
						}
					}
					// The class used for the SQL-type lookup is the base class for the base prefix
					// and for any merge; otherwise it comes from the prefix map.
					if (prefix.equals(content.getBasicInfo().getBaseTablePrefix())) {
						className = content.getBasicInfo().getClassName();
					} else if (content.isMergeWithValue()) {
						className = content.getBasicInfo().getClassName();
					}	else {
						className = content.getPrefixToClassMap().get(prefix);
					}
				} else if (indexOfDot == 0){
					actualParam.setReferenceType(ReferenceType.NONE);
					actualParam.setRuntimeValue(new Value(columnName));
					className = content.getBasicInfo().getClassName();
				} else {
					// A reference with no dot is a literal. It is bound through setRuntimeValue,
					// typed by the formal parameter, and marked late-resolve. Its reference type
					// becomes LITERAL unless one is already set.
					actualParam.setColumnType(colType);
					setRuntimeValue(actualParam, content, formalParamType, reference, isUsePreparedValues);					
					actualParam.setActualType(formalParamType);
					actualParam.setLateResolve(true);
					if (actualParam.getReferenceType() == null) {
						actualParam.setReferenceType(ReferenceType.LITERAL);
					}
				}
				if(!actualParam.isLateResolve()) {
					function.setPropertyReference(true);
				}
				if (actualParam.getReferenceType() != ReferenceType.LITERAL) {
					// -9999 means no SQL type was found, so the column type derived earlier from
					// the property type is kept.
					int sqlType = -9999;
					try {
						// A property named after a subreport column is mapped back to that
						// column's inner name before the type lookup.
						columnName = getSRParamColumnName(content, prefix, propertyName, columnName);
						sqlType = thread.getDatabase().getColumnSQLTypeForProperty(className, columnName);
					} catch (DatabaseException e) {
						oLog.error("Error in getting column type for property " + propertyName);
					}
					if (sqlType != -9999) {
						colType = ColumnType.enumOf(sqlType, content.getBasicInfo().getDatabaseType().asString()); 
					}
				}
				actualParam.setColumnType(colType);
				actualParam.setActualType(propType);
			}
		}
		return function;
	}
	
	/**
	 * Returns the name of the first column, among subreports with this prefix, whose alias or echo
	 * name matches the property ignoring case. Otherwise it returns columnName unchanged.
	 */
	private String getSRParamColumnName(NativeSQLContent content, String prefix, String propertyName, String columnName) {
		for (SubReport sr : content.getSubreports()) {
			if(prefix.equals(sr.getPrefix())) {
				for (SubReport.Column col : sr.getColumns()) {
					if(propertyName.equalsIgnoreCase(col.getAlias()) || propertyName.equalsIgnoreCase(col.getEchoName())) {
						columnName = col.getName();
						break;
					}
				}
			}
		}
		return columnName;
	}
	/**
	 * Any DatabaseException becomes a localized message, logged and thrown through ValidationUtils
	 * as an invalid reference to the original reference text.
	 */
	private static String getColumnNameForProperty(String className, String propertyName, String reference, PRThread thread, NativeSQLContent content){
		String columnName = null;
		try{
			columnName = thread.getDatabase().getColumnForProperty(className, propertyName);
		}catch(DatabaseException ex){
			String msg = thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColumnInfoNotFound\t" + propertyName + "\t" + className);
			oLog.error(msg,ex);
			ValidationUtils.throwInvalidReferenceException(reference, msg, ex.getCause(), content);
		}
		return columnName;
	}
	
	/**
	 * Without prepared values, the reference is written inline. Types other than date and numeric
	 * are wrapped by QueryUtils.singleQuote. With prepared values, surrounding double quotes are
	 * stripped, so "\"abc\"" becomes abc. The value is then bound as a query-only placeholder, a
	 * substituted value or a new placeholder expression, and registered on the content.
	 */
	private void setRuntimeValue(FunctionParameter actualParam, NativeSQLContent content, PropertyType formalParamType, String reference, boolean isUsePreparedValues) {
		if(!isUsePreparedValues) {
			String updatedValue = reference;
			PropertyType propertyType = formalParamType;
			if(propertyType ==null) {
				oLog.infoForced("The JSON format of the content object is " + ReportContentJSONConverter.from(content));
			}
			if(formalParamType != PropertyType.DATETIME && !ValidationUtils.isNumericProperty(formalParamType)) {
				updatedValue = QueryUtils.singleQuote(reference);
			} 
			actualParam.setRuntimeValue(new Value(updatedValue));
		} else {
			String updatedValue = reference;
			if (updatedValue.startsWith("\"") && updatedValue.endsWith("\"")) {
				updatedValue = updatedValue.substring(1, reference.length() - 1);
			}
			Value value = null;
			if (content.getBasicInfo().isQueryOnlyMode()) {
				value = new Value(reference, " ", formalParamType);
			} else if (content.getBasicInfo().isReplacePreparedValuesSet()) {
				value = PrepValUtils.getAppropriateValue(updatedValue, content, actualParam.getColumnType(), content.getBasicInfo().getDatabaseType(), formalParamType, 'A', false);
			} else {
				value = new Value(PrepValUtils.getPreparedExpression(content, formalParamType), updatedValue, formalParamType);
			}
			actualParam.setRuntimeValue(value);
			PrepValUtils.addPreparedValue(value, content);
		}
	}
	
	/**
	 * Strips everything up to the first dot, so "SR1.Total Cost" gives "Total Cost". It then finds
	 * a joined subreport with the same prefix and a column whose echo name matches, ignoring case,
	 * and returns its runtime alias such as "SRCOL2". For filters, a quoted prefix and a dot are
	 * put in front. With no match, the name is returned unchanged.
	 */
	private String getSRAlias(String name, String prefix,  List<SubReport> sRs, boolean isFilter) {
		String srAlias = name;
		int index = name.indexOf('.');
		String fieldName = name;
		if (index > -1) {
			fieldName = name.substring(index + 1);
		}
		for (SubReport sr : sRs) {
			if(prefix.equalsIgnoreCase(sr.getPrefix()) && sr.getType() != JoinType.NONE) {
				for (SubReport.Column col : sr.getColumns()) {
					if(fieldName.equalsIgnoreCase(col.getEchoName())) {
						srAlias = col.getRuntimeAlias();
						if(isFilter) {
							srAlias = StringUtils.quote(prefix)+ "." +srAlias;
						}
						return srAlias;
					}
				}
			} 
		}
		return srAlias;

	}
	
	/**
	 * Returns {propertyType, columnType}, which default to null and VARCHAR. A null column name
	 * returns the defaults at once. Otherwise the named class's table is tried first, and the
	 * given table metadata, which callers pass non-null, is used only when that lookup returns
	 * null. A DatabaseException is logged and the defaults are kept.
	 */
	private Object[] getColumnInfoFromTable(NativeSQLContent content, String className, String lhsColumnName, PRThread thread, TableInformation tableInfo) {
		Object[] types = new Object[2];
		PropertyType propType = null;
		ColumnType columnType = ColumnType.VARCHAR;
		if (lhsColumnName == null) {
			types[0] = propType;
			types[1] = columnType;
			return types;
		}
		DatabaseType dbType = content.getBasicInfo().getDatabaseType();
			TableInformation joinTableInfo = resolveDBRelatedInfo(content, className, thread);
			try {
				if(joinTableInfo != null) {
					Column col = joinTableInfo.getColumn(lhsColumnName);
					if(col!=null) {
						propType = DatabaseUtils.getPropertyTypeForColType(thread, col, dbType);
						columnType = ColumnType.enumOf(col.getType(), dbType.asString()); 
					}
				} else {
					Column col = tableInfo.getColumn(lhsColumnName);
					if(col != null) {
						propType = DatabaseUtils.getPropertyTypeForColType(thread, col, dbType);
						columnType = ColumnType.enumOf(col.getType(), dbType.asString()); 
					}
				}
			} catch (DatabaseException ex) {			
				oLog.error("Error in determining the column type for the property " + lhsColumnName ,ex);
			}
			types[0] = propType;
			types[1] = columnType;
		return types;
	}
}
