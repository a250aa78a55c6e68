/*
 * Emits the Java source that runs a Rule Test Suite and times it. methodBody saves the rule
 * definition page, then appends the parameter-page assignment, the setup and suite initialisation
 * calls, and the timed run, in that order. The timed run wraps pre-setup actions, setup, a
 * generated resolveAndRunRule method and cleanup between two clock readings, then writes the
 * elapsed seconds to the results page. When the definition holds an expected runtime, that value
 * is written as well, and it can fail the suite if the run took longer.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase;

/**
 * Generates the Java code for running a Rule Test Suite.
 */
public class RuleTestSuiteAssembler extends AnnotatedAssemblerSkeletonForPegaUnit implements JavaGenerator
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

	public RuleTestSuiteAssembler(FirstUseAssembler aFUA)
	{
		// The given assembler is passed to the superclass as an Assembler, so the cast fails at
		// runtime if the argument is not one.
		super((Assembler) aFUA);
		mFua = this;
	}

	public static final String VERSION = ModuleVersion
			.register("$Id: RuleTestSuiteAssembler.java 0 2019-10-10 14:59:01Z - $");

	public Class<AbstractUnitTestCase> getExtensionClass()
	{
		return AbstractUnitTestCase.class;
	}

	//////////////////////////////////////////////////////////////////////////
	// Assembler Interface Methods
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Generates the majority of the assembler code.
	 */
	@Override
	public void methodBody(int aCircumstanceCount)
	{
		// save test case page locally
		testCaseRuleXML = getDefinition();
		// The generated resolveAndRunRule passes globalParamPage to the suite activity, so this
		// assignment must come before the call that generateRunRUTAndCaptureStats emits.
		addCode("globalParamPage = tools.getParameterPage();");
		generateRTSInit();
		// This must run after testCaseRuleXML is set above, because it reads the expected-runtime
		// properties from that page.
		generateRunRUTAndCaptureStats();
	}

	/**
	 * Generates resolveAndRunRule() code for running a Rule Test suite.
	 */
	private void generateResolveAndRunSuiteRunAPI()
	{
		// Declares the field that the main body fills from tools.getParameterPage().
		addToSupport("ParameterPage globalParamPage;");
		String runTestSuiteRunAPI = "resolveAndRunRule()";
		focusOnSupport();
		addCode("\n/* run the rut and capure the statistics like runtime based on selection  */\n");
		addCode(" private void " + runTestSuiteRunAPI + "{ ");
		addCode("String failureMessage = \"\";");
		addCode("try {");
		addCode("StringMap akeys= new HashStringMap();");
		addCode("akeys.put(\"pxObjClass\", \"Rule-Obj-Activity\");");
		addCode("akeys.put(\"pyClassName\", \"Rule-Test-Suite\");");
		addCode("akeys.put(\"pyActivityName\", \"pxRunTestSuite\");");
		addCode("tools.doActivity(akeys, tools.createPage(\"Rule-Test-Suite\", \"\"), globalParamPage);");
		// An empty exception message is replaced by the latest step status message. A null message
		// does not equal the empty string, so it also marks the test as failed.
		addCode("} catch(Throwable e) {");
		addCode("failureMessage=e.getMessage();");
		addCode("if(\"\".equals(failureMessage)){");
		addCode("failureMessage = tools.getStepStatus().getLatestMessage();");
		addCode("}");
		addCode("} finally {");
		addCode("if (!\"\".equals(failureMessage))");
		addCode("setHasTestFailed(true);");
		// This is checked on its own so that a failure flagged earlier is also recorded on the
		// results page, even when failureMessage is empty.
		addCode("if (isHasTestFailed()) {");
		addCode("ClipboardPage resultsPage = getResultsPage();");
		addCode("resultsPage.putString(\"pyIsRuleExecutionError\", \"true\");");
		addCode("resultsPage.putString(\"pyRuleExecutionErrors\", failureMessage);");
		addCode("}");
		addCode("}");
		addCode("}");
		restoreFocus();
	}

	/*
	*	Generates the calls to initSetupPages and initRTSuite and the getRuleTraceInfo support method
	*/
	private void generateRTSInit()
	{
		addImport("import java.util.HashMap");
		addImport("static com.lanritec.belvarex.pub.runtime.AbstractUnitTestCase.*");
		addCode("initSetupPages();");
		addCode("initRTSuite();");
		focusOnSupport();
		// Written to the support section, which keeps this accessor outside the generated main
		// method.
		addCode("protected com.lanritec.belvarex.priv.tracer.RuleTraceInfo getRuleTraceInfo(){ return oTraceInfo_0;}");
		restoreFocus();
	}

	/**
	 * Generates code that runs the suite and captures the runtime statistics
	 */
	@Override
	protected void generateRunRUTAndCaptureStats()
	{
		addCode("\n/*Capturing the statistics*/\n");
		addCode("long startTime=System.currentTimeMillis();");
		generateCodeForPreSetupActions();
		generateSetup();
		// Emits only the definition of the support method; the next line emits its call inside the
		// timed region.
		generateResolveAndRunSuiteRunAPI();
		addCode("resolveAndRunRule();");
		addCode("\n");
		generateCleanup();
		addCode("long endTime=System.currentTimeMillis();");
		// Converts to seconds: a start of 1000 ms and an end of 3500 ms give 2.5.
		addCode("double actualElapsedTime=(double)(endTime-startTime)/1000;");
		addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
		addCode("actualElapsedTimeProp.setValue(actualElapsedTime);");
		//If Elapsed Time is present then include code for Verification
		if (testCaseRuleXML.getProperty("pyElapsedTimeForAutomatedTest").hasGoodValue())
		{
			ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML
					.getProperty("pyElapsedTimeForAutomatedTest");
			double expectedElapsedTime = expectedElapsedTimeProp.toDouble();
			// Rounded to three decimals before it is written as a literal into the generated
			// source.
			expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime, 3);
			addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"pyElapsedTimeForAutomatedTest\");");
			addCode("expectedElapsedTimeProp.setValue(" + expectedElapsedTime + ");");
			ClipboardProperty pyFailTestBasedOnRuntimeProp = testCaseRuleXML
					.getProperty("pyFailTestBasedonRuntime");
			// The runtime check is generated only when the flag is present and true, so the
			// boolean literal written below is always true.
			if (pyFailTestBasedOnRuntimeProp.hasGoodValue()
					&& pyFailTestBasedOnRuntimeProp.toBoolean())
			{
				addCode("ClipboardProperty failTestBasedOnRuntimeProp=getResultsPage().getProperty(\"pyFailTestBasedonRuntime\");");
				addCode("failTestBasedOnRuntimeProp.setValue(" + pyFailTestBasedOnRuntimeProp.toBoolean() + ");");
				addCode("Double UserExpectedRunTime= new Double(" + expectedElapsedTime + ");");
				addCode("Double ActualRunTime= new Double(actualElapsedTime);");
				// With an expected time of 2.0 and an actual time of 2.5, the result becomes
				// Failed; equal times pass.
				addCode("if(!(ActualRunTime<=UserExpectedRunTime))");
				addCode("{");
				addCode("getResultsPage().getProperty(\"pyTestSuiteRunResult\").setValue(\"Failed\");");
				addCode("}");
			}
			// Logged whenever an expected runtime exists, whether or not the runtime check was
			// generated.
			addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.VERIFY_EXP_RUNTIME,\"GOOD\",outputPage,\"\");");
		}
	}
}
