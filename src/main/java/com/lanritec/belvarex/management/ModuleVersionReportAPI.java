package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 *  This MBean is used to report on the module versions currently deployed.
 */
public class ModuleVersionReportAPI extends ManagementAPIHelper
{

	private static final String FILTER_STRING = "FilterString";
	/**
	 * SimpleDateFormat keeps parse state, so this shared static instance gives reliable results
	 * only when calls do not overlap across threads.
	 */
	private static DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
	private static final String MODULE = "Module";
	private static final String MODULE_NOT_FOUND = "NoSuchModule";
	private static final String MODULE_DATE_STAMP = "Date";
	private static final String MODULE_LIST = "ModuleList";
	private static final String MODULE_NAME = "Name";
	private static final String MODULE_VERSION = "ModuleVersion";
	private static final String MODULE_VERSION_NUMBER = "Version";
	/**
	 * An empty module name means "report every module"; getModuleVersionXML turns name filtering
	 * off when it sees this value.
	 */
	private static final String REPORT_ALL_STRING = "";

	/**
	 * cvsDateToLong
	 *
	 * This method converts a string date to a numeric value
	 * @param date to convert
	 * @return the long representation of the date
	 */
	private static long cvsDateToLong(String date)
	{
		// Any parse failure, including a null date, yields -1, which downstream means "no date
		// filter" rather than an error.
		try
		{
			// Only the part before the first space is parsed, so a stamp like "2007/04/19
			// 18:25:04" keeps its date and drops the time of day.
			if (date.indexOf(' ') >= 0)
				return formatter.parse(date.substring(0, date.indexOf(' '))).getTime();
			else
				return formatter.parse(date).getTime();
		}
		catch (Throwable e)
		{
			//if we don't know how we interpret it, accept it
			return -1;
		}
	}

	/**
	 * getModuleVersionXML
	 *
	 * This method extends the buffer with the formatted information,
	 * if it meets the filter criteria.
	 *
	 * @param aModule     the module name - e.g. "AdminUtils"
	 * @param aDate     the numeric date to filter on; negative means no date filtering
	 * @param afterOrBefore - true if reporting on files after aDate is used to filter false if reporting on files before the aDate is used to filter.
	 * @param aBuffer are the module data is to be appended to.
	 */
	private static void getModuleVersionXML(String aModule, long aDate,
			boolean afterOrBefore, StringBuffer aBuffer)
	{
		// A null or empty name disables name filtering, so every registered module is listed.
		boolean filterByName = (aModule != null) && (!aModule.equals(REPORT_ALL_STRING));
		// A negative date (the -1 from a failed parse or the plain Report overloads) turns date
		// filtering off.
		boolean filterByDate = (aDate >= 0);
		int noOfMatches = 0;
        // Names under "com.lanritec" are taken as fully qualified classes: the class must load, and
        // only its simple name is then matched, e.g. "com.lanritec.x.Foo" becomes "Foo".
        if (filterByName && aModule.startsWith("com.lanritec"))
        {
          try
          {
            String t = Class.forName(aModule).getName();
            aModule = t.substring(t.lastIndexOf('.') + 1);
          }
          catch (Throwable e)
          {
            //Oops - dodgy class name
            appendElementStart(aBuffer, MODULE);
            // A class that cannot be loaded ends this module's output with a NoSuchModule entry
            // and skips the scan entirely.
            appendSimpleElement(aBuffer, MODULE_NOT_FOUND, aModule);
            appendElementEnd(aBuffer, MODULE);
            return;
          }
        }

		// parse fields: 1 = file name, 2 = version, 3 = date
		Object [] array = ModuleVersion.getArray();
		for (int i = 0; i < array.length; i++)
		{
			// Name matching is substring-based, so "Report" matches every entry containing it. The
			// date test keeps entries strictly after aDate when afterOrBefore is true, and entries
			// on or before it when false; an entry whose date will not parse gives -1.
			if ((!filterByName || ((String)array[i]).indexOf(aModule) > -1) && (!filterByDate || (cvsDateToLong(
					ModuleVersion.parse((String)array[i],
							3)) > aDate) == afterOrBefore))
			{

				appendElementStart(aBuffer, MODULE);
				appendSimpleElement(aBuffer, MODULE_NAME,
						ModuleVersion.parse((String)array[i],
								1));
				appendSimpleElement(aBuffer, MODULE_VERSION_NUMBER,
						ModuleVersion.parse((String)array[i],
								2));
				appendSimpleElement(aBuffer, MODULE_DATE_STAMP,
						ModuleVersion.parse((String)array[i],
								3));
				appendElementEnd(aBuffer, MODULE);
				noOfMatches++;
			}
		}

		// Every requested module yields at least one Module element, so the caller can tell "not
		// found" from an empty list.
		if (noOfMatches == 0)
		{
			appendElementStart(aBuffer, MODULE);
			appendSimpleElement(aBuffer, MODULE_NOT_FOUND, aModule);
			appendElementEnd(aBuffer, MODULE);
		}
	}

	/**
	 * Report
	 *
	 * This method reports on a module
	 *
	 * @param aModule a String that is the name of the module
	 * @return the XML data in a string form
	 */
	public static String Report(String aModule)
	{
		String arrayString[] = new String[1];
		arrayString[0] = aModule;
		return doReport(arrayString, -1, false);
	}

	/**
	 * Report
	 *
	 * This method reports on a list of modules
	 *
	 * @param modules an array of strings containing module names
	 * @return the XML data in a string form
	 */
	public static String Report(String modules[])
	{
		return doReport(modules, -1, false);
	}

	/**
	 * doReport
	 *
	 * This method serves as a consolidation point for all of the
	 * report methods
	 *
	 * @param modules array of module names  can just be the class.
	 * @param aDate   numeric values of the date to filter on
	 * @param afterOrBefore selects before or after  if <code>true</code> then use after filtering.
	 */
	private static String doReport(String modules[], long aDate,
			boolean afterOrBefore)
	{
		StringBuffer result = StringBufferFactory.acquire();
		initialize(result, MODULE_VERSION);
		appendElementStart(result, MODULE_LIST);
		// Each name is filtered separately and results are concatenated, so a module matching two
		// names appears twice.
		for (int i = 0; i < modules.length; i++)
		{
			getModuleVersionXML(modules[i], aDate, afterOrBefore, result);
		}
		appendElementEnd(result, MODULE_LIST);
		finish(result, MODULE_VERSION);
		return StringBufferFactory.exchangeForString(result);
	}

	/**
	 * Report
	 *
	 * This method reports on a list of modules but reports only returns
	 * those after a certain date  used to check which of the deployed versions
	 * are 'new enough'.
	 *
	 * @param modules array of module names  can just be the class.
	 * @param date    date to filter on
	 * @param afterStuff if <code>true</code> then use after filtering.
	 */
	public static String Report(String modules[], String date,
			Boolean afterStuff)
	{
		// An unparseable date becomes -1 and silently reports without date filtering; a null
		// afterStuff throws here.
		return doReport(modules, cvsDateToLong(date), afterStuff.booleanValue());
	}

	/**
	 * ReportAll
	 *
	 * This method reports on all modules.
	 */
	public static String ReportAll()
	{
		String arrayString[] = new String[1];
		arrayString[0] = REPORT_ALL_STRING;
		// One empty name stands for "all modules" (see REPORT_ALL_STRING).
		return doReport(arrayString, -1, false);
	}
}
