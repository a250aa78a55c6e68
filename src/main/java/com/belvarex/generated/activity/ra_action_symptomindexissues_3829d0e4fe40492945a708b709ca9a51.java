/*
 * Checks a query record against three preconditions and a decision tree, and when all allow it,
 * appends an Advice entry with an Actionability value to the work page and invokes the
 * AddRHPAdvice activity with Prefix NoIndex. perform drives steps 1 to 3 in order, and each step
 * runs only while nextBlock is still empty. Step 1 sets nextBlock to "***" when a precondition
 * fires or the decision is NoAdvice, which skips steps 2 and 3. The step methods share this
 * instance's fields (nextBlock, pz_CurrentStepNum, decision, tools, pega, infEngine), so
 * cleanForReuse must run before perform; the constructor does this. The decision tree is reached
 * through a method handle that is linked on first use and cached in DynamicLinkage.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ra_action_symptomindexissues_3829d0e4fe40492945a708b709ca9a51 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
	/**
	 * Shared by all instances and used only for per-step debug lines and for failures while a
	 * when-expression is evaluated.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.SymptomIndexIssues.PegaAES_Data_Query.Action");


	/**
	 * Delegates to cleanForReuse so a new instance and a recycled one start from the same field
	 * state.
	 */
	public ra_action_symptomindexissues_3829d0e4fe40492945a708b709ca9a51( PegaAPI aContext ) {
		cleanForReuse(aContext);
	}

	/**
	 * Runs each step inside its own stack frame, which a finally pops even when the step throws.
	 * pz_methodStatusUpdated is cleared before each step and set again once the step returns or
	 * throws. As a result, the PRRuntimeException handler below writes .pxMethodStatus itself only
	 * for failures outside a step call, such as in the prolog or the page lookup.
	 */
	public void perform() {
		// step page "tools"
		ClipboardPage thisStepPage = null;

		//try, catch, finally for Activity Exception handling/tracing
		try {

			//Activity Preable
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = traceInfo;
			// When the prolog declines to run, the early return still passes through the outer
			// finally, so activityEpilog is called on every exit path.
			if(!pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {
				return;
			}

			pz_Dictionary = tools.getThread().getDictionary();
			pz_Status = true;
			// nextBlock is empty after cleanForReuse. Step 1 sets it to "***" to stop the run,
			// which makes this test and the ones for steps 2 and 3 false.
			if( nextBlock.equals("") ) {
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "1";
				if( oLog.isDebugEnabled() ) {
					oLog.debug("Running step 1_circum0");
				}

				// Step 1's frame carries no page, while steps 2 and 3 push the work page as their
				// frame's page.
				PRStackFrame preconditionFrame = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT Step: 1 Circum: 0");
				try {
					pz_Status = step1_circum0();
				} finally {
					pega.popStackFrame(preconditionFrame, false);
					pz_methodStatusUpdated = true;
				}
			}
			// pz_Status is reset before each step and then overwritten by that step's return
			// value. For example, step 1 returns false on a NoAdvice decision, but it is
			// nextBlock, not pz_Status, that skips step 2.
			pz_Status = true;
			if( nextBlock.equals("") ) {
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "2";
				if( oLog.isDebugEnabled() ) {
					oLog.debug("Running step 2_circum0");
				}
				// step page "tools"
				thisStepPage = tools.getStepPage();
				String stepPageName = "pyWorkPage";
				// pyWorkPage is first looked up without creating it. Only when it is absent is it
				// created and given the action class, so step 2 has a page to append Advice to.
				thisStepPage = tools.findPage(stepPageName, true);
				if (thisStepPage == null) {
					// create the step page
					thisStepPage = tools.findPage(stepPageName, false);
					thisStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
				}

				PRStackFrame propertySetFrame = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT Step: 2 Circum: 0");
				try {
					pz_Status = step2_circum0();
				} finally {
					pega.popStackFrame(propertySetFrame, false);
					pz_methodStatusUpdated = true;
				}
			}
			pz_Status = true;
			if( nextBlock.equals("") ) {
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "3";
				if( oLog.isDebugEnabled() ) {
					oLog.debug("Running step 3_circum0");
				}
				// step page "tools"
				thisStepPage = tools.getStepPage();
				String stepPageName = "pyWorkPage";
				// Unlike in step 2, a missing pyWorkPage is not created here; step3_circum0
				// repeats the lookup and creates the page when it gets no step page.
				thisStepPage = tools.findPage(stepPageName, true);

				PRStackFrame callFrame = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT Step: 3 Circum: 0");
				try {
					pz_Status = step3_circum0();
				} finally {
					pega.popStackFrame(callFrame, false);
					pz_methodStatusUpdated = true;
				}
			}
		} catch(ActivityTerminateException ate) {
			throw ate;
		} catch(PRAppRuntimeException arte) {
			throw arte;
		} catch(PRRuntimeException prre) {
			// The flag is true whenever the exception came out of a step method, whose own handler
			// already recorded the status through FUAUtil, so only failures outside the step calls
			// are written here.
			if (!pz_methodStatusUpdated) {
				pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			}
			pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		} catch(RuntimeException re) {
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			//Activity Epilog
			pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
	}

	/**
	 * There is no per-instance setup or teardown here; all reset work happens in cleanForReuse.
	 */
	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	public boolean isAllowedInWeb() {
		return isAllowedInWeb;
	}

	private static final String[] oDependencies = {
		"Rule-Obj-Activity:SYMPTOMINDEXISSUES"
	};

	/**
	 * Returns the same static array on every call, so all callers share one instance.
	 */
	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo("SYMPTOMINDEXISSUES", "Rule-Obj-Activity", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT", "!SYMPTOMINDEXISSUES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -924536252)
	};

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "95eb6b242b75f1670aba07d8b8f85197";
	}

	public String getDefinitionAppliesToClass() {
		return "PegaAES-Data-Query";
	}

	public String getAspect() {
		return "Action";
	}

	/**
	 * Checks three preconditions in order, and any one that fires ends the whole activity: Verb
	 * equal to INSERT ignoring case, WhereCriteriaCount not above zero, or the IsDBObjectView when
	 * rule being true. If all pass, it evaluates the SymptomIndexIssues decision tree into the
	 * decision field. The transition then exits the activity on NoAdvice; any other result returns
	 * true so step 2 runs.
	 */
	public boolean step1_circum0() {
		// The step page role is "tools".
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree");
		try {
			try {
				PRStackFrame ltstPreconditionsFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equalsIgnoreCase(.Verb, \"INSERT\")");
					try {
						// The page is checked before .Verb is resolved, so a missing step page
						// raises an invalid reference, which the catch below turns into an
						// indeterminate condition.
						if (myStepPage == null) {
							throw new InvalidReferenceException("@equalsIgnoreCase(.Verb, \"INSERT\")", "FUAInstance-NullMyStepPage");
						}
						// .Verb is resolved as text and compared through the method-call resolver;
						// for example, a Verb of "insert" gives true and exits the activity.
						boolean ltstWhenBool = ((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[] {
							verbQuery.resolveToString(tools, myStepPage, 'T'),
							"INSERT"})).booleanValue();
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(.Verb, \"INSERT\")", ltstWhenBool);
						// On a match, nextBlock becomes "***", the step status is set to -1 with
						// the precondition label, and pz_CheckMessage, which the finally passes to
						// its check, becomes false. Returning false with nextBlock set keeps steps
						// 2 and 3 from running.
						if (ltstWhenBool) {
							// InvocableActivityRule Step Done Ind: false
							nextBlock = "***";
							pega.activityStepSkipped("Exit Activity");
							// Covers both return statement and fallthrough at end of block
							tools.getStepStatus().set(-1, "SymptomIndexIssues - Precondition", null);
							pz_CheckMessage = false;
							return false;
						}
					} catch (RuntimeException verbException) {
						oLog.error("Exception caught while evaluating when", (Throwable) verbException);
						throw new
						 IndeterminateConditionalException
						 (new StringBuilder().append("@equalsIgnoreCase(.Verb, \"INSERT\") ").append(verbException.getMessage()).toString(), verbException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".WhereCriteriaCount&gt;0");
					try {
						// WhereCriteriaCount is resolved as a number. A count of 0 or any negative
						// value fails this test and exits the activity; for example, 0 > 0 is
						// false.
						boolean ltstWhenBool = (whereCriteriaCountQuery.resolveToInt(tools, myStepPage, 'N'))>0;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".WhereCriteriaCount&gt;0", ltstWhenBool);
						if (!ltstWhenBool) {
							// InvocableActivityRule Step Done Ind: false
							nextBlock = "***";
							pega.activityStepSkipped("Exit Activity");
							// Covers both return statement and fallthrough at end of block
							tools.getStepStatus().set(-1, "SymptomIndexIssues - Precondition", null);
							pz_CheckMessage = false;
							return false;
						}
					} catch (RuntimeException countException) {
						oLog.error("Exception caught while evaluating when", (Throwable) countException);
						throw new
						 IndeterminateConditionalException
						 (new StringBuilder().append(".WhereCriteriaCount&gt;0 ").append(countException.getMessage()).toString(), countException);
					}
					// The third precondition is evaluated through the IsDBObjectView when rule,
					// and true exits the activity in the same way as the two checks above.
					if (pega.invokeWhen("IsDBObjectView", "PegaAES-Data-Query", "PegaAES-Data-Query")) {
						// InvocableActivityRule Step Done Ind: false
						nextBlock = "***";
						pega.activityStepSkipped("Exit Activity");
						// Covers both return statement and fallthrough at end of block
						tools.getStepStatus().set(-1, "SymptomIndexIssues - Precondition", null);
						pz_CheckMessage = false;
						return false;
					}
				} finally {
					// this can only be run for a precondition block
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, ltstPreconditionsFrame);
				}
				// Reached only when all three preconditions pass. Setting pz_AttemptedStep tells
				// the epilog that the step body ran.
				PRStackFrame decisionTreeFrame = pega.pushStackFrame("Property-Map-DecisionTree", null, false, true);
				pz_AttemptedStep = true;
				try {
					// step page "property" mapping the output to a Local Property
					// The step page role is "property".
					ClipboardPage stepProperty = tools.getStepPage();
					// When there is no step page, or its class name is empty, a new page of the
					// rule's applies-to class is created to scope the decision-tree lookup.
					if (stepProperty == null || stepProperty.getClassName().length() == 0) {
						stepProperty = tools.getThread().createPage("PegaAES-Data-Query", "") ;
					}

					// Evaluates the decision tree named SymptomIndexIssues with an empty default
					// and the resolve flag off. The string result is kept in the decision field
					// for the transition below.
					decision = obtainValue(tools, stepProperty, "SymptomIndexIssues", "", false);
				} finally {
					// Forward chaining runs even when the lookup throws. unwind sits in its own
					// finally, so a chaining failure cannot leave the frame pushed.
					try {
						// when Property -> Forward Chain
						infEngine.forwardChain(tools);
					} finally {
						pega.unwind(decisionTreeFrame, true);
					}
				}
			} catch(ActivityTerminateException ate) {
				throw ate;
			} catch(PRAppRuntimeException arte) {
				throw arte;
			} catch (RuntimeException re) {
				FUAUtil.activityStepStatusUpdateForException(pega, re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
				throw re;
			}
			// Transitions are checked only after the step body has completed without an exception.
			PRStackFrame transitionsFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
			try {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"");
				try {
					// A null decision would throw NullPointerException here, which the catch wraps
					// as an indeterminate condition. Any value other than NoAdvice returns true
					// and lets step 2 run.
					boolean ltstWhenBool = decision.equals("NoAdvice");
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"", ltstWhenBool);
					if (!ltstWhenBool) {
						return pz_StepStat;
					}
					// InvocableActivityRule Step Done Ind: false
					nextBlock = "***";
					// Covers both return statement and fallthrough at end of block
					tools.getStepStatus().set(-1, "SymptomIndexIssues - Transition", null);
					pz_CheckMessage = false;
				} catch (RuntimeException decisionException) {
					oLog.error("Exception caught while evaluating when", (Throwable) decisionException);
					throw new
					 IndeterminateConditionalException
					 (new StringBuilder().append("local.decision==\"NoAdvice\" ").append(decisionException.getMessage()).toString(), decisionException);
				}
			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, transitionsFrame);
			}
			// Reached only through the NoAdvice branch, so the method returns false with nextBlock
			// already set to end the activity.
			return false;
		} finally {
			// Setting the number here ties the epilog to step 1 on every exit path, including
			// early precondition returns and exceptions. pz_AttemptedStep stays false when a
			// precondition exited.
			pz_CurrentStepNum = "1";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree", pz_AttemptedStep);
		}
	}
	
	/**
	 * Appends a new element to the Advice list on the step page, sets its Actionability, and then
	 * forward chains. Without a step page it throws InvalidReferenceException.
	 */
	public boolean step2_circum0() {
		// The step page role is "step".
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {

			PRStackFrame actionsFrame = pega.pushStackFrame("Property-Set", null, false, true);
			pz_AttemptedStep = true;
			try {
				if (myStepPage == null) {
					throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
				}
				// The same property path is passed both as text and as the pre-split
				// adviceActionabilityRef array.
				pega.setViaPropRef(".Advice(<append>).Actionability", adviceActionabilityRef, myStepPage, 80, "sNN", false, true);
			} finally {
				try {
					// when = "Forward Chain", no status can be returned
					infEngine.forwardChain(tools);
				} finally {
					pega.unwind(actionsFrame, true);
				}
			}
		} catch(ActivityTerminateException ate) {
			throw ate;
		} catch(PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			// The step records the method status through FUAUtil and calls the exception handler,
			// then rethrows to perform. perform then leaves .pxMethodStatus alone, because its
			// flag was set when the step returned.
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			pz_CurrentStepNum = "2";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}
		// Reached only when no exception was thrown, so the step reports true.
		return pz_StepStat;
	}

	/**
	 * Calls the AddRHPAdvice activity of the query class on the work page and then forward chains.
	 */
	public boolean step3_circum0() {
		// The step page role is "step".
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice");
		try {
			PRStackFrame actionsFrame = pega.pushStackFrame("Call AddRHPAdvice", null, false, true);
			pz_AttemptedStep = true;
			try {
				// Falls back to finding pyWorkPage, or creating and classing it, so the call
				// always has a page; the step-3 lookup in perform does not create it.
				if (myStepPage == null) {
					String stepPageName = "pyWorkPage";
					myStepPage = tools.findPage(stepPageName, true);
					if (myStepPage == null) {
						// create the step page
						myStepPage = tools.findPage(stepPageName, false);
						myStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
					}
				}

				// A new ParameterPage is built on each call and holds only the two values set
				// here: an empty pxObjClass and Prefix NoIndex.
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("pxObjClass", 'T', "");
				newParamsPage.putParamValue("Prefix", 'T', "NoIndex");

				pega.invokeActivity(myStepPage, newParamsPage, "AddRHPAdvice", "PegaAES-Data-Query", "");
			} finally {
				try {
					// when = "Forward Chain", no status can be returned
					infEngine.forwardChain(tools);
				} finally {
					pega.unwind(actionsFrame, true);
				}
			}
		} catch(ActivityTerminateException ate) {
			throw ate;
		} catch(PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			pz_CurrentStepNum = "3";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice", pz_AttemptedStep);
		}
		return pz_StepStat;
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return traceInfo;
	}

	/**
	 * Because the method is static, it reads the class-wide traceInfo. It returns a new
	 * two-element array holding the rule-set name and version.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}

	//steps and flow flags
	public String nextBlock = "";
	/**
	 * pz_Status holds the last step's result. pz_methodStatusUpdated tells perform's handler
	 * whether a step has already recorded the status.
	 */
	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Set by cleanForReuse from the context. Every step calls forwardChain on it, so it must be
	 * non-null before perform runs.
	 */
	private InfEngUtils infEngine = null;

	//forEach declarations

	ClipboardProperty nextProperty = null;

	//pyTraceHelper.addRuntimeInformation Info
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	String pz_CurrentStepNum = "";
	/**
	 * Filled from the static traceInfo at the start of perform and passed to every prolog, epilog
	 * and handler call.
	 */
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";

	//Creating a object for class Dictionary to get the Dictionary
	Dictionary pz_Dictionary = null;

	private static final boolean isAllowedInWeb = true;

	//What block did the nested forEachs terminate on?
	String statusReturnedFromNestedLoop = "";

	/**
	 * Resets all control and trace fields to their declared defaults. The empty nextBlock is what
	 * lets a reused instance run its steps again.
	 */
	public void initializeStandardLocalVariables() {
		//steps
		nextBlock = "";
		pz_Status = true;
		pz_methodStatusUpdated = false;

		//List collection control
		// These are private so that external classes can't interfere
		debugIsOn = false;
		forEachCounter = 0;
		pz_forEachSkipClass = 0;
		infEngine = null;

		//forEachs

		nextProperty = null;

		//pyTraceHelper.addRuntimeInformation
		pz_CurrentRuleKey = "";
		pz_CurrentCircumstance = "";
		pz_CurrentStepNum = "";
		pz_CurrentTraceInfo = null;
		pz_thisPageClass = "";

		//Creating a object for class Dictionary to get the Dictionary
		pz_Dictionary = null;

		//What block did the nested forEachs terminate on?
		statusReturnedFromNestedLoop = "";
	}

	//declared variables
	public String decision = "";
	public String observation = "";
	public String recommendation = "";
	public String explanation = "";

	/**
	 * Clears the four declared variables to empty strings so a reused instance does not carry over
	 * a previous decision.
	 */
	public void initializeUserLocalVariables() {
		//user defined variables
		decision = "";
		observation = "";
		recommendation = "";
		explanation = "";
	}

	/**
	 * Returns null when local-variable collection is off, and that null is passed on to the
	 * prolog, epilog and handler calls. Otherwise a null field is stored as the marker
	 * "#pz#null-value#", which keeps it distinct from an empty string.
	 */
	public StringMap snapshotLocalVariables() {
		if (!pega.isLocalVariableCollectionEnabled()) {
			return null;
		}

		StringMap smRetVal = new HashStringMap();

		//declared variables
		smRetVal.putString("decision", decision == null ? "#pz#null-value#" : decision.toString());

		smRetVal.putString("observation", observation == null ? "#pz#null-value#" : observation.toString());

		smRetVal.putString("recommendation", recommendation == null ? "#pz#null-value#" : recommendation.toString());

		smRetVal.putString("explanation", explanation == null ? "#pz#null-value#" : explanation.toString());

		return smRetVal;
	}

	/**
	 * tools and pega both receive the same context.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		this.tools = aContext;
		this.pega = aContext;

		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		// infEngine is fetched last because initializeStandardLocalVariables sets it to null. A
		// null context leaves it null.
		this.infEngine = this.pega == null ? null : this.pega.getInfEngUtils();
	}

	//Dependent method calls
	private static String obtainValue ( PublicAPI publicApi, ClipboardPage scope, String propName, String defValue, boolean blResolve){
		// Cell 0 caches the linked call site. The first caller builds it, and later callers reuse
		// the cached entry, including a cached failure.
		DynamicLinkage linked = DynamicLinkage.cells.get(0);
		if (linked == null) try {
			// Asks the handler from linkageHandle for a call site named ObtainValue of type
			// obtainValueType, passing the library name and the signature text as extra arguments.
			linked = DynamicLinkage.keep(0, DynamicLinkage.site(linkageHandle(),MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
		} catch (LinkageError exception) {
			// A LinkageError, including a BootstrapMethodError raised by site, is stored, so each
			// later call rethrows the same error from get without linking again.
			linked = DynamicLinkage.keep(0, null, exception);
		}
		try {
			// invokeExact needs the call types to match obtainValueType exactly, which is why the
			// result is cast to String and the arguments keep their declared types.
			return (String)(String)    ((CallSite)(linked.get())).getTarget().invokeExact( publicApi,  scope,  propName,  defValue,  blResolve);
		} catch (Throwable throwable) {
			// pass rethrows the throwable unchanged, checked or not, so callers see the target's
			// own exception.
			throw DynamicLinkage.pass(throwable);
		}
	}


	/* ---------------------------------------- start of dynamic linkage support ---------------------------------------- */

	private static MethodHandle linkageHandle() {
		// Cell 1 caches the handle to IdyLibraryCallLinkageHandler.linkFunction, which is looked
		// up once with the type from linkFunctionType.
		DynamicLinkage linked = DynamicLinkage.cells.get(1);
		if (linked == null) try {
			linked = DynamicLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
		} catch (ReflectiveOperationException exception) {
			// failure converts reflection failures into a LinkageError, so they are cached in the
			// same way as linkage errors.
			linked = DynamicLinkage.keep(1, null, DynamicLinkage.failure(exception));
		} catch (LinkageError exception) {
			linked = DynamicLinkage.keep(1, null, exception);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		Class<?>[] parameters = new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				Object[].class
		};
		// Describes a lookup, a name, a MethodType and an Object array of extra arguments,
		// returning a CallSite.
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType obtainValueType() {
		Class<?>[] parameters = new Class<?>[] {
				PublicAPI.class,
				ClipboardPage.class,
				String.class,
				String.class,
				boolean.class
		};
		// Must agree exactly with obtainValue's parameters and with the invokeExact call, because
		// site compares the linked target's type with it.
		return MethodType.methodType(String.class, parameters);
	}

	private static final class DynamicLinkage {
		/**
		 * Holds two cells: index 0 for the ObtainValue call site and index 1 for the linkFunction
		 * handle.
		 */
		static final AtomicReferenceArray<DynamicLinkage> cells = new AtomicReferenceArray<>(2);

		static DynamicLinkage keep(int index, Object value, LinkageError error) {
			// Because compareAndSet only replaces null, the first stored entry wins a race. The
			// loser's entry is discarded and it returns the winner, so all callers share one
			// result.
			cells.compareAndSet(index, null, new DynamicLinkage(value, error));
			return cells.get(index);
		}

		final Object value;
		final LinkageError error;

		DynamicLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Throws the stored error when linking failed; otherwise returns the linked value.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
		 * target type differs, throws a runtime exception, which is wrapped in
		 * BootstrapMethodError; Errors pass through unchanged.
		 */
		static Object site(MethodHandle handle, Object... arguments) {
			try {
				Object site = handle.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires a handle with at least two parameters whose first is a Lookup. It calls the
		 * handle, then passes the result through an identity handle of the class in arguments[2],
		 * so a result of another type fails with a ClassCastException wrapped as
		 * BootstrapMethodError.
		 */
		static Object constant(MethodHandle handle, Object... arguments) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks the error.
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
		 * cause is that exception, and any type not listed becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
			LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) linkage = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) linkage = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) linkage = new NoSuchFieldError(exception.getMessage());
			linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
			return linkage;
		}

		/**
		 * The unchecked cast to T lets any Throwable, checked or not, be thrown without being
		 * declared. The method never returns; the RuntimeException return type only lets callers
		 * write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
	/* ------------------ Query Dependendent Elements ------------------- */
	//Query for getting page values for property: adviceActionabilityRef
	public static final String[] adviceActionabilityRef = new String[]{"","","Advice","<append>","Actionability",""};

	//Query for getting property value for: WhereCriteriaCount
	private static final ScalarValueQuery whereCriteriaCountQuery = FUAUtil.createQueryBuilder().scalarProperty("WhereCriteriaCount").buildScalarValueQuery();


	//Query for getting property value for: Verb
	private static final ScalarValueQuery verbQuery = FUAUtil.createQueryBuilder().scalarProperty("Verb").buildScalarValueQuery();
	/* ---------- Trace Information----------------- */
	private static final ActivityTraceInfo traceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022523.488 GMT", "PegaAES-Data-Query SymptomIndexIssues", "PegaAES", "09-01-01", false, false, "", "ACTIVITY", "20210617T022523.488 GMT", "Rule-Obj-Activity");
}
