package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DatabasePerformanceTester
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DatabasePerformanceTester.java,v 1.17 2006/10/25 17:32:06 builder Exp $");
  private static final LogHelper oLog = new LogHelper(DatabasePerformanceTester.class);
  
  private static final int DEFAULT_TEST_COUNT = 100;
  
  private TestTable mTestTable;
  
  static BufferedReader mInBuffer;
  
  private DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
  private final boolean mInCmndLineMode;
  private final PRRequestorImpl mRequestor;
  private final PRThreadImpl mThread;
  protected final DatabaseImpl mDB;
  private final String[] mArgs;
  private Date mLastRuleSaveTime;


  public static void main(String[] aArgs)
  {
    DatabasePerformanceTester tester = new DatabasePerformanceTester(aArgs);
    tester.runTests();
  }


  private DatabasePerformanceTester(String[] aArgs) {
    mArgs = aArgs;
    // Any argument at all selects command-line mode, and no arguments selects the interactive
    // menu.
    mInCmndLineMode = aArgs.length > 0;
    
    mLastRuleSaveTime = new Date();

    mTestTable = new TestTable();

    boolean bEngineOK = false;
    try
    {
      int nStartResult = BelvaRex.getEngine().startEngine();
      // Start results 0 and 1 both count as a running engine. Any other value, or any Throwable,
      // stops construction.
      bEngineOK = (nStartResult == 1) || (nStartResult == 0);
    }
    catch (Throwable thr)
    {
      System.out.println("Unable to Start BelvaRex: " + thr.getMessage());
      thr.printStackTrace();
      bEngineOK = false;
    }


    // --- If the engine failed to start, throw.

    if (bEngineOK == false)
    {
      System.out.println("BelvaRex failed to start; not running test.");
      throw new PRRuntimeError("Unable to initialize BelvaRex");
    }

    // The test works through one borrowed APP requestor and its STANDARD thread. All pages, saves
    // and commits go through that thread's database.
    mThread = (PRThreadImpl)((PRRequestorImpl)PREnvironment.borrowRequestor("APP")).getOrCreateThread("STANDARD");
    mRequestor = (PRRequestorImpl)mThread.getRequestor();
    mDB = (DatabaseImpl)mThread.getDatabase();
    
    registerTests();
  }


  private void runTests()
  {
    try
    {
      if (mInCmndLineMode)
      {
        runCommandLineTest();
      }
      else
      {
        runInteractiveTests();
      }
    }
    catch (DatabaseException ex)
    {
      ex.printStackTrace();
      oLog.error("Problem running test");
    }
  }
  
  
  private void runInteractiveTests() throws DatabaseException
  {
    Set runTests = new HashSet();
    try
    {
      PerfTimer timer = new PerfTimer();
      System.out.println("Options:");
      mTestTable.printOptions();
  
      while (true)
      {
        String selection = readString("Selection");
        selection = StringUtils.toUpperCase(null, selection);
  
        if (selection.equals("X"))
        {
          // Exit perf tester program.
          return;
        }
        else
        {
          PerformanceTest test = (PerformanceTest)mTestTable.get(selection);
  
          if (test == null)
          {
            oLog.error("Unknown option: " + selection);
          }
          else
          {
            List paramPrompts = test.getParams();
            List params = new ArrayList();
  
            for (Iterator paramIter = paramPrompts.iterator(); paramIter.hasNext();)
            {
              String prompt = (String)paramIter.next();
              params.add(readString(prompt));
            }
  
            // setUp runs only the first time a test is chosen in this session. Later selections
            // reuse the shared data, and cleanUp for every test in runTests happens once, in the
            // outer finally.
            if (runTests.contains(test) == false)
            {
              test.setUp(params);
              runTests.add(test);
            }
  
            test.setUpForTest(params);
  
            // The timer is cleared before each interactive run, so each report covers that single
            // run only.
            timer.clear();
            timer.start();
            try
            {
              // The timed span also covers the startTest and stopTest calls around the test
              // itself.
              perform(test, params);
            }
            finally
            {
              // The timer is stopped, per-run cleanup is done and stats are reported even when
              // perform throws. The exception still leaves the loop, and the outer finally then
              // cleans up.
              timer.stop();
              test.cleanUpAfterTest(params);
              reportStats(timer);
            }
          }
        }
      }
    }
    finally
    {
      // --- Must always clean up the shared test data when test completes.
  
      for (Iterator testIter = runTests.iterator(); testIter.hasNext();)
      {
        PerformanceTest test = (PerformanceTest)testIter.next();
        test.cleanUp();
      }
    }
  }


  /**
   * Run one command-line test requested by the user.
   */
  private void runCommandLineTest() throws DatabaseException
  {
    PerfTimer timer = new PerfTimer();
    
    if (mArgs.length < 0)
    {
      oLog.fatal("First argument is test name, second is count");
    }
    
    // Test names are upper-cased before lookup, matching registerTest, so "sn" and "SN" select the
    // same test.
    String selection = StringUtils.toUpperCase(null, mArgs[0]);
    
    String countParam = mArgs.length > 1 ? mArgs[1] : null;
    int count;
    
    if (countParam == null)
    {
      count = DEFAULT_TEST_COUNT;
    }
    else
    {
      try
      {
        // A count that is not numeric falls back to 100 without a message.
        count = Integer.parseInt(countParam);
      }
      catch (NumberFormatException ex)
      {
        count = DEFAULT_TEST_COUNT;
      }
    }
    
    List params = new ArrayList();
    // Arguments after the test name and count are passed to the test as its parameters, in order.
    for (int argIdx=2; argIdx < mArgs.length; argIdx++)
    {
      params.add(mArgs[argIdx]);
    }
    
    PerformanceTest test = (PerformanceTest)mTestTable.get(selection);
    if (test == null)
    {
      oLog.error("Unknown option: " + selection);
      return;
    }
      
    test.setUp(params);
    try
    {
      oLog.info("********** Performing test " + test.getShortcut() + " " + count + " times");
      // Runs count+1 times because the first pass is an untimed warm-up. For example, a count of
      // 100 gives 101 runs, of which 100 are timed into the same timer.
      for (int testIdx=0; testIdx < count+1; testIdx++)
      {
        test.setUpForTest(params);

        // The timer is never cleared in this loop, so the reported stats are the sum of all timed
        // runs, not the average of one.
        if (testIdx != 0)  // The first run is not timed
        {
          timer.start();
        }
        try
        {
          test.perform(params);
        }
        finally
        {
          if (testIdx != 0)
          {
            timer.stop();
          }
          test.cleanUpAfterTest(params);
        }
      }
      reportStats(timer);
    }
    finally
    {
      test.cleanUp();
    }
  }


  private String readString(String aPrompt)
  {
    try
    {
      System.out.print(aPrompt + ": ");
      // At end of input, readLine returns null, and any read error yields an empty string.
      String input = mInBuffer.readLine();
      return input;
    }
    catch (Exception ex)
    {
      // Ignore.
    }
    return "";
  }
  
  
  private void startTest()
  {
    int x = 3;
    x++;    // dummy statement
  }


  private void stopTest()
  {
    int x = 5;
    x++;    // dummy statement
  }


  private void perform(PerformanceTest aTest, List aParams) throws DatabaseException
  {
    startTest();
    aTest.perform(aParams);
    stopTest();
  }
  
  
  private String getParam(Iterator aParamIter, String aPrompt)
  {
    // Values already supplied are echoed with their prompt. In command-line mode, missing values
    // come back as null instead of prompting.
    if (aParamIter.hasNext())
    {
      String paramVal = (String)aParamIter.next();
      System.out.println(aPrompt + ":\t" + paramVal);
      return paramVal;
    }
    else if (mInCmndLineMode)
    {
      return null;
    }
    return readString(aPrompt);
  }


  private static boolean isEmpty(String aParam)
  {
    return (aParam == null) || (aParam.length() == 0);
  }


  private void reportStats(PerfTimer aTimer)
  {
    // This header is tab-separated, and its six columns match the order of the values logged next.
    oLog.info("System + User Process CPU Time\tSystem Process CPU Time\tUser Process CPU Time\tSystem + User Thread CPU Time\tSystem Thread CPU Time\tUser Thread CPU Time");
    oLog.info("\t" + aTimer.formatProcessCPU(false) + "\t" + aTimer.formatProcessCPUSystem(false) + "\t" + aTimer.formatProcessCPUUser(false) + "\t" + aTimer.formatThreadCPU(false) + "\t" + aTimer.formatThreadCPUSystem(false) + "\t" + aTimer.formatThreadCPUUser(false));
  }


  /**
   * Saves a new ruleset record with the given name.
   * This method creates a new data record of class Rule-RuleSet-Name
   * to be used with a ruleset allowing the ruleset to be managed via the
   * RuleSet Management user interface.
   *
   * @param aRuleSetName The rulset name.
   * @param aSave Whether the ruleset is saved to the database or not.
   * @param aImmediate Whether to do an immediate or deferred save on the database.
   * @return ClipbardPage The newly created ruleset and data record.
   * @throws DatabaseException If the save fails.
   */
  protected ClipboardPage createRuleSet(String aRuleSetName, boolean aSave, boolean aImmediate) throws DatabaseException
  {
    ClipboardPage ruleset = null;
    ruleset = mThread.createPage("Rule-RuleSet-Name", null);

    ruleset.putString("pyLabel", "Used by DB Performance Tester");
    ruleset.putString("pxCreateOpName", "DB Performance Tester");
    ruleset.putString("pyRuleSet", aRuleSetName);
    ruleset.putString("pyUseCheckOut", "false");
    ruleset.putString("pyRuleSetName", aRuleSetName);

    if (aSave)
    {
      if (aImmediate)
      {
        mDB.save(ruleset, false, false);
      }
      else
      {
        mDB.saveDeferred(ruleset, false, false);
      }
    }

    return ruleset;
  }


  /**
   * Saves a new ruleset version record with the given name and version.
   * This method creates a new data record of class Rule-RuleSet-Version
   * to be used with a ruleset allowing the ruleset to be managed via the
   * RuleSet Management user interface.
   *
   * @param aRuleSetName The rulset name.
   * @param aRuleSetVersion The ruleset version.
   * @param aPrereqs The prerequisite ruleset versions.
   * @param aSave Whether the ruleset is saved to the database or not.
   * @param aImmediate Whether to do an immediate or deferred save on the database.
   * @return ClipbardPage The newly created ruleset and data record.
   * @throws DatabaseException If the save fails.
   */
  protected ClipboardPage createRuleSetVersion(String aRuleSetName, String aRuleSetVersion, String[] aPrereqs, boolean aSave, boolean aImmediate) throws DatabaseException
  {
    ClipboardPage rulesetVersion = null;
    rulesetVersion = mThread.createPage("Rule-RuleSet-Version", null);

    rulesetVersion.putString("pyVersionSecure", "false");
    rulesetVersion.putString("pyRuleSetVersionID", aRuleSetVersion);
    rulesetVersion.putString("pyLabel", "For DB Tester");
    rulesetVersion.putString("pxCreateOpName", "DB Tester");
    rulesetVersion.putString("pyRuleSet", aRuleSetName);
    rulesetVersion.putString("pyRuleSetName", aRuleSetName);

    // With no prerequisites given, the version requires Pega-RULES only.
    if (aPrereqs == null)
    {
      aPrereqs = new String[] {"Pega-RULES"};
    }

    ClipboardProperty prereqProp = rulesetVersion.getProperty("pyRequiresRuleSetVersion");
    for (int idx = 0; idx < aPrereqs.length; idx++)
    {
      prereqProp.add(aPrereqs[idx]);
    }

    if (aSave)
    {
      if (aImmediate)
      {
        mDB.save(rulesetVersion, false, false);
      }
      else
      {
        mDB.saveDeferred(rulesetVersion, false, false);
      }
    }

    return rulesetVersion;
  }


  /**
   * Creates an access group for the passed in rulesets and makes it available to the requestor.
   */

  protected void setRulesets(String[] aRulesets) throws DatabaseException
  {

    // Every call writes the access group under this same fixed id.
    String id = "DBTester@dbtester.example";

    // Save ruleset list

    ClipboardPage accessGroupPage = mThread.createPage("Data-Admin-Operator-AccessGroup", null);

    accessGroupPage.putString("pyAccessGroup", id);
    accessGroupPage.putString("pyLabel", "For database JUnit testing");
    accessGroupPage.putString(".pyUserRoles(1)", "BelvaRex:SysAdm4");

    for (int rulesetIdx = 0; rulesetIdx < aRulesets.length; rulesetIdx++)
    {
      // List indexes on the page are 1-based, so aRulesets[0] goes to pyUserRuleSets(1).
      accessGroupPage.putString(".pyUserRuleSets(" + (rulesetIdx+1) + ")", aRulesets[rulesetIdx]);
    }

    accessGroupPage.putString("pyHomeDirectory", "/webwb");

    mDB.save(accessGroupPage, false, false);

    ArrayList alTemp = new ArrayList();
    alTemp.add(id);

    try
    {
      // The saved group becomes the requestor's only available and current access group. A locale
      // failure is rethrown as DatabaseException, while configuration failures are only logged and
      // the method returns normally.
      mRequestor.getAuthorization().setAvailableAccessGroups(mThread, alTemp, id);
    }
    catch (InvalidLocaleException ilEx)
    {
      throw new DatabaseException(ilEx, "Error establishing context");
    }
    catch (LegacyConfigurationException lcEx)
    {
      oLog.error("failed to set up user due to legacy configuration", lcEx);
    }
    catch (InvalidConfigurationException icEx)
    {
      oLog.error("failed to set up user due to configuration problem", icEx);
    }
  }


  /**
   * Saves a new rule with the given data into the specified ruleset
   * and ruleset version and optionally into the database.
   *
   * @param aRuleClass The rule class being saved.
   * @param aKeyVals The values for the key properties of the rule class being saved.
   * @param aRuleSetName The rulset name.
   * @param aRuleSetVersion The ruleset version.
   * @param aAvailability The rule availability.
   * @param aRuleStarts The start date of the rule.
   * @param aRuleEnds The end date of the rule.
   * @param aCircumstanceProperty The circumstance property.
   * @param aCircumstanceVal The circumstance value.
   * @param aSave Whether the rule is saved to the database or not.
   * @param aImmediate Whether to do an immediate or deferred save on the database.
   * @return ClipbardPage The newly created rule.
   * @throws DatabaseException If the save fails.
   */
  protected ClipboardPage createRule(String aRuleClass, String[] aKeyVals, String aRuleSetName, String aRuleSetVersion, String aAvailability, String aRuleStarts, String aRuleEnds, String aCircumstanceProperty, String aCircumstanceVal, boolean aSave, boolean aImmediate) throws DatabaseException
  {
    ClipboardPage page = null;
    page = mThread.createPage(aRuleClass, null);
    ClassDefinition ruleClass = mDB.getClassDef(aRuleClass);
    Iterator keyPropertyIter = ruleClass.getKeyPropertyList().iterator();
    int keyPropertyIdx = 0;
    while (keyPropertyIter.hasNext())
    {
      String keyProperty = (String)keyPropertyIter.next();
      // aKeyVals must hold at least one value per key property, in the class's key order. A
      // shorter array throws ArrayIndexOutOfBoundsException, and extra values are ignored.
      page.putString(keyProperty, aKeyVals[keyPropertyIdx]);
      keyPropertyIdx++;
    }

    // A null availability is stored as "Yes".
    page.putString("pyRuleAvailable", aAvailability == null ? "Yes" : aAvailability);
    page.putString("pyRuleSet", aRuleSetName);
    page.putString("pyRuleSetVersion", aRuleSetVersion);

    if (aRuleStarts != null)
      page.putString("pyRuleStarts", aRuleStarts);

    if (aRuleEnds != null)
      page.putString("pyRuleEnds", aRuleEnds);

    if (aCircumstanceProperty != null)
      page.putString("pyCircumstanceProp", aCircumstanceProperty);

    if (aCircumstanceVal != null)
      page.putString("pyCircumstanceVal", aCircumstanceVal);

    setGeneralProperties(page);

    if (aSave)
    {
      if (aImmediate)
      {
        mDB.save(page, false, false);
      }
      else
      {
        mDB.saveDeferred(page, false, false);
      }
    }

    return page;
  }


  /**
   * Saves a new instance with the given data into the database.
   *
   * @param aClass The instance class being saved.
   * @param aKeyVals The values for the key properties of the instance class being saved.
   * @param aSave Whether the instance is saved to the database or not.
   * @param aImmediate Whether to do an immediate or deferred save on the database.
   * @return ClipbardPage The newly created instance.
   * @throws DatabaseException If the save fails.
   */
  protected ClipboardPage createData(String aClass, String[] aKeyVals, boolean aSave, boolean aImmediate) throws DatabaseException
  {
    ClipboardPage page = null;
    page = mThread.createPage(aClass, null);
    ClassDefinition instanceClass = mDB.getClassDef(aClass);
    Iterator keyPropertyIter = instanceClass.getKeyPropertyList().iterator();
    int keyPropertyIdx = 0;
    while (keyPropertyIter.hasNext())
    {
      String keyProperty = (String)keyPropertyIter.next();
      // Same rule as in createRule: one value per key property, in key order.
      page.putString(keyProperty, aKeyVals[keyPropertyIdx]);
      keyPropertyIdx++;
    }

    setGeneralProperties(page);

    if (aSave)
    {
      if (aImmediate)
      {
        mDB.save(page, false, false);
      }
      else
      {
        mDB.saveDeferred(page, false, false);
      }
    }

    return page;
  }


  private void setGeneralProperties(ClipboardPage aInstancePage)
  {
    aInstancePage.putString("pyLabel", "Created by database tester");

    Date now = new Date();
    // Creation times must strictly increase, even when saves happen within the same millisecond or
    // the clock steps back. In that case the time is pushed 10000 ms past the last one. For
    // example, a last time of 1000 and a current time of 1000 give 11000, so a burst of saves can
    // run ahead of the wall clock.
    if (now.getTime() <= mLastRuleSaveTime.getTime()) // Keep creation times strictly increasing.
    {
      // The stored value is the adjusted time, so the next comparison builds on it.
      now = new Date(mLastRuleSaveTime.getTime() + 10000);
    }
    mLastRuleSaveTime = now;

    // The pattern gives a compact date, a literal T, the time with milliseconds and a zone name.
    aInstancePage.putString("pxCreateDateTime", dateFormatter.format(mLastRuleSaveTime));
  }


  private void registerTests()
  {
    mTestTable.registerTest(new PerformanceTest() {

      ClipboardPage instancePage;

      String getShortcut()
      {
        return "SN";
      }


      String getDescription()
      {
        return "Save a new instance";
      }


      List getParams()
      {
        return Collections.EMPTY_LIST;
      }


      void setUp(List aParams) throws DatabaseException
      {
        // The page is built without saving, so every timed save writes a new instance.
        // cleanUpAfterTest deletes it after each run so the next save is new again.
        instancePage = createData("Data-Admin-Operator-ID", new String[] { "databaseTester@databasetester.example" }, false, false);
      }
      
  
      void perform(List aParams) throws DatabaseException
      {
        mDB.save(instancePage, false, false);
      }


      void cleanUpAfterTest(List aParams) throws DatabaseException
      {
        mDB.delete(instancePage, false);
      }

      
    });

    mTestTable.registerTest(new PerformanceTest() {

      ClipboardPage instancePage;

      String getShortcut()
      {
        return "SE";
      }


      String getDescription()
      {
        return "Save an existing instance";
      }


      List getParams()
      {
        return Collections.EMPTY_LIST;
      }


      void setUp(List aParams) throws DatabaseException
      {
        // The instance is saved once here and deleted only in cleanUp, so every timed save updates
        // an existing row.
        instancePage = createData("Data-Admin-Operator-ID", new String[] { "databaseTester@databasetester.example" }, true, true);
      }
      
  
      void perform(List aParams) throws DatabaseException
      {
        mDB.save(instancePage, false, false);
      }


      void cleanUp() throws DatabaseException
      {
        mDB.delete(instancePage, false);
      }

      
    });

    mTestTable.registerTest(new PerformanceTest() {

      Collection mSetUpRules = new ArrayList();
      String mTargetKey;
      StringMap mRuleKeys;
      ClipboardPage mOpenedRule = null;
      

      String getShortcut()
      {
        return "RR";
      }


      String getDescription()
      {
        return "Rule Resolution";
      }


      List getParams()
      {
        return Collections.EMPTY_LIST;
      }


      void setUp(List aParams) throws DatabaseException
      {
        // --- Create a realist set of rulesets.
      
        mSetUpRules.add(createRuleSet("JCG-Test", true, true));
        mSetUpRules.add(createRuleSetVersion("JCG-Test", "01-01-01", null, true, true));
        mSetUpRules.add(createRuleSetVersion("JCG-Test", "01-01-02", null, true, true));
        mSetUpRules.add(createRuleSetVersion("JCG-Test", "01-02-01", null, true, true));
        mSetUpRules.add(createRuleSetVersion("JCG-Test", "01-02-02", null, true, true));
      
        // The access group grants JCG-Test:01-02-01, so the 01-02-02 version is outside what the
        // requestor may resolve.
        setRulesets(new String[] {"JCG-Test:01-02-01"});
      
        //  --- Now create a tree of rules to be resolved.

        mSetUpRules.add(createRule("Rule-Obj-List", new String[] {"@baseclass", "TestRR"}, "JCG-Test", "01-01-01", "Yes", null, null, null, null, true, false));
        mSetUpRules.add(createRule("Rule-Obj-List", new String[] {"Data-", "TestRR"}, "JCG-Test", "01-01-01", "Yes", null, null, null, null, true, false));
      
        mSetUpRules.add(createRule("Rule-Obj-List", new String[] {"@baseclass", "TestRR"}, "JCG-Test", "01-01-02", "Yes", null, null, null, null, true, false));
        mSetUpRules.add(createRule("Rule-Obj-List", new String[] {"Data-", "TestRR"}, "JCG-Test", "01-01-02", "Yes", null, null, null, null, true, false));
      
        // The @baseclass rule in 01-02-01 is marked unavailable ("No"). Together with the Data-
        // rule in the same version, this makes resolution pick the Data- rule as the target.
        mSetUpRules.add(createRule("Rule-Obj-List", new String[] {"@baseclass", "TestRR"}, "JCG-Test", "01-02-01", "No", null, null, null, null, true, false));
        ClipboardPage targetRule = createRule("Rule-Obj-List", new String[] {"Data-", "TestRR"}, "JCG-Test", "01-02-01", "Yes", null, null, null, null, true, false);
        mTargetKey = targetRule.getString("pzInsKey");
        mSetUpRules.add(targetRule);
        
        // The target page itself serves as the key map for open, so the lookup uses that rule's
        // own key values.
        mRuleKeys = targetRule;
      
        mDB.commit();
      }

      
      void setUpForTest(List aParams)
      {
        // Reset the opened rule and disable the cache for the test
        mOpenedRule = null;
        // The cache is disabled so that each open goes through resolution against the database
        // rather than a cached result. cleanUpAfterTest turns it back on.
        CacheContainer.getInstance().disable();
      }

      
      void perform(List aParams) throws DatabaseException
      {
        mOpenedRule = mDB.open(mRuleKeys, false);
      }


      void cleanUpAfterTest(List aParams)
      {
        CacheContainer.getInstance().enable();
        // A null result is not checked here. Any other page must be the target rule saved in
        // setUp, or the run aborts with an Error.
        if (mOpenedRule != null && ! mTargetKey.equals(mOpenedRule.getString("pzInsKey")))
        {
          throw new Error("Did not open expected rule.");
        }
      }

      
      void cleanUp() throws DatabaseException
      {
        // Delete rules.
        
        for (Iterator ruleIter = mSetUpRules.iterator(); ruleIter.hasNext();)
        {
          // Deletes are queued and applied together by the commit that follows. The rulesets,
          // versions and rules are all removed in the order they were created.
          mDB.deleteDeferred((ClipboardPage)ruleIter.next(), false);
        }
        
        mDB.commit();
      }

    });

  }
  
  
  /**
   * A test's lifecycle is setUp once, then for each run setUpForTest, a timed perform and
   * cleanUpAfterTest, and finally cleanUp once.
   */
  private abstract class PerformanceTest
  {
    abstract String getShortcut();
    abstract String getDescription();
    
    List getParams()
    {
      return Collections.EMPTY_LIST;
    }
    
    void setUp(List aParams) throws DatabaseException {}   /* Optional.  Called once at the start of this test. */
    void setUpForTest(List aParams) throws DatabaseException {}   /* Optional.  Called before the timer starts in the perform loop or before each interactive run of the test. */
    abstract void perform(List aParams) throws DatabaseException;    /* Required.  Called as part of the performance timed loop. */
    void cleanUpAfterTest(List aParams) throws DatabaseException {}   /* Optional.  Called after the timer stops in the perform loop or after each interactive run of the test. */
    void cleanUp() throws DatabaseException {}  /* Optional.  Called once at the end of this test. */
    
  }
  
  
  private static class TestTable extends Hashtable
  {
    static final long serialVersionUID = 1605070119251920000L;

    protected TestTable()
    {
      /* blank */
    }
    
    void registerTest(PerformanceTest test)
    {
      // Keys are stored upper-cased. Registering a second test with the same shortcut replaces the
      // first.
      put(StringUtils.toUpperCase(null, test.getShortcut()), test);
    }
    
    void printOptions()
    {
      // Hashtable iteration order is not defined, so the menu order can differ from registration
      // order.
      for (Iterator optionIter = values().iterator(); optionIter.hasNext();)
      {
        PerformanceTest option = (PerformanceTest)optionIter.next();
        System.out.println("\t" + option.getShortcut() + " - " + option.getDescription());
      }
    }
    
  }
  
  
  static
  {
    // All prompts share one reader over standard input, created when the class loads.
    mInBuffer = new BufferedReader(new InputStreamReader(System.in));
  }
  
  
}
