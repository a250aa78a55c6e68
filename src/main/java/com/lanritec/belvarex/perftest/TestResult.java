/*
 * Records the timing and byte counts of one test run and turns them into reports. computeScore
 * must run after the times and iteration count are filled in and before any writer, because each
 * writer prints mScore and mPerformanceRatio as they stand. showResults prints a console summary,
 * writeCsvFile writes one comma-separated row, and writePerfTable inserts the same columns as one
 * database row led by a run id. All three derive the per-iteration figures the same way.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;

public class TestResult
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TestResult.java,v 1.4 2006/04/26 21:11:03 builder Exp $");
    
  /**
   * Times are in milliseconds; the minute and second conversions below rely on this.
   */
  long       mStartTime;
  long       mEndTime;
  int        mIterations;
  long       mBytesToServer;
  long       mBytesFromServer;
  int        mBytesPostedPerIteration;
  String     mLastData;
  String     mUrlUsed;
  float      mScore;
  float      mPerformanceRatio;

  /**
   * Constructor 
   */
  public TestResult() {
    // clear leaves mUrlUsed alone, so a result can be reset between runs without losing the URL
    // that TestElement.isValid set.
    clear();
    mUrlUsed = "";
  }

  /**
   * Reinitialization method
   */
  public void clear() {
    mStartTime    = 0L;
    mEndTime      = 0L;
    mIterations   = 0;
    mBytesToServer = 0L;
    mBytesFromServer = 0L;
    mBytesPostedPerIteration = 0;
    mLastData     = null;
    mScore        = 0.0f;
    mPerformanceRatio = 0.0f;
  }

  /**
   * Compute the score, relative to designated baseline
   * Once this is done, a test result contains all the useful information for
   * reporting
   */
  public void computeScore(float aNormalization) {
    // With 120000 ms and 50000 iterations, this gives 2 minutes and a score of 4.0, where lower is
    // faster; with zero iterations the float division yields Infinity, or NaN if no time elapsed
    // either.
    float totalTime = mEndTime - mStartTime;
    float totalTimeMinutes = totalTime / (60.0f * 1000.0f);

    // "score" is the time in minutes needed for 100000 messages
    mScore = 100000.0f * totalTimeMinutes / (float) mIterations;

    // A zero normalization gives a ratio of 1; otherwise a normalization of 4.0 and a score of 6.0
    // give 1.5, meaning 1.5 times as long per message.
    if (aNormalization == 0.0f)
      mPerformanceRatio = 1.0f;
    else
      mPerformanceRatio = mScore / aNormalization;
  }

  /**
   * Show the results in a readable form
   */
  public void showResults(PrintStream aStream) {
    long totalTime = mEndTime - mStartTime;
    long totalMinutes = totalTime / (60L * 1000L);
    // 125432 ms gives 2 minutes, 5 seconds and 432 ms, printed as 2:5.432; no field is
    // zero-padded, so 65007 ms prints as 1:5.7.
    long excessSeconds = (totalTime - (totalMinutes * 60L * 1000L)) / 1000L;
    long excessMillis = totalTime % 1000L;
    aStream.println("\tURL used: " + mUrlUsed);
    aStream.println("\t" +
		    mIterations +
		    " messages in " +
		    totalMinutes +
		    ":" +
		    excessSeconds +
		    "." +
		    excessMillis +
		    " minutes (" +
		    totalTime + " milliseconds)");

    aStream.println("\t        bytes sent to server: " +
		    mBytesToServer);
    aStream.println("\t  bytes received from server: " +
		    mBytesFromServer);
    aStream.println("\t                       score: " +
		    mScore);
    aStream.println("\t           performance ratio: " +
		    mPerformanceRatio);
    aStream.println("\t  bytes posted per iteration: " +
		    mBytesPostedPerIteration);
    // As in the CSV and DB writers, zero iterations reports 0 bytes per iteration.
    aStream.println("\t    bytes sent per iteration: " +
		    (mIterations > 0 ? mBytesToServer/mIterations : 0L));
    aStream.println("\tbytes received per iteration: " +
		    (mIterations > 0 ? mBytesFromServer/mIterations : 0L));
  }

  /**
   * Write the results to a CSV file
   */
  public void writeCsvFile(PrintWriter aWriter, String aDescription)
    throws IOException {
    // Whole seconds and whole minutes come from integer division, so numPerMinute stays 0 under a
    // minute; 150000 ms is 150 s and 2 minutes, and 1000 iterations give 500 per minute.
    long elapsedSeconds = (mEndTime - mStartTime) / 1000L;
    long elapsedMinutes = elapsedSeconds / 60L;

    long numPerMinute = 0L;
    if (elapsedMinutes > 0L)
      numPerMinute = mIterations / elapsedMinutes;

    long bytesToServerPerIter = 0L;
    if (mIterations > 0)
      bytesToServerPerIter = mBytesToServer / mIterations;

    long bytesFromServerPerIter = 0L;
    if (mIterations > 0)
      bytesFromServerPerIter = mBytesFromServer / mIterations;

    // Exactly two fraction digits and no thousands grouping, so 1234.5 becomes 1234.50; the
    // decimal symbol follows the default locale.
    NumberFormat f = NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    f.setMinimumIntegerDigits(1);
    f.setGroupingUsed(false);

    // Column order: description, URL, score, ratio, seconds, iterations, per minute, bytes sent,
    // bytes received, bytes posted per iteration, sent per iteration, received per iteration.
    aWriter.print(aDescription);
    aWriter.print(',');

    aWriter.print(mUrlUsed);
    aWriter.print(',');

    aWriter.print(f.format(mScore));
    aWriter.print(',');

    aWriter.print(f.format(mPerformanceRatio));
    aWriter.print(',');

    aWriter.print(elapsedSeconds);
    aWriter.print(',');

    aWriter.print(mIterations);
    aWriter.print(',');

    aWriter.print(numPerMinute);
    aWriter.print(',');

    aWriter.print(mBytesToServer);
    aWriter.print(',');

    aWriter.print(mBytesFromServer);
    aWriter.print(',');

    aWriter.print(mBytesPostedPerIteration);
    aWriter.print(',');

    aWriter.print(bytesToServerPerIter);
    aWriter.print(',');

    aWriter.print(bytesFromServerPerIter);
    aWriter.println();
  }

  /**
   * Write the results to a DB table
   *
   */
  public void writePerfTable(Connection dbConn,
			     String dbTable, String dbID,
			     String aDescription)
    throws IOException {
    // The derived figures are computed exactly as in writeCsvFile, so the table row and the CSV
    // row agree.
    long elapsedSeconds = (mEndTime - mStartTime) / 1000L;
    long elapsedMinutes = elapsedSeconds / 60L;

    long numPerMinute = 0L;
    if (elapsedMinutes > 0L)
      numPerMinute = mIterations / elapsedMinutes;

    long bytesToServerPerIter = 0L;
    if (mIterations > 0)
      bytesToServerPerIter = mBytesToServer / mIterations;

    long bytesFromServerPerIter = 0L;
    if (mIterations > 0)
      bytesFromServerPerIter = mBytesFromServer / mIterations;

    NumberFormat f = NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    f.setMinimumIntegerDigits(1);
    f.setGroupingUsed(false);

    try {
	  // Thirteen positional placeholders are filled in the CSV column order with the run id in
	  // front, so the table's columns must follow that order.
	  String sql = "INSERT INTO " + dbTable + " values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	  PreparedStatement dbStatement = dbConn.prepareStatement(sql);
  
	  System.out.println("Inserting into " + dbTable + " (Test: " + aDescription + ")");
  
	  // all values are passed as strings
	  dbStatement.setString(1, dbID);
	  dbStatement.setString(2, aDescription);
	  dbStatement.setString(3, mUrlUsed);
	  dbStatement.setString(4, f.format(mScore));
	  dbStatement.setString(5, f.format(mPerformanceRatio));
	  dbStatement.setString(6, String.valueOf(elapsedSeconds));
	  dbStatement.setString(7, String.valueOf(mIterations));
	  dbStatement.setString(8, String.valueOf(numPerMinute));
	  dbStatement.setString(9, String.valueOf(mBytesToServer));
	  dbStatement.setString(10, String.valueOf(mBytesFromServer));
	  dbStatement.setString(11, String.valueOf(mBytesPostedPerIteration));
	  dbStatement.setString(12, String.valueOf(bytesToServerPerIter));
	  dbStatement.setString(13, String.valueOf(bytesFromServerPerIter));
	  
	  // SQL and other exceptions are printed below and not rethrown, so the caller carries on as
	  // if the row had been written.
	  dbStatement.execute();
	  dbStatement.close();
	}
	catch (SQLException sqlException) {
	  System.out.println("SQLException Raised");
	  sqlException.printStackTrace();
	}
	catch (Exception ex) {
	  System.out.println("Unknown Exception");
	  ex.printStackTrace();
	}
  }

}
