/*
 * Generates Java that runs a test suite rule and records how long it took. methodBody reads the
 * rule definition into testCaseRuleXML, emits the parameter-page assignment and setup calls, then
 * emits the timed run. The run goes through a generated support method, resolveAndRunRule, which
 * invokes the suite activity and flags failures on the results page. Afterwards the generated code
 * stores the actual runtime in seconds. When an expected runtime is configured, it also stores
 * that value and can mark the suite failed when the run took longer.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase;

public class RuleTestSuiteAssembler extends AnnotatedAssemblerSkeletonForPegaUnit
  implements
  JavaGenerator
{
 
  /**
   * Default constructor
   * @param aFUA the FirstUseAssembler managing this instance
   */
  public RuleTestSuiteAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
    // Points the inherited mFua at this assembler itself rather than at aFUA.
    mFua = this;
  }
 
  private static final String VERSION = ModuleVersion.register("$Id: RuleTestUnitCaseAssembler.java 184209 2016-03-29 08:58:45Z JordanLee $");
  
  /**
   * Class which extends AbstractUnitTestCase
   */
  @Override
  public Class<AbstractUnitTestCase> getExtensionClass()
  {
    return AbstractUnitTestCase.class;
  }

  /**
   * Generates the method body.
   * 
   * @param aCircumstanceCount circumstance number
   * @see com.lanritec.belvarex.pub.generator.FirstUseAssembler#methodBody(int)
   */
  @Override
  public void methodBody(int aCircumstanceCount)
  {
    // testCaseRuleXML must be set here, because generateRunRUTAndCaptureStats reads it later in
    // this call.
    testCaseRuleXML =  getDefinition();
    // Assigns the support field declared in generateResolveAndRunSuiteRunAPI. It must come before
    // the emitted resolveAndRunRule() call, which passes globalParamPage to doActivity.
    addCode("globalParamPage = tools.getParameterPage();");

    generateRTSInit();
    generateRunRUTAndCaptureStats();
  }
  
   /** 
   * Generates the resolveAndRunRule() method, which runs the test suite activity.
   */
  private void generateResolveAndRunSuiteRunAPI()
  {
    
    addToSupport("ParameterPage globalParamPage;");
    String runTestSuiteRunAPI = "resolveAndRunRule()";
    // Code between here and restoreFocus goes to the support section as a separate method, not
    // into the body being generated.
    focusOnSupport();
    addCode("\n/* run the rut and capure the statistics like runtime based on selection  */\n");
    addCode(" private void " + runTestSuiteRunAPI + "{ ");
    addCode("String failureMessage = \"\";");
    addCode("try {");
    addCode("StringMap akeys= new HashStringMap();");
    addCode("akeys.put(\"pxObjClass\", \"Rule-Obj-Activity\");");
    addCode("akeys.put(\"pyClassName\", \"Rule-Test-Suite\");");
    addCode("akeys.put(\"pyActivityName\", \"pxRunTestSuite\");");
    // Runs the pxRunTestSuite activity of Rule-Test-Suite on a newly created page, using the
    // shared parameter page.
    addCode("tools.doActivity(akeys, tools.createPage(\"Rule-Test-Suite\", \"\"), globalParamPage);");
    addCode("} catch(Throwable e) {");
    addCode("failureMessage=e.getMessage();");
    // An exception with an empty message falls back to the latest step status message, so the
    // recorded error is not blank.
    addCode("if(\"\".equals(failureMessage)){");
    addCode("failureMessage = tools.getStepStatus().getLatestMessage();");
    addCode("}");
    addCode("} finally {");
    // Any non-empty message marks the test failed. The results page is then written in every
    // failed case, including failures flagged earlier.
    addCode("if (!\"\".equals(failureMessage))");
    addCode("setHasTestFailed(true);");
    addCode("if (isHasTestFailed()) {");
    addCode("ClipboardPage resultsPage = getResultsPage();");
    addCode("resultsPage.putString(\"pyIsRuleExecutionError\", \"true\");");
    addCode("resultsPage.putString(\"pyRuleExecutionErrors\", failureMessage);");
    addCode("}");
    addCode("}");
    addCode("}");
    // Without this, the resolveAndRunRule() call emitted next would also land in the support
    // section.
    restoreFocus();
  }
  
   /**
     * Adds calls to AbstractUnitTestCase methods which resolve test case set up pages and test case suite
     */
    private void generateRTSInit()
    {
        addImport("import java.util.HashMap");
        addImport("static com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase.*");
        addCode("initSetupPages();");
        addCode("initRTSuite();");
        
         // generate getRuleTraceInfo, returning the rule's trace info
        focusOnSupport();
        // Emitted into the support section, so the generated class exposes oTraceInfo_0 as its
        // trace info.
        addCode("protected com.lanritec.belvarex.priv.tracer.RuleTraceInfo getRuleTraceInfo(){ return oTraceInfo_0;}");
        restoreFocus();
    }

    
  /**
   * Generates method which implements the rut suite rut running and statistics capturing
   */
  @Override
  protected void generateRunRUTAndCaptureStats() {
        addCode("\n/*Capturing the statistics*/\n");
        // The timer starts before pre-setup, so the elapsed time covers setup, the suite run and
        // cleanup.
        addCode("long startTime=System.currentTimeMillis();");
        generateCodeForPreSetupActions();

        generateSetup();

        generateResolveAndRunSuiteRunAPI();

        addCode("resolveAndRunRule();");
        addCode("\n");

        generateCleanup();

        addCode("long endTime=System.currentTimeMillis();");
        // Converts milliseconds to seconds, for example 2500 ms becomes 2.5.
        addCode("double actualElapsedTime=(double)(endTime-startTime)/1000;");
        addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
        addCode("actualElapsedTimeProp.setValue(actualElapsedTime);");
        if (testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest").hasGoodValue()) {
            ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest");
            double expectedElapsedTime = expectedElapsedTimeProp.toDouble();

            // The expected time is written into the generated source as a numeric literal, after
            // roundOffDecimalValue with precision 3.
            expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime, 3);

            addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"pyElapsedTimeForAutomatedTest\");");
            addCode("expectedElapsedTimeProp.setValue(" + expectedElapsedTime + ");");
            // when the test should fail based on runtime, mark the suite run as failed
            // if the actual runtime exceeds the expected runtime
            ClipboardProperty pyFailTestBasedOnRuntimeProp = testCaseRuleXML.getProperty("pyFailTestBasedonRuntime");
            if (pyFailTestBasedOnRuntimeProp.hasGoodValue() && pyFailTestBasedOnRuntimeProp.toBoolean()) {
                addCode("ClipboardProperty failTestBasedOnRuntimeProp=getResultsPage().getProperty(\"pyFailTestBasedonRuntime\");");
                addCode("failTestBasedOnRuntimeProp.setValue(" + pyFailTestBasedOnRuntimeProp.toBoolean() + ");");
                addCode("Double UserExpectedRunTime= new Double(" + expectedElapsedTime + ");");
                addCode("Double ActualRunTime= new Double(actualElapsedTime);");
                // Equal times pass. With an expected time of 2.0, an actual time of 2.0 passes and
                // 2.001 sets the result to Failed.
                addCode("if(!(ActualRunTime<=UserExpectedRunTime))");
                addCode("{");
                addCode("getResultsPage().getProperty(\"pyTestSuiteRunResult\").setValue(\"Failed\");");
                addCode("}");
               
            }
            // Emitted whenever an expected runtime is configured, whether or not runtime-based
            // failure is enabled.
            addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.VERIFY_EXP_RUNTIME,\"GOOD\",outputPage,\"\");");
        }
    }
 }
