/*
 * Tracks the progress of an import or export run on one clipboard log page: counters, status text,
 * messages, errors and timing, all stored as string properties. Updates can also go to an optional
 * output stream, and the page can be saved through an optional DatabaseImpl. Either destination is
 * switched off after its first failure. Counters are parsed from and written back as strings, and
 * pyTotalRecords set by setTotalCount drives the percentage computed in increaseWriteCount. The
 * constructor, logError, logFatalError and finalxxxize save the page; plain messages and status
 * changes do not.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * The ImpExpLog presents a simplified interface for dealing with logging for
 * the Import/Export tools.  It facilitates both in memory and in database
 * logging.
 */
public class ImpExpLog
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: ImpExpLog.java,v 1.20 2006/04/26 21:10:28 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ImpExpLog.class);

  /**
   * This is either the caller's page or a newly acquired one, and every accessor below reads and
   * writes it.
   */
  private final ClipboardPage mLogPage;

  private boolean mSaveLogToDB = false;
  private DatabaseImpl mDBImpl = null;

  // Direct logging destination
  private boolean mWriteToStream = false;
  private OutputStream mMessageStream = null;

  private String lineSep = System.getProperty("line.separator");

  /**
   * A null stream or null DatabaseImpl leaves that destination disabled. Identity fields are
   * written only when the page has no pzInsKey, so an already keyed page keeps its key. All
   * progress fields are reset to their starting values on every construction.
   */
  public ImpExpLog(ClipboardPage aLogPage, String aOperation, OutputStream aMsgStream, DatabaseImpl aDBImpl)
  {
    if (aLogPage == null)
      mLogPage = ClipboardPageFactory.acquire();
    else
      mLogPage = aLogPage;

    // setup stream params
    if (aMsgStream != null)
    {
      mWriteToStream = true;
      mMessageStream = aMsgStream;
    }

    // enable save log in DB
    if (aDBImpl != null)
    {
      mSaveLogToDB = true;
      mDBImpl = aDBImpl;
    }

    String currentTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();

    if (mLogPage.getIfPresent("pzInsKey") == null)
    {
      String userID = "Undefined";

      String objClass = "Log-BelvaRexMove";
      mLogPage.putString("pyUserIdentifier", userID);
      mLogPage.putString("pyCreateDateTime", currentTime);
      mLogPage.putString("pxObjClass", objClass);
      mLogPage.putString("pxInsName", StringUtils.toUpperCase(null, userID + "!" + currentTime));
      // pzInsKey is the class name, a space, then the same user-and-timestamp text used for
      // pxInsName, all upper-cased.
      mLogPage.putString("pzInsKey", StringUtils.toUpperCase(null, objClass + " " + userID + "!" + currentTime));
    }

    mLogPage.putString("pyErrorsCount", "0");
    mLogPage.putString("pyFatalMessage", "");
    mLogPage.putString("pyFinishDateTime", "");
    mLogPage.putString("pyLastRecordWritten", "");
    mLogPage.putString("pyMessageCount", "0");
    mLogPage.putString("pyOperation", aOperation);
    mLogPage.putString("pyOperationStatus", "Initializing...");
    mLogPage.putString("pyCurrentStep", "Starting deployment process.");
    mLogPage.putString("pyPercentageComplete", "0");
    mLogPage.putString("pyRecordsMovedCount", "0");
    mLogPage.putString("pyTimeLeft", "???");
    mLogPage.putString("pyTotalRecords", "0");
    mLogPage.putString("pyStepName", "");

    // The initial state is saved once so it reaches the database when saving is enabled.
    save();
  }

  /**
   * Enables future saving of the log to the given database.
   *
   * @param aDBImpl DatabaseImpl to which statements can be sent
   * @return true if saving was enabled, false if aDBImpl is null
   */
  boolean enableSaveLogToDB(DatabaseImpl aDBImpl)
  {
    // On null, an earlier enabled setting is also switched off rather than left as it was.
    if (aDBImpl == null)
    {
      oLog.error("Failed to enable save log - log saving disabled");
      mSaveLogToDB = false;
      return false;
    }
    mSaveLogToDB = true;
    mDBImpl = aDBImpl;
    return true;
  }

  /**
   * Appends a message page to pyMessages and bumps pyMessageCount, but does not save the page. The
   * streamed text is indented by a tab.
   */
  public void logMessage(String aMsg)
  {
    ClipboardPage messagePage = null;
    try
    {
      messagePage = ClipboardPageFactory.acquire();
      messagePage.putString("pxObjClass", "Embed-Message-Parameter");
      messagePage.putString("pyDefault", aMsg);

      mLogPage.getProperty("pyMessages").add(messagePage);
      incrementCounter("pyMessageCount");
      streamMessage("\t" + aMsg + lineSep);
      oLog.info(aMsg);
    }
    finally
    {
      messagePage = null;
    }
  }

  /**
   * aKey must not be null, since equals is called on it. An empty key leaves the Key suffix out of
   * the streamed line. Each error saves the page at once.
   */
  public void logError(String aMessage, String aKey)
  {
    ClipboardPage errorPage = null;
    try
    {
      errorPage = ClipboardPageFactory.acquire();
      errorPage.putString("pxObjClass", "Embed-ActionErrors");
      errorPage.putString("pyAction", "Export");
      errorPage.putString("pyMessage", aMessage);
      errorPage.putString("pyRecord", aKey);

      mLogPage.getProperty("pyErrors").add(errorPage);
      incrementCounter("pyErrorsCount");

      if (aKey.equals(""))
        streamMessage("\tError: " + aMessage + lineSep);
      else
        streamMessage("\tError: " + aMessage + " (Key: " + aKey + ")" + lineSep);
      oLog.error(aMessage);
      save();
    }
    finally
    {
      errorPage = null;
    }
  }

  public void logFatalError(String aMessage)
  {
    // Only one fatal message is kept, so a later call replaces the earlier text.
    mLogPage.putString("pyFatalMessage", aMessage);
    streamMessage("\tFatal Error: " + aMessage + lineSep);
    oLog.fatal(aMessage);
    save();
  }

  public void setOpStatus(String status)
  {
    mLogPage.putString("pyOperationStatus", status);
    streamMessage("\t" +status + lineSep);
    oLog.info("Status now: " + status);
  }

  public void setOperation(String oper)
  {
    mLogPage.putString("pyOperation", oper);
    mLogPage.putString("pzFIXME", oper);
    streamMessage("\t" + oper + lineSep);
    oLog.info("Operation now: " + oper);
  }

  /**
   * Stamps pyFinishDateTime, which getTimeElapsed then uses in place of the current time. It then
   * sets the status to Done and saves.
   */
  public void finalxxxize()
  {
    mLogPage.putString("pyFinishDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
    setOpStatus("Done");
    save();
  }

  /**
   * Increase the write count by one, recording the key passed by the caller.
   * Utilizes increaseWriteCount().
   */
  public void incrementWriteCount(String aLastKeyWritten)
  {
    increaseWriteCount(aLastKeyWritten, 1);
  }

  /**
   * The percentage uses integer division of the updated counts: 37 moved of 150 total gives 3700 /
   * 150 = 24, stored as "24%". With a total of 0 it stays "0%". Both counts are read back with
   * parseInt, which throws on a non-numeric total.
   */
  public void increaseWriteCount(String aLastKeyWritten, int amount)
  {
    mLogPage.putString("pyLastRecordWritten", aLastKeyWritten);
    increaseCounter("pyRecordsMovedCount", amount);

    int percentageComplete = 0;

    int recordsMoved = Integer.parseInt(mLogPage.getString("pyRecordsMovedCount"));
    int totalRecords = Integer.parseInt(mLogPage.getString("pyTotalRecords"));

    if (totalRecords > 0)
    {
      percentageComplete = (100 * recordsMoved) / totalRecords;
    }

    mLogPage.putString("pyPercentageComplete", String.valueOf(percentageComplete) + "%");
  }

  /**
   * Sets the total record count.
   *
   * @param aCount Integer count
   * @param reset boolean if true, reset the pyRecordsMovedCount to zero
   */
  public void setTotalCount(int aCount, boolean reset)
  {
    // Does not recompute pyPercentageComplete; the new total takes effect at the next write-count
    // change.
    mLogPage.putString("pyTotalRecords", String.valueOf(aCount));

    if (reset)
      mLogPage.putString("pyRecordsMovedCount", "0");
  }

  /**
   * This getter and the other count getters below return 1, not 0, when the stored value cannot be
   * parsed as an integer.
   */
  public int getTotalCount()
  {
    try
    {
      return Integer.parseInt(mLogPage.getString("pyTotalRecords"));
    }
    catch (NumberFormatException ex)
    {
      return 1;
    }
  }

  public int getErrorCount()
  {
    try
    {
      return Integer.parseInt(mLogPage.getString("pyErrorsCount"));
    }
    catch (NumberFormatException ex)
    {
      return 1;
    }
  }

  public int getMessageCount()
  {
    try
    {
      return Integer.parseInt(mLogPage.getString("pyMessageCount"));
    }
    catch (NumberFormatException ex)
    {
      return 1;
    }
  }

  public void setStepName(String step)
  {
    mLogPage.putString("pyStepName", step);
  }

  public int getWriteCount()
  {
    try
    {
      return Integer.parseInt(mLogPage.getString("pyRecordsMovedCount"));
    }
    catch (NumberFormatException ex)
    {
      return 1;
    }
  }

  /**
   * Returns a boolean indicating the possesion of the string property "pyCancelled".
   */
  public boolean isCancelled()
  {
    // Only presence matters, so a pyCancelled holding any value, even "false", counts as
    // cancelled.
    return mLogPage.containsKey("pyCancelled");
  }

   /**
    * Adds or removes the string property "pyCancelled" on the log page.
    * If "c" param is true, sets the "pyCancelled" value to "true".
    * If it is false, then the property is removed if present.
    */
  public void setCancelled(boolean c)
  {
    if (c)
      mLogPage.putString("pyCancelled", "true");
    else
      mLogPage.remove("pyCancelled");
  }

  public ClipboardPage getLogPage()
  {
    return mLogPage;
  }

  public String getFatalError()
  {
    return mLogPage.getString("pyFatalMessage");
  }

  /**
   * Returns milliseconds from pyCreateDateTime to pyFinishDateTime once finalxxxize has run.
   * Otherwise it measures to the current time, so a run in progress reports a growing value.
   */
  public long getTimeElapsed()
  {
    long timeElapsed = 0;
    ClipboardProperty aProp = mLogPage.getIfPresent("pyFinishDateTime");

    if (aProp != null && !aProp.getStringValue().equals(""))
    {
      timeElapsed =
          PRDateTimeUtils.getInstance().parseDateTimeStamp(mLogPage.getString("pyFinishDateTime")).getTime()
          - PRDateTimeUtils.getInstance().parseDateTimeStamp(mLogPage.getString("pyCreateDateTime")).getTime();
    }
    else
    {
      timeElapsed = (new Date()).getTime() - PRDateTimeUtils.getInstance().parseDateTimeStamp(mLogPage.getString("pyCreateDateTime")).getTime();
    }

    return timeElapsed;
  }

  public LogHelper getOLog()
  {
    return oLog;
  }

  public void debug(String mess)
  {
    oLog.debug(mess);
  }

  /**
   * Drops the error list and fatal message and resets the error count to "0". Nothing is streamed
   * or saved.
   */
  public void clearErrors()
  {
    mLogPage.remove("pyFatalMessage");
    mLogPage.remove("pyErrors");
    mLogPage.putString("pyErrorsCount", "0");
  }

  /**
   * Saves the log page to the database if saving is enabled.
   * On failure, saving is disabled.
   */
  void save()
  {
    if (mSaveLogToDB)
    {
      try
      {
        mDBImpl.save(mLogPage, false, false);
      }
      catch (DatabaseException dbe)
      {
        oLog.error("Failed to save log to database - log saving disabled: " + dbe.getMessage());
        // Saving stays off until enableSaveLogToDB is called with a non-null DatabaseImpl.
        mSaveLogToDB = false;
      }
    }
  }

  /** Writes current log to output stream. */
  void dump()
  {
    streamMessage(mLogPage.getXML());
  }

  private void streamMessage(String aMessage)
  {
    if (mWriteToStream)
    {
      try
      {
        // Text is encoded with the platform default charset. After the first IOException the
        // stream is abandoned and later messages are silently dropped.
        mMessageStream.write(aMessage.getBytes());
        mMessageStream.flush();
      }
      catch (IOException e)
      {
        oLog.error("Failed to write to stream.  Halting further attempts.");
        oLog.error("Exception Message: " + e.getMessage());
        mWriteToStream = false;
      }
    }
  }

  private void incrementCounter(String prop)
  {
    increaseCounter(prop, 1);
  }

  /**
   * A non-numeric stored value counts as 0, so "abc" increased by 1 becomes "1" instead of
   * throwing.
   */
  private void increaseCounter(String prop, int num)
  {
    String countVal = mLogPage.getString(prop);

    int count;
    try
    {
      count = Integer.parseInt(countVal);
    }
    catch (NumberFormatException e)
    {
      count = 0;
    }

    count += num;

    mLogPage.putString(prop, String.valueOf(count));
  }
}
