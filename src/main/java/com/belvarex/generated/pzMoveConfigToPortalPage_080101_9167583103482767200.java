/*
 * Copies web analytics configuration records from the database onto the step page's WebAnalytics
 * list. The entry method first settles whether web analytics applies and caches that answer on the
 * step page. It goes on only when the step page holds no WebAnalytics entries yet. It then runs a
 * list query on the ConfigList page and appends each enabled result whose category is ALL. If none
 * was appended, a second query by the current access group appends the enabled matches instead.
 * The SQL for both queries comes from three clause helpers per query, each linked on first use and
 * cached in the Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implementing Function lets the runtime call invoke with an argument array, while the work stays
 * in the static method, which can also be called directly.
 */
public class pzMoveConfigToPortalPage_080101_9167583103482767200 extends pega_uiengine_pzwebanalytics implements Function
{
    /**
     * The logger is keyed to the library class rather than to this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzwebanalytics.class);

    public Object invoke(Object[] aArgs)
            throws Exception
    {
        // aArgs[0] must be the step page: any other type fails with ClassCastException, and an
        // empty array fails with ArrayIndexOutOfBoundsException. The result is always null because
        // all output is written onto pages.
        pzMoveConfigToPortalPage08_01_01((ClipboardPage)aArgs[0]);
        return null;
    }

    /**
     * Fetches the current thread's PublicAPI once and uses it below for page lookups, rule
     * evaluation and database calls.
     */
    public static final void pzMoveConfigToPortalPage08_01_01(ClipboardPage stepPage)
    {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();

        // The flag is worked out at most once per step page: when absent, it is evaluated from a
        // when rule and stored, so a later call reads the stored value instead.
        ClipboardProperty cp_hasWebAnalytics = stepPage.getIfPresent("pzHasWebAnalytics");
        Boolean bHasWebAnalytics = false;
        if (cp_hasWebAnalytics == null)
        {
            HashStringMap keys = new HashStringMap();
            // The three keys name the rule for evaluateWhen by object class, class name and block
            // name; evaluateWhen returns its boolean outcome.
            keys.put("pxObjClass", "Rule-Obj-When");
            keys.put("pyClassName", "@baseclass");
            keys.put("pyBlockName", "pzHasWebAnalytics");

            bHasWebAnalytics = tools.evaluateWhen(keys);
            // Storing the result here means the getIfPresent check above finds it on the next
            // call.
            stepPage.getProperty("pzHasWebAnalytics").setValue(bHasWebAnalytics);
        }
        else
            bHasWebAnalytics = cp_hasWebAnalytics.toBoolean();

        // When the flag is false, the cached flag is the only change made to the step page.
        if (bHasWebAnalytics)
        {
            // The access group name feeds the condition values of both queries below.
            ClipboardPage pg_accessGroup = tools.findPage("AccessGroup");
            String strAccessGroup = pg_accessGroup.getString("pyAccessGroup");

            //Stays true while the step page holds no WebAnalytics entries yet; in that case we look up
            //the configurations and iterate through the result looking for "ALL" in the category field.
            ClipboardProperty cp_webAnalytics = stepPage.getIfPresent("WebAnalytics");
            Boolean bHaveNoAnalytics = true;
            //Controls whether or not we find an "ALL" category. If we don't, we'll try and select it by our AccessGroup
            Boolean bHaveAnalyticsForAll = false;

            // A WebAnalytics list that is present but empty still counts as none, so the lookup
            // runs; any existing entry skips all querying and leaves the list untouched.
            if (cp_webAnalytics != null)
            {
                Iterator itr_analytics = cp_webAnalytics.iterator();
                if (itr_analytics.hasNext())
                {
                    bHaveNoAnalytics = false;
                }
            }

            if (bHaveNoAnalytics)
            {
                //Create ConfigList page and populate with our parameters...

                String maxRecords = Integer.toString(5000);

                ClipboardPage browsePage = null;

                // An existing ConfigList page is cleared so rows from an earlier run never mix
                // with this query, and its class is set again after the clear.
                browsePage = tools.findPage("ConfigList", false);

                if (browsePage == null)
                {
                    browsePage = tools.getThread().createPage("Code-Pega-List", "ConfigList");
                }
                else
                {
                    browsePage.clear();
                    browsePage.putString("pxObjClass", "Code-Pega-List");
                }

                // pyObjClass names the class being listed, and pyMaxRecords caps the result at
                // 5000 rows.
                browsePage.putString("pyObjClass", "Data-Admin-WebAnalytics-Config");
                browsePage.putString("pyMaxRecords", maxRecords);

                // The transient list view page only supplies its pyContentSource page, whose
                // parameters the clause helpers read to build SQL; that content page is removed in
                // the finally block.
                ClipboardPage cpLVContainer = tools.createPage("Rule-Obj-ListView", null);
                ClipboardPage contentPage = cpLVContainer.getPage(".pyContentSource");
                contentPage.putString("pxObjClass", "Embed-ListParams");
                contentPage.putString("pyCriteriaLogic", "");
                contentPage.putString("pyDataSource", "Data-Admin-WebAnalytics-Config");
                contentPage.putString("pyTranslateFromLocale", "true");
                contentPage.putString("pyGetRowKey", "true");
                // pyGetRowKey with pyRowKey set to pzInsKey requests each row's instance key,
                // which the result loop passes to open.
                contentPage.putString("pyRowKey", "pzInsKey");

                // One Embed-Fields page is reused for every column: its pyField is overwritten and
                // it is added again each time, and each add is paired with a pyMapping entry
                // numbered 1 to 4 on the list page.
                ClipboardPage selectPage = tools.createPage("Embed-Fields", null);
                ClipboardPage paramPage = null;

                selectPage.putString("pyField", ".pyAccessGroup");
                selectPage.putString("pySort", "");
                contentPage.getProperty("pySelectFields").add(selectPage);
                browsePage.putString(".pyMapping(1).pyPropertyName", ".pyAccessGroup");
                browsePage.putString(".pyMapping(1).pyClassName", "Data-Admin-WebAnalytics-Config");

                // A single condition on .pyAccessGroup with operator =; pyConditionValue1 is the
                // literal ALL, while pyConditionValue1String carries the access group name.
                paramPage = tools.createPage("Embed-WhenConditions", null);

                paramPage.putString("pyConditionLabel", "");
                paramPage.putString("pyConditionFieldName", ".pyAccessGroup");
                paramPage.putString("pyConditionOperation", "=");
                paramPage.putString("pyCondValueCategory", "singlevalue");
                paramPage.putString("pyConditionValue1", "ALL");
                paramPage.putString("pyConditionValue1String", strAccessGroup);
                contentPage.getProperty("pyParameters").add(paramPage);

                selectPage.putString("pyField", ".VendorName");

                selectPage.putString("pySort", "");
                contentPage.getProperty("pySelectFields").add(selectPage);
                browsePage.putString(".pyMapping(2).pyPropertyName", ".VendorName");
                browsePage.putString(".pyMapping(2).pyClassName", "Data-Admin-WebAnalytics-Config");

                // Column 3, pyCategory, is read by the result loop to pick the rows whose category
                // is ALL.
                selectPage.putString("pyField", ".pyCategory");

                selectPage.putString("pySort", "");
                contentPage.getProperty("pySelectFields").add(selectPage);
                browsePage.putString(".pyMapping(3).pyPropertyName", ".pyCategory");
                browsePage.putString(".pyMapping(3).pyClassName", "Data-Admin-WebAnalytics-Config");

                // pzInsKey, column 4, is the handle that open receives for each chosen row.
                selectPage.putString("pyField", ".pzInsKey");

                selectPage.putString("pySort", "");
                contentPage.getProperty("pySelectFields").add(selectPage);
                browsePage.putString(".pyMapping(4).pyPropertyName", ".pzInsKey");
                browsePage.putString(".pyMapping(4).pyClassName", "Data-Admin-WebAnalytics-Config");

                try
                {
                    // Builds the select, where and sort text from contentPage and joins them
                    // around the class placeholder. For example, with select text S and empty
                    // where and sort text, the query is S followed by " from
                    // {CLASS:Data-Admin-WebAnalytics-Config} ".
                    String selectablecolumns = selectColumns(contentPage);

                    String whereClause = whereClause(contentPage);

                    String sortClause = sortClause(contentPage);

                    String sql = StringUtils.concat(0, selectablecolumns, " from {CLASS:", "Data-Admin-WebAnalytics-Config", "} ", whereClause, sortClause);
                    tools.getDatabase().executeRDB(sql, browsePage);
                }
                catch (DatabaseException e)
                {
                    // Failures are recorded as messages on the list page instead of being thrown,
                    // so processing goes on with whatever rows the page holds.
                    browsePage.addMessage(e.getMessage());
                }
                catch (Exception e)
                {
                    browsePage.addMessage(e.getMessage());
                }
                catch (PRRuntimeError e)
                {
                    // This catch compiles after catch (Exception) only because PRRuntimeError lies
                    // outside Exception, so it needs its own handler.
                    browsePage.addMessage(e.getMessage());
                } finally
                {
                    // Removes the helper pages on every outcome, so repeated calls do not leave
                    // query parameters behind on the clipboard.
                    if (contentPage != null)
                    {
                        contentPage.removeFromClipboard();
                    }

                    if (selectPage != null)
                    {
                        selectPage.removeFromClipboard();
                    }
                    if (paramPage != null)
                    {
                        paramPage.removeFromClipboard();
                    }
                }

                // Looks the list page up again after the query; each entry of its pxResults is one
                // result row.
                ClipboardPage pg_configList = tools.findPage("ConfigList", true);

                if (pg_configList != null)
                {
                    ClipboardProperty cp_results = pg_configList.getProperty("pxResults");

                    Iterator itr_config = cp_results.iterator();

                    while (itr_config.hasNext())
                    {
                        // Each element is a property that wraps one row page.
                        ClipboardProperty cp_config = (ClipboardProperty) itr_config.next();
                        ClipboardPage pg_config = cp_config.getPageValue();
                        String handle = pg_config.getString("pzInsKey");
                        String category = pg_config.getString("pyCategory");

                        // Only rows with category ALL and a non-empty key are opened.
                        if (category.equals("ALL") && handle != null && !handle.equals(""))
                        {
                            ClipboardPage pg_webAnalyticsConfig = null;
                            try
                            {
                                // open loads the full configuration instance by its key.
                                pg_webAnalyticsConfig = tools.getDatabase().open(handle, false);
                                // WebAnalytics is fetched only on the first match, because the
                                // getIfPresent call earlier left it null when it was absent.
                                if (cp_webAnalytics == null)
                                {
                                    cp_webAnalytics = stepPage.getProperty("WebAnalytics");
                                }

                                Boolean bUseWebAnalytics = pg_webAnalyticsConfig.getBoolean("UseWebAnalytics");

                                // Disabled configurations are skipped, and only enabled ones set
                                // bHaveAnalyticsForAll, so a disabled ALL record still leads on to
                                // the access group query.
                                if (bUseWebAnalytics)
                                {
                                    bHaveAnalyticsForAll = true;
                                    // The entry at index -1 of the WebAnalytics list receives the
                                    // configuration's contents through replace.
                                    ClipboardPage pg_webAnalytics = cp_webAnalytics.getPageValue(-1);
                                    pg_webAnalytics.replace(pg_webAnalyticsConfig, true);
                                }
                            }
                            catch (DatabaseException e)
                            {
                                // A configuration that fails to open is skipped, and the loop
                                // moves on to the next row.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Falls back to access group records only when no enabled ALL configuration was
                // appended.
                if (!bHaveAnalyticsForAll)
                {
                    //Do another lookup, this time we are looking for all analytics instances associated
                    //with our access group.

                    String maxRecords1 = Integer.toString(5000);

                    ClipboardPage browsePage1 = null;

                    // This is the same ConfigList page as the first query, so clearing it here
                    // discards the first query's rows.
                    browsePage1 = tools.findPage("ConfigList", false);

                    if (browsePage1 == null)
                    {
                        browsePage1 = tools.getThread().createPage("Code-Pega-List", "ConfigList");
                    }
                    else
                    {
                        browsePage1.clear();
                        browsePage1.putString("pxObjClass", "Code-Pega-List");
                    }

                    browsePage1.putString("pyObjClass", "Data-Admin-WebAnalytics-Config");
                    browsePage1.putString("pyMaxRecords", maxRecords1);

                    ClipboardPage cpLVContainer1 = tools.createPage("Rule-Obj-ListView", null);
                    ClipboardPage contentPage1 = cpLVContainer1.getPage(".pyContentSource");
                    contentPage1.putString("pxObjClass", "Embed-ListParams");
                    contentPage1.putString("pyCriteriaLogic", "");
                    contentPage1.putString("pyDataSource", "Data-Admin-WebAnalytics-Config");
                    contentPage1.putString("pyTranslateFromLocale", "true");
                    contentPage1.putString("pyGetRowKey", "true");
                    contentPage1.putString("pyRowKey", "pzInsKey");

                    ClipboardPage selectPage1 = tools.createPage("Embed-Fields", null);
                    ClipboardPage paramPage1 = null;

                    selectPage1.putString("pyField", ".pyAccessGroup");
                    selectPage1.putString("pySort", "");
                    contentPage1.getProperty("pySelectFields").add(selectPage1);
                    browsePage1.putString(".pyMapping(1).pyPropertyName", ".pyAccessGroup");
                    browsePage1.putString(".pyMapping(1).pyClassName", "Data-Admin-WebAnalytics-Config");

                    paramPage1 = tools.createPage("Embed-WhenConditions", null);

                    paramPage1.putString("pyConditionLabel", "");
                    paramPage1.putString("pyConditionFieldName", ".pyAccessGroup");
                    paramPage1.putString("pyConditionOperation", "=");
                    paramPage1.putString("pyCondValueCategory", "singlevalue");
                    // Unlike the first query, both condition values here are the access group
                    // name.
                    paramPage1.putString("pyConditionValue1", strAccessGroup);
                    paramPage1.putString("pyConditionValue1String", strAccessGroup);
                    contentPage1.getProperty("pyParameters").add(paramPage1);

                    selectPage1.putString("pyField", ".VendorName");

                    selectPage1.putString("pySort", "");
                    contentPage1.getProperty("pySelectFields").add(selectPage1);
                    browsePage1.putString(".pyMapping(2).pyPropertyName", ".VendorName");
                    browsePage1.putString(".pyMapping(2).pyClassName", "Data-Admin-WebAnalytics-Config");

                    // Only three columns are selected here; pyCategory is left out because the
                    // loop below does not filter on it.
                    selectPage1.putString("pyField", ".pzInsKey");

                    selectPage1.putString("pySort", "");
                    contentPage1.getProperty("pySelectFields").add(selectPage1);
                    browsePage1.putString(".pyMapping(3).pyPropertyName", ".pzInsKey");
                    browsePage1.putString(".pyMapping(3).pyClassName", "Data-Admin-WebAnalytics-Config");

                    try
                    {
                        // The helpers ending in All link to the same library functions as the
                        // first three, but each caches its link in its own cell, 4 to 6.
                        String selectablecolumns = selectColumnsAll(contentPage1);

                        String whereClause = whereClauseAll(contentPage1);

                        String sortClause = sortClauseAll(contentPage1);

                        String sql = StringUtils.concat(0, selectablecolumns, " from {CLASS:", "Data-Admin-WebAnalytics-Config", "} ", whereClause, sortClause);
                        tools.getDatabase().executeRDB(sql, browsePage1);
                    }
                    catch (DatabaseException e)
                    {
                        browsePage1.addMessage(e.getMessage());
                    }
                    catch (Exception e)
                    {
                        browsePage1.addMessage(e.getMessage());
                    }
                    catch (PRRuntimeError e)
                    {
                        browsePage1.addMessage(e.getMessage());
                    } finally
                    {
                        if (contentPage1 != null)
                        {
                            contentPage1.removeFromClipboard();
                        }

                        if (selectPage1 != null)
                        {
                            selectPage1.removeFromClipboard();
                        }
                        if (paramPage1 != null)
                        {
                            paramPage1.removeFromClipboard();
                        }
                    }

                    pg_configList = tools.findPage("ConfigList", true);
                    if (pg_configList != null)
                    {
                        ClipboardProperty cp_results = pg_configList.getProperty("pxResults");

                        Iterator itr_config = cp_results.iterator();

                        while (itr_config.hasNext())
                        {
                            ClipboardProperty cp_config = (ClipboardProperty) itr_config.next();
                            ClipboardPage pg_config = cp_config.getPageValue();
                            String handle = pg_config.getString("pzInsKey");

                            // Every row with a non-empty key is opened; this pass makes no
                            // category check.
                            if (handle != null && !handle.equals(""))
                            {
                                ClipboardPage pg_webAnalyticsConfig = null;
                                try
                                {
                                    pg_webAnalyticsConfig = tools.getDatabase().open(handle, false);
                                    if (cp_webAnalytics == null)
                                    {
                                        cp_webAnalytics = stepPage.getProperty("WebAnalytics");
                                    }

                                    Boolean bUseWebAnalytics = pg_webAnalyticsConfig.getBoolean("UseWebAnalytics");

                                    // Enabled configurations are appended to WebAnalytics the same
                                    // way as in the first pass.
                                    if (bUseWebAnalytics)
                                    {
                                        ClipboardPage pg_webAnalytics = cp_webAnalytics.getPageValue(-1);
                                        pg_webAnalytics.replace(pg_webAnalyticsConfig, true);
                                    }
                                }
                                catch (DatabaseException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }//if we found no 'ALL' for access group
            }//check for any analytics
        }//has WebAnalytics
    }

    /**
     * pzGetMetaData returns this shared array itself.
     */
    private static final String[] pzMetadataString = {"pzMoveConfigToPortalPage","RULE-UTILITY-FUNCTION PZWEBANALYTICS PZMOVECONFIGTOPORTALPAGE--(CLIPBOARDPAGE) #20180713T133348.050 GMT","08-01-01","20180713T133348.050 GMT","Pega-UIEngine","Final"};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Returns a new two-element array holding metadata entries 4 and 2, in that order.
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}

	// Library calls into pega_wb_reportcontentbuilder are linked lazily through invokedynamic call sites
	private static String selectColumns(final ClipboardPage page)
	{
		// Cell 0 caches the linked call site; on first use it is built through the shared linker
		// with the library and function names. A LinkageError is cached as well, so later calls
		// rethrow it instead of linking again.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) try {
			linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getListSelectClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getListSelectClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(0, null, error);
		}
		try {
			// get rethrows a cached link error; otherwise invokeExact relies on the
			// (ClipboardPage)String type that site has already checked.
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			// pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle linkFunctionHandle()
	{
		// Resolves the static linkFunction method once and caches it in cell 1. Reflective lookup
		// failures are turned by failure into the matching LinkageError, so every later caller
		// sees the same cached error.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) try {
			linked = Linkage.keep(1, MethodHandles.
					lookup().
					findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
		} catch (ReflectiveOperationException exception) {
			linked = Linkage.keep(1, null, Linkage.failure(exception));
		} catch (LinkageError error) {
			linked = Linkage.keep(1, null, error);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType()
	{
		// This is the bootstrap shape: Lookup, name, MethodType and trailing arguments in,
		// CallSite out.
		return MethodType.methodType(CallSite.class, new Class[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			Object[].class
		});
	}

	private static MethodType clipboardPageStringType()
	{
		// Each linked library function has this type, one ClipboardPage in and a String out; site
		// compares each linked target against it.
		return MethodType.methodType(String.class, new Class[] {
			ClipboardPage.class
		});
	}

	private static String whereClause(final ClipboardPage page)
	{
		// Follows the same pattern as selectColumns, with its cache in cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) try {
			linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getWhereClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getWhereClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(2, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static String sortClause(final ClipboardPage page)
	{
		// Follows the same pattern as selectColumns, with its cache in cell 3.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) try {
			linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getSortClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getSortClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(3, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static String selectColumnsAll(final ClipboardPage page)
	{
		// Links the same function as selectColumns but caches the link separately in cell 4.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) try {
			linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getListSelectClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getListSelectClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(4, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static String whereClauseAll(final ClipboardPage page)
	{
		// Links the same function as whereClause but caches the link separately in cell 5.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) try {
			linked = Linkage.keep(5, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getWhereClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getWhereClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(5, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static String sortClauseAll(final ClipboardPage page)
	{
		// Links the same function as sortClause but caches the link separately in cell 6.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) try {
			linked = Linkage.keep(6, Linkage.site(linkFunctionHandle(),
					MethodHandles.lookup(),
					"getSortClause",
					clipboardPageStringType(),
					"pega_wb_reportcontentbuilder",
					"getSortClause--(ClipboardPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(6, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).
				getTarget().
				invokeExact(page);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Each cell holds either a linked value or the LinkageError from the linking attempt, and
	 * compareAndSet writes it only once. If two threads link at the same time, the first stored
	 * result wins and both use it.
	 */
	private static final class Linkage
	{
		/**
		 * Cells 0 and 2 to 6 hold call sites, and cell 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<pzMoveConfigToPortalPage_080101_9167583103482767200.Linkage>(7);
		final Object value;
		final LinkageError error;
		Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		/**
		 * Returns whatever the cell holds after the attempt, which may be another thread's earlier
		 * result rather than the one passed in.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error)
		{
			cells.
				compareAndSet(cell, null, new pzMoveConfigToPortalPage_080101_9167583103482767200.Linkage(value, error));
			return cells.get(cell);
		}
		Object get()
		{
			if (error != null) throw error;
			return value;
		}
		/**
		 * Invokes the bootstrap with the given arguments, of which arguments[2] is the expected
		 * MethodType. A result that is not a CallSite, or whose target type differs, is rejected.
		 * Errors pass through, and any other throwable becomes a BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments)
		{
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!((made) instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters and Lookup first, then casts its
		 * result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments)
		{
			try {
				if (bootstrap.type().
					parameterCount() < 2 || bootstrap.type().
					parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * Maps a reflective exception to its LinkageError counterpart, for example
		 * NoSuchMethodException to NoSuchMethodError, and defaults to
		 * IncompatibleClassChangeError. A LinkageError cause is returned as is; otherwise the new
		 * error's cause is the original cause, or the exception itself when it has none.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown)
		{
			if (thrown.
				getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.
				getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.
				getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.
				getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.
				getMessage());
			error.initCause(thrown.
				getCause() == null ? thrown : thrown.
				getCause());
			return error;
		}
		/**
		 * The unchecked cast to T lets a checked exception leave without being declared; the
		 * RuntimeException return type only lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
