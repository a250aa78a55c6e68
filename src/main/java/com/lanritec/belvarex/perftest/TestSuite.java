/*
 * Runs a list of test elements one after another against a base server URL, times or repeats each
 * one, and folds their scores into a suite score. runSuite drives the flow: it prints the
 * configuration, runs the baseline test first so its score becomes mNormalization, then hands each
 * other enabled test to runTest. runTest builds an HttpConnection from suite and test fields,
 * sends a priming request, and loops over doOneMessage. After every test computeScore recomputes a
 * geometric mean over the completed tests. At the end the summary can be appended to a CSV file
 * and inserted into database tables named in a properties file.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TestSuite
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: TestSuite.java,v 1.4 2006/04/26 21:11:02 devuser Exp $");

  static final String mEmptyString = "";
  /**
   * SimpleDateFormat keeps internal state, so formatDate locks on this shared static instance
   * before formatting.
   */
  private static final SimpleDateFormat mDateFormat = new SimpleDateFormat();

  // parameters to describe the suite
  String mDescription = "";
  String mServerURL = "";
  String mCsvFileSpec = null;
  String mDBPropFile = null;
  int mShowOutput = 0; // show http response for each message: -1=once, 0=never, 1=always
  boolean mShowErrors = true; // show http errors
  boolean mShowResults = true; // show results message
  boolean mTimed = true; // testing will be timed (false-> repeated n times)
  int mRepeatCount = 0; // run this many times
  int mRunTime = 0; // seconds to run
  /**
   * runSuite resets this to 1 before printing the configuration, so the reported thread count
   * reflects that value.
   */
  int mNumThreads = 1; // concurrent threads

  // list of tests to run
  List mTests = new ArrayList(30);

  // results
  float mNormalization = 0.0f; // score of the baseline test, used to scale the others
  /**
   * Product of scores during computeScore and then its geometric mean; stays 1.0 when no test has
   * contributed.
   */
  float mOverallMarks = 0f;
  float mOverallRatio = 0f;
  /**
   * Count of enabled, finished tests with score type 2; it is the root taken in computeScore.
   */
  int mNumCompleted;

  /**
   * Run ahead of the others by runSuite and skipped by reference in the main loop, so it runs once
   * even when it is also in mTests.
   */
  TestElement mBaselineTest = null;
  
  /**
   * Set after the baseline run, so the date written to CSV and the database marks the start of the
   * remaining tests; zero until runSuite reaches that point.
   */
  long mSuiteStartTime;

  /**
   * see if there's a test with the given id         
   */
  TestElement findTestById(String aId)
  {
    // Linear scan in list order: the first test whose id equals aId wins, tests with a null id are
    // skipped, and null comes back when nothing matches, including when aId is null.
    Iterator iTests = mTests.iterator();
    while (iTests.hasNext())
    {
      TestElement oneTest = (TestElement)iTests.next();
      if (oneTest.mTestId != null)
      {
        if (oneTest.mTestId.equals(aId))
        {
          return oneTest;
        }
      }
    }
    return null;
  }
  
  String formatDate(long aTimeMillis)
  {
    String s;
    Date now = new Date(aTimeMillis);
    synchronized(mDateFormat)
    {
      s = mDateFormat.format(now);
    }
    return s;
  }

  /**
   * compute overall score.  result is the geometric mean of the completed, normally scored tests
   */
  void computeScore()
  {
    // Both totals start at 1.0 because they are built by multiplication; with no contributing test
    // they stay 1.0 and mNumCompleted stays 0.
    mOverallMarks = 1.0f;
    mOverallRatio = 1.0f;
    mNumCompleted = 0;
    if (mTests.size() != 0)
    {
      Iterator iTests = mTests.iterator();
      while (iTests.hasNext())
      {
        TestElement oneTest = (TestElement)iTests.next();
        TestResult oneResult = oneTest.mResult;
        // An end time of zero means runTest has not recorded a finished run for this result, so
        // such tests are left out.
        if ((oneTest.mEnabled) && (oneResult.mEndTime != 0))
        {
          // score type 2: test contributes to the overall score
          if (oneTest.mScoreType == 2)
          {
            ++mNumCompleted;
            mOverallMarks *= oneResult.mScore;
            mOverallRatio *= oneResult.mPerformanceRatio;
          }
        }
      }
    }
    
    if (mNumCompleted > 0)
    {
      float fCompleted = mNumCompleted;
      // Takes the n-th root of the product: scores 2 and 8 give a product of 16 and a root of
      // 16^(1/2) = 4. A single zero score makes the overall value zero.
      mOverallMarks = (float)Math.pow(mOverallMarks, 1.0f/fCompleted);
      mOverallRatio = (float)Math.pow(mOverallRatio, 1.0f/fCompleted);
    }
  }

  /**
   * run the suite of tests.  This single-threaded implementation will run through them one by one.
   */
  public void runSuite(PrintStream aStream)
  {
    // this implementation always runs on a single thread
    mNumThreads = 1;

    // show what we're going to do
    showConfiguration(aStream);

    // don't do anything if there are no tests
    if (mTests.size() == 0)
    {
      // With no tests, only the configuration is printed; no results, CSV file or database rows
      // are produced.
      return;
    }
    
    // Run the baseline test first.  When it's done (and assuming it's enabled),
    // mNormalization will hold its score, which the other tests are scaled by.
    if ((mBaselineTest != null) && mBaselineTest.mEnabled)
    {
      // Must come before the other tests, because runTest passes mNormalization to each result's
      // computeScore and the baseline is what sets it.
      runTest(aStream, mBaselineTest);
    }

    mSuiteStartTime = System.currentTimeMillis();
    // now run the other tests
    Iterator iTests = mTests.iterator();
    while (iTests.hasNext())
    {
      TestElement oneTest = (TestElement)iTests.next();
      if (oneTest.mEnabled == false)
      {
        aStream.println("Bypassing test: " + oneTest.mDescription + " (test disabled)");
      }
      else if (oneTest != mBaselineTest)
      {
        // The baseline was already run above, so it is excluded here by object identity.
        runTest(aStream, oneTest);
      }
    }

    // show final results
    aStream.println("====================");
    aStream.println("Final test results:");
    aStream.println(mDescription);
    computeScore();
    showResults(aStream);
    
    // Each output is optional and only written after the final scores are computed.
    if (mCsvFileSpec != null)
      writeCsvFile(mCsvFileSpec);
    if (mDBPropFile != null)
      writePerfTable(mDBPropFile);
  }

  /**
   * Run an individual test element.
   */
  private void runTest(PrintStream aStream, TestElement aTest)
  {
    boolean testOkay = true;

    // set up connection
    HttpConnection hc = new HttpConnection();
    hc.setLogStream(aStream);
    hc.setBaseURL(mServerURL);
    hc.setShowOutput(mShowOutput);
    hc.setShowErrors(mShowErrors);
    hc.setDocument(aTest.mDocument);
    hc.setMethod(aTest.mMethod);
    hc.setHeaders(aTest.mHeaders);
    hc.setPostValues(aTest.mPostValues);
    hc.setPostData(aTest.mPostData);
    // The test's own result object is handed to the connection; it is cleared after priming and
    // then filled in below.
    hc.setTestResult(aTest.mResult);

    if (mShowResults)
    {
      aStream.println("==========");
      aStream.println(" Starting test: " + aTest.mDescription + " at " + formatDate(System.currentTimeMillis()));
    }

    //  issue initial request to "warm up" the test
    testOkay = hc.prepareForTest(true);
    // A failed priming request skips this test entirely, before its start time, end time and
    // iteration count are set.
    if (testOkay == false)
    {
      // the initial run failed, so don't proceed with this test
      aStream.println("Bypassing test: " + aTest.mDescription + " (error during priming run)");
      return;
    }

    // clear the result info we've accumulated during the priming run...
    aTest.mResult.clear();
    // Counts messages sent after priming; it becomes mIterations.
    int nIter = 0;
    // run this test as long as we're supposed to
    long nRunTime = mRunTime * 1000;
    long nStart = System.currentTimeMillis();
    long nNow = nStart;
    if (mTimed)
    {
      long nEnd = nStart + nRunTime;
      // a run time of 0 executes only the priming run
      while (nNow < nEnd)
      {
        // Time is checked only between messages, so the last message may end after nEnd; a run
        // time of 0 sends none.
        ++nIter;
        hc.doOneMessage();
        nNow = System.currentTimeMillis();
      }
    }
    else
    {
      // In repeat mode nIter ends equal to mRepeatCount; a count of zero or less sends no
      // messages.
      for (nIter = 0; nIter < mRepeatCount; nIter++)
      {
        hc.doOneMessage();
      }
      nNow = System.currentTimeMillis();
    }
    aTest.mResult.mStartTime = nStart;
    aTest.mResult.mEndTime = nNow;
    aTest.mResult.mIterations = nIter;

    // compute result score, etc
    aTest.mResult.computeScore(mNormalization);
    // score type 0: baseline test, its score becomes the normalization factor
    if (aTest.mScoreType == 0)
    {
      // The baseline scores itself with the old mNormalization (0.0 on the first run), and its
      // score then becomes the factor for later tests.
      mNormalization = aTest.mResult.mScore;
    }
    // Refreshing the suite totals here lets the per-test output below show cumulative results so
    // far.
    computeScore();

    if (mShowResults)
    {
      aStream.println("Completed test: " + aTest.mDescription + " at " + formatDate(System.currentTimeMillis()));
      aTest.mResult.showResults(aStream);
      showResults(aStream);
    }

  }

  /**
   * show the configuration we're going to use
   */
  public void showConfiguration(PrintStream out)
  {
    out.println("Testing will use base url: \"" + mServerURL + "\"");
    // Values other than -1 or positive print nothing about output logging.
    if (mShowOutput == -1)
    {
      out.println("Output from each test will be logged once");
    }
    else if (mShowOutput > 0)
    {
      out.println("Output from each test will be logged for each response");
    }
    if (mShowErrors)
    {
      out.println("Errors returned by server will be logged");
    }
    if (!mShowResults)
    {
      out.println("Results of testing will NOT be logged");
    }
    if (mTimed)
    {
      out.println("Each test will be run for " + mRunTime + " seconds");
    }
    else
    {
      out.println("Each test will be repeat " + mRepeatCount + " times");
    }
    out.println("Tests will be run on " + mNumThreads + " concurrent threads");
  }

  public void showResults(PrintStream aStream)
  {
    aStream.println("\tCumulative test results:");
    aStream.println("\t\t" + mNumCompleted + " tests completed and contributing to overall score");
    if (mNumThreads != 1)
    {
      aStream.println("\t\t    number of threads used: " + mNumThreads);
    }
    // The factor line is omitted while it is zero, that is before a baseline has run or when the
    // baseline scored zero.
    if (mNormalization != 0)
    {
      aStream.println("\t\t      normalization factor: " + mNormalization);
    }
    aStream.println("\t\t             overall score: " + mOverallMarks);
    aStream.println("\t\t overall performance ratio: " + mOverallRatio);
  }

  public void writeCsvFile(String aFileSpec)
  {
    // Appends a suite summary row followed by one row per enabled test
    
    try
    {
      File theFile = new File(aFileSpec);
      // The writer opens in append mode, so each run adds its own header lines and rows after any
      // existing content.
      PrintWriter pw = new PrintWriter(new FileWriter(theFile.getAbsolutePath(), true));
      // Shared formatting for every number: two decimals, no grouping, at least one integer digit,
      // so 0.5 prints as 0.50 and 1234.567 as 1234.57.
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      nf.setMinimumIntegerDigits(1);
      nf.setGroupingUsed(false);
      
      pw.println("suite description, date, overall score, overall ratio, normalization");
      pw.print(mDescription);
      pw.print(',');
      pw.print(formatDate(mSuiteStartTime));
      pw.print(',');
      pw.print(nf.format(mOverallMarks));
      pw.print(',');
      pw.print(nf.format(mOverallRatio));
      pw.print(',');
      pw.print(nf.format(mNormalization));
      pw.println();
      
      
      pw.println("description, testURL, score, ratio, elapsed seconds, iterations, iter/min, bytes to server, bytes from server, post bytes, bytes to server/iter, bytes from server/iter");
      
      Iterator iTests = mTests.iterator();
      while (iTests.hasNext())
      {
        TestElement oneTest = (TestElement)iTests.next();
        if (oneTest.mEnabled == false)
        {
          continue;
        }
        // Each enabled test writes its own row through its result object, under the second header;
        // disabled tests produce no row.
        oneTest.mResult.writeCsvFile(pw, oneTest.mDescription);
      }
      pw.close();
      
      System.out.println("csv file written to: " + theFile.getAbsolutePath());
    }
    catch(IOException ex)
    {
      // Errors are reported on standard output and swallowed, so runSuite continues to the
      // database step.
      System.out.println("Error processing csv-file output");
      ex.printStackTrace();
    }

  }  
  
  public void writePerfTable(String aFileSpec)
  {
    try
    {
      File theFile = new File(aFileSpec);
      Properties tableProps = new Properties();
      // Expected keys are uniqueid, driver, url, suitetable, testtable, user and pass.
      tableProps.load(new FileInputStream(theFile));
      String dbID = tableProps.getProperty("uniqueid");
      String dbDriver = tableProps.getProperty("driver");
      String dbURL = tableProps.getProperty("url");
      String dbSuiteTable = tableProps.getProperty("suitetable");
      String dbTestTable = tableProps.getProperty("testtable");
      String dbUser = tableProps.getProperty("user");
      String dbPass = tableProps.getProperty("pass");
      
      // validate database settings
      if (dbID.equals(mEmptyString) || dbDriver.equals(mEmptyString) || dbURL.equals(mEmptyString) || 
          dbSuiteTable.equals(mEmptyString) || dbTestTable.equals(mEmptyString) || dbUser.equals(mEmptyString))
      {
        // Only empty values reach this branch; a missing key gives null from getProperty, and
        // calling equals on it throws, which the general catch at the end reports. The password is
        // not checked and may be empty.
        System.out.println("\nEnsure required database connection values are not null:");
        System.out.println("UniqueID: " + dbID);
        System.out.println("Driver: " + dbDriver);
        System.out.println("URL: " + dbURL);
        System.out.println("Suite Table: " + dbSuiteTable);
        System.out.println("Test Table: " + dbTestTable);
        System.out.println("User: " + dbUser);
        System.out.println("\nExiting...");
        return;
      }

      try
      {
        // Loading the driver class by name lets it register with DriverManager before
        // getConnection is called.
        Class.forName(dbDriver);
      }
      catch(ClassNotFoundException classNotFound)
      {
        System.out.println("\nERROR: Database driver class \"" + dbDriver + "\" cannot be found.");
        System.out.println("\nExiting...");
        return;
      }

      System.out.println("Connecting to " + dbURL + " as " + dbUser);
      Connection dbConn = DriverManager.getConnection(dbURL, dbUser, dbPass);

      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      nf.setMinimumIntegerDigits(1);
      nf.setGroupingUsed(false);

      System.out.println("Inserting into " + dbSuiteTable + " (Suite: " + this.mDescription + ")");
      // The table name is joined into the SQL text, while the six values are bound as parameters
      // in column order: id, description, date, score, ratio, normalization, all as strings.
      String sql = "INSERT INTO " + dbSuiteTable + " values (?,?,?,?,?,?)";
      PreparedStatement dbStatement = dbConn.prepareStatement(sql);
      dbStatement.setString(1, dbID);
      dbStatement.setString(2, this.mDescription);
      dbStatement.setString(3, formatDate(mSuiteStartTime));
      dbStatement.setString(4, nf.format(this.mOverallMarks));
      dbStatement.setString(5, nf.format(this.mOverallRatio));
      dbStatement.setString(6, nf.format(this.mNormalization));
      dbStatement.execute();
      dbStatement.close();        
        
      Iterator iTests = mTests.iterator();
      while (iTests.hasNext())
      {
        TestElement oneTest = (TestElement)iTests.next();
        if (oneTest.mEnabled == false)
        {
          continue;
        }
        // Each enabled test inserts its rows through its result, sharing this connection and the
        // suite's unique id so the rows can be tied to the suite row.
        oneTest.mResult.writePerfTable(dbConn, dbTestTable, dbID, oneTest.mDescription);
      }
      System.out.println("Results successfully written to " + dbURL);
      dbConn.close();      
    }
    catch(SQLException sqlException)
    {
      // Database errors are reported and swallowed; rows inserted before the failure are not
      // undone here.
      System.out.println("SQLException Raised");
      sqlException.printStackTrace();
    }
    catch(Exception ex)
    {
      // Catches any other failure, such as a missing properties file or a missing key, and reports
      // it without stopping the caller.
      System.out.println("Unknown Exception");
      ex.printStackTrace();
    }
  }
  
  
}
