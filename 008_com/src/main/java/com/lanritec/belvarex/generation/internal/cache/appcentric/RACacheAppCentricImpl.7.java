package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.PerformanceSettings;

public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{
	protected static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.generation.internal.cache.appcentric.RACacheAppCentricImpl.class);
	
	protected static final LogHelper oLogACDBInvalidationPerformance = new LogHelper("ACDBInvalidationPerformance");

	private static String oAsmIDValue;
	
	/**
	 * Both flags are read once when the class loads; later changes to these settings take effect
	 * only after a restart.
	 */
	private static boolean gEnablePostgresPerformanceOpt = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablepostgresperformanceopt", true);
	private static boolean overrideoracleoptimizerfeaturelevel = PREngineProvider.getExec().getSettings().getAsBoolean("fua/overrideoracleoptimizerfeaturelevel", true);
	
	private long invalidateEntries(String ruleName, String ruleType, String fileType, String appliesToClass, String ruleSetName, String ruleSetVersionMajor, String ruleSetVersionMinor, String ruleSetVersionPatch, String aChangeForCSSFile, String tenantHash)
	{
		// A ruleset name is required, and with it all three version parts; a null or empty part
		// throws before any clipboard page is created or any database work starts.
		if (ruleSetName != null && ruleSetName.length() != 0) {
			if (ruleSetVersionMajor == null || ruleSetVersionMajor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset major version ");
			}
			if (ruleSetVersionMinor == null || ruleSetVersionMinor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset minor version ");
			}
			if (ruleSetVersionPatch == null || ruleSetVersionPatch.length() == 0) {
				throw new IllegalArgumentException("missing ruleset patch version ");
			}
		
			long startTime = 0;
			// startTime is only set while performance debug is on; the elapsed-time checks below
			// sit behind the same guard, so they never subtract from 0.
			if(oLogACDBInvalidationPerformance.isDebugEnabled())
			{
				startTime = System.currentTimeMillis();
			}
			// -1 is returned both when the tables are absent and when the delete fails, because
			// exceptions are logged here and not rethrown; otherwise it holds the row count from
			// executeRDB.
			long ret = -1;
			PRThread thread = ThreadContainer.get();
			// The result list page is created before the try block, so the finally block must
			// remove it on every exit path, including the early return and the error path.
			ClipboardPage queryDataPage = null, resultListPage = thread.createPage("Code-Pega-List", "");
			String query = null;
			
			try
			{
				queryDataPage = thread.createPage("System-AppCentric-Cache-Entry", "InvalidateEntryQueryPage");
				((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
				queryDataPage.putString("ruleName", ruleName);
				queryDataPage.putString("ruleType", ruleType);
				queryDataPage.putString("appliesToClass", appliesToClass);
				queryDataPage.putString("ruleSetName", ruleSetName);
				queryDataPage.putString("ruleSetVersionMajor", ruleSetVersionMajor);
				queryDataPage.putString("ruleSetVersionMinor", ruleSetVersionMinor);
				queryDataPage.putString("ruleSetVersionPatch", ruleSetVersionPatch);
				// cacheConfigId comes from the static oAsmIDValue, so every invalidation is
				// limited to the same cache configuration.
				queryDataPage.putString("cacheConfigId", oAsmIDValue);
				
				// The tenantHash property is set only for a non-null hash; the query builders
				// decide separately whether to reference it.
				if ( tenantHash != null )
					queryDataPage.putString("tenantHash", tenantHash );

				resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
				resultListPage.putString("pyMaxRecords", "0");

        		// Both optimizer hints go into the list page's pzPerformanceSettings, which
        		// executeRDB receives with the query.
        		if(gEnablePostgresPerformanceOpt)
        		{
        			ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");

					settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
					settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
        			resultListPage.put(settings);
       			}
				// The Oracle hint needs its own flag and a matching database, and is added after
				// the Postgres hints on the same property.
				if(overrideoracleoptimizerfeaturelevel && isOracleDatabase())
				{
	        		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
				}

				// Nothing to invalidate when the AppCentric tables are absent
				if (!doesAcTablesExist()) {
					// Returning here still runs the finally block, so both pages are removed even
					// though no query ran.
					return ret;
				}

				query = invalidationQuery(queryDataPage.getName(), "entry", ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, tenantHash);
	            ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,false,true);

				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					oLogACDBInvalidationPerformance.debug("End of invalidateEntries " + " elapsed time is " + (System.currentTimeMillis() - startTime) + " milliseconds. ruleName = " + ruleName + ", ruleType = " + ruleType);
				}
				
				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					// Only invalidations slower than 500 ms log their full SQL and bind page, so
					// the debug log stays small.
					if ((System.currentTimeMillis() - startTime) > 500)
					{
						oLogACDBInvalidationPerformance.debug("Slow Entry Invalidation Query " + query);
						oLogACDBInvalidationPerformance.debug("Slow Entry Invalidation Query bind variables " + queryDataPage.toString());
					}
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("invalidateEntries query=" + query);
					oLog.debug("invalidateEntries queryDataPage.toString() " + queryDataPage.toString());
				}
			}
			catch (Exception exc)
			{
				oLog.error("\n Failed to invalidate the AppCentric cache entries.", exc);
			} finally	{
				if(queryDataPage != null)
					thread.removePage(queryDataPage);
				if (resultListPage != null)
					thread.removePage(resultListPage);
			}
			return ret;
		}
		else throw new IllegalArgumentException("missing ruleset name");
	}

	/**
	 * Builds and runs the shortcut-table delete. It has the same validation, cleanup and -1
	 * failure result as invalidateEntries, but it does not check that the tables exist first.
	 */
	private long invalidateShortcuts(String ruleName, String ruleType, String fileType, String appliesToClass, String ruleSetName, String ruleSetVersionMajor, String ruleSetVersionMinor, String ruleSetVersionPatch, String aChangeForCSSFile, String tenantHash)
	{
        if (ruleSetName != null && ruleSetName.length() != 0) {
			if (ruleSetVersionMajor == null || ruleSetVersionMajor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset major version ");
			}
			if (ruleSetVersionMinor == null || ruleSetVersionMinor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset minor version ");
			}
			if (ruleSetVersionPatch == null || ruleSetVersionPatch.length() == 0) {
				throw new IllegalArgumentException("missing ruleset patch version ");
			}

			long startTime = 0;
			if(oLogACDBInvalidationPerformance.isDebugEnabled())
			{
				startTime = System.currentTimeMillis();
			}
			long ret = -1;
    		PRThread thread = ThreadContainer.get();
			ClipboardPage queryDataPage = null, resultListPage = thread.createPage("Code-Pega-List", "");
			String query = null;

	        try
	        {

				queryDataPage = thread.createPage("System-AppCentric-Cache-Shortcut", "InvalidateShortCutQueryPage");
				((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
				queryDataPage.putString("ruleName", ruleName);
				queryDataPage.putString("ruleType", ruleType);
				queryDataPage.putString("appliesToClass", appliesToClass);
				queryDataPage.putString("ruleSetName", ruleSetName);
				queryDataPage.putString("ruleSetVersionMajor", ruleSetVersionMajor);
				queryDataPage.putString("ruleSetVersionMinor", ruleSetVersionMinor);
				queryDataPage.putString("ruleSetVersionPatch", ruleSetVersionPatch);
				
				if ( tenantHash != null )
					queryDataPage.putString("tenantHash", tenantHash );

				queryDataPage.putString("cacheConfigId", oAsmIDValue);

				resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Shortcut");
				resultListPage.putString("pyMaxRecords", "0");
				
        		if(gEnablePostgresPerformanceOpt)
        		{
        			ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
        			settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
        			resultListPage.put(settings);
       			}
				if(overrideoracleoptimizerfeaturelevel && isOracleDatabase())
				{
	        		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
				}

				// The query is built and logged at info level before it runs, so the logged SQL
				// matches what executes even if execution fails.
				query = invalidationQuery(queryDataPage.getName(), "shortcut", ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, tenantHash);
   				if (oLog.isInfoEnabled()) {
					oLog.info("invalidateShortcuts query=" + query);
   					oLog.info("invalidateShortcuts queryDataPage.toString() " + queryDataPage.getXML());
   				}
				ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,false,true);

				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					oLogACDBInvalidationPerformance.debug("End of invalidateShortcuts " + " elapsed time is " + (System.currentTimeMillis() - startTime) + " milliseconds. ruleName = " + ruleName + ", ruleType = " + ruleType);
				}
				
				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					if ((System.currentTimeMillis() - startTime) > 500)
					{
						oLogACDBInvalidationPerformance.debug("Slow Shortcut Invalidation Query " + query);
						oLogACDBInvalidationPerformance.debug("Slow Shortcut Invalidation Query bind variables " + queryDataPage.toString());
					}
				}
	        }
	        catch (Exception exc)
	        {
	            oLog.error("\n Failed to invalidate the AppCentric cache shortcuts.", exc);
			} finally	{
				if(queryDataPage != null)
					thread.removePage(queryDataPage);
				if (resultListPage != null)
					thread.removePage(resultListPage);
			}
			return ret;
    	} else
		{
			throw new IllegalArgumentException("missing ruleset name");
		}
    }
	
	/**
	 * Deletes every entry or shortcut row that joins to a dependency row with the given rule name,
	 * type and cache configuration. tableName must be "entry" or "shortcut" for the FROM clause to
	 * be written.
	 */
	private String bigHammerInvalidationQuery(String queryDataPageName, String tableName, String ruleName, String ruleType, String tenantHash)
	{
		StringBuilder query = StringBuilderFactory.acquire(2048);
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
		// The tenant filter applies only in a multi-tenant system when the given hash differs,
		// ignoring case, from the default shared tenant's hash. In a single-tenant system all
		// tenants' rows match.
		boolean filterByTenant = isMT && !TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantHash);
		   
		query.append("DELETE FROM ");
		if (tableName.contentEquals("entry"))
		{
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} ");
			query.append("WHERE pzinskey IN (SELECT e.pzinskey FROM ");
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} e, ");
			query.append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d ");
			query.append("WHERE e.pzimplementationkey = d.pzimplementationkey ");
			if (filterByTenant)
				query.append("AND e.pzTenantId = {" + queryDataPageName + ".tenantHash} ");
		}
		else if (tableName.contentEquals("shortcut"))
		{
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} ");
			query.append("WHERE pzinskey IN (SELECT s.pzinskey FROM ");
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} s, ");
			query.append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d ");
			query.append("WHERE s.pzimplementationkey = d.pzimplementationkey ");
			if (filterByTenant)
				query.append("AND s.pzTenantId = {" + queryDataPageName + ".tenantHash} ");
		}
		// These conditions are appended after the optional tenant clause, so they extend the inner
		// WHERE, and the closing parenthesis ends the subselect.
		query.append("AND d.pzrulename = {" + queryDataPageName + ".ruleName} ");
		query.append("AND d.pzruletype = {" + queryDataPageName + ".ruleType} ");
		query.append("AND d.pzcacheconfigid = {" + queryDataPageName + ".cacheConfigId}");
		query.append(")");

	        // Converts the pooled builder to the result string; the builder must not be used after
	        // this call.
	        return StringBuilderFactory.exchangeForString(query);
	}

	/**
	 * Construct invalidation query.
	 *
	 * @param queryDataPageName data page used in query
	 * @param ruleName          rule name used in query
	 * @param ruleType          rule type used in query
	 */
	private String invalidationQuery(String queryDataPageName, String tableName, String ruleName, String ruleType, String fileType, String appliesToClass, String aChangeForCSSFile, String tenantHash)
	{
		// The initial capacity of 6 KB allows for three subselects; the builder grows if the query
		// is longer.
		StringBuilder query = StringBuilderFactory.acquire(6*1024);

		query.append("DELETE FROM ");
		if (tableName.contentEquals("entry")) {
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} ");
		}
		else if (tableName.contentEquals("shortcut")) {
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} ");
		}
		// The IN list is filled by three subselects from selectByPageClass, with flag pairs
		// (false,false), (true,false) and (true,true), in that order.
		query.append(" WHERE pzinskey IN (");
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, false, false, tenantHash);
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, true, false, tenantHash);
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, true, true, tenantHash);
		query.append(")");

		// FORCE ORDER is added only on SQL Server, and only when the Pega-RULES dynamic setting
		// reads "true"; a missing setting gives Boolean.valueOf(null), which is false.
		if ((tableName.contentEquals("entry") || tableName.contentEquals("shortcut")) && isMSSQLDatabase() &&
				Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "racache/useForceOrderHintForInvalidationQuery"))) {
			query.append(" OPTION (FORCE ORDER) ");
		}
		return StringBuilderFactory.exchangeForString(query);
	}
}
