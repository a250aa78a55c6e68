package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Base class for unit test cases and test suites: runs setup and cleanup steps,
 * evaluates assertion cards and records unexpected results on the results page.
 */

public abstract class AbstractUnitTestCase extends AbstractFUASupport
{
  /**
   * Registers the identification string with ModuleVersion when the class loads and keeps the
   * value that call returns.
   */
  static public final String VERSION = ModuleVersion.register("$Id: AbstractUnitTestCase.java 0 2019-10-10 14:59:55Z - $");
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";

  /**
   * One logger for the class, shared by every instance and by the static reflection helpers
   * further down.
   */
  protected static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
  // Use this clipboard page for test case run results.
  protected ClipboardPage pgTestRunOutput = null;

  // Property references on results clipboard
  static final String UNEXPECTED_RESULTS = ".pyUnexpectedResults";
  /**
   * Relative property references (leading dot) used on the Embed-ExpectedResults result pages; the
   * constants below without a dot are used as plain property or parameter names.
   */
  static final String ACTUAL_VALUE = ".pyActualValue";
  static final String EXPECTED_VALUE = ".pyExpectedValue";
  static final String COMPARATOR = ".pyComparator";
  static final String PROPERTY_ABSOLUTE_PATH = ".pyPropertyAbsolutePath";
  /**
   * Read by the decision card after each generated call; the value "true" stops evaluation of that
   * card without reporting its rows.
   */
  static final String PROPERTY_BOOL_EXECUTIONERROR = "pyIsRuleExecutionError";
  static final String PROPERTY_MODE = "pyPropertyMode";
  static final String TRUE_VALUE = "true";
  /**
   * Holds the 1-based number of the decision input combination whose result did not match, e.g. 3
   * for the third condition of the card.
   */
  static final String INDEX_OF_INPUTCOMBINATION = "pzIndexCount";
  /**
   * Assertion type names that evaluateCardAndReport matches exactly to pick the per-type
   * evaluation method.
   */
  static final String ASSERTION_TYPE_DECISION = "Decision";
  static final String ASSERTION_TYPE_WORKSTATUS = "WorkStatus";
  static final String ASSERTION_TYPE_ASSIGNEDTO = "AssignedTo";
  static final String ASSERTION_TYPE_CHILDCASECOUNT = "CaseInstanceCount";
  static final String ASSERTION_TYPE = ".pyAssertionType";
  static final String ASSSERTION_TYPE_PROPERTY = "Property";
  static final String ASSSERTION_TYPE_PAGE = "Page";
  static final String ASSSERTION_TYPE_LIST = "List";
  /**
   * Type written by convertToAttachmentsCard when a list card checks attachments.
   */
  private static final String ASSERTION_TYPE_ATTACHMENTEXISTS = "AttachmentExists";
  static final String ASSSERTION_TYPE_RESULTCOUNT = "ResultCount";
  static final String ASSSERTION_TYPE_RUNTIME = "ExpectedRuntime";
  static final String ASSSERTION_TYPE_ACTIVITY_STATUS = "ActivityStatus";
  /**
   * Card-level properties copied from the TestCaseCard onto each result card page.
   */
  static final String CARD_STEP_PAGE = "pyStepPageName";
  static final String CARD_STEP_PAGE_CLASS = "pyStepPageClass";
  static final String LIST_CONTEXT = ".pyListContext";
  static final String IN_ALL_INSTANCES = "InAllInstances";
  static final String IN_ANY_INSTANCE = "InAnyInstance";
  static final String LIST_FILTER = "pyListFilter";
  /**
   * Rule types of setup, cleanup or the rule under test; data pages, strategies, case types and
   * flows are the types for which setup and cleanup do not run on the run record's primary page.
   */
  static final String RUT_RULETYPE_DP = "Rule-Declare-Pages";
  static final String RUT_RULETYPE_ACTIVITY = "Rule-Obj-Activity";
  static final String RUT_RULETYPE_DT = "Rule-Obj-Model";
  static final String RUT_RULETYPE_STRATEGY = "Rule-Decision-Strategy";
  static final String RUT_RULETYPE_FLOW = "Rule-Obj-Flow";
  static final String RUT_RULETYPE_CASETYPE = "Rule-Obj-CaseType";
  /**
   * Extra setup step kinds handled only by runSetupHandler; each creates or loads a clipboard page
   * instead of running a named rule.
   */
  static final String CREATE_DATA_OBJECT = "Create-Data-Object";
  static final String LOAD_OBJECT = "Load-Object";
  static final String CREATE_WORK_OBJECT = "Create-Work-Object";
  /**
   * Result-card property set to the card's list appearance; convertToAttachmentsCard blanks it.
   */
  static final String NUMBER_OF_APPEARANCES = "pyNumberOfAppearances";
  /**
   * Page whose pyStatusWork the work status card reads and whose pzInsKey the assigned-to card
   * uses as the work handle.
   */
  static final String CP_DEFAULT_PRIMARY_PAGE_FOR_FLOWTC = "pyWorkPage";
  static final String PROP_WORK_STATUS = "pyStatusWork";
  /**
   * Field whose value is the property name pzInsKey, used on the cleanup container page and on its
   * tracked entries.
   */
  static final String pzInsKey = "pzInsKey";

  // Display values used in test results; localized in populateLocalizedValues()
  static String BLANK_VALUE = "<blank>";
  /**
   * The display labels are static, so populateLocalizedValues replaces them for every instance in
   * the JVM and the last localization wins; until it runs, the angle-bracket defaults are shown.
   */
  static String PROPERTY_NOT_FOUND = "<Property not found>";
  static String PAGE_NOT_EXISTS = "<Page not found>";
  static String PAGE_EXISTS = "<Page found>";
  static String PAGE_HAS_ERRORS = "<Page has errors>";
  static String PAGE_HAS_NO_ERRORS = "<Page has no errors>";
  static String PARAMETER_NOT_EXISTS = "<Parameter does not exist>";
  static String PARAMETER_EXISTS = "<Parameter exists >";
  static String PROPERTY_NOT_EXISTS = "<Property does not exist>";
  /**
   * Not reassigned by populateLocalizedValues, so this default text is what is always traced for a
   * missing list.
   */
  static String LIST_PROPERTY_NOT_EXISTS = "<List property does not exist>";
  static String PROPERTY_EXISTS = "<Property exists>";

  /**
   * Marker stored as the card's actual value when the list context is not a list property of an
   * accepted mode.
   */
  private static final String NOT_A_LIST_PROPERTY = "NOT A LIST PROPERTY";

  // Class of the test result page.
  static final String RESULT_CLASS = "Data-TestCaseResults";

  // Class of the pages holding unexpected results
  static final String UNEXPECTED_RESULTS_CLASS = "Embed-ExpectedResults";

  /**
   * Result columns filled from extraOutputProps by position, so a non-empty extraOutputProps array
   * needs at least these three entries or the copy loops throw ArrayIndexOutOfBoundsException.
   */
  public static final String[] EXTRA_RESULT_COLUMNS = {".pyPropertyApplyToClass", ".pyPageName", ".pyPropertyName"};

  public static final String CLEANUP_TEST_DATA = "pyCleanUpTestData";

  /**
   * Thread page names before setup, captured by prepareInitialListOfPageNames only when
   * auto-cleanup is enabled; null otherwise, which makes cleanUpPagesFromTestCaseThread skip the
   * set difference.
   */
  protected Set<String> USER_PAGES_BEFORE_SETUP;
  protected Set<String> READONLY_DATAPAGES_BEFORE_SETUP;
  /**
   * Filled by cleanUpPagesFromTestCaseThread and then reduced to the names that did not exist
   * before setup.
   */
  protected Set<String> USER_PAGES_AFTER_CLEANUP;
  protected Set<String> READONLY_DATAPAGES_AFTER_CLEANUP;
  /**
   * Last test case rule page opened by getTestCaseRulePage; it is kept when a later open fails.
   */
  private ClipboardPage testCaseRulePage;

  /**
   * Page names that cleanup never removes, whether or not they appeared during the run;
   * isPageEligibleForRemoval adds prefix checks for two of them.
   */
  protected static final Set<String> BLOCKED_LIST_PAGES = new HashSet<>(Arrays.asList(
    "pxThread", "pxProcess", "pxRequestor", "AccessGroup", 
    "Application", "OperatorID", "TestRunOutput",
    "TestSuiteRunOutput", "RH_1", "TestRunResults",
    "TestSuiteResultParamPage", "TestSuiteRuleData",
    "LogProgress", "testCaseList",
    "pyCleanUpObjectsContainer", "InDetailedSuite"));
  /**
   * The flag indicating if this test case test has failed.
   */
  protected boolean hasTestFailed = false;

  /**
   * Comparator labels are compared with String.equals, so the incoming comparator must match the
   * spelling and case exactly, e.g. "IS Not Equals TO" for inequality.
   */
  public final static String COMPARATOR_EQUALS = "Is Equals To";
  public final static String COMPARATOR_NOTEQUALS = "IS Not Equals TO";
  public final static String COMPARATOR_CONTAINS = "Contains";
  public final static String COMPARATOR_STARTSWITH = "Starts With";
  public final static String COMPARATOR_ENDSWITH = "Ends With";
  public final static String COMPARATOR_ISEMPTY = "Is Empty";
  public final static String COMPARATOR_ISNOTEMPTY = "Is Not Empty";
  public final static String COMPARATOR_ISLESSTHAN = "Is Less Than";
  public final static String COMPARATOR_ISGREATERTHAN = "Is Greater Than";
  public final static String COMPARATOR_ISLESSTHANOREQUALTO = "Is Less Than Or Equal To";
  /**
   * Alternate form accepted only by the Double/Decimal evaluator; the integer, date and date-time
   * evaluators return false for it.
   */
  public final static String COMPARATOR_ISLESSTHANOREQUALTOWITHOUTSPACES = "IsLessThanOrEqualTo";
  public final static String COMPARATOR_ISGREATERTHANOREQUALTO = "Is Greater Than Or Equal To";
  public final static String COMPARATOR_EXISTS = "Exists";
  /**
   * Exists and Not exists are settled by presence checks in evaluateTestConditionAndReport before
   * any evaluator runs.
   */
  public final static String COMPARATOR_NOT_EXISTS = "Not exists";
  public final static String COMPARATOR_IS_NOT_NULL = "IsNotNull";
  public final static String COMPARATOR_HAS_ERRORS = "has errors";
  public final static String COMPARATOR_HAS_NO_ERRORS= "has no errors";
  public final static String COMPARATOR_ISTRUE = "Is True";
  public final static String COMPARATOR_ISFALSE = "Is False";
  /**
   * Is In and Is Not In always use the string evaluator, whose expected value is a '|' separated
   * list.
   */
  public final static String COMPARATOR_ISINLIST = "Is In";
  public final static String COMPARATOR_ISNOTINLIST = "Is Not In";

  /**
   * Prefix for values that failed conversion; evaluators record INVALID_VALUE + ":" + raw text,
   * e.g. "Invalid value:abc".
   */
  static String INVALID_VALUE = "Invalid value";

  /**
   * Property to hold result of a setup step
   */
  public static final String TEST_RESULT_SETUP_ERROR_FLAG = "pyIsSetupFailure";
  /**
   * Flag set by setPostRuleRunSetupFailed; unlike pyIsSetupFailure, runSetupHandler does not check
   * it before later setup steps.
   */
  public static final String TEST_RESULT_POSTRULERUN_SETUP_ERROR_FLAG = "pyIsPostRuleRunSetupFailure";
  public static final String TEST_RESULT_SETUP_ERROR_MESSAGE = "pySetupErrorMessage";

  /**
   * Property to hold result of a cleanup step
   */

  public static final String TEST_RESULT_CLEANUP_ERROR_FLAG = "pyIsCleanupFailure";
  public static final String TEST_RESULT_CLEANUP_ERROR_MESSAGE = "pyCleanupErrorMessage";

  /**
   * Both are set to "Failed" by setHasTestFailed, which picks one by the class of the results
   * page.
   */
  public static final String TEST_RESULT_RUN_STATUS = "pyTestCaseRunResult";
  public static final String TEST_SUITE_RESULT_RUN_STATUS = "pyTestSuiteRunResult";
  // Setup type run before the rule under test
  public static final String PRE_RUT_RUN = "PreRUTRun";
  // Setup type run after the rule under test
  public static final String POST_RUT_RUN = "PostRUTRun";
  // Start event of a setup step
  public static final String START = "Start";
  // End event of a setup step
  public static final String END = "End";

  /**
   * Fault properties written to the setup, post-run setup and cleanup failure info pages: step
   * number, stack trace text and message.
   */
  public static final String PY_FAULT_CODE = "pyFaultCode";
  public static final String PY_FAULT_DETAIL = "pyFaultDetail";
  public static final String PY_FAULT_REASON = "pyFaultReason";

  /**
   * Tracer event type passed to every logTraceEvent call in logMessage.
   */
  public static final String RTUC_TRACER_TYPE = "Unit Test Case";
  private static final String EXPECTED_EVAL_FAILURE = "Expression evaluation failed";
  /**
   * Name of the clipboard page that holds the keys of database objects to delete after the run.
   */
  private static final String CLEAN_UP_OBJECTS_CONTAINER = "pyCleanUpObjectsContainer";
  private static final String AUTO_CLEANUP_PROCESS = "pyAutoCleanupProcess";
  /**
   * Class of unit test case rules; isATestCase compares it case-insensitively with the start of
   * the current test instance key, and startTrackingDBOperations creates the auto-cleanup page in
   * it.
   */
  private static final String RTUC = "Rule-Test-Unit-Case";
  /**
   * List on the test case rule whose entries each hold a page name and saved page contents for
   * loadSavedClipboardPages.
   */
  private static final String TESTCASE_SETUP_PAGES = "pySetupPages";
  private static final String SETUP_PAGENAME = "pySetupPageName";
  private static final String SAVED_PAGE_DETAILS = "pyPageDetails";
  /**
   * Parameter holding the instance key of the test case or suite being run; an empty value turns
   * saved page loading and database object tracking into no-ops.
   */
  private static final String TESTCASE_INSKEY = "pzCurrentTestCaseInsKey";

  /**
   * Passed as the step page of decision-card tracer events; this class only reads it.
   */
  protected ClipboardPage outputPage;

  // Comparators whose expected value needs no expression evaluation
  public static final List<String> comparatorsListForSkippingExprEval = new ArrayList<>();

  /**
   * Tracer events of a test run: the first argument is a prefix that logMessage joins with the
   * step name supplied by the caller, the second the event name shown in the tracer.
   */
  public enum TRACER_EVENTS_RTUC {
    //Step method name followed by event name
    RTUC_START("", "Unit Test Case Begin"),
    RTS_START("", "Test Suite Begin"),

    //teardown
    CLEAR_RUT("", "Clear Rule-Under-Test"),
    // setup
    LOAD_SETUP_DP_START("Load setup datapage ","Setup step Begin"),
    LOAD_SETUP_DP_END("Load setup datapage ","Setup step End"),
    RUN_SETUP_DT_START("Apply setup data transform ","Setup step Begin"),
    RUN_SETUP_DT_END("Apply setup data transform ","Setup step End"),
    RUN_SETUP_ACT_START("Execute setup activity ","Setup step Begin"),
    RUN_SETUP_ACT_END("Execute setup activity ","Setup step End"),

    // Create-Data-Object
    RUN_SETUP_CREATE_DATA_OBJECT_START("Create setup data object ", "Setup step Begin"),
    RUN_SETUP_CREATE_DATA_OBJECT_END("Create setup data object ", "Setup step End"),

    // Load-Object
    RUN_SETUP_LOAD_OBJECT_START("Load setup object ", "Setup step Begin"),
    RUN_SETUP_LOAD_OBJECT_END("Load setup object ", "Setup step End"),

    //Create-Work Object
    RUN_SETUP_CREATE_WORK_OBJECT_START("Create setup work object ", "Setup step Begin"),
    RUN_SETUP_CREATE_WORK_OBJECT_END("Create setup work object ", "Setup step End"),

    //Run rule
    RUN_RUT("","Resolve and run rule "),

    //Verify expected run-time
    VERIFY_EXP_RUNTIME("","Verify expected run-time"),

    //setup pages and clipboard page removal
    LOAD_SETUP_PAGES_BEGIN("Start loading of setup pages","Setup step Begin"),
    LOAD_SETUP_PAGES_END("End loading setup pages","Setup step End"),
    START_SETUP_PAGE_LOAD("Start page load", "Page load"),
    END_SETUP_PAGE_LOAD("End page load", "End Load"),
    LOAD_SETUP_PAGE_FAIL("Setup page load failed", ""),
    REMOVE_PAGE_FROM_THREAD("Page removed",""),
    BEFORE_REMOVE_PAGE_FROM_THREAD("Begin page remove",""),
    REMOVE_PAGE_FROM_THREAD_FAIL("Page remove from clipboard failed",""),
    //db operations
    START_TRACKING_DB_OBJECTS("Start tracking of database objects creation", "Setup step Begin"),
    TEST_CASE_OPEN_FAIL("Test case open failed", ""),
    STOP_TRACKING_DB_OBJECTS("Stop tracking of database objects creation", ""),

    REMOVE_DB_OBJECTS_BEGIN("Begin deleting of database objects created during setup/tested rule run ", "Cleanup step Begin"),
    REMOVING_DB_OBJECT_BEGIN("Delete database objects begin", ""),
    REMOVING_DB_OBJECT_END("Database object deleted", ""),
    REMOVE_DB_OBJECTS_END("End of deletion of database objects created during setup/tested rule run ", "Cleanup step End"),

    // Post rule run setup
    LOAD_POST_RULE_RUN_SETUP_DP_START("Load post rule run setup datapage ","Setup step Begin"),
    LOAD_POST_RULE_RUN_SETUP_DP_END("Load post rule run setup datapage ","Setup step End"),
    POST_RULE_RUN_SETUP_DT_START("Apply post rule run setup data transform ","Setup step Begin"),
    POST_RULE_RUN_SETUP_DT_END("Apply post rule run setup data transform ","Setup step End"),
    POST_RULE_RUN_SETUP_ACT_START("Execute post rule run setup activity ","Setup step Begin"),
    POST_RULE_RUN_SETUP_ACT_END("Execute post rule run setup activity ","Setup step End"),
    POST_RULE_RUN_SETUP_LOAD_OBJECT_START("Load post rule run setup object ","Setup step Begin"),
    POST_RULE_RUN_SETUP_LOAD_OBJECT_END("Load post rule run setup object ","Setup step End"),

    //verify
    VERIFY_EXP_OP("","Verify expected output "),

    //teardown
    RUN_CLEANUP_ACT_START("Execute cleanup activity ","Cleanup step Begin"),
    RUN_CLEANUP_ACT_END("Execute cleanup activity ","Cleanup step End"),
    RUN_CLEANUP_DT_START("Apply cleanup data transform ","Cleanup step Begin"),
    RUN_CLEANUP_DT_END("Apply cleanup data transform ","Cleanup step End"),
    CLEAR_SETUP_DP("Remove setup datapage ","Cleanup step Begin"),
    CLEAR_SETUP_DP_END("Remove setup datapage ","Cleanup step End"),

    CLEAR_RUT_DP("","Clear Rule-Under-Test "),
    RTUC_END("","Unit Test Case End");


    // Step context
    private final static String SETUP = "Setup step ";
    private final static String CLEANUP = "Cleanup step ";
    private final static String BEGIN = "Begin";
    private final static String END = "End";
    private final static String VERIFY_EXPECTED_OP = "Verify expected output ";
    private final String eventName;
    private final String stepMethodName;


    /**
     * The prefix comes first and the event name second, the reverse of the field declarations
     * above.
     */
    TRACER_EVENTS_RTUC(String stepName,String eventName) {
      this.eventName = eventName;
      this.stepMethodName = stepName;
    }

    public String getEventName() {
      return eventName ;
    }

    public String getStepMethodName() {
      return stepMethodName;
    }

  }
  /**
   * Factory used to create the executor for a unit test case class.
   */
  private UnitTestCaseExecutorFactory unitTestCaseExecutorFactory = new UnitTestCaseExecutorFactory();

  /**
   * Same text as the message of the IllegalArgumentException that the numeric and date evaluators
   * raise for a blank value.
   */
  public static final String EMPTY_VALUE = "Empty Value Passed";

  static {
    // Filled once at class load; the list is public and mutable, and its entries match the
    // comparator labels above exactly.
    comparatorsListForSkippingExprEval.add("Exists");
    comparatorsListForSkippingExprEval.add("Not exists");
    comparatorsListForSkippingExprEval.add("Is False");
    comparatorsListForSkippingExprEval.add("Is True");
    comparatorsListForSkippingExprEval.add("Is Empty");
    comparatorsListForSkippingExprEval.add("Is Not Empty");
    comparatorsListForSkippingExprEval.add("IsNotNull");
  }

  /**
   * @return an instance of UnitTestCaseExecutorFactory object
   */
  protected UnitTestCaseExecutorFactory getUnitTestCaseExecutorFactory(){
    // Returns the factory created with this instance, so all callers on one test case object share
    // a single factory.
    return unitTestCaseExecutorFactory;
  }

  /**
   * Returns the RuleTraceInfo corresponding to the unit test case being run.
   * @return Object representing the rule trace information.
   */
  protected abstract RuleTraceInfo getRuleTraceInfo();

  /**
   * Accessor for the clipboard page containing test results.
   * @return the result clipboard page.
   */
  protected ClipboardPage getResultsPage() {
    // Null until initRTUC, initRTSuite or setResultsPage runs; every reporting method dereferences
    // it.
    return pgTestRunOutput;
  }

  /**
   * Mutator for the result clipboard page.
   * @param resultsPage the result clipboard page.
   */
  protected void setResultsPage(ClipboardPage resultsPage) {
    pgTestRunOutput = resultsPage;
  }

  /**
   * This method populates the localized values used to define the localized value for expected
   * and actual in test results. This method should be called while initialising the run process
   *
   */
  protected void populateLocalizedValues(){

    String caption = "pyCaption";
    // Each label is fetched as localized text for the pyCaption field with the given default
    // wording, and the byte argument is passed unchanged on every call. initRTUC calls this before
    // creating the results page; initRTSuite does not.
    INVALID_VALUE = tools.getLocalizedTextForString(caption,"Invalid value", (byte)1);
     BLANK_VALUE = tools.getLocalizedTextForString(caption,"blank", (byte)1);
     PROPERTY_NOT_FOUND = tools.getLocalizedTextForString(caption,"Property not found", (byte)1);
     PROPERTY_NOT_EXISTS = tools.getLocalizedTextForString(caption,"Property does not exist", (byte)1);
     PROPERTY_EXISTS = tools.getLocalizedTextForString(caption,"Property exists", (byte)1);
     PAGE_EXISTS = tools.getLocalizedTextForString(caption,"Page exists", (byte)1);
     PAGE_NOT_EXISTS = tools.getLocalizedTextForString(caption,"Page does not exist", (byte)1);
     PAGE_HAS_ERRORS = tools.getLocalizedTextForString(caption,"Page has errors", (byte)1);
     PAGE_HAS_NO_ERRORS = tools.getLocalizedTextForString(caption,"Page has no errors", (byte)1);
     PARAMETER_EXISTS = tools.getLocalizedTextForString(caption,"Parameter exists ", (byte)1);
     PARAMETER_NOT_EXISTS = tools.getLocalizedTextForString(caption,"Parameter does not exist", (byte)1);

  }
  /**
   * Returns the flag indicating if atleast one Test Assertion in this test case has failed.
   * @return  the hasTestFailed
   */
  public boolean isHasTestFailed() {
    return hasTestFailed;
  }

  /**
   * Sets the flag indicating if atleast one Test Assertion in this test case has failed.
   * @param hasTestFailed  the hasTestFailed to set
   */
  public void setHasTestFailed(boolean hasTestFailed) {
    // Writes Failed into the run-result property whatever flag value is passed, then stores the
    // flag; every caller in this class passes true.
    boolean isTestSuite = "Data-TestSuiteResults".equals(getResultsPage().getString("pxObjClass"));
    if (isTestSuite) {
      getResultsPage().putString("pyTestSuiteRunResult", "Failed");
    } else {
      getResultsPage().putString("pyTestCaseRunResult", "Failed");
    }
    this.hasTestFailed = hasTestFailed;
  }

  /**
   * Adds an unexpected result to the list of results in the supplied results page.
   * @param propertyName    Name of the failed property, or top level property for
   *                        non-property types.
   * @param expectedValue   Expected Value of the property evaluated
   * @param type            Type of the assertion that was applied on the property
   * @param comparator      Method
   * @param actualValue     Actual Value of the property / page note found
   * @param extraOutputProps extra output properties
   *
   */
  protected void setUnexpectedResults( String propertyName,
                                    String expectedValue,
                                    String type,
                                    String comparator,
                                    String actualValue,
                                    String[] extraOutputProps) {

    // Builds one unexpected-result row; a null expected value is shown as the property-not-found
    // label, and the row goes either straight to the results page or to the pending property card.
    ClipboardPage expectedOP = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
    expectedOP.putString("pyPropertyName", propertyName);
    expectedOP.putString("pyExpectedValue", expectedValue == null ? PROPERTY_NOT_FOUND: expectedValue.toString());
    expectedOP.putString(PROPERTY_MODE, type);
    expectedOP.putString("pyComparator", comparator);
    expectedOP.putString("pyActualValue", actualValue);

    // extraOutputProps must be non-null; when it is non-empty, its first three entries fill the
    // three extra result columns by position.
    if (extraOutputProps.length>0) { // store the context property information in the expected outputpage
      for (int i = 0; i < EXTRA_RESULT_COLUMNS.length; i++) {
        expectedOP.putString(EXTRA_RESULT_COLUMNS[i], extraOutputProps[i]);
      }
    }

    expectedOP.putString(".pyActualValue", actualValue);

    ClipboardProperty unExpectedResults = getResultsPage().getProperty(UNEXPECTED_RESULTS);

    // While setPropertyCardForResult is in effect, rows are collected on its temporary list so
    // setResultsOnPropertyCard can wrap them in one Property card.
    if (resultPathForPropertyCard == null) {
      unExpectedResults.add(expectedOP);
    }
    else {
      resultPathForPropertyCard.add(expectedOP);
    }
  }
  /**
   * Null outside a property card; otherwise the temporary list that collects rows for it.
   */
  private ClipboardProperty resultPathForPropertyCard = null;

  /**
   * This method updates the property card result path to temporary expected ouput page
   */
  protected void setPropertyCardForResult() {
    // Starts collecting rows for a Property card; it must be paired with setResultsOnPropertyCard,
    // which adds the card and resets this field to null.
    resultPathForPropertyCard = (tools.createPage(UNEXPECTED_RESULTS_CLASS, "")).getProperty(UNEXPECTED_RESULTS);
  }

  /**
   * This method is used to apply the property card result to the final result page
   */
  protected void setResultsOnPropertyCard() {
    // Requires setPropertyCardForResult since the last reset. The card is added to the results
    // page only if at least one row was collected, so zero failures leave the results untouched,
    // but the field is reset in either case.
    ClipboardProperty tempPropForResults = (getResultsPage()).getProperty(UNEXPECTED_RESULTS);
    ClipboardPage testCard = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
    testCard.putString(ASSERTION_TYPE, "Property");
    if (resultPathForPropertyCard.size() > 0) {
      testCard.move(resultPathForPropertyCard);
      tempPropForResults.add(testCard);
    }
    resultPathForPropertyCard = null;
  }


  /**
   * This method is used to apply the property card result to the final result page
   */
  protected void setResultsOnPropertyCard(String primaryPageName) {
    // Same as the method above, and also records the step page name on the card.
    ClipboardProperty tempPropForResults = (getResultsPage()).getProperty(UNEXPECTED_RESULTS);
    ClipboardPage testCard = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
    testCard.putString(ASSERTION_TYPE, "Property");
    testCard.putString(CARD_STEP_PAGE, primaryPageName);
    if (resultPathForPropertyCard.size() > 0) {
      testCard.move(resultPathForPropertyCard);
      tempPropForResults.add(testCard);
    }
    resultPathForPropertyCard = null;
  }


  /**
   * @param rutType    Name of rule type from where the rule details need to be retrieved
   * @param rutInsName Name of rule instance from where the rule details need to be retrieved
   */
  protected void retrieveAndSaveRUTDetails(String rutType, String rutInsName) {
    // An empty instance name skips the lookup, and any exception while opening the rule ends the
    // method silently, so the four rule details reach the results page only when the open
    // succeeds.
    if ("".equals(rutInsName)) {
      return;
    }
    ClipboardPage output = getResultsPage();
    ClipboardPage rutObject = null;
    try {
      PegaDatabase db = (PegaDatabase)tools.getDatabase();
      rutObject = db.open(rutType, rutInsName, true);
    } catch (Exception e) {
      return;
    }
    if (rutObject != null) {
      output.putString(".pyRecordInsKey", rutObject.getString("pzInsKey"));
      output.putString(".pyRuleUnderTestRuleSet", rutObject.getString("pyRuleSet"));
      output.putString(".pyRuleUnderTestRuleSetVersion", rutObject.getString("pyRuleSetVersion"));
      output.putString(".pyRuleUnderTestLabel", rutObject.getString("pyLabel"));
    }
  }


  /**
   * Adds an unexpected result to the list of results in the supplied results page.
   * @param outputPage      Clipboard page against which expected value need to be validated.
   * @param propertyName    Name of the property whose value is to be verified. Note that this
   *                        is the name of a scalar type property rather than a reference.
   * @param expectedValue   Expected Value of the property
   * @param type            Type of the property
   * @param comparator      How to compare
   * @param extraOutputProps extra output properties
   * @param expectedValueExpr the Expr for the expectedValue
   */
  protected void evaluateTestConditionAndReport(ClipboardPage outputPage,
                                                String propertyName,
                                                String expectedValue,
                                                String type,
                                                String comparator,
                                                String[] extraOutputProps,
                                                String expectedValueExpr) {

    // Checks one property condition on outputPage and records a row on failure. A null page fails
    // with the property-does-not-exist label before any trace text is built, so its trace carries
    // an empty description.
    String flagForLog = "False";
    StringBuilder propertyComparison = new StringBuilder();
    if (outputPage == null) {
      hasTestFailed = true;
      logMessage(
             TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
             flagForLog,
             outputPage,
             propertyComparison.toString() );
      setUnexpectedResults(propertyName, expectedValue, type, comparator, PROPERTY_NOT_EXISTS, extraOutputProps);
      return;
    }
    propertyComparison.append(outputPage.getName());
    // The trace text joins page name, dotted property, lower-cased comparator and expression, e.g.
    // page Out, property pyAmount, "Is Equals To" and 100 give "Out.pyAmount  is equals to  100";
    // names with or without a leading dot read the same.
    if (!propertyName.startsWith("."))
      propertyComparison.append(".");
    propertyComparison.append(propertyName).append("  ");
    propertyComparison.append(comparator.toLowerCase()).append("  ");
    propertyComparison.append(expectedValueExpr);

    String actualValue="";

    // Parameter references start with "param." in any case, and the name is the text after the
    // first dot, e.g. "Param.Total" reads parameter Total.
    if (propertyName != null && propertyName.toLowerCase().startsWith("param.")) {
      String paramOnParameterPage = propertyName.substring(propertyName.indexOf(".")+1, propertyName.length());

      // For value comparators the parameter's value is read and compared below; only Exists and
      // Not exists test presence on the parameter page.
      if (!"Exists".equals(comparator) && !"Not exists".equals(comparator)) {
       actualValue = tools.getParamValue(paramOnParameterPage);
      } else {
        Object paramObj = tools.getParameterPage().getParameterValue(paramOnParameterPage);
        if (paramObj == null) { // it doesn't exist
          if ("Not exists".equals(comparator)) {
             return; // ok
           }
          else if ("Exists".equals(comparator)) {
             hasTestFailed = true;
             logMessage(
                 TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
                 flagForLog,
                 outputPage,
                 propertyComparison.toString() );
             setUnexpectedResults(propertyName, "", type, comparator, PARAMETER_NOT_EXISTS, extraOutputProps);
             return;
          }
        } else {
           if ("Exists".equals(comparator)) {
             return; // It exists, ok!
           }
           else if ("Not exists".equals(comparator)) {
             hasTestFailed = true;
             logMessage(
                 TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
                 flagForLog,
                 outputPage,
                 propertyComparison.toString() );
             setUnexpectedResults(propertyName, "", type, comparator, PARAMETER_EXISTS, extraOutputProps);
             return;
           }
         }
      }
    } else {
      ClipboardProperty currentProperty = null;
      boolean isValueListOrGroup = false;
      try{
        // getIfPresent returns null for a missing property; a reference whose parent is a String
        // Group is sent to the catch block by throwing InvalidReferenceException, so group members
        // are read through their subscript.
        currentProperty = outputPage.getIfPresent(propertyName);
        if (propertyName.contains("."))
        {
          String parentPopertyName1 = propertyName.substring(0,propertyName.lastIndexOf('.'));

          if (outputPage.getIfPresent(parentPopertyName1)!=null)
          {
            if ("String Group".equals(outputPage.getIfPresent(parentPopertyName1).getModeName()))
              throw new InvalidReferenceException();
          }

        }
      }
      catch(InvalidReferenceException ex)
      {
          // The parent is the text before the last '.', and the subscript the text between the
          // last '(' and the last ')', e.g. "3" for a reference ending in "(3)". A String List
          // subscript is parsed as an integer index, a String Group subscript is used as the key,
          // and any other mode returns without recording a result.
          isValueListOrGroup = true;
          String parentPopertyName = propertyName.substring(0,propertyName.lastIndexOf('.'));
          String subscript = propertyName.substring(propertyName.lastIndexOf('(')+1,propertyName.lastIndexOf(')'));
          if ("String List".equals( outputPage.getProperty(parentPopertyName).getModeName())) {
            //Fetch the value enclosed in parentheses and typecast the same to int
            int index = Integer.parseInt(subscript);
            actualValue = outputPage.getProperty(parentPopertyName).getStringValue(index);
          }
          else if ("String Group".equals(outputPage.getProperty(parentPopertyName).getModeName())) {
            actualValue = outputPage.getProperty(parentPopertyName).getStringValue(subscript);
          }
          else {
            return;// the property reference is not a value list or group
          }
      }

      // A missing scalar property passes only Not exists; Exists records the does-not-exist label
      // with a blank expected value, and any other comparator records the not-found label with the
      // expected value.
      if (currentProperty == null ) {
        if (!isValueListOrGroup) {

          if ("Not exists".equals(comparator)) {
            return; // ok
          } else if ("Exists".equals(comparator)) {
            hasTestFailed = true;
            logMessage(
                TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
                flagForLog,
                outputPage,
                propertyComparison.toString());
            setUnexpectedResults(propertyName, "", type, comparator, PROPERTY_NOT_EXISTS, extraOutputProps);
            return; // all we want to do is print message
          }
          hasTestFailed = true;
          logMessage(
              TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
              flagForLog,
              outputPage,
              propertyComparison.toString());
          setUnexpectedResults(propertyName, expectedValue, type, comparator, PROPERTY_NOT_FOUND, extraOutputProps);
          return; // all we want to do is print message
        }
      }
      // A present property passes Exists at once and fails Not exists; other comparators go on to
      // read its value.
      if (!isValueListOrGroup)
      {
        if ("Exists".equals(comparator)) {
          return; // It exists, ok!
        } else if ("Not exists".equals(comparator)) {
          hasTestFailed = true;
          logMessage(
              TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
              flagForLog,
              outputPage,
              propertyComparison.toString());
          setUnexpectedResults(propertyName, "", type, comparator, PROPERTY_EXISTS, extraOutputProps);
          return;
        }

      }
      // Get value to compare
      if (!isValueListOrGroup) {
        actualValue = currentProperty.getStringValue();

      }
    }

    // If the evaluation of the 'expected value' resulted in failure
    // set the unxpected results
    if (expectedValue==null) {
      hasTestFailed = true;
      setUnexpectedResults(propertyName, "Expression evaluation failed ( "+expectedValueExpr + " ) ", type, comparator,
          actualValue.trim(), extraOutputProps);
      logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
          "Expression evaluation failed",
          outputPage,
          propertyComparison.toString());
    } else {
      // Compare the actual with the expected value and populate the test results
      TestConditionEvaluator evaluator;

      // Is In and Is Not In pass the type "Identifier", which getTCEvaluator does not list, so
      // they get the string evaluator whatever the property type. Both values are trimmed before
      // comparison.
      if (!"Is In".equals(comparator)&&!"Is Not In".equals(comparator))
        evaluator = getTCEvaluator(type, comparator);
      else
        evaluator = getTCEvaluator("Identifier", comparator);
      boolean testStatus = evaluator.evaluate(actualValue.trim(), expectedValue.trim());
      if (!testStatus) {
        hasTestFailed = true;
        // The recorded actual is the evaluator's converted value, with an empty string shown as
        // the blank label.
        setUnexpectedResults(propertyName, expectedValue, type, comparator, evaluator.getUnExpectedOP(), extraOutputProps);
        logMessage(
                TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
                flagForLog,
                outputPage,
                propertyComparison.toString());
      }
    }
  }

  /**
   * Evaluator for Integer, Number and TimeOfDay properties: convert parses both strings, and
   * evaluate compares the parsed ints with the comparator captured here.
   */
  private TestConditionEvaluator getTCEvaluatorForIntegerOrNumber(final String comparator) {

    return new TestConditionEvaluator() {
      int actual;

      int expected;

      @Override
      public void convert(String runTime, String expectedValue) throws Exception {

        // Both sides are converted before any exception is thrown, so each display value is
        // recorded even when both fail, and the exception from the later failure wins. E.g.
        // expected "" and actual "5" record the blank label and "5", then throw.
        Exception e = null;
        try {
          if (!"".equals(expectedValue)) {
            // Conversion goes through PRStringFormat.pegaToInteger; the stored display value is
            // the parsed int written back as text.
            this.expected = PRStringFormat.pegaToInteger('N', expectedValue, null);
            setExpectedOP(this.expected + "");
          } else {
            setExpectedOP(BLANK_VALUE);
            // thrown after both values are converted, so both blank values get recorded
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setExpectedOP(INVALID_VALUE + ":" + expectedValue);
          e = exc;
        }

        try {
          if (!"".equals(runTime)) {
            this.actual = PRStringFormat.pegaToInteger('N', runTime, null);
            setActualOP(this.actual + "");
          } else {
            setActualOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setActualOP(INVALID_VALUE + ":" + runTime);
          e = exc;
        }

        if (e != null)
          throw e;
      }

      private boolean integerEquals() {
        return this.actual == this.expected;
      }

      private boolean integerNotEquals() {
        return this.actual != this.expected;
      }

      private boolean integerLessThan() {
        return this.actual < this.expected;
      }

      private boolean integerGreaterThan() {
        return this.actual > this.expected;
      }

      private boolean integerLessThanEqualTo() {
        return this.actual <= this.expected;
      }

      private boolean integerGreaterThanEqualTo() {
        return this.actual >= this.expected;
      }

      @Override
      public boolean evaluate(String runTime, String expectedValue) {
        // When conversion fails, only Is Equals To can pass, and only when both sides were blank,
        // e.g. "" against "" passes but "" against "x" fails.
        if (!super.evaluate(runTime, expectedValue)) {
          if (comparator.equals(COMPARATOR_EQUALS)) {
            // Equal only when both the expected and actual are blank
            return BLANK_VALUE.equals(getExpectedOP()) && getExpectedOP().equals(getActualOP());

          } else {
            return false;
          }
        }

        // Defensive checks: after a successful convert both display values are set, and a null one
        // fails the condition with an empty display value.
        if (getActualOP() == null) {
          setActualOP("");
          return false;
        }
        if (getExpectedOP() == null) {
          setExpectedOP("");
          return false;
        }

        // Unknown comparators, including the no-space less-or-equal form, fail.
        if (comparator.equals(COMPARATOR_EQUALS)) {
          return integerEquals();
        } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
          return integerNotEquals();
        } else if (comparator.equals(COMPARATOR_ISLESSTHAN)) {
          return integerLessThan();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHAN)) {
          return integerGreaterThan();
        } else if (comparator.equals(COMPARATOR_ISLESSTHANOREQUALTO)) {
          return integerLessThanEqualTo();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHANOREQUALTO)) {
          return integerGreaterThanEqualTo();
        } else {
          return false; //FALSE
        }
      }


    };
  }

  /**
   * Evaluator for Double and Decimal properties; parsing uses pegaToDouble and the comparisons are
   * exact primitive double comparisons on the parsed values.
   */
  private TestConditionEvaluator getTCEvaluatorForDoubleOrDecimal(final String comparator) {
    return new TestConditionEvaluator() {
      double actual;
      double expected;

      @Override
      public void convert(String runTime, String expectedValue) throws Exception {

        // As in the integer evaluator, both sides are converted before the last captured exception
        // is thrown.
        Exception e = null;
        try {
          if (!"".equals(expectedValue)) {
            this.expected = PRStringFormat.pegaToDouble('E', expectedValue, null);
            setExpectedOP(this.expected + "");
          } else {
            setExpectedOP(BLANK_VALUE);
            // thrown after both values are converted, so both blank values get recorded
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setExpectedOP(INVALID_VALUE + ":" + expectedValue);
          e = exc;
        }

        try {
          if (!"".equals(runTime)) {
            this.actual = PRStringFormat.pegaToDouble('E', runTime, null);
            setActualOP(this.actual + "");
          } else {
            setActualOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setActualOP(INVALID_VALUE + ":" + runTime);
          e = exc;
        }

        if (e != null)
          throw e;

      }

      private boolean doubleEquals() {
        return this.actual == this.expected;
      }

      private boolean doubleNotEquals() {
        return this.actual != this.expected;
      }

      private boolean doubleLessThan() {
        return this.actual < this.expected;
      }

      private boolean doubleGreaterThan() {
        return this.actual > this.expected;
      }

      private boolean doubleLessThanEqualTo() {
        return this.actual <= this.expected;
      }

      private boolean doubleGreaterThanEqualTo() {
        return this.actual >= this.expected;
      }

      @Override
      public boolean evaluate(String runTime, String expectedValue) {
        // A failed conversion can pass only Is Equals To with both sides blank.
        if (!super.evaluate(runTime, expectedValue)) {
          if (comparator.equals(COMPARATOR_EQUALS)) {
            // Equal only when both the expected and actual are blank
            return BLANK_VALUE.equals(getExpectedOP()) && getExpectedOP().equals(getActualOP());

          } else {
            return false;
          }
        }

        if (getActualOP() == null) {
          setActualOP("");
          return false;
        }
        if (getExpectedOP() == null) {
          setExpectedOP("");
          return false;
        }
        if (comparator.equals(COMPARATOR_EQUALS)) {
          return doubleEquals();
        } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
          return doubleNotEquals();
        } else if (comparator.equals(COMPARATOR_ISLESSTHAN)) {
          return doubleLessThan();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHAN)) {
          return doubleGreaterThan();
        } else if (comparator.equals(COMPARATOR_ISLESSTHANOREQUALTO) || comparator.equals(COMPARATOR_ISLESSTHANOREQUALTOWITHOUTSPACES)) {
          return doubleLessThanEqualTo();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHANOREQUALTO)) {
          return doubleGreaterThanEqualTo();
        } else {
          return false; //FALSE
        }

      }


    };
  }

  /**
   * Evaluator for TrueFalse and True-False properties: the comparator alone decides, and the
   * expected value is only stored for display.
   */
  private TestConditionEvaluator getTCEvaluatorForBoolean(final String comparator) {
    return new TestConditionEvaluator() {
      @Override
      public void convert(String actualStringOP, String expectedValue) {
        setExpectedOP(expectedValue);

        // a blank actual value leaves the actual output unset
        if ("".equals(actualStringOP))return;
        // Only the exact lower-case text "true" becomes Boolean true; "TRUE", "yes" or "1" become
        // false.
        setActualOP(new Boolean(TRUE_VALUE.equals(actualStringOP)));
      }

      public boolean isTrue() {
        return (Boolean)getActualOP();
      }

      public boolean isFalse() {
        return !isTrue();
      }

      @Override
      public boolean evaluate(String runTime, String expectedValue) {
        // The base result is ignored because this convert never throws; a blank actual leaves the
        // value unset and fails, displayed as an empty string.
        super.evaluate(runTime, expectedValue);
        if (this.getActualOP() == null) {
          this.setActualOP("");
          return false;
        } else {
          // Only Is True and Is False are supported; any other comparator fails.
          if (comparator.equals(COMPARATOR_ISTRUE)) {
            return isTrue();
          } else if (comparator.equals(COMPARATOR_ISFALSE)) {
            return isFalse();
          } else {
            return false;
          }
        }
      }
    };
  }

  /**
   * Evaluator for Date properties: both sides are parsed with the yyyyMMdd pattern, and the
   * display values are the parsed dates formatted back with the same pattern.
   */
  private TestConditionEvaluator getTCEvaluatorForDate(final String comparator) {
    return new TestConditionEvaluator() {

      Date actual;
      Date expected;

      @Override
      public void convert(String actualValue, String expectedValue) throws Exception {

        Exception e = null;

        // Both sides are converted before the last captured exception is thrown, so both display
        // values are recorded.
        try {
          if (!"".equals(expectedValue)) {
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            this.expected = formatter.parse(expectedValue);
            setExpectedOP(formatter.format(this.expected));
          } else {
            setExpectedOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setExpectedOP(INVALID_VALUE + ":" + expectedValue);
          e = exc;
        }

        try {
          if (!"".equals(actualValue)) {
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            this.actual = formatter.parse(actualValue);
            setActualOP(formatter.format(this.actual));
          } else {
            setActualOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setActualOP(INVALID_VALUE + ":" + actualValue);
          e = exc;
        }
        if (e != null)
          throw e;
      }

      private boolean dateEquals() {
        return this.actual.compareTo(this.expected) == 0;
      }

      private boolean dateNotEquals() {
        return this.actual.compareTo(this.expected) != 0;
      }

      private boolean dateLessThan() {
        return this.actual.compareTo(this.expected) < 0;
      }

      private boolean dateGreaterThan() {
        return this.actual.compareTo(this.expected) > 0;
      }

      private boolean dateLessThanEqualTo() {
        return this.actual.compareTo(this.expected) <= 0;
      }

      private boolean dateGreaterThanEqualTo() {
        return this.actual.compareTo(this.expected) >= 0;
      }

      @Override
      public boolean evaluate(String actualValue, String expectedValue) {
        // With a failed conversion, Is Equals To passes only when both are blank, and Is Not
        // Equals To passes when at least one side is blank and the recorded values differ, e.g.
        // blank expected against actual "abc" (recorded as the invalid-value text) passes, while
        // blank against blank fails.
        if (!super.evaluate(actualValue, expectedValue)) {
          if (comparator.equals(COMPARATOR_EQUALS)) {
            // Equal only when both the expected and actual are blank
            return BLANK_VALUE.equals(getExpectedOP()) && getExpectedOP().equals(getActualOP());

          } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
            if (BLANK_VALUE.equals(getExpectedOP()) || BLANK_VALUE.equals(getActualOP())) {
              // At least one side is blank, compare the recorded outputs
              return !getExpectedOP().equals(getActualOP());
            } else
              return false;
          } else {
            return false;
          }
        }

        if (getActualOP() == null) {
          setActualOP("");
          return false;
        }
        if (getExpectedOP() == null) {
          setExpectedOP("");
          return false;
        }
        // After conversion, Date.compareTo orders the two parsed dates for each comparator.
        if (comparator.equals(COMPARATOR_EQUALS)) {
          return dateEquals();
        } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
          return dateNotEquals();
        } else if (comparator.equals(COMPARATOR_ISLESSTHAN)) {
          return dateLessThan();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHAN)) {
          return dateGreaterThan();
        } else if (comparator.equals(COMPARATOR_ISLESSTHANOREQUALTO)) {
          return dateLessThanEqualTo();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHANOREQUALTO)) {
          return dateGreaterThanEqualTo();
        } else {
          return false; //FALSE
        }
      }


    };
  }

  /**
   * Evaluator for Date Time properties: values must match yyyyMMdd'T'HHmmss.SSS followed by a
   * space and a zone name.
   */
  private TestConditionEvaluator getTCEvaluatorForDateTime(final String comparator) {
    return new TestConditionEvaluator() {

      Date actual;
      Date expected;

      @Override
      public void convert(String actualValue, String expectedValue) throws Exception {

        Exception e = null;

        try {
          if (!"".equals(expectedValue)) {
            // The formatter's zone is set from the text after the last space, e.g. "GMT", so the
            // formatted display value is written in the zone the value itself names.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS z");
            formatter.setTimeZone(TimeZone.getTimeZone(expectedValue.substring(expectedValue.lastIndexOf(' ') + 1, expectedValue.length())));
            this.expected = formatter.parse(expectedValue);
            setExpectedOP(formatter.format(this.expected));
          } else {
            setExpectedOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setExpectedOP(INVALID_VALUE + ":" + expectedValue);
          e = exc;
        }

        try {
          if (!"".equals(actualValue)) {
            // The actual value is parsed with its own zone, so two values naming different zones
            // are still compared as instants.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS z");
            formatter.setTimeZone(TimeZone.getTimeZone(actualValue.substring(actualValue.lastIndexOf(' ') + 1, actualValue.length())));
            this.actual = formatter.parse(actualValue);
            setActualOP(formatter.format(this.actual));
          } else {
            setActualOP(BLANK_VALUE);
            e = new IllegalArgumentException("Empty Value Passed");
          }
        } catch (Exception exc) {
          setActualOP(INVALID_VALUE + ":" + actualValue);
          e = exc;
        }
        if (e != null)
          throw e;
      }

      private boolean dateTimeEquals() {
        return this.actual.compareTo(this.expected) == 0;
      }

      private boolean dateTimeNotEquals() {
        return this.actual.compareTo(this.expected) != 0;
      }

      private boolean dateTimeLessThan() {
        return this.actual.compareTo(this.expected) < 0;
      }

      private boolean dateTimeGreaterThan() {
        return this.actual.compareTo(this.expected) > 0;
      }

      private boolean dateTimeLessThanEqualTo() {
        return this.actual.compareTo(this.expected) <= 0;
      }

      private boolean dateTimeGreaterThanEqualTo() {
        return this.actual.compareTo(this.expected) >= 0;
      }

      @Override
      public boolean evaluate(String actualValue, String expectedValue) {
        // Blank handling matches the Date evaluator: equal only when both are blank, not equal
        // when one side is blank and the recorded values differ.
        if (!super.evaluate(actualValue, expectedValue)) {
          if (comparator.equals(COMPARATOR_EQUALS)) {
            // Equal only when both the expected and actual are blank
            return BLANK_VALUE.equals(getExpectedOP()) && getExpectedOP().equals(getActualOP());

          } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
            if (BLANK_VALUE.equals(getExpectedOP()) || BLANK_VALUE.equals(getActualOP())) {
              // At least one side is blank, compare the recorded outputs
              return !getExpectedOP().equals(getActualOP());
            } else
              return false;
          } else {
            return false;
          }
        }

        if (getActualOP() == null) {
          setActualOP("");
          return false;
        }
        if (getExpectedOP() == null) {
          setExpectedOP("");
          return false;
        }
        if (comparator.equals(COMPARATOR_EQUALS)) {
          return dateTimeEquals();
        } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
          return dateTimeNotEquals();
        } else if (comparator.equals(COMPARATOR_ISLESSTHAN)) {
          return dateTimeLessThan();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHAN)) {
          return dateTimeGreaterThan();
        } else if (comparator.equals(COMPARATOR_ISLESSTHANOREQUALTO)) {
          return dateTimeLessThanEqualTo();
        } else if (comparator.equals(COMPARATOR_ISGREATERTHANOREQUALTO)) {
          return dateTimeGreaterThanEqualTo();
        } else {
          return false; //FALSE
        }
      }


    };
  }

  // Returns the evaluator for the given property type; its evaluate() method
  // converts both values and checks the test condition
  private TestConditionEvaluator getTCEvaluator(String type, String comparator) {
    // Maps a property type name to an evaluator: Integer, Number and TimeOfDay share the integer
    // evaluator, Double and Decimal the double evaluator, and TrueFalse/True-False, Date and Date
    // Time/DateTime have their own; every other name, including String and Identifier, gets a
    // string evaluator. A new evaluator is built on each call, so no state carries over between
    // conditions.
    TestConditionEvaluator eval = null;
    if ("Integer".equals(type) || "Number".equals(type) || "TimeOfDay".equals(type)) {
      eval = getTCEvaluatorForIntegerOrNumber(comparator);
    } else if ("Double".equals(type) || "Decimal".equals(type)) {
      eval = getTCEvaluatorForDoubleOrDecimal(comparator);
    } else if ("TrueFalse".equals(type) || "True-False".equals(type)) {
      eval = getTCEvaluatorForBoolean(comparator);
    } else if ("Date".equals(type)) {
      eval = getTCEvaluatorForDate(comparator);
    } else if ("Date Time".equals(type) || "DateTime".equals(type)) {
      eval = getTCEvaluatorForDateTime(comparator);
    } else {
      // String evaluator: convert trims only the actual value, so callers trim the expected value
      // themselves before calling evaluate.
      eval = new TestConditionEvaluator() {
        @Override
        public void convert(String runTime,
                        String expectedValue) {
          setActualOP(runTime.trim());
          setExpectedOP(expectedValue);
        }

        private boolean stringEquals() {
          // Case-sensitive comparison of the expected text against the actual text.
          return this.getExpectedOP().equals(this.getActualOP().toString());
        }

        private boolean stringNotEquals() {
          return !stringEquals();
        }

        private boolean stringContains() {
          return this.getActualOP().toString().contains(this.getExpectedOP().toString());
        }

        private boolean stringStartsWith() {
          return this.getActualOP().toString().startsWith(this.getExpectedOP().toString());
        }

        private boolean stringEndsWith() {
          return this.getActualOP().toString().endsWith(this.getExpectedOP().toString());
        }

        // Empty means the trimmed actual is the empty string; the expected value plays no part.
        private boolean stringIsEmpty() {
          return "".equals(this.getActualOP());
        }

        private boolean stringIsNotEmpty() {
          return !stringIsEmpty();
        }

        // Splits the expected text on '|' characters not preceded by a backslash, then turns each
        // escaped "\|" back into '|' before an exact match. E.g. expected "A|B\|C" gives "A" and
        // "B|C", so actual "B|C" passes and "B" fails.
        private boolean stringIsInList() {
          String expectedVals = (String) this.getExpectedOP();
          String actualVal = (String) this.getActualOP();
          boolean testStatus = false;
          // split on '|' unless it is escaped with a backslash
          Pattern pat = Pattern.compile("(?<!\\\\)\\|");
          String[] strarr = pat.split(expectedVals);
          for (String s:strarr) {
            testStatus = actualVal.equals(s.replace("\\|","|"));
            if(testStatus) {
              break;
            }
          }
          return testStatus;
        }

        private boolean stringIsNotInList() {
          return !stringIsInList();
        }


        @Override
        public boolean evaluate(String runTime, String expectedValue) {
          // Calls convert directly instead of the base evaluate, because string conversion cannot
          // fail; an unknown comparator fails.
          this.convert(runTime, expectedValue);
          if (comparator.equals(COMPARATOR_EQUALS)) {
            return stringEquals();
          } else if (comparator.equals(COMPARATOR_NOTEQUALS)) {
            return stringNotEquals();
          } else if (comparator.equals(COMPARATOR_CONTAINS)) {
            return stringContains();
          } else if (comparator.equals(COMPARATOR_STARTSWITH)) {
            return stringStartsWith();
          } else if (comparator.equals(COMPARATOR_ENDSWITH)) {
            return stringEndsWith();
          } else if (comparator.equals(COMPARATOR_ISEMPTY)) {
            return stringIsEmpty();
          } else if (comparator.equals(COMPARATOR_ISNOTEMPTY)) {
            return stringIsNotEmpty();
          } else if (comparator.equals(COMPARATOR_ISINLIST)) {
            return stringIsInList();
          } else if (comparator.equals(COMPARATOR_ISNOTINLIST)) {
            return stringIsNotInList();
          } else {
            return false; //FALSE
          }
        }


      };
    }

    return eval;
  }

  //Assertion value converter to be used for new assertion type
  private static class TestConditionEvaluator {
    /**
     * Base evaluator: subclasses convert raw text into comparable values, store display forms as
     * expectedOP and actualOP, and override evaluate to call this base evaluate first, whose
     * result reports whether conversion succeeded.
     */
    Object expectedOP = null;
    Object actualOP = null;

    public Object getActualOP() {
      return actualOP;
    }

    public void setActualOP(Object actualOP) {
      this.actualOP = actualOP;
    }

    public TestConditionEvaluator() {

    }

    /**
     * The default conversion does nothing, so the base evaluate returns true for this class.
     */
    public void convert(String runTime, String expectedValue) throws Exception {
    }

    public Object getExpectedOP() {
      return expectedOP;
    }

    public void setExpectedOP(Object expectedOP) {
      this.expectedOP = expectedOP;
    }

    /**
     * Display text for a failed condition; actualOP must be set, and an empty string is replaced
     * by the blank label.
     */
    public String getUnExpectedOP() {
      String returnValue = getActualOP().toString();
      if ("".equals(returnValue))
        return BLANK_VALUE;

      return returnValue;
    }

    public boolean evaluate(String runTime, String expectedValue) {
      try {
        convert(runTime, expectedValue);
        return true;
      } catch (Exception e) {
        return false;
      }
    }


  }

  /**
   * Runs a setup step: data page, data transform or activity.
   * @param ruleName           Name of rule to resolve
   * @param parameters         parameters required to resolve the rule
   * @param ruleType           Type of rule to resolve eg "Rule-Declare-Pages" / "Rule-Obj-Activity"
   * @param setupNo            Number of setup steps
   * @param pyObjClass         Object class to resolve rule.
   * @param extraRuleKeys      extra Rule keys to resolve rule.
   *
   */
  public void runSetup(
                       String ruleType,
                       String pyObjClass,
                       String ruleName,
                       String setupNo,
                       String[][] parameters,
                       String[] extraRuleKeys)
  {
    // Runs one setup step with parameters given as name/value rows. A recorded setup failure skips
    // the step, so the first failure stops every later setup step. Data transforms and activities
    // run on a new unnamed page of pyObjClass, and an unknown rule type does nothing.
    ClipboardPage primaryPageForDTorAct = null;
    if (isSetupFailed()) {
      return;
    }
    boolean isDataPage = true;
    try {
      // Load the parameters into the parameter page
      ParameterPage paramPage = createParameterPage(parameters);


      // Run appropriate rule.
      if (RUT_RULETYPE_DP.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_DP_START," ",null,ruleName,paramPage);
        runDataPage(ruleName,paramPage);
        logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_DP_END,"GOOD",null,ruleName,paramPage);
      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        isDataPage = false;
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running the data transform:" + ruleName);
        }
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_DT_START,"  ",primaryPageForDTorAct,ruleName,paramPage);
        runDataTransform(ruleName, pyObjClass,paramPage,primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_DT_END,"GOOD",primaryPageForDTorAct,ruleName,paramPage);
      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        isDataPage = false;
        //the activity runs on a new top level page
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_ACT_START,"  ",primaryPageForDTorAct,ruleName,paramPage);
        runActivity(ruleName, pyObjClass,paramPage,primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_ACT_END,"  ",primaryPageForDTorAct,ruleName,paramPage);
      }
    } catch (Throwable ex) {
      // The failure tracer event matches the rule type; the data-page end event is used when
      // isDataPage is still true.
      if (isDataPage) {
        logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_DP_END,"FAIL",primaryPageForDTorAct,"");
      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_DT_END,"FAIL",primaryPageForDTorAct,"");
      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_SETUP_ACT_END,"FAIL",primaryPageForDTorAct,"");
      }
      // Set the flags and message in result page to indicate a setup error
      StringWriter sw = new StringWriter();
      // The stack trace is captured as text and stored with the setup number and message on the
      // results page, then the step status is cleared so the failure is reported through the
      // results page.
      ex.printStackTrace(new PrintWriter(sw));
      setSetupFailed(setupNo, ex.getMessage(), sw.toString());
      tools.getStepStatus().clear();
    }
  }

  /**
   * Runs a setup step before the rule under test, using the current parameter page.
   * @param ruleName           Name of rule to resolve
   * @param ruleType           Type of rule to resolve eg "Rule-Declare-Pages" / "Rule-Obj-Activity"
   * @param setupNo            Number of setup steps
   * @param pyObjClass         Object class to resolve rule.
   * @param extraRuleKeys      extra Rule keys to resolve rule.
   *
   */
  public void runSetupNew(String ruleType, String pyObjClass, String ruleName, String setupNo, Object[] extraRuleKeys) {
      // Delegates with the current parameter page instead of building one, marking the step as run
      // before the rule under test.
      String setUpType = "PreRUTRun";
      runSetupHandler(ruleType, pyObjClass, ruleName, setupNo, extraRuleKeys, setUpType);
  }

  /**
   * Maps a setup phase, rule type and Start/End event to its tracer event. Post-run setup has no
   * Create-Data-Object or Create-Work-Object events, and unknown phases, types or events give
   * null, which logMessage ignores.
   */
  public TRACER_EVENTS_RTUC getTracerEventType(String setupType, String ruleType, String eventType) {
    TRACER_EVENTS_RTUC tracerEventRTUC = null;
    if ((setupType!=null) && setupType.equals(PRE_RUT_RUN)) {
      if (START.equals(eventType)) {
        switch (ruleType) {
          case RUT_RULETYPE_DP:
            tracerEventRTUC = TRACER_EVENTS_RTUC.LOAD_SETUP_DP_START;
            break;

          case RUT_RULETYPE_DT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_DT_START;
            break;

          case RUT_RULETYPE_ACTIVITY:
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_ACT_START;
            break;

          case CREATE_DATA_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_CREATE_DATA_OBJECT_START;
            break;

          case LOAD_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_LOAD_OBJECT_START;
            break;

          case CREATE_WORK_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_CREATE_WORK_OBJECT_START;
            break;

          default: break;
        }
      } else if (END.equals(eventType)) {
        switch (ruleType) {
          case RUT_RULETYPE_DP:
            tracerEventRTUC = TRACER_EVENTS_RTUC.LOAD_SETUP_DP_END;
            break;

          case RUT_RULETYPE_DT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_DT_END;
            break;

          case RUT_RULETYPE_ACTIVITY:
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_ACT_END;
            break;

          case CREATE_DATA_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_CREATE_DATA_OBJECT_END;
            break;

          case LOAD_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_LOAD_OBJECT_END;
            break;

          case CREATE_WORK_OBJECT :
            tracerEventRTUC = TRACER_EVENTS_RTUC.RUN_SETUP_CREATE_WORK_OBJECT_END;
            break;

          default: break;
        }
      }
    } else if ((setupType!=null) && setupType.equals(POST_RUT_RUN)) {
      if (START.equals(eventType)) {
        switch (ruleType) {
          case RUT_RULETYPE_DP:
            tracerEventRTUC = TRACER_EVENTS_RTUC.LOAD_POST_RULE_RUN_SETUP_DP_START;
            break;

          case RUT_RULETYPE_DT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_DT_START;
            break;

          case RUT_RULETYPE_ACTIVITY:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_ACT_START;
            break;

          case LOAD_OBJECT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_LOAD_OBJECT_START;
            break;

          default: break;
        }
      } else if (END.equals(eventType)) {
        switch (ruleType) {
          case RUT_RULETYPE_DP:
            tracerEventRTUC = TRACER_EVENTS_RTUC.LOAD_POST_RULE_RUN_SETUP_DP_END;
            break;

          case RUT_RULETYPE_DT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_DT_END;
            break;

          case RUT_RULETYPE_ACTIVITY:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_ACT_END;
            break;

          case LOAD_OBJECT:
            tracerEventRTUC = TRACER_EVENTS_RTUC.POST_RULE_RUN_SETUP_LOAD_OBJECT_END;
            break;

          default: break;
        }
      }
    }
    return tracerEventRTUC;
  }

  /**
   * Setup runs on the run record's primary page only for unit test cases whose rule under test is
   * not a data page, strategy, case type or flow.
   */
  private boolean shouldSetUpRunOnPrimaryPage(String strRUTRuleType) {
    return isATestCase()
             && !(RUT_RULETYPE_DP.equals(strRUTRuleType)) && !RUT_RULETYPE_STRATEGY.equals(strRUTRuleType)
             && !RUT_RULETYPE_CASETYPE.equals(strRUTRuleType) && !RUT_RULETYPE_FLOW.equals(strRUTRuleType);
  }
  private boolean isATestCase() {
    // True when the current test instance key begins with the unit test case class, compared
    // case-insensitively, e.g. a key starting "RULE-TEST-UNIT-CASE " qualifies.
    return tools.getParameterPage().getString("pzCurrentTestCaseInsKey").toLowerCase().startsWith(RTUC.toLowerCase());
  }
  /**
   * Returns the page named by the pzPrimaryPageNameForSetUpRules parameter, or null, in which case
   * runDataTransform and runActivity create a new page of the step's class.
   */
  private ClipboardPage primaryPageForSetUpAndCleanUp(String lclStrRuleType) {
    boolean shouldSetUpRunOnPrimaryPage = shouldSetUpRunOnPrimaryPage(lclStrRuleType);
    // For test cases of rules other than data pages, strategies, case types and flows,
    // setup runs on the page named by the pzPrimaryPageNameForSetUpRules parameter
    if (shouldSetUpRunOnPrimaryPage) {
      String primaryPgNameForSetUp = tools.getParameterPage().getString("pzPrimaryPageNameForSetUpRules");
      return tools.findPage(primaryPgNameForSetUp);
    }
    return null;
  }

  /**
   * Runs a setup step of the given type (data page, data transform, activity,
   * Create-Data-Object, Load-Object, Create-Work-Object) before or after the rule under test.
   * @param ruleType
   * @param pyObjClass
   * @param ruleName
   * @param setupNo
   * @param extraRuleKeys
   * @param setupType
   */

  public void runSetupHandler(String ruleType, String pyObjClass, String ruleName, String setupNo, Object[] extraRuleKeys, String setupType) {
    // Runs one setup step of any supported kind, before or after the rule under test, using the
    // shared parameter page. The primary page is resolved first so the failure tracer event can
    // carry it, and a recorded pre-run setup failure skips the step in either phase.
    ClipboardPage primaryPageForDTorAct = null;
    primaryPageForDTorAct = primaryPageForSetUpAndCleanUp(ruleType);
    boolean isDataPage = true;
    ParameterPage paramPage = tools.getParameterPage();
    if (isSetupFailed()) {
      return;
    }
    try{
      // Run appropriate rule.
      if (RUT_RULETYPE_DP.equals(ruleType)) {
        logMessage(getTracerEventType(setupType, ruleType, START), " ", null, ruleName, paramPage);
        runDataPage(ruleName, paramPage);
        logMessage(getTracerEventType(setupType, ruleType, END), "GOOD", null, ruleName, paramPage);

      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        isDataPage = false;
        logMessage(getTracerEventType(setupType, ruleType, START), "  ", primaryPageForDTorAct, ruleName, paramPage);
        runDataTransform(ruleName, pyObjClass, paramPage, primaryPageForDTorAct);
        logMessage(getTracerEventType(setupType, ruleType, END), "GOOD", primaryPageForDTorAct, ruleName, paramPage);
      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        isDataPage = false;
        logMessage(getTracerEventType(setupType, ruleType, START), "  ", primaryPageForDTorAct, ruleName, paramPage);
        runActivity(ruleName, pyObjClass, paramPage, primaryPageForDTorAct);
        logMessage(getTracerEventType(setupType, ruleType, END), "  ", primaryPageForDTorAct, ruleName, paramPage);
      } else if (CREATE_DATA_OBJECT.equals(ruleType)) {
        isDataPage = false;
        String pyLoadOnPageName = null;
        HashMap<String,String> classKeys = null;
        String pyAdditionalDataTransform = null;
        ClipboardPage newInstancePage = null;

        if (extraRuleKeys != null && extraRuleKeys.length ==3 ) {
          pyLoadOnPageName = (String)extraRuleKeys[0];
          classKeys = (HashMap)extraRuleKeys[1];
          pyAdditionalDataTransform = (String)extraRuleKeys[2];
        }

        newInstancePage = createNewInstancePage(ruleName, pyLoadOnPageName);
        primaryPageForDTorAct = newInstancePage;
        // Class keys are set as string properties before the optional data transform, which runs
        // in the data class on the same page.
        addClassKeysToClipboardPage(classKeys, newInstancePage);

        if (pyAdditionalDataTransform != null && pyAdditionalDataTransform.length() >= 1) {
          runDataTransform(pyAdditionalDataTransform, ruleName, paramPage, newInstancePage);
        }

        // The @baseclass activity pxCreateDatabaseObject is run on the prepared page; messages
        // left on the page become one exception carrying all of them.
        HashStringMap activityKeys = new HashStringMap();
        activityKeys.put("pxObjClass", "Rule-Obj-Activity");
        activityKeys.put("pyClassName", "@baseclass");
        activityKeys.put("pyActivityName", "pxCreateDatabaseObject");

        logMessage(getTracerEventType(setupType, ruleType, START),"  ",newInstancePage,ruleName, paramPage);
        tools.doActivity(activityKeys, newInstancePage, paramPage);
        if (newInstancePage.hasMessages()) {
          throw new RuntimeException(newInstancePage.getMessagesAll());
        }
        logMessage(getTracerEventType(setupType, ruleType, END), "  ",newInstancePage, ruleName, paramPage);
      } else if (LOAD_OBJECT.equals(ruleType)) {
        isDataPage = false;
        String pyLoadOnPageName = null;
        HashMap<String,String> classKeys = null;
        ClipboardPage newInstancePage = null;

        if (extraRuleKeys != null && extraRuleKeys.length ==2) { 
          pyLoadOnPageName = (String)extraRuleKeys[0];
          classKeys = (HashMap)extraRuleKeys[1];
        }
        newInstancePage = createNewInstancePage(ruleName, pyLoadOnPageName);
        primaryPageForDTorAct = newInstancePage;
        addClassKeysToClipboardPage(classKeys, newInstancePage);
        logMessage(getTracerEventType(setupType, ruleType, START),"  ",newInstancePage, ruleName, paramPage);
        // open db
        ClipboardPage resultPage = tools.getDatabase().open(newInstancePage, true);
        // A null open result raises a localized error naming the rule, which is recorded as a
        // setup failure.
        if (resultPage == null) {
          throw new RuntimeException(tools.getLocalizedTextForString("pyCaption", "pzUnableToOpenInstance\t" + ruleName, (byte) 1));
        }
        newInstancePage.replace(resultPage);
        if (newInstancePage.hasMessages()) {
          throw new RuntimeException(newInstancePage.getMessagesAll());
        }
        logMessage(getTracerEventType(setupType, ruleType, END), "  ",newInstancePage, ruleName, paramPage);
      } else if (CREATE_WORK_OBJECT.equals(ruleType)) {
        isDataPage = false;
        String pyLoadOnPageName = null;
        String pyAdditionalDataTransform = null;
        if (extraRuleKeys != null &&  extraRuleKeys.length == 2) {
          pyLoadOnPageName = (String) extraRuleKeys[0];
          pyAdditionalDataTransform = (String) extraRuleKeys[1];
        }
        ParameterPage params = tools.getParameterPage();
        params.putParamValue("ClassName", ruleName);
        params.putParamValue("Commit", "true");
        if (!pyAdditionalDataTransform.equals("")) {
          params.putParamValue("TransformRule", pyAdditionalDataTransform);
        }

        StringMap activityKeys = new HashStringMap();
        activityKeys.put("pxObjClass", "Rule-Obj-Activity");
        activityKeys.put("pyClassName", "Work-");
        // The Work- activity pxCreateTopCase runs on a placeholder page of the case class.
        activityKeys.put("pyActivityName", "pxCreateTopCase");
        //Create a dummy ClipBoard Page
        ClipboardPage newInstancePage = createNewInstancePage(ruleName,pyLoadOnPageName);
        logMessage(getTracerEventType(setupType,ruleType,START),"  ",newInstancePage,ruleName,paramPage);


        //Create input using activity
        tools.doActivity(activityKeys, newInstancePage, params);

        // When a page name was given, the created case is copied from pyTopCasePage into the named
        // page and pyTopCasePage is removed from the clipboard; otherwise the case stays on
        // pyTopCasePage.
        if (!pyLoadOnPageName.equals("")) {
          newInstancePage.replace(tools.findPage("pyTopCasePage"));
          ClipboardPage workPage = tools.findPage("pyTopCasePage");
          workPage.removeFromClipboard();
        }
        logMessage(getTracerEventType(setupType, ruleType, END), "  ", newInstancePage, ruleName, paramPage);
      }
    } catch (Throwable ex) {
      // isDataPage stays true for data pages and unknown kinds, which then report the data-page
      // end event of the phase.
      if(isDataPage) {
        logMessage(getTracerEventType(setupType, RUT_RULETYPE_DP, END), "FAIL", primaryPageForDTorAct, "");
      }
      else {
        logMessage(getTracerEventType(setupType, ruleType, END), "FAIL", primaryPageForDTorAct, "");
      }
      // Set the flags and message in result page to indicate a setup error
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      // Pre-run failures set the setup flag that blocks later steps, post-run failures set their
      // own flag, and any other phase records nothing.
      if (PRE_RUT_RUN.equals(setupType)) {
        setSetupFailed(setupNo, ex.getMessage(), sw.toString());
      } else if (POST_RUT_RUN.equals(setupType)) {
        setPostRuleRunSetupFailed(setupNo, ex.getMessage(), sw.toString());
      }
      tools.getStepStatus().clear();
    }
  }
  /**
   * A null or empty name creates an unnamed page of the class.
   */
  protected ClipboardPage createNewInstancePage(String className, String pageName) {
    ClipboardPage newInstancePage;
    if (pageName != null && pageName.length() >= 1) {
      newInstancePage = tools.createPage(className, pageName);
    } else {
      newInstancePage = tools.createPage(className, "");
    }
    return newInstancePage;
  }

  /**
   * Copies each key and value as a string property; the map must be non-null.
   */
  protected void addClassKeysToClipboardPage(HashMap<String,String> classKeys, ClipboardPage targetPage )
  {
    for (Map.Entry<String, String> entry : classKeys.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      targetPage.putString(key, value);
    }
  }

  /**
   * Skips null rows, rows with fewer than two entries and rows with an empty name, e.g.
   * {{"A","1"},{"","x"},null} yields only A=1.
   */
  public ParameterPage createParameterPage(String[][] parameters) {
    ParameterPage paramPage = new ParameterPage();
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] != null && parameters[i].length >= 2 && !"".equals(parameters[i][0]))
        paramPage.put(parameters[i][0], parameters[i][1]);
    }
    return paramPage;
  }



  /**
   * Runs a cleanup step: removes a data page, or runs a data transform or activity.
   * @param ruleType           Type of rule to resolve eg "Rule-Declare-Pages" / "Rule-Obj-Activity"
   * @param parameters         parameters required to resolve the rule
   * @param ruleName           Name of rule to resolve
   * @param setupNo            Number of the cleanup step
   * @param pyObjClass         Object class to resolve rule.
   * @param extraRuleKeys      extra Rule keys to resolve rule.
   *
   */
  public void runCleanup(
                         String ruleType,
                         String pyObjClass,
                         String ruleName,
                         String setupNo,
                         String[][] parameters,
                         String[] extraRuleKeys)
  {
    // Runs one cleanup step with the current parameter page; unlike setup it does not check
    // earlier failures, so every cleanup step is attempted. A data page is removed from the
    // clipboard, and data transforms and activities run on a new page of pyObjClass.
    boolean isDataPage = true;
    // Same rule as shouldSetUpRunOnPrimaryPage, computed inline here.
    boolean isATestCase = tools.getParameterPage().getString("pzCurrentTestCaseInsKey").toLowerCase().startsWith(RTUC.toLowerCase());
    boolean shouldCleanUpRunOnRunRecordPrimaryPage = isATestCase
                                                     && !(RUT_RULETYPE_DP.equals(ruleType)) && !RUT_RULETYPE_STRATEGY.equals(ruleType)
                                                     && !RUT_RULETYPE_CASETYPE.equals(ruleType) && !RUT_RULETYPE_FLOW.equals(ruleType);

    ParameterPage paramPage = tools.getParameterPage();

    String primaryPgNameForCleanUp = paramPage.getString("pzPrimaryPageNameForSetUpRules");
    ClipboardPage primaryPageForDTorAct = null;
    if (shouldCleanUpRunOnRunRecordPrimaryPage) {
      primaryPageForDTorAct = tools.findPage(primaryPgNameForCleanUp);
    }

    try {
       // Run appropriate rule.
      if (RUT_RULETYPE_DP.equals(ruleType)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Removing the data page:" + ruleName);
        }
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP," ",null,ruleName,paramPage);
        tools.removeDataPage(ruleName,paramPage);
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP_END,"GOOD",null,ruleName,paramPage);
      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        isDataPage = false;
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running the data transform:" + ruleName);
        }
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_START,"  ",primaryPageForDTorAct,ruleName,paramPage);
        runDataTransform(ruleName, pyObjClass,paramPage,primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_END,"GOOD",primaryPageForDTorAct,ruleName,paramPage);

      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        isDataPage = false;
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running the activity:" + ruleName);
        }
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_START,"  ",primaryPageForDTorAct,ruleName,paramPage);
        runActivity(ruleName, pyObjClass,paramPage,primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_END,"  ",primaryPageForDTorAct,ruleName,paramPage);
      }
    } catch (Throwable ex) {
      if (isDataPage) {
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP_END,"FAIL",primaryPageForDTorAct,"");
      } else if  (RUT_RULETYPE_DT.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_END,"FAIL",primaryPageForDTorAct,"");
      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_END,"FAIL",primaryPageForDTorAct,"");
      }
      // Set the flags and message in result page to indicate a cleanup error
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      // Failures go to the cleanup failure info and mark the test failed; the step status is
      // cleared as in setup.
      setCleanupFailed(setupNo, ex.getMessage(), sw.toString());
      tools.getStepStatus().clear();

    }

  }

  /**
   * Runs a cleanup step using the current parameter page.
   * @param ruleType    : type name of the cleanup rule
   * @param pyObjClass      : object class
   * @param ruleName  : name of the cleanup rule
   * @param setupNo   : cleanup number for the cleanup process
   * @param extraRuleKeys : keys required to access the rule
   */
  public void runCleanupNew(String ruleType, String pyObjClass, String ruleName, String setupNo, String[] extraRuleKeys) {
    // Variant without the primary-page lookup; the failure event is chosen from the rule type
    // alone, so an unknown type traces no failure event.
    ClipboardPage primaryPageForDTorAct = null;

    try {
      ParameterPage paramPage = tools.getParameterPage();
      // Run appropriate rule.
      if (RUT_RULETYPE_DP.equals(ruleType)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Removing the data page:" + ruleName);
        }
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP, " ", null, ruleName, paramPage);
        tools.removeDataPage(ruleName, paramPage); // clean it up
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP_END, "GOOD", null, ruleName, paramPage);
      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running the data transform:" + ruleName);
        }
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_START, "  ", primaryPageForDTorAct, ruleName, paramPage);
        runDataTransform(ruleName, pyObjClass, paramPage, primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_END, "GOOD", primaryPageForDTorAct, ruleName, paramPage);

      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running the activity:" + ruleName);
        }
        primaryPageForDTorAct = tools.createPage(pyObjClass, "");
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_START, "  ", primaryPageForDTorAct, ruleName, paramPage);
        runActivity(ruleName, pyObjClass, paramPage, primaryPageForDTorAct);
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_END, "  ", primaryPageForDTorAct, ruleName, paramPage);
      }
    } catch (Throwable ex) {
      if (RUT_RULETYPE_DP.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.CLEAR_SETUP_DP_END, "FAIL", primaryPageForDTorAct, "");
      } else if (RUT_RULETYPE_DT.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_DT_END, "FAIL", primaryPageForDTorAct, "");
      } else if (RUT_RULETYPE_ACTIVITY.equals(ruleType)) {
        logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_END, "FAIL", primaryPageForDTorAct, "");
      }
      // Set the flags and message in result page to indicate a cleanup error
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      setCleanupFailed(setupNo, ex.getMessage(), sw.toString());
      tools.getStepStatus().clear();

    }
  }

  /**
   * Opens the test case rule by its instance key on each call. A failed open is recorded as a
   * setup failure with code "0 (Setup Pages load)" and the previously cached page, null on first
   * use, is returned.
   */
  public ClipboardPage getTestCaseRulePage() {
    String insKeyOfTestCase = getTestCaseInsKey();
    try
    {
      testCaseRulePage = tools.getDatabase().open(insKeyOfTestCase,false);
    }
    catch(Exception ex)
    {
       logMessage(TRACER_EVENTS_RTUC.TEST_CASE_OPEN_FAIL,"FAIL",null,"",null);
       StringWriter sw = new StringWriter();
       ex.printStackTrace(new PrintWriter(sw));
       setSetupFailed("0 (Setup Pages load)","test case rule data failed to open during setup",sw.toString());
       tools.getStepStatus().clear();
    }
    return testCaseRulePage;
  }

  public String getTestCaseInsKey()
  {
    String unitTestCaseKey = tools.getParameterPage().getString(TESTCASE_INSKEY);
    // Returns "" when the parameter is missing or empty, never null.
    return unitTestCaseKey != null && !unitTestCaseKey.isEmpty() ? unitTestCaseKey : "";
  }

  public void loadSavedClipboardPages() {
    String currentPageName = "";
    // Loads the pages saved on the test case rule under their saved names and classes. Declarative
    // processing is switched off while contents are copied in and restored in finally, also on
    // failure. The first exception stops the loop and records a setup failure naming the page
    // being loaded; an empty instance key only traces begin and end.
    logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_PAGES_BEGIN,"GOOD",null,"",null);
    String testCasepzInsKey = getTestCaseInsKey();
    if(testCasepzInsKey != null && !testCasepzInsKey.isEmpty()) {
      try
      {
        // Open the test case and load the saved page details into memory.
        ClipboardPage testCasePage = getTestCaseRulePage();
        ClipboardProperty setupPages = testCasePage.getProperty(TESTCASE_SETUP_PAGES);
        ((PegaThread)tools.getThread()).disableClipboardDeclarativeProcessing();
        if (setupPages.size() > 0) {
          // Page list entries are 1-based, so i runs from 1 to size.
          for (int i=1; i<= setupPages.size(); i++) {
            ClipboardPage setupPage = setupPages.getPageValue(i);
             currentPageName = setupPage.getString(SETUP_PAGENAME);
             ClipboardPage pageDetails = setupPage.getPage(SAVED_PAGE_DETAILS);

             String pageClass = pageDetails.getString("pxObjClass");
             // A page is created with the saved class and name, then its contents are replaced by
             // the saved details.
             ClipboardPage dummyPageToReplace = tools.createPage(pageClass, currentPageName);

             logMessage(TRACER_EVENTS_RTUC.START_SETUP_PAGE_LOAD,"GOOD",dummyPageToReplace,"",null);
             dummyPageToReplace.replace(pageDetails);
             logMessage(TRACER_EVENTS_RTUC.END_SETUP_PAGE_LOAD,"GOOD",dummyPageToReplace,"",null);


          }
        }
      } catch (Exception ex) {
        // Set the flags and message in result page to indicate a setup error
        logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_PAGE_FAIL,"FAIL",null,"",null);
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        setSetupFailed("0 (Setup Pages)", " setup page loading failed for page: "+ currentPageName, sw.toString());
        tools.getStepStatus().clear();
      } finally {
        ((PegaThread)tools.getThread()).restoreClipboardDeclarativeProcessing();
      }
    }
    logMessage(TRACER_EVENTS_RTUC.LOAD_SETUP_PAGES_END,"GOOD",null,"",null);

  }

  public void prepareInitialListOfPageNames() {
    // Snapshots user page names and thread declarative page names; cleanUpPagesFromTestCaseThread
    // removes only pages absent from this snapshot.
    USER_PAGES_BEFORE_SETUP = tools.getThread().getPageNames();
    READONLY_DATAPAGES_BEFORE_SETUP = ((PegaThread)tools.getThread()).getThreadDeclarativePageNames();
  }


  public void cleanUpPagesFromTestCaseThread() {
    // Pages created during the run are the current names minus the snapshot, e.g. before {A, B}
    // and after {A, B, C} leaves only C for removal. Without a snapshot the whole current set is
    // used, filtered only by the block list.
    USER_PAGES_AFTER_CLEANUP = tools.getThread().getPageNames();
    READONLY_DATAPAGES_AFTER_CLEANUP = ((PegaThread)tools.getThread()).getThreadDeclarativePageNames();
    if(USER_PAGES_AFTER_CLEANUP!= null && USER_PAGES_BEFORE_SETUP!= null)
    USER_PAGES_AFTER_CLEANUP.removeAll(USER_PAGES_BEFORE_SETUP);
    if(READONLY_DATAPAGES_AFTER_CLEANUP!= null && READONLY_DATAPAGES_BEFORE_SETUP!= null)
    READONLY_DATAPAGES_AFTER_CLEANUP.removeAll(READONLY_DATAPAGES_BEFORE_SETUP);

    if (USER_PAGES_AFTER_CLEANUP!= null)
     removeSetOfPagesFromClipboard(USER_PAGES_AFTER_CLEANUP);
    if (READONLY_DATAPAGES_AFTER_CLEANUP!=null)
     removeSetOfPagesFromClipboard(READONLY_DATAPAGES_AFTER_CLEANUP);
  }

  /**
   * Each name that passes the block list is looked up and removed; a failed removal is recorded as
   * a cleanup failure and the loop goes on with the next name.
   */
  private void removeSetOfPagesFromClipboard(Set<String> pagesToBeRemoved) {
    ClipboardPage finalPagetoBeRemoved = null;
    Iterator<String> pagesIterator = pagesToBeRemoved.iterator();
    while(pagesIterator.hasNext())
    {
      String pageStringToBeRemoved = pagesIterator.next();
      if(isPageEligibleForRemoval(pageStringToBeRemoved))
      {
        finalPagetoBeRemoved = tools.findPage(pageStringToBeRemoved,true);
        if (finalPagetoBeRemoved!= null) {
          try
          {
            logMessage(TRACER_EVENTS_RTUC.BEFORE_REMOVE_PAGE_FROM_THREAD,"GOOD",finalPagetoBeRemoved,"",null);
            finalPagetoBeRemoved.removeFromClipboard();
            logMessage(TRACER_EVENTS_RTUC.REMOVE_PAGE_FROM_THREAD,"GOOD",null,"",null);
          }
          catch(Exception ex)
          {
            logMessage(TRACER_EVENTS_RTUC.REMOVE_PAGE_FROM_THREAD_FAIL,"FAIL",null,"",null);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            setCleanupFailed("System cleanup ", "Failed to remove page: "+pageStringToBeRemoved, sw.toString());
            tools.getStepStatus().clear();
          }
        }
      }
    }
  }

  private boolean isPageEligibleForRemoval(String pageToBeRemoved)
  {
    // Besides exact blocked names, any name starting with TestSuiteRunOutput or TestSuiteRuleData
    // is kept, e.g. TestSuiteRunOutput2.
    if(!BLOCKED_LIST_PAGES.contains(pageToBeRemoved) && !pageToBeRemoved.startsWith("TestSuiteRunOutput") && !pageToBeRemoved.startsWith("TestSuiteRuleData"))
    {
      return true;
    }
    else
    {
      return false;
    }

  }

  /**
   * Prepares tracking of database objects for the current test: the container page is created if
   * missing, a key from a previous run is cleared, the current instance key is stored when
   * present, and a Rule-Test-Unit-Case page named pyAutoCleanupProcess is created with save action
   * in-Progress. stopTrackingDBOperations clears the key and removes that page.
   */
  public void startTrackingDBOperations() {
    ClipboardPage CleanUpObjectsContainer = tools.findPage(CLEAN_UP_OBJECTS_CONTAINER);
    if (CleanUpObjectsContainer == null) {
      CleanUpObjectsContainer = tools.createPage("@baseclass", "pyCleanUpObjectsContainer");
    }

    if (CleanUpObjectsContainer!= null && !CleanUpObjectsContainer.getProperty(pzInsKey).isEmpty()) {
      CleanUpObjectsContainer.getProperty(pzInsKey).clearValue(); //If rerunning the test case , this needs to be cleared.
    }
    if (CleanUpObjectsContainer != null && !tools.getParameterPage().getString(TESTCASE_INSKEY).isEmpty())
    CleanUpObjectsContainer.putString(pzInsKey,tools.getParameterPage().getString(TESTCASE_INSKEY));
    ClipboardPage AutoCleanupProcess = (tools.createPage(RTUC,"pyAutoCleanupProcess"));
    AutoCleanupProcess.putString("pxInstanceSaveAction","in-Progress");
    logMessage(TRACER_EVENTS_RTUC.START_TRACKING_DB_OBJECTS,"GOOD",null,"",null);
  }

  public void stopTrackingDBOperations() {
    // Clears the stored instance key but keeps the container, so the tracked entries remain for
    // removeDBObjects.
    ClipboardPage CleanUpObjectsContainer = tools.findPage(CLEAN_UP_OBJECTS_CONTAINER);
    if (CleanUpObjectsContainer !=null) {
      ClipboardProperty previousinsKey = CleanUpObjectsContainer.getProperty(pzInsKey);
      if(previousinsKey!=null &&!previousinsKey.isEmpty())
      CleanUpObjectsContainer.getProperty(pzInsKey).setValue("");
    }

    ClipboardPage AutoCleanupProcess =tools.findPage(AUTO_CLEANUP_PROCESS);

    if(AutoCleanupProcess!=null) {
      AutoCleanupProcess.removeFromClipboard();
    }
    logMessage(TRACER_EVENTS_RTUC.STOP_TRACKING_DB_OBJECTS,"GOOD",null,"",null);
  }



  public void removeDBObjects() {
    // Deletes the database objects tracked for the current test instance key. The container's
    // pyExpectedResults list is searched for the entry with a matching pzInsKey; each non-empty
    // pyChildKey handle in it is deleted, and the entry is removed afterwards. Without a
    // container, a key or a matching entry, nothing is deleted.
    logMessage(TRACER_EVENTS_RTUC.REMOVE_DB_OBJECTS_BEGIN,"GOOD",null,"",null);
    ClipboardPage cleanupObj = tools.findPage(CLEAN_UP_OBJECTS_CONTAINER);

    // Only objects tracked for the current test case or suite are deleted
    String  currentTcaseOrTsuite = tools.getParameterPage().getString(TESTCASE_INSKEY);
    if (cleanupObj!=null && !currentTcaseOrTsuite.isEmpty()) {
      // One entry per test instance key, each holding the keys of the objects it created
      ClipboardProperty listOfTestInsKeys = cleanupObj.getProperty("pyExpectedResults");
      Iterator listOfTestInsKeysIterator = listOfTestInsKeys.iterator();
      ClipboardProperty listOfObjects = null;
      String insKeyValue;
      boolean isTestEntryFound = false;
      //Find the entry for the current test instance key
      while(listOfTestInsKeysIterator.hasNext()) {
        listOfObjects= (ClipboardProperty)listOfTestInsKeysIterator.next();
        insKeyValue = listOfObjects.getStringValue(pzInsKey);
        // The first matching entry is used; any later entry with the same key remains.
        if (insKeyValue.equals(currentTcaseOrTsuite)) {
          isTestEntryFound = true;
          break;
        }
      }

      if (isTestEntryFound)
      {
        //Remove the objects as they were created only for this Unit case
        ClipboardProperty listOfKeysToDelete = listOfObjects.getProperty("pyExpectedResults");
        Iterator listOfKeysToDeleteIterator= listOfKeysToDelete.iterator();
        while (listOfKeysToDeleteIterator.hasNext()) {
          String recordHandle = ((ClipboardProperty)listOfKeysToDeleteIterator.next()).getStringValue("pyChildKey");
          // A failed delete is traced with the cleanup activity end event and FAIL status and the
          // loop continues; it is not recorded as a cleanup failure on the results page.
          try {
            logMessage(TRACER_EVENTS_RTUC.REMOVING_DB_OBJECT_BEGIN, "GOOD", cleanupObj, "", null);
            if (!recordHandle.isEmpty())
            tools.getDatabase().delete(recordHandle, false, true, true, null);
            logMessage(TRACER_EVENTS_RTUC.REMOVING_DB_OBJECT_END, "GOOD", cleanupObj, "", null);
          } catch (Exception ex) {
              logMessage(TRACER_EVENTS_RTUC.RUN_CLEANUP_ACT_END, "FAIL", cleanupObj, "");
          }
        }
        listOfObjects.removeFromClipboard();
      }
    }
    logMessage(TRACER_EVENTS_RTUC.REMOVE_DB_OBJECTS_END,"GOOD",cleanupObj,"",null);
  }


  /**
   * Private method to run data transform.
   * @param dtName - Data transform name.
   * @param pyObjClass    Name of object class to apply rule to
   * @param paramPage    Name of the parameter page
   * @param primaryPage    Name of the primary Page
   */
  private void runDataTransform(String dtName, String pyObjClass,ParameterPage paramPage,ClipboardPage primaryPage) {
    // Reuse the top-level page or create a new one if none was previously used
    if (primaryPage == null)
      primaryPage = tools.createPage(pyObjClass, "");
    // The data transform is resolved from class and name through Rule-Obj-Model keys and applied
    // to the page with the given parameters.
    StringMap ruleKeys = new HashStringMap();
    ruleKeys.put("pxObjClass", RUT_RULETYPE_DT);
    ruleKeys.put("pyClassName", pyObjClass);
    ruleKeys.put("pyModelName", dtName);
    tools.applyModel(primaryPage, ruleKeys,paramPage);
  }

  /**
   * Private method to run data page.  If it doesn't exist, then throw exception.
   * @param dataPageName - Data page rule.
   * @param paramPage  - Name of the parameter page.
   * @throws RuntimeException if the data page doesn't exist or has messages
   */
  private ClipboardPage runDataPage(String dataPageName,ParameterPage paramPage) {
    // Loading works through findPage with parameters; a null page means the data page could not be
    // found, and messages on the loaded page are raised together as one exception.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Running the datapage:" + dataPageName);
    }
    ClipboardPage dp = tools.findPage(dataPageName,paramPage);
    if (dp == null) {
      throw new RuntimeException("Rule " + dataPageName + " doesn't exist");
    }
    if (dp.hasMessages()) {
      throw new RuntimeException(dp.getMessagesAll());
    }

    return dp;
  }



  /**
   * Private method to run an activity
   * @param actName - Activity name
   * @param pyObjClass    Name of object class to apply rule to
   * @param primaryPage    Name of the primary page
   */
  private void runActivity(String actName, String pyObjClass,ParameterPage paramPage,ClipboardPage primaryPage) {
    // Reuse the top-level page or create a new one if none was previously used
    if (primaryPage == null)
      primaryPage = tools.createPage(pyObjClass, "");
    // The activity is resolved from class and name and run on the primary page with the given
    // parameters.
    HashStringMap activityKeys = new HashStringMap();
    activityKeys.put("pxObjClass", RUT_RULETYPE_ACTIVITY);
    activityKeys.put("pyClassName", pyObjClass);
    activityKeys.put("pyActivityName", actName);
    tools.doActivity(activityKeys, primaryPage,paramPage);
  }

  /**
   * Base preparation method that sets the results page for the execution
   */
  public void initRTUC() {
    // The start event is traced, the page snapshot is taken before any setup runs, labels are
    // localized, and only then is the TestRunOutput results page created for reporting.
    logMessage(TRACER_EVENTS_RTUC.RTUC_START,"");
    if(tools.getParameterPage().getAsBoolean("pzIsAutoCleanUpEnabled"))
      prepareInitialListOfPageNames();
    populateLocalizedValues();
    setResultsPage(tools.createPage(RESULT_CLASS, "TestRunOutput"));
  }

  /**
   * Preparation method that sets the results page for a test suite run
   */
  public void initRTSuite() {
    // The RTS_START event matches no case in logMessage, so it produces no trace. Suite runs
    // create a Data-TestSuiteResults page named by the TestSuiteResultParamPage parameter, or
    // TestSuiteRunOutput when it is empty, and labels are not localized here.
    logMessage(TRACER_EVENTS_RTUC.RTS_START,"");
    if(tools.getParameterPage().getAsBoolean("pzIsAutoCleanUpEnabled"))
      prepareInitialListOfPageNames();
    ParameterPage paramPage = tools.getParameterPage();
    if (paramPage != null && paramPage.getString("TestSuiteResultParamPage") != null
            && !(paramPage.getString("TestSuiteResultParamPage").equals(""))) {
        setResultsPage(tools.createPage("Data-TestSuiteResults", paramPage.getString("TestSuiteResultParamPage")));
    } else {
        setResultsPage(tools.createPage("Data-TestSuiteResults", "TestSuiteRunOutput"));
    }
}

  /**
   * Called when the setup method fails.
   * It sets the flag and property details on the test results clipboard page
   * @param setUpNum
   * @param errorMsg
   */
  public void setSetupFailed(String setUpNum, String errorMsg, String stackTrace) {
    // Marks the test failed, raises the setup flag that makes later setup steps skip, and writes
    // code, stack trace and message onto the single pySetupFailureInfo page, so a later failure
    // overwrites earlier details.
    setHasTestFailed(true);
    getResultsPage().putString(TEST_RESULT_SETUP_ERROR_FLAG, "true");
    ClipboardPage setupFailureInfo = getResultsPage().getProperty("pySetupFailureInfo").getPageValue();
    setupFailureInfo.putString(PY_FAULT_CODE, setUpNum);
    setupFailureInfo.putString(PY_FAULT_DETAIL, stackTrace);
    setupFailureInfo.putString(PY_FAULT_REASON, errorMsg);

  }

  /**
   * This method is used to set the post rule run setup failed on result page with fault code, detail and reason
   * @param setUpNum
   * @param errorMsg
   * @param stackTrace
   */
  public void setPostRuleRunSetupFailed(String setUpNum, String errorMsg, String stackTrace) {
    // Same as setSetupFailed, but on the post-run flag and the pyPostRuleRunSetupFailureInfo page.
    setHasTestFailed(true);
    getResultsPage().putString(TEST_RESULT_POSTRULERUN_SETUP_ERROR_FLAG, "true");
    ClipboardPage setupFailureInfo = getResultsPage().getProperty("pyPostRuleRunSetupFailureInfo").getPageValue();
    setupFailureInfo.putString(PY_FAULT_CODE, setUpNum);
    setupFailureInfo.putString(PY_FAULT_DETAIL, stackTrace);
    setupFailureInfo.putString(PY_FAULT_REASON, errorMsg);

  }

  /**
   * Called when the cleanup method fails.
   * It sets the flag and property details on the test results clipboard page.
   * It also sets the hasTestFailed flag.
   * @param setUpNum
   * @param errorMsg
   */
  public void setCleanupFailed(String setUpNum,String errorMsg,String stackTrace) {
    setHasTestFailed(true);
    getResultsPage().putString(TEST_RESULT_CLEANUP_ERROR_FLAG, "true");
    // Fault details go on the page returned by getPropertyValue(-1) of pyCleanupFailureInfo rather
    // than on a single page property as in the setup variants.
    ClipboardPage cleanUpFailureInfo = getResultsPage().getProperty("pyCleanupFailureInfo").getPropertyValue(-1).getPageValue();
    cleanUpFailureInfo.putString(PY_FAULT_CODE, setUpNum);
    cleanUpFailureInfo.putString(PY_FAULT_DETAIL, stackTrace);
    cleanUpFailureInfo.putString(PY_FAULT_REASON, errorMsg);
  }

  public boolean isSetupFailed(){
    // Read by runSetup and runSetupHandler before each step; requires the results page to be set.
    return getResultsPage().getBoolean(TEST_RESULT_SETUP_ERROR_FLAG);
  }

  public boolean isPostRuleRunSetupFailed() {
    return getResultsPage().getBoolean(TEST_RESULT_POSTRULERUN_SETUP_ERROR_FLAG);
  }

  public boolean isCleanupFailed(){
    return getResultsPage().getBoolean(TEST_RESULT_CLEANUP_ERROR_FLAG);
  }

  /**
   * Preprocess the trace args and write the trace event
   *
   * @param trace_event
   * @param status
   */
  protected void logMessage(TRACER_EVENTS_RTUC trace_event,String status) {
      // Shorthand with no step page, an empty step name and no parameter page.
      logMessage(trace_event, status, null, "");
  }
  protected void logMessage(TRACER_EVENTS_RTUC trace_event,String status, ClipboardPage stepPage,String stepMethodName) {
    logMessage(trace_event, status, stepPage, stepMethodName, null);
  }

  protected void logMessage(TRACER_EVENTS_RTUC trace_event, String status, ClipboardPage stepPage, String stepMethodName, StringMap parameterPage) {

    // A null event, as getTracerEventType returns for unmapped steps, is ignored. RTS_START and
    // TEST_CASE_OPEN_FAIL match no case below, so they produce no trace.
    if (trace_event == null)
      return;

    if(stepMethodName == null)
      stepMethodName = "";
    switch(trace_event) {

      // These events use the logTraceEvent overload without the extra boolean flag; the step text
      // is the event prefix plus the caller's step name.
      case CLEAR_RUT:
      case CLEAR_RUT_DP:
      case CLEAR_SETUP_DP:
      case LOAD_SETUP_DP_START:
      case LOAD_POST_RULE_RUN_SETUP_DP_START:
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            trace_event.getStepMethodName()+stepMethodName,
            false,
            stepPage,
            parameterPage,
            null);
        break;

      // Start and progress events pass the extra true flag and the parameter page.
      case RUN_SETUP_CREATE_DATA_OBJECT_START:
      case RUN_SETUP_CREATE_WORK_OBJECT_START:
      case RUN_SETUP_LOAD_OBJECT_START:
      case RUN_SETUP_ACT_START:
      case RUN_SETUP_DT_START:
      case RUN_RUT:
      case RUN_CLEANUP_ACT_START:
      case RUN_CLEANUP_DT_START:
      case POST_RULE_RUN_SETUP_ACT_START:
      case POST_RULE_RUN_SETUP_DT_START:
      case POST_RULE_RUN_SETUP_LOAD_OBJECT_START:
      case LOAD_SETUP_PAGES_BEGIN:
      case START_SETUP_PAGE_LOAD:
      case LOAD_SETUP_PAGE_FAIL:
      case END_SETUP_PAGE_LOAD:
      case LOAD_SETUP_PAGES_END:
      case BEFORE_REMOVE_PAGE_FROM_THREAD:
      case REMOVE_PAGE_FROM_THREAD_FAIL:
      case REMOVE_PAGE_FROM_THREAD:
      case START_TRACKING_DB_OBJECTS:
      case STOP_TRACKING_DB_OBJECTS:
      case REMOVE_DB_OBJECTS_BEGIN:
      case REMOVE_DB_OBJECTS_END:
      case REMOVING_DB_OBJECT_BEGIN:
      case REMOVING_DB_OBJECT_END:
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            trace_event.getStepMethodName()+stepMethodName,
            false,
            stepPage,
            true,
            parameterPage,
            null);
        break;
      case VERIFY_EXP_RUNTIME:
        // The step text is built from the results page, e.g. "Actual: 3.2/Expected: 2.0" from
        // pyActualElapsedTime and pyElapsedTimeForAutomatedTest.
        StringBuilder sb = new StringBuilder();
        sb.append("Actual: ").append(getResultsPage().getString("pyActualElapsedTime")) .append("/")
        .append("Expected: ").append(getResultsPage().getString("pyElapsedTimeForAutomatedTest"));
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            sb.toString(),
            false,
            stepPage,
            true,
            null,
            null);
        sb=null;
        break;
      case LOAD_SETUP_DP_END:
      case RUN_SETUP_DT_END:
      case RUN_SETUP_ACT_END:
      case RUN_CLEANUP_ACT_END:
      case RUN_CLEANUP_DT_END:
      case CLEAR_SETUP_DP_END:
      case RUN_SETUP_CREATE_DATA_OBJECT_END:
      case RUN_SETUP_CREATE_WORK_OBJECT_END:
      case RUN_SETUP_LOAD_OBJECT_END:
      case POST_RULE_RUN_SETUP_ACT_END:
      case POST_RULE_RUN_SETUP_DT_END:
      case LOAD_POST_RULE_RUN_SETUP_DP_END:
      case POST_RULE_RUN_SETUP_LOAD_OBJECT_END:
        // End events request a stack trace only when the status is FAIL.
        boolean aStackTrace = false;
        if("FAIL".equals(status)) {
          aStackTrace=true;
        }
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            trace_event.getStepMethodName()+stepMethodName,
            aStackTrace,
            stepPage,
            true,
            parameterPage,
            null);
        break;

      case VERIFY_EXP_OP:
        // Verification events use the caller's text alone as the step text, with no event prefix
        // and no parameters.
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            stepMethodName,
            false,
            stepPage,
            true,
            null,
            null );
        break;
      case RTUC_END:
      case RTUC_START:
        // Test case start and end trace only the event's own prefix, which is empty for these two.
        pega.logTraceEvent(
            RTUC_TRACER_TYPE,
            trace_event.getEventName(),
            status,
            getRuleTraceInfo(),
            getRuleTraceInfo().getInsKey(),
            trace_event.getStepMethodName(),
            false,
            stepPage,
            null,
            null);
        break;
    }
  }

  /**
   * An inner class to instantiate the RTUC Executor Class
   */
  protected class UnitTestCaseExecutorFactory {

    /**
     * This method creates the instance of the Unit Test Case Executor class for the given pxObjClass.
     * The executor is constructed with this test case's PublicAPI.
     *
     * @param pxObjClass this string contains the pxObjClass for which the executor needs to be created
     * @return the unitTestCaseExecutor object of that pxObjClass
     */
    public UnitTestCaseExecutor createUnitTestCaseExecutor(String pxObjClass) throws Throwable{

      // The executor class must be in this package, have a public constructor taking PublicAPI and
      // implement UnitTestCaseExecutor; it is built with this test case's tools. Any failure is
      // logged with its cause and rethrown as a plain Exception holding only the cause's text.
      UnitTestCaseExecutor unitTestCaseExecutor = null;

      try {
        //converting the pxObjClass to valid class name, to be able to use later dynamically using Java Reflection
        //For example : if pxObjClass is Rule-Decision-If then the formattedClassName will be RuleDecisionIf
        //And unit test case executor is named accordingly for e.g. RuleDecisionIfTCExecutor is for Rule-Decision-IF
        // For eg ::  com.lanritec.belvarex.pub.runtime.  + RuleDecisionIf  + TCExecutor
        String formattedClassName = "com.lanritec.belvarex.pub.runtime."
          + pxObjClass.replace("-", "").trim() + "TCExecutor";

        //To initiate the instance for that unit test case executor,
        // that Java class needs to be retrieved first
        //using java reflection by the class name
        Class c = Class.forName(formattedClassName);

        //After getting the java object of the class, the constructor for the object is retrieved.
        Constructor cons = c.getConstructor(PublicAPI.class);

        //Then using that constructor the instance of the unit test case executor object is created.
        unitTestCaseExecutor = (UnitTestCaseExecutor)cons.newInstance(tools);
      } catch (Throwable e) {
        oLog.error("Exception occurred while finding UnitTestCase Executor for pxObjClass: " + pxObjClass, e);
        throw new Exception(e.toString());
      }

      //returning the unit test case executor instance of the pxObjClass
      return unitTestCaseExecutor;
    }
  }

  /**
   * This class holds the Test Condition.
   *
   */
  public static class TestCondition {
    /**
     * Value holder for one condition of a card; the method-name fields name generated methods
     * called by reflection, and their empty-string defaults mean no such method.
     */
    private String comparator;
    private String expectedValue = "";
    private String actualValue;
    private String propName;
    private String propType;
    private boolean hasFailed = false;
    private String[] extraOutputProps = null;
    private String expectedExprEvalMethodName = "";
    private String actualValueMethodName = "";
    /**
     * Null until the list card stores the evaluated expected value, or the expression-failure
     * text, for display.
     */
    private String expectedExprEvalValue = null;
    /**
     * 1-based input row number for decision conditions; 0 for other conditions.
     */
    private int index = 0;

    public String getExpectedExprEvalValue() {
      return expectedExprEvalValue;
    }


    public void setExpectedExprEvalValue(String expectedExprEvalValue) {
      this.expectedExprEvalValue = expectedExprEvalValue;
    }


    public int getIndexForThisIteration(){
      return index;
    }


    public void setIndexForThisIteration(int index) {
      this.index = index;
    }


    public String getExpectedExprFunction() {
      return expectedExprEvalMethodName;
    }


    public void setExpectedExprFunction(String expectedExprFunction) {
      this.expectedExprEvalMethodName = expectedExprFunction;
    }


    public String getActualValueFunction() {
      return actualValueMethodName;
    }


    public void setActualValueFunction(String actualValueFunction) {
      this.actualValueMethodName = actualValueFunction;
    }


    public boolean hasFailed() {
      return hasFailed;
    }


    public void setFailed() {
      this.hasFailed = true;
    }


    public String getPropName() {
      return propName;
    }


    public void setPropName(String propName) {
      this.propName = propName;
    }


    public String getPropType() {
      return propType;
    }


    public void setPropType(String propType) {
      this.propType = propType;
    }


    public String getActualValue() {
      return actualValue;
    }


    public void setActualValue(String actualValue) {
      this.actualValue = actualValue;
    }


    public String getComparator() {
      return comparator;
    }


    public void setComparator(String comparator) {
      this.comparator = comparator;
    }


    public String getExpectedValue() {
      return expectedValue;
    }


    public void setExpectedValue(String expectedValue) {
      this.expectedValue = expectedValue;
    }


    public void setExtraOutputProps(String[] extraOutputProps) {
      this.extraOutputProps = extraOutputProps;
    }


    public String[] getExtraOutputProps() {
      return extraOutputProps;
    }

  }

  /**
   * This class holds the test case card.
   *
   */
  public static class TestCaseCard {
    /**
     * Definition of one assertion card with its conditions; evaluation writes the pass status and
     * display values back onto it.
     */
    private String assertType;
    private String listContext;
    private String listAppearance;
    private String comparator;
    private String stepPageName;
    private String stepPageClass;
    private String expectedValue = "";
    private String actualValue; // This will be evaluted during execution, and put to actual result page
    private String comment;
    /**
     * Empty-string defaults mean no generated step page, filter or count method; the evaluation
     * methods test for "" before calling them.
     */
    private String stepPageMethodName ="";
    private String listFilter = "";
    private String listFilterMethodName = "";
    /**
     * Holds the generated method that evaluates the card-level expected value; result count, work
     * status and assigned-to cards all read it.
     */
    private String listCounttMethodName = "";

    private String className;
    private boolean assertionattachtolist = false;

    /**
     * When true, a failed runtime assertion with a non-empty expected time fails the card;
     * otherwise it only adds a result row.
     */
    private boolean failTestBasedonRuntime = false;

    public boolean isFailTestBasedonRuntime() {
      return failTestBasedonRuntime;
    }

    public void setFailTestBasedonRuntime(boolean failTestBasedonRuntime) {
      this.failTestBasedonRuntime = failTestBasedonRuntime;
    }

    public boolean isAssertionAttachtolist() {
      return assertionattachtolist;
    }

    public void setAssertionAttachtoList() {
      this.assertionattachtolist = true;
    }


    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }


    public String getStepPageMethodName() {
      return stepPageMethodName;
    }

    public void setStepPageMethodName(String stepPageMethodName) {
      this.stepPageMethodName = stepPageMethodName;
    }

    public String getListFilterMethodName() {
      return listFilterMethodName;
    }

    public void setListFilterMethodName(String listFilterMethodName) {
      this.listFilterMethodName = listFilterMethodName;
    }

    public String getListCountMethodName() {
      return listCounttMethodName;
    }

    public void setListCountMethodName(String listCounttMethodName) {
      this.listCounttMethodName = listCounttMethodName;
    }

    public String getListFilter() {
      return listFilter;
    }

    public void setListFilter(String listFilter) {
      this.listFilter = listFilter;
    }
    private List<TestCondition> conditionsList = new ArrayList<>();
    private ClipboardPage results;

    public String getActualValue() {
      return actualValue;
    }


    public void setActualValue(String actualValue) {
      this.actualValue = actualValue;
    }


    /**
     * Reset to true by evaluateCardAndReport before each evaluation; the per-type methods set it
     * false on failure.
     */
    private boolean cardAssertionStatus; // This is used during execution to set the final results

    public boolean isCardAssertionStatus() {
      return cardAssertionStatus;
    }


    public void setCardAssertionStatus(boolean cardAssertionStatus) {
      this.cardAssertionStatus = cardAssertionStatus;
    }


    public ClipboardPage getResults() {
      return results;
    }


    public void setResults(ClipboardPage results) {
      this.results = results;
    }


    public String getListContext() {
      return listContext;
    }


    public void setListContext(String listContext) {
      // Adds a leading dot so the context is a relative reference, e.g. "Items" becomes ".Items";
      // a null value throws NullPointerException.
      if (!listContext.startsWith("."))
        listContext = "." + listContext;
      this.listContext = listContext;
    }


    public String getStepPageName() {
      return stepPageName;
    }


    public void setStepPageName(String stepPageName) {
      this.stepPageName = stepPageName;
    }

    public String getStepPageClass() {
      return stepPageClass;
    }


    public void setStepPageClass(String stepPageName) {
      this.stepPageClass = stepPageName;
    }

    public String getListAppearance() {
      return listAppearance;
    }


    public void setListAppearance(String listAppearance) {
      this.listAppearance = listAppearance;
    }


    public String getAssertType() {
      return assertType;
    }


    public void setAssertType(String assertType) {
      this.assertType = assertType;
    }


    public String getComparator() {
      return comparator;
    }


    public void setComparator(String comparator) {
      this.comparator = comparator;
    }


    public String getExpectedValue() {
      return expectedValue;
    }

    public String getComment() {
      return comment;
    }



    public void setExpectedValue(String expectedValue) {
      this.expectedValue = expectedValue;
    }

    public TestCondition getTestCondition() {
      // Returns a new, unattached condition on each call; it joins the card only through the
      // append methods.
      return new TestCondition();
    }

    public List<TestCondition> getTestConditionsList() {
      return conditionsList;
    }


    public void setComment(String comment) {
      this.comment = comment;
    }


    /**
     * Adds a property condition; its actual value is read later from the list or page being
     * checked.
     */
    public void appendCondition(
                                String propName,
                                String propType,
                                String comparator,
                                String expectedValue,
                                String[] extraOutputProps,
                                String expectedExprFunction) {

      TestCondition condition = getTestCondition();
      condition.setPropName(propName);
      condition.setPropType(propType);
      condition.setComparator(comparator);
      condition.setExpectedValue(expectedValue);
      condition.setExtraOutputProps(extraOutputProps);
      condition.setExpectedExprFunction(expectedExprFunction);
      conditionsList.add(condition);
    }


    /**
     * Adds a decision condition without a property name: the row index and the generated method
     * producing the decision result take its place.
     */
    public void appendConditionForDecisionRules(int currentRowIndex,
                                                String propType,
                                                String comparator,
                                                String expectedValue,
                                                String expectedExprFunction,
                                                String actualValueMethodName) {

      TestCondition condition = getTestCondition();
      condition.setIndexForThisIteration(currentRowIndex);
      condition.setPropType(propType);
      condition.setComparator(comparator);
      condition.setExpectedValue(expectedValue);
      condition.setActualValueFunction(actualValueMethodName);
      condition.setExpectedExprFunction(expectedExprFunction);
      conditionsList.add(condition);

    }

  }
  /**
   * Creates an empty card of the given assertion type; conditions are appended afterwards.
   */
  public static TestCaseCard getTestCaseCard(String assertType) {
    TestCaseCard card = new TestCaseCard();
    card.setAssertType(assertType);
    return card;
  }
  /**
   * Calls the public method of that name taking one ClipboardPage on the runtime class of context
   * and returns its String result. Reflection failures, including exceptions thrown inside the
   * method, are logged and give null, which callers treat as a failed expression evaluation.
   */
  public static String getEvaluatedExpression(Object context, String strExpressionFunctionName, ClipboardPage stepPage) {
    String strExpressionEvaluatedValue = null;
    try {
      Class c = context.getClass();
      Method method = c.getMethod(strExpressionFunctionName, ClipboardPage.class);
      strExpressionEvaluatedValue = (String)method.invoke(context, stepPage);
    } catch (NoSuchMethodException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (SecurityException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalAccessException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalArgumentException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (InvocationTargetException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    }
    return strExpressionEvaluatedValue;
  }

  /**
   * Same reflective call for a public method with no parameters; its String result is returned, or
   * null after a logged failure.
   */
  public static String findAndExecuteThisMethodWithNoParams(Object context, String strExpressionFunctionName) {
    String strExpressionEvaluatedValue = null;
    try {
      Class c = context.getClass();
      Method method = c.getMethod(strExpressionFunctionName);
      strExpressionEvaluatedValue = (String)method.invoke(context);
    } catch (NoSuchMethodException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (SecurityException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalAccessException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalArgumentException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (InvocationTargetException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    }
    return strExpressionEvaluatedValue;
  }

  /**
   * Calls the named no-argument method on the context object and returns the page it yields.
   * @param context                    object whose method is called
   * @param strExpressionFunctionName  name of the method to call
   * @param stepPage                   not used
   */
  public static ClipboardPage findPageObjectByCallingGeneratedMethod(Object context,String strExpressionFunctionName,ClipboardPage stepPage) {
    // Any reflection failure is logged and returns null, which the page card treats as a page that
    // does not exist.
    ClipboardPage cpPageObject = null;
    try {
      Class c = context.getClass();
      Method method = c.getMethod(strExpressionFunctionName);
      cpPageObject = (ClipboardPage)method.invoke(context);
    } catch (NoSuchMethodException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (SecurityException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalAccessException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (IllegalArgumentException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    } catch (InvocationTargetException e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      oLog.error(sw.toString());
    }
    return cpPageObject;
  }

  public void evaluateCardAndReportForPageCard(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    // Checks Page conditions, each naming a generated method that returns the page to test. Exists
    // fails on null, Not exists on a page, and has errors / has no errors fail on a missing page
    // or on a message state that does not match. Conditions with no method, and other comparators,
    // are skipped, and failing rows move into the card only if the card failed.
    card.setCardAssertionStatus(true);
    for (TestCondition testCondition : card.getTestConditionsList()) {
      boolean hasAssertionFailed = false;
      testCondPage.putString(PROPERTY_ABSOLUTE_PATH, testCondition.getPropName());
      testCondPage.putString("pyPropertyName", testCondition.getPropName());
      testCondPage.putString("pzPathOfPropertyForDisplay", testCondition.getPropName());
      testCondPage.putString(PROPERTY_MODE, "Page");
      testCondPage.putString(COMPARATOR, testCondition.getComparator());
      if (!"".equals(testCondition.getExpectedExprFunction())) {
        ClipboardPage pageToBeAsserted = findPageObjectByCallingGeneratedMethod(this,testCondition.getExpectedExprFunction(),null);
        if ("Exists".equals(testCondition.getComparator())) {
          if(pageToBeAsserted==null)
          {
            testCondPage.putString(ACTUAL_VALUE, PAGE_NOT_EXISTS);
            card.setCardAssertionStatus(false);
            hasAssertionFailed = true;
          }
        }
        else if ("Not exists".equals(testCondition.getComparator())) {
          if (pageToBeAsserted!=null)
          {
            testCondPage.putString(ACTUAL_VALUE, PAGE_EXISTS);
            card.setCardAssertionStatus(false);
            hasAssertionFailed = true;
          }
        }
        else if(COMPARATOR_HAS_ERRORS.equals(testCondition.getComparator())||COMPARATOR_HAS_NO_ERRORS.equals(testCondition.getComparator()))
        {
          if(pageToBeAsserted==null)
          {
            testCondPage.putString(ACTUAL_VALUE, PAGE_NOT_EXISTS);
            card.setCardAssertionStatus(false);
            hasAssertionFailed = true;
          }
          else
          {
            // has errors fails when the page carries no messages; has no errors fails when it
            // carries any.
            if(COMPARATOR_HAS_ERRORS.equals(testCondition.getComparator())&&!pageToBeAsserted.hasMessages()) {
              testCondPage.putString(ACTUAL_VALUE, PAGE_HAS_NO_ERRORS);
              card.setCardAssertionStatus(false);
              hasAssertionFailed = true;
            }
            else if(COMPARATOR_HAS_NO_ERRORS.equals(testCondition.getComparator())&&pageToBeAsserted.hasMessages()) {
              testCondPage.putString(ACTUAL_VALUE, PAGE_HAS_ERRORS);
              card.setCardAssertionStatus(false);
              hasAssertionFailed = true;
            }

          }
        }

        if(hasAssertionFailed)
          tempListCondProp.add(testCondPage);
      }
    }
    if (!card.isCardAssertionStatus()) {
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
    }

    return;

  }

  public void evaluateCardAndReportForChildCaseCountCard(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    // Checks child case counts for the work item whose key is the results page pyID. The item is
    // opened, pzLoadDetailsOfSubCases is run on it and it is renamed TopCaseData; a database error
    // is only logged and leaves every count at 0.
    card.setCardAssertionStatus(true);
    TestConditionEvaluator evaluator;
    String actualValue;
    String currentCaseTypeClass ="";
    ClipboardPage cpOpenResult = null;
    boolean isThereAValidWorkID = false;

    if (!"".equals(getResultsPage().getString("pyID"))) {
      try {
        cpOpenResult = tools.getDatabase().open(getResultsPage().getString("pyID"), true);
        if (cpOpenResult != null) {
          StringMap aKeys = new HashStringMap();
          aKeys.putString("pxObjClass", "Rule-Obj-Activity");
          aKeys.putString("pyClassName", "Work-");
          aKeys.putString("pyActivityName", "pzLoadDetailsOfSubCases");
          tools.doActivity(aKeys, cpOpenResult, null);


          cpOpenResult.rename("TopCaseData");
          isThereAValidWorkID = true;
        }
      } catch (DatabaseException e) {
        oLog.error("Following exception occured when excuting activity pzLoadDetailsOfSubCases : "+ e.getMessage());
      }
    }
    for (TestCondition testCondition : card.getTestConditionsList()) {
      boolean hasAssertionFailed = false;
      testCondPage.putString(PROPERTY_ABSOLUTE_PATH, testCondition.getPropName());
      testCondPage.putString("pyPropertyName", testCondition.getPropType());
      testCondPage.putString("pzPathOfPropertyForDisplay", testCondition.getPropName());
      testCondPage.putString(PROPERTY_MODE,"String");
      testCondPage.putString(COMPARATOR, testCondition.getComparator());
      // The condition's property name holds the case type class; with no loaded work item or an
      // empty class the actual count is "0".
      currentCaseTypeClass = testCondition.getPropName().trim();
      if(isThereAValidWorkID&&!"".equals(currentCaseTypeClass))
      {
        // The class is cleaned into a page name used as the subscript into pyTopCaseMap.pxPages,
        // and the count is the size of that page's pxResults, e.g. three entries give actual "3".
        String pageSubscript = new String(StringUtils.pageNameClean(currentCaseTypeClass));
        ClipboardPage cpRequiredCaseResults = tools.findPage("pyTopCaseMap").getProperty("pxPages").getPageValue(pageSubscript);
        actualValue = ""+cpRequiredCaseResults.getProperty("pxResults").size();
      }
      else
      {
         actualValue ="0";
      }

      testCondPage.putString(ACTUAL_VALUE,actualValue);
      testCondPage.putString(EXPECTED_VALUE, testCondition.getExpectedValue());
      // Counts compare as integers, e.g. expected "2" with Is Equals To fails for actual "3"; Is
      // In and Is Not In compare as strings.
      if (!testCondition.getComparator().equals(COMPARATOR_ISINLIST)&&!testCondition.getComparator().equals(COMPARATOR_ISNOTINLIST))
        evaluator = getTCEvaluator("Integer", testCondition.getComparator());
      else
        evaluator = getTCEvaluator("String", testCondition.getComparator());
      hasAssertionFailed = !evaluator.evaluate(actualValue, testCondition.getExpectedValue());
      if (hasAssertionFailed) {
        card.setCardAssertionStatus(false);
      }
      if(hasAssertionFailed)
        tempListCondProp.add(testCondPage);
    }
    if (!card.isCardAssertionStatus()) {
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
    }
    return;
  }
  public void evaluateCardAndReportForWorkStatus(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {

    // When both a generated method and an expected value exist, the expected value is replaced by
    // the method's result evaluated against the top-level page.
    String strExpressionFunctionName = card.getListCountMethodName();
    if (!"".equals(strExpressionFunctionName) && !"".equals(card.getExpectedValue())) {
      card.setExpectedValue(getEvaluatedExpression(this, strExpressionFunctionName, expectedOP.getTopLevelPage()));
    }
    // The actual status is pyStatusWork on pyWorkPage, compared as a string; on failure the
    // evaluator's converted values are written to the card and its single result row.
    String actualValue = tools.findPage(CP_DEFAULT_PRIMARY_PAGE_FOR_FLOWTC).getString(PROP_WORK_STATUS);
    TestConditionEvaluator evaluator = getTCEvaluator("String", card.getComparator());
    if(!evaluator.evaluate(actualValue,card.getExpectedValue()))
    {
      card.setCardAssertionStatus(false);
      card.setActualValue(evaluator.getActualOP()+"");
      card.setExpectedValue(""+evaluator.getExpectedOP());
      testCondPage.putString(EXPECTED_VALUE, card.getExpectedValue());
      testCondPage.putString(COMPARATOR, card.getComparator());
      testCondPage.putString(PROPERTY_ABSOLUTE_PATH,card.getAssertType());
      testCondPage.putString(ACTUAL_VALUE,card.getActualValue());
      tempListCondProp.add(testCondPage);
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
      logMessage(
        TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
        "False",
        null,
        "Work status :-  Actual:'" + card.getActualValue() + "' Comparator: '" + card.getComparator()
          + "' Expected: '" + card.getExpectedValue() + "'");

    }

    return;


  }

  public void evaluateCardAndReportForAssignedToCard(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    String strExpressionFunctionName = card.getListCountMethodName();
    if (!"".equals(strExpressionFunctionName) && !"".equals(card.getExpectedValue())) {
      card.setExpectedValue(getEvaluatedExpression(this, strExpressionFunctionName, expectedOP.getTopLevelPage()));
    }
    // The card's list filter holds the assignment type; WorkQueue sets IsAWorkGroup to true, any
    // other value to false.
    String assignedToType = card.getListFilter();
    String expectedAssignedTo = card.getExpectedValue();


    ParameterPage params = new ParameterPage();
    params.putParamValue("WorkObjectHandle",tools.findPage("pyWorkPage").getString("pzInsKey"));
    if(assignedToType.equals("WorkQueue"))
      params.putParamValue("IsAWorkGroup", "true");
    else
      params.putParamValue("IsAWorkGroup", "false");
    boolean isRoutingSucessfull = false;
    String actualAssignedTo ="";
    // Assignments come from D_pzGetWorklistFilteredByWorkID for the work handle on pyWorkPage.
    ClipboardPage resulstPage =tools.findPage("D_pzGetWorklistFilteredByWorkID",params);
    ClipboardProperty cpResults = resulstPage.getProperty("pxResults");
    int numberOfResults = resulstPage.getInteger("pxResultCount");

    TestConditionEvaluator evaluator = getTCEvaluator("String", card.getComparator());

    // With no assignments the card passes for Is Empty, or for Is Equals To with an empty expected
    // value; && binds before ||, so the empty-expected test applies only to Is Equals To.
    if(numberOfResults<=0&&("Is Empty".equals(card.getComparator())||"Is Equals To".equals(card.getComparator())&&"".equals(expectedAssignedTo)))
    {
      isRoutingSucessfull=true;

    }
    // Otherwise the card passes as soon as any assignment's pxAssignedOperatorID satisfies the
    // comparator. When none does, the first assignment's operator is recorded as the actual value,
    // e.g. two non-matching assignments report the operator of the first.
    if (numberOfResults>0)
    {

      Iterator it = cpResults.iterator();
      while(it.hasNext()) {
        ClipboardProperty next = (ClipboardProperty)it.next();
        ClipboardPage nextPage = next.getPageValue();
        if(evaluator.evaluate(nextPage.getString("pxAssignedOperatorID"),expectedAssignedTo))
        {
          isRoutingSucessfull = true;
          break;
        }
        if (!it.hasNext()) {
          actualAssignedTo = cpResults.getPageValue(1).getString("pxAssignedOperatorID");
        }

      }
    }

    // On failure the row shows the assignment type as the path; with no assignments the actual
    // value is empty.
    if(isRoutingSucessfull==false)
    {
      card.setCardAssertionStatus(false);
      testCondPage.putString(EXPECTED_VALUE, expectedAssignedTo);
      testCondPage.putString(COMPARATOR, card.getComparator());
      testCondPage.putString(PROPERTY_ABSOLUTE_PATH, assignedToType);
      testCondPage.putString(ACTUAL_VALUE, actualAssignedTo);
      tempListCondProp.add(testCondPage);
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
      logMessage(
        TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
        "False",
        null,
        "Assigned to :-  Actual:'" + card.getActualValue() + "' Comparator: '" + card.getComparator()
          + "' Expected: '" + card.getExpectedValue() + "'");

    }
    return;


  }

  public void evaluateCardAndReportForResultsCountCard(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    // Checks the size of a list context, accepting modes l, g, L and G. A missing context fails
    // with the does-not-exist label.
    String individualFilterResult;

    Set<Character> acceptableListTypes = new HashSet<>();
    acceptableListTypes.add('l');
    acceptableListTypes.add('g');
    acceptableListTypes.add('L');
    acceptableListTypes.add('G');
    ClipboardProperty listContext = null;
    try {
      listContext = expectedOP.getIfPresent(card.getListContext());
    } catch (InvalidReferenceException exception) {
      listContext = null;
    }
    if (listContext == null) {
      card.setCardAssertionStatus(false);
      card.setActualValue(PROPERTY_NOT_EXISTS);
      testCondPage.putString(COMPARATOR, card.getComparator());
      testCondPage.putString(PROPERTY_ABSOLUTE_PATH, card.getAssertType());
      testCondPage.putString(ACTUAL_VALUE, card.getActualValue());
      testCondPage.putString(EXPECTED_VALUE, card.getExpectedValue());
      tempListCondProp.add(testCondPage);
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
      logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
          PROPERTY_NOT_EXISTS,
          null,
          card.getListContext());
    } else {
      if (acceptableListTypes.contains(listContext.getMode())) {

        // IsNotNull passes when the list has any element; an empty list adds a row with actual
        // "0".
        if (COMPARATOR_IS_NOT_NULL.equals(card.getComparator())) {
          if (listContext.size() > 0) {
            return;
          }
          testCondPage.putString(EXPECTED_VALUE,"");
          testCondPage.putString(COMPARATOR, card.getComparator());
          testCondPage.putString(PROPERTY_ABSOLUTE_PATH, card.getAssertType());
          testCondPage.putString(ACTUAL_VALUE,"0");
          tempListCondProp.add(testCondPage);
          testCard.move(tempListCondProp);
          resultCards.add(testCard);
          logMessage(
              TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
              "Exists",
              null,
              "Result count of " + card.getListContext() + " " + card.getComparator()
                  + " ");
          return;
        }
      TestConditionEvaluator evaluator = getTCEvaluator("Integer", card.getComparator());
        if (!"Not exists".equals(card.getComparator())) {
          // The expected count may come from a generated method evaluated against the top-level
          // page.
          String strExpressionFunctionName = card.getListCountMethodName();
          if(!"".equals(strExpressionFunctionName)&&!"".equals(card.getExpectedValue()))
            card.setExpectedValue(
              getEvaluatedExpression(this, strExpressionFunctionName, expectedOP.getTopLevelPage()));
          int counter = 0;
          // With a filter method and filter text, only elements for which the method returns
          // "true" are counted, e.g. five pages with two matches give 2; otherwise the list size
          // is the count.
          if (!"".equals(card.getListFilterMethodName())&&!"".equals(card.getListFilter())) {
            Iterator<ClipboardProperty> iterContext = listContext.iterator();
            ClipboardPage curContextPage = null;
            while (iterContext.hasNext()) {
              curContextPage = iterContext.next().getPageValue();
              individualFilterResult = "false";
              individualFilterResult = getEvaluatedExpression(this,card.getListFilterMethodName(),curContextPage);
              if ("true".equals(individualFilterResult))
                counter++;
            }
          }
          else
            counter = listContext.size();
          // Count and expected value are compared as integers; on failure the converted values go
          // onto the card and its row.
          if (!evaluator.evaluate(counter + "", card.getExpectedValue())) {
            card.setCardAssertionStatus(false);
            card.setActualValue(evaluator.getActualOP()+"");
            card.setExpectedValue(""+ evaluator.getExpectedOP());
            testCondPage.putString(EXPECTED_VALUE, card.getExpectedValue());
            testCondPage.putString(COMPARATOR, card.getComparator());
            testCondPage.putString(PROPERTY_ABSOLUTE_PATH, card.getAssertType());
            testCondPage.putString(ACTUAL_VALUE, card.getActualValue());
            tempListCondProp.add(testCondPage);
            testCard.move(tempListCondProp);
            resultCards.add(testCard);
            logMessage(
                TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
                "False",
                null,
                "Result count of " + card.getListContext() + " " + card.getComparator()
                    + " " + card.getExpectedValue());

          }
        } else {

          card.setCardAssertionStatus(false);
          card.setActualValue(NOT_A_LIST_PROPERTY);
          logMessage(
              TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
              NOT_A_LIST_PROPERTY,
              null,
              "Result count of " + card.getListContext() + " " + card.getComparator()
                  + " " + card.getExpectedValue());

        }
      }
    }
    return;
  }

  public void evaluateCardAndReportForDecisionCard(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    // Checks decision rule results row by row: for each condition the generated method named by
    // its actual-value function is called, then the DecisionResult parameter is compared exactly,
    // without trimming, with the expected value. counter numbers the rows from 1 for the trace
    // text and failure rows.
    card.setCardAssertionStatus(true);
    boolean RUTExecutionFailed = false;
    int counter = 0;
    for (TestCondition testCondition : card.getTestConditionsList()) {
      counter++;
      boolean hasAssertionFailed = false;
      testCondPage.putString(PROPERTY_MODE, "String");
      testCondPage.putString(COMPARATOR, testCondition.getComparator());
      String expectedValue = testCondition.getExpectedValue();
      findAndExecuteThisMethodWithNoParams(this, testCondition.getActualValueFunction());
      ClipboardPage resultsPage = getResultsPage();
      // A rule execution error stops the loop, and the method returns without adding the card even
      // if earlier rows failed.
      if(TRUE_VALUE.equals(resultsPage.getString(PROPERTY_BOOL_EXECUTIONERROR)))
      {
        RUTExecutionFailed = true;
        break;
      }
      String actualValue = tools.getParamValue("DecisionResult");
      String stepMethodNameInTraceEvents = "Decision rule result should be equal to '"+ expectedValue +  "' for the input combination number "+counter;

      if(!expectedValue.equals(actualValue))
      {
        testCondPage.putString(ACTUAL_VALUE, actualValue);
        testCondPage.putString(EXPECTED_VALUE, expectedValue);
        testCondPage.putString(INDEX_OF_INPUTCOMBINATION,(counter)+"");
        card.setCardAssertionStatus(false);
        logMessage(TRACER_EVENTS_RTUC.VERIFY_EXP_OP,"False",outputPage,stepMethodNameInTraceEvents);
        hasAssertionFailed = true;
      }
      else
      {
        logMessage(TRACER_EVENTS_RTUC.VERIFY_EXP_OP,"True",outputPage,stepMethodNameInTraceEvents);
      }
      if (hasAssertionFailed) {
        tempListCondProp.add(testCondPage);
      }
    }
    if(RUTExecutionFailed) return;
    if (!card.isCardAssertionStatus()) {
      testCard.move(tempListCondProp);
      resultCards.add(testCard);
    }

    return;

  }

  public void evaluateCardAndReportForList(ClipboardPage expectedOP,
    TestCaseCard card,
    ClipboardPage testCard,
    ClipboardPage testCondPage,
    ClipboardProperty tempListCondProp,
    String[] extraOutputProps,
    ClipboardProperty resultCards) {
    // Checks conditions across the pages of a page list or page group. A missing or empty list
    // fails at once and is marked with pzListObjectDoesNotExist; modes other than L and G fail as
    // not a list, with no row added.
    Set<Character> acceptableListTypes = new HashSet<>();
    acceptableListTypes.add('L');
    acceptableListTypes.add('G');
    ClipboardProperty listContext = null;
    try {
      listContext = expectedOP.getIfPresent(card.getListContext());
    } catch (InvalidReferenceException exception) {
      listContext = null;
    }
    if (listContext == null || (listContext.size() < 1)) {
      card.setCardAssertionStatus(false);
      card.setActualValue(PROPERTY_NOT_EXISTS);
      testCard.putString("pzListObjectDoesNotExist","true");
      // For attachment checks the card is retyped and the first condition's expected value is
      // written onto the first result row of the card.
      if(card.isAssertionAttachtolist()) {
        convertToAttachmentsCard(testCard);
          testCard.getProperty(UNEXPECTED_RESULTS).getPageValue(1).putString(EXPECTED_VALUE,
          card.getTestConditionsList().get(0).getExpectedValue());
      }

      resultCards.add(testCard);

      logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP, LIST_PROPERTY_NOT_EXISTS, null,card.getListContext());
      return;// ok
    }
    if (!acceptableListTypes.contains(listContext.getMode())) {
      card.setCardAssertionStatus(false);
      card.setActualValue(NOT_A_LIST_PROPERTY);
      logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
          NOT_A_LIST_PROPERTY,
          null,
          card.getListContext() + " " + card.getListAppearance());
      return;
    }
    // So the list exists, so iterate TCs
    TestConditionEvaluator condEval = null;
    boolean condPassed = true;
    boolean hasAssertionFailed = false;
    String listAppearance = card.getListAppearance();

    Iterator<ClipboardProperty> iterContext = listContext.iterator();
    ClipboardProperty curContextProp = null;
    ClipboardPage curContextPage = null;
    int passCount = 0;
    // contextCount starts at the list size and drops for each page the filter rejects, so only
    // pages that pass the filter count toward the all/any rules.
    int contextCount = listContext.size();

    // For each page in the list
    while (iterContext.hasNext()) {
      curContextProp = iterContext.next();
      curContextPage = curContextProp.getPageValue();

      // Create the test page for this Page in the list
      ClipboardPage listAbsoluteContextPage = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
      ClipboardProperty listAbsoluteContextProp = listAbsoluteContextPage.getProperty(UNEXPECTED_RESULTS);
      // Pages rejected by the list filter are not counted
      String filterResult ="false";
      // A page is kept only when the filter method returns exactly "true"; null or any other value
      // skips it.
      if (!"".equals(card.getListFilterMethodName()) && !"".equals(card.getListFilter()))
      {
        filterResult = getEvaluatedExpression(this, card.getListFilterMethodName(), curContextPage);
        if (!"true".equals(filterResult)) {
          contextCount--;
          continue;
        }
      }
      // For each TestCondition, compare 'expected' against 'actual'
      for (TestCondition testCondition : card.getTestConditionsList()) {
        condPassed = true;

        // We need to create the 'expected' result
        //from the 'expected value' which could be an expression
        if (!"Is In".equals(testCondition.getComparator())&&!"Is Not In".equals(testCondition.getComparator()))
          condEval = getTCEvaluator(testCondition.getPropType(), testCondition.getComparator());
        else
          condEval = getTCEvaluator("Identifier", testCondition.getComparator());


        String propReference = testCondition.getPropName();
        ClipboardProperty prop = curContextPage.getIfPresent(propReference);
        // A missing property fails every comparator except Not exists.
        if (prop == null) {
          if (!"Not exists".equals(testCondition.getComparator())) {
            card.setCardAssertionStatus(false);
            card.setActualValue(PROPERTY_NOT_EXISTS);
            testCondition.setActualValue(PROPERTY_NOT_EXISTS);
            testCondition.setFailed();
            hasAssertionFailed = true;
            condPassed = false;
          }
        } else {
          testCondition.setActualValue(prop.getStringValue());
          if ("Exists".equals(testCondition.getComparator())) {
            // It exists, ok! just go on to next Comparator
          }
          else {

            // Not exists with a present property uses an empty expected value, and no evaluator
            // accepts that comparator, so the condition fails.
            String exprEvalValue = "";
            if (!"Not exists".equals(testCondition.getComparator())) {
              // With a generated method and a non-empty expected value, the expected value is
              // evaluated against the property's parent page; otherwise the literal is used.
              if (!"".equals(testCondition.getExpectedExprFunction()) && !"".equals(testCondition.getExpectedValue())) {
                exprEvalValue = getEvaluatedExpression(this, testCondition.getExpectedExprFunction(),
                  prop.getParentPage());
              } else {
                exprEvalValue = testCondition.getExpectedValue();
              }
            } else {
              exprEvalValue = "";
            }

            // A null result means expression evaluation failed; the condition fails and the
            // display shows the expression text.
            if ( exprEvalValue!=null) {
              // This could be null if expression evalution wasn't possible
              testCondition.setExpectedExprEvalValue(exprEvalValue);
              condPassed = condEval.evaluate(curContextPage.getString(propReference).trim(), exprEvalValue);

            } else {
              testCondition.setExpectedExprEvalValue("Expression evaluation failed ( "+ testCondition.getExpectedValue() + " ) ");
              condPassed = false;

            }
          }
          if (!condPassed) { // Condition not passed
            hasAssertionFailed = true;
            testCondition.setActualValue(curContextPage.getStringIfPresent(propReference) == null ? PROPERTY_NOT_EXISTS
              : curContextPage.getString(propReference).trim());
            testCondition.setFailed();
          }
        }


        // If the listAppearance requires that all instances must pass
        // and if this one hasn't passed, report the failed condition for this page
        if (IN_ALL_INSTANCES.equals(listAppearance)&& !condPassed) {
          // The path is the list element's reference from its last '.', e.g. an absolute reference
          // Out.Items(2) gives ".Items(2)".
          String propAbsolutePath = curContextProp.getAbsoluteReference();
          String propPath = propAbsolutePath.substring(propAbsolutePath.lastIndexOf("."));
          listAbsoluteContextPage.putString("pyPropPath", propPath);
          testCondPage.putString(EXPECTED_VALUE, testCondition.getExpectedExprEvalValue());
          testCondPage.putString(COMPARATOR, testCondition.getComparator());
          testCondPage.putString(PROPERTY_ABSOLUTE_PATH, testCondition.getPropName());
          testCondPage.putString(ACTUAL_VALUE, curContextPage.getStringIfPresent(propReference) == null ?
            PROPERTY_NOT_EXISTS : curContextPage.getString(propReference));
            extraOutputProps = testCondition.getExtraOutputProps();

            if (extraOutputProps != null && extraOutputProps.length > 0) {
              for (int i = 0; i < EXTRA_RESULT_COLUMNS.length; i++) {
                testCondPage.putString(EXTRA_RESULT_COLUMNS[i], extraOutputProps[i]);
              }
            }
          listAbsoluteContextProp.add(testCondPage);
        }
      }

      // passCount counts pages on which every condition passed; in InAllInstances mode a failing
      // page's rows are moved into the card.
      if (!hasAssertionFailed) {
        passCount++;
      }
      else if (IN_ALL_INSTANCES.equals(listAppearance))
      {
        tempListCondProp.add(listAbsoluteContextPage);
        testCard.move(tempListCondProp);
      }
      hasAssertionFailed = false;
    }

    // After moving through all Pages in the list,
    // Check if the Appearance comparator has not passed,
    // if so, then add a failure result
    if (IN_ANY_INSTANCE.equals(listAppearance) && (passCount < 1) && contextCount > 0) {
      logMessage(
        TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
        "Failed",
        null,
        card.getListContext() + " " + listAppearance);

      for (TestCondition testCondition : card.getTestConditionsList()) {
        card.setCardAssertionStatus(false);
        testCondPage.putString(EXPECTED_VALUE, testCondition.getExpectedExprEvalValue());
        testCondPage.putString(COMPARATOR, testCondition.getComparator());
        testCondPage.putString(PROPERTY_ABSOLUTE_PATH, testCondition.getPropName());
        extraOutputProps = testCondition.getExtraOutputProps();
        if (extraOutputProps != null && extraOutputProps.length > 0) {
          for (int i = 0; i < EXTRA_RESULT_COLUMNS.length; i++) {
            testCondPage.putString(EXTRA_RESULT_COLUMNS[i], extraOutputProps[i]);
          }
        }
        tempListCondProp.add(testCondPage);
      }
      testCard.move(tempListCondProp);
      if(card.isAssertionAttachtolist())
        convertToAttachmentsCard(testCard);
      resultCards.add(testCard);
    } else if (IN_ALL_INSTANCES.equals(listAppearance)) {
      // InAllInstances fails when fewer pages passed than were counted, e.g. four pages with one
      // filtered out give contextCount 3, and two passing pages fail the card.
      if (passCount < contextCount && contextCount!= 0)
      {
        card.setCardAssertionStatus(false);
        resultCards.add(testCard);
        logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
          "False",
          listContext.getParentPage(),
          card.getListContext() + " " + listAppearance);
      }
    }

    else {
      // Any other appearance value leaves the card passing.
      card.setCardAssertionStatus(true);
    }

    return;
  }

  private void convertToAttachmentsCard(ClipboardPage testCard) {
    // Retypes a result card as an attachment check and blanks its list context, appearance count
    // and step page.
    testCard.putString(ASSERTION_TYPE, ASSERTION_TYPE_ATTACHMENTEXISTS);
    testCard.putString(LIST_CONTEXT, "");
    testCard.putString(NUMBER_OF_APPEARANCES, "");
    testCard.putString(CARD_STEP_PAGE, "");

  }

  public void evaluateCardAndReport(
    ClipboardPage expectedOP, TestCaseCard card) {
    // Entry point for one card; a null card is ignored. A result template is built with the
    // assertion type and step page, plus list context, appearance and filter for ResultCount and
    // List cards, and condition rows are gathered on a temporary list before being moved into it.
    if (card == null)
      return;
    String[] extraOutputProps = null;
    card.setCardAssertionStatus(true);
    String assertionType = card.getAssertType();

    ClipboardPage resultsPage = getResultsPage();

    // Get the test results page and the definition pages that made up its results.
    ClipboardProperty resultCards = resultsPage.getProperty(UNEXPECTED_RESULTS);

    // Create the result template page for this card
    ClipboardPage testCard = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
    testCard.putString(ASSERTION_TYPE, assertionType);
    testCard.putString(CARD_STEP_PAGE, card.getStepPageName());
    testCard.putString(CARD_STEP_PAGE_CLASS, card.getStepPageClass());
    if (ASSSERTION_TYPE_RESULTCOUNT.equals(assertionType) || ASSSERTION_TYPE_LIST.equals(assertionType)) {
      testCard.putString(LIST_CONTEXT, card.getListContext());
      testCard.putString(NUMBER_OF_APPEARANCES, card.getListAppearance());
      testCard.putString(LIST_FILTER, card.getListFilter());
    }

    ClipboardPage tempListConditionPage = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");
    ClipboardProperty tempListCondProp = tempListConditionPage.getProperty(UNEXPECTED_RESULTS);

    // Create the test card result results page for this card
    // which we will use as we evaluate the test conditions
    ClipboardPage testCondPage = tools.createPage(UNEXPECTED_RESULTS_CLASS, "");

    // A missing step page fails every card type except decision rules
    if (expectedOP == null&&!ASSERTION_TYPE_DECISION.equals(assertionType)) {
      // Without a step page every type but Decision fails; a ResultCount card gets a row with its
      // expected value, and other types are flagged with pyStepPageNotFound.
      card.setCardAssertionStatus(false);
      card.setActualValue(PROPERTY_NOT_EXISTS);
      logMessage(
          TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
          PROPERTY_NOT_EXISTS,
          null,
          card.getListContext());

      // Just add it to the cards pagelist
      if (ASSSERTION_TYPE_RESULTCOUNT.equals(assertionType)) {
        testCondPage.putString(EXPECTED_VALUE, card.getExpectedValue());
        testCondPage.putString(COMPARATOR, card.getComparator());
        testCondPage.putString(PROPERTY_ABSOLUTE_PATH, card.getAssertType());
        testCondPage.putString(ACTUAL_VALUE, card.getActualValue());
        tempListCondProp.add(testCondPage);
        testCard.move(tempListCondProp);
      } else {
        testCard.putString("pyStepPageNotFound", "true");
      }
      resultCards.add(testCard);
      if (!card.isCardAssertionStatus())
         setHasTestFailed(true);
    } else if (card != null) {

      if (ASSSERTION_TYPE_RESULTCOUNT.equals(assertionType)) {
        evaluateCardAndReportForResultsCountCard(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if (ASSSERTION_TYPE_LIST.equals(assertionType)) {
        evaluateCardAndReportForList(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if(ASSSERTION_TYPE_RUNTIME.equals(card.getAssertType()))
      {

        // Runtime cards compare actual and expected elapsed time as doubles and copy the expected
        // time onto the results page. A failed comparison always adds a row but fails the card
        // only when failing on runtime is enabled and the expected time is set, e.g. actual 3.2
        // against expected 2.0 with Is Less Than Or Equal To.
        ClipboardProperty expectedElapsedTimeProp = getResultsPage().getProperty("pyElapsedTimeForAutomatedTest");
        TestConditionEvaluator evaluator = getTCEvaluator("Double", card.getComparator());
        String expectedTime = card.getExpectedValue();
        String actualTime = resultsPage.getString("pyActualElapsedTime");
        expectedElapsedTimeProp.setValue(expectedTime);
        if(!evaluator.evaluate(actualTime, expectedTime)){
          if(card.isFailTestBasedonRuntime() && !"".equals(expectedTime)){
            card.setCardAssertionStatus(false);
            ClipboardProperty failTestBasedonRuntimeProp = getResultsPage().getProperty("pyFailTestBasedonRuntime");
            failTestBasedonRuntimeProp.setValue(card.isFailTestBasedonRuntime());
          }
          testCondPage.putString(EXPECTED_VALUE, expectedTime);
          testCondPage.putString(COMPARATOR, card.getComparator());
          testCondPage.putString(PROPERTY_ABSOLUTE_PATH, card.getAssertType());
          testCondPage.putString(ACTUAL_VALUE, actualTime);
          tempListCondProp.add(testCondPage);
          testCard.move(tempListCondProp);
          resultCards.add(testCard);
        }
      }
      else if (ASSSERTION_TYPE_PAGE.equals(assertionType)) {
        evaluateCardAndReportForPageCard(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if (ASSERTION_TYPE_DECISION.equals(assertionType)) {
        evaluateCardAndReportForDecisionCard(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if (ASSERTION_TYPE_WORKSTATUS.equals(assertionType)) {
        evaluateCardAndReportForWorkStatus(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if (ASSERTION_TYPE_ASSIGNEDTO.equals(assertionType)) {
        evaluateCardAndReportForAssignedToCard(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if (ASSERTION_TYPE_CHILDCASECOUNT.equals(assertionType)) {
        evaluateCardAndReportForChildCaseCountCard(
          expectedOP,
          card,
          testCard,
          testCondPage,
          tempListCondProp,
          extraOutputProps,
          resultCards);
      }
      else if(ASSSERTION_TYPE_ACTIVITY_STATUS.equals(assertionType))
      {

        // Activity status cards compare the ActivityStatusLatest parameter with the expected value
        // as strings.
        String actualValue = tools.getParamValue("ActivityStatusLatest");
        TestConditionEvaluator evaluator = getTCEvaluator("String", card.getComparator());
        if(!evaluator.evaluate(actualValue,card.getExpectedValue()))
        {
          card.setCardAssertionStatus(false);
          testCondPage.putString(EXPECTED_VALUE, card.getExpectedValue());
          testCondPage.putString(COMPARATOR, card.getComparator());
          testCondPage.putString(PROPERTY_ABSOLUTE_PATH,card.getAssertType());
          testCondPage.putString(ACTUAL_VALUE,actualValue);
          tempListCondProp.add(testCondPage);
          testCard.move(tempListCondProp);
          resultCards.add(testCard);
          logMessage(
            TRACER_EVENTS_RTUC.VERIFY_EXP_OP,
            "False",
            null,
            "Assigned to :-  Actual:'" + card.getActualValue() + "' Comparator: '" + card.getComparator()
              + "' Expected: '" + card.getExpectedValue() + "'");

        }

      }
      // A failed card marks the whole test failed and writes Failed into the run result.
      if (!card.isCardAssertionStatus()){
        setHasTestFailed(true);
      }
    }
    return;

  }

}
