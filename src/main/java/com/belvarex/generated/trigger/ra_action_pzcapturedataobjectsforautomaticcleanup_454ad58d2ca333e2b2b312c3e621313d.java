/*
 * Evaluates the when condition pzIsCapturingProcessEnabled as the action of a declare trigger on
 * Data- and records the boolean result on the clipboard. perform() takes the primary page as step
 * page, asks the engine to evaluate the condition, and writes the outcome to
 * pyDeclarativeContext.pyEvaluationResult in a finally block, so a value is stored even when
 * evaluation throws. The tools and pega fields hold the same context set by the constructor. The
 * static dependency and trace-info members describe this rule to the engine and are shared by all
 * instances.
 */
package com.belvarex.generated.trigger;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_action_pzcapturedataobjectsforautomaticcleanup_454ad58d2ca333e2b2b312c3e621313d extends AbstractFUASupport implements Activity, FUASupport {



	private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger."
            + "pzCaptureDataObjectsForAutomaticCleanup"
            + "." + "Data_"
            + "." + "Action");

	/* Lets this action be instantiated directly and treated like an activity.
	 */
	public ra_action_pzcapturedataobjectsforautomaticcleanup_454ad58d2ca333e2b2b312c3e621313d(PegaAPI aContext) {
		// Both fields receive the same context object, so calls made through either reach the same
		// engine and clipboard.
		tools = aContext;
		pega = aContext;
	}

	/* Field in which to stuff the ClipboardPage which is our step page.
	 */
	public ClipboardPage myStepPage = null;

	String pz_CurrentRuleKey = "";

	public void perform() {

		// Start a block for initial context establishment
		{
			// Get the parameter, if a parameter page is present.
			String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;

			// An absent parameter page or an empty value skips interpretation.
			if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
				tools.interpretBoolean(pzAllowMissingPropertiesString);
			}
		}



		// The step page is only passed to the trace calls below; evaluation itself is not bound to
		// it.
		myStepPage = tools.getPrimaryPage();

		ClipboardProperty relatedConstraintProp = null;

		boolean pz_evaluationResult = false;
		

		try
		{
		try
		{


			// The trace is written twice: once before evaluation with no result, and again after
			// it with the result as text.
			if (pega.isTraceEnabled("Declare Trigger", this.oTraceInfo_0)) pega.logTraceEvent("Declare Trigger", "Trigger", null, this.oTraceInfo_0, "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT", "When pzIsCapturingProcessEnabled", false, myStepPage, null, null);

			if (oLog.isDebugEnabled()) oLog.debug("When pzIsCapturingProcessEnabled");
			// The engine dispatches by method signature string to the evaluateWhen method of the
			// named library, passing the condition name as its single argument.
			java.lang.Boolean ptr_PCBoolean_1 = (Boolean) pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators", new Object[]{"pzIsCapturingProcessEnabled"});
			// If the call returned null, unboxing would throw NullPointerException; the finally
			// block would still store false, the initial value.
			pz_evaluationResult = ptr_PCBoolean_1.booleanValue();

			if (pega.isTraceEnabled("Declare Trigger", this.oTraceInfo_0)) pega.logTraceEvent("Declare Trigger", "Trigger", String.valueOf(pz_evaluationResult), this.oTraceInfo_0, "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT", "When pzIsCapturingProcessEnabled", false, myStepPage, null, null);

			if (oLog.isDebugEnabled()) oLog.debug(new StringBuilder().append("When pzIsCapturingProcessEnabled.  Result: ").append(String.valueOf(pz_evaluationResult)).toString());

		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		finally
		{
			// Set the declarative evaluation result
			tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(pz_evaluationResult);

			 // Unlike the guarded trace calls above, this event is logged without first checking
			 // whether tracing is enabled.
			 pega.logTraceEvent("Declare Trigger", "When ", String.valueOf(pz_evaluationResult), "Pega-AutoTest", "Data-", null, false, null, null, null);

		}

		// The outer finally below still runs after this return.
		return;


		} catch (InvalidValueException ibe) {
		 // don't re-throw          
		} catch (ChainingException ce) {
		  throw ce;
		} catch (IndeterminateConditionalException e) {
		  // Only an indeterminate condition caused by an invalid value is absorbed here; any other
		  // cause is rethrown unchanged.
		  Throwable pzCause = e.getCause();
		  if (pzCause != null && pzCause instanceof InvalidValueException){
			  ClipboardPage pproot = tools.getPrimaryPage();
			  if (pproot != null) {
				  
				  // The tab-separated message (tag, rule key, cause text) goes on the primary
				  // page; with no primary page it is only logged as an error.
				  pproot.addMessage("Declarative-NotExecuted\t" + "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT" + "\t" + pzCause.getMessage());
				  if (oLog.isWarnEnabled()) oLog.warn("Declarative-NotExecuted\t" + "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT" + "\t" + pzCause.getMessage(), e);
			  }else{
				  oLog.error("Declarative-NotExecuted\t" + "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT" + "\t" + pzCause.getMessage(), e);
		    
			  }
		  } else{
		    throw e;
		  }
		  
	    } catch( RuntimeException e ) {

			// When a related property is set during input processing, the error becomes a
			// constraint message on that property instead of propagating, except an
			// ArithmeticException while the engine ignores those, which is rethrown.
			if( relatedConstraintProp != null && pega.isInputProcessing()&& !( tools.getInfEngUtils().ignoreArithmeticException() && e instanceof ArithmeticException) ) {
				String message = "ChainingException\t" + "Rule-Declare-Trigger" + "\t" +
						          "Data-" + "." + "pzCaptureDataObjectsForAutomaticCleanup" + "\t" +  e.toString();
				tools.getInfEngUtils().addConstraintMessage( relatedConstraintProp, null, 
									message, null );
				oLog.error(message, e);
			} else {
				throw e;
			}

		} catch( PRSecurityException e ) {

			// Same handling as the runtime case, without the arithmetic exception.
			if( relatedConstraintProp != null && pega.isInputProcessing()) {
				String message = "ChainingException\t" + "Rule-Declare-Trigger" + "\t" +
						          "Data-" + "." + "pzCaptureDataObjectsForAutomaticCleanup" + "\t" +  e.toString();
				tools.getInfEngUtils().addConstraintMessage( relatedConstraintProp, null, 
									message, null );
				oLog.error(message, e);
			} else {
				throw e;
			}

		} finally {
		    // Runs after every exit path, including the return and rethrows.
		    if (relatedConstraintProp != null &&  oLog.isDebugEnabled()) {
				oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(relatedConstraintProp));
			}
		}
	} // perform()

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

	private final static String [] oDependencies = {
		"Rule-Declare-Trigger:PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP",
	};

	public String[] getUsedRules() {
		// The static array itself is returned, not a copy, so every instance hands out the same
		// array.
		return oDependencies;
	}

	private final static DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo("PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP", "Rule-Declare-Trigger", "DATA-", false, "", "Pega-AutoTest", "08-02-01", "RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT", "!PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE" , 2049483323 )
	};

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

    public static String getFUAContentHash() {
        return "8778f41d3d1f794fed9e6975a578c842";
    }
	public String getDefinitionAppliesToClass() { return "Data-"; }
	public String getAspect() { return "Action"; }
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo_0;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// A new two-element array is built on each call: the rule set name first, then its
		// version.
		return new String[]{oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}
	
	/**
	 * Static fields initialise in textual order when the class loads, so this is set before any
	 * instance method that reads it can run.
	 */
	private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-TRIGGER DATA- PZCAPTUREDATAOBJECTSFORAUTOMATICCLEANUP #20181015T115519.197 GMT", "Data- pzCaptureDataObjectsForAutomaticCleanup", "Pega-AutoTest", "08-02-01", "20181015T115519.197 GMT");
}
