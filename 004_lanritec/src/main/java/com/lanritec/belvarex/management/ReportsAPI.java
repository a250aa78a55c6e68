/*
 * Builds management reports for the engine, each returned as an XML string framed by initialize
 * and finish under the Reports element. Six of the reports dump engine state (database class and
 * name maps, tables, locks, declarative networks, localization cache) into a timestamped CSV file
 * under the diagnostic SystemManagement/Reports location. Those six return only a FileURL element
 * pointing at the file, or the message from processException if the file cannot be created.
 * FactoryReports inlines summary text from the pooling factories, and RulesetVersionReport lists
 * ruleset versions from the database of the current thread. Each public method fills its own
 * buffer from StringBufferFactory, so calls share no state in this class.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.CachedItem;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.LockManagerImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.factory.StackFrameFactory;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.cbi.ThreadLocalExecutionLinkFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.SimplePool;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * <p>Title: Reports</p>
 * <p>Description: Run reports on various aspects of
 * the BelvaRex system</p>
 *
 */
public class ReportsAPI extends ManagementAPIHelper
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ReportsAPI.java,v 1.14 2007/04/20 14:08:31 devuser Exp $");

	/**
	 * Used only by DatabaseClassReport, which puts it in front of the file name; the resulting
	 * path matches the REPORTS + "/" form the other file reports build.
	 */
	private static final String REPORT_FOLDER = "Reports/";
	private static final String REPORTS = "Reports";
	/**
	 * Each prefix gets System.currentTimeMillis() and ".csv" appended, so two reports of the same
	 * kind started in the same millisecond get the same file name.
	 */
	private static final String DATABASE_CLASS_REPORT_PREFIX = "DatabaseClassReport_";
	private static final String DATABASE_NAME_REPORT_PREFIX = "DatabaseNameReport_";
	private static final String DATABASE_TABLE_REPORT_PREFIX = "DatabaseTableReport_";
	private static final String LOCK_REPORT_PREFIX = "LockReport_";
	private static final String DECLARATIVE_REPORT_PREFIX = "DeclarativeReport_";
	private static final String LOCALIZATION_CACHE_REPORT_PREFIX = "LocalizationCacheReport_";
	/**
	 * Element names for FactoryReports: one wrapper element plus one child element per factory
	 * summary.
	 */
	private static final String FACTORY_REPORTS = "FactoryReports";
	private static final String FRSTRING_BUFFER_FACTORY_REPORT = "FRStringBufferFactoryReport";
	private static final String FRBYTE_ARRAY_FACTORY_REPORT = "FRByteArrayFactoryReport";
	private static final String FRINT_ARRAY_FACTORY_REPORT = "FRIntArrayFactoryReport";
	private static final String FRCHAR_ARRAY_FACTORY_REPORT = "FRCharArrayFactoryReport";
	private static final String FRCACHED_ITEM_FACTORY_REPORT = "FRCachedItemFactoryReport";
	private static final String FRSTRING_POOL_REPORT = "FRStringPoolReport";
	private static final String FRABSTRACT_OBJECT_FACTORY_REPORT = "FRAbstractObjectFactoryReport";
	private static final String FRSIMPLE_POOL_REPORT = "FRSimplePoolReport";
	private static final String FRSTACKFRAME_REPORT = "FRStackFrameReport";
	private static final String FREXECUTIONLINK_FACTORY_REPORT = "FRExecutionLinkReport";
    /**
     * Element and attribute names for RulesetVersionReport: one instance element per ruleset
     * version, carrying name and version attributes.
     */
    private static final String RULESET_VERSION_REPORT = "RulesetVersionReport";
    private static final String RULESET_VERSION_INSTANCE = "RulesetVersionInstance";
    private static final String RULESET_NAME = "RulesetName";
    private static final String RULESET_VERSION = "RulesetVersion";


	/**
	 * DatabaseClassReport
	 *
	 * This method produces a report of database class name mappings
	 * (from table name key to internal class).
	 */
	public static String DatabaseClassReport()
	{
		// 3000 is only the starting capacity of the pooled buffer; it grows if the report needs
		// more.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		String filename = REPORT_FOLDER + DATABASE_CLASS_REPORT_PREFIX +
			System.currentTimeMillis() + ".csv";
		PrintWriter pw = null;
		try
		{
			// PrintWriter methods do not throw IOException, so the only checked failure caught
			// here is a PRException from opening the diagnostic file.
			pw = new PrintWriter(createPRWriter(
					"file://diagnostic:/SystemManagement/" + filename));
			DatabaseImpl.dumpClassMapInfo(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + filename);
		}
		catch (PRException e)
		{
			// Unlike the other file reports, this message carries the full diagnostic URL rather
			// than just the file name.
			String msg =
				"Exception creating report file for Database Class Report: " +
				"file://diagnostic:/SystemManagement/" + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			// pw stays null if createPRWriter threw, so close is skipped in that case.
			if (pw != null)
				pw.close();
		}
		// Reached on both the success and the error path, so the Reports element is closed either
		// way.
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * DatabaseNameReport
	 *
	 * This method produces a report of database name mappings
	 * (from table name key to real database table names).
	 */
	public static String DatabaseNameReport()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		// The name holds no folder; the Reports folder is added when the URL is built below.
		String filename = DATABASE_NAME_REPORT_PREFIX +
			System.currentTimeMillis() + ".csv";
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(createPRWriter(
					"file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename));
			// Written to the file rather than to sb, so the XML reply holds only the FileURL or
			// the error.
			DatabaseImpl.dumpDBNameInfo(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + REPORTS + "/" + filename);
		}
		catch (PRException e)
		{
			String msg =
				"Exception creating report file for Database Name Report: " + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * DatabaseTableReport
	 *
	 * This method produces a report of database tables used.
	 */
	public static String DatabaseTableReport()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		String filename = DATABASE_TABLE_REPORT_PREFIX +
			System.currentTimeMillis() + ".csv";
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(createPRWriter(
					"file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename));
			// Same file pattern as the other dump reports; only the dump source differs.
			DatabaseImpl.dumpDBTableInfo(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + REPORTS + "/" + filename);
		}
		catch (PRException e)
		{
			String msg =
				"Exception creating report file for Database Table Report: " + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * LockReport
	 *
	 * This method produces a report of locks.
	 */
	public static String LockReport()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		String filename = LOCK_REPORT_PREFIX + System.currentTimeMillis() + ".csv";
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(createPRWriter(
					"file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename));
			// Lock information comes from LockManagerImpl rather than DatabaseImpl.
			LockManagerImpl.dumpLockInfo(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + REPORTS + "/" + filename);
		}
		catch (PRException e)
		{
			String msg =
				"Exception creating report file for Lock Report: " + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * DeclarativeReport
	 *
	 * This method produces a report of declarative information
	 */
	public static String DeclarativeReport()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		String filename = DECLARATIVE_REPORT_PREFIX + System.currentTimeMillis()
			+ ".csv";
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(createPRWriter(
					"file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename));
			// The declarative report content is the dump of the inference engine networks.
			InfEngUtilsImpl.dumpNetworks(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + REPORTS + "/" + filename);
		}
		catch (PRException e)
		{
			String msg =
				"Exception creating report file for Declarative Report: " + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * LocalizationCacheReport
	 *
	 * This method produces a report of localization cache information
	 */
	public static String LocalizationCacheReport()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		String filename = LOCALIZATION_CACHE_REPORT_PREFIX +
			System.currentTimeMillis() + ".csv";
		// Uses the PRWriter directly instead of wrapping it in a PrintWriter, because
		// performLocalizationCacheCSV writes through PRWriter and declares IOException.
		PRWriter pw = null;
		try
		{
			pw = createPRWriter(
					"file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename);
			performLocalizationCacheCSV(pw);
			appendSimpleElement(sb, "FileURL", "?path=" +
								"/SystemManagement/" + REPORTS + "/" + filename);
		}
		catch (Exception e)
		{
			String msg =
				"Exception creating report file for Localization Cache Report: " + filename;
			processException(sb, msg, REPORTS);
		}
		finally
		{
			if (pw != null)
			{
				// A failure on close is reported into the same XML buffer, so it cannot escape the
				// finally block and skip finish.
				try
				{
					pw.close();
				}
				catch (Exception e)
				{
					String msg =
						"Exception closing report file for Localization Cache Report: " + filename;
					processException(sb, msg, REPORTS);
				}
			}
		}
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * FactoryReports
	 *
	 * This method retrieves summary reports from
	 * all of the factories.
	 *
	 */
	public static String FactoryReports()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORTS);

		// The factory summaries go inline in the reply, in this fixed order; no file is written.
		appendElementStart(sb, FACTORY_REPORTS);
		// encodeString escapes each factory report so its text can sit inside an XML element.
		appendSimpleElement(sb, FRSTACKFRAME_REPORT,
							XMLUtils.encodeString(StackFrameFactory.getReport()));
		appendSimpleElement(sb, FRSTRING_BUFFER_FACTORY_REPORT,
							XMLUtils.encodeString(StringBufferFactory.getReport()));
		appendSimpleElement(sb, FRBYTE_ARRAY_FACTORY_REPORT,
							XMLUtils.encodeString(ByteArrayFactory.getReport()));
		appendSimpleElement(sb, FRINT_ARRAY_FACTORY_REPORT,
							XMLUtils.encodeString(IntArrayFactory.getReport()));
		appendSimpleElement(sb, FRCHAR_ARRAY_FACTORY_REPORT,
							XMLUtils.encodeString(CharArrayFactory.getReport()));
		appendSimpleElement(sb, FRCACHED_ITEM_FACTORY_REPORT,
							XMLUtils.encodeString(CachedItem.getReport()));
		appendSimpleElement(sb, FRSTRING_POOL_REPORT,
							XMLUtils.encodeString(StringPool.getReport()));
		appendSimpleElement(sb, FRABSTRACT_OBJECT_FACTORY_REPORT,
							XMLUtils.encodeString(AbstractObjectFactory.getReport()));
		appendSimpleElement(sb, FRSIMPLE_POOL_REPORT,
							XMLUtils.encodeString(SimplePool.getReport()));
		appendSimpleElement(sb, FREXECUTIONLINK_FACTORY_REPORT,
							ThreadLocalExecutionLinkFactory.getReport());
		appendElementEnd(sb, FACTORY_REPORTS);
		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);

	}

	/**
	 * RulesetVersionReport
	 *
	 * This method produces a report of ruleset versions
	 */
	public static String RulesetVersionReport()
	{
		// The buffer is acquired before the thread check because the error path also returns its
		// contents.
		StringBuffer sb = StringBufferFactory.acquire(3000);

		// The database is reached through the engine thread bound to the caller; a null result
		// means the caller has no such thread.
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if ( theThread == null)
		{
			String msg =   "Unable to get thread for database access" ;
			processException(sb, msg, REPORTS);
			// This early return happens before initialize, so the reply holds only what
			// processException appended.
			return StringBufferFactory.exchangeForString(sb);
		}
		Database db = theThread.getDatabase();

		initialize(sb, REPORTS);

		// The list page acts as the query: its pxObjClass selects a list and pyObjClass selects
		// which class is listed.
		ClipboardPage listPage = ClipboardPageFactory.acquire();

		listPage.putString("pxObjClass", "Code-Pega-List");
		listPage.putString("pyObjClass", "Rule-Ruleset-Version");
		listPage.putString("pyMaxRecords", "0"); // zero max records means
		// return infinite records

		int nResultCount = -1;
		try
		{
			// nResultCount keeps its starting -1 only if list throws, and that path returns before
			// the count is used.
			nResultCount = db.list(listPage, false);

		}
		catch (DatabaseException ex)
		{
			// The text of the DatabaseException is appended to the message, so the caller sees the
			// cause.
			String msg =   "List threw an exception, aborting Rule-Agent-Queue lookup: " +
				ex.getMessage();
			processException(sb, msg, REPORTS);
			return  StringBufferFactory.exchangeForString(sb);
		}

		// db.list puts the matching instances as a page list in pxResults on the same page.
		ClipboardProperty propResults = listPage.getProperty("pxResults");

			appendElementStart(sb, RULESET_VERSION_REPORT );
			// Total is the count returned by list, written before the instances are walked.
			appendSimpleElement(sb, "Total", nResultCount);

			// Clipboard page lists are indexed from 1, so with size 3 the loop reads pages 1, 2
			// and 3.
			for (int i = 1; i < propResults.size()+1; i++)
			{
				// Walk down the list, reporting each ruleset version
				ClipboardPage cpInstance = propResults.getPageValue(i);
                // Each version becomes one element whose data is all in attributes, opened by
                // appendElementWithAtts and closed by appendElementWithAttsEnd.
                appendElementWithAtts(sb, RULESET_VERSION_INSTANCE );
                appendAttribute(sb,RULESET_NAME,cpInstance.getString("pyRuleSetName") );
                appendAttribute(sb,RULESET_VERSION,cpInstance.getString("pyRuleSetVersionID"));
                appendElementWithAttsEnd(sb);
			}

			appendElementEnd(sb, RULESET_VERSION_REPORT );

		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * performLocalizationCacheCSV
	 *
	 * Writes the localization cache entries to the writer as CSV lines.
	 */
	private static void performLocalizationCacheCSV(PRWriter prw)
		throws IOException, PRException
	{
		// The header lists seven columns, matching the seven fields written per entry below.
		prw.write("Ruleset hash, Table class, Inheritance class, Field name, String, Localized string, Full cache key\n");
		Iterator i = PropertyInfoImpl.getLocalizationCacheDump().iterator();
		while (i.hasNext())
		{
			// One CSV line per cache entry; an empty dump leaves only the header line.
			PropertyInfoImpl.LocalizationCacheInfoEntry entry = (PropertyInfoImpl.LocalizationCacheInfoEntry) i.next();

			// Fields are written as they are, without quoting, separated by ", " and ended by a
			// newline.
			prw.write(entry.rulesetHash); prw.write(", ");
			prw.write(entry.tableClass); prw.write(", ");
			prw.write(entry.inheritanceClass); prw.write(", ");
			prw.write(entry.fieldName); prw.write(", ");
			prw.write(entry.theString); prw.write(", ");
			prw.write(entry.localString); prw.write(", ");
			prw.write(entry.fullKey); prw.write("\n");
		}
	}
}
