package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the class-filtered rule query against each VTable instance and feeds every row through
 * process to the collector.
 */
public abstract class AbstractVirtualTableCacheQuery<T> extends AbstractVirtualTableQueryProcessor<VirtualTableCacheDataAccessor, T> {

	private static final String VERSION = ModuleVersion.register("$Id: AbstractVirtualTableCacheQuery.java 115073 2014-12-02 17:55:31Z AlexSample $");
	static final LogHelper oLog = new LogHelper(AbstractVirtualTableCacheQuery.class);

	/**
	 * Shared substitution list for the common single-class case; it is immutable and must never be
	 * modified.
	 */
	private static final List<String> oSingleClassParamCache = Collections.singletonList("pyClassFilter_0");
	
	public AbstractVirtualTableCacheQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator,
		ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, boolean aCrossTenant) {
		super(aCrossTenant, aCollector, aConfig, aTableLocator);
	}

	@Override
	public T query(IPRThread aThread) {
		TenantIdentifier curTenantId = null;
		boolean isNotShared = false;
		// Cross-tenant queries are refused unless the requestor is in the shared tenant, returning
		// the collector's empty value.
		if (mCrossTenant) {
			if (!"shared".equals(aThread.getRequestor().getTenantName())) {
				oLog.fatal("Unable to perform cross-tenant VTable queries from a user tenant.", new Throwable());
				return mCollector.empty();
			}
		} else if (mConfig.isMultiTenantEnabled()) {
			curTenantId = aThread.getRequestor().getTenantIdentifier();
			isNotShared = !"shared".equals(curTenantId.getTenantName());
		}

		EngineDatabase database = (EngineDatabase) aThread.getDatabase();
		ClipboardPage list = aThread.createPage("Code-Pega-List", null);
		// A maximum of 0 is passed so the listing is not capped.
		list.putString("pyMaxRecords", "0");
		ParameterPage params = new ParameterPage();

		Map<DatabaseTableKey, Set<String>> tables = getTablesToQuery(aThread, PREngineProvider.getData().getClassMap(),
			PREngineProvider.getSession().getTenantInformationCache());
		if (oLog.isDebugEnabled()) {
			oLog.debug("Executing VTable query over tables: " + tables);
		}

		// Iterate over all of the VTable instances and do a query on each of them.
		for (Map.Entry<DatabaseTableKey, Set<String>> mapping : tables.entrySet()) {
			ResultSetPackager packager = null;
			// One parameter page is reused across tables, so it is cleared before each table's
			// values go in.
			params.clear();

			DatabaseTableKey tableKey = mapping.getKey();
			Set<String> classNames = mapping.getValue();
			String query = null;

			// Run the SQL
			try {
				TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, (EngineDatabase) aThread.getDatabase());
				// The pyClassName column is selected only when the table actually has it.
				boolean isObjectClassExposed = tableInfo.getColumn("pyClassName") != null;

				List<String> classNameSubs = null;
				// create the list of substitutions needed for the class filter,
				// but only create a new list when there is more than one class
				if (classNames.size() == 1) {
					classNameSubs = oSingleClassParamCache;
				} else {
					classNameSubs = new ArrayList<>(classNames.size());
					for (int i = 0; i < classNames.size(); i++) {
						if (i == 0) {
							classNameSubs.add("pyClassFilter_0");
						} else {
							classNameSubs.add("pyClassFilter_" + i);
						}
					}
				}
				
				// isNotShared is true only in multi-tenant, non-cross-tenant mode, so curTenantId
				// is non-null here.
				if (!mCrossTenant && mConfig.isMultiTenantEnabled() && isNotShared) {
					params.putString("pzTenantId", curTenantId.getTenantHash());
				}
				
				String ruleTableIdentifier = null;
				int classFilterCount = 0;
				// Set order decides which class name becomes the rule table identifier when
				// multi-tenancy is off.
				for (String name : classNames) {
					params.putString(classNameSubs.get(classFilterCount++), name);
					// The rule table is identified by the first class name, or by the table name when multi-tenant
					if (ruleTableIdentifier == null) {
						if (!mConfig.isMultiTenantEnabled()) {
							ruleTableIdentifier = "{Class:" + name + "}";
						} else {
							ruleTableIdentifier = tableInfo.getName().getFullyQualifiedTableName();
						}

					}
				}

				// buildSql relies on the list size matching the number of class parameters put
				// above.
				query = buildSql(ruleTableIdentifier, isObjectClassExposed, classNameSubs, isNotShared);

				prepareWhereClauseAdditions(params);
				RDBListSpecification listSpec = database.createRDBListSpec(query, list, true, params);
				packager = listSpec.getResultSetPackager();
				database.list(listSpec, packager);

				ResultSetIterator iterator = null;
				iterator = packager.getResults();
				ResultSetReader accessor = new ResultSetReader(iterator);
				process(aThread, accessor, tableKey.getFullyQualifiedTableName());
			} catch (Exception e) {
				String message = "VTable may not be properly initialized. Unable to load rules from " + tableKey.getFullyQualifiedTableName() + " using SQL " + query
						+ " with parameters " + params;
				if (oLog.isWarnEnabled()) {
					oLog.warn(message, e);
				} else {
					oLog.warnForced(message);
				}
			} finally {
				// Closed in finally so database resources are freed even when reading rows failed.
				if (packager != null) {
					// Make sure we close this to free up resources in the database
					try {
						packager.close();
					} catch (DatabaseException e) {
						oLog.debug("failed to close resultSet after loading rule resolution support", e);
					}
				}
			}
		}
		// Collects once after all tables, so results from every table are combined.
		return mCollector.collect();

	}

	/**
	 * Builds the query which will be run against this VTable instance to retrieve the requested rule data.
	 * @param aRuleTableName the identifier of the table/view against which the queries will be run
	 * @param aExposesObjectClass true if we should fetch the column named pyClassName in addition to the pxObjClass column
	 * @param aClassNameSubs the list of names which will be used as substitutions in constructing the class-filter part of the SQL
	 * @param aAddTenantId true if rows of the current tenant should be included besides the shared rows
	 * @return the complete SQL query
	 */
	public String buildSql(String aRuleTableName, boolean aExposesObjectClass, List<String> aClassNameSubs, boolean aAddTenantId) {
		StringBuilder query = StringBuilderFactory.acquire(2000);
		query.append("SELECT ");
		addSelectColumns(query, aExposesObjectClass);
		addFromClause(aRuleTableName, query);
		// Don't pull back rules which haven't had the security fields populated, these are invalid
		// and should be silently ignored.
		query.append(" WHERE d.pyRuleSet IS NOT NULL and d.pyRuleSetVersion IS NOT NULL");

		// Shared rows are always included; rows of the current tenant are added only when the
		// caller is not in the shared tenant.
		if (!mCrossTenant && mConfig.isMultiTenantEnabled()) {
			//shared rows and tenant specific rows
			query.append(" AND (d.pzTenantId = '").append("shared").append("'");
			if (aAddTenantId) {
				query.append(" OR d.pzTenantId = {Param.pzTenantId}");
			}
			query.append(')');
		}

		// Only return rows whose instance class is one of the classes we need.
		int classSubCount = aClassNameSubs.size();
		// A single class uses equality, more than one an IN list; for two classes this gives IN
		// ({Param.pyClassFilter_0},{Param.pyClassFilter_1}).
		if (classSubCount == 1) {
			query.append(" AND d.pxObjClass = {Param.pyClassFilter_0}");
		} else {
			query.append(" AND d.pxObjClass IN (");
			for (int i = 0; i < classSubCount; i++) {
				query.append("{Param.").append(aClassNameSubs.get(i)).append('}');
				if (i != (classSubCount - 1)) {
					query.append(',');
				}
			}
			query.append(')');
		}
		
		// Allow subclasses to append more conditions, if needed
		String whereClauseAdditions = getWhereClauseAdditions();
		if (!StringUtils.isBlank(whereClauseAdditions)) {
			query.append(" AND ").append(whereClauseAdditions);
		}

		return StringBuilderFactory.exchangeForString(query);

	}

	/**
	 * Adds the appropriate "FROM [tablename] d" type of clause to the provided StringBuilder query.
	 */
	protected abstract void addFromClause(String aRuleTableName, StringBuilder query);

	/**
	 * Determines which tables need to be queried and which classes we're trying to load data for
	 * @param thread the IPRThread performing the query
	 * @param classMap the ClassMap instance used for looking up VTable information
	 * @param tenantInfoCache the tenant information cache
	 * @return a Map containing the keys of the VTable instances to query, and which provides (for each of them) the full set of classes to query
	 */
	protected abstract Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread thread, ClassMap classMap, ITenantInformationCache tenantInfoCache);

	/**
	 * This may optionally add some parameters which are used in the "where" clause additions mentioned below.
	 */
	protected abstract void prepareWhereClauseAdditions(ParameterPage aParams) throws SQLException;

	/**
	 * Adds the select columns to be loaded from the database
	 */
	protected abstract void addSelectColumns(StringBuilder query, boolean aExposesObjectClass);

	/**
	 * Determines if there should be any additions to the where clause beyond those which are considered the default.
	 */
	protected abstract String getWhereClauseAdditions();

	/**
	 * Exposes the current result row through the accessor interface; every getter returns null for
	 * blank values.
	 */
	protected class ResultSetReader implements VirtualTableCacheDataAccessor {

		private final ResultSetIterator mIterator;
		private StringMap mCurrentRow;

		public ResultSetReader(ResultSetIterator aResultSet) {
			mIterator = aResultSet;
		}

		@Override
		public boolean next() {
			// A read error ends iteration as if the results were exhausted.
			boolean answer = mIterator.hasNext();
			if (answer) {
				try {
					mCurrentRow = mIterator.next();
				} catch (DatabaseException e) {
					oLog.error("Error while processing VTable query results", e);
					answer = false;
				}
			}
			return answer;
		}

		private String sanitize(String aValue) {
			// Blank values are returned as null
			return StringUtils.isBlank(aValue) ? null : aValue;
		}

		public String getRuleSetName() throws Exception {
			return sanitize(mCurrentRow.getString("pyRuleSet"));
		}

		public String getRuleSetVersion() throws Exception {
			return sanitize(mCurrentRow.getString("pyRuleSetVersion"));
		}

		@Override
		public String getInstanceClass() throws Exception {
			return sanitize(mCurrentRow.getString("pxObjClass"));
		}

		public String getObjectClass() throws Exception {
			return sanitize(mCurrentRow.getString("pyClassName"));
		}

		public String getHandle() throws Exception {
			return sanitize(mCurrentRow.getString("pzInsKey"));
		}

		public String getAvailability() throws Exception {
			return sanitize(mCurrentRow.getString("pyRuleAvailable"));
		}

		public String getStartDate() throws Exception {
			return sanitize(mCurrentRow.getString("pyRuleStarts"));
		}

		public String getEndDate() throws Exception {
			return sanitize(mCurrentRow.getString("pyRuleEnds"));
		}

		public String getCircumstanceType() throws Exception {
			return sanitize(mCurrentRow.getString("pyCircumstanceType"));
		}

		public String getCircumstanceProperty() throws Exception {
			return sanitize(mCurrentRow.getString("pyCircumstanceProp"));
		}

		public String getCircumstanceValue() throws Exception {
			return sanitize(mCurrentRow.getString("pyCircumstanceVal"));
		}

		public String getCircumstanceDateProperty() throws Exception {
			return sanitize(mCurrentRow.getString("pyCircumstanceDateProp"));
		}

		public String getCircumstanceDateValue() throws Exception {
			return sanitize(mCurrentRow.getString("pyCircumstanceDate"));
		}

		public String getHidesCircumstancedRules() throws Exception {
			return sanitize(mCurrentRow.getString("pyBaseRule"));
		}

		public String getBaseDateCircumstanceSort() throws Exception {
			return sanitize(mCurrentRow.getString("pySortDateCircumWithinRSMajor"));
		}

		@Override
		public String getTenantId() throws Exception {
			String tenantId = null;
			// In multi-tenant mode every row must carry a tenant id; a missing one makes the row
			// fail rather than be treated as shared.
			if (mConfig.isMultiTenantEnabled()) {
				tenantId = sanitize(mCurrentRow.getString("pzTenantId"));
				if (tenantId == null) {
					throw new IllegalStateException("Tenant identifier could not be found");
				}
			}
			return tenantId;
		}

		@Override
		public int getChecksum() throws Exception {
			// A blank or unparseable checksum yields 0.
			int checksum = 0;
			String value = sanitize(mCurrentRow.getString("pzChecksum"));
			if (value != null) {
				try {
					checksum = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					oLog.error("Unable to parse checksum value: " + value);
				}
			}
			return checksum;
		}

		public String getAspect() throws Exception {
			return sanitize(mCurrentRow.getString("pzAspect"));
		}

		public String getJavaPackage() throws Exception {
			return sanitize(mCurrentRow.getString("pzpackage"));
		}

		public String getJavaClassName() throws Exception {
			return sanitize(mCurrentRow.getString("pzclass"));
		}

		public String getMode() throws Exception {
			return sanitize(mCurrentRow.getString("pyMode"));
		}

		public String getTarget() throws Exception {
			return sanitize(mCurrentRow.getString("pyTargetProperty"));
		}

		public String getPageContextClass() throws Exception {
			return sanitize(mCurrentRow.getString("pyPageContextClass"));
		}

		public String getPageContext() throws Exception {
			return sanitize(mCurrentRow.getString("pyPageContext"));
		}

		public String getPageContextBehavior() throws Exception {
			return sanitize(mCurrentRow.getString("pyContextBehavior"));
		}
		
		public String getInsId() throws Exception {
			return sanitize(mCurrentRow.getString("pxInsId"));
		}

	}
}
