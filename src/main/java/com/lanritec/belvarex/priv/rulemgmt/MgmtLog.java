package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;

import java.io.OutputStream;

public interface MgmtLog 
{
	static final String VERSION = ModuleVersion.register ("$Id: MgmtLog.java 203349 2016-07-13 15:21:39Z JohnDoe $");
	/**
	 * These are the status texts the log uses. FAILED is lower case.
	 */
	static final String DONE = "Done";
	static final String FAILED = "failed";
	static final String POSTIMPORT = "Postimport";

	/**
	 * Record the finished status
	 * @param db database
	 */
	public void finishLog(Database db);

	/**
	 * Sets the output stream for this log.
	 * @param out the print stream to associate with this log.
	 * @exception none.
	 */

	public void setOutputStream(OutputStream out);

	/**
	 * Sets the file name for this log
	 * @param fileName filename to use
	 */
	public void setFileName(String fileName);

	/**
	 * Sets the total number of records for this log
	 * @param val number of records for this log
	 * @exception none.
	 */

	public void setTotalRecords(int val);


	/**
	 * Adds to the total number of records for this log
	 * @param val number of records to add
	 */
	public void addToTotalRecordsCount(int val);


	/**
	 * Tells this log to suppress messages and just count them (and handle errors)
	 * @exception none.
	 */
	public void suppressMessaging();


	/**
	 * Returns the number of records moved.
	 * @return number of records moved.
	 * @exception none.
	 */

	public int getRecordsMovedCount();

	/**
	 * Returns the number of errors in this log.
	 * @return number of errors in this log.
	 * @exception none.
	 */
	public int getErrorCount();




	/**
	 * Returns the total number of records.
	 * @return total number of records.
	 * @exception none.
	 */

	public int getTotalRecordsCount();

	/**
	 * Returns the number of messages in this log.
	 * @return number of messages.
	 * @exception none.
	 */
	public int getMessageCount();


	/**
	 * Returns the number of skipped items. (e.g. 5 items skipped)
	 * @return number of skipped items.
	 * @exception none.
	 */
	public int getSkippedCount();


	/**
	 * Returns the time left for common exports.
	 * @return estimated time.
	 * @exception none.
	 */

	public String getTimeLeft();
	/**
	 * Returns the percentage complete.
	 * @return percentage complete.
	 * @exception none.
	 */



	public String getPercentageComplete();


	/**
	 * Returns the stream the output prints to.
	 * @return outputStream.
	 * @exception none.
	 */

	public OutputStream getOutputStream();

	/**
	 * Method to Increment the details of the export process.
	 * At the same time encode the time left.
	 * @param db A Database (requires connection to update progress)
	 * @param val - number of records moved.
 	 */

	public void incrementRecordsMovedCount(Database db, int val);

	
	/**
	 * This overload takes the count as text.
	 */
	public void incrementRecordsMovedCount(Database db, String val);

	/**
	 * The label set here appears in the log.
	 */
	public void setOperationalStatus(String val);
	/**
	 * This records a message. suppressMessaging changes whether messages are emitted or only
	 * counted.
	 */
	public void logMessage(String message);
	/**
	 * The two logError overloads take their string arguments in different orders, so check the
	 * order at each call.
	 */
	public void logError(Database db, String additionalText, String currentType, String processingTime);
	public void logError(Database db, String currentType, String processingTime, String additionalText, Exception e);
	public void logFatalError(Database db, String currentType);
	/**
	 * This records a skipped item, which counts toward getSkippedCount.
	 */
	public void logSkip(String message);
	
	/**
	 * This persists the log through db.
	 */
	public void save(Database db);
	

	public void setOperation(String val);

	
	public void setLabel(String val);


	

	/**
	 * This adds one to the imported instance count. The overload below adds count.
	 */
	public void incrementTotalImportedInstanceCount(Database pegaDB);

	public void incrementTotalImportedInstanceCount(Database db, int count);

	public int getTotalImportedInstanceCount();

	/**
	 * This links this log to the log of an enclosing application bundle.
	 */
	public void setAppBundleLog(MgmtLog glog);


	/**
	 * This writes the current progress through the given database.
	 */
	public void updateProgress(Database pegaDB);


	public ClipboardPage getLogPage();

	
	/**
	 * This overload also names the operation the moved records belong to.
	 */
	public void incrementRecordsMovedCount(Database db, int val, String op);
}
