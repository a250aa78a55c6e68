/*
 * Turns a test case rule definition page into Java source for a generated unit test class.
 * methodBody stores the definition in testCaseRuleXML, sets the single-page flag and then calls
 * the generator methods in a fixed order. Most generators open the support section with
 * focusOnSupport, write a helper method there, call restoreFocus and then emit a call to that
 * helper. compareExpectedPage dispatches each expected-result row by pyAssertionType, either to a
 * TestCaseCard generator or to the recursive property comparison. Page expressions go through
 * mFua.translateExpression and are then rewritten so data pages are not loaded, unless the
 * one-shot boolAllowLoadingOfPages flag has been set.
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
 * Every generator in this class reads the definition page from testCaseRuleXML and writes source
 * text through addCode, addImport or addToSupport. State set early in a run, such as the
 * single-page flag and m8TestCase, decides what the later generators emit.
 */
public class RuleTestUnitCaseAssembler extends AnnotatedAssemblerSkeletonForPegaUnit implements JavaGenerator
{
    /*------- construct  ------*/
    public RuleTestUnitCaseAssembler(FirstUseAssembler aFUA)
    {
        // The FirstUseAssembler argument is cast to Assembler for the superclass, so the object
        // passed in must implement both types.
        super((Assembler) aFUA);
        // mFua is pointed at this instance, so every mFua.translateExpression call below runs on
        // this same assembler, including any step page pushed through pushStepPage.
        mFua = this;
    }

    /*--------------------------------------------------------------------------
    Logging
    --------------------------------------------------------------------------*/
    protected final static LogHelper oLog = new LogHelper(RuleTestUnitCaseAssembler.class);

    /*------- issue flags  ------*/
    private boolean m8TestCase = false;

    public static final String COPYRIGHT = "Copyright (c) 2014  Sample Vendor Ltd.";
    /**
     * The $Id text is registered with ModuleVersion when the class is initialised, and the string
     * that register returns becomes the constant.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: RuleTestUnitCaseAssembler.java 0 2019-10-10 14:59:01Z - $");

    /*-------- constants --------*/
    // Key constants for QA Test case rule

    private static final String EXPECTEDRESULTS_PROP              = "pyExpectedResults";
    /**
     * Read from every column of a decision input combination, where the column named "Result"
     * holds the expected outcome and the other columns are inputs.
     */
    private static final String PROPNAME_PROP                     = "pyPropertyName" ;
    private static final String EXPECTED_VALUE_PROP               = "pyExpectedValue";
    /**
     * Only decision columns whose pyPropertyType equals this value exactly are turned into input
     * assignments in generateMethodForThisInputCombination.
     */
    private static final String INPUT_TYPE_FLAG                   = "input" ;
    private static final String COMPARATOR_PROP                   = "pyComparator";
    private static final String LIST_CONTEXT_CLASS_PROP           = "pyPropertyApplyToClass";
    private static final String CARD_CONTEXT_CLASS_PROP           = "pyCardApplyToClass";
    private static final String LIST_CONTEXT_PROP                 = "pyListContext" ;
    private static final String LIST_PROPTYPE_PROP                = "pyPropertyMode";
    private static final String LIST_FILTER_NAME                  = "pyListFilter";
    /**
     * Rows of this assertion type take the recursive property comparison in compareExpectedPage
     * instead of a TestCaseCard, and rows with a blank type take the same path.
     */
    private static final String ASSSERTION_TYPE_PROPERTY          = "Property";
    private static final String CARD_STEP_PAGE                    = "pyStepPageName";
    private static final String ASSERTION_STEP_PAGE               = "pyPageName";
    private static final String CARD_STEP_PAGE_CLASS              = "pyStepPageClass";
    private static final String LIST_PROPNAME_PROP                = "pyPropertyAbsolutePath" ;
    private static final String LIST_APPEARANCE_PROP              = "pyNumberOfAppearances" ;
    /**
     * Despite its name, this string starts generated page-method names, for example
     * PageExpression_1 for the first expected result.
     */
    private static final String CONST_SUFFIX_PAGEMETHOD           = "PageExpression" ;
    /**
     * Starts the method name passed to case instance count conditions, for example expression_2_1.
     */
    private static final String CONST_SUFFIX_EXPECTEDVALUE        = "expression" ;

    // Key constants to get the RUT details
    private String RUTRuleInsName ;
    /**
     * Only a value equal to "false" in any letter case turns single-page mode off. A missing
     * value, an empty value or any other text leaves it on.
     */
    private static final String IS_SINGLEPAGE_IMPLEMENTATION      = ".pyRuleUnderTest.pyDetails.pyIsSinglePageImplementation";

    // flag indicating whether the RUT is a single page implementation, which affects the page creations
    private boolean IS_SINGLEPAGE_IMPLEMENTATION_ENABLED;

    // Key constants specifying the different assertions available in the System
    private static final String ASSERTION_TYPE_ATTACHMENTEXISTS   =  "AttachmentExists";
    private static final String ASSERTION_TYPE_ACTIVITY_STATUS    =  "ActivityStatus";
    private static final String LIST                              = "List";
    private static final String CORRESPONDENCE                    ="Correspondence";
    private static final String FILE                              = "File";
    private static final String URL                               ="URL";
    private static final String NOTE                              = "Note";

    // Comparator values used while generating the cards
    private static final String COMPARATOR_ISLESSTHANOREQUALTO    = "Is Less Than Or Equal To";
    /**
     * The default comparator for decision rows whose own comparator is blank, and the fixed
     * comparator for activity status cards.
     */
    private static final String COMPARATOR_ISEQUALTO              = "Is Equals To";
    /**
     * Selects the page-context handling for decision inputs and the extra pyPageContextMode key
     * passed to the executor.
     */
    private static final String RULE_DECLARE_EXPRESSIONS          = "Rule-Declare-Expressions";

    /*------- private fields ------*/
    private boolean boolAllowLoadingOfPages = false;

    /**
     * The generated code calls members such as getResultsPage, setHasTestFailed and
     * evaluateCardAndReport without qualifying them, and it imports this class's static members.
     */
    public  Class<AbstractUnitTestCase> getExtensionClass()
    { return com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase.class; }

    /**
     * Set once per generation by generateRTUCInit. compareScalarProperties reads the flag to
     * decide whether expected values are translated as expressions.
     */
    public void setMl8TestCase(boolean m8TestCase)
    {
        this.m8TestCase = m8TestCase;
    }

    /**
     * When this returns true, compareScalarProperties keeps the literal expected value and skips
     * expression translation entirely.
     */
    public boolean isMl8TestCase()
    {
        return m8TestCase;
    }

    /**
     * The order of calls below matters. Each generator emits its helper call into the main body in
     * sequence, so the generated class runs init, the parameter reset, pre-setup, setup, the
     * guarded run-and-assert block, output saving and cleanup in exactly that order.
     */
    @Override
    public void methodBody(int aCircumstanceCount)
    {
        // The definition is re-read on each call, and every generator below reads from
        // testCaseRuleXML, so this assignment has to come first.
        testCaseRuleXML =   getDefinition() ;

        // For example, "FALSE" turns single-page mode off. null, "" and "true" all take the else
        // branch and turn it on.
        if( testCaseRuleXML.getString(IS_SINGLEPAGE_IMPLEMENTATION) != null
                && "false".equalsIgnoreCase(testCaseRuleXML.getString(IS_SINGLEPAGE_IMPLEMENTATION)) )
        {
            IS_SINGLEPAGE_IMPLEMENTATION_ENABLED=false;
        }
        else
        {
            IS_SINGLEPAGE_IMPLEMENTATION_ENABLED=true;
        }

        // Initializing global parameter page
        addCode("globalParamPage = tools.getParameterPage();");

        // Must run before generateTestConditions, because it sets the m8TestCase flag that
        // compareScalarProperties reads while the card methods are being generated.
        generateRTUCInit();
        // Emits resetRUTParamValues and its call, so each named parameter is blanked before the
        // pre-setup and setup code runs.
        generateCodeForResettingRUTParams();
        generateCodeForPreSetupActions();
        generateSetup();
        // The setup code emitted just above runs before this guard, so a failed setup skips the
        // rule run and the assertions and goes to the else branch instead.
        addCode("if(!isSetupFailed()){");
        // Only defines resolveAndRunRule in the support section. This method does not emit a call
        // to it into the main body.
        generateResolveAndRunRule();

        generateRunRUTAndCaptureStats();

        // Emits recordResults together with its guarded call, so the assertions are evaluated only
        // when no failure has been recorded and the post-run setup succeeded.
        generateTestConditions();
        // The else branch of the generated setup guard runs only when isSetupFailed() is true at
        // run time.
        addCode("} else {");
        generateUpdateResultOnSetupFailure();
        addCode("}");
        // Emitted after the setup guard is closed, so test outputs are saved whether or not setup
        // failed.
        generateSaveTestOutputOnCompletion();
        generateCleanup();
    }

    @Override
    public String getPagesAndClassesName() {
        // Names the definition property that the base assembler reads for the pages-and-classes
        // list.
        return "pyPagesAndClasses";
    }

    /**
     * Defines a helper that zeroes pyActualElapsedTime on the results page, so a run that never
     * reached the rule still reports an elapsed time, and then emits its call.
     */
    private void generateUpdateResultOnSetupFailure()
    {
        String updateResultOnSetupFailureMethod = "updateResultOnSetupFailure()";

        // The helper's body goes into the support section, and the call emitted after restoreFocus
        // lands in the main body's setup-failed branch.
        focusOnSupport();
        addCode(" private void "+updateResultOnSetupFailureMethod+"{ ");
        addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
        addCode("actualElapsedTimeProp.setValue(0);");

        // The expected time is read from the definition at generation time and written into the
        // generated source as a numeric literal.
        ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest");
        boolean isExpectedElapsedTimeSpecified = expectedElapsedTimeProp.hasGoodValue();
        if(isExpectedElapsedTimeSpecified)
        {
            // The value is passed through roundOffDecimalValue with 3 before it is concatenated
            // into the setValue call.
            double expectedElapsedTime = expectedElapsedTimeProp.toDouble();
            expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime,3);
            addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"pyElapsedTimeForAutomatedTest\");");
            addCode("expectedElapsedTimeProp.setValue("+expectedElapsedTime+");");
        }

        addCode("}");
        restoreFocus();
        // Emitted after restoreFocus, so this call sits inside the else branch that methodBody has
        // opened.
        addCode(updateResultOnSetupFailureMethod+";");
    }


    /**
     * Sets the multi-lingual test case flag and generates the imports and initialization calls of the test case
     */
    private void generateRTUCInit()
    {

        // The flag is true only when the first expected result's pyAssertionType equals the empty
        // string. Any non-blank type on that row sets it to false.
        setMl8TestCase("".equals(testCaseRuleXML.getString(".pyExpectedResults(1).pyAssertionType")));

        addImport( "import java.util.HashMap");
        addImport( "import java.io.PrintWriter;");
        addImport( "import java.io.StringWriter;");
        // accessing static constants  of Abstract UTC class
        addImport("static com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase.*");

        // These two calls are the first statements after the globalParamPage assignment in the
        // generated body.
        addCode("initSetupPages();");
        addCode("initRTUC();");
        focusOnSupport();
        // Overrides getRuleTraceInfo in the generated class so that it returns the generated
        // oTraceInfo_0 field.
        addCode("protected com.lanritec.belvarex.priv.tracer.RuleTraceInfo getRuleTraceInfo(){ return oTraceInfo_0;}");
        restoreFocus();
    }

    /**
     * Generates method definitions to save the test results
     *
     */
    private void generateSaveTestOutputOnCompletion()
    {
        // Defines saveTestOutputOnCompletion, which records pass or fail, details of the rule
        // under test, labels, the test case key and the parameter values, and then emits its call
        // into the main body.
        String recordResultsMethodName = "saveTestOutputOnCompletion()";

        focusOnSupport();
        addCode("\n/*Retrieves and saves the required properties on to Test case output */\n");
        addCode(" private void "+recordResultsMethodName+"{ ");
        addCode("ClipboardPage pzPrimPage = tools.getPrimaryPage();");

        addCode("\n/*Update the test status in primary page and test result*/\n");
        // The outcome is written to both pgTestRunOutput and the primary page, and
        // isHasTestFailed() alone decides between "Failed" and "Passed".
        addCode("if(isHasTestFailed()){");
        addCode("pgTestRunOutput.putString(\"pyTestCaseRunResult\",\"Failed\");");
        addCode("pzPrimPage.putString(\"pyTestCaseRunResult\",\"Failed\");");
        addCode("} else{");
        addCode("pzPrimPage.putString(\"pyTestCaseRunResult\",\"Passed\");");
        addCode("pgTestRunOutput.putString(\"pyTestCaseRunResult\",\"Passed\");}");

        // These two values are trimmed before escaping, while the values written to resultCP below
        // are escaped without trimming.
        String rutInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
        String rutType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");

        addCode("\n/*Save the RUT details */\n");
        // Arguments are passed as type first and instance name second, both embedded as string
        // literals.
        addCode("retrieveAndSaveRUTDetails(\""+StringUtils.escapeIntoJavaString(rutType.trim())+"\",\""+StringUtils.escapeIntoJavaString(rutInsName.trim())+"\");");

        addCode("ClipboardPage resultCP=getResultsPage();");
        addCode("\n/*Save the test case details */\n");
        // pyLabel is written under both .pyLabel and .pyTestCaseLabel, and pyPurpose becomes the
        // test case name.
        addCode("resultCP.putString(\".pyLabel\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyLabel"))+"\");");
        addCode("resultCP.putString(\".pyTestCaseLabel\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyLabel"))+"\");");
        addCode("resultCP.putString(\".pyTestCaseName\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyPurpose"))+"\");");
        addCode("resultCP.putString(\".pyRuleUnderTestName\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"))+"\");");
        addCode("resultCP.putString(\".pyRuleUnderTestClass\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass"))+"\");");
        addCode("resultCP.putString(\".pyRuleUnderTestType\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType"))+"\");");
        //getting UnitTestCase Key
        String unitTestInsKey= testCaseRuleXML.getString(".pxInstanceLockedKey");
        // Falls back to pzInsKey when pxInstanceLockedKey is empty. For example, an empty locked
        // key together with pzInsKey "K1" writes "K1".
        unitTestInsKey=("".equals(unitTestInsKey))? testCaseRuleXML.getString(".pzInsKey") : unitTestInsKey;
        addCode("resultCP.putString(\".pyTestCaseKey\",\""+StringUtils.escapeIntoJavaString(unitTestInsKey)+"\");");
        // Rows are appended to this list property at run time, one row per parameter recorded
        // below.
        addCode("ClipboardProperty rutParamsProperty=resultCP.getProperty(\".pyRuleUnderTestParameters\");");
        addCode("ClipboardProperty currentProperty=null;");

        //Updating the RUT input parameters
        ClipboardProperty paramPage = testCaseRuleXML.getProperty(".pyRuleUnderTest.pyParameters");
        // Clipboard lists here are indexed from 1, so the loop runs from 1 to size inclusive. An
        // empty list adds no rows.
        for( int i=1; i<=paramPage.size(); i++ )
        {
            ClipboardPage tempPage=paramPage.getPageValue(i);
            // Rows whose parameter name is blank after trimming are skipped.
            if(!"".equals(tempPage.getString("pyParametersParamName").trim()))
            {
                String paramName=tempPage.getString("pyParametersParamName").trim();
                String paramValueActual=tempPage.getString("pyParametersParamValue").trim();
                // The design-time value decides only whether a row is recorded at all. The value
                // actually saved is read from globalParamPage at run time.
                if(!"".equals(paramValueActual))
                {
                    // This is a source expression, not a literal, so the generated code fetches
                    // the parameter's current value when it runs.
                    String  paramValue="globalParamPage.getParameterValue(\""+StringUtils.escapeIntoJavaString(paramName)+"\")";
                    // LIST_APPEND adds a new entry to pyRuleUnderTestParameters, and the next two
                    // lines fill in its name and value.
                    addCode("currentProperty =rutParamsProperty.getPropertyValue(ClipboardProperty.LIST_APPEND);");
                    addCode("currentProperty.getProperty(\"pyParametersParamName\").setValue(\""+StringUtils.escapeIntoJavaString(paramName)+"\");");
                    addCode("currentProperty.getProperty(\"pyParametersParamValue\").setValue("+paramValue+");");
                }
            }
        }
        // Closes the helper in the support section before focus returns, and the call emitted next
        // goes into the main body.
        addCode("}");
        restoreFocus();
        addCode(recordResultsMethodName+";");
    }

    /**
     * Generates method definitions to record the final Test results to Test Run Output
     * Based on the assertions, appropriate card evaluation calls will be added to perform the final comparison
     */
    private void generateTestConditions()
    {
        // Defines recordResults plus one evaluate_cardN helper per expected-result row. Each
        // helper call is emitted inside recordResults in row order.
        String recordResultsMethodName = "recordResults()";

        focusOnSupport();
        addCode("\n/*Compares the Expected output against the actual output and saves the results into TestCase output*/\n");
        addCode(" private void "+recordResultsMethodName+"{");
        // In single-page mode every comparison is wrapped in an outputPage null check, and the
        // matching else branch below marks the test as failed with pyIsRuleNotFoundError.
        if(IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
        {
            addCode("\n/*Checks the DataPage existency and start comparisons else report test failure */\n");
            addCode("if(outputPage!=null){");
        }

        // Each entry of this list is one assertion row and becomes one evaluate_cardN method.
        ClipboardProperty expectedResults=testCaseRuleXML.getProperty(EXPECTEDRESULTS_PROP);

        Iterator<ClipboardProperty> itr=expectedResults.iterator();
        // Card numbers start at 1, so String.format turns the pattern below into evaluate_card1(),
        // evaluate_card2() and so on.
        int cardNo = 1;
        String evalCardMethodName = "evaluate_card%d()";
        // Upgraded test cases do not keep the expected test execution timeout in the results
        if(testCaseRuleXML.getBoolean("pyIsUpgradedTestCase")){
            addCode("getResultsPage().remove(\"pyElapsedTimeForAutomatedTest\");");
        }

        while(itr.hasNext())
        {
            // This focusOnSupport/restoreFocus pair is nested inside the pair opened for
            // recordResults, so the evaluate_cardN call emitted after restoreFocus goes where the
            // recordResults body is being written.
            focusOnSupport();
            addCode(" private void "+ String.format(evalCardMethodName, cardNo)+"{");
            ClipboardProperty currentExpPage=itr.next();
            String assertType=currentExpPage.getProperty("pyAssertionType").getStringValue();
            String methodExtn ;

            // Property rows first prepare a property card. In multi-page mode the comparisons are
            // also guarded by the step-page method returning a non-null page.
            if(assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType) )
            {
                addCode("setPropertyCardForResult();");
                // The same prefix and the same id as in compareExpectedPage's Property branch, so
                // this names the page method that compareExpectedPage defines for this row.
                methodExtn =CONST_SUFFIX_PAGEMETHOD+getUniqueIDBasedOnAbosluteReference(currentExpPage);
                if( !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
                {
                    // Calls a method that compareExpectedPage defines just below. Because that
                    // method catches everything and returns null, a page that cannot be resolved
                    // takes the else branch added after compareExpectedPage.
                    addCode("if ("+methodExtn+"() != null) {");
                }
            }

            // Emits the body of the card for this row. For Property rows this body falls inside
            // the non-null guard opened above.
            compareExpectedPage(currentExpPage);

            String pageName = currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue();
            pageName = StringUtils.escapeIntoJavaString(pageName);
            // When the step page resolves to null, a card of this assertion type is still
            // evaluated with a null page, carrying the step page name and class, so the failure
            // shows up in the results.
            if(assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType) && !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
            {
                addCode("}else{");
                addCode("TestCaseCard card = getTestCaseCard(\""+StringUtils.escapeIntoJavaString(assertType)+"\");");
                addCode("card.setStepPageName(\""+pageName+"\");");
                addCode("card.setStepPageClass(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue())+"\");");
                addCode("evaluateCardAndReport(null,card);");
                addCode("}");
            }
            // Results of a property card are attached by step page name in multi-page mode and
            // without a name in single-page mode.
            if(assertType != null && ASSSERTION_TYPE_PROPERTY.equals(assertType))
            {
                if ( !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
                {
                    addCode("setResultsOnPropertyCard(\""+pageName+"\");");
                }
                else
                {
                    addCode("setResultsOnPropertyCard();");
                }
            }
            addCode("}");
            restoreFocus();
            // The call is emitted after restoreFocus, which puts it inside recordResults in the
            // same order as the rows.
            addCode(String.format(evalCardMethodName, cardNo)+";");
            cardNo++;
        }
        // Closes the outputPage null check opened at the start of recordResults. A missing output
        // page marks the test failed and sets pyIsRuleNotFoundError.
        if(IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
        {
            addCode("}else{");
            addCode("setHasTestFailed(true);");
            addCode("pgTestRunOutput.putString(\"pyIsRuleNotFoundError\",\"true\");");
            addCode("}");
        }

        // Closes recordResults. The restoreFocus that follows sends the guard code below back into
        // the main body.
        addCode("}");
        restoreFocus();

        // Generating post rule run setup code
        addCode("if (!isHasTestFailed()) {");
        // The code from generatePostRuleRunSetup sits between the failure check and the post-setup
        // check, so recordResults runs only when both checks pass.
        generatePostRuleRunSetup();
        addCode("if(!isPostRuleRunSetupFailed()){");
        addCode(recordResultsMethodName+";");
        addCode("}");
        addCode("}");
    }

    /**
     * Rewrites each findPageWithException(args) call in the text as findPage(args) on the same
     * receiver, and casts every literal null among its arguments to (String) null.
     */
    private String replaceWithFindPage(String codeInput)
    {
        String target = "pega.findPageWithException(";
        int sizeOfTarget = target.length();
        String code = codeInput;
        // The arguments run up to the first ')' after the target, so they are expected to contain
        // no parentheses.
        int startIndexOfFindPageWithEx = code.indexOf(target);
        int endIndexOfFindPageWithEx = code.indexOf(")", startIndexOfFindPageWithEx);
        String stringBetweenBraces=code.substring(startIndexOfFindPageWithEx+sizeOfTarget,endIndexOfFindPageWithEx);

        String oldCode = target + stringBetweenBraces +")";
        // For example, findPageWithException("D_X", null) becomes findPage("D_X", (String) null).
        String newCode = "pega.findPage(" + stringBetweenBraces.replace("null","(String) null") + ")";
        // String.replace rewrites every identical occurrence at once. Any occurrence with
        // different arguments is left for the recursive call.
        code = code.replace(oldCode,newCode);
//      checking for further occurrences of "pega.findPageWithException(" and replacing them
        if(code.contains(target))
            return replaceWithFindPage(code);
        return code;
    }


    /***
     * This method handles the  case for generating the required code for declare page with parameters as "@D .declarePageName[param1:value1, param2:value2,param3:@Singleton("param3Value")] "
     * code generated here is "<PageClass> <OutputPojoName> = tools.findPage("<DeclarePageName>",<ParameterPage>) "
     * @param codeInput
     * @param pageName
     * @return : the required code
     */
    private String handleCodeForDeclarePages(String codeInput,String pageName)
    {
        // Builds a data-page lookup statement from translated code. The first argument stays as
        // the page reference, and parameters written inline in the page name are turned into
        // ParameterPage entries.
        String code = codeInput;
        String userEnteredPageName = pageName;
        // The text is then split on commas, so the rest of this method works on the arguments of
        // the rewritten findPage call.
        code = replaceWithFindPage(code);

        // For example, text ending with findPage("D_Cust",(String) null); splits so that result[0]
        // ends with findPage("D_Cust".
        String result[] = code.split(",");

        StringBuilder sb = new StringBuilder();

        /* Extracting declare page name which is of the format tools.findPage("DeclarePageName",params...)
                    or  if declare page param page is singleton will be of the format
                        tools.findPage(new equals.intf.IDataPageParam.Default(),params...)
         */
        String dpName;
        // With no ')' in the first piece, the first argument was followed by a comma, so the name
        // runs to the end of that piece. Otherwise the call had a single argument, such as
        // findPage("D_Cust"), which gives "D_Cust".
        if(result[0].indexOf(')')<0)
        {
            dpName = result[0].substring( result[0].indexOf('(')+1);
        }
        else
        {
            dpName = result[0].substring( result[0].indexOf('(')+1 , result[0].indexOf(')'));
        }

        // Keeps the declaration and the '=' sign, for example ClipboardPage p =, so the lookup
        // built below can be appended straight after it.
        String stringBeforeAssignment=result[0].substring(0,result[0].indexOf('=')+1);
        //checking for data page with parameters
        boolean isParameterisedDeclarePageWithInlineSytax =(userEnteredPageName.contains("["))? true:false;
        if( isParameterisedDeclarePageWithInlineSytax  )
        {
            sb.append("ParameterPage params = new ParameterPage();");
            // The text between the first '[' and the first ']' in the page name, for example
            // id:.CustID,region:"EU" from D_Cust[id:.CustID,region:"EU"].
            String paramNamesAndValuesAsString = userEnteredPageName.substring(userEnteredPageName.indexOf('[')+1,userEnteredPageName.indexOf(']')) ;
            // parameter values are only added when at least one input parameter is provided
            if(!"".equals(paramNamesAndValuesAsString))
            {
                // A leading comma lets one pattern catch every name. With ,id:.CustID,region:"EU"
                // the lazy pattern yields id and then region, and each name is stored with quotes
                // around it.
                paramNamesAndValuesAsString = "," + paramNamesAndValuesAsString;
                Matcher m = Pattern.compile(Pattern.quote(",") +"(.*?)"+Pattern.quote(":")).
                        matcher(paramNamesAndValuesAsString);
                List<String> paramNames =new ArrayList<String>();
                while(m.find()) {
                    String match = "\""+m.group(1)+"\"";
                    paramNames.add(match);
                }
                String[] strParamNames = paramNames.toArray(new String[paramNames.size()]);


                List<String> result2 = new ArrayList<String> ();
                String currentValue="";
                // From the third piece on, a piece equal to a quoted parameter name ends the value
                // collected so far, and other pieces are joined again with commas. This way a
                // value that itself contained commas is put back together.
                for ( int x=2; x<result.length; x++)
                {
                    // Cuts one character before the ';', which also drops the call's closing
                    // parenthesis. For example, "EU"); becomes "EU". A piece that starts with ';'
                    // is left as it is.
                    if(result[x].indexOf(";")>0)
                    {
                        result[x] = result[x].substring(0, (result[x].indexOf(";")-1));
                    }
                    // Pieces are trimmed before this comparison, while collected values keep their
                    // spacing until they are added to result2.
                    if( paramNames.contains(result[x].trim() ) ) //match found
                    {
                        if( !"".equals(currentValue))
                        {
                            result2.add(currentValue.trim());
                            currentValue ="";
                        }
                    }
                    else
                    {
                        if(!"".equals(currentValue))
                        {
                            currentValue += ","+result[x];
                        }
                        else
                        {
                            currentValue =result[x];
                        }

                    }
                }
                // The last collected value has no name after it, so it is added after the loop.
                result2.add(currentValue.trim());
                String[] strParamValues = result2.toArray( new String[result2.size()] );
                // Names and values are paired by position: the i-th collected value goes with the
                // i-th name from the page name.
                for ( int x=0; x<strParamValues.length; x++)
                {
                    sb.append("params.putParamValue("+strParamNames[x]+","+strParamValues[x]+");");
                }

            }

            sb.append(stringBeforeAssignment);
            // By default the data page is only looked up, through findDataPageWithoutLoading on
            // the current thread, and is not loaded.
            if(!boolAllowLoadingOfPages)
                sb.append("((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).findDataPageWithoutLoading("+dpName+",params)");
            else
            {
                // Loading is allowed once. The flag is cleared right away, so later lookups go
                // back to not loading.
                sb.append("tools.findPage("+dpName+",params)");
                boolAllowLoadingOfPages = false;
            }
        }
        else
        {
            // A page name without '[' produces a parameterless lookup of the same kind after the
            // declaration text.
            sb.append(stringBeforeAssignment);
            if(!boolAllowLoadingOfPages)
                sb.append("((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).findDataPageWithoutLoading("+dpName+")");
            else
            {
                sb.append("tools.findPage("+dpName+")");
                boolAllowLoadingOfPages = false;
            }
        }

        code = sb.toString();

        return code;
    }

    /**
     * Due to the unavailability of findPageWithoutLoading api, findPage() api is required to avoid datapage loading.
     * But the problem with findPage() is that, it also returns DPs which are yet to be loaded unlike findPageWithoutLoading
     * So, using findPage() API got a workaround by passing a boolean argument as second parameter by chance which helps in restricting load of DPs.
     * If second argument is false, page is not loaded and returned.
     * If second argument is true, page is loaded and returned.
     *
     * Following is the method where the requirement is to not load the page.
     * So, marking the second argument as true(as per the existing PegaAPI implementation) in case of not allowed load of pages.
     *
     * @param pageName    :Expression available in the clipboardproperty pyStepPageName
     * @param codeInput   : Code for page expression generated by the PegaDesigner API
     * @return
     */
    private String modifyCodeToNotLoadPages(String pageName,String codeInput)
    {
        // Rewrites translated page code so pages are not loaded unless boolAllowLoadingOfPages is
        // set. Data pages go to handleCodeForDeclarePages, and the findPage calls of other pages
        // get an extra boolean argument.
        String userEnteredPageName = pageName;
        String code = codeInput;
        //handling case like ".PageName[]" or ".PageName " and for data pages
        boolean isDeclarePage;
        // Drops an empty bracket pair at the very end. For example, ".Customer[]" has '[' at 9 and
        // ']' at 10, which is also the last index, so it becomes ".Customer".
        if(userEnteredPageName.indexOf(']')== (userEnteredPageName.indexOf('[')+1) && userEnteredPageName.indexOf(']')== userEnteredPageName.length()-1)
        {
            userEnteredPageName = userEnteredPageName.substring((0),(userEnteredPageName.indexOf('[')));
        }
        // Whether the name is a data page is decided by the engine's declarative page directory,
        // using the trimmed name.
        isDeclarePage = (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(userEnteredPageName.trim())) ? true :false;

        if(!isDeclarePage)
        {
            // This branch leaves boolAllowLoadingOfPages as it is.
            // generateMethodForThisInputCombination clears it after its own call.
            int indexOfFindPage = code.indexOf("tools.findPage(");
            if( ( indexOfFindPage >= 0) && ( !boolAllowLoadingOfPages ))
            {
                // Every ')' in the code is rewritten, so a single call such as findPage("MyPage")
                // becomes findPage("MyPage",true).
                code = code.replace(")", ",true)");
            }
            else if(indexOfFindPage >= 0 && boolAllowLoadingOfPages)
            {
                // With loading allowed, the same rewrite adds false instead, following the
                // argument meaning described in the method comment.
                code = code.replace(")", ",false)");
            }
            else if(code.indexOf(".")>-1 && !boolAllowLoadingOfPages)
            {
                // With no findPage call but a '.' in the code, the declaration is kept up to '=',
                // the type String is switched to ClipboardPage, and a direct findPage on the
                // entered name is appended. Code that has neither stays unchanged.
                code = code.substring(0,code.indexOf("=")+1).replace("String", "ClipboardPage") +"tools.findPage(\""+StringUtils.escapeIntoJavaString(userEnteredPageName)+"\",true)";
            }
            else if(code.indexOf(".")>-1 && boolAllowLoadingOfPages)
            {
                code = code.substring(0,code.indexOf("=")+1).replace("String", "ClipboardPage") +"tools.findPage(\""+StringUtils.escapeIntoJavaString(userEnteredPageName)+"\",false)";
            }
        }
        else
        {
            // Data pages are handled entirely by handleCodeForDeclarePages, which also clears the
            // loading flag when it uses it.
            code = handleCodeForDeclarePages(code,userEnteredPageName);
        }
        return code;
    }

    /**
     * Defines a public method that returns the page for an entered page expression. It translates
     * the leading page reference, then follows any embedded path, and returns null after logging
     * if anything throws.
     */
    private void addDefinitionForExpressionGenerationForPage(String userEnteredPageName,String methodName,ClipboardProperty cpErrorTarget)
    {
        CodeGenerator expressionGen;
        // Requests a ClipboardPage result held in a variable, with use-if-present access and no
        // forced pages-and-classes lookup.
        GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
        expectedType.setMustHaveVariable(true);
        expectedType.setUseIfPresent(true);
        expectedType.setJavaType(getJavaTypeCodeClipboardPage());
        expectedType.setForcePAndCLookup(false);
        String modifiedGeneratedCode ="";

        // Takes the split path when text follows the last ']' or the name contains a '.'. For
        // example, D_Cust[id:1].Address and MyPage.Sub both take it.
        if( ( userEnteredPageName.lastIndexOf(']')>0 && (userEnteredPageName.lastIndexOf (']')+1)<userEnteredPageName.length() )||
                userEnteredPageName.contains(".") )
        {
            /*Might have Data Page with embedded pages*/
            String trailingEmbedPageCodeIfAnyAfterDataPage ;
            // With brackets, the trailing path is whatever follows the last ']', so D_Cust[id:.ID]
            // gives an empty path even though it contains a dot. Without brackets, the path starts
            // at the first '.', so MyPage.Sub gives .Sub.
            if(userEnteredPageName.contains("["))
            {
                trailingEmbedPageCodeIfAnyAfterDataPage = userEnteredPageName.substring((userEnteredPageName.lastIndexOf("]")+1),userEnteredPageName.length());
            }
            else
            {
                trailingEmbedPageCodeIfAnyAfterDataPage = userEnteredPageName.substring((userEnteredPageName.indexOf('.')));
            }
            String userEnteredDataPageName;
            if(!"".equals(trailingEmbedPageCodeIfAnyAfterDataPage))
            {
                // The head is everything before the first place the trailing path appears. For
                // example, D_Cust[id:1].Address gives the head D_Cust[id:1].
                userEnteredDataPageName = userEnteredPageName.substring(0,userEnteredPageName.indexOf(trailingEmbedPageCodeIfAnyAfterDataPage) );
            }
            else
            {
                userEnteredDataPageName = userEnteredPageName;
            }
            // Only the head is translated. The trailing path is added below as property access on
            // the resulting page.
            expressionGen = this.mFua.translateExpression(userEnteredDataPageName, null, expectedType, true);
            String errors = expressionGen.getErrorMessagesAsString(true, true);
            if(errors.equals(""))
            {
                String generatedCode = expressionGen.getPrimary();
                modifiedGeneratedCode = modifyCodeToNotLoadPages(userEnteredDataPageName,generatedCode);
                // Removes the last two characters when the second-to-last one is ';', for example
                // an ending of ";\n", so the property access can be chained onto the expression.
                if(modifiedGeneratedCode.charAt(modifiedGeneratedCode.length()-2)==';')
                {
                    modifiedGeneratedCode = modifiedGeneratedCode.substring(0,modifiedGeneratedCode.length()-2);
                }
                if(!"".equals(trailingEmbedPageCodeIfAnyAfterDataPage))
                {
                    // Without loading, the chain uses getIfPresent for the embedded path. With
                    // loading, it uses getProperty and then clears the one-shot flag.
                    if(!boolAllowLoadingOfPages)
                    {
                        modifiedGeneratedCode = modifiedGeneratedCode +  ".getIfPresent(\""+StringUtils.escapeIntoJavaString(trailingEmbedPageCodeIfAnyAfterDataPage)+"\").getPageValue();";
                    }
                    else
                    {
                        modifiedGeneratedCode = modifiedGeneratedCode + ".getProperty(\""+StringUtils.escapeIntoJavaString(trailingEmbedPageCodeIfAnyAfterDataPage)+"\").getPageValue();";
                        boolAllowLoadingOfPages = false;
                    }
                }
                else{
                    if(!modifiedGeneratedCode.endsWith(";\\n") || !modifiedGeneratedCode.endsWith(";"))
                    {
                        modifiedGeneratedCode = modifiedGeneratedCode + ";";
                    }
                }
            }
        }
        else
        {
            // Names without brackets or dots are translated whole. On translation errors the
            // generated code stays empty.
            expressionGen = this.mFua.translateExpression(userEnteredPageName, null, expectedType, true);
            String errors = expressionGen.getErrorMessagesAsString(true, true);
            if(!errors.equals(""))
            {
                modifiedGeneratedCode = "";
            }
            else
            {
                String generatedCode = expressionGen.getPrimary();
                modifiedGeneratedCode = modifyCodeToNotLoadPages(userEnteredPageName,generatedCode);
                if(!modifiedGeneratedCode.trim().endsWith(";"))
                {
                    modifiedGeneratedCode = modifiedGeneratedCode+";";
                }
            }
        }


        // When translation failed, modifiedGeneratedCode is empty, so the generated try block
        // holds only the assignment from getTertiary.
        focusOnSupport();
        addCode("public ClipboardPage "+methodName+"(){");
        addCode("ClipboardPage exprEvalResult=null;");
        addCode("try{");
        addCode(modifiedGeneratedCode);
        addCode("exprEvalResult="+expressionGen.getTertiary()+";");
        // Any Throwable is caught and logged at info level, which leaves exprEvalResult null.
        // Callers such as the evaluate_card guard treat null as a page that could not be resolved.
        addCode("}catch(Throwable throwable){oLog.info(\"Following exception occured while executing code generated for page expression '"+
                StringUtils.escapeIntoJavaString(userEnteredPageName)+"' : \" + throwable);  }");
        addCode("return exprEvalResult;");
        addCode("}");
        restoreFocus();
    }

    /**
     * Defines a public String method that evaluates an expression against a page passed in at run
     * time. No method is emitted when translation reports errors.
     */
    private void addDefinitionForExpressionGeneration(ClipboardProperty currCondition,String methodName)
    {
        GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
        expectedType.setMustHaveVariable(true);
        expectedType.setUseIfPresent(true);
        expectedType.setJavaType(getJavaTypeCodeString());
        expectedType.setForcePAndCLookup(true);
        // The property itself is passed as the translation context, and the step page pushed by
        // the caller, if any, is still in effect.
        CodeGenerator expressionGen = this.mFua.translateExpression(currCondition.getStringValue(), currCondition, expectedType, true);
        String errors = expressionGen.getErrorMessagesAsString(true, true);
        // A result type other than "text" adds a validation message to the property, but a method
        // is still generated when there are no errors.
        if(!"text".equals(expressionGen.getPegaTypeName()))
        {
            currCondition.addMessage("Validate-InValidExpression");
        }
        if(errors.equals(""))
        {
            String GenertedCode = expressionGen.getPrimary();
            focusOnSupport();
            // The argument is bound to a local named myStepPage before the translated code runs,
            // and the method returns null if that code throws.
            addCode("public String "+methodName+"(ClipboardPage currentProp){");
            addCode("ClipboardPage myStepPage= currentProp;");
            addCode("String exprEvalResult=null;");
            addCode("try{");
            addCode(GenertedCode);
            addCode("exprEvalResult="+expressionGen.getTertiary()+";");
            addCode("}catch(Throwable throwable){oLog.error(throwable);  }");
            addCode("return exprEvalResult;");
            addCode("}");
            restoreFocus();
        }
    }

    /**
     * Generate uniqueID for Expression generation database for Labels, Filters, Step page etc.
     * @param currentExpPage
     * @return
     */
    private String getUniqueIDBasedOnAbosluteReference(ClipboardProperty currentExpPage)
    {
        // Removes every letter and parenthesis and turns dots into underscores. For example,
        // .pyExpectedResults(2).pyExpectedResults(1) gives .2.1 and then _2_1.
        return currentExpPage.getAbsoluteReference().replaceAll("[a-zA-Z()]", "").replaceAll("\\.", "_");
    }

    /**
     * Generate the code for Work status card
     * @param currentExpPage - work status assertions page
     */
    private void generateCodeForWorkStatusCard(ClipboardProperty currentExpPage)
    {
        //generate method for work status assertion
        String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
        //generate code
        //adding comparator
        addCode("card.setComparator(\""+StringUtils.escapeIntoJavaString(comparator)+"\");");
        addCode("card.setExpectedValue(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())+"\");");
        // The expected value is sent twice: as a literal through setExpectedValue and as a
        // generated String method registered through setListCountMethodName.
        String methodExtn = "workStatusExpression"+getUniqueIDBasedOnAbosluteReference(currentExpPage);
        // The method is generated in whatever step-page context is current, because this card
        // pushes none of its own.
        addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP),methodExtn);
        addCode("card.setListCountMethodName(\""+ methodExtn +"\");");
    }

    /**
     * Generate the code for Assigned To card
     * @param currentExpPage - assigned to assertions page
     */
    private void generateCodeForAssignedToCard(ClipboardProperty currentExpPage)
    {
        //generate method for assigned to assertion
        String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
        // The pyAssignedTo value is sent to the card as its list filter.
        String assignedToType = currentExpPage.getProperty("pyAssignedTo").getStringValue();
        //generate code
        //adding comparator
        addCode("card.setComparator(\""+StringUtils.escapeIntoJavaString(comparator)+"\");");
        //adding filter
        addCode("card.setListFilter(\""+StringUtils.escapeIntoJavaString(assignedToType)+"\");");
        addCode("card.setExpectedValue(\""+ StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())+"\");");
        // Named the same way as the work status method, and registered through the same list-count
        // setter.
        String methodExtn = "assignedToExpression"+getUniqueIDBasedOnAbosluteReference(currentExpPage);
        addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP),methodExtn);
        addCode("card.setListCountMethodName(\""+ methodExtn +"\");");
    }

    /**
     * Generate the code for case instance count card
     * @param currentExpPage - case instance count assertions page
     */
    private void generateCodeForCaseInstanceCountCard(ClipboardProperty currentExpPage)
    {
        //generate method for case instance count assertion
        Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
        ClipboardProperty curExpProp;
        ClipboardPage curExpPage;
        // Each row adds one appendCondition call. For example, label "Open", case type "Work-X",
        // comparator "Is Equals To" and expected 5 give card.appendCondition("Open","Work-X","Is
        // Equals To","5",new String[]{...},"expression_1_2");
        while(curExpIter.hasNext())
        {
            curExpProp  = curExpIter.next();
            curExpPage  = curExpProp.getPageValue();
//            Enclosing the expected value input with double quotes if not already present
            String expectedValue  = curExpPage.getString(EXPECTED_VALUE_PROP);
            // Blank expected values become an empty string literal. Others have any enclosing
            // quotes stripped, then are escaped and re-quoted.
            if(!expectedValue.trim().isEmpty())
                expectedValue ="\""+StringUtils.escapeIntoJavaString(stripEnclosingQuotes(expectedValue))+"\"";
            else
                expectedValue = "\"\"";
            String comparator   = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();
            StringBuilder methodSignature = new StringBuilder();
            StringBuilder extraProperties = new StringBuilder();
            // The id comes from the row's own absolute reference, so rows of the same card get
            // different names.
            String methodExtn = CONST_SUFFIX_EXPECTEDVALUE+getUniqueIDBasedOnAbosluteReference(curExpProp);
            // The opening quote of the first argument is supplied by the addCode prefix,
            // "card.appendCondition(\"", so the builder starts mid-string.
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty("pyDisplayLabel").getStringValue())).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getString("pyCaseType"))).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",");
            methodSignature.append(expectedValue);
            if (curExpProp != null) {
                // One escaped literal per entry of EXTRA_RESULT_COLUMNS, with the final trailing
                // comma removed by deleteCharAt.
                extraProperties.append("new String[]{");
                for(String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS)
                    extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
                extraProperties.deleteCharAt(extraProperties.length() - 1);
                extraProperties.append("}");
                methodSignature.append(",").append(extraProperties).append(",\"").append(methodExtn).append("\"");
            }
            methodSignature.append(");");
            addCode("card.appendCondition(\""+methodSignature.toString());
        }
    }

    /**
     * Removes at most one leading quote and one trailing quote, each on its own. For example,
     * "abc" and "abc both give abc, and a lone quote gives an empty string.
     */
    private static String stripEnclosingQuotes(String value)
    {
        String result = value;
        // The end check runs on the already shortened string, so a single quote character is
        // removed only once.
        if(result.startsWith("\""))
            result = result.substring(1);
        if(result.endsWith("\""))
            result = result.substring(0, result.length()-1);
        return result;
    }

    /**
     * Configures a result count card with list context, comparator and expected value. It adds
     * expression methods for the count and for the optional filter, each translated in its own
     * class context.
     */
    private void generateCodeForResultsCard(ClipboardProperty currentExpPage)
    {
        //generate method for pyResultCount
        String comparator = currentExpPage.getProperty(COMPARATOR_PROP).getStringValue();
        //generate code
        //adding list context
        addCode("card.setListContext(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue())+"\");");
        //adding comparator
        addCode("card.setComparator(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(COMPARATOR_PROP).getStringValue())+"\");");
//      Adding the ExpectedValue to the card
        addCode("card.setExpectedValue(\""+
                StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())+"\");");

        // Step page name and class are sent only in multi-page mode, where cards are told apart by
        // step page.
        if( !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
        {
            // Adding step page name to the card to identify the PropertyCard
            addCode("card.setStepPageName(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue())+"\");");
            addCode("card.setStepPageClass(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue())+"\");");
        }

//      Skipping the expression evaluation for comparators which require expected value to be manually fed
        if( !AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator))
        {
            // Comparators in comparatorsListForSkippingExprEval keep the literal expected value,
            // and no count method is generated for them.
            String methodExtn = "resultCountExpression" + getUniqueIDBasedOnAbosluteReference(currentExpPage);
            // The count expression is translated against the class in pyCardApplyToClass, and the
            // step page is popped right after translation.
            pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentExpPage.getProperty(CARD_CONTEXT_CLASS_PROP).getStringValue(),false,true);
            addDefinitionForExpressionGeneration(currentExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
            popStepPage();

            addCode("card.setListCountMethodName(\"" + methodExtn + "\");");
        }

        //generate method for list filter
        String listFilter = currentExpPage.getProperty(LIST_FILTER_NAME).getStringValue();

        // An empty filter adds neither a filter nor a filter method.
        if ( !"".equals(listFilter) )
        {
            String filtermethodName = "listFilter"+getUniqueIDBasedOnAbosluteReference(currentExpPage);
            addCode("card.setListFilter(\""+StringUtils.escapeIntoJavaString(listFilter)+"\");");
            // The filter is translated against pyPropertyApplyToClass, which is a different class
            // context from the count expression above.
            pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentExpPage.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(),false,true);
            addDefinitionForExpressionGeneration(currentExpPage.getProperty(LIST_FILTER_NAME), filtermethodName);
            popStepPage();
            addCode("card.setListFilterMethodName(\""+ filtermethodName +"\");");
        }
    }

    /**
     * For each page row, defines a page method for the row's absolute path and adds a condition of
     * type "Page" with an empty expected value, naming that method.
     */
    private void generateCodeForPageAssertionCard(ClipboardProperty currentExpPage)
    {
        //generate method for page assertion
        Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
        ClipboardProperty curExpProp;
        ClipboardPage curExpPage;
        while(curExpIter.hasNext())
        {
            curExpProp  = curExpIter.next();
            curExpPage  = curExpProp.getPageValue();
            String comparator   = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();
            StringBuilder methodSignature = new StringBuilder();
            StringBuilder extraProperties = new StringBuilder();
            String methodExtn = CONST_SUFFIX_PAGEMETHOD+getUniqueIDBasedOnAbosluteReference(curExpProp);
            // Each row gets its own page method named from its own reference, so nested pages are
            // resolved through the row's path rather than through the card's step page.
            addDefinitionForExpressionGenerationForPage(curExpProp.getStringValue(LIST_PROPNAME_PROP), methodExtn,curExpProp.getProperty(LIST_PROPNAME_PROP));
            // For example, this builds card.appendCondition(".Address","Page","Is Equals
            // To","",new String[]{...},"PageExpression_1_1");
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPNAME_PROP).getStringValue())).append("\",").append("\"");
            methodSignature.append("Page").append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",").append("\"");
            methodSignature.append("").append("\"");
            if (curExpProp != null) {
                extraProperties.append("new String[]{");
                for(String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS)
                    extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
                extraProperties.deleteCharAt(extraProperties.length() - 1);
                extraProperties.append("}");
                methodSignature.append(",").append(extraProperties).append(",\"").append(methodExtn).append("\"");
            }
            methodSignature.append(");");
            addCode("card.appendCondition(\""+methodSignature.toString());
        }
    }

    /**
     * Returns the pyExpectedValue of the first column whose pyPropertyName is "Result". If no such
     * column exists, it returns "".
     */
    private String getExpectedResultForCurrInputCombinationRow(ClipboardProperty currInputCombination)
    {
        Iterator<ClipboardProperty> inputCombinationColumnsIterator = currInputCombination.getProperty(EXPECTEDRESULTS_PROP).iterator();
        String requiredExpectedResult = "";
        while (inputCombinationColumnsIterator.hasNext())
        {
            ClipboardProperty currentColumnProperty = inputCombinationColumnsIterator.next();
            String propName = currentColumnProperty.getStringValue(PROPNAME_PROP);
            // Matching is exact and case-sensitive, and the loop stops at the first match.
            if ("Result".equals(propName)) {
                requiredExpectedResult= currentColumnProperty.getStringValue(EXPECTED_VALUE_PROP);
                break;
            }
        }
        return requiredExpectedResult;
    }

    /**
     * Adds one decision condition per input combination row. Each row gets a generated method that
     * sets its inputs and runs the rule again.
     */
    private void generateCodeForDecisionCard(ClipboardProperty currentExpPage)
    {
        Iterator<ClipboardProperty> inputCombinationIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
        int counter  = 0 ;
        while(inputCombinationIter.hasNext())
        {
            // The counter is 1-based and is passed as the row number in the condition.
            counter++;
            ClipboardProperty currInputCombination  = inputCombinationIter.next();
            ClipboardPage currInputCombinationPage  = currInputCombination.getPageValue();
            String comparator   = currInputCombinationPage.getProperty(COMPARATOR_PROP).getStringValue();
            // A blank comparator becomes COMPARATOR_ISEQUALTO.
            if("".equals(comparator))
                comparator = COMPARATOR_ISEQUALTO;

            // The id comes from the row's absolute reference, so every row gets its own
            // evaluateInputCombination method.
            String methodName = "evaluateInputCombination"+getUniqueIDBasedOnAbosluteReference(currInputCombination);
            generateMethodForThisInputCombination(currInputCombinationPage, methodName);

            StringBuilder methodSignature = new StringBuilder();
            // For example, row 1 with expected "Approve" gives
            // card.appendConditionForDecisionRules(1,"String","Is Equals
            // To","Approve","","evaluateInputCombination_1_2");
            methodSignature.append(counter).append(",").append("\"");
            methodSignature.append("String").append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(getExpectedResultForCurrInputCombinationRow(currInputCombination))).append("\"");
            methodSignature.append(",").append("\"").append("").append("\"");
            methodSignature.append(",\"").append(methodName).append("\"");
            methodSignature.append(");");
            addCode("card.appendConditionForDecisionRules("+methodSignature.toString());
        }
    }

//   Support for evaluating Input Column In DecisionRule's based on the type Specified
    private void generateMethodForThisInputCombination(ClipboardPage inputsPage, String methodNameToBeGenerated)
    {
        focusOnSupport();
        addCode("public void "+ methodNameToBeGenerated+"(){");
        Iterator<ClipboardProperty> inputCombinationColumnsIterator = inputsPage.getProperty(EXPECTEDRESULTS_PROP).iterator();
        while (inputCombinationColumnsIterator.hasNext())
        {
            ClipboardProperty currentColumnProperty = inputCombinationColumnsIterator.next();
            ClipboardPage currentColumnPage = currentColumnProperty.getPageValue();
            String propName = currentColumnPage.getString(PROPNAME_PROP);
            String propValue = StringUtils.escapeIntoJavaString(currentColumnPage.getString(EXPECTED_VALUE_PROP));
            String propType = currentColumnPage.getString("pyPropertyType");
            // The base page for relative input names. For declare-expression rules it can be
            // extended below with the page context.
            String outPutPageName = "RunRecordPrimaryPage";
            String pageName, leafPropertyName;

            //adding the embedded page context
            if (RULE_DECLARE_EXPRESSIONS.equalsIgnoreCase(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType"))) {
                // The page context is the part of the instance name after its last '!'.
                String rutInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
                String pyPageContextMode = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyPageContextMode");

                // extracting page context to construct the output page name
                String pyPageContext = rutInsName.substring(rutInsName.lastIndexOf("!")+1);

                // Handling the leading dot case as well
                if (propName !=null && propName.startsWith(".")) {
                    if ( "Page Group".equalsIgnoreCase(pyPageContextMode) )
                        pyPageContext = pyPageContext.substring(0, pyPageContext.length()-1) + "First)";
                    else if ("Page List".equalsIgnoreCase(pyPageContextMode))
                        pyPageContext = pyPageContext.substring(0, pyPageContext.length()-1) + "1)";
                    // For example, context .Orders() becomes .Orders(First) for Page Group mode or
                    // .Orders(1) for Page List mode, which gives
                    // RunRecordPrimaryPage.Orders(First). The context is added only for names with
                    // a leading dot.
                    if(!"".equals(pyPageContext))
                        outPutPageName += pyPageContext;
                }
            }


            // Only columns whose type is exactly "input" and whose name is non-blank produce
            // assignments. Result columns are skipped.
            if (INPUT_TYPE_FLAG .equals(propType) && !"".equals(propName) && propName != null )
            {
                // A name with just one leading dot, such as .Amount, is set directly on the output
                // page through findPage with false.
                if (propName.startsWith(".")  && propName.lastIndexOf('.')<1)
                {
                    addCode("tools.findPage(\""+StringUtils.escapeIntoJavaString(outPutPageName)+"\",false).putString(\""+StringUtils.escapeIntoJavaString(propName)+"\",\""+propValue+"\");");
                } else if (propName.toLowerCase().startsWith("param.")) {
                    // Names beginning with "param." in any letter case go to the global parameter
                    // page without that prefix. For example, Param.Region sets Region.
                    addCode("globalParamPage.putString(\""+StringUtils.escapeIntoJavaString(propName.substring(propName.indexOf('.')+1))+"\",\""+propValue+"\");");
                } else {
                    // For example, .Customer.Name resolves through page
                    // RunRecordPrimaryPage.Customer with leaf .Name, while D_X.Name resolves
                    // through page D_X.
                    if(propName.lastIndexOf('.')>1 && propName.startsWith("."))
                    {
                        pageName = outPutPageName+propName.substring((0), propName.lastIndexOf('.'));
                    }
                    else
                    {
                        pageName  = propName.substring((0), propName.lastIndexOf('.'));
                    }
                    // The flag is set only around this page-method definition, so the input target
                    // page may be loaded. It is cleared straight after, because the non-data-page
                    // branch of modifyCodeToNotLoadPages does not clear it.
                    boolAllowLoadingOfPages = true;
                    String methodForPageName = CONST_SUFFIX_PAGEMETHOD+getUniqueIDBasedOnAbosluteReference(currentColumnProperty);
                    addDefinitionForExpressionGenerationForPage(pageName,methodForPageName, currentColumnProperty);
                    boolAllowLoadingOfPages = false;
                    // The leaf keeps its leading dot, and the value is always written as a string
                    // literal through putString.
                    leafPropertyName =  propName.substring(propName.lastIndexOf('.'));
                    addCode(methodForPageName+"().putString(\""+StringUtils.escapeIntoJavaString(leafPropertyName)+"\",\""+propValue+"\");");
                }
            }
        }
        // Emitted after all assignments, so the rule runs once per input combination with that
        // row's values in place.
        addCode("resolveAndRunRule();");
        addCode("}");
        restoreFocus();
    }

    /**
     * Configures a list card and adds one condition per expected row. The list context and its
     * class stay pushed as the step page for the whole card.
     */
    private void generateCodeForListCard(ClipboardProperty currentExpPage)
    {
        // Every expression method generated below is translated in this list context, and it is
        // popped at the end of the method.
        pushStepPage(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue(),currentExpPage.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(),false,true);
        String listFilter = currentExpPage.getProperty(LIST_FILTER_NAME).getStringValue();
        addCode("card.setListContext(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_CONTEXT_PROP).getStringValue())+"\");");
        addCode("card.setListAppearance(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(LIST_APPEARANCE_PROP).getStringValue())+"\");");
        if( !IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
        {
            // Adding step page name to the card to identify the PropertyCard
            addCode("card.setStepPageName(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue())+"\");");
            addCode("card.setStepPageClass(\""+StringUtils.escapeIntoJavaString(currentExpPage.getProperty(CARD_STEP_PAGE_CLASS).getStringValue())+"\");");
        }
        // The filter is always sent, even when empty. The filter method below is generated only
        // for a non-empty filter.
        addCode("card.setListFilter(\""+StringUtils.escapeIntoJavaString(listFilter)+"\");");
        // marking the method for list filter
        Iterator<ClipboardProperty> curExpIter = currentExpPage.getProperty(EXPECTEDRESULTS_PROP).iterator();

//          the filter method is only generated when a filter value is present
            if ( !"".equals(listFilter)  ) {
                String filtermethodName = "listFilter"+getUniqueIDBasedOnAbosluteReference(currentExpPage);
                addDefinitionForExpressionGeneration(currentExpPage.getProperty(LIST_FILTER_NAME), filtermethodName);
                addCode("card.setListFilterMethodName(\""+ filtermethodName +"\");");
            }

        // For example, each row adds
        // card.appendCondition("<path>","<mode>","<comparator>","<expected>",new
        // String[]{...},"listExpression_1_3"); The method name is "" when the comparator skips
        // evaluation.
        while(curExpIter.hasNext())
        {
            StringBuilder methodSignature = new StringBuilder();
            StringBuilder extraProperties = new StringBuilder();
            ClipboardProperty curExpProp = curExpIter.next();
            ClipboardPage curExpPage = curExpProp.getPageValue();
            String comparator = curExpPage.getProperty(COMPARATOR_PROP).getStringValue();
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPNAME_PROP).getStringValue())).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(LIST_PROPTYPE_PROP).getStringValue())).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(comparator)).append("\",").append("\"");
            methodSignature.append(StringUtils.escapeIntoJavaString(curExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())).append("\"");
            String methodExtn = "";


//          Skipping the expression evaluation for comparators which require expected value to be manually fed
            if ( !AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator)) {
                // Uses the row's reference, so every row gets its own listExpression method.
                methodExtn = "listExpression"+getUniqueIDBasedOnAbosluteReference(curExpProp);
                addDefinitionForExpressionGeneration(curExpPage.getProperty(EXPECTED_VALUE_PROP), methodExtn);
            }

            if (curExpProp != null) {
                extraProperties.append("new String[]{");
                for(String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS)
                    extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(curExpProp.getStringValue(extraProp))).append("\",");
                extraProperties.deleteCharAt(extraProperties.length() - 1);
                extraProperties.append("}");
                methodSignature.append(",").append(extraProperties).append(",\"").append(methodExtn).append("\"");
            }
            methodSignature.append(");");
            addCode("card.appendCondition(\""+methodSignature.toString());
        }
        // Balances the push at the top of this method, after all row expressions have been
        // translated.
        popStepPage();
    }
    // Generating the code for the attachment exists assertion as a list card on the attachments
    public void generateCodeForAttachmentExists(ClipboardProperty currentExpPage)
    {
        // The card is typed as List before the list settings are emitted, and getTestCaseCard was
        // already called with the AttachmentExists type by compareExpectedPage.
        addCode("card.setAssertType(\""+ LIST +"\");");
        // The list card code runs first, and the setters emitted next replace its context,
        // appearance, step page, filter and class at run time.
        generateCodeForListCard(currentExpPage);
        addCode("card.setListContext(\".pyAttachments\");");
        addCode("card.setListAppearance(\"InAnyInstance\");");
        addCode("card.setStepPageName(\"pyWorkPage\");");
        addCode("card.setListFilter(\"\");");
        addCode("card.setStepPageClass(\"\");");
        addCode("card.setAssertionAttachtoList();");
    }

    /**
     * Emits the body of one assertion row. Typed rows become a TestCaseCard that is configured by
     * type and then evaluated. Property rows and rows with a blank type go through the recursive
     * property comparison.
     */
    private void compareExpectedPage(ClipboardProperty currentExpPage)
    {
        String assertType=currentExpPage.getProperty("pyAssertionType").getStringValue();
        String stepPage= currentExpPage.getProperty(CARD_STEP_PAGE).getStringValue();
        // A blank assertion type fails this test and takes the Property branch at the end.
        if(!"".equals(assertType) && (!ASSSERTION_TYPE_PROPERTY.equals(assertType)))
        {
            // Every typed card begins with this declaration. An unknown type gets only this line
            // and the evaluate call below.
            addCode("TestCaseCard card = getTestCaseCard(\""+StringUtils.escapeIntoJavaString(assertType)+"\");");
            String methodExtn;
            // The type matching is exact and case-sensitive, and at most one branch runs.
            if("ResultCount".equals(assertType))
            {
                generateCodeForResultsCard(currentExpPage);
            }
            else if(RuleTestUnitCaseAssembler.LIST.equals(assertType))
            {
                generateCodeForListCard(currentExpPage);
            }
            else if("Page".equals(assertType))
            {
                generateCodeForPageAssertionCard(currentExpPage);
            }
            else if("Decision".equals(assertType))
            {
                generateCodeForDecisionCard(currentExpPage);
            }
            else if("ExpectedRuntime".equals(assertType))
            {
                // Expected runtime always uses the less-than-or-equal comparator and the
                // definition-level elapsed time, not a value from the row.
                addCode("card.setComparator(\""+
                        COMPARATOR_ISLESSTHANOREQUALTO +"\");");


                addCode("card.setExpectedValue(\""+
                        StringUtils.escapeIntoJavaString(testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest").getStringValue())+"\");");

                // The fail-on-runtime setting is emitted only when the definition holds a good
                // value for it.
                if(testCaseRuleXML.getProperty("pyFailTestBasedonRuntime").hasGoodValue())
                    addCode("card.setFailTestBasedonRuntime("+testCaseRuleXML.getProperty("pyFailTestBasedonRuntime").toBoolean()+");");
            }
            else if("WorkStatus".equals(assertType))
            {
                generateCodeForWorkStatusCard(currentExpPage);
            }
            else if("AssignedTo".equals(assertType))
            {
                generateCodeForAssignedToCard(currentExpPage);
            }
            else if("CaseInstanceCount".equals(assertType))
            {
                generateCodeForCaseInstanceCountCard(currentExpPage);
            }
            else if(ASSERTION_TYPE_ATTACHMENTEXISTS.equals(assertType))
            {
                generateCodeForAttachmentExists(currentExpPage);
            }
            else if(ASSERTION_TYPE_ACTIVITY_STATUS.equals(assertType))
            {
                generateCodeForActivityStatus(currentExpPage);
            }
            // Card types other than those listed get a page method for a non-blank step page. The
            // others, and any card with a blank step page, are evaluated against outputPage.
            if( !"".equals(stepPage) && (!"Page".equals(assertType)) && (!"ExpectedRuntime".equals(assertType)) &&(! "WorkStatus".equals(assertType))
                    && (! "AssignedTo".equals(assertType))&& (! ASSERTION_TYPE_ACTIVITY_STATUS.equals(assertType)) )
            {

                methodExtn =CONST_SUFFIX_PAGEMETHOD+getUniqueIDBasedOnAbosluteReference(currentExpPage);

                addDefinitionForExpressionGenerationForPage(currentExpPage.getStringValue(CARD_STEP_PAGE), methodExtn, currentExpPage.getProperty(CARD_STEP_PAGE));

                // Becomes a call expression, for example PageExpression_1_1(), which is evaluated
                // when the card is evaluated.
                stepPage = methodExtn+"()";
            }
            else {
                stepPage = "outputPage";
            }
            // For attachment assertions the list is evaluated on pyWorkPage
            if(ASSERTION_TYPE_ATTACHMENTEXISTS.equals(assertType)){
                // Attachment cards are always evaluated on pyWorkPage, whatever step page was
                // worked out above.
                addCode("evaluateCardAndReport(tools.findPage(\"pyWorkPage\"),card);");
            }
            else {
                addCode("evaluateCardAndReport("+stepPage+",card);");
            }
        }
        else
        {
            // The method name matches the one generateTestConditions used in its non-null guard
            // for this row.
            String methodExtn="";
            methodExtn =CONST_SUFFIX_PAGEMETHOD+getUniqueIDBasedOnAbosluteReference(currentExpPage);
            addDefinitionForExpressionGenerationForPage(stepPage, methodExtn, currentExpPage.getProperty(CARD_STEP_PAGE));
            // Stores the method name on the row so compareScalarProperties can read it back from
            // the parent page and use it in multi-page mode. It must be set before
            // compareEmbeddedPage runs.
            currentExpPage.getPageValue().putString("pyStepPageMethodName", methodExtn);
            // The expected values of the property rows are translated in the class of the rule
            // under test, and the step page is popped after the walk.
            pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass"),false,true);
            compareEmbeddedPage(currentExpPage.getProperty(EXPECTEDRESULTS_PROP));
            popStepPage();
        }
    }
// Generating the code for ActivityStatus assertion type
    private void generateCodeForActivityStatus(ClipboardProperty currentExpPage)
    {
        // Activity status uses a fixed equality comparator and only a literal expected value, with
        // no expression method.
        addCode("card.setComparator(\""+
                COMPARATOR_ISEQUALTO +"\");");
        addCode("card.setExpectedValue(\""+
                StringUtils.escapeIntoJavaString(currentExpPage.getProperty(EXPECTED_VALUE_PROP).getStringValue())+"\");");
    }
    /**
     * Walks the rows depth first. Aggregate property types are descended into, and every other row
     * becomes one scalar comparison in list order.
     */
    private void compareEmbeddedPage(ClipboardProperty prop)
    {
        Iterator<ClipboardProperty> pageIterator=prop.iterator();
        while (pageIterator.hasNext())
        {
            ClipboardProperty currentProperty=pageIterator.next();
            String propertyType=currentProperty.getProperty(LIST_PROPTYPE_PROP).getStringValue();
            // The match is exact and case-sensitive, so any other type, including a blank one, is
            // compared as a scalar.
            if("Page".equals(propertyType) || "ValueList".equals(propertyType) || "PageList".equals(propertyType) || "PageGroup".equals(propertyType)
                    || "ValueGroup".equals(propertyType))
            {
                compareEmbeddedPage(currentProperty.getProperty(EXPECTEDRESULTS_PROP));
            }
            else
            {
                compareScalarProperties(currentProperty);
            }

        }
    }
    /**
     * Defines and immediately calls a tc<id> method that works out the expected value and reports
     * one property comparison against the step page.
     */
    private void compareScalarProperties(ClipboardProperty currentProperty)
    {
        String propertyType=currentProperty.getStringValue(LIST_PROPTYPE_PROP);
        // The step page name comes from the parent page, which is the page holding the row in its
        // expected results.
        String pageName= currentProperty.getParentPage().getString(CARD_STEP_PAGE);
        String propertyName= currentProperty.getStringValue(PROPNAME_PROP);
        String propertyAbsPath= currentProperty.getStringValue(LIST_PROPNAME_PROP);
        String propertyStringPageValue = currentProperty.getStringValue(ASSERTION_STEP_PAGE);
        String expectedOP=currentProperty.getStringValue(EXPECTED_VALUE_PROP);
        String comparator=currentProperty.getStringValue("pyComparator");
        String methodName="tc"+getUniqueIDBasedOnAbosluteReference(currentProperty);

        // When the step page name contains a dot, the absolute path is used as the property
        // reference and is written back to the row.
        if(pageName.indexOf('.')!=-1)
        {
            propertyStringPageValue = propertyAbsPath;
            propertyName = propertyAbsPath;
            currentProperty.getProperty(LIST_PROPNAME_PROP).setValue(propertyName);
        }
        else
        {
            // For example, pyPageName Primary.Address with property City gives .Address.City, and
            // Primary gives City. A null page value stays null and is later rendered as the text
            // null.
            if(propertyStringPageValue != null){
                if(propertyStringPageValue.indexOf('.')!=-1){
                    propertyStringPageValue=propertyStringPageValue.substring(propertyStringPageValue.indexOf('.'));
                    propertyStringPageValue=propertyStringPageValue.concat("."+propertyName);
                }
                else
                {
                    propertyStringPageValue = propertyName;
                }
            }
        }

        focusOnSupport();
        addCode(" private void "+methodName+"(){");

        // In single-page mode comparisons run on outputPage. Otherwise they run on the page from
        // the method named by pyStepPageMethodName.
        if(IS_SINGLEPAGE_IMPLEMENTATION_ENABLED)
        {
            addCode("ClipboardPage myStepPage= outputPage;");
        }
        else
        {
            String methodExtn = currentProperty.getParentPage().getString("pyStepPageMethodName");
            addCode("ClipboardPage myStepPage="+methodExtn+"();");
        }
        addCode("String exprEvalResult=null;");

        // Starts from the escaped literal expected value, which a successful translation then
        // overwrites. In Ml8 mode the literal is kept.
        addCode("exprEvalResult=\""+StringUtils.escapeIntoJavaString(currentProperty.getProperty(EXPECTED_VALUE_PROP).getStringValue())+"\";");
        
//      Excluding the expression code generation for Multi-lingual test case
        if( !isMl8TestCase() )
        {
//      Skipping the expression evaluation for comparators which require expected value to be manually fed
            if ( !AbstractUnitTestCase.comparatorsListForSkippingExprEval.contains(comparator)) {
                // Pushing step page's class context for the expression evaluation
                pushStepPage(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName"), currentProperty.getProperty(LIST_CONTEXT_CLASS_PROP).getStringValue(),false,true);
                // String result with forced pages-and-classes lookup, the same settings as
                // addDefinitionForExpressionGeneration, applied inline here.
                GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
                expectedType.setMustHaveVariable(true);
                expectedType.setUseIfPresent(true);
                expectedType.setForcePAndCLookup(true);
                expectedType.setJavaType( getJavaTypeCodeString() );

                // The expected-value property is the translation context, in the class pushed just
                // above.
                CodeGenerator expressionGen = this.mFua.translateExpression(expectedOP, currentProperty.getProperty(EXPECTED_VALUE_PROP), expectedType, true);
                String errors = expressionGen.getErrorMessagesAsString(true, true);
                // The step page is popped whether or not translation succeeded, matching the push
                // above.
                popStepPage();
                // On translation errors nothing more is emitted, so the literal expected value is
                // what gets compared.
                if(errors.equals(""))
                {
                    addCode("try{");
                    addCode(expressionGen.getPrimary());
                    addCode("exprEvalResult="+expressionGen.getTertiary()+";");
                    addCode("}catch(Throwable throwable){oLog.error(throwable);  }");
                }
            }
            else
            {
                // Skip-list comparators compare against an empty evaluated value.
                addCode("exprEvalResult=\"\";");
            }
        }

        // For example, this builds
        // evaluateTestConditionAndReport(myStepPage,".Address.City",exprEvalResult,"Text","Is
        // Equals To",new String[]{...},"<raw expected>"); The raw expected text is passed last.
        StringBuilder methodSignature = new StringBuilder();
        methodSignature.append("myStepPage,");
        methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(String.valueOf(propertyStringPageValue))).append("\",");
        methodSignature.append("exprEvalResult,");
        methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(propertyType)).append("\",");
        methodSignature.append("\"").append(StringUtils.escapeIntoJavaString(comparator)).append("\",");
        StringBuilder extraProperties = new StringBuilder();
        extraProperties.append("new String[]{");
        for(String extraProp : AbstractUnitTestCase.EXTRA_RESULT_COLUMNS)
            extraProperties.append("\"").append(StringUtils.escapeIntoJavaString(currentProperty.getStringValue(extraProp))).append("\",");
        extraProperties.deleteCharAt(extraProperties.length() - 1);
        extraProperties.append("}");
        methodSignature.append(extraProperties);
        methodSignature.append(",\"").append(StringUtils.escapeIntoJavaString(expectedOP)).append("\"");
        addCode("evaluateTestConditionAndReport(" +
                methodSignature.toString() +
                ");");
        addCode("}");
        restoreFocus();
        // The call is emitted right after restoreFocus, so scalar comparisons run in the order the
        // walk reaches them.
        addCode(methodName+"(); ");
    }

    /**
     * Defines resolveAndRunRule, which fills a key map, runs the executor for the rule type and
     * records any failure on the results page. It also declares globalParamPage in the support
     * section.
     */
    private void generateResolveAndRunRule()
    {
        String runMethod = "resolveAndRunRule()";

        focusOnSupport();
        addCode("\n/*Runs the RUT and updates the testoutput when rut fails */\n");
        addCode(" private void " + runMethod + "{");
        String RUTRuleType, pyRuleUnderTestObjClass, pyRuleUnderTestName, strRuleUnderTestType;
        RUTRuleType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");

        testCaseRuleXML.getPage(".pyRuleUnderTest.pyDetails");

        pyRuleUnderTestObjClass = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass");
        pyRuleUnderTestName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestName");
        strRuleUnderTestType = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestType");
        RUTRuleInsName = testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");
        // Only these three rule types are treated as decision rules.
        boolean boolIsADeciSionRuleType = "Rule-Declare-DecisionTable".equals(strRuleUnderTestType) || "Rule-Declare-DecisionTree".equals(strRuleUnderTestType) || "Rule-Obj-When".equals(strRuleUnderTestType);

        //Marking  input params
        ClipboardProperty orgParamPage = testCaseRuleXML.getProperty(".pyRuleUnderTest.pyParameters");

        addCode("\n/* Remove and create the Data Page(RUT) */\n");

        // Declaring the global parameter page which is initialized in the generated method body
        addToSupport("ParameterPage globalParamPage;");

        // Decision rules get their inputs from the input combinations instead of the parameter page
        if( !boolIsADeciSionRuleType )
        { addParameterPageToGenCode(orgParamPage);  }

        testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName");

        // The failure message starts empty. A non-empty message at the end forces the test to
        // fail.
        addCode("String failureMessage=\"\";");
        addCode("HashMap<String,Object> keys = new HashMap<String,Object>();");
        // The keys carry the rule's identity, the test case key and the pega handle, and the
        // executor reads them and writes back into them.
        addCode("try{");
        addCode("keys.put(\"pxInsName\",\""+StringUtils.escapeIntoJavaString(RUTRuleInsName)+"\");");
        addCode("keys.put(\"pyRuleUnderTestObjClass\",\""+StringUtils.escapeIntoJavaString(pyRuleUnderTestObjClass)+"\");");
        addCode("keys.put(\"pyRuleUnderTestName\",\""+StringUtils.escapeIntoJavaString(pyRuleUnderTestName)+"\");");
        addCode("keys.put(\"pyTestCaseInskey\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString("pzInsKey"))+"\");");
        //marking pega param
        addCode("keys.put(\"pegaAPI\",pega);");

        // Marking the Page Context mode for Global top level page.
        if ( RULE_DECLARE_EXPRESSIONS.equals(strRuleUnderTestType) )
        {
            addCode("keys.put(\"pyPageContextMode\",\""+StringUtils.escapeIntoJavaString(testCaseRuleXML.getString(".pyRuleUnderTest.pyDetails.pyPageContextMode"))+"\");");
        }

        addCode("\n/* Creating UnitTestCaseExecutor instance */\n");
        // The executor is chosen by rule type through the factory, and its pre, main and post
        // phases run in that order with the same keys and parameter page.
        addCode("UnitTestCaseExecutor unitTestCaseExecutor = getUnitTestCaseExecutorFactory().createUnitTestCaseExecutor(\""+StringUtils.escapeIntoJavaString(RUTRuleType)+"\");");

        addCode("unitTestCaseExecutor.preExecute(keys,globalParamPage);");
        addCode("unitTestCaseExecutor.execute(keys,globalParamPage);");
        addCode("unitTestCaseExecutor.postExecute(keys,globalParamPage);");

        // The executor returns the output page through the keys, and recordResults and the card
        // evaluations use it later.
        addCode("outputPage =(ClipboardPage)keys.get(\"OutputResultPageName\");");

        // This trace event is logged whenever execute returns without throwing, even if a failure
        // message follows below.
        addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.RUN_RUT,\"GOOD\",outputPage,\"\");");

        // A non-empty failureMessage from the executor is picked up here and makes the finally
        // block mark the test as failed.
        addCode("if(keys.get(\"failureMessage\")!=null && !\"\".equals(keys.get(\"failureMessage\"))) {");
        addCode("failureMessage= (String)keys.get(\"failureMessage\");");
        addCode("}");

        // Any Throwable marks the test as failed and logs its stack trace. The message falls back
        // to the latest step status only when the exception message is exactly "".
        addCode("} catch(Throwable ex){");
        addCode("setHasTestFailed(true);");
        addCode("failureMessage=ex.getMessage();");
        addCode("if(\"\".equals(failureMessage)){");
        addCode("failureMessage = tools.getStepStatus().getLatestMessage();");
        addCode("}");
        addCode("StringWriter sw = new StringWriter();");
        addCode("ex.printStackTrace(new PrintWriter(sw));");
        addCode("oLog.error(\"Following error occured while executing rule: \\\""+StringUtils.escapeIntoJavaString(RUTRuleInsName)+"\\\"\\n\"  + sw.toString());");
        addCode("}");
        // Runs in both cases, so execution errors are always written to the results page whenever
        // the test has failed.
        addCode("finally{");
        addCode("if(!\"\".equals(failureMessage))");
        addCode("setHasTestFailed(true);");
        addCode("if(isHasTestFailed()){");
        addCode("ClipboardPage resultsPage=getResultsPage();");
        addCode("resultsPage.putString(\"pyIsRuleExecutionError\",\"true\");");
        addCode("resultsPage.putString(\"pyRuleExecutionErrors\",failureMessage);");

        addCode("}");
        // Only case type and flow rules record the created top case id.
        if(("Rule-Obj-CaseType".equals(RUTRuleType)) || ("Rule-Obj-Flow".equals(RUTRuleType)))
        {
            // A null id skips the block. An id that is blank after trimming sets pyID but not
            // pyIDOrName.
            addCode("String workObjectInskey = ((String)keys.get(\"CreatedTopCaseID\"));");
            addCode("if(workObjectInskey != null){");
            addCode("workObjectInskey = workObjectInskey.trim();");
            addCode("getResultsPage().putString(\"pyID\",workObjectInskey);");
            addCode("if(!\"\".equals(workObjectInskey)){");
            // pyIDOrName gets the text from the first space onward, so an id without a space gets
            // no pyIDOrName from this line.
            addCode("getResultsPage().putString(\"pyIDOrName\",workObjectInskey.substring(workObjectInskey.indexOf(' ')));");
            addCode("}");
            addCode("}");
        }
        addCode("}");
        addCode("}");
        restoreFocus();
    }

    /**
     * Defines resetRUTParamValues, which blanks every named parameter on the global parameter
     * page, and emits its call into the main body straight after init.
     */
    private void generateCodeForResettingRUTParams()
    {
        String resetRUTParamsMethodName = "resetRUTParamValues()";

        focusOnSupport();
        addCode(" private void "+resetRUTParamsMethodName+"{ ");
        ClipboardProperty paramPage = testCaseRuleXML.getProperty(".pyRuleUnderTest.pyParameters");
        // Follows the same 1-based loop as the output saving. Rows with a blank name are skipped
        // and an empty list produces an empty method.
        for( int i=1; i<=paramPage.size(); i++ )
        {
            ClipboardPage currentParamPage=paramPage.getPageValue(i);
            String paramName=currentParamPage.getString("pyParametersParamName").trim();
            if(!"".equals(paramName))
            {
                // The value is reset to the empty string, not removed.
                addCode("globalParamPage.putParamValue(\""+StringUtils.escapeIntoJavaString(paramName)+"\",\"\");");
            }
        }
        addCode("}");
        restoreFocus();
        // The call runs before pre-setup and setup, so those steps see blanked parameters.
        addCode(resetRUTParamsMethodName+";");

    }
}
