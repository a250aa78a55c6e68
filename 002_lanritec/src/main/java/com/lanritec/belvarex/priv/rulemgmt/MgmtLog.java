/*
 * Declares a logging and progress contract for a long record operation. Callers set or add to a
 * total, report moved, skipped and failed records, log messages and errors, then read back counts,
 * percentage complete, time left and a log page. Most counter and error methods, and also save and
 * finishLog, take a Database argument alongside their data. setAppBundleLog links one log to
 * another MgmtLog instance.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;

import java.io.OutputStream;

public interface MgmtLog
{

    /**
     * Computed by ModuleVersion.register when the interface is initialized, so it is not inlined
     * the way the String constants below are.
     */
    String VERSION = ModuleVersion.register("$Id: MgmtLog.java 0 2019-10-10 14:59:48Z - $");

    public void finishLog(Database database);

    public void setOutputStream(OutputStream stream);

    public void setFileName(String sName);

    public void setTotalRecords(int nTotal);

    public void addToTotalRecordsCount(int nTotal);

    public void suppressMessaging();

    public int getRecordsMovedCount();

    public int getErrorCount();

    public int getTotalRecordsCount();

    public int getMessageCount();

    public int getSkippedCount();

    public String getTimeLeft();

    public String getPercentageComplete();

    public OutputStream getOutputStream();

    public void incrementRecordsMovedCount(Database database, int increment);

    public void incrementRecordsMovedCount(Database database, String key);

    public void setOperationalStatus(String sStatus);

    public void logMessage(String sMessage);

    /**
     * The two logError overloads differ only in the trailing Exception argument.
     */
    public void logError(Database database, String sID, String sUser,
            String sType);

    public void logError(Database database, String sID, String sUser,
            String sType, Exception e);

    public void logFatalError(Database database, String sID);

    public void logSkip(String sID);

    public void save(Database database);

    public void setOperation(String sOperation);

    public void setLabel(String sLabel);

    public void incrementTotalImportedInstanceCount(Database database);

    public void incrementTotalImportedInstanceCount(final Database database, final int incrementCount);

    public int getTotalImportedInstanceCount();

    public void setAppBundleLog(MgmtLog parentLog);

    public void updateProgress(Database database);

    public ClipboardPage getLogPage();

    /**
     * POSTIMPORT, FAILED and DONE are compile-time constants, so the compiler copies them into
     * classes that use them.
     */
    String POSTIMPORT = "Postimport";

    String FAILED = "failed";

    String DONE = "Done";

    /**
     * A third incrementRecordsMovedCount overload, which takes both a count and a key.
     */
    public void incrementRecordsMovedCount(Database database, int increment, String key);

}
