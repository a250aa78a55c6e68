/*
 * Emits the Java source of a generated unit test class from a test case definition page.
 * Statements go out through addCode, and helper methods go into a support section bracketed by
 * focusOnSupport and restoreFocus. methodBody drives the run: it loads the definition into
 * testCaseRuleXML, sets the single-page flag, then emits setup, the rule-under-test run, one
 * evaluate_card method per expected result, output saving and cleanup inside a LogContext
 * push/pop. Each expected result goes by its pyAssertionType to a card generator, and page or
 * value expressions are translated through mFua.translateExpression into small generated methods
 * that card calls name. The single-page flag, ml8TestCase and boolAllowLoadingOfPages are instance
 * state shared by all these steps, so they must be set in that order.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every private generator below reads testCaseRuleXML and IS_SINGLEPAGE_IMPLEMENTATION_ENABLED,
 * both assigned at the top of methodBody, so these generators give correct output only when
 * reached through methodBody on the same instance.
 */
public class RuleTestUnitCaseAssembler extends AnnotatedAssemblerSkeletonForPegaUnit implements JavaGenerator {

  /**
   * mFua is pointed at this instance, so each translateExpression call made while generating goes
   * through this assembler; the aFUA argument is only handed to the superclass, cast to Assembler.
   */
  public RuleTestUnitCaseAssembler(FirstUseAssembler aFUA) {
    super((Assembler) aFUA);
    mFua = this;
  }

  /*static declaration for logging*/
  protected static final LogHelper oLog = new LogHelper(RuleTestUnitCaseAssembler.class);

  /** Boolean to check if tests are ml8s or not*/
  private boolean ml8TestCase = false;

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: RuleTestUnitCaseAssembler.java 184209 2016-03-29 08:58:45Z devuser $");

  /**
   * pyExpectedResults is read at several levels with the same name: the list of cards on the
   * definition, the rows inside a card, the columns inside a decision-rule input combination, and
   * the children of an embedded page.
   */
  private static final String EXPECTEDRESULTS_PROP = "pyExpectedResults";
  private static final String RULE_UNDER_TEST_PRIMARY_PAGENAME = "pyPrimaryPageForRUT";
  private static final String RULE_UNDER_TEST_PRIMARY_PAGENAME_OVERRIDE = "pzPrimaryPageNameForRUT";
  private static final String PARAM_NAME_FOR_RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION = "pzPrimaryPageForRuleUnderTestExecution";
  private static final String PROPNAME_PROP = "pyPropertyName";
  private static final String EXPECTED_VALUE_PROP = "pyExpectedValue";
  private static final String INPUT_TYPE_FLAG = "input";
  private static final String COMPARATOR_PROP = "pyComparator";
  private static final String LIST_CONTEXT_CLASS_PROP = "pyPropertyApplyToClass";
  private static final String CARD_CONTEXT_CLASS_PROP = "pyCardApplyToClass";
  private static final String LIST_CONTEXT_PROP = "pyListContext";
  private static final String LIST_PROPTYPE_PROP = "pyPropertyMode";
  private static final String LIST_FILTER_NAME = "pyListFilter";
  private static final String ASSSERTION_TYPE_PROPERTY = "Property";
  private static final String CARD_STEP_PAGE = "pyStepPageName";
  private static final String ASSERTION_STEP_PAGE = "pyPageName";
  private static final String CARD_STEP_PAGE_CLASS = "pyStepPageClass";
  private static final String LIST_PROPNAME_PROP = "pyPropertyAbsolutePath";
  private static final String LIST_APPEARANCE_PROP = "pyNumberOfAppearances";
  private static final String CONST_SUFFIX_PAGEMETHOD = "PageExpression";
  private static final String CONST_SUFFIX_EXPECTEDVALUE = "expression";
  /**
   * Assigned only in generateResolveAndRunRule, from the definition's pyRuleUnderTestInsName, and
   * read back in the same method when the generated keys map and error log text are built.
   */
  private String RUTRuleInsName;

  private static final String IS_SINGLEPAGE_IMPLEMENTATION = ".pyRuleUnderTest.pyDetails.pyIsSinglePageImplementation";
  /**
   * Decides where comparisons look for their data. When true, cards compare against the single
   * outputPage returned by the executor. When false, each card resolves its own step page through
   * a generated PageExpression method, and missing pages are reported per card.
   */
  private boolean IS_SINGLEPAGE_IMPLEMENTATION_ENABLED;
  private static final String ASSERTION_TYPE_ATTACHMENTEXISTS = "AttachmentExists";
  private static final String ASSERTION_TYPE_ACTIVITY_STATUS = "ActivityStatus";
  private static final String ASSERTION_TYPE_PAGE = "Page";
  private static final String ASSERTION_TYPE_RUNTIME = "ExpectedRuntime";
  private static final String ASSERTION_TYPE_WORK_STATUS = "WorkStatus";
  private static final String ASSERTION_TYPE_ASISIGNEDTO = "AssignedTo";
  private static final String ASSERTION_TYPE_RESULTCOUNT = "ResultCount";
  private static final String ASSERTION_TYPE_CASEINSTANCECOUNT = "CaseInstanceCount";
  private static final String ASSERTION_TYPE_LIST = "List";
  private static final String ASSERTION_TYPE_DECISION = "Decision";
  private static final String COMPARATOR_ISLESSTHANOREQUALTO = "Is Less Than Or Equal To";
  private static final String COMPARATOR_ISEQUALTO = "Is Equals To";
  private static final String RULE_DECLARE_EXPRESSIONS = "Rule-Declare-Expressions";
  private static final String COMPARATOR_HAS_ERRORS = "has errors";
  private static final String COMPARATOR_HAS_NO_ERRORS = "has no errors";
  private static final String COMPARATOR_HAS_ERROR_WITH_MESSAGE = "has error with message";
  private static final String COMPARATOR_HAS_ERROR_THAT_CONTAINS = "has error message that contains";
  private static final String IS_VALIDATE_MSG = "pyIsValidateStatusMsg";
  private static final String EXPECTED_MESSAGE = "pyActivityStatusMsg";
  private static final String METHOD_NAME_RUT_PRIMARY_PAGE = "getPrimaryPageNameForRUTExecution";

  /**
   * Assertion types in this list are evaluated against outputPage in compareExpectedPage, even
   * when the card has a pyStepPageName; for other types a non-empty step page becomes a generated
   * page-lookup method.
   */
  private static final List<String> assertTypesListThatDoesNotRequireStepPage = new ArrayList<String>();

  static {
    assertTypesListThatDoesNotRequireStepPage.add(ASSERTION_TYPE_PAGE);
    assertTypesListThatDoesNotRequireStepPage.add(ASSERTION_TYPE_RUNTIME);
    assertTypesListThatDoesNotRequireStepPage.add(ASSERTION_TYPE_WORK_STATUS);
    assertTypesListThatDoesNotRequireStepPage.add(ASSERTION_TYPE_ASISIGNEDTO);
    assertTypesListThatDoesNotRequireStepPage.add(ASSERTION_TYPE_ACTIVITY_STATUS);
  }

  /**
   * False by default, so page lookups generated for expected-result comparisons do not load pages.
   * generateCodeForThisInputCombination turns it on only while it generates the page method for a
   * decision-rule input, then turns it off again. The data-page branches in
   * handleCodeForDeclarePages and addGeneratedCodeForDataPages also reset it as soon as they use
   * it.
   */
  private boolean boolAllowLoadingOfPages = false;

  /**
   * Tells the generation framework which base class the generated test case extends.
   */
  @Override
  public Class<AbstractUnitTestCase> getExtensionClass() {
    return AbstractUnitTestCase.class;
  }

  public void setMl8TestCase(boolean value) {
    ml8TestCase = value;
  }

  public boolean isMl8TestCase() {
    return ml8TestCase;
  }

  /**
   * @pega-help <p>
   *            Generates the Java Source for the Rule-Test-Unit-Case.
   *            </p>
   */
  @Override
  public void methodBody(int aCircumstanceCount) {
    // Loaded first because every generate* helper called below reads the definition through this
    // field; the single-page flag must also be set before any card code is produced.
    testCaseRuleXML = getDefinition();

    // Checks if IS_SINGLEPAGE_IMPLEMENTATION_ENABLED flag is set. By default its is set true.
    if (testCaseRuleXML.getString(IS_SINGLEPAGE_IMPLEMENTATION) != null && "false".equalsIgnoreCase(testCaseRuleXML.getString(IS_SINGLEPAGE_IMPLEMENTATION))) {
      IS_SINGLEPAGE_IMPLEMENTATION_ENABLED = false;
    } else {
      IS_SINGLEPAGE_IMPLEMENTATION_ENABLED = true;
    }

    // The generated body calls LogContext.push and LogContext.pop, so this import has to be added
    // before that code compiles.
    addImport("import com.lanritec.belvarex.priv.LogContext;");

    // Logs the Execution details of the Test with Test Purpose as LogContext
    addCode("try{");
    addCode("LogContext.push(\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getProperty("pyPurpose").getStringValue()) + "\");");
    // globalParamPage is the field that generateResolveAndRunRule declares with addToSupport; it
    // is assigned here, before any generated step, because the run, parameter saving and
    // primary-page methods all read it.
    addCode("globalParamPage = tools.getParameterPage();");

    /*Initialize the generated Test Case*/
    generateRTUCInit();
    generateCodeForPreSetupActions();
    generateSetup();
    // At run time the generated code either goes on to run the rule and record results, or, when
    // setup failed, only fills elapsed-time values via updateResultOnSetupFailure.
    // generateResolveAndRunRule adds the resolveAndRunRule method definition but emits no call to
    // it itself.
    addCode("if(!isSetupFailed()){");
    generateResolveAndRunRule();
    generateRunRUTAndCaptureStats();
    generateTestConditions();
    addCode("} else {");
    generateUpdateResultOnSetupFailure();
    addCode("}");

    // Emitted after the setup branch closes, so test output is saved and cleanup runs whether or
    // not setup failed.
    generateSaveTestOutputOnCompletion();
    generateCleanup();
    addCode("}finally{LogContext.pop();}");
  }

  /**
   * @pega-help Returns the name of the pages and classes property.
   */
  @Override
  public String getPagesAndClassesName() {
    return "pyPagesAndClasses";
  }

  /**
   * Generate the method for updating result page on setup failure.
   */
  private void generateUpdateResultOnSetupFailure() {

    // Follows the common pattern in this class: focusOnSupport switches output to the support
    // section, the private method is defined there, restoreFocus switches back, and the call is
    // then emitted into the main body.
    String updateResultOnSetupFailureMethod = "updateResultOnSetupFailure()";
    focusOnSupport();
    addCode(" private void " + updateResultOnSetupFailureMethod + "{ ");
    addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
    // The literal 0 is concatenated, so the generated statement reads setValue(0); the actual
    // elapsed time of a run that never executed is recorded as zero.
    addCode("actualElapsedTimeProp.setValue(" + 0 + ");");
    ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest");
    // The expected elapsed time is copied to the results page only when the definition holds a
    // good value for it, rounded to three decimals with roundOffDecimalValue before being written
    // as a numeric literal.
    boolean isExpectedElapsedTimeSpecified = expectedElapsedTimeProp.hasGoodValue();
    if (isExpectedElapsedTimeSpecified) {
      double expectedElapsedTime = expectedElapsedTimeProp.toDouble();
      expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime, 3);
      addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"pyElapsedTimeForAutomatedTest\");");
      addCode("expectedElapsedTimeProp.setValue(" + expectedElapsedTime + ");");
    }
    addCode("}");
    restoreFocus();
    addCode(updateResultOnSetupFailureMethod + ";");
  }

  /**
   * Generates the Intialize method for the Generated Test
   */
  private void generateRTUCInit() {

    // Reading Test Case Definition and checking if it is ML8
    setMl8TestCase(("".equals(testCaseRuleXML.getString("." + EXPECTEDRESULTS_PROP + "(1).pyAssertionType"))) ? true : false);

    addImport("import java.util.HashMap");
    addImport("import java.io.PrintWriter;");
    addImport("import java.io.StringWriter;");
    addImport("static com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase.*");
    // These two generated calls run in the main body before setup; their definitions are not
    // produced by this class.
    addCode("initSetupPages();");
    addCode("initRTUC();");

    // generating getRuleTraceInfo in the generated test case
    focusOnSupport();
    // Exposes the generated oTraceInfo_0 field through getRuleTraceInfo so code outside the
    // generated class can reach the trace info.
    addCode("protected com.lanritec.belvarex.priv.tracer.RuleTraceInfo getRuleTraceInfo(){ return oTraceInfo_0;}");
    restoreFocus();

  }

  /**
   * Saving the test output.
   */
  private void generateSaveTestOutputOnCompletion() {

    // Generates saveTestOutputOnCompletion, which at run time writes Passed or Failed to both the
    // primary page and pgTestRunOutput according to isHasTestFailed, then records the
    // rule-under-test details, the test case details and the parameters used.
    String recordResultsMethodName = "saveTestOutputOnCompletion()";
    focusOnSupport();
    addCode("\n/*Retrieves and saves the required properties on to Test case output */\n");
    addCode(" private void " + recordResultsMethodName + "{ ");
    addCode("ClipboardPage pzPrimPage = tools.getPrimaryPage();");
    addCode("\n/*Update the test status in primary page and test result*/\n");
    addCode("if(isHasTestFailed()){");
    addCode("pgTestRunOutput.putString(\"pyTestCaseRunResult\",\"Failed\");");
    addCode("pzPrimPage.putString(\"pyTestCaseRunResult\",\"Failed\");");
    addCode("} else{");
    addCode("pzPrimPage.putString(\"pyTestCaseRunResult\",\"Passed\");");
    addCode("pgTestRunOutput.putString(\"pyTestCaseRunResult\",\"Passed\");}");

    String rutInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
    String rutType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");

    // Saving RUT Details
    addCode("\n/*Save the RUT details */\n");
    // The type and instance name are trimmed at generation time and embedded as escaped literals,
    // so the generated call carries fixed values taken from the definition.
    addCode("retrieveAndSaveRUTDetails(\"" + StringUtils.escapeIntoJavaString(rutType.trim()) + "\",\"" + StringUtils.escapeIntoJavaString(rutInsName.trim()) + "\");");

    addCode("ClipboardPage resultCP=getResultsPage();");
    // Saving the test case details
    addCode("\n/*Save the test case details */\n");
    // pyLabel is written twice, as pyLabel and pyTestCaseLabel, and pyPurpose becomes
    // pyTestCaseName, so the results page carries both the label and the purpose of the test case.
    addCode("resultCP.putString(\".pyLabel\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyLabel")) + "\");");
    // test case card label
    addCode("resultCP.putString(\".pyTestCaseLabel\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyLabel")) + "\");");
    addCode("resultCP.putString(\".pyTestCaseName\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyPurpose")) + "\");");
    addCode("resultCP.putString(\".pyRuleUnderTestName\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName")) + "\");");
    addCode("resultCP.putString(\".pyRuleUnderTestClass\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass")) + "\");");
    addCode("resultCP.putString(\".pyRuleUnderTestType\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType")) + "\");");

    String unitTestInsKey = testCaseRuleXML.getString(".pxInstanceLockedKey");
    // The test case key prefers pxInstanceLockedKey and falls back to pzInsKey only when the
    // locked key is an empty string.
    unitTestInsKey = "".equals(unitTestInsKey) ? testCaseRuleXML.getString(".pzInsKey") : unitTestInsKey;
    addCode("resultCP.putString(\".pyTestCaseKey\",\"" + StringUtils.escapeIntoJavaString(unitTestInsKey) + "\");");
    // Saving RUT parameters
    addCode("ClipboardProperty rutParamsProperty=resultCP.getProperty(\".pyRuleUnderTestParameters\");");
    // currentProperty is declared once and reused by each LIST_APPEND statement emitted in the
    // loop below, so all appended rows share one generated local.
    addCode("ClipboardProperty currentProperty=null;");

    ClipboardProperty paramPage = testCaseRuleXML.getProperty(".pyRuleUnderTest.pyParameters");

    // The loop runs from 1 through size() inclusive, matching the 1-based indexing that
    // getPageValue(index) is called with here.
    int index = 1;
    while (index <= paramPage.size()) {
      ClipboardPage tempPage = paramPage.getPageValue(index);
      // Rows with a blank name or a blank value are skipped. For a row named "Amount" with value
      // "10", the generated code appends a row whose pyParametersParamValue comes from
      // globalParamPage.getParameterValue("Amount") at run time rather than from the literal "10",
      // so the recorded value is whatever the parameter page holds when the test runs.
      if (!"".equals(tempPage.getString("pyParametersParamName").trim())) {
        String paramName = tempPage.getString("pyParametersParamName").trim();
        String paramValueActual = tempPage.getString("pyParametersParamValue").trim();
        if (!"".equals(paramValueActual)) {
          String paramValue = "globalParamPage.getParameterValue(\"" + StringUtils.escapeIntoJavaString(paramName) + "\")";
          addCode("currentProperty =rutParamsProperty.getPropertyValue(ClipboardProperty.LIST_APPEND);");
          addCode("currentProperty.getProperty(\"pyParametersParamName\").setValue(\"" + StringUtils.escapeIntoJavaString(paramName) + "\");");
          addCode("currentProperty.getProperty(\"pyParametersParamValue\").setValue(" + paramValue + ");");
        }
      }
      index++;
    }

    addCode("}");
    restoreFocus();
    addCode(recordResultsMethodName + ";");

  }

  /**
   * @pega-help generates the code for this particular expected result row
   *            does all the common treatment before it gets to know about the assertion type
   *            and then call a different method which is specific to this particular assertion type.
   */
  private void generateCodeForThisExpectedResult(ClipboardProperty currentExpPage, int cardNo) {
    // Each card becomes its own private method named by the 1-based card number from
    // generateTestConditions; card 3 yields evaluate_card3(), defined in the support section and
    // called right after restoreFocus.
    String evalCardMethodName = "evaluate_card%d()";
    focusOnSupport();
    addCode(" private void " + String.format(evalCardMethodName, cardNo) + "{");

    String assertType = currentExpPage.getProperty("pyAssertionType").getStringValue();

    // setting the step page
    if (assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType)) {
      // For Property cards the generated method first calls setPropertyCardForResult. In
      // multi-page mode the comparison is wrapped in a null check on PageExpression plus the
      // card's unique ID; compareExpectedPage builds the same name from the same card, so the
      // check tests the method that compareExpectedPage defines.
      addCode("setPropertyCardForResult();");
      String methodExtn = CONST_SUFFIX_PAGEMETHOD + getUniqueIDBasedOnAbosluteReference(currentExpPage);
      if (!IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
        addCode("if (" + methodExtn + "() != null) {");
      }
    }

    // calls the method for comparing expected result
    compareExpectedPage(currentExpPage);

    // set the page name in the propery card , required for saving the result in
    // compareExpectedPage method
    String pageName = currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue();
    pageName = StringUtils.escapeIntoJavaString(pageName);
    // The else branch emitted here runs when the card's page expression yields null: a fresh
    // Property card is filled with the step page name and class and reported against a null page.
    if (assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType) && !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("}else{");
      addCode("TestCaseCard card = getTestCaseCard(\"" + assertType + "\");");
      addCode("card.setStepPageName(\"" + pageName + "\");");
      addCode("card.setStepPageClass(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue()) + "\");");
      addCode("evaluateCardAndReport(null,card);");
      addCode("}");
    }
    // In multi-page mode setResultsOnPropertyCard receives the escaped step page name; in
    // single-page mode it is called with no argument.
    if (assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType)) {
      if (!IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
        addCode("setResultsOnPropertyCard(\"" + pageName + "\");");
      } else {
        addCode("setResultsOnPropertyCard();");
      }
    }
    addCode("}");
    restoreFocus();
    addCode(String.format(evalCardMethodName, cardNo) + ";");

  }

  /**
   * evaluates test conditions.
   */
  private void generateTestConditions() {

    // Generates recordResults. In single-page mode its body is guarded by outputPage != null, and
    // a null outputPage marks the test failed and sets pyIsRuleNotFoundError instead of evaluating
    // any card.
    String recordResultsMethodName = "recordResults()";
    focusOnSupport();
    addCode("\n/*Compares the Expected output against the actual output and saves the results into TestCase output*/\n");
    addCode(" private void " + recordResultsMethodName + "{");

    if (IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("\n/*Checks the DataPage existency and start comparisons else report test failure */\n");
      addCode("if(outputPage!=null){");
    }
    ClipboardProperty expectedResults = testCaseRuleXML.getProperty(EXPECTEDRESULTS_PROP);
    Iterator<ClipboardProperty> itr = expectedResults.iterator();
    // Card numbers start at 1 and follow the iteration order of pyExpectedResults, so
    // evaluate_cardN names are unique within one generated class.
    int cardNo = 1;
    // For upgraded test cases the pyElapsedTimeForAutomatedTest property is removed from the Results page.
    if (testCaseRuleXML.getBoolean("pyIsUpgradedTestCase")) {
      // Emitted inside recordResults ahead of every card, so the removal happens before any card
      // writes its results.
      addCode("getResultsPage().remove(\"pyElapsedTimeForAutomatedTest\");");
    }
    while (itr.hasNext()) {
      ClipboardProperty currentExpPage = itr.next();
      generateCodeForThisExpectedResult(currentExpPage, cardNo);
      cardNo++;
    }

    if (IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("}else{");
      addCode("setHasTestFailed(true);");
      addCode("pgTestRunOutput.putString(\"pyIsRuleNotFoundError\",\"true\");");
      addCode("}");
    }

    addCode("}");
    restoreFocus();

    // recordResults is called only when the rule run has not already failed and the post-run setup
    // emitted here succeeds; a failed run skips both post-run setup and all card evaluation.
    addCode("if (!isHasTestFailed()) {");
    generatePostRuleRunSetup();
    addCode("if(!isPostRuleRunSetupFailed()){");
    addCode(recordResultsMethodName + ";");
    addCode("}");
    addCode("}");
  }

  /**
   * @pega-help Returns the generated code after replacing pega.findPageWithException with pega.findPage.
   *            Recursively replaces the code if there are multiple pega.findPageWithException in the passed in codeInput string.
   */

  private String replaceWithFindPage(String codeInput) {

    // Rewrites each pega.findPageWithException( call into pega.findPage(, taking the arguments up
    // to the first ')' after the call. Example: pega.findPageWithException("A", null) becomes
    // pega.findPage("A", (String) null). String.replace rewrites every identical occurrence at
    // once, and the recursion handles further calls whose argument text differs.
    String target = "pega.findPageWithException(";
    int sizeOfTarget = target.length();

    int startIndexOfFindPageWithEx = codeInput.indexOf(target);
    int endIndexOfFindPageWithEx = codeInput.indexOf(')', startIndexOfFindPageWithEx);
    String stringBetweenBraces = codeInput.substring(startIndexOfFindPageWithEx + sizeOfTarget, endIndexOfFindPageWithEx);

    String oldCode = target + stringBetweenBraces + ")";
    String newCode = "pega.findPage(" + stringBetweenBraces.replace("null", "(String) null") + ")";

    codeInput = codeInput.replace(oldCode, newCode);

    if (codeInput.contains(target)) {
      codeInput = replaceWithFindPage(codeInput);
    }

    return codeInput;
  }

  /**
   * @pega-help Parses the given parameter names string and returns the List of parameter names.
   */

  private List<String> getParamNamesList(String paramNamesAndValuesAsString) {

    //Store param names in a list

    List<String> strParamNames = new ArrayList<String>();
    // The pattern captures, lazily, the text between each ',' and the next ':'. For ",Id:5,Type:A"
    // it yields "Id" and "Type", each returned wrapped in double quotes so it can be pasted into
    // generated code and matched against quoted tokens. The caller prepends a comma so the first
    // name is also matched.
    Matcher m = Pattern.compile(Pattern.quote(",") + "(.*?)" + Pattern.quote(":")).matcher(paramNamesAndValuesAsString);
    while (m.find()) {
      String match = "\"" + StringUtils.escapeIntoJavaString(m.group(1)) + "\"";
      strParamNames.add(match);
    }

    return strParamNames;
  }

  /**
   * @pega-help Parses the given parameter Values string and returns the array of parameter values.
   */

  private String[] getParamValuesAsArray(String[] result, List<String> paramNames) {

    String[] strParamValues;

    //Get param Values as a list and then convert it to Array
    List<String> paramValues = new ArrayList<String>();
    String currentValue = "";

    // Scanning starts at the third comma-separated token of the translated code. Tokens equal to a
    // known quoted name close the value gathered so far; any other tokens are joined back with
    // commas, so a value that itself contained commas survives the split.
    for (int x = 2; x < result.length; x++) {

      //Cut the element off at the character before the statement terminator.
      if (result[x].indexOf(';') >= 0) {
        result[x] = result[x].substring(0, result[x].indexOf(';') - 1);
      }

      if (paramNames.contains(result[x].trim())) {

        if (!"".equals(currentValue)) {
          paramValues.add(currentValue.trim());
          currentValue = "";
        }
      } else {
        if (!"".equals(currentValue)) {
          currentValue = currentValue + "," + result[x];
        } else {
          currentValue = result[x];
        }
      }
    }

    // The value gathered after the last name is added after the loop. Example: tokens t0, t1,
    // "Id", 5, "Type", A with names "Id" and "Type" give the values 5 and A, which the caller
    // pairs with the names by position.
    paramValues.add(currentValue.trim());
    strParamValues = paramValues.toArray(new String[paramValues.size()]);
    return strParamValues;
  }

  /**
   * @pega-help Parses the given DeclarePage & returns the parameterized DeclarePage .
   */
  private String handleCodeForDeclarePages(String codeInput, String userEnteredPageName) {

    // Rebuilds the translated code for a data page reference into a generated lookup that either
    // does not load the page or loads it through tools.findPage, depending on
    // boolAllowLoadingOfPages.
    String code = codeInput;

    // Replace pega.findPageWithException with pega.findPage
    code = replaceWithFindPage(code);

    //Split the array by comma to retrieve param names
    String[] result = code.split(",");

    StringBuilder sb = new StringBuilder();
    String dpName;

    // Retrieve Declare Parameterized Page Name.
    if (result[0].indexOf(')') < 0) {
      // dpName is the text after the first '(' in the first comma-separated token, ending at ')'
      // when that token contains one; for a parameterized call the token ends at the first comma,
      // so no ')' is present.
      dpName = result[0].substring(result[0].indexOf('(') + 1);
    } else {
      dpName = result[0].substring(result[0].indexOf('(') + 1, result[0].indexOf(')'));
    }

    // Retrieve the code before and including the assignment.
    String stringBeforeAssignment = result[0].substring(0, result[0].indexOf('=') + 1);
    // Inline parameters come from the name the user typed, e.g. D_Item[Id:5]; a name ending in
    // empty brackets "[]" was already stripped by modifyCodeToNotLoadPages, so it reaches the
    // plain branch below.
    boolean isParameterisedDeclarePageWithInlineSytax = userEnteredPageName.contains("[");

    if (isParameterisedDeclarePageWithInlineSytax) {

      String paramNamesAndValuesAsString = userEnteredPageName.substring((userEnteredPageName.indexOf('[') + 1), userEnteredPageName.indexOf(']'));
      //Make sure parameters exists.
      if (!"".equals(paramNamesAndValuesAsString)) {
        paramNamesAndValuesAsString = "," + paramNamesAndValuesAsString;
        //Initialize ParameterPage
        sb.append("ParameterPage params = new ParameterPage();");

        // Retrieve Param Names as List
        List<String> paramNames = getParamNamesList(paramNamesAndValuesAsString);
        // Convert Param Names List to Array
        String[] strParamNames = paramNames.toArray(new String[paramNames.size()]);

        //Retrieve Param Value from result Array
        String[] strParamValues = getParamValuesAsArray(result, paramNames);

        //Append the params in the Parameter Page
        for (int x = 0; x < strParamValues.length; x++) {
          // Names and values are paired by array position, producing for D_Item[Id:5] a generated
          // params.putParamValue("Id",5); before the page lookup that receives params.
          sb.append("params.putParamValue(" + strParamNames[x] + "," + strParamValues[x] + ");");
        }

      }
      // Append Type of Page
      sb.append(stringBeforeAssignment);
      // Append the Datapage Name and Param Page
      /*
       * Append the equivalent code based on the request type. If code is generated for expected result comparison then do not load the Datapage. If code generated is for parameter definition then load the DataPage.
       */
      if (!boolAllowLoadingOfPages) {
        sb.append("((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).findDataPageWithoutLoading(" + dpName + ",params)");
      } else {
        sb.append("tools.findPage(" + dpName + ",params)");
        // The loading flag is consumed here and reset, so only the one lookup generated for a
        // decision-rule input loads the page; later expected-result lookups fall back to
        // findDataPageWithoutLoading.
        boolAllowLoadingOfPages = false;
      }
    } else {
      sb.append(stringBeforeAssignment);
      // Append the Datapage Name
      /*
       * Append the equivalent code based on the request type. If code is generated for expected result comparison then do not load the Datapage. If code generated is for parameter definition then load the DataPage.
       */
      if (!boolAllowLoadingOfPages) {
        sb.append("((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).findDataPageWithoutLoading(" + dpName + ")");
      } else {
        sb.append("tools.findPage(" + dpName + ")");
        boolAllowLoadingOfPages = false;
      }
    }

    code = sb.toString();
    return code;
  }

  /**
   * @pega-help Returns the modified code which does not load the pages.
   */
  private String modifyCodeToNotLoadPages(String pageName, String codeInput) {

    String userEnteredPageName = pageName;
    String code = codeInput;
    // Strips empty trailing brackets, e.g. a page name entered as PageName[].
    if ((userEnteredPageName.indexOf(']') == (userEnteredPageName.indexOf('[') + 1)) && (userEnteredPageName.indexOf(']') == (userEnteredPageName.length() - 1))) {
      userEnteredPageName = userEnteredPageName.substring(0, userEnteredPageName.indexOf('['));
    }
    // Whether the name is a data page is asked of the engine's declarative page directory at
    // generation time, using the trimmed name.
    boolean isDeclarePage = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(userEnteredPageName.trim());
    if (!isDeclarePage) {
      int indexOfFindPage = code.indexOf("tools.findPage(");
      // Exclude pages from loading from db
      if (indexOfFindPage >= 0 && !boolAllowLoadingOfPages) {
        // For ordinary pages every ')' in the translated code gets a second argument, so
        // ClipboardPage p=tools.findPage("Foo"); becomes tools.findPage("Foo",true); when loading
        // is not allowed and ,false) when it is. Unlike the data-page path, this branch does not
        // reset boolAllowLoadingOfPages; its caller does that.
        code = code.replace(")", ",true)");
        return code;
      } else if (indexOfFindPage >= 0 && boolAllowLoadingOfPages) {
        code = code.replace(")", ",false)");
        return code;
      } else if (code.indexOf('.') > -1 && !boolAllowLoadingOfPages) {
        // When the translated code has a '.' but no tools.findPage call, only the part up to '='
        // is kept, its String type is changed to ClipboardPage, and a fresh tools.findPage call on
        // the user-entered name is appended.
        code = code.substring(0, code.indexOf('=') + 1).replace("String", "ClipboardPage") + "tools.findPage(" + "\"" + StringUtils.escapeIntoJavaString(userEnteredPageName) + "\"" + ",true)";
        return code;
      } else if (code.indexOf('.') > -1 && boolAllowLoadingOfPages) {
        code = code.substring(0, code.indexOf('=') + 1).replace("String", "ClipboardPage") + "tools.findPage(" + "\"" + StringUtils.escapeIntoJavaString(userEnteredPageName) + "\"" + ",false)";
        return code;
      }
    }
    // Declare pages are handled separately.
    else {
      code = handleCodeForDeclarePages(code, userEnteredPageName);
    }

    // Code that matches none of the branches above, for example without '.' or a findPage call, is
    // returned unchanged.
    return code;

  }

  /**
   * @pega-help Returns the embedded page reference that follows the data page in the page expression.
   */

  private String getTrailingEmbedPageCode(String userEnteredPageName) {
    String trailingEmbedPageCodeIfAnyAfterDataPage;
    if (userEnteredPageName.contains("[")) {
      // With brackets, the trailing part is whatever follows the last ']': D_Cust[Id:1].Address
      // gives .Address and D_Cust[Id:1] gives an empty string. Without brackets it starts at the
      // first '.', so D_Cust.Address gives .Address.
      trailingEmbedPageCodeIfAnyAfterDataPage = userEnteredPageName.substring(userEnteredPageName.lastIndexOf(']') + 1, userEnteredPageName.length());
    } else {
      trailingEmbedPageCodeIfAnyAfterDataPage = userEnteredPageName.substring(userEnteredPageName.indexOf('.'));
    }
    return trailingEmbedPageCodeIfAnyAfterDataPage;
  }

  /**
   * @pega-help Returns the data page name from the page expression.
   */

  private String getDataPageName(String userEnteredPageName, String trailingEmbedPageCodeIfAnyAfterDataPage) {

    String userEnteredDataPageName;
    if (!"".equals(trailingEmbedPageCodeIfAnyAfterDataPage)) {
      // Extracting dataPage and embedpage code ( trailingEmbedPageIfAny) from the userEntered page expression.
      userEnteredDataPageName = userEnteredPageName.substring(0, userEnteredPageName.indexOf(trailingEmbedPageCodeIfAnyAfterDataPage));
    } else {
      userEnteredDataPageName = userEnteredPageName;
    }
    return userEnteredDataPageName;
  }

  /**
   * Returns two strings: index 0 is the generated statement for the data page plus any
   * embedded-page accessor, empty when translation reports errors, and index 1 is the translator's
   * tertiary expression, which the caller assigns to exprEvalResult.
   */
  private String[] addGeneratedCodeForDataPages(String userEnteredPageName) {
    String modifiedGeneratedCode = "";
    String trailingEmbedPageCodeIfAnyAfterDataPage = getTrailingEmbedPageCode(userEnteredPageName);
    String userEnteredDataPageName = getDataPageName(userEnteredPageName, trailingEmbedPageCodeIfAnyAfterDataPage);
    // Only the data page part is translated, with no property reference and the
    // ClipboardPage-returning code type from getGeneratedCodeType; the embedded part is appended
    // afterwards as plain accessor calls.
    CodeGenerator expressionGen = mFua.translateExpression(userEnteredDataPageName, null, getGeneratedCodeType(), true);
    String errors = expressionGen.getErrorMessagesAsString(true, true);
    if ("".equals(errors)) {
      String generatedCode = expressionGen.getPrimary();
      // Modify the generated code to not load pages from DB
      modifiedGeneratedCode = modifyCodeToNotLoadPages(userEnteredDataPageName, generatedCode);

      // When the second-to-last character is ';', the last two characters are dropped so the
      // embedded-page accessor below can be chained directly onto the lookup expression.
      if (modifiedGeneratedCode.charAt((modifiedGeneratedCode.length()) - 2) == ';') {
        modifiedGeneratedCode = modifiedGeneratedCode.substring(0, modifiedGeneratedCode.length() - 2);
      }

      // Handle embedded pages for eg:- EMPTYDATAPAGE2.embeddedPage
      if (!"".equals(trailingEmbedPageCodeIfAnyAfterDataPage)) {
        // Without loading, the embedded page is reached through getIfPresent; with loading,
        // through getProperty, and the loading flag is reset once it has been used.
        if (!boolAllowLoadingOfPages) {
          modifiedGeneratedCode = modifiedGeneratedCode + ".getIfPresent(\"" + StringUtils.escapeIntoJavaString(trailingEmbedPageCodeIfAnyAfterDataPage) + "\").getPageValue();";
        } else {
          modifiedGeneratedCode = modifiedGeneratedCode + ".getProperty(\"" + StringUtils.escapeIntoJavaString(trailingEmbedPageCodeIfAnyAfterDataPage) + "\").getPageValue();";
          boolAllowLoadingOfPages = false;
        }
      } else if (!modifiedGeneratedCode.endsWith(";\\n") || !modifiedGeneratedCode.endsWith(";")) {
        modifiedGeneratedCode = modifiedGeneratedCode + ";";
      }
    }
    String[] strArrGeneratedCode = new String[2];
    strArrGeneratedCode[0] = modifiedGeneratedCode;
    strArrGeneratedCode[1] = expressionGen.getTertiary();
    return strArrGeneratedCode;
  }

  private String[] addGeneratedCodeForNormalClipboardPages(String userEnteredPageName) {

    String modifiedGeneratedCode = "";

    // Same translation as for data pages, but on the whole name; translation errors leave an empty
    // statement while the tertiary expression is still returned at index 1.
    CodeGenerator expressionGen = mFua.translateExpression(userEnteredPageName, null, getGeneratedCodeType(), true);
    String errors = expressionGen.getErrorMessagesAsString(true, true);
    if (!"".equals(errors)) {
      modifiedGeneratedCode = "";
    } else {
      String generatedCode = expressionGen.getPrimary();
      // Modify the generated code to not load pages from DB
      modifiedGeneratedCode = modifyCodeToNotLoadPages(userEnteredPageName, generatedCode);
      // The trimmed check lets code that already ends in ';' followed by whitespace pass
      // unchanged; otherwise a terminator is added.
      if (!modifiedGeneratedCode.trim().endsWith(";")) {
        modifiedGeneratedCode = modifiedGeneratedCode + ";";
      }

    }

    String[] strArrGeneratedCode = new String[2];
    strArrGeneratedCode[0] = modifiedGeneratedCode;
    strArrGeneratedCode[1] = expressionGen.getTertiary();

    return strArrGeneratedCode;

  }

  /**
   * @pega-help Returns the type of the generated code
   */
  private GeneratedCode getGeneratedCodeType() {
    // Page expressions are translated as a ClipboardPage-valued variable without forcing the
    // pages-and-classes lookup; compareScalarProperties builds a String-typed variant with the
    // lookup forced on.
    GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
    expectedType.setMustHaveVariable(true);
    expectedType.setUseIfPresent(true);
    expectedType.setJavaType(getJavaTypeCodeClipboardPage());
    expectedType.setForcePAndCLookup(false);
    return expectedType;
  }

  /**
   * @pega-help Generates the method definition for given page expression
   */

  private void addDefinitionForExpressionGenerationForPage(String userEnteredPageName, String methodName) {

    /*
     * Page expression can be composed of a simple page and also of Data page, indices, function call and ending with embedded page
     */
    // Treated as a data page when something follows the closing ] of the parameters, or when the name contains a period
    boolean isDataPage = (userEnteredPageName.lastIndexOf(']') > 0 && ((userEnteredPageName.lastIndexOf(']') + 1) < userEnteredPageName.length()) || userEnteredPageName.contains("."));
    // Examples: D_X[Id:1].Addr and A.B take the data page path; D_X[Id:1] (nothing after the last
    // ']') and pyWorkPage take the normal page path.
    String[] modifiedGeneratedCode;
    if (isDataPage) {
      modifiedGeneratedCode = addGeneratedCodeForDataPages(userEnteredPageName);

    } else {
      modifiedGeneratedCode = addGeneratedCodeForNormalClipboardPages(userEnteredPageName);
    }
    String generatedCode = modifiedGeneratedCode[0];
    //Replacing the quoted "getPrimaryPageNameForRUTExecution()" page name with a call to that method
    if (generatedCode.contains(METHOD_NAME_RUT_PRIMARY_PAGE)) {
      generatedCode = generatedCode.replaceAll("\"" + METHOD_NAME_RUT_PRIMARY_PAGE + "\\(,false\\)\"", METHOD_NAME_RUT_PRIMARY_PAGE + "()");
    }
    focusOnSupport();
    // The generated method returns the page or null: any Throwable raised by the translated code
    // is logged at info level and null is returned, which the null checks around Property cards
    // rely on.
    addCode("public ClipboardPage " + methodName + "(){");
    addCode("ClipboardPage exprEvalResult=null;");
    addCode("try{");
    addCode(generatedCode);
    addCode("exprEvalResult=" + modifiedGeneratedCode[1] + ";");
    addCode("}catch(Throwable throwable){oLog.info(\"Following exception occured while executing code generated for page expression '" + StringUtils.escapeIntoJavaString(userEnteredPageName)
        + "' : \" + throwable);  }");
    addCode("return exprEvalResult;");
    addCode("}");
    restoreFocus();

  }
  
  private void generateCodeForWorkStatusCard(ClipboardProperty currentExpPage) {
    String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
    // Comparator and expected value are embedded as literals, and the expected value is also
    // translated into workStatusExpression plus the card's unique ID, whose name is handed to the
    // card through setListCountMethodName.
    addCode("card.setComparator(\"" + StringUtils.escapeIntoJavaString(comparator) + "\");");
    addCode("card.setExpectedValue(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue()) + "\");");
    String methodExtn = "workStatusExpression" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
    addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
    addCode("card.setListCountMethodName(\"" + methodExtn + "\");");
  }

  private void generateCodeForAssignedToCard(ClipboardProperty currentExpPage) {
    String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
    String assignedToType = currentExpPage.getProperty("pyAssignedTo").getStringValue();
    addCode("card.setComparator(\"" + StringUtils.escapeIntoJavaString(comparator) + "\");");
    // The assigned-to type is passed through setListFilter; as for work status, the expected value
    // is both embedded as a literal and translated into an assignedToExpression method.
    addCode("card.setListFilter(\"" + StringUtils.escapeIntoJavaString(assignedToType) + "\");");
    addCode("card.setExpectedValue(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue()) + "\");");
    String methodExtn = "assignedToExpression" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
    addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
    addCode("card.setListCountMethodName(\"" + methodExtn + "\");");
  }

  private static String toJavaStringLiteral(String value) {
    String content = value;
    // Strips one surrounding pair of double quotes before escaping and requoting, so abc and "abc"
    // both become the literal "abc". A lone quote character (length 1) is not stripped.
    if (content.length() >= 2 && content.startsWith("\"") && content.endsWith("\"")) {
      content = content.substring(1, content.length() - 1);
    }
    return "\"" + StringUtils.escapeIntoJavaString(content) + "\"";
  }

  private void generateCodeForCaseInstanceCountCard(ClipboardProperty currentExpPage) {
    StringBuilder methodSignature;
    StringBuilder extraProperties;
    String comparator;
    String methodExtn;
  
    Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
    while (curExpIter.hasNext()) {
      ClipboardProperty curExpProp = curExpIter.next();
      ClipboardPage curExpPage = curExpProp.getPageValue();
      // Each row of a case instance count card becomes one appendCondition call in the generated
      // code.
      String expectedValue = curExpPage.getString(EXPECTED_VALUE_PROP);
      // A blank expected value is appended to the code as an empty string literal.
      if (!expectedValue.trim().isEmpty()) {
        expectedValue = toJavaStringLiteral(expectedValue);
      } else {
        expectedValue = "\"\"";
      }
      
      comparator = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();
      methodSignature = new StringBuilder();
      extraProperties = new StringBuilder();
      methodExtn = CONST_SUFFIX_EXPECTEDVALUE + getUniqueIDBasedOnAbosluteReference(curExpProp);
      // The signature string continues the literal opened by card.appendCondition(" in the addCode
      // call below, giving for example card.appendCondition("Label","Type","comparator","5",new
      // String[]{...},"expression<id>"); with the label, case type and comparator escaped.
      methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty("pyDisplayLabel").getStringValue())).append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getString("pyCaseType"))).append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",");
      methodSignature.append(expectedValue);

      if (curExpProp != null) {
        extraProperties.append("new String[]{");
        for (String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS) {
          extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
        }
        // Removes the comma after the last extra column, so two columns give new
        // String[]{"a","b"}.
        extraProperties.deleteCharAt(extraProperties.length() - 1);
        extraProperties.append("}");
        methodSignature.append(",");
        methodSignature.append(extraProperties);
        methodSignature.append(",\"").append(methodExtn).append("\"");
      }

      methodSignature.append(");");
      addCode("card.appendCondition(\"" + methodSignature.toString());
    }
  }

  private void generateCodeForResultsCard(ClipboardProperty currentExpPage) {
    String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
    addCode("card.setListContext(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue()) + "\");");
    addCode("card.setComparator(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(COMPARATOR_PROP).getStringValue()) + "\");");
    addCode("card.setExpectedValue(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue()) + "\");");
    if (!IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("card.setStepPageName(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue()) + "\");");
      addCode("card.setStepPageClass(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue()) + "\");");
    }

    // The expected value is translated into a resultCountExpression method only when the
    // comparator is not in comparatorsListForSkippingExprEval; the step page is pushed with the
    // card's class just for that translation and popped straight after.
    if (!AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator)) {
      String methodExtn = "resultCountExpression" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
      pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentExpPage.getProperty(CARD_CONTEXT_CLASS_PROP).getStringValue(),
          false, true);
      addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
      popStepPage();
      addCode("card.setListCountMethodName(\"" + methodExtn + "\");");
    }

    // A non-empty list filter is translated into its own listFilter method, in the class context
    // of pyPropertyApplyToClass, and registered on the card by name.
    String listFilter = currentExpPage.getProperty("pyListFilter").getStringValue();
    if (!"".equals(listFilter)) {
      String filtermethodName = "listFilter" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
      addCode("card.setListFilter(\"" + StringUtils.escapeIntoJavaString(listFilter) + "\");");
      pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentExpPage.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(), false, true);
      addDefinitionForExpressionGeneration(currentExpPage.getProperty("pyListFilter"), filtermethodName);
      popStepPage();
      addCode("card.setListFilterMethodName(\"" + filtermethodName + "\");");
    }

  }

  /**
   * Only the two message-based error comparators need an expected value to be evaluated; "has
   * errors" and "has no errors" do not.
   */
  private boolean isAErrorCompartorThatRequiresExpectedValue(String comparator) {
    return (COMPARATOR_HAS_ERROR_WITH_MESSAGE.equals(comparator) || COMPARATOR_HAS_ERROR_THAT_CONTAINS.equals(comparator));
  }

  private void generateCodeForPageAssertionCard(ClipboardProperty currentExpPage) {
    StringBuilder methodSignature;
    StringBuilder extraProperties;
    String comparator;
    String methodExtn;
    // strExpectedValueMethodName keeps its value across rows, but it is read only when the current
    // row's comparator requires an expected value, and in that case it was set earlier in the same
    // iteration.
    Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
    String strExpectedValueMethodName = "";
    while (curExpIter.hasNext()) {
      ClipboardProperty curExpProp = curExpIter.next();
      ClipboardPage curExpPage = curExpProp.getPageValue();
      comparator = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();

      // Generate Method Signature if the comparator requires expectedValue to be evaluated.
      if (isAErrorCompartorThatRequiresExpectedValue(comparator)) {
        strExpectedValueMethodName = "pageCardExpectedValue" + getUniqueIDBasedOnAbosluteReference(curExpProp);
        addDefinitionForExpressionGeneration(curExpPage.getProperty(EXPECTED_VALUE_PROP), strExpectedValueMethodName);
      }

      methodSignature = new StringBuilder();
      extraProperties = new StringBuilder();

      // Generate Method Signature for properyAbsolutePath.
      methodExtn = CONST_SUFFIX_PAGEMETHOD + getUniqueIDBasedOnAbosluteReference(curExpProp);
      // Each row gets its own PageExpression method for its absolute path, so the page is looked
      // up at run time by the method whose name ends the appendCondition call.
      addDefinitionForExpressionGenerationForPage(curExpProp.getStringValue(LIST_PROPNAME_PROP), methodExtn);

      methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPNAME_PROP).getStringValue())).append("\",\"");
      methodSignature.append(ASSERTION_TYPE_PAGE).append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",");

      if (isAErrorCompartorThatRequiresExpectedValue(comparator)) {
        // For message comparators the generated argument is a call, pageCardExpectedValue plus the
        // row's ID applied to outputPage, evaluated at run time; other comparators pass an empty
        // literal.
        methodSignature.append(strExpectedValueMethodName + "(outputPage)");
      } else {
        methodSignature.append("\"\"");
      }

      if (curExpProp != null) {
        extraProperties.append("new String[]{");
        for (String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS) {
          extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
        }
        extraProperties.deleteCharAt(extraProperties.length() - 1);
        extraProperties.append("}");
        methodSignature.append(",");
        methodSignature.append(extraProperties);
        methodSignature.append(",\"").append(methodExtn).append("\"");
      }

      methodSignature.append(");");
      addCode("card.appendCondition(\"" + methodSignature.toString());
    }
  }

  private String getExpectedResultForCurrInputCombinationRow(ClipboardProperty currInputCombination) {

    // Iterating through the expectedresults property for decision rule assertion type pages
    Iterator<ClipboardProperty> inputCombinationColumnsIterator = currInputCombination.getProperty(EXPECTEDRESULTS_PROP).iterator();
    String requiredExpectedResult = "";

    while (inputCombinationColumnsIterator.hasNext()) {
      ClipboardProperty currentColumnProperty = inputCombinationColumnsIterator.next();
      String propName = currentColumnProperty.getStringValue(PROPNAME_PROP);
      // Scans the row's columns for the one whose pyPropertyName is exactly "Result" and returns
      // its expected value; a row with no such column yields an empty string.
      if ("Result".equals(propName)) {
        requiredExpectedResult = currentColumnProperty.getStringValue(EXPECTED_VALUE_PROP);
        break;
      }
    }
    return requiredExpectedResult;
  }

  private void generateCodeForDecisionCard(ClipboardProperty currentExpPage) {
    // Iterating through the expectedresults property for decision rule assertion type pages
    Iterator<ClipboardProperty> inputCombinationIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
    String comparator;
    String methodName;
    // counter is the 1-based position of the input combination and is passed as the first argument
    // of appendConditionForDecisionRules.
    int counter = 0;

    while (inputCombinationIter.hasNext()) {
      counter++;
      ClipboardProperty currInputCombination = inputCombinationIter.next();
      ClipboardPage currInputCombinationPage = currInputCombination.getPageValue();
      comparator = currInputCombinationPage.getProperty(COMPARATOR_PROP).getStringValue();

      // Defaults the comparator when none is specified.
      if ("".equals(comparator)) {
        comparator = COMPARATOR_ISEQUALTO;
      }
      methodName = "evaluateInputCombination" + getUniqueIDBasedOnAbosluteReference(currInputCombination);
      generateMethodForThisInputCombination(currInputCombinationPage, methodName);
      StringBuilder methodSignature = new StringBuilder();
      methodSignature.append(counter).append(",\"");
      methodSignature.append("String").append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",\"");

      methodSignature.append(StringUtils.escapeIntoJavaString(getExpectedResultForCurrInputCombinationRow(currInputCombination))).append("\"");

      // The exception message is passed as an empty string
      methodSignature.append(",\"").append("").append("\"");
      methodSignature.append(",\"").append(methodName).append("\"");

      methodSignature.append(");");
      addCode("card.appendConditionForDecisionRules(" + methodSignature.toString());
    }
  }

  /**
   * @pega-help
   * @param propName name of the property for which property namename must be computed
   * @param outPutPageName outPut page name like getPrimaryPageNameForRUTExecution()
   * @return modified value of outPutPageName
   */

  private String getModifiedOutputNameForDeclareExpressions(String propName, String outPutPageName) {
    String rutInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
    String pyPageContextMode = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyPageContextMode");
    // The page context is the part of the rule-under-test instance name after the last '!', the
    // whole name when there is none. For a leading-dot property, Page List mode turns .Lines()
    // into .Lines(1) and Page Group mode into .Lines(First), and the result is appended as a
    // string, e.g. getPrimaryPageNameForRUTExecution()+".Lines(1)".
    String pyPageContext = rutInsName.substring((rutInsName.lastIndexOf('!') + 1));
    if (propName != null && propName.startsWith(".")) {
      if ("Page Group".equalsIgnoreCase(pyPageContextMode)) {
        pyPageContext = pyPageContext.substring(0, (pyPageContext.length() - 1)) + "First)";
      } else if ("Page List".equalsIgnoreCase(pyPageContextMode)) {
        pyPageContext = pyPageContext.substring(0, (pyPageContext.length() - 1)) + "1)";
      }
      if (!"".equals(pyPageContext)) {
        outPutPageName = outPutPageName + "+\"" + StringUtils.escapeIntoJavaString(pyPageContext) + "\"";
      }
    }
    return outPutPageName;

  }

  /**
   * @pega-help
   * @param propName name of the property chain like .pyStatusWork.pyAttachments
   * @param propValue value of the property for which code has to be generated
   * @param outPutPageName input page from where datapage has to be identified
   * @param currentColumnProperty column property
   */
  private void generateCodeForThisInputCombination(String propName, String propValue, String outPutPageName, ClipboardProperty currentColumnProperty) {
    // code gen for page "this" -> OutputPage, PageName
    // code gen for Param page value
    // code gen for page property -> findPage(outPutpage, propertyname).putString(xyz)
    String pageName;
    String leafPropertyName;
    // Three cases: a single-level property such as .Age is set on the page named by outPutPageName
    // (inserted as Java code, not a literal); a Param. prefix, matched case-insensitively, sets
    // the rest of the name on globalParamPage; anything else is split into a page path and a leaf
    // property. propValue arrives already escaped from the caller.
    if (propName.startsWith(".") && (propName.lastIndexOf('.') < 1)) {
      // Generate code for scalar property
      addCode("tools.findPage(" + outPutPageName + ",false).putString(\"" + StringUtils.escapeIntoJavaString(propName) + "\",\"" + propValue + "\");");
    } else if (propName.toLowerCase().startsWith("param.")) {
      // Generate the code for generating param values
      addCode("globalParamPage.putString(\"" + StringUtils.escapeIntoJavaString(propName.substring(propName.indexOf('.') + 1)) + "\",\"" + propValue + "\");");
    } else {
      // Generate code for generating pages. This check should occur only after verifying if scalar property is to be set on the input page or if it is to be set on the param page
      if ((propName.lastIndexOf('.') > 1) && propName.startsWith(".")) {
        // For .Customer.Age the page path becomes outPutPageName followed by .Customer and the
        // leaf is .Age; a path without a leading dot, such as Other.Age, uses Other as the page.
        pageName = outPutPageName + propName.substring(0, propName.lastIndexOf('.'));
      }

      else {
        pageName = propName.substring(0, propName.lastIndexOf('.'));
      }

      // Generate code for the page, allowing it to be loaded
      boolAllowLoadingOfPages = true;
      String methodForPageName = CONST_SUFFIX_PAGEMETHOD + getUniqueIDBasedOnAbosluteReference(currentColumnProperty);
      addDefinitionForExpressionGenerationForPage(pageName, methodForPageName);
      boolAllowLoadingOfPages = false;

      // fetch the property name which needs to be set on this page
      leafPropertyName = propName.substring(propName.lastIndexOf('.'));
      addCode(methodForPageName + "().putString(\"" + StringUtils.escapeIntoJavaString(leafPropertyName) + "\",\"" + propValue + "\");");

    }
  }

  private void generateMethodForThisInputCombination(ClipboardPage inputsPage, String methodNameToBeGenerated) {
    String propName;
    String propValue;
    String propType;
    String outPutPageName;
    focusOnSupport();

    addCode("public void " + methodNameToBeGenerated + "(){");
    Iterator<ClipboardProperty> inputCombinationColumnsIterator = inputsPage.getProperty(EXPECTEDRESULTS_PROP).iterator();

    // The first input combination pushes the stack frame for the primary page of the rule under test
    String inputComboNumber = methodNameToBeGenerated.substring(methodNameToBeGenerated.lastIndexOf('_') + 1);
    if ("1".equals(inputComboNumber)) {
      addCode("String strRUTPrimaryPage = " + METHOD_NAME_RUT_PRIMARY_PAGE + "();");
      addCode("ClipboardPage pgPrimaryPageForRUT = tools.findPage(strRUTPrimaryPage);");

      addCode("final PRStackFrame pzStackFrame =((PegaAPI) tools).pushStackFrame(null, pgPrimaryPageForRUT, true, false, PRStackFrame.Type.DEFAULT,\"DECISIONRULES\");");
      addCode("try{");
    }
    // iterating through cellcombination of current row
    while (inputCombinationColumnsIterator.hasNext()) {
      ClipboardProperty currentColumnProperty = inputCombinationColumnsIterator.next();
      ClipboardPage currentColumnPage = currentColumnProperty.getPageValue();
      // retrieving the required details from the current cell including
      // this property type e.g- input or output
      // propVale->actual value of the property specified in test case
      propName = currentColumnPage.getString(PROPNAME_PROP);
      propValue = StringUtils.escapeIntoJavaString((currentColumnPage.getString(EXPECTED_VALUE_PROP)));
      propType = currentColumnPage.getString("pyPropertyType");
      // outPutPageName holds Java source text, a call evaluated at run time, not a page name.
      outPutPageName = "getPrimaryPageNameForRUTExecution()";

      if (RULE_DECLARE_EXPRESSIONS.equalsIgnoreCase(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType"))) {
        outPutPageName = getModifiedOutputNameForDeclareExpressions(propName, outPutPageName);
      }
      // only input properties are set before running the rule
      if (INPUT_TYPE_FLAG.equals(propType) && (!"".equals(propName)) && (propName != null)) {
        generateCodeForThisInputCombination(propName, propValue, outPutPageName, currentColumnProperty);
      }

    }
    // Every combination other than "1" re-runs the rule after setting its inputs; the first sets
    // inputs inside its own stack frame and does not call resolveAndRunRule.
    if (!"1".equals(inputComboNumber)) {
      addCode("resolveAndRunRule();");
    } else {
      // closes the try block opened for the first input combination and pops the stack frame
      addCode("}catch(Throwable throwable){ generateGenericExceptionForDecisioncard(throwable);}");
      addCode("((PegaAPI) tools).popStackFrame(pzStackFrame, false);");
    }
    addCode("}");
    restoreFocus();

  }

  private void generateCodeForListCard(ClipboardProperty currentExpPage) {
    StringBuilder methodSignature;
    StringBuilder extraProperties;
    String comparator;
    String methodExtn;
    // The list context is pushed as the step page for the whole card, so the filter and each row's
    // expected value are translated against pyPropertyApplyToClass; it is popped at the end of
    // this method.
    pushStepPage(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue(), currentExpPage.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(), false, true);
    String listFilter = currentExpPage.getProperty(LIST_FILTER_NAME).getStringValue();
    addCode("card.setListContext(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue()) + "\");");
    addCode("card.setListAppearance(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_APPEARANCE_PROP).getStringValue()) + "\");");
    if (!IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("card.setStepPageName(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue()) + "\");");
      addCode("card.setStepPageClass(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue()) + "\");");
    }
    addCode("card.setListFilter(\"" + StringUtils.escapeIntoJavaString(listFilter) + "\");");
    Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
    if (!"".equals(listFilter)) {
      String filtermethodName = "listFilter" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
      addDefinitionForExpressionGeneration(currentExpPage.getProperty(LIST_FILTER_NAME), filtermethodName);
      addCode("card.setListFilterMethodName(\"" + filtermethodName + "\");");
    }
    while (curExpIter.hasNext()) {
      methodSignature = new StringBuilder();
      extraProperties = new StringBuilder();
      ClipboardProperty curExpProp = curExpIter.next();
      ClipboardPage curExpPage = curExpProp.getPageValue();
      comparator = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();

      methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPNAME_PROP).getStringValue())).append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPTYPE_PROP).getStringValue())).append("\",\"");
      methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",\"");
      // The expected argument depends on the comparator: empty for "has errors" and "has no
      // errors", the words true or false for "Is True" and "Is False", and the escaped
      // pyExpectedValue otherwise.
      if (COMPARATOR_HAS_ERRORS.equals(comparator) || COMPARATOR_HAS_NO_ERRORS.equals(comparator)) {
        methodSignature.append("").append("\"");
      } else if ("Is True".equals(comparator)) {
        methodSignature.append("").append("true\"");
      } else if ("Is False".equals(comparator)) {
        methodSignature.append("").append("false\"");
      } else {
        methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())).append("\"");
      }
      methodExtn = "";

      // When the comparator is in the skip list no expression method is generated, and the
      // condition receives an empty method name.
      if (!AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator)) {
        methodExtn = "listExpression" + getUniqueIDBasedOnAbosluteReference(curExpProp);
        addDefinitionForExpressionGeneration(curExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
      }

      if (curExpProp != null) {
        extraProperties.append("new String[]{");
        for (String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS) {
          extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
        }

        extraProperties.deleteCharAt(extraProperties.length() - 1);
        extraProperties.append("}");
        methodSignature.append(",");
        methodSignature.append(extraProperties);
        methodSignature.append(",\"").append(methodExtn).append("\"");
      }

      methodSignature.append(");");
      addCode("card.appendCondition(\"" + methodSignature.toString());

    }

    popStepPage();

  }

  public void generateCodeForAttachmentExists(ClipboardProperty currentExpPage) {
    String assertType;

    // The card is switched to type List and filled by generateCodeForListCard first; the setters
    // emitted afterwards come later in the generated code, so context .pyAttachments, appearance
    // InAnyInstance, step page pyWorkPage, empty filter and class are the last values set.
    assertType = ASSERTION_TYPE_LIST;
    addCode("card.setAssertType(\"" + assertType + "\");");
    generateCodeForListCard(currentExpPage);
    addCode("card.setListContext(\".pyAttachments\");");
    addCode("card.setListAppearance(\"InAnyInstance\");");
    addCode("card.setStepPageName(\"pyWorkPage\");");
    addCode("card.setListFilter(\"\");");
    addCode("card.setStepPageClass(\"\");");
    addCode("card.setAssertionAttachtoList();");

  }

  private void generateCodeForThisAssertionType(String assertType, ClipboardProperty currentExpPage) {
    // Assertion types not listed here only get the card creation and evaluateCardAndReport call
    // that compareExpectedPage emits around this dispatch.
    if (ASSERTION_TYPE_RESULTCOUNT.equals(assertType)) {
      generateCodeForResultsCard(currentExpPage);
    } else if (ASSERTION_TYPE_LIST.equals(assertType)) {
      generateCodeForListCard(currentExpPage);
    } else if (ASSERTION_TYPE_PAGE.equals(assertType)) {
      generateCodeForPageAssertionCard(currentExpPage);
    } else if (ASSERTION_TYPE_DECISION.equals(assertType)) {
      generateCodeForDecisionCard(currentExpPage);
    } else if (ASSERTION_TYPE_RUNTIME.equals(assertType)) {
      // A runtime card compares the measured time against the definition's top-level
      // pyElapsedTimeForAutomatedTest with "Is Less Than Or Equal To", and sets
      // setFailTestBasedonRuntime only when the definition holds a good value for it.
      addCode("card.setComparator(\"" + COMPARATOR_ISLESSTHANOREQUALTO + "\");");

      addCode("card.setExpectedValue(\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest").getStringValue()) + "\");");

      if (testCaseRuleXML.getProperty("pyFailTestBasedonRuntime").hasGoodValue()) {
        addCode("card.setFailTestBasedonRuntime(" + testCaseRuleXML.getProperty("pyFailTestBasedonRuntime").toBoolean() + ");");
      }
    } else if (ASSERTION_TYPE_WORK_STATUS.equals(assertType)) {
      generateCodeForWorkStatusCard(currentExpPage);
    } else if (ASSERTION_TYPE_ASISIGNEDTO.equals(assertType)) {
      generateCodeForAssignedToCard(currentExpPage);
    } else if (ASSERTION_TYPE_CASEINSTANCECOUNT.equals(assertType)) {
      generateCodeForCaseInstanceCountCard(currentExpPage);
    } else if (ASSERTION_TYPE_ATTACHMENTEXISTS.equals(assertType)) {
      generateCodeForAttachmentExists(currentExpPage);
    } else if (ASSERTION_TYPE_ACTIVITY_STATUS.equals(assertType)) {
      generateCodeForActivityStatus(currentExpPage);
    }
  }

  private void compareExpectedPage(ClipboardProperty currentExpPage) {

    String assertType = currentExpPage.getProperty("pyAssertionType").getStringValue();
    String stepPage = currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue();
    // Cards with a non-empty type other than Property are built as a TestCaseCard; an empty type
    // (the ML8 case) or Property goes to the branch below, which compares properties one by one.
    if (!"".equals(assertType) && !ASSSERTION_TYPE_PROPERTY.equals(assertType)) {

      addCode("TestCaseCard card = getTestCaseCard(\"" + StringUtils.escapeIntoJavaString(assertType) + "\");");
      generateCodeForThisAssertionType(assertType, currentExpPage);
      // A step page becomes a generated PageExpression method only when one is given and the type
      // is not in assertTypesListThatDoesNotRequireStepPage; otherwise the card is evaluated
      // against outputPage.
      if (!"".equals(stepPage) && !assertTypesListThatDoesNotRequireStepPage.contains(assertType)) {
        String methodExtn = CONST_SUFFIX_PAGEMETHOD + getUniqueIDBasedOnAbosluteReference(currentExpPage);
        addDefinitionForExpressionGenerationForPage(currentExpPage.getStringValue(CARD_STEP_PAGE), methodExtn);
        stepPage = methodExtn + "()";
      } else {
        stepPage = "outputPage";
      }
      if (ASSERTION_TYPE_ATTACHMENTEXISTS.equals(assertType)) {
        // Attachment Exists comparison need to be done on work page
        addCode("evaluateCardAndReport(tools.findPage(\"pyWorkPage\"),card);");
      } else {
        addCode("evaluateCardAndReport(" + stepPage + ",card);");
      }
    } else {
      // for property again set the step page name for comparing each edb .
      String methodExtn = CONST_SUFFIX_PAGEMETHOD + getUniqueIDBasedOnAbosluteReference(currentExpPage);
      addDefinitionForExpressionGenerationForPage(stepPage, methodExtn);

      // The method name is stored on the card's page as pyStepPageMethodName so that
      // compareScalarProperties can read it back through getParentPage in multi-page mode.
      currentExpPage.getPageValue().putString("pyStepPageMethodName", methodExtn);
      // The rule-under-test name and class are pushed as the step page while the nested properties
      // are compared, so expected-value expressions are translated in that class; the matching
      // popStepPage follows the recursive walk.
      pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass"),
          false, true);
      compareEmbeddedPage(currentExpPage.getProperty(EXPECTEDRESULTS_PROP));
      popStepPage();
    }
  }

  private void generateCodeForActivityStatus(ClipboardProperty currentExpPage) {
    String strExpectedMsgMethodName = "";
    // Generate Method Signature for the activity status message if one is specified.
    strExpectedMsgMethodName = "activityStatusMsg" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
    addCode("card.setComparator(\"" + COMPARATOR_ISEQUALTO + "\");");
    addCode("card.setExpectedValue(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue()) + "\");");
    boolean isValidateStatusMsg = currentExpPage.getPageValue().getBoolean(IS_VALIDATE_MSG);
    addCode("card.setValidateStatusMsg(" + isValidateStatusMsg + ");");

    if (isValidateStatusMsg) {
      addCode("card.setMsgComparator(\"" + StringUtils.escapeIntoJavaString(currentExpPage.getProperty(COMPARATOR_PROP).getStringValue()) + "\");");
      addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_MESSAGE), strExpectedMsgMethodName);
      addCode("card.setExpectedMsg(\"" + strExpectedMsgMethodName + "\");");
    }
  }

  private void compareEmbeddedPage(ClipboardProperty prop) {
    ClipboardProperty currentProperty;
    Iterator<ClipboardProperty> pageIterator = prop.iterator();
    while (pageIterator.hasNext()) {
      currentProperty = pageIterator.next();

      String propertyType = currentProperty.getProperty(LIST_PROPTYPE_PROP).getStringValue();
      // Depth-first walk: Page, ValueList, PageList, PageGroup and ValueGroup entries recurse into
      // their own pyExpectedResults, and every other entry becomes one scalar comparison; a
      // .Customer page holding .Name yields a single comparison for .Name.
      if ("Page".equals(propertyType) || "ValueList".equals(propertyType) || "PageList".equals(propertyType) || "PageGroup".equals(propertyType) || "ValueGroup".equals(propertyType)) {

        compareEmbeddedPage(currentProperty.getProperty(EXPECTEDRESULTS_PROP));
      }

      else {
        compareScalarProperties(currentProperty);
      }
    }

  }

  /**
   * @pega-help Returns the property string based on the property string page value and the property name
   */
  private String getActualPropertyValue(String propertyStringPageValue, String propertyName) {
    // Examples: step page MyPage.Addr with property City gives .Addr.City; MyPage with City gives
    // City; a null step page value is returned as null.
    if (propertyStringPageValue != null) {
      if (propertyStringPageValue.indexOf('.') != -1) {
        propertyStringPageValue = propertyStringPageValue.substring(propertyStringPageValue.indexOf('.'));
        propertyStringPageValue = propertyStringPageValue.concat("." + propertyName);
      } else {
        propertyStringPageValue = propertyName;
      }
    }
    return propertyStringPageValue;
  }

  private void compareScalarProperties(ClipboardProperty currentProperty) {

    String propertyStringPageValue;
    String expectedOP;
    String comparator;
    String propertyType = currentProperty.getStringValue(LIST_PROPTYPE_PROP);
    String pageName = currentProperty.getParentPage().getString(CARD_STEP_PAGE);
    String propertyName = currentProperty.getStringValue(PROPNAME_PROP);
    String propertyAbsPath = currentProperty.getStringValue(LIST_PROPNAME_PROP);
    propertyStringPageValue = currentProperty.getStringValue(ASSERTION_STEP_PAGE);
    expectedOP = currentProperty.getStringValue(EXPECTED_VALUE_PROP);
    comparator = currentProperty.getStringValue(COMPARATOR_PROP);

    // Each scalar comparison gets its own private method, tc plus the row's unique ID, which is
    // called right after restoreFocus in whichever section was active before.
    String methodName = "tc" + getUniqueIDBasedOnAbosluteReference(currentProperty);
    // If the step page name contains a period, the absolute property path is used
    if (pageName.indexOf('.') != -1) {
      propertyStringPageValue = propertyAbsPath;
      propertyName = propertyAbsPath;
      currentProperty.getProperty(LIST_PROPNAME_PROP).setValue(propertyName);
    } else {
      propertyStringPageValue = getActualPropertyValue(propertyStringPageValue, propertyName);
    }

    focusOnSupport();
    addCode(" private void " + methodName + "(){");

    if (IS_SINGLEPAGE_IMPLEMENTATION_ENABLED) {
      addCode("ClipboardPage myStepPage= outputPage;");
    } else {
      String methodExtn = currentProperty.getParentPage().getString("pyStepPageMethodName");
      addCode("ClipboardPage myStepPage=" + methodExtn + "();");
    }

    addCode("String exprEvalResult=null;");
    // The raw expected value is assigned first as a literal. ML8 cases keep it; otherwise it is
    // replaced by the translated expression's result, or by "" for skip-list comparators. If
    // translation reports errors, or the generated code throws, the literal stays.
    addCode("exprEvalResult=\"" + StringUtils.escapeIntoJavaString(currentProperty.getProperty(EXPECTED_VALUE_PROP).getStringValue()) + "\";");

    if (!isMl8TestCase()) {
      if (!AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator)) {
        pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentProperty.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(), false,
            true);

        GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
        expectedType.setMustHaveVariable(true);
        expectedType.setUseIfPresent(true);
        expectedType.setForcePAndCLookup(true);
        // Expected values are translated as String with the pages-and-classes lookup forced on,
        // unlike the ClipboardPage type used for page expressions.
        expectedType.setJavaType(getJavaTypeCodeString());

        CodeGenerator expressionGen = mFua.translateExpression(expectedOP, currentProperty.getProperty(EXPECTED_VALUE_PROP), expectedType, true);
        String errors = expressionGen.getErrorMessagesAsString(true, true);
        // popStepPage runs whether or not translation succeeded, matching the push above.
        popStepPage();
        if ("".equals(errors)) {
          addCode("try{");
          addCode(expressionGen.getPrimary());
          addCode("exprEvalResult=" + expressionGen.getTertiary() + ";");
          addCode("}catch(Throwable throwable){oLog.error(throwable);  }");
        }

      } else {
        addCode("exprEvalResult=\"\";");
      }
    }

    StringBuilder methodSignature = new StringBuilder();
    // Builds
    // evaluateTestConditionAndReport(myStepPage,"path",exprEvalResult,"type","comparator",new
    // String[]{...},"raw expected"), so the runtime receives both the evaluated expected value and
    // the text it came from.
    methodSignature.append("myStepPage,");
    methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(propertyStringPageValue)).append("\",");
    methodSignature.append("exprEvalResult,");
    methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(propertyType)).append("\",");
    methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(comparator)).append("\",");

    StringBuilder extraProperties = new StringBuilder();
    extraProperties.append("new String[]{");

    for (String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS) {
      extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(currentProperty.getStringValue(extraProp))).append("\",");

    }

    extraProperties.deleteCharAt(extraProperties.length() - 1);
    extraProperties.append("}");
    methodSignature.append(extraProperties);
    methodSignature.append(",\"").append(StringUtils.escapeIntoJavaString(expectedOP)).append("\"");
    addCode("evaluateTestConditionAndReport(" + methodSignature.toString() + ");");
    addCode("}");
    restoreFocus();
    addCode(methodName + "(); ");
  }
  
  /**
   * invoking RUT and passing request feature details from the test case as a parameter
   */
  private void generateResolveAndRunRule() {
    String pyRuleUnderTestName;
    String strRuleUnderTestType;

    // Generates resolveAndRunRule: it fills a keys map for the rule under test, runs the executor
    // chosen by rule type through preExecute, execute and postExecute, takes outputPage from keys
    // under OutputResultPageName, and records any failure on the results page.
    String runMethod = "resolveAndRunRule()";
    focusOnSupport();
    addCode("\n/*Runs the RUT and updates the testoutput when rut fails */\n");
    addCode(" private void " + runMethod + "{");

    // get the rule feature details required for passing as a parameter while running the rule
    String RUTRuleType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");
    testCaseRuleXML.getPage(".pyRuleUnderTest.pyDetails");
    String pyRuleUnderTestObjClass = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass");

    pyRuleUnderTestName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName");
    strRuleUnderTestType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");

    RUTRuleInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
    boolean boolIsADeciSionRuleType = isRUTDecisionRuleType();

    ClipboardProperty orgParamPage = testCaseRuleXML.getProperty(".pyRuleUnderTest.pyParameters");

    addCode("\n/* Remove and create the Data Page(RUT) */\n");

    // create the parameter page for the rule under test
    addToSupport("ParameterPage globalParamPage;");
    // Decision rules skip building the parameter page from the definition's parameters; their
    // inputs are set by the generated input-combination methods instead.
    if (!boolIsADeciSionRuleType) {
      addParameterPageToGenCode(orgParamPage);
    }

    testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
    addCode("String failureMessage=\"\";");
    addCode("HashMap<String,Object> keys = new HashMap<String,Object>();");
    addCode("try{");
    addCode("oLog.debug(\"RUT resolving and running...\");");
    addCode("keys.put(\"pxInsName\",\"" + StringUtils.escapeIntoJavaString(RUTRuleInsName) + "\");");

    addCode("keys.put(\"pyRuleUnderTestObjClass\",\"" + StringUtils.escapeIntoJavaString(pyRuleUnderTestObjClass) + "\");");

    addCode("keys.put(\"pyRuleUnderTestName\",\"" + StringUtils.escapeIntoJavaString(pyRuleUnderTestName) + "\");");

    addCode("keys.put(\"pyTestCaseInskey\",\"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString("pzInsKey")) + "\");");
    // Pass the pega API in keys
    addCode("keys.put(\"pegaAPI\",pega);");
    if (RULE_DECLARE_EXPRESSIONS.equals(strRuleUnderTestType)) {
      addCode("keys.put(\"pyPageContextMode\",\""
          + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyPageContextMode")) + "\");");
    }
    // For rule types that may run on a named page, the generated code resolves that page first; a
    // missing page sets a localized failure message and skips the executor. This opens an else
    // block that the same condition closes further down, so both checks must stay in step.
    if (isThisRuleTypeAllowedToRunOnNamedPage(RUTRuleType)) {
      generateCodeForMethodToGetRUTPrimaryPage(METHOD_NAME_RUT_PRIMARY_PAGE + "()");
      addCode("String strRUTPrimaryPage = " + METHOD_NAME_RUT_PRIMARY_PAGE + "();");
      addCode("ClipboardPage pgPrimaryPageForRUT = tools.findPage(strRUTPrimaryPage,true);");
      addCode("if(pgPrimaryPageForRUT == null){");
      addCode("failureMessage=tools.getLocalizedTextForString(\"pyCaption\", \"Primary Page Not Found\\t\"+strRUTPrimaryPage, StreamBuilder.FMT_LITERAL);");
      addCode("}else{");
      addCode("globalParamPage.putObject(\"" + PARAM_NAME_FOR_RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\",pgPrimaryPageForRUT);");

    }

    addCode("\n/* Creating UnitTestCaseExecutor instance */\n");
    addCode("UnitTestCaseExecutor unitTestCaseExecutor = getUnitTestCaseExecutorFactory().createUnitTestCaseExecutor(\"" + StringUtils.escapeIntoJavaString(RUTRuleType) + "\");");
    addCode("unitTestCaseExecutor.preExecute(keys,globalParamPage);");
    addCode("unitTestCaseExecutor.execute(keys,globalParamPage);");
    addCode("unitTestCaseExecutor.postExecute(keys,globalParamPage);");
    addCode("outputPage =(ClipboardPage)keys.get(\"OutputResultPageName\");");

    addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.RUN_RUT,\"GOOD\",outputPage,\"\");");
    // The executor can report a failure through the failureMessage key without throwing; a
    // non-empty one is copied so the finally block marks the test failed.
    addCode("if(keys.get(\"failureMessage\")!=null && !\"\".equals(keys.get(\"failureMessage\"))) {");
    addCode("failureMessage= (String)keys.get(\"failureMessage\");");
    addCode("}");

    if (isThisRuleTypeAllowedToRunOnNamedPage(RUTRuleType)) {
      addCode("}");
    }
    addCode("} catch(Throwable ex){");
    addCode("setHasTestFailed(true);");
    addCode("failureMessage=ex.getMessage();");
    // When the exception message is empty the latest step status message is used, so the results
    // page still gets some failure text.
    addCode("if(\"\".equals(failureMessage)){");
    addCode("failureMessage = tools.getStepStatus().getLatestMessage();");
    addCode("}");
    addCode("StringWriter sw = new StringWriter();");
    addCode("ex.printStackTrace(new PrintWriter(sw));");
    addCode("oLog.error(\"Following error occured while executing rule: \\\"" + StringUtils.escapeIntoJavaString(RUTRuleInsName) + "\\\"\\n\"  + sw.toString());");
    addCode("}");
    addCode("finally{");
    // The finally block marks the test failed whenever failureMessage is non-empty, covering both
    // the missing-primary-page case and executor-reported failures, then writes
    // pyIsRuleExecutionError and pyRuleExecutionErrors.
    addCode("if(!\"\".equals(failureMessage))");
    addCode("setHasTestFailed(true);");
    addCode("if(isHasTestFailed()){");
    addCode("ClipboardPage resultsPage=getResultsPage();");
    addCode("resultsPage.putString(\"pyIsRuleExecutionError\",\"true\");");
    addCode("resultsPage.putString(\"pyRuleExecutionErrors\",failureMessage);");
    addCode("}");
    addCode("else{");
    addCode("oLog.debug(\"RUT run completed.\");}");

    // record the id of the case created by the rule under test
    if (("Rule-Obj-CaseType".equals(RUTRuleType)) || ("Rule-Obj-Flow".equals(RUTRuleType))) {
      addCode("String workObjectInskey = ((String)keys.get(\"CreatedTopCaseID\"));");
      addCode("if(workObjectInskey != null){");
      addCode("workObjectInskey = workObjectInskey.trim();");
      addCode("getResultsPage().putString(\"pyID\",workObjectInskey);");
      addCode("if(!\"\".equals(workObjectInskey)){");
      addCode("getResultsPage().putString(\"pyIDOrName\",workObjectInskey.substring(workObjectInskey.indexOf(' ')));");
      addCode("}");
      addCode("}");

    }
    addCode("}");
    addCode("}");
    restoreFocus();

  }

  private void generateCodeForMethodToGetRUTPrimaryPage(String runPrimaryPageMethodName) {
    focusOnSupport();
    addCode("\n/* This method returns name of page on which RUT should get executed. */\n");
    // Resolves the primary page name at run time in order: the definition's pyPrimaryPageForRUT,
    // then the pzPrimaryPageNameForRUT parameter (a null one counts as empty), then
    // RunRecordPrimaryPage. With an empty definition value and the parameter set to MyPage, the
    // method returns MyPage.
    addCode("private String " + runPrimaryPageMethodName + "{");
    addCode("String strUserEnteredRUTPrimaryPage = \"" + StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(RULE_UNDER_TEST_PRIMARY_PAGENAME)) + "\";");
    addCode("if(\"\".equals(strUserEnteredRUTPrimaryPage)) {");
    addCode("String strParamPageNameOverride = globalParamPage.getString(\"" + RULE_UNDER_TEST_PRIMARY_PAGENAME_OVERRIDE + "\") == null ? \"\" : globalParamPage.getString(\""
        + RULE_UNDER_TEST_PRIMARY_PAGENAME_OVERRIDE + "\");");
    addCode("strUserEnteredRUTPrimaryPage = strParamPageNameOverride.equals(\"\") ? strUserEnteredRUTPrimaryPage : strParamPageNameOverride;");
    addCode("}");
    addCode("String strRUTPrimaryPage = strUserEnteredRUTPrimaryPage.equals(\"\") ? \"RunRecordPrimaryPage\" : strUserEnteredRUTPrimaryPage ;");
    addCode("return strRUTPrimaryPage;");
    addCode("}");
    restoreFocus();

  }

}
