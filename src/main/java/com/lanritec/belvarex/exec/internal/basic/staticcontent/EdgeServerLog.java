/*
 * Tracks the progress of a record-extraction run on one clipboard page, keeping counters,
 * percentage complete, time left, status, messages and errors as string properties that save
 * writes to the database. The constructor either builds a fresh page or adopts a given one, then
 * fills in any progress properties that are missing. Callers set the total, call
 * incrementRecordsMovedCount as records move, and log messages or errors. A run ends with
 * finishLog or logFatalError, which stamps the finish time and saves. After suppressMessaging,
 * both database saves and text output are skipped for the rest of the object's life.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EdgeServerLog
{

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register ("$Id: EdgeServerLog.java 0 2019-10-10 14:58:59Z - $");

	private static final LogHelper oLog = new LogHelper ( EdgeServerLog.class );

	/**
	 * All log state lives on this page, and each getter reads back from it, so counts round-trip
	 * through string properties rather than Java fields.
	 */
	private ClipboardPage mLogPage = null;
	/**
	 * Optional stream that receives a text copy of status lines and messages; write sets it to
	 * null after the first IOException, so later output goes only to the logger.
	 */
	private OutputStream mOS = null;
	
	/**
	 * Wall-clock start in milliseconds, set once by the constructor and used as the base for the
	 * time-left estimate.
	 */
	private long mStartTime = 0;
	
	/**
	 * Once set it is never cleared, and it disables both save and write.
	 */
	private boolean mSuppressMessaging = false;


	public EdgeServerLog ( ClipboardPage page, String aTargetFile )
	{
		if ( page == null )
		{
			// A new page gets identity properties here; the pyFileName set here survives initLog
			// because initLogProp only fills properties that are absent.
			this.mLogPage = ClipboardPageFactory.acquire ();
			
			String userID = "Undefined", objClass = "Log-EdgeServer";

			this.mLogPage.putString ( "pyUserIdentifier", userID );
			this.mLogPage.putString ( "pyCreateDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp () );
			this.mLogPage.putString ( "pxObjClass", objClass );
			this.mLogPage.putString ( "pyFileName", aTargetFile );
		}
		else
		{
			this.mLogPage = page;
		}
		
		// Runs for both branches, so an adopted page keeps its existing values, such as counts
		// already recorded, and only its missing properties get defaults.
		initLog(System.currentTimeMillis());
	}

	private void initLog(long startTime) {
		this.mStartTime = startTime;
		
		initLogProp ( "pyErrorsCount", "0" );
		initLogProp ( "pyFatalMessage", "" );
		initLogProp ( "pyFileName", "" );
		initLogProp ( "pyFinishDateTime", "" );
		initLogProp ( "pyMessageCount", "0" );
		initLogProp ( "pyOperation", "" );
		initLogProp ( "pyOperationStatus", "Initializing..." );
		initLogProp ( "pyPercentageComplete", "0" );
		initLogProp ( "pyRecordsExtractedCount", "0" );
		initLogProp ( "pyTimeLeft", "? seconds" );
		initLogProp ( "pyTotalRecords", "0" );
	}

	private void initLogProp ( String propName, String defaultValue )
	{
		// Checking presence first means an adopted page resumes its counters instead of having
		// them reset to zero.
		ClipboardProperty prop = this.mLogPage.getIfPresent ( propName );
		if ( prop == null )
		{
			this.mLogPage.putString ( propName, defaultValue );
		}
	}
	public void suppressMessaging() {
		mSuppressMessaging = true;
	}
	public void finishLog ( Database db )
	{
		// Forces 100% and zero time left whatever the actual counts are; logFatalError also ends
		// here, so a failed run is marked Done as well.
		mLogPage.putString( "pyTimeLeft", "0 seconds" );
		mLogPage.putString( "pyPercentageComplete", "100%" );
		mLogPage.putString( "pyOperationStatus" , "Done" );
		mLogPage.putString ( "pyFinishDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp () );


		save(db);
		
	}

	public void setOutputStream ( OutputStream os )
	{
		this.mOS = os;
	}

	public void setFileName ( String fileName )
	{
		mLogPage.putString ( "pyFileName", fileName );
	}

	public void setTotalRecords ( int totalRecords )
	{
		mLogPage.putString ( "pyTotalRecords", Integer.toString ( totalRecords ) );
	}

	public int getRecordsExtractedCount()
	{
		return getCount  ( "pyRecordsExtractedCount" );
	}

	public int getErrorCount()
	{
		return getCount  ( "pyErrorsCount" );
	}

	public int getTotalRecordsCount()
	{
		return getCount  ( "pyTotalRecords" );
	}

	public int getMessageCount()
	{
		return getCount  ( "pyMessageCount" );
	}

	public String getTimeLeft()
	{
		return getProperty  ( "pyTimeLeft" );
	}

	public String getPercentageComplete()
	{
		return getProperty  ( "pyPercentageComplete" );
	}

	private String getProperty (String propName )
	{
		// An absent property yields an empty string, never null.
		String val = "";

		ClipboardProperty prop = mLogPage.getIfPresent ( propName  );

		if ( prop != null )
		{
			val = prop.getStringValue ();
		}
		return val;
	}

	private int getCount (String propName )
	{
		int ct = 0;

		ClipboardProperty ctProp = mLogPage.getIfPresent( propName );

		if( ctProp != null )
		{
			// The stored string is parsed as an int, so a non-numeric value throws
			// NumberFormatException to the caller.
			ct = new Integer( ctProp.getStringValue() ).intValue();
		}
		return ct;
	}

	public OutputStream getOutputStream()
	{
		return this.mOS;
	}

	/**
	 * Adds increment to the extracted count and, when the total is positive, recomputes the
	 * percentage with two decimals, e.g. 5 of 200 gives 0.025, formatted "02.50%", and 50 of 200
	 * gives "25.00%"; with no total only the count changes.
	 */
	public void incrementRecordsMovedCount( Database db, int increment )
	{
		int nMinutesLeft = 0, nSecondsLeft = 0;
		int extractedCount = getRecordsExtractedCount();
		extractedCount = extractedCount + increment;
		mLogPage.putString ( "pyRecordsExtractedCount", Integer.toString ( extractedCount ) );

		int totalCount = getTotalRecordsCount();

		if ( totalCount > 0 )
		{
			NumberFormat formatted = new DecimalFormat ( "00.00" );
			double nPecComplete = (double) extractedCount / (double) totalCount;

			mLogPage.putString ( "pyPercentageComplete", formatted.format ( nPecComplete * 100.0 ) + "%" );
			// refresh the time estimate and persist the log every 100 records
			if ( (extractedCount +1) % 100 == 0 )
			{
				// Remaining time is elapsed divided by the fraction done, minus elapsed, e.g. 60 s
				// elapsed at 0.25 gives 240 s projected and 180 s left; elapsed seconds are
				// truncated by integer division.
				long currentTime = System.currentTimeMillis();
				long elapsedSeconds = (currentTime - mStartTime)/1000;
				double totalEstimatedSeconds = elapsedSeconds/nPecComplete; 
				double secondsRemaining = totalEstimatedSeconds - elapsedSeconds;
				double lTotalInSeconds = secondsRemaining;
				// The cast binds before the division, so the remaining seconds are truncated to a
				// whole number first; 180 gives 3 minutes and 0 seconds.
				nMinutesLeft = (int) lTotalInSeconds / 60;
				nSecondsLeft = (int) lTotalInSeconds % 60;

				String strSeconds = Integer.toString( nSecondsLeft );
				if( strSeconds.length() > 2 )
				{
					strSeconds = strSeconds.substring( 0, 2 );
				}
				// Pads single-digit seconds, so 0 becomes "00" and the example shows "3:00
				// minutes".
				if( strSeconds.length() == 1 )
				{
					strSeconds = "0" + strSeconds;
				}

				String strTimeLefts = "";
				// Under one minute the text reads like "45 seconds" with no minutes part.
				if( nMinutesLeft == 0 )
				{
					strTimeLefts = strSeconds  + " seconds";
				}
				else
				{
					strTimeLefts = nMinutesLeft + ":" + strSeconds + " minutes";
				}

				mLogPage.putString( "pyTimeLeft", strTimeLefts );

				// The page is persisted only inside this branch, not on every increment.
				save(db);
			}
		}
	}

	public void setLastRecordWritten ( String lastRecordWritten )
	{
		mLogPage.putString ( "pyLastRecordWritten", lastRecordWritten );
	}


	public void setOperationalStatus ( String msg )
	{
		mLogPage.putString ( "pyOperationStatus", msg );
		write( "Operation Status: " + msg );
	}

	public void logMessage ( String msg )
	{
		// Each message becomes an embedded page appended to the pyMessages list; the count
		// property is incremented separately right after.
		ClipboardPage messagePage = ClipboardPageFactory.acquire();

		messagePage.putString( "pxObjClass", "Embed-Message-Parameter" );
		messagePage.putString( "pyDefault", msg );

		mLogPage.getProperty( "pyMessages" ).add( messagePage );

		mLogPage.putString( "pyMessageCount", Integer.toString( getMessageCount() + 1 ) );
		write( "     " + msg );
	}

	public void logError( Database db, String action, String key, String msg )
	{
		// The count is raised before the error page is built, so pyErrorNumber equals the new
		// total, e.g. the third error is numbered "3".
		mLogPage.putString( "pyErrorsCount", Integer.toString( getErrorCount() + 1 ) );

		ClipboardPage errorPage = ClipboardPageFactory.acquire();

		errorPage.putString( "pxObjClass", "Log-EdgeServer-Error" );

		errorPage.putString( "pyErrorNumber",
						mLogPage.getProperty( "pyErrorsCount" ).getStringValue() );

		errorPage.putString( "pyUserIdentifier",
						mLogPage.getProperty( "pyUserIdentifier" ).getStringValue() );

		errorPage.putString( "pyCreateDateTime",
						mLogPage.getProperty( "pyCreateDateTime" ).getStringValue() );

		errorPage.putString( "pyAction", action );

		errorPage.putString( "pyRecord", key );

		errorPage.putString( "pyMessage", msg );

		// A failure to save the error page is only logged, so the message entry and the log-page
		// save below still happen.
		try
		{
			if( db != null )
			{
				db.save( errorPage, false, false );
			}
		}
		catch ( DatabaseException dbEx )
		{
			oLog.fatal ( dbEx );
		}

		// Errors are also recorded as messages, so pyMessageCount includes them.
		logMessage( "Error: " + msg + " (" + key + ")" );
		save(db);
	}

	public void logFatalError( Database db, String msg )
	{
		mLogPage.putString( "pyFatalMessage", msg );
		mLogPage.putString( "pyErrorsCount", Integer.toString( getErrorCount() + 1 ) );

		mLogPage.putString( "pyRecordsExtractedCount" , Integer.toString( getRecordsExtractedCount() ) );

		
		logMessage( "FATAL ERROR: " + msg );
		finishLog( db );
	}
	public void save(Database db) {
		// Does nothing when db is null or messaging is suppressed; database failures are logged,
		// not thrown.
		if (!mSuppressMessaging && db != null) {
			try {
				db.save ( mLogPage, false, false );
			} catch ( DatabaseException dbEx ) {
				oLog.fatal ( dbEx );
			}
		}
	}

	private void write(String msg)
	{
		if ( !mSuppressMessaging ) {
			// The logger receives the message even when no stream is set.
			oLog.infoForced( msg );

			if( mOS != null )
			{
				try
				{
					// A newline is added per message; getBytes uses the platform default charset.
					msg = msg + "\n";
					mOS.write( msg.getBytes() );
					mOS.flush();
				}
				catch (IOException e)
				{
					oLog.error( "Failed to write Log-EdgeServer Message to stream: " + e.getMessage() );
					mOS = null;
				}
			}
		}
	}
}
