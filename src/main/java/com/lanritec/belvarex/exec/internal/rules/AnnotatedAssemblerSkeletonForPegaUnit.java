package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class enables the generation of source code needed for performing initial setup operations
 * based on the setup and clean up information of the retrieved {@link ClipboardPage} specific to
 * PegaUnit testcase and generating the associated java file.
 */
public class AnnotatedAssemblerSkeletonForPegaUnit extends AnnotatedAssemblerSkeleton {

  /** The copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2012  Pegasystems Inc.";

  /** The version. */
  public static final String VERSION = ModuleVersion.register("$Id: AnnotatedAssemblerSkeletonForPegaUnit.java 0 2019-10-10 14:59:01Z - $");

  /** Logger instance for this class */
  protected static final LogHelper oLog = new LogHelper(AnnotatedAssemblerSkeletonForPegaUnit.class);

  /** Void Method signature code */
  protected static final String PRIVATE_VOID_FN_DEF = " private void ";

  /** The test case rule xml. */
  protected ClipboardPage testCaseRuleXML;

  /** The classname as appliestoclass returns on rule test framework */
  protected static final String APPLIES_TO_CLASS_FN = "getDefinitionAppliesToClass()";

  /** The RULE_NAME property and pyRuleType properties. */
  protected static final String RULE_NAME = "pyRuleName", RULE_TYPE = "pyRuleType";

  /** The Rule under test properties. */
  protected static final String RUT_RULENAME = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestName", RUT_RULEINSNAME = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName", RUT_PAGECONTEXTMODE = ".pyRuleUnderTest.pyDetails.pyPageContextMode", RUT_RULECLASS =
      ".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass", RUT_RULETYPE_DP = "Rule-Declare-Pages", RUT_RULETYPE_FLOW = "Rule-Obj-Flow", RUT_RULETYPE_CASETYPE = "Rule-Obj-CaseType", RUT_RULETYPE_DT =
          "Rule-Obj-Model", RUT_RULETYPE = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestType";

  /** The Rule type for rule decison strategy */
  protected static final String RUT_RULETYPE_STRATEGY = "Rule-Decision-Strategy";

  /** Properties of setup, cleanup and RUT parameters */
  protected static final String PARAMS_PROP = "pyParametersDetails", PARAMS_NAME_PROP = "pyParametersParamName", PARAMS_VALUE_PROP = "pyParametersParamValue", RUT_PARAMS =
      ".pyRuleUnderTest.pyParameters";

  /** The global parameter page for storing global parameter values */
  protected static final String GLOBAL_PARAMETER_PAGE = "globalParamPage";

  /** The default primary page name for executing the rule under test */
  public static final String RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION = "RunRecordPrimaryPage";

  /**
   * Default primary page name for flow and case type rules
   */
  public static final String DEFAULT_PRIMARY_PAGE_FOR_FLOWTC = "pyWorkPage";

  /** Double quote escape value used in assembler code */
  protected static final String DOUBLE_QUOTE_ESCAPE_IN_ASSEMBLER_CODE = "\\\\\"";

  /** FirstUseAssembler instance */
  protected FirstUseAssembler mFua;

  /** Expected elapsed time property */
  protected static final String EXPECTEDELAPSED_TIME_PROP = "pyElapsedTimeForAutomatedTest";

  /** Fail test based on runtime property */
  protected static final String FAIL_TEST_BASEDON_RUNTIME = "pyFailTestBasedonRuntime";

  /** Test suite class */
  protected static final String RULETESTSUITECLASS = "Rule-Test-Suite";

  /** Regular expression for numeric only pattern match */
  protected static final Pattern NUMERICPATTERMATCHER = Pattern.compile("-?[0-9]+");

  /** Setup task type that creates a data object */
  protected static final String CREATE_DATA_OBJECT = "Create-Data-Object";

  /** Setup task type that loads an object */
  protected static final String LOAD_OBJECT = "Load-Object";

  /** Setup task type that creates a work object */
  protected static final String CREATE_WORK_OBJECT = "Create-Work-Object";

  /** Pre RUT run scenario */
  protected static final String PRE_RUT_RUN = "PreRUTRun";

  /** Post RUT run scenario */
  protected static final String POST_RUT_RUN = "PostRUTRun";

  /** Setup method name */
  protected static final String SETUP_METHOD_NAME = "setup";

  /** Post rule run setup method name */
  protected static final String POST_RULERUN_SETUP_METHOD_NAME = "postRuleRunSetup";

  /** Automatic cleanup related properties */
  protected static final String CLEAN_UP_TEST_DATA = "pyCleanUpTestData";

  /**
   * The Test Case class propertie
   */
  protected static final String TESTCASE_CLASS = "Rule-Test-Unit-Case";

  /** Test case class type */
  protected static String CLASSTYPE;

  /** pxObjClass property key */
  protected static String OBJCLASS_TYPE = "pxObjClass";

  /** Automatic Cleanup flag */
  protected boolean IS_AUTOMATIC_CLEANUP_ENABLED;

  /**
   * The Test Case Instance Key propertie
   */
  protected static final String TESTCASE_INSKEY = "pzCurrentTestCaseInsKey";

  /**
   * The Auto Cleanup property
   */
  protected static final String CLEANUP_ENABLED = "pzIsAutoCleanUpEnabled";

  /**
   * Constructor
   * 
   * @param aFUA : FirstUseAssembler instance
   */
  public AnnotatedAssemblerSkeletonForPegaUnit(FirstUseAssembler aFUA) {
    super(aFUA);
  }

  /**
   * Generates setup method section
   */
  protected void generateSetup() {

    generateSetupHandler(SETUP_METHOD_NAME, "pySetup");
  }

  /**
   * Generates post rule run setup method
   */
  protected void generatePostRuleRunSetup() {

    generateSetupHandler(POST_RULERUN_SETUP_METHOD_NAME, "pyPostRuleRunActions");

  }

  /**
   * This method is a helper method to generate setup part of the AUnit java class.
   * 
   * @param methodName
   * @param setUpProperty
   */
  protected void generateSetupHandler(String methodName, String setUpProperty) {
    // These fields are set here and read later by generateCleanup and
    // generateRunRUTAndCaptureStats, so setup must be generated before those methods are called.
    IS_AUTOMATIC_CLEANUP_ENABLED = testCaseRuleXML.getBoolean(CLEAN_UP_TEST_DATA);
    CLASSTYPE = testCaseRuleXML.getString(OBJCLASS_TYPE);

    // Any method name other than the post rule run name is treated as a pre-run setup.
    String setupMethodName = methodName + "()", setupType = PRE_RUT_RUN;
    if (methodName != null && methodName.equals(POST_RULERUN_SETUP_METHOD_NAME)) {
      setupType = POST_RUT_RUN;
    }

    // switch the generated code to the support section
    focusOnSupport();

    addCode("\n/* peform setup related activities12 */\n");
    addCode(PRIVATE_VOID_FN_DEF + setupMethodName + "{");

    String strRuleType = testCaseRuleXML.getString(RUT_RULETYPE);
    // Only instances of the test case class get a shared primary page for setup rules, and not
    // when the rule under test is a data page, strategy, flow or case type, since those supply
    // their own page.
    boolean isRefactoringForSetupRulesRequired =
        TESTCASE_CLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE)) && !(strRuleType.equals(RUT_RULETYPE_DP) || strRuleType.equals(RUT_RULETYPE_STRATEGY) || strRuleType.equals(RUT_RULETYPE_FLOW) || strRuleType.equals(RUT_RULETYPE_CASETYPE));

    // Create the primary page used by the setup rules
    if (methodName.equals(SETUP_METHOD_NAME) && isRefactoringForSetupRulesRequired) {
      addCode("globalParamPage.putParamValue(\"pzPrimaryPageNameForSetUpRules\",\"" + RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");

      addCode("tools.createPage(\"" + toJavaStringContent(testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue()) + "\", \"" + RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");
    }

    // Load the saved setup pages, if any
    if (methodName.equals(SETUP_METHOD_NAME)) {
      ClipboardProperty setupPagesSize = testCaseRuleXML.getProperty("pySetupPages");
      if (setupPagesSize != null && setupPagesSize.size() > 0) {
        addCode("\n/* Doing actual loading of saved setup pages, this method uses the pzInsKey of test case/suite to load the setup pages */\n");
        addCode("loadSavedClipboardPages();");
      }
    }

    // DB tracking starts before the setup tasks run so that objects they create are recorded for
    // removal in cleanup.
    if (IS_AUTOMATIC_CLEANUP_ENABLED && methodName.equals(SETUP_METHOD_NAME)) {
      addCode("startTrackingDBOperations();");
    }

    ClipboardProperty testCaseSetup = testCaseRuleXML.getProperty(setUpProperty);
    Iterator<ClipboardProperty> testCaseSetupIter = testCaseSetup.iterator();
    int noOfSetUpPages = 0;

    ClipboardProperty setUpPage = null, paramPage = null;

    while (testCaseSetupIter.hasNext()) {

      // The counter is incremented before use, so step numbers start at 1 and match the generated
      // extraKeys method names.
      noOfSetUpPages++;
      setUpPage = testCaseSetupIter.next();
      paramPage = setUpPage.getProperty(PARAMS_PROP);

      // Setting parameters into generated code
      addParameterPageToGenCode(paramPage);

      String setUpTaskType = setUpPage.getProperty(RULE_TYPE).getStringValue();

      final StringBuilder setupcallStatement = new StringBuilder();

      setupcallStatement.append("runSetupHandler(");
      setupcallStatement.append("\"").append(toJavaStringContent(setUpPage.getProperty(RULE_TYPE).getStringValue())).append("\",");

      String rutClass = testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue();
      // An empty rule-under-test class falls back to the applies-to class the generated test
      // reports at run time.
      if (!"".equals(rutClass)) {
        setupcallStatement.append("\"").append(toJavaStringContent(rutClass)).append("\",");
      } else {
        setupcallStatement.append(APPLIES_TO_CLASS_FN).append(",");
      }

      setupcallStatement.append("\"").append(toJavaStringContent(setUpPage.getProperty(RULE_NAME).getStringValue())).append("\",");

      setupcallStatement.append("\"").append(noOfSetUpPages).append("\",");

      // Only the three database task types get an extra keys array; all other task types pass
      // null.
      if (null != setUpTaskType && (setUpTaskType.equalsIgnoreCase(CREATE_DATA_OBJECT) || setUpTaskType.equalsIgnoreCase(LOAD_OBJECT) || setUpTaskType.equalsIgnoreCase(CREATE_WORK_OBJECT))) {

        setupcallStatement.append(generateExtraKeysForDBOps(methodName, setUpTaskType, setUpPage, noOfSetUpPages) + "()");

      } else {

        setupcallStatement.append("null");
      }
      setupcallStatement.append(",");
      setupcallStatement.append("\"" + setupType + "\"");
      setupcallStatement.append(");");

      addCode(setupcallStatement.toString());

    }

    // For suites, tracking stops right after setup; for test cases it runs on until
    // runRUTAndCaptureStats stops it after the rule under test.
    if (RULETESTSUITECLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE)) && IS_AUTOMATIC_CLEANUP_ENABLED && methodName.equals(SETUP_METHOD_NAME)) {

      addCode("stopTrackingDBOperations();");
    }
    addCode("}");

    // Restore the previous code section
    restoreFocus();
    // After the focus is restored, the call to the new method is written where generation was
    // before.
    addCode(setupMethodName + ";");

  }

  /**
   * Generates cleanup method
   */
  protected void generateCleanup() {
    // Rule type of the rule under test
    String strRuleType = testCaseRuleXML.getString(RUT_RULETYPE);

    String cleanupMethodName = "cleanup()";

    // An empty rule type is neither a data page nor a non-data page, so no primary page is removed
    // for it.
    boolean isRutANonDeclarePage = (!"".equals(strRuleType)) && (!strRuleType.equals(RUT_RULETYPE_DP));

    // switch the generated code to the support section
    focusOnSupport();

    addCode("\n/*perform cleanup related activities*/\n");
    addCode(PRIVATE_VOID_FN_DEF + cleanupMethodName + "{");

    // Cleanup data page setup entries, last one first
    ClipboardProperty testCaseSetup = testCaseRuleXML.getProperty("pySetup");
    int noOfCleanUpDPPages = 0,
        noOfCleanUpDTPages = 0;

    ClipboardPage setUpPage = null;
    ClipboardProperty paramPage = null;

    // Clipboard page lists are 1-based, and data page setup entries are cleared from the last one
    // to the first, reversing setup order.
    for (int i = testCaseSetup.size(); i >= 1; i--) {
      setUpPage = testCaseSetup.getPageValue(i);

      // Only data page setup entries are cleaned in this loop; other setup types are not undone
      // here.
      if (RUT_RULETYPE_DP.equals(setUpPage.getString(RULE_TYPE))) {

        noOfCleanUpDPPages++;
        paramPage = setUpPage.getProperty(PARAMS_PROP);

        // Setting parameters into generated code
        addParameterPageToGenCode(paramPage);

        StringBuilder cleanupDPStatement = new StringBuilder();

        cleanupDPStatement.append("runCleanupNew(");
        cleanupDPStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_TYPE))).append("\",");
        cleanupDPStatement.append(APPLIES_TO_CLASS_FN).append(",");
        cleanupDPStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_NAME))).append("\",");
        // Data page and cleanup entries keep separate counters, each starting at 1.
        cleanupDPStatement.append("\"").append(noOfCleanUpDPPages).append("\",");
        cleanupDPStatement.append("null");
        cleanupDPStatement.append(");");
        addCode(cleanupDPStatement.toString());

      }

    }

    // Cleanup cleanup pages

    ClipboardProperty testCaseCleanup = testCaseRuleXML.getProperty("pyCleanup");
    Iterator<ClipboardProperty> testCaseCleanupIter = testCaseCleanup.iterator();

    while (testCaseCleanupIter.hasNext()) {
      noOfCleanUpDTPages++;
      setUpPage = testCaseCleanupIter.next().getPageValue();
      paramPage = setUpPage.getProperty(PARAMS_PROP);

      // Setting parameters into generated code
      addParameterPageToGenCode(paramPage);

      StringBuilder cleanupStatement = new StringBuilder();

      cleanupStatement.append("runCleanupNew(");
      cleanupStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_TYPE))).append("\",");

      String rutClass = testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue();
      if (!"".equals(rutClass)) {
        cleanupStatement.append("\"").append(toJavaStringContent(rutClass)).append("\",");
      } else {
        cleanupStatement.append(APPLIES_TO_CLASS_FN).append(",");
      }

      cleanupStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_NAME))).append("\",");
      cleanupStatement.append("\"").append(noOfCleanUpDTPages).append("\",");
      cleanupStatement.append("null");
      cleanupStatement.append(");");

      addCode(cleanupStatement.toString());

    }

    // If RUT == RUT-DPage(Rule-Declare-Pages) then remove that datapage from clipboard
    if (strRuleType.equals(RUT_RULETYPE_DP)) {
      addCode("\n/*Remove the RUT from clipboard*/\n");
      String dataPageName = testCaseRuleXML.getString(RUT_RULENAME);

      ClipboardProperty orgParamPage = testCaseRuleXML.getProperty(RUT_PARAMS);

      // Setting parameters into generated code
      addParameterPageToGenCode(orgParamPage);

      addCode("tools.removeDataPage(\"" + toJavaStringContent(dataPageName) + "\"," + GLOBAL_PARAMETER_PAGE + " );");

      addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.CLEAR_RUT_DP,\"GOOD\");");
    } else if (strRuleType.equals(RUT_RULETYPE_FLOW) || strRuleType.equals(RUT_RULETYPE_CASETYPE)) {

      addCode("ClipboardPage cpWorkPage = tools.findPage(\"" + DEFAULT_PRIMARY_PAGE_FOR_FLOWTC + "\");");

      addCode("if(cpWorkPage != null){cpWorkPage.removeFromClipboard();}");

    } else if (isRutANonDeclarePage) {

      addCode("ClipboardPage cpRunRecord = tools.findPage(\"" + RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");

      addCode("if(cpRunRecord != null){cpRunRecord.removeFromClipboard();}");
    }

    // Tracked database objects and thread pages are removed only when automatic cleanup was
    // enabled when setup was generated.
    if (IS_AUTOMATIC_CLEANUP_ENABLED) {
      addCode("removeDBObjects();");
      addCode("cleanUpPagesFromTestCaseThread();");
    }

    addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.RTUC_END,\"GOOD\");");

    addCode("}");

    // Restore the previous code section
    restoreFocus();

    // Add the cleanup method call

    addCode(cleanupMethodName + ";");

  }

  /**
   * This generated code is used to run the rut and capure the statistics like run time.
   * It generates the runRUTAndCaptureStats method and a call to it.
   */

  protected void generateRunRUTAndCaptureStats() {

    String runRUTAndCaptureStatsMethod = "runRUTAndCaptureStats()";

    // switch the generated code to the support section
    focusOnSupport();

    addCode("\n/* run the rut and capure the statistics like runtime based on selection  */\n");
    addCode(PRIVATE_VOID_FN_DEF + runRUTAndCaptureStatsMethod + "{ ");

    addCode("\n/*Capturing the statistics*/\n");
    addCode("long startTime=System.currentTimeMillis();");

    addCode("\n/*run the RUT*/\n");
    addCode("resolveAndRunRule();");

    addCode("\n");
    addCode("long endTime=System.currentTimeMillis();");
    // Elapsed time is stored in seconds; for example, 1500 ms becomes 1.5.
    addCode("double actualElapsedTime=(double)(endTime-startTime)/1000;");
    addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
    addCode("actualElapsedTimeProp.setValue(actualElapsedTime);");

    // for test suites, set the expected elapsed time if specified
    if (RULETESTSUITECLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE))) {
      ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML.getProperty(EXPECTEDELAPSED_TIME_PROP);
      boolean isExpectedElapsedTimeSpecified = expectedElapsedTimeProp.hasGoodValue();

      if (isExpectedElapsedTimeSpecified) {
        double expectedElapsedTime = expectedElapsedTimeProp.toDouble();
        // The expected time is rounded to three decimals, millisecond precision, before being
        // written as a literal; for example, 2.34567 becomes 2.346.
        expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime, 3);
        addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"" + EXPECTEDELAPSED_TIME_PROP + "\");");
        addCode("expectedElapsedTimeProp.setValue(" + expectedElapsedTime + ");");
      }

      addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.VERIFY_EXP_RUNTIME,\"GOOD\",outputPage,\"\");");
    }

    // This pairs with the startTrackingDBOperations emitted in setup for test cases, so DB changes
    // made by the rule under test are tracked too.
    if (IS_AUTOMATIC_CLEANUP_ENABLED) {
      addCode("stopTrackingDBOperations();");
    }

    addCode("}");

    // Restore the previous code section
    restoreFocus();

    // Add the method call

    addCode(runRUTAndCaptureStatsMethod + ";");

  }

  /**
   * The method generates parameters parsing code.
   * 
   * @param parameterPage the parameterPage
   * @return paramStringMap
   */
  protected String addParameterPageToGenCode(final ClipboardProperty parameterPage) {

    String paramStringMap = GLOBAL_PARAMETER_PAGE;

    String dataPageParamCode = "";

    for (int i = 1; i <= parameterPage.size(); i++) {

      ClipboardPage dataPageParam = parameterPage.getPageValue(i);

      // The value is trimmed, so a value of only spaces counts as empty and the parameter is
      // skipped.
      String paramValue = dataPageParam.getString(PARAMS_VALUE_PROP).trim();

      // only parameters with a non-empty value are added
      if (!"".equals(paramValue)) {

        // Checking if it is Rule type is Strategy rule and also parameter value contians comma char
        boolean isStrategyRule = (testCaseRuleXML.getString(RUT_RULETYPE).equals(RUT_RULETYPE_STRATEGY));

        // Comma-separated strategy parameter values are passed as plain strings without expression
        // translation.
        if (isStrategyRule && dataPageParam.getString(PARAMS_VALUE_PROP).contains(",")) {

          addCode(paramStringMap + ".putParamValue(\"" + toJavaStringContent(dataPageParam.getString(PARAMS_NAME_PROP).trim()) + "\",\"" + toJavaStringContent(paramValue) + "\");");
        } else {

          GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
          expectedType.setMustHaveVariable(true);
          expectedType.setUseIfPresent(true);
          expectedType.setJavaType(getJavaTypeCodeString());
          expectedType.setForcePAndCLookup(true);

          CodeGenerator expressionGen = null;
          String paramValueFinal = null;

          // integer values are used as literals, anything else is translated as an expression
          if (isNumeric(paramValue)) {

            paramValueFinal = "\"" + paramValue + "\"";
          } else {

            expressionGen = mFua.translateExpression(paramValue, dataPageParam.getProperty(PARAMS_VALUE_PROP), expectedType, true);

            // A translation is used only when it reports no errors; otherwise the raw text is
            // quoted as a string.
            if ("".equals(expressionGen.getErrorMessagesAsString(false, true))) {

              paramValueFinal = expressionGen.getTertiary();
              dataPageParamCode += expressionGen.getPrimary();
              addCode(dataPageParamCode);
            } else {

              paramValueFinal = "\"" + toJavaStringContent(paramValue) + "\"";
            }
          }

          addCode(paramStringMap + ".putParamValue(\"" + toJavaStringContent(dataPageParam.getString(PARAMS_NAME_PROP).trim()) + "\"," + paramValueFinal + ");");

          // The buffer is cleared so the next parameter does not emit this one's setup code again.
          dataPageParamCode = "";
        }
      }
    }

    // The same global parameter page name is always returned.
    return paramStringMap;

  }

  /**
   * The method will check whether the text is an integer number.
   * 
   * @param inputText the String to check
   * @return true if the text is an integer number
   */
  private boolean isNumeric(final String inputText) {

    boolean inNumericInput = false;
    try {

      // Only an optional minus sign followed by digits matches, so decimals and values with spaces
      // go through expression translation; any exception is logged and reported as non-numeric.
      if (NUMERICPATTERMATCHER.matcher(inputText).matches()) {

        inNumericInput = true;
      }
    } catch (Exception e) {
      oLog.error("Exception occurred while pattern matching process in isNumeric()", e);
    }

    return inNumericInput;
  }

  /**
   * Escapes a value so that it can be placed between double quotes in generated Java source.
   *
   * @param value the text to place in a string literal
   * @return the escaped text
   */
  private static String toJavaStringContent(final String value) {
    // A null value stays null, so a caller that concatenates the result writes the text null
    // between the quotes.
    if (value == null) {
      return value;
    }
    // Each escape emits two characters per special input character, so sixteen spare slots covers
    // up to sixteen of them before the builder has to grow.
    StringBuilder escaped = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only backslash, double quote, newline and carriage return are rewritten; every other
      // character, including tabs and non-ASCII text, is copied unchanged into the generated
      // literal.
      switch (c) {
        // Backslash must be doubled so that a trailing backslash in the value cannot escape the
        // closing quote of the generated literal.
        case '\\':
          escaped.append("\\\\");
          break;
        case '"':
          escaped.append("\\\"");
          break;
        case '\n':
          escaped.append("\\n");
          break;
        case '\r':
          escaped.append("\\r");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * The method will roundoff decimal value based on required digits in fraction part
   * @param decimalValue
   * @param scale: total number of diagit in the fraction part.
   * @return roundedDecimalValue
   */

  protected double roundOffDecimalValue(double decimalValue, int scale) {

    double roundedDecimalValue = decimalValue;

    try {

      // The value is built from its decimal string form, not the exact binary double, so 0.0005
      // rounds half up to 0.001.
      BigDecimal bigDecimalNum = new BigDecimal(String.valueOf(decimalValue));

      bigDecimalNum = bigDecimalNum.setScale(scale, BigDecimal.ROUND_HALF_UP);

      roundedDecimalValue = bigDecimalNum.doubleValue();
    } catch (Exception e) {
      oLog.error("Exception occurred while rounding of decimal value in method roundedDecimalValue()", e);
    }

    return roundedDecimalValue;
  }

  /**
   * Generates a method that builds the extra keys array for a database setup task.
   *
   * @param operationType
   * @param taskType
   * @param cPage
   * @param stepNumber
   * @return the name of the generated method
   */
  private String generateExtraKeysForDBOps(final String operationType, final String taskType, final ClipboardProperty cPage, final int stepNumber) {

    // The generated method name is the operation name, then "_extraKeys_", then the step number,
    // for example setup_extraKeys_2, so each setup step gets its own method and setup and post-run
    // methods never collide.
    StringBuilder methodNameBuffer = new StringBuilder();
    methodNameBuffer.append(operationType + "_");
    methodNameBuffer.append("extraKeys_");
    methodNameBuffer.append(stepNumber);

    // The helper method is written into the support section while the caller is still building its
    // runSetupHandler statement in a local buffer, so focus is restored before returning.
    focusOnSupport();
    addCode(" private Object[] " + methodNameBuffer.toString() + "() {");
    // Obtain class keys and values
    ClipboardProperty classKeys = cPage.getProperty("pyClassKeyValueList");

    // Obtain data transform name
    String pyAdditionalDataTransform = cPage.getProperty("pyAdditionalDataTransform").getStringValue();

    // Obtain load on page name
    String pyLoadOnPageName = cPage.getProperty("pyLoadOnPageName").getStringValue();

    // Slot 0 always holds the load-on-page name; Create-Data-Object adds class keys and a data
    // transform (3 slots), Load-Object adds class keys (2), and Create-Work-Object adds a data
    // transform (2).
    int extraKeysArrayLength = 1,
        index = 0;
    // The length here and the index increments below must cover the same task types, or the
    // generated array has an unused null slot or an index out of bounds at run time.
    if (taskType.equalsIgnoreCase(CREATE_DATA_OBJECT)) {
      extraKeysArrayLength = 3;
    } else if (taskType.equalsIgnoreCase(LOAD_OBJECT) || taskType.equalsIgnoreCase(CREATE_WORK_OBJECT)) {
      extraKeysArrayLength = 2;
    }

    addCode("Object[] extraKeys = new Object[" + extraKeysArrayLength + "];");

    addCode("\n/*Set load on page name*/\n");

    addCode("extraKeys[" + (index++) + "] = \"" + toJavaStringContent(pyLoadOnPageName) + "\";");

    // Add class keys to the generated code

    if (taskType != null && (taskType.equalsIgnoreCase(CREATE_DATA_OBJECT) || taskType.equalsIgnoreCase(LOAD_OBJECT))) {

      addCode("\n/*Set class keys*/\n");

      addCode("HashMap<String, String> keysMap = new HashMap<String, String>();");
      for (int i = 1; i <= classKeys.size(); i++) {

        ClipboardPage keysPage = classKeys.getPageValue(i);

        String keyName = keysPage.getString("pyName");

        String keyValue = keysPage.getString("pyValue");

        GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
        expectedType.setMustHaveVariable(true);
        expectedType.setUseIfPresent(true);
        expectedType.setJavaType(getJavaTypeCodeString());
        expectedType.setForcePAndCLookup(true);

        CodeGenerator expressionGen = null;
        String paramValueFinal = null;

        // Integer key values are passed as quoted strings; other values are translated as
        // expressions, and an untranslatable value falls back to its literal text.
        if (isNumeric(keyValue)) {

          paramValueFinal = "\"" + keyValue + "\"";
        } else {

          expressionGen = mFua.translateExpression(keyValue, keysPage.getProperty("pyValue"), expectedType, true);

          if ("".equals(expressionGen.getErrorMessagesAsString(false, true))) {

            paramValueFinal = expressionGen.getTertiary();
            addCode(expressionGen.getPrimary());
          } else {

            paramValueFinal = "\"" + toJavaStringContent(keyValue) + "\"";
          }
        }

        addCode("keysMap.put(\"" + toJavaStringContent(keyName) + "\", " + paramValueFinal + ");");

      }

      addCode("extraKeys[" + (index++) + "] = keysMap;");
    }

    if (taskType.equalsIgnoreCase(CREATE_DATA_OBJECT) || taskType.equalsIgnoreCase(CREATE_WORK_OBJECT)) {

      addCode("\n/*Set apply data transform name*/\n");

      addCode("extraKeys[" + (index++) + "] = \"" + toJavaStringContent(pyAdditionalDataTransform) + "\";");
    }
    addCode("return extraKeys;");
    addCode("}");
    restoreFocus();
    return methodNameBuffer.toString();
  }

  /**
   * Method to generate code for pre setup actions -- to retrieve current test case ins key and isCleanUpEnableFlag if these properties are available --
   * if available , read them and add the code to store them in global param page
   */

  protected void generateCodeForPreSetupActions() {

    // The instance key and cleanup flag are stored in the global parameter page only when they are
    // non-empty.
    String testCaseInsKey = testCaseRuleXML.getString("pzInsKey");
    String cleanUpEnabled = testCaseRuleXML.getString(CLEAN_UP_TEST_DATA);

    focusOnSupport();
    addCode(" private void initSetupPages() { ");
    if (!testCaseInsKey.isEmpty() && testCaseInsKey != null) {

      addCode("globalParamPage.putParamValue(\"" + TESTCASE_INSKEY + "\",\"" + toJavaStringContent(testCaseInsKey) + "\");");
    }

    if (!cleanUpEnabled.isEmpty() && cleanUpEnabled != null) {
      addCode("globalParamPage.putParamValue(\"" + CLEANUP_ENABLED + "\",\"" + toJavaStringContent(cleanUpEnabled) + "\");");
    }

    addCode("}");
    restoreFocus();

  }

}
