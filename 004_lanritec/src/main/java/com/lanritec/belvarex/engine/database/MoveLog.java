package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Progress log for a move operation, kept on a clipboard page whose properties hold counts as
 * strings.
 */
public class MoveLog implements MgmtLog
{
    static Class moveLogClass;
	private static final LogHelper oLog = new LogHelper(moveLogClass == null ? (moveLogClass = loadClass("com.lanritec.belvarex.engine.database.MoveLog")) : moveLogClass);

	private ClipboardPage mLogPage = null;
	private OutputStream mOS = null;
	private long mStartTime = 0;
	private boolean mSuppressMessaging = false;


	/**
	 * Constructor
	 */
	public MoveLog(ClipboardPage page)
	{
		//create the log page
		if(page == null)
		{
			// With no page given, a fresh log page is built with an undefined user and the current
			// creation time.
			mLogPage = ClipboardPageFactory.acquire();
			String userID = "Undefined";
			// set other items based on operation
			String objClass = "Log-BelvaRexMove";

			mLogPage.putString("pyUserIdentifier", userID);
			mLogPage.putString("pyCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
			mLogPage.putString("pxObjClass", objClass);
		}
		else
		{
			mLogPage = page;
		}

		// The start time set here is the base for the time-left estimate.
		initLog(System.currentTimeMillis());

	}

	//set the start time and give missing properties their initial values
	private void initLog(long startTime)
	{
		// initLogProp only fills properties that are absent, so values already on a supplied page
		// are kept.
		mStartTime = startTime;

		// initialize other properties
		initLogProp("pyErrorsCount", "0");
		initLogProp("pyFatalMessage", "");
		initLogProp("pyFileName", "");
		initLogProp("pyFinishDateTime", "");
		initLogProp("pyLastRecordWritten", "");
		initLogProp("pyMessageCount", "0");
		initLogProp("pyOperation", "");
		initLogProp("pyOperationStatus", "Initializing...");
		initLogProp("pyCurrentStep", "");
		initLogProp("pyPercentageComplete", "0");

		initLogProp("pyRecordsMovedCount", "0");

		initLogProp("pyRecordsSkippedCount", "0");

		initLogProp("pyTimeLeft", "? seconds");
		initLogProp("pyTotalRecords", "0");
		initLogProp("pyStepName", "");
	}

	private void initLogProp(String propName, String defaultValue)
	{
		ClipboardProperty prop = mLogPage.getIfPresent(propName);
		if(prop == null)
		{
			mLogPage.putString(propName, defaultValue);
		}
	}


	/**
	 * suppressMessaging - suppresses the storing of the log data
	 * and the writing to the output stream
	 */
	public void suppressMessaging()
	{
		mSuppressMessaging = true;
	}

	public void finishLog(Database db)
	{
		mLogPage.putString("pyTimeLeft", "0 seconds");
		mLogPage.putString("pyPercentageComplete", "100%");
		mLogPage.putString("pyFinishDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
		save(db);
	}

	/**
	 * setOutputStream - sets the output stream that will receive the log messages.
	 */
	public void setOutputStream(OutputStream os)
	{
		mOS = os;
	}

	/**
	 * setFileName - sets the filename for the output file
	 */
	public void setFileName(String fileName)
	{
		mLogPage.putString("pyFileName", fileName);
	}

	/**
	 * setTotalRecords - set the total number of records to be moved
	 */
	public void setTotalRecords(int totalRecords)
	{
		mLogPage.putString("pyTotalRecords", Integer.toString(totalRecords));
	}

	/**
	 * getRecordsMovedCount - returns the current count of records moved
	 */
	public int getRecordsMovedCount()
	{
		return(getCount("pyRecordsMovedCount"));
	}

	/**
	 * getErrorCount - returns the current count of errors reported
	 */
	public int getErrorCount()
	{
		return(getCount("pyErrorsCount"));
	}

	/**
	 * getTotalRecordsCount - returns the total number of records to be moved
	 */
	public int getTotalRecordsCount()
	{
		return(getCount("pyTotalRecords"));
	}

	/**
	 * getMessageCount - returns the current count of messages reported
	 */
	public int getMessageCount()
	{
		return(getCount("pyMessageCount"));
	}


	/**
	 * returns the new time to go (text) value
	 */
	public String getTimeLeft()
	{
		return(getProperty("pyTimeLeft"));
	}

	/**
	 * returns the percentage complete property
	 */
	public String getPercentageComplete()
	{
		return(getProperty("pyPercentageComplete"));
	}


	private String getProperty(String propName)
	{
		String val = "";
		ClipboardProperty prop = mLogPage.getIfPresent(propName);
		if(prop != null)
		{
			val = prop.getStringValue();
		}

		return(val);
	}

	private int getCount(String propName)
	{
		int ct = 0;
		ClipboardProperty ctProp = mLogPage.getIfPresent(propName);
		if(ctProp != null)
		{
			// Counts are parsed from the stored string; a property holding non-numeric text throws
			// NumberFormatException.
			ct = (new Integer(ctProp.getStringValue())).intValue();
		}
		return(ct);
	}

	/**
	 * getOutputStream - returns the current stream, supporting flushing
	 * and closing of the stream from the outside.
	 */
	public OutputStream getOutputStream()
	{
		return(mOS);
	}

	/**
	 * incrementRecordsMovedCount - increments the counter
	 * and sets the new last record written value
	 * ...if the total record count is greater than 0, also update the percentage complete
	 * and, every 100 records, the Time to Go value.
	 */
	public void incrementRecordsMovedCount(Database db, String lastRecordWritten)
	{
		int nMinutesLeft = 0;
		int nSecondsLeft = 0;

		// auto increment the record moved count
		int movedCt = getRecordsMovedCount() + 1;

		mLogPage.putString("pyRecordsMovedCount", Integer.toString(movedCt));

		//set the last record processed
		mLogPage.putString("pyLastRecordWritten", lastRecordWritten);

		// calculate percentage complete and update, if the total count is greater than 0
		int totalCount = getTotalRecordsCount();

		if(totalCount > 0)
		{
			// String for formatting
			NumberFormat formatted = new DecimalFormat("00.00");

			// Percentage completed
			double nPecComplete = (((double) movedCt) / totalCount);

			mLogPage.putString("pyPercentageComplete", formatted.format(nPecComplete * 100) + "%");

			// refresh the time-left estimate once every 100 records
			if(((movedCt + 1) % 100) == 0)
			{
				// get current time; number of seconds that have elapsed since the start time
				long currentTime = System.currentTimeMillis();
				long elapsedSeconds = (currentTime - mStartTime) / 1000;

				// total estimated seconds for this selection to complete
				double totalEstimatedSeconds = elapsedSeconds / nPecComplete;
				double secondsRemaining = totalEstimatedSeconds - elapsedSeconds;
				double lTotalInSeconds = secondsRemaining;
				nMinutesLeft = (int) lTotalInSeconds / 60;
				nSecondsLeft = (int) lTotalInSeconds % 60;

				String strSeconds = Integer.toString(nSecondsLeft);

				// Keep at most 2 characters
				if(strSeconds.length() > 2)
				{
					// Seconds here come from a value modulo 60, so this cut to two characters does
					// not change them.
					strSeconds = strSeconds.substring(0, 2);
				}

				// Place 0 in front of seconds if only one digit
				if(strSeconds.length() == 1)
				{
					strSeconds = "0" + strSeconds;
				}

				// Construct string one for minutes and seconds and other for seconds only
				String strTimeLefts = new String();
				if(nMinutesLeft == 0)
				{
					strTimeLefts = strSeconds + " seconds";
				}
				else
				{
					strTimeLefts = nMinutesLeft + ":" + strSeconds + " minutes";
				}

				mLogPage.putString("pyTimeLeft", strTimeLefts);
				// The page is written to the database only on these estimate refreshes, not on
				// every record.
				save(db);
			}
		}
	}

	/**
	 * setOperationalStatus - set the status property and write a message to the log stream
	 */
	public void setOperationalStatus(String msg)
	{
		mLogPage.putString("pyOperationStatus", msg);
		write("Operation Status: " + msg);
	}

	/**
	 * logMessage - add a message to the log page and write it to
	 * the log stream
	 */
	public void logMessage(String msg)
	{
		ClipboardPage messagePage = ClipboardPageFactory.acquire();
		messagePage.putString("pxObjClass", "Embed-Message-Parameter");
		messagePage.putString("pyDefault", msg);

		// Each message is appended as an embedded page to pyMessages, and the count is kept in
		// step with that list.
		mLogPage.getProperty("pyMessages").add(messagePage);
		mLogPage.putString("pyMessageCount", Integer.toString(getMessageCount() + 1));
		write("     " + msg);
	}

	/**
	 * logError - add an error to the log page and write it to the output stream
	 */
	public void logError(Database db, String action, String key, String msg)
	{
		//increment the counter and stamp the count on the page
		mLogPage.putString("pyErrorsCount", Integer.toString(getErrorCount() + 1));

		// create a log-belvaRexMove-error page and populate it
		ClipboardPage errorPage = ClipboardPageFactory.acquire();
		errorPage.putString("pxObjClass", "Log-BelvaRexMove-Error");
		// The error number is the incremented count just stamped above, so the first error gets
		// number 1.
		errorPage.putString("pyErrorNumber", mLogPage.getProperty("pyErrorsCount").getStringValue());
		// These reads expect the user and creation time to be present on the log page; a supplied
		// page without them is not given defaults by initLog.
		errorPage.putString("pyUserIdentifier", mLogPage.getProperty("pyUserIdentifier").getStringValue());
		errorPage.putString("pyCreateDateTime", mLogPage.getProperty("pyCreateDateTime").getStringValue());
		errorPage.putString("pyAction", action);
		errorPage.putString("pyRecord", key);
		errorPage.putString("pyMessage", msg);

		try
		{
			if(db != null)
			{
				db.save(errorPage, false, false);
			}
		}
		catch(DatabaseException dbEx)
		{
			// A failed error save is logged and the move continues; the message is still written
			// below.
			oLog.fatal(dbEx);
		}

		// now write it to the output stream
		logMessage("Error: " + msg + " (" + key + ")");
		// Make sure we get the errors save to the page.
		save(db);
	}

	/**
	 * logFatalError - report a fatal error and finish the log
	 */
	public void logFatalError(Database db, String msg)
	{
		// add message to log page
		mLogPage.putString("pyFatalMessage", msg);
		mLogPage.putString("pyErrorsCount", Integer.toString(getErrorCount() + 1));
		// stamp the current records moved count on the page
		mLogPage.putString("pyRecordsMovedCount", Integer.toString(getRecordsMovedCount()));


		// write the fatal error message to the log
		logMessage("FATAL ERROR: " + msg);
		// A fatal error also finishes the log, forcing 100% and zero time left and saving the
		// page.
		finishLog(db);
	}


	/**
	 * save - writes the log page to the database
	 */
	public void save(Database db)
	{
		// When messaging is suppressed, nothing is saved, though the page still gets updated in
		// memory.
		if(mSuppressMessaging == false)
		{
			if(db != null)
			{
				try
				{
					db.save(mLogPage, false, false);
				}
				catch(DatabaseException dbEx)
				{
					oLog.fatal(dbEx);
				}
			}
		}
	}

	/**
	 * Write a message to the output stream and the server log
	 */
	private void write(String msg)
	{
		if(mSuppressMessaging == false)
		{
			// The server log always gets the message, even when no output stream is set.
			oLog.infoForced(msg);

			if(mOS != null)
			{
				try
				{
					msg = msg + "\n";
					mOS.write(msg.getBytes());
					mOS.flush();
				}
				catch(IOException e)
				{
					oLog.error("Failed to write Log-BelvaRexMove Message to stream: " + e.getMessage());
					// After one failed write the stream is dropped, so later messages go only to
					// the server log.
					mOS = null;
				}
			}
		}
	}

	// Resolves a class by name for the static logger.
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
