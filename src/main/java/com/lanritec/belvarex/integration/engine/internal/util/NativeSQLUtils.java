/*
 * Runs native SQL against OAuth 2.0 token classes and other allow-listed data classes with the
 * builder's security setting off. It reads one instance, lists expired tokens onto a results page,
 * deletes instances by property values or commit date, and prepares a batched delete keyed on one
 * column. Each query pairs a Filter array with a filter-logic string whose labels ("A", "A0",
 * "A1", ...) must match, so the helpers append to one shared StringBuilder in step with the array.
 * In multi-tenant systems, tenant qualification is switched off, and unless the requestor is the
 * shared tenant an explicit pzTenantId filter is appended instead.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeSQLUtils
{
  private static final String VERSION = ModuleVersion.register("$Id$");
	private static LogHelper   oLog = new LogHelper(NativeSQLUtils.class);
	public static final String DATETIME = "datetime";
	public static final String RESULTSPAGE = "resultsPage";
	public static final String FILTERLABEL = "A";
	public static final String FILTEROPERATOR = " AND ";

	/**
	 * Passed as the comparison value of the key filter in initalizeQueryBuilder; the same text is
	 * used for every class.
	 */
	private static String value = "[:1]";
	/**
	 * Read once when the class loads, so later changes to the multi-tenant setting are not seen.
	 */
	private static boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();

	/**
	 * Holds lowercase names only. deleteDataInstances and getDataInstance lowercase the incoming
	 * name before the lookup, so their check ignores case; the other public methods do not consult
	 * this set.
	 */
	private static Set<String> whiteListingClasses = new HashSet<String>();

	/**
	 * Maps a lowercased class name to the property that the batch delete filters on. Only three
	 * classes have an entry.
	 */
	private static Map<String, String> uniqueKeyMapForClasses = new HashMap<String, String>();
	static
	{
		whiteListingClasses.add("Data-Admin-LoginInfo".toLowerCase());
		whiteListingClasses.add("Data-Admin-Security-SSO-SAML-AuthRequestContext".toLowerCase());
		whiteListingClasses.add("Data-Admin-LogoutRequestInfo".toLowerCase());
		whiteListingClasses.add("Data-Admin-SessionInfo".toLowerCase());
		whiteListingClasses.add("Data-Admin-Security-SSO-SAML-NodeInfo".toLowerCase());
		whiteListingClasses.add("Data-Admin-ReplayCache".toLowerCase());
		whiteListingClasses.add("Data-Service-Invocation-History-REST".toLowerCase());
		whiteListingClasses.add("Data-Admin-Security-OAuth2-AccessToken".toLowerCase());
		whiteListingClasses.add("Data-Admin-Security-OAuth2-BlacklistedJTI".toLowerCase());
		whiteListingClasses.add("Data-Admin-Security-OAuth2-AuthorizationCode".toLowerCase());

		uniqueKeyMapForClasses.put("Data-Admin-Security-OAuth2-AccessToken".toLowerCase(), "pyGUID");
		uniqueKeyMapForClasses.put("Data-Admin-Security-OAuth2-BlacklistedJTI".toLowerCase(), "pyJTI");
		uniqueKeyMapForClasses.put("Data-Admin-Security-OAuth2-AuthorizationCode".toLowerCase(), "pyAuthorizationCode");
	}

	/**
	 * Example: for class X the filters are A (pxObjClass = X) and A0 (pxCommitDateTime less than
	 * cutoffDate with the DATETIME suffix), with logic "A AND A0". The rows are then deleted and
	 * committed by purgeDataInstances.
	 */
	public static void purgeInstancesForAgent(String className, String cutoffDate)
	{
		StringBuilder filterLogic = new StringBuilder(FILTERLABEL); //stores the filter logic
		Filter filterForDeleting[] = getFiltersForExecution(className, "pxCommitDateTime",
				cutoffDate, filterLogic);
		purgeDataInstances(filterLogic, className, filterForDeleting);
	}

	public static void deleteDataInstances(String className, Map<String, String> propMap)
	{
		// Throws PRRuntimeException for a null map, a null class name or a class outside the allow
		// set, before any query is built.
		if(!(propMap !=null && className !=null && whiteListingClasses.contains(className.toLowerCase())))
			throw new PRRuntimeException("Deletion failed, since it is not an allowed data instance");

		// Sized to the map so getFilterObject fills every slot. Example: {pyGUID=g, pyJTI=j} gives
		// filters A0 and A1 and logic "A0 AND A1", in the map's iteration order. An empty map
		// gives no filters and an empty logic string.
		Filter filter[] = new Filter[propMap.size()];
		StringBuilder filterLogic = new StringBuilder();
		getFilterObject(propMap, filter, filterLogic);
		purgeDataInstances(filterLogic, className, filter);
	}

	public static ClipboardPage getDataInstance(String className, Map<String, String> propMap, Set<String> prop) throws DatabaseException
	{
		if(!(propMap !=null && className !=null && whiteListingClasses.contains(className.toLowerCase()) && prop != null))
			throw new PRRuntimeException("Retrieval failed, since it is not an allowed data instance");

		if(oLog.isDebugEnabled()){
			oLog.debug("Retrieve records for class name : " +className);
		}
		ClipboardPage instancePage = null;
		Filter filter[] = new Filter[propMap.size()];

		StringBuilder filterLogic = new StringBuilder(); //stores the filter logic
		getFilterObject(propMap, filter, filterLogic);

		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		NativeSQLBuilder sqlBuilder = (NativeSQLBuilder)((PegaDatabase)tools.getDatabase()).getNativeSQLBuilder();

		sqlBuilder.setSecurityEnabled(false);
		List<ProjectionField> projectionsList = new ArrayList<ProjectionField>();
		// Each requested column is projected under its own name from alias A, which matches the
		// alias given to from below.
		for(String columns : prop) {
			projectionsList.add(NativeSQL.field(FILTERLABEL, columns, columns));
		}
		sqlBuilder.select(projectionsList.toArray(new ProjectionField[0]));
		// Tenant qualification is switched off only when running as the shared tenant in a
		// multi-tenant system. Unlike the purge and list paths, no pzTenantId filter is added
		// here.
		if(isMT && isTenantShared())
		{
			sqlBuilder.setTenantQualification(false);
		}
		sqlBuilder.from(className, FILTERLABEL).where(filter).filterLogic(filterLogic.toString());


		List<StringMap> results = PREngineProvider.getData().executeNativeSQL(sqlBuilder, tools.getThread());
		// Only the first row is copied onto the new page and any others are ignored. The method
		// returns null when there is no row.
		if(results != null && results.iterator().hasNext()){
			instancePage = tools.createPage(className,"");
			instancePage.putAll((Map) results.iterator().next());

			if(oLog.isDebugEnabled())
			{
				oLog.debug("Retrieving successful for class name : " +className);
			}
		}
		return instancePage;
	}

	/**
	 * @param tools
	 * @param className
	 * @param cutoffDate
	 * @return the page with the stored retrieved instances
	 */
	public static ClipboardPage getExpiredTokensForAgent(PublicAPI tools, String className, String cutoffDate)
	{
		// Starts with "A" because the first filter from either helper is labelled "A"; the helper
		// appends " AND A0" when it adds an expiry filter.
		StringBuilder filterLogic = new StringBuilder(FILTERLABEL); //stores the filter logic
		Filter filterForSelecting[] = getFiltersForExpiredInstances(className, cutoffDate, filterLogic);
		return retrieveClipboardPageFromFilters(tools, filterLogic, className, false, filterForSelecting);
	}

	/**
	 * @param className
	 * @param sqlBuilder
	 * @param isFromBlacklistedJTIService
	 * @return the query builder selecting the columns for the class, or null for an unknown class
	 */
	private static INativeSQLBuilder buildSQLBuilderFromCLassName(String className, INativeSQLBuilder sqlBuilder, boolean isFromBlacklistedJTIService)
	{
		INativeSQLBuilder sqlBuilderForQuery = null;
		// Any class other than the blacklisted-JTI class takes the six-column projection in this
		// branch, without a further class check.
		if(isFromBlacklistedJTIService)
		{
			if("Data-Admin-Security-OAuth2-BlacklistedJTI".equalsIgnoreCase(className))
			{
				// Blacklisted JTIs come back oldest first by creation time, capped at 1000 rows
				// per call.
				sqlBuilderForQuery = sqlBuilder.select(NativeSQL.field("A", "pyJTI", "pyJTI"),
						NativeSQL.field("A", "pxCreateDateTime", "pxCreateDateTime"),
						NativeSQL.field("A", "pyExpiresAt", "pyExpiresAt"),
						NativeSQL.field("A", "pyClientID", "pyClientID"),
						NativeSQL.field("A", "pyUserIdentifier", "pyUserIdentifier")).orderBy(new SortType[] { SortType.ASC}, NativeSQL.field("A", "pxCreateDateTime", "pxCreateDateTime")).setMaxRecords(1000L).from(className, "A");
			}
			else{
				sqlBuilderForQuery = sqlBuilder.select(NativeSQL.field("A", "pyJTI", "pyJTI"),
						NativeSQL.field("A", "pyExpiresAt", "pyExpiresAt"),
						NativeSQL.field("A", "pyClientID", "pyClientID"),
						NativeSQL.field("A", "pyIsProvider", "pyIsProvider"),
						NativeSQL.field("A", "pyUserIdentifier", "pyUserIdentifier"),
						NativeSQL.field("A", "pyGUID", "pyGUID")).from(className, "A");
			}
		}else{
			// With the flag off, only the three named classes get a query; any other class leaves
			// the result null.
			if("Data-Admin-Security-OAuth2-BlacklistedJTI".equalsIgnoreCase(className))
			{
				sqlBuilderForQuery = sqlBuilder.select(NativeSQL.field("A", "pyJTI", "pyJTI")).from(className, "A");
			}
			else if("Data-Admin-Security-OAuth2-AuthorizationCode".equalsIgnoreCase(className))
			{
				sqlBuilderForQuery  = sqlBuilder.select(NativeSQL.field("A", "pyAuthorizationCode", "pyAuthorizationCode"),
						NativeSQL.field("A", "pxSaveDateTime", "pxSaveDateTime"),
						NativeSQL.field("A", "pyExpiresIn", "pyExpiresIn")).from(className, "A");
			}
			else if("Data-Admin-Security-OAuth2-AccessToken".equalsIgnoreCase(className))
			{
				sqlBuilderForQuery = getQueryBuilderForAccessTokenClass(sqlBuilder);
			}
		}
		return sqlBuilderForQuery;
	}

	/**
	 * @param sqlBuilder
	 * @return the query builder selecting the access token columns
	 */
	private static INativeSQLBuilder getQueryBuilderForAccessTokenClass(INativeSQLBuilder sqlBuilder)
	{
		INativeSQLBuilder selectColumns =  sqlBuilder.select(NativeSQL.field("A", "pyGUID", "pyGUID"),
				NativeSQL.field("A", "pxSaveDateTime", "pxSaveDateTime"),
				NativeSQL.field("A", "pzRefreshToken", "pzRefreshToken"),
				NativeSQL.field("A", "pyRefreshToken", "pyRefreshToken"),
				NativeSQL.field("A", "pyJTI", "pyJTI"),
				NativeSQL.field("A", "pyUserIdentifier", "pyUserIdentifier"),
				NativeSQL.field("A", "pyClientID", "pyClientID"),
				NativeSQL.field("A", "pyScope", "pyScope"),
				NativeSQL.field("A", "pyGrantType", "pyGrantType"),
				NativeSQL.field("A", "pyAccessToken", "pyAccessToken"),
				NativeSQL.field("A", "pyIsProvider", "pyIsProvider"));
		// In multi-tenant systems the tenant id column is requested through a further select call
		// on the same builder.
		if(isMT)
			selectColumns = sqlBuilder.select(NativeSQL.field("A", "pzTenantId", "pzTenantId"));
		return selectColumns.from("Data-Admin-Security-OAuth2-AccessToken", "A");
	}

	/**
	 * @param tools
	 * @param filterLogic
	 * @param className
	 * @param isFromBlacklistedJTIService
	 * @param filter
	 * @return the page with the stored retrieved instances
	 */
	public static ClipboardPage retrieveClipboardPageFromFilters(PublicAPI tools, StringBuilder filterLogic, String className, boolean isFromBlacklistedJTIService, Filter...filter)
	{
		// Created before any check, so the caller always gets this page back, even when className
		// is null or the query fails.
		ClipboardPage	rdbPage = tools.createPage("Code-Pega-List", RESULTSPAGE);
		rdbPage.putString("pyMaxRecords", "0");
		Filter filterTenant[] = null;

		if(className != null){
			if(oLog.isDebugEnabled()){
				oLog.debug("Retrieve Expired Records for class name : " +className);
			}

			NativeSQLBuilder sqlBuilder = (NativeSQLBuilder)((PegaDatabase)tools.getDatabase()).getNativeSQLBuilder();

			/*
			 * Filter on tenant id 
			 */
			if(isMT)
			{
				// Returns null for the shared tenant. In that case the caller's own filters are
				// used below, with tenant qualification already off and no tenant filter.
				filterTenant = getFilterForMT(sqlBuilder, filterLogic, filter);
			}

			sqlBuilder.setSecurityEnabled(false);
			INativeSQLBuilder sqlBuilderForQuery = null;
			INativeSQLBuilder subQuery = null;
			try {
				sqlBuilderForQuery = buildSQLBuilderFromCLassName(className, sqlBuilder, isFromBlacklistedJTIService);
				if(sqlBuilderForQuery != null)
				{
					if(filterTenant != null)
					{
						// The tenant array already holds the caller's filters plus the tenant
						// filter, and the builder already has its from clause.
						subQuery = sqlBuilderForQuery.where(filterTenant).filterLogic(filterLogic.toString());
					}
					else{
						subQuery = sqlBuilderForQuery.from(className, "A").where(filter).filterLogic(filterLogic.toString());
					}
				}
				// The query is given the page name RESULTSPAGE rather than rdbPage itself. The
				// count logged next is read from rdbPage.
				PREngineProvider.getData().executeNativeSQL(RESULTSPAGE, subQuery, tools.getThread());
				if(oLog.isDebugEnabled())
				{
					oLog.debug("Retrieved " + rdbPage.getString("pxResultCount") + " expired Instances");
				}
			} catch (Exception db)
			{
				// Any exception from building or running the query is logged and not rethrown, so
				// callers cannot tell a failure from an empty result.
				oLog.error("Unable to retrieve entries from class " + className + " :" + db.getMessage(), db);
			}
		}
		else{
			oLog.error("Unable to retrieve entries as className is null.");
		}
		return rdbPage;
	}

	public static INativeSQLBatchExecutor getBatchDeleteExecutorForClass(PublicAPI tools, String className)
	{
		INativeSQLBatchExecutor batchExecutor = null;
		// Returns null when the delete builder could not be created, because initalizeQueryBuilder
		// logs the DatabaseException and returns null.
		INativeSQLBuilder queryBuilder = initalizeQueryBuilder(tools, className);

		if(queryBuilder != null)
		{
			((NativeSQLBuilder)queryBuilder).setTenantQualification(false);
			PREngineProvider.getData().executeNativeSQL(queryBuilder, tools.getThread());

			if(oLog.isDebugEnabled())
			{
				oLog.debug("sql = " +((NativeSQLBuilderImpl)queryBuilder).getNativeSQLInfo().getSql());
			}
			batchExecutor = ((PegaDatabase)tools.getDatabase()).createNativeSQLBatch(queryBuilder);
		}
		return batchExecutor;
	}

	/*Initialize Query Builder for NativeQuery*/
	private static INativeSQLBuilder initalizeQueryBuilder(PublicAPI tools, String className){

		INativeSQLBuilder queryBuilder = null;
		try {
			// A null className throws NullPointerException here, which the DatabaseException
			// handler does not catch.
			String key = uniqueKeyMapForClasses.get(className.toLowerCase());

			// Builds a delete on the class in query-only mode, filtered on the mapped key property
			// with logic "A".
			queryBuilder = ((PegaDatabase)tools.getDatabase()).getNativeSQLBuilder().
					setQueryOnlyMode(true).deleteFromClass(className)
					.where(NativeSQL.filter(FILTERLABEL, "."+key, OperatorType.EQ,value,true))
					.filterLogic(FILTERLABEL);
		} catch (DatabaseException e) {
			oLog.error(e);
		}
		return queryBuilder;
	}		

	private static void purgeDataInstances(StringBuilder filterLogic, String className, Filter...filter) {
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		ClipboardPage	rdbPage = tools.createPage("Code-Pega-List", RESULTSPAGE);
		rdbPage.putString("pyMaxRecords", "0");
		Filter filterTenant[] = null;

		if(oLog.isDebugEnabled()){
			oLog.debug("Deleting record for class name" +className);
		}

		NativeSQLBuilder sqlBuilder = (NativeSQLBuilder)((PegaDatabase)tools.getDatabase()).getNativeSQLBuilder();

		/*
		 * Filter on tenant id 
		 */
		if(isMT)
		{
			// For a non-shared tenant, appends a pzTenantId filter and extends filterLogic to
			// match. For the shared tenant it returns null.
			filterTenant = getFilterForMT(sqlBuilder, filterLogic, filter);
		}

		sqlBuilder.setSecurityEnabled(false);
		INativeSQLBuilder subQuery = null;

		try {
			if(filterTenant != null)
			{
				subQuery = sqlBuilder.deleteFromClass(className).where(filterTenant).
						filterLogic(filterLogic.toString());
			}
			else{
				// No record cap is applied in this branch, so every matching row is deleted.
				sqlBuilder.setMaxRecords(0);
				subQuery = sqlBuilder.deleteFromClass(className).where(filter).
						filterLogic(filterLogic.toString());
			}
			PREngineProvider.getData().executeNativeSQL(RESULTSPAGE, subQuery, tools.getThread());
			// The commit runs only after the delete has executed without error. A
			// DatabaseException skips the commit and is only logged.
			tools.getDatabase().commit();
			if(oLog.isDebugEnabled())
			{			
				oLog.debug("Deleted " + rdbPage.getString("pxResultCount") + ": "+className+" rows");
			}
		} catch (DatabaseException db)
		{
			oLog.error("Unable to delete entries from class " + className + " :" + db.getMessage(), db);
		}
		// Reached after a success or a logged DatabaseException; any other exception propagates
		// and skips this clear.
		rdbPage.clear();
	}

	/**
	 * @param propMap
	 * @param filter
	 * @param filterLogic
	 */
	private static void getFilterObject(Map<String, String> propMap, Filter filter[], StringBuilder filterLogic) {

		// index sets both the array slot and the label suffix. The array must be at least as long
		// as the map, or an ArrayIndexOutOfBoundsException is thrown.
		int index = 0;
		if(propMap != null)
		{
			for(Map.Entry<String, String> prop : propMap.entrySet())
			{
				filter[index] = NativeSQL.filter(FILTERLABEL+index, prop.getKey(), OperatorType.EQ, prop.getValue(), true);
				// The separator goes only between labels, so one entry gives "A0" and two give "A0
				// AND A1".
				if(index != 0){
					filterLogic.append(FILTEROPERATOR);
				}
				filterLogic.append(FILTERLABEL+index);
				index++;
			}
		}
	}

	/**
	 * @return the TenantHash for the current context
	 */
	private static String getTenantHash()
	{
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		// The hash becomes the pzTenantId value in the tenant filter.
		return ((IPRRequestor)tools.getRequestor()).getTenantIdentifier().getTenantHash();
	}

	/**
	 * @return true if tenant is SHARED
	 */
	private static boolean isTenantShared()
	{
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		// Compares the requestor's tenant name with the default shared tenant name, ignoring case.
		return TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(((IPRRequestor)tools.getRequestor()).getTenantName());
	}

	/**
	 * @param className
	 * @param cutoffDate
	 * @param filterLogic
	 * @return the filters for Expired Instances
	 */
	private static Filter[] getFiltersForExpiredInstances(String className, String cutoffDate, StringBuilder filterLogic) {
		// Exact, case-sensitive match. Authorization codes get only the class filter, so the logic
		// stays "A" and every code row of that class is selected, whatever the cutoff.
		if(className.equals("Data-Admin-Security-OAuth2-AuthorizationCode"))
		{
			return getFiltersToFetchCodeTableInstances();
		}
		else{
			return getFiltersForExecution(className, "pyExpiresAt",
					cutoffDate, filterLogic);
		}
	}
	
	/**
	 * @param className
	 * @param propertyForFiltering
	 * @param cutoffDate
	 * @param filterLogic
	 * @return the filters for execution
	 */
	private static Filter[] getFiltersForExecution(String className, String propertyForFiltering, String cutoffDate, StringBuilder filterLogic) {
		// Always two slots. If the property is blank, slot 1 stays null and the logic is left
		// unchanged.
		Filter[] filter = new Filter[2];
		filter[0] = NativeSQL.filter(FILTERLABEL, "pxObjClass", OperatorType.EQ, className,true);
		if(StringUtils.isNotBlank(propertyForFiltering)){
			filter[1] = NativeSQL.filter(FILTERLABEL+0, propertyForFiltering, OperatorType.LT, cutoffDate + DATETIME, true);
			filterLogic.append(FILTEROPERATOR).append(FILTERLABEL).append(0);
		}
		return filter;
	}

	/**
	 * @return filters for Getting all the expired Code Table Instances
	 */
	private static Filter[] getFiltersToFetchCodeTableInstances() {
		Filter[] filter = new Filter[1];
		filter[0] = NativeSQL.filter(FILTERLABEL, "pxObjClass", OperatorType.EQ, "Data-Admin-Security-OAuth2-AuthorizationCode",true);
		return filter;
	}

	private static Filter[] getFilterForMT(NativeSQLBuilder sqlBuilder,
			StringBuilder filterLogic, Filter... filter) {
		// Called only in multi-tenant systems. Tenant qualification is turned off on every call,
		// even for the shared tenant, where no tenant filter replaces it.
		sqlBuilder.setTenantQualification(false);
		Filter filterTenant[] = null;
		if(!isTenantShared())
		{
			filterTenant = new Filter[filter.length+1];

			for(int i=0 ;i<filter.length; i++)
			{
				filterTenant[i] = filter[i];
			}

			// The label comes from the array length. Example: filters A and A0 with logic "A AND
			// A0" give a tenant filter labelled A2 and logic "A AND A0 AND A2", so it never
			// clashes with the labels the helpers in this class produce.
			filterTenant[filter.length] = NativeSQL.filter(FILTERLABEL+filter.length, "pzTenantId", OperatorType.EQ, getTenantHash(), true);
			filterLogic.append(FILTEROPERATOR).append(FILTERLABEL).append(filter.length);
		}
		return filterTenant;
	}
}
