/*
 * Builds the report explorer's lists of properties, indexes, associations and calculations for a
 * class onto a clipboard page. Each list is read from an XML cache file when that file is fresh
 * enough; otherwise a report or rule lookup builds the rows, and the new rows are written back to
 * that file. listFor drives every list: it resolves the cache path and timeout, picks the cache or
 * loadFromDB, then copies each included row into .pxResults through appendCacheToResults.
 * Subclasses change only constructor arguments and the addToResult, isIncluded or loadFromDB
 * hooks, and the shared useCache flag tells addToResult which source's field names to read.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.util.HTTPPrepOutputStream;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;
import java.util.Iterator;

/**
 * Base for every explorer list; the protected fields are filled partly by the constructor and
 * partly by listFor, so subclasses may read them only after listFor has started.
 */
abstract public class ReportLLC
{

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	/**
	 * Registered with ModuleVersion when the class loads, so the id string is recorded even if no
	 * list is ever built.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: ReportLLC.java 0 2019-10-10 14:59:43Z - $");

	private static final LogHelper oLog = new LogHelper(ReportLLC.class);

	protected String pageName; // the name of a temporary clipboard page
	protected String filePath; // The path to the cache file
	protected String cacheDirectory; // The path to cache directory
	protected String dir; // Directory name
	protected String fileName; // The name of the cache file
	protected String className; // The class for which we cache data (used in
								// path)
	protected String reportClass; // The class on which the report page exist
	protected String reportName; // Name of the report page
	protected String timeoutSetting;
	// The dynamic system setting holding the
	// cache timeout value in days
	// 0 : cache will never timeout
	// -n : negative values will disable caching
	protected boolean useCache;
	protected PublicAPI tools; // Reference to static tools utilities
	protected long timeoutInMs;
	// Timeout value, in milliseconds, calculated from the settings value
	protected boolean ignoreCache;
	// Disable caching - the results should not be written to cache
	protected boolean ignoreCacheRead;
	// Disable cache read
	protected long timeoutMs;

	/**
	 * The constructor appends ".xml" to the file name, so "props_rpt" becomes "props_rpt.xml". The
	 * temporary page name gets a suffix from the requestor's currentTimeUnique, giving each
	 * instance its own page for both the cache read and the report run. tools must be a PegaAPI
	 * with a PegaRequestor, or the casts here and in llc fail.
	 */
	public ReportLLC(final PublicAPI tools, String timeoutSetting, String className,
			String fileName, String reportClass, String reportName)
	{
		this.tools = tools;
		ignoreCache = false;
		ignoreCacheRead = false;
		this.timeoutSetting = timeoutSetting;
		this.className = className;
		this.fileName = fileName + ".xml";
		this.reportClass = reportClass;
		this.reportName = reportName;
		dir = "Explorer_Results";
		PegaRequestor pegaRequestor = ((PegaRequestor) tools.getRequestor());
		pageName = "ReportExplorerTemp" + pegaRequestor.currentTimeUnique();

	}

	/**
	 * Assign the ignore cache flag, which will force the results to not be cached.
	 * Default is false. Should be called before {@link #listFor}.
	 * 
	 * @param ignore
	 */
	public void setIgnoreFullCache(boolean ignore)
	{
		ignoreCache = ignore;
	}

	/**
	 * Skips only the cache read; unlike setIgnoreFullCache, listFor still writes the freshly built
	 * rows to the cache file.
	 */
	public void setIgnoreCacheForRead(boolean ignore)
	{
		ignoreCacheRead = ignore;
	}

	/**
	 * Calls the library function getCachedData with the cache file path and the temporary page
	 * name, so the file is loaded onto that page, and then looks the page up by name. Any
	 * Throwable is logged and turned into null, which listFor treats as a cache miss and answers
	 * by running loadFromDB.
	 */
	protected ClipboardPage llc()
	{

		try
		{
			final PegaAPI pega = (PegaAPI) tools;
			pega.invokeLibraryRuntime(
					// library name
					"pega_wb_lookuplist",
					// method name and signature
					"getCachedData--(String,String,boolean,String,String)",
					// method parameters
					new Object[]
					{ filePath, "", true, pageName, null });
			return tools.findPage(pageName, false);
		} catch (Throwable th)
		{
			ReportExplorer.oLog.error("exception while calling Rule-Alias-Function pega_wb_lookuplist.getCachedData", th);
			return null;
		}
	}

	/**
	 * Retrieve the property label using a utility function
	 * 
	 * @param propClass
	 * @param propName
	 * @return
	 */
	protected String getPropLabel(String propClass, String propName)
	{
		return tools.getDictionary().getPropertyLabel(propClass, propName);
	}

	/**
	 * Maps the dictionary's one-letter property type to the name used in result rows; for example,
	 * 'N' gives "Integer", and every letter not listed, text types included, falls to "Text".
	 */
	protected String getDataType(String propClass, String propName)
	{
		char temp = tools.getDictionary().getImmutablePropertyInfo(propClass, propName).getType();
		switch (temp)
		{
			case 'A':
				return "Amount";
			case 'C':
				return "TimeOfDay";
			case 'D':
				return "Date";
			case 'E':
				return "Double";
			case 'M':
				return "DateTime";
			case 'N':
				return "Integer";
			case 'R':
				return "Decimal";
			case 'S':
				return "TrueFalse";
			default:
				return "Text";
		}
	}

	/**
	 * Reads the timeout in days from the dynamic system setting named by timeoutSetting. A missing
	 * or unparseable value is swallowed and leaves the 7-day default. Positive days become
	 * milliseconds, so 7 gives 604,800,000 and 0.5 gives 43,200,000. Zero and negatives are kept
	 * as flags and only truncated toward zero: -3 stays -3, and -0.5 becomes 0.
	 */
	protected void getTimeoutInMs()
	{
		double timeoutInDays = 7;

		try
		{
			timeoutInDays = Double.parseDouble(tools.getSystemSettings().getDynamic(
					"Pega-Reporting", timeoutSetting));
		} catch (Throwable e)
		{
		}

		if (timeoutInDays <= 0)
		{
			timeoutInMs = new Double(timeoutInDays).longValue();
		} else
		{
			timeoutInMs = (long) (timeoutInDays * 24 * 60 * 60 * 1000);
		}
	}

	/**
	 * Returns null for a negative timeout, so caching is disabled, or when no file exists. A zero
	 * timeout loads the file whatever its age. Otherwise the file counts as fresh until its
	 * last-modified time plus the timeout: with 7 days, a file written at T is loaded at T+6d and
	 * ignored at T+8d. The exact expiry instant counts as stale, because before() is strict.
	 */
	protected ClipboardPage loadFromCache()
	{

		if (timeoutInMs < 0)
		{
			return null;
		}

		PRFile aFile = new PRFile(filePath);
		if (!aFile.exists())
		{
			return null;
		}
		if (timeoutInMs == 0)
		{
			return llc();
		} else
		{
			long lastModified = aFile.lastModified();

			Date expirationDate = new Date(lastModified + timeoutInMs);
			Date now = new Date();

			// make sure the timeoutInMs is taken into account
			if (now.before(expirationDate))
			{
				return llc();
			} else
			{
				return null;
			}
		}
	}

	protected void writeToCache(ClipboardPage pgTemp)
	{
		// The directory comes from getCachePath, so listFor must have run that first.
		PRFile cacheDir = new PRFile(cacheDirectory);
		if (!cacheDir.exists())
		{ // note that exists() is not thread-safe
			// A false from mkdirs may only mean another thread created the directory meanwhile, so
			// existence is checked again before giving up silently.
			if (!cacheDir.mkdirs())
			{ // not thread-safe, but avoid throwing exceptions for that race
				if (!cacheDir.exists())
				{ // couldn't make it. abort
					return;
				}
			}
		} // end if

		HTTPPrepOutputStream aOutput = null;
		// The write lock is taken before the stream opens and released only in the finally block,
		// so every path out of the try releases it.
		FileLockManager.writeLock(filePath);
		try
		{
			aOutput = new HTTPPrepOutputStream(filePath, false, false);
			pgTemp.writeXML(aOutput);
			aOutput.flush();
			aOutput.close();
		} catch (Exception ex)
		{
			// On failure the partial output is cleaned up and nothing is reported; the next
			// listFor simply finds no fresh file and rebuilds the list.
			if (aOutput != null)
			{
				aOutput.cleanupAfterFailure();
			}
			return;
		} finally
		{
			FileLockManager.writeUnlock(filePath);
		}
	}

	/**
	 * Builds the cache directory as root + "Explorer_Results/" + [tenant/] + className + "/", with
	 * no separator added between root and dir. In a multi-tenant node the tenant segment keeps
	 * each tenant's files apart; otherwise, for class "Work-X", the file is
	 * <root>Explorer_Results/Work-X/props_rpt.xml. Because className is read here at listFor time,
	 * a className replaced in a subclass constructor moves the cache too.
	 */
	private void getCachePath()
	{
		PegaAPI pega = (PegaAPI) tools;
		final char sep = '/';
		if (((PegaNode) tools.getThread().getRequestor().getNode()).isMultiTenantEnvironment())
		{
			final String tenantName = ((PegaRequestor) tools.getThread().getRequestor())
					.getTenantName();
			cacheDirectory = StringUtils.concat(0, pega.getStaticContentUtils().getLookupListRoot(),
					dir, String.valueOf(sep), tenantName, String.valueOf(sep), className,
					String.valueOf(sep));
		} else
		{
			cacheDirectory = StringUtils.concat(0, pega.getStaticContentUtils().getLookupListRoot(),
					dir, String.valueOf(sep), className, String.valueOf(sep));
		}
		filePath = StringUtils.concat(0, cacheDirectory, fileName);
	}

	protected void appendCacheToResults(ClipboardPage cache, ClipboardPage page,
			ClipboardPage outCache)
	{

		// The iterator is taken from the source page before cpResults is reused for the target
		// list, so rows are read from cache and appended to page.
		ClipboardProperty cpResults = cache.getProperty(".pxResults");
		Iterator<ClipboardProperty> it = cpResults.iterator();
		cpResults = page.getProperty(".pxResults");
		while (it.hasNext())
		{
			ClipboardPage pgProp = it.next().getPageValue();

			// Test whether the property is part of the database
			if (isIncluded(pgProp))
			{
				ClipboardPage pgS = addToResult(cpResults, pgProp);
				// listFor passes outCache only on a fresh load, so on a cache hit the rows are not
				// collected for rewriting.
				if (outCache != null)
				{
					outCache.getProperty(".pxResults").add(pgS);
				}
				// The label is localized as a pyCaption field value after the row is built, so
				// both cached and fresh rows show translated labels.
				pgS.putString(".pyLabel", tools.getLocalizedTextForString("pyCaption",
						pgS.getString(".pyLabel")));

			}
		}
	}

	/**
	 * Appends a row by asking for the position one past the current size, for example 4 when three
	 * rows exist. Only the class and label are set here, and each subclass override calls this
	 * first and then adds its own fields.
	 */
	protected ClipboardPage addToResult(ClipboardProperty cpResults, ClipboardPage pgProp)
	{
		int cnt = cpResults.size();
		ClipboardPage pgRow = cpResults.getPageValue(cnt + 1);
		pgRow.putString(".pxObjClass", "Data-Report-ExplorerNode");
		pgRow.putString(".pyLabel", pgProp.getString(".pyLabel"));
		return pgRow;
	}

	protected boolean isIncluded(ClipboardPage pgProp)
	{
		return true; // by default we consider every property to be included.
	}

	/**
	 * Runs the pxRetrieveReportData activity for the configured report definition. The temporary
	 * page name is passed as pyPageName so the results land on that page, which is then fetched by
	 * name. Summary processing is skipped, and className goes to the report as a parameter.
	 */
	protected ClipboardPage loadFromDB()
	{
		// run the report definition to fill the temporary page
		HashStringMap hsm = new HashStringMap();
		hsm.putString("pxObjClass",
				"Rule-Obj-Activity");
		hsm.putString("pyActivityName",
				"pxRetrieveReportData");
		hsm.putString("pyClassName", "Rule-Obj-Report-Definition");

		ParameterPage pgParam = new ParameterPage();
		pgParam.putString("pyReportName", reportName);
		pgParam.putString("pyReportClass", reportClass);
		pgParam.putString("pyPageName", pageName);
		pgParam.putString("pySkipSummaryProcessing", "true");
		pgParam.putString("ClassName", className);

		tools.doActivity(hsm, null, pgParam);
		return tools.findPage(pageName);
	}

	/*--------------------------------------------------------------------------------------*\
	* Loads the list from the cache or, if not cached, from the database.  *
	\*--------------------------------------------------------------------------------------*/

	public void listFor(ClipboardPage page, boolean append)
	{

		// The path and timeout are recomputed on every call, and both must be set before
		// loadFromCache or writeToCache use them.
		getCachePath();
		getTimeoutInMs();

		ClipboardPage cache = (ignoreCache || ignoreCacheRead ? null : loadFromCache());
		// Must be set before any row is built, because subclass addToResult methods read it to
		// choose between cached and report field names.
		useCache = (cache != null);

		if (!append)
		{ // if we're not appending, we're starting a new list
			page.remove(".pxResults");
		}

		if (useCache)
		{
			appendCacheToResults(cache, page, null);
		} else
		{

			// We have to repopulate the page
			cache = loadFromDB();
			// Collects the rows as they are finally shaped, so the cache file holds output rows;
			// this is why cache-hit branches read fields such as .pyDataType rather than the
			// report's fields.
			ClipboardPage pgTempRes = tools.createPage("Code-Pega-List", "");
			appendCacheToResults(cache, page, pgTempRes);
			// Writes unless the full cache is ignored or the timeout is negative; ignoring only
			// the read still refreshes the file.
			if ((!ignoreCache) && (timeoutInMs >= 0))
				writeToCache(pgTempRes);
			pgTempRes.removeFromClipboard();

		}

		ClipboardProperty cpResults = page.getProperty(".pxResults");

		page.putString(".pxResultCount", cpResults.size() + "");

		// Both cache sources return the page named pageName, so this removes the temporary page
		// once its rows have been copied.
		if (cache != null)
			cache.removeFromClipboard();
	}

	/*--------------------------------------------------------------------------------------*\
	* Property list whose result rows carry a prefix and path.  *
	\*--------------------------------------------------------------------------------------*/

	private abstract static class PrefixPropListLLC extends PropListLLC
	{

		/**
		 * Written to each row as both prefix and path; in subclasses it is also the pyPurpose key
		 * for the rule lookup.
		 */
		protected String name;

		public PrefixPropListLLC(PublicAPI tools, String className, String name, String type,
				String classLabel)
		{
			super(tools, className, classLabel);
			assert name != null;
			assert !name.isEmpty();
			this.name = name;
			// Set after super so it replaces PropListLLC's default "Property".
			this.type = type;
		}

		/**
		 * PropListLLC's version removes .pyPrefix and .pyPath, so they are set again here after
		 * the super call.
		 */
		@Override
		protected ClipboardPage addToResult(ClipboardProperty aCpResults, ClipboardPage aPgProp)
		{
			ClipboardPage pgRow = super.addToResult(aCpResults, aPgProp);
			pgRow.putString(".pyPrefix", name);
			pgRow.putString(".pyPath", name);
			return pgRow;
		}

	}

	/**
	 * A property list for className whose rows carry type "Join" and the join name as prefix and
	 * path.
	 */
	public static class SingleJoinLLC extends PrefixPropListLLC
	{

		public SingleJoinLLC(PublicAPI tools, String className, String name, String classLabel)
		{
			super(tools, className, name, "Join", classLabel);
		}

	}

	public static class SingleAsscLLC extends PrefixPropListLLC
	{

		public SingleAsscLLC(PublicAPI tools, String className, String name, String classLabel)
		{
			this(tools, className, name, classLabel, false);
		}

		/**
		 * With load set, the association rule keyed by className and name is opened. className is
		 * then replaced by the class it gives access to, so the listed properties and the cache
		 * path follow the target class, and the label is taken from that class's definition.
		 */
		public SingleAsscLLC(PublicAPI tools, String className, String name, String classLabel,
				boolean load)
		{
			super(tools, className, name, "Association", classLabel);
			if (load)
			{
				ClipboardPage pgAssc = getAssociationPage();
				this.className = pgAssc.getString(".pyAccessToClass");
				this.classLabel = tools.getDictionary().fromDefinition(this.className, "pyLabel");
			}
		}

		/**
		 * Returns the rule page, or null when it is not found or the database throws; both cases
		 * are logged.
		 */
		protected ClipboardPage getAssociationPage()
		{

			HashStringMap smKeys = new HashStringMap();
			smKeys.putString("pxObjClass", "Rule-Obj-Association");
			smKeys.putString("pyClassName", className);
			smKeys.putString("pyPurpose", name);
			try
			{
				ClipboardPage temp = tools.getDatabase().open(smKeys, false);
				if (temp == null)
					ReportExplorer.oLog.error("null page after opening Rule-Obj-Association "+className+"."+name);
				return temp;
			} catch (DatabaseException e)
			{
				ReportExplorer.oLog.error("exception opening Rule-Obj-Association "+className+"."+name, e);
			}
			return null;
		}

	}

	public static class SingleIndexLLC extends PrefixPropListLLC
	{

		/**
		 * Filled by the constructor when load is set, otherwise loaded on first use in loadFromDB.
		 */
		protected ClipboardPage pgDeclareIndex;
		protected String indexClassName;

		public SingleIndexLLC(PublicAPI tools, String className, String indexClassName, String name,
				String classLabel)
		{
			this(tools, className, indexClassName, name, classLabel, false);
		}

		public SingleIndexLLC(PublicAPI tools, String className, String indexClassName, String name,
				String classLabel, boolean load)
		{
			super(tools, className, name, "Index", classLabel);
			this.indexClassName = indexClassName;
			// Overrides the inherited "props_rpt.xml" so each index gets its own cache file, for
			// example "index_rpt_Lines.xml".
			this.fileName = "index_rpt_" + name + ".xml";
			if (load)
			{
				this.pgDeclareIndex = getIndexPage();
				this.className = pgDeclareIndex.getString(".pyClassToWrite");
				this.classLabel = tools.getDictionary().fromDefinition(this.className, "pyLabel");
			}
		}

		/**
		 * Keyed by the index's own class and name; returns null, logged, when the rule is missing
		 * or the database throws.
		 */
		protected ClipboardPage getIndexPage()
		{

			HashStringMap smKeys = new HashStringMap();
			smKeys.putString("pxObjClass", "Rule-Declare-Index");
			smKeys.putString("pyClassName", indexClassName);
			smKeys.putString("pyPurpose", name);
			try
			{
				ClipboardPage temp = tools.getDatabase().open(smKeys, false);
				if (temp == null)
					ReportExplorer.oLog.error("null page after opening Rule-Declare-Index "+className+"."+name);
				return temp;
			} catch (DatabaseException e)
			{
				ReportExplorer.oLog.error("exception opening Rule-Declare-Index "+className+"."+name, e);
			}
			return null;
		}

		@Override
		protected ClipboardPage loadFromDB()
		{

			// The base list runs no report here; the temporary page is looked up by name or created
			// when absent, and existing results are cleared before rows are rebuilt from the index's
			// property maps.
			ClipboardPage cache = tools.findPage(pageName, false);
			if (cache == null)
			{
				cache = tools.createPage("Code-Pega-List", pageName);
			}
			cache.remove(".pxResults");

			if (pgDeclareIndex == null)
			{
				pgDeclareIndex = getIndexPage();
			}

			// Without an index rule the cleared page is returned, so listFor ends with zero rows
			// from this source.
			if (pgDeclareIndex == null)
			{
				return cache;
			}

			ClipboardProperty cpResults = cache.getProperty(".pxResults");
			ClipboardProperty cpMaps = pgDeclareIndex.getProperty(".pyPropertyMaps");
			Iterator<ClipboardProperty> itMaps = cpMaps.iterator();

			int cnt = cpResults.size();
			// cnt is incremented before each lookup, so rows fill positions after any already
			// present, starting at 1 on the cleared list.
			while (itMaps.hasNext())
			{
				cnt++;
				ClipboardPage pgProp = itMaps.next().getPageValue();

				ClipboardPage pgRow = cpResults.getPageValue(cnt);
				pgRow.putString(".pxObjClass",
						"Rule-Obj-Property");
				String propName = pgProp.getString(".pyIndexClassProperty");
				// Strips a leading dot, so ".Amount" becomes "Amount" before the label, type and
				// later column lookups.
				if (propName.startsWith("."))
				{
					propName = propName.substring(1);
				}
				String lbl = getPropLabel(className, propName);
				pgRow.putString(".pyLabel", lbl);
				pgRow.putString(".pyPropertyName", propName);
				pgRow.putString(".pyClassName", className);
				// Stored as .pyStringType because that is where PropListLLC.addToResult reads the
				// data type on a fresh load.
				pgRow.putString(".pyStringType", getDataType(className, propName));
			}

			return cache;

		}

	}

	/**
	 * Lists the properties of className that map to database columns, using the property report
	 * and a shared timeout setting.
	 */
	public static class PropListLLC extends ReportLLC
	{

		protected String classLabel;
		protected String type = "Property";

		public PropListLLC(PublicAPI tools, String className, String classLabel)
		{
			super(tools, "reporting/cache/allmatchestimeoutdays", className, "props_rpt",
					"Rule-Obj-Property", "pzReport_ExplorerProperties");
			assert className != null;
			assert !className.isEmpty();
			this.classLabel = classLabel;
		}

		/**
		 * Fresh report rows carry the type in .pyStringType, while cached rows are earlier output
		 * rows that already hold .pyDataType. Prefix and path are removed so plain property rows
		 * carry neither.
		 */
		@Override
		protected ClipboardPage addToResult(ClipboardProperty aCpResults, ClipboardPage aPgProp)
		{
			ClipboardPage pgRow = super.addToResult(aCpResults, aPgProp);
			if (useCache)
			{
				pgRow.putString(".pyDataType", aPgProp.getString(".pyDataType"));
			} else
			{
				pgRow.putString(".pyDataType", aPgProp.getString(".pyStringType"));
			}
			pgRow.putString(".pyType", type);
			pgRow.putString(".pyDescription", classLabel);
			pgRow.putString(".pyClassName", aPgProp.getString(".pyClassName"));
			pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPropertyName"));
			pgRow.putString(".pyStreamName", aPgProp.getString(".pyStreamName"));
			pgRow.remove(".pyPrefix");
			pgRow.remove(".pyPath");
			return pgRow;
		}

		/**
		 * Keeps a property only when the database maps it to a column of className; a null or
		 * empty column, or a DatabaseException, excludes it before the base rule is consulted.
		 */
		@Override
		protected boolean isIncluded(ClipboardPage aPgProp)
		{
			try
			{
				String dbCol = tools.getDatabase().getColumnForProperty(this.className,
						aPgProp.getString(".pyPropertyName"));
				if (dbCol == null || dbCol.isEmpty())
				{
					return false;
				}
			} catch (DatabaseException dbe)
			{
				return false;
			}
			return super.isIncluded(aPgProp);
		}

	}

	/**
	 * Lists the indexes of className as folder rows; a fresh row takes its class from
	 * .pyClassToWrite and its name and prefix from .pyPurpose, while a cached row already holds
	 * those values under the output names.
	 */
	public static class IndexListLLC extends ReportLLC
	{

		public IndexListLLC(PublicAPI aTools, String className)
		{

			super(aTools, "reporting/cache/allmatchestimeoutdays", className, "index_rpt",
					"Rule-Declare-Index", "pzReport_ExplorerIndecies");
		}

		@Override
		protected ClipboardPage addToResult(ClipboardProperty aCpResults, ClipboardPage aPgProp)
		{
			ClipboardPage pgRow = super.addToResult(aCpResults, aPgProp);
			if (useCache)
			{
				pgRow.putString(".pyClassName", aPgProp.getString(".pyClassName"));
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPropertyName"));
				pgRow.putString(".pyPrefix", aPgProp.getString(".pyPrefix"));
			} else
			{
				pgRow.putString(".pyClassName", aPgProp.getString(".pyClassToWrite"));
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPurpose"));
				pgRow.putString(".pyPrefix", aPgProp.getString(".pyPurpose"));
			}
			pgRow.putString(".pyType", "Folder");
			pgRow.putString(".pyDataType", "Index");
			return pgRow;
		}
	}

	/**
	 * Lists the associations of className as folder rows; a fresh row takes its class from
	 * .pyAccessToClass and its name and prefix from .pyPurpose.
	 */
	public static class AsscListLLC extends ReportLLC
	{

		public AsscListLLC(PublicAPI aTools, String className)
		{

			super(aTools, "reporting/cache/allmatchestimeoutdays", className, "assc_rpt",
					"Rule-Obj-Association", "pzReport_ExplorerAssociations");
		}

		@Override
		protected ClipboardPage addToResult(ClipboardProperty aCpResults, ClipboardPage aPgProp)
		{
			ClipboardPage pgRow = super.addToResult(aCpResults, aPgProp);
			if (useCache)
			{
				pgRow.putString(".pyClassName", aPgProp.getString(".pyClassName"));
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPropertyName"));
				pgRow.putString(".pyPrefix", aPgProp.getString(".pyPrefix"));
			} else
			{
				pgRow.putString(".pyClassName", aPgProp.getString(".pyAccessToClass"));
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPurpose"));
				pgRow.putString(".pyPrefix", aPgProp.getString(".pyPurpose"));
			}
			pgRow.putString(".pyType", "Folder");
			pgRow.putString(".pyDataType", "Association");
			return pgRow;
		}
	}

	/**
	 * Uses the fixed class name "Calculations", so one cache file, .../Calculations/calc_rpt.xml,
	 * serves every caller, with its own timeout setting.
	 */
	public static class CalcListLLC extends ReportLLC
	{

		public CalcListLLC(PublicAPI aTools)
		{

			super(aTools, "reporting/cache/calculationstimeoutdays", "Calculations", "calc_rpt",
					"Rule-Alias-Function", "pzReport_ExplorerCalculations");
		}

		/**
		 * Opens the user function rule named calcName; returns null, logged, when it is missing or
		 * the database throws.
		 */
		protected ClipboardPage openCalculationFromDB(String calcName)
		{

			HashStringMap smKeys = new HashStringMap();
			smKeys.putString("pxObjClass",
					"Rule-Alias-Function");
			smKeys.putString("pyClassName",
					"Embed-UserFunction");
			smKeys.putString("pyPurpose", calcName);
			try
			{
				ClipboardPage temp = tools.getDatabase().open(smKeys, false);
				if (temp == null)
					ReportExplorer.oLog.error("null page after opening Rule-Alias-Function Embed-UserFunction."+calcName);
				return temp;
			} catch (DatabaseException e)
			{
				ReportExplorer.oLog.error("exception opening Rule-Alias-Function Embed-UserFunction."+calcName, e);
			}
			return null;
		}

		@Override
		protected ClipboardPage addToResult(ClipboardProperty aCpResults, ClipboardPage aPgProp)
		{
			// On a fresh load each row opens its function rule to read the return type, which
			// costs one database read per calculation.
			ClipboardPage pgRow = super.addToResult(aCpResults, aPgProp);
			if (useCache)
			{
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPropertyName"));
				pgRow.putString(".pyDataType", aPgProp.getString(".pyDataType"));
			} else
			{
				pgRow.putString(".pyPropertyName", aPgProp.getString(".pyPurpose"));
				ClipboardPage calculationPage = openCalculationFromDB(aPgProp
						.getString(".pyPurpose"));
				pgRow.putString(".pyDataType", calculationPage.getString(".pyReturnType"));
			}
			// Normalizes the name, so "Sum" becomes "@@Sum()"; names already decorated, such as
			// those read back from the cache, are left as they are.
			String cName = pgRow.getString(".pyPropertyName");
			if (!cName.startsWith("@@"))
			{
				cName = "@@" + cName;
			}
			if (!cName.endsWith("()"))
			{
				cName = cName + "()";
			}
			pgRow.putString(".pyPropertyName", cName);
			pgRow.putString(".pyLabel", aPgProp.getString(".pyLabel"));
			pgRow.putString(".pyType", "Calculation");
			pgRow.putString(".pyDescription", "Calculation");
			return pgRow;
		}
	}

}
