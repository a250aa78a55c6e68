/*
 * Runs a thirteen-step activity that reads the index status on the ElasticSearchResult page,
 * raises OPS0013 alerts through the AddOPSAlert activity, and compares current document counts
 * with the latest stored status. perform() calls step1_circum0 through step13_circum0 in order,
 * and the shared field nextBlock carries routing between them. Step 2 sets a label from the
 * decision-table result and pyNote, and each later step runs only when nextBlock is empty or
 * equals the label it accepts, which it then clears. Step 3 sets "***", which no step accepts.
 * Steps 7 to 10 load the previous status through a report and compute percentage drops, which
 * steps 11 to 13 test. obtainValue lazily links a library call through a cached method-handle call
 * site.
 */
package com.belvarex.generated.activity;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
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

/**
 * Runs on one instance share its fields: the routing label, the current step number and the six
 * doubles from step 10. cleanForReuse resets all of them and rebinds the tools and pega references
 * to a new context.
 */
public class ra_action_createops0013new_37eda5aecca8a83ae8fbefcf2161b7cf extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
	//Internal Logger
	//=====================================
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.CreateOPS0013New.PegaAES_.Action");
	
	//Constructor 
	//==========================================
	public ra_action_createops0013new_37eda5aecca8a83ae8fbefcf2161b7cf(PegaAPI aContext)
	{
		// Construction goes through the same reset path as reuse, so a fresh instance and a
		// recycled one start from identical field values, with infEngine taken from the given
		// context.
		cleanForReuse(aContext);
	}
	
	//Main Method
	//==========================================
	public void perform()
	{
		try
		{
			// The rule key, circumstance and trace info are set before activityProlog, so the
			// catch blocks and the epilog below report against this rule even when the prolog
			// itself throws.
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = oTraceInfo_0;
			
			// When activityProlog returns false, none of the thirteen steps run, but the finally
			// still calls activityEpilog with the same trace info.
			if (pega.activityProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo))
			{
				ClipboardPage thisStepPage = null;
				  
				pz_Dictionary = tools.getThread().getDictionary();
				pz_Status = true;                                                       

				// Step 1 runs only when no jump is pending. On a fresh or reset instance nextBlock
				// is "", so step 1 runs at the start of a run that passes the prolog.
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					// The step number is recorded before any lookup or call, so the exception
					// handlers below name the step that was running. Each step method sets it
					// again in its own finally.
					pz_CurrentStepNum = "1";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 1_circum0");
					}

					// This frame carries no step page, unlike steps 2 to 8 and 10 to 13, which
					// pass the page looked up just before them.
					PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 1 Circum: 0");
					try
					{
						// The step's boolean lands in pz_Status, which is set back to true right
						// after. Which step runs next is decided only by nextBlock.
						pz_Status = step1_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame1_circum0, false);
						// Set in the finally, so a PRRuntimeException escaping the step call
						// reaches the handler with the flag true and .pxMethodStatus is left as it
						// is. Failures before the call, such as in findPage or pushStackFrame,
						// leave the flag false, and the handler writes the status.
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "2";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 2_circum0");
					}

					// The result of this call is discarded. The page this step works on is the one
					// found by name below and passed to pushStackFrame.
					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_2 = "ElasticSearchResult";
					// findPage may return null here, and this step has no fallback lookup, so the
					// frame is pushed with whatever findPage returned, null included.
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_2, true));
					
					PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 2 Circum: 0");
					try
					{
						pz_Status = step2_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame2_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Step 3 runs on a normal pass or after step 2 jumped with "NodeOff". Clearing
				// nextBlock first means later steps see "" unless step 3 sets a new label.
				if (nextBlock.equals("") || nextBlock.equals("NodeOff")) {
					nextBlock = "";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "3";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 3_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_13 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_13, true));
					
					PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 3 Circum: 0");
					try
					{
						pz_Status = step3_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame3_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Step 4 accepts the "Work" jump. Example: pyNote "Rule and Data Index State"
				// makes step 2 set "Work". Step 3 is passed over, this block runs and clears the
				// label, and step 4's own precondition fails on that note. Steps 5 and 6 then run
				// with nextBlock "", and both match the note.
				if (nextBlock.equals("") || nextBlock.equals("Work")) {
					nextBlock = "";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "4";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 4_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_17 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_17, true));
					
					PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 4 Circum: 0");
					try
					{
						pz_Status = step4_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame4_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Because step 4 cleared nextBlock, a "Work" jump also reaches steps 5 and 6. A
				// "Rule" jump comes straight here, skipping steps 3 and 4.
				if (nextBlock.equals("") || nextBlock.equals("Rule")) {
					nextBlock = "";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "5";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 5_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_21 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_21, true));
					
					PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 5 Circum: 0");
					try
					{
						pz_Status = step5_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame5_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Accepts "Data", which step 2 sets only for pyNote "Data Index State"; that route
				// skips steps 3 to 5.
				if (nextBlock.equals("") || nextBlock.equals("Data")) {
					nextBlock = "";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "6";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 6_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_25 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_25, true));
					
					PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 6 Circum: 0");
					try
					{
						pz_Status = step6_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame6_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Accepts "Doc", which step 2 sets when the CreateOPS0013 parameter is not "Yes".
				// That route skips all four index-status alert steps but still reaches the refresh
				// of the previous status and the percentage checks in steps 8 to 13.
				if (nextBlock.equals("") || nextBlock.equals("Doc")) {
					nextBlock = "";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "7";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 7_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_29 = "PreviousElasticStatus";
					// Unlike the other steps, this one looks up the page named
					// PreviousElasticStatus, which step7_circum0 then replaces with a new page.
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_29, true));
					
					PRStackFrame pz_StackFrame7_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 7 Circum: 0");
					try
					{
						pz_Status = step7_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame7_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Steps 8 to 13 accept only "", so once step 3 has set "***", none of them runs.
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "8";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 8_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_31 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_31, true));
					// When the first lookup returns null, a second lookup with the flag false
					// supplies the page, and it is stamped with class
					// PegaAES-Data-ElasticSearchStatus before the frame is pushed. Step 10 below
					// does the same.
					if (thisStepPage == null)
					{
						thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_31, false));
						thisStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
					
					PRStackFrame pz_StackFrame8_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 8 Circum: 0");
					try
					{
						pz_Status = step8_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame8_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "9";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 9_circum0");
					}

					// Step 9 does no page lookup. Its frame carries no step page, and
					// step9_circum0 passes whatever tools.getStepPage() returns to the report
					// call.
					PRStackFrame pz_StackFrame9_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 9 Circum: 0");
					try
					{
						pz_Status = step9_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame9_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Step 10 computes the three difference percentages from PreviousElasticStatus and
				// ElasticSearchResult. Steps 11 to 13 read them back as parameters.
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "10";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 10_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_32 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_32, true));
					if (thisStepPage == null)
					{
						thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_32, false));
						thisStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
					
					PRStackFrame pz_StackFrame10_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 10 Circum: 0");
					try
					{
						pz_Status = step10_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame10_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				// Steps 11 to 13 each test one index (work, rule, data) against its own percentage
				// parameter and raise their alert independently, so a single run can raise up to
				// three of them.
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "11";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 11_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_42 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_42, true));
					
					PRStackFrame pz_StackFrame11_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 11 Circum: 0");
					try
					{
						pz_Status = step11_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame11_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "12";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 12_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_48 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_48, true));
					
					PRStackFrame pz_StackFrame12_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 12 Circum: 0");
					try
					{
						pz_Status = step12_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame12_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				pz_Status = true;                                                       

				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "13";
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Running step 13_circum0");
					}

					tools.getStepPage();

    				// We are about to run when's so get/verify step page
    				String pz_54 = "ElasticSearchResult";
					thisStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_54, true));
					
					PRStackFrame pz_StackFrame13_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT Step: 13 Circum: 0");
					try
					{
						pz_Status = step13_circum0();
					}
					finally
					{
						pega.popStackFrame(pz_StackFrame13_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
			}
		}
		catch (ActivityTerminateException ate)
		{
			// Terminations and application runtime exceptions are caught first, so they leave
			// without touching .pxMethodStatus and without the step exception handler.
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (PRRuntimeException prre) 
		{
			// The exception text is written to .pxMethodStatus only when the failure happened
			// outside a step call, because the flag is still false then. The exception is then
			// passed to the handler with the current step number and rethrown.
			if (!pz_methodStatusUpdated)
			{
				pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			}
			pega.activityStepExceptionHandler(prre, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		}
		catch (RuntimeException re)
		{
			// Any other runtime exception always overwrites .pxMethodStatus with its text, whether
			// it came from inside a step or not.
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
			// Runs on every exit, normal or exceptional, including when activityProlog returned
			// false.
			pega.activityEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
	}
	//==========================================

	// Start of FUA methods
	// =====================================
	public void fuaInit()
	{}
	/**
	 * Both lifecycle hooks are empty; all per-run preparation happens in cleanForReuse.
	 */
	public void fuaDestroy()
	{}
	// =====================================

	// Start Allowable in Web methods
	// =====================================
	public boolean isAllowedInWeb()
	{
		// Returns the class constant, which is true.
		return isAllowedInWeb;
	}
	// =====================================
	private static final String[] oDependencies = {"Rule-Obj-Activity:CREATEOPS0013NEW"};

	//Start Rule URL Call Dependency method
	//===========================
	public String[] getUsedRules()
	{
		// Returns the same static array on every call. Its single entry names this activity
		// itself.
		return oDependencies;
	}
	//===========================

	private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("CREATEOPS0013NEW","Rule-Obj-Activity","PEGAAES-",false,"","PegaAES","09-01-01","RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT","!CREATEOPS0013NEW",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-343725717) };

	//Start Tracer-related methods
	//================================
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		// Returns the same shared array on every call, holding one entry that describes this
		// activity.
		return oDependentRuleInfos;
	}

	/**
	 * Returns a fixed string literal; nothing in this class computes or checks it.
	 */
	public static String getFUAContentHash()
	{
		return "1e028421939e1fc7f40c95852c8b4bdb";
	}

	/**
	 * Returns the fixed class "PegaAES-". This is the same applies-to class passed when this
	 * activity calls AddOPSAlert and pxRetrieveReportData.
	 */
	public String getDefinitionAppliesToClass()
	{
		return "PegaAES-";
	}

	public String getAspect()
	{
		return "Action";
	}
	//================================
	
	
	// Step 1 of 13
	//=======================================================================================
	public boolean step1_circum0()
	{
		// Step 1 (Property-Set) copies pxSystemNodeID from the pxProcess page into the text
		// parameter nodeID. The step page is fetched but this step does not use it.
		tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		// The prolog comes before the try, so once this line returns, the finally's epilog always
		// has a matching prolog.
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try 
		{
		PRStackFrame methodFrame = pega.pushStackFrame( "Property-Set", null, false, true);
		// pz_AttemptedStep becomes true only after the method frame is pushed, so the epilog
		// reports an attempt only if the step got that far.
		pz_AttemptedStep = true;
		try
		{{
			// findPageWithException is given both the page name and the class "Code-Pega-Process".
			// The resolved value is stored as a text parameter on this activity's parameter page.
			tools.putParamValue("nodeID",'T',scalarValueQuery_1.resolveToString(tools, (ClipboardPage) pega.findPageWithException("pxProcess","Code-Pega-Process"), 'T'));
			
		} }   // Paragraph Try block
		finally
		{
		try 
		{
 			// Forward chaining runs after the step's writes even when they threw. The inner
 			// finally unwinds the method frame whether or not chaining itself fails.
 			infEngine.forwardChain(tools);
		}
		finally 
		{
			// unwind is the last action on every path, so the frame pushed above does not outlive
			// the step.
			pega.unwind(methodFrame, true);
		}
		}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			// Other runtime failures update the step status before the handler is called. They
			// then propagate to perform, which handles them again with its own catch blocks.
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	// The step number is set again just before the epilog, so the epilog reports step 1
		  	// whatever the field holds after the work above.
		  	pz_CurrentStepNum = "1";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 1 of 13
	//=======================================================================================
	
	// Step 2 of 13
	//=======================================================================================
	public boolean step2_circum0()
	{
		// Step 2 (Property-Map-DecisionTable) evaluates CreateOPS0013 into a parameter and then
		// picks where perform continues. Returning false with nextBlock set means a jump.
		// Returning true with nextBlock "" means carrying on to step 3.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		ClipboardPage map_1 = null;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");
		try
		{
		try 
		{
		PRStackFrame methodFrame = pega.pushStackFrame( "Property-Map-DecisionTable", null, false, true);
		pz_AttemptedStep = true;
		try
		{{
				map_1 = tools.getStepPage();
				// map_1 falls back to a new page of class PegaAES-Data-ElasticSearchStatus when
				// there is no step page or its class name is empty, so the evaluation below
				// receives a page of that class.
				if (map_1 == null || map_1.getClassName().length() == 0)
				{
					map_1 = (ClipboardPage) tools.getThread().createPage("PegaAES-Data-ElasticSearchStatus","");
				}

				// obtainValue routes to the linked ObtainValue library function with map_1 and the
				// name CreateOPS0013. Its String result becomes the CreateOPS0013 text parameter
				// that the first transition reads back.
				tools.putParamValue("CreateOPS0013",'T', (String) obtainValue(tools, map_1, "CreateOPS0013", true ));
		}
		}   // Paragraph Try block
		finally
		{
		try 
		{
 			infEngine.forwardChain(tools);
		}
		finally 
		{
			pega.unwind(methodFrame, true);
		}
		}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}

		PRStackFrame pz_tranStackFrame;
		// Transitions are tested in order and the first match wins. Each match sets nextBlock and
		// returns false at once, so later tests are not evaluated.
		pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
		try
		{
					// Transitions: each matching when jumps to the named block and ends this step
 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.CreateOPS0013==\"Yes\"");
					try
					{
					// Any value other than exactly "Yes", case included, sends the run to "Doc"
					// before pyNote is examined. For example, "yes" or "" both route to step 7.
					boolean pz_3 = tools.getParamValue("CreateOPS0013").equals("Yes") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.CreateOPS0013==\"Yes\"", pz_3);
					
						if (!pz_3) 
				        {
							nextBlock = "Doc";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append("Param.CreateOPS0013==\"Yes\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Node Offline\"");
					try
					{
					// The null check on the step page is made once, here. The later pyNote tests
					// in this step depend on it having passed.
					if (myStepPage == null)
					{
						throw new InvalidReferenceException(".pyNote==\"Node Offline\"", "FUAInstance-NullMyStepPage");
					}
					// Node-offline is tested before the index states, so "Node Offline" goes to
					// "NodeOff" and step 3, whatever else is on the page.
					boolean pz_5 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Node Offline") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Node Offline\"", pz_5);
					
						if (pz_5) 
				        {
							nextBlock = "NodeOff";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Node Offline\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"");
					try
					{
					// Five different pyNote values all map to "Work". Step 4's precondition then
					// separates them: "Rule and Data Index State" fails it and continues to steps
					// 5 and 6.
					boolean pz_6 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("All Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"", pz_6);
					
						if (pz_6) 
				        {
							nextBlock = "Work";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"All Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Work and Rule Index State\"");
					try
					{
					boolean pz_7 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Rule Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Work and Rule Index State\"", pz_7);
					
						if (pz_7) 
				        {
							nextBlock = "Work";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Work and Rule Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Work and Data Index State\"");
					try
					{
					boolean pz_8 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Data Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Work and Data Index State\"", pz_8);
					
						if (pz_8) 
				        {
							nextBlock = "Work";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Work and Data Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Rule and Data Index State\"");
					try
					{
					boolean pz_9 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Rule and Data Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Rule and Data Index State\"", pz_9);
					
						if (pz_9) 
				        {
							nextBlock = "Work";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Rule and Data Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Work Index State\"");
					try
					{
					boolean pz_10 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Work Index State\"", pz_10);
					
						if (pz_10) 
				        {
							nextBlock = "Work";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Work Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Rule Index State\"");
					try
					{
					boolean pz_11 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Rule Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Rule Index State\"", pz_11);
					
						// "Rule Index State" is the only note that jumps past steps 3 and 4
						// straight to step 5.
						if (pz_11) 
				        {
							nextBlock = "Rule";
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Rule Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}

 				    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Data Index State\"");
					try
					{
					boolean pz_12 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Data Index State") ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Data Index State\"", pz_12);
					
						// The last test is inverted. A note matching none of the listed values
						// returns true with nextBlock still "", so perform continues into step 3.
						// For such a note, the preconditions of steps 3 to 6 all fail.
						if (!pz_12) 
				        {
							return pz_StepStat;
						}
						nextBlock = "Data";
					}
					catch(RuntimeException anyException)
					{
					oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Data Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}
		}
		finally
		{

			// Runs on every exit from the transitions. pz_CheckMessage is still true here, because
			// no transition in this step clears it.
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);

		}
		// Reached only after the "Data" match, which falls out of the try instead of returning.
		return false;
		}
		finally
		{
		  	// Set to "2" in the outer finally, so the epilog reports this step whichever return
		  	// path was taken.
		  	pz_CurrentStepNum = "2";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
		}
	}
	// Step 2 of 13
	//=======================================================================================
	
	// Step 3 of 13
	//=======================================================================================
	public boolean step3_circum0()
	{
		// Step 3 raises the node-offline alert and then ends the run. It sets nextBlock to "***",
		// which none of steps 4 to 13 accepts.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try
		{
		try 
		{
			// Step runs only if the precondition holds; leaving the block means it did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			// A true precondition breaks out of the labelled block and skips the return false
			// below. A false one marks the step skipped and returns false without calling
			// AddOPSAlert.
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"Node Offline\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".pyNote==\"Node Offline\"", "FUAInstance-NullMyStepPage");
						}
						boolean pz_14 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Node Offline") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"Node Offline\"", pz_14);
						if (pz_14)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"Node Offline\" ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					// Called on both outcomes of the precondition, before either the skip return
					// or the call. It is also called when the when-expression threw.
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			// Set only after the precondition passed, so a skipped step reaches the epilog with
			// false.
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_15 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_15, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_15, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("line", 'T',"Elasticsearch index node status is offline."); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				// problemcorrelation joins the ClusterName of ElasticSearchResult with OPS0013 and
				// a fixed suffix; for a cluster named c1 this gives "c1:OPS0013:Offline". Steps 4
				// to 6 and 11 to 13 use "Work Index", "Rule Index" or "Data Index" instead, so
				// step 4 and step 11 build the same key for the same cluster.
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Offline"); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("Application", 'T',""); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				// NodeId is the same fixed literal in all seven alert steps of this activity.
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 

				// Calls AddOPSAlert with the step page and the new parameter page. The parameters
				// not derived from the page are sent as fixed text or empty strings.
				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}

		PRStackFrame pz_tranStackFrame;
		pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
		try
		{
		  // Unconditional transition: end the activity
		  boolean pz_Transition = true;
		  if (!pz_Transition)
		  {
				return pz_StepStat;
		  }
		  // "***" matches none of the labels perform tests, so every later step is passed over and
		  // perform goes straight to its finally.
		  nextBlock = "***";
		  // The step status is set to -1 with this message before returning false. pz_CheckMessage
		  // is then cleared, so the check in the finally receives false after a taken transition.
		  tools.getStepStatus().set(-1, "CreateOPS0013New - Transition", null);
		  pz_CheckMessage = false;
		}
		finally
		{

			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);

		}
		return false;
		}
		finally
		{
		  	pz_CurrentStepNum = "3";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
	}
	// Step 3 of 13
	//=======================================================================================
	
	// Step 4 of 13
	//=======================================================================================
	public boolean step4_circum0()
	{
		// Step 4 alerts on the work index when pyNote names a state that includes it. The alert
		// line carries the current WorkIndexState value.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if the precondition holds; leaving the block means it did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Work Index State\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Work Index State\"", "FUAInstance-NullMyStepPage");
						}
						// pyNote is resolved once per comparison, up to four times, and evaluation
						// stops at the first match.
						boolean pz_18 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("All Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Rule Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Data Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work Index State") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Work Index State\"", pz_18);
						if (pz_18)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Work Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_19 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_19, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_19, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Work Index"); 
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				// The current WorkIndexState is appended to the text. For example, a state of
				// Degraded gives "...with index status Degraded".
				newParamsPage.putParamValue("line", 'T',"Elasticsearch work index is unstable with index status "+scalarValueQuery_20.resolveToString(tools, myStepPage, 'T')); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("Application", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "4";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 4 of 13
	//=======================================================================================
	
	// Step 5 of 13
	//=======================================================================================
	public boolean step5_circum0()
	{
		// Step 5 does for the rule index what step 4 does for the work index, and raises its alert
		// independently of step 4.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if the precondition holds; leaving the block means it did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Rule Index State\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Rule Index State\"", "FUAInstance-NullMyStepPage");
						}
						// This list drops the two work-and-data states of step 4 and adds "Rule
						// and Data Index State" and "Rule Index State". "All Index State" and
						// "Work and Rule Index State" therefore raise both the work and the rule
						// alert.
						boolean pz_22 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("All Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Rule Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Rule and Data Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Rule Index State") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Rule Index State\"", pz_22);
						if (pz_22)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"All Index State\"||.pyNote==\"Work and Rule Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Rule Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_23 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_23, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_23, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Rule Index"); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("Application", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				// The line carries the current RuleIndexState value, in the same way step 4 uses
				// WorkIndexState.
				newParamsPage.putParamValue("line", 'T',"Elasticsearch rule index is unstable with index status "+scalarValueQuery_24.resolveToString(tools, myStepPage, 'T')); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "5";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 5 of 13
	//=======================================================================================
	
	// Step 6 of 13
	//=======================================================================================
	public boolean step6_circum0()
	{
		// Step 6 does the same for the data index. It is the last of the status-based alert steps
		// before the document-count comparison.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if the precondition holds; leaving the block means it did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Data Index State\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".pyNote==\"All Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Data Index State\"", "FUAInstance-NullMyStepPage");
						}
						// "All Index State" passes the preconditions of steps 4, 5 and 6, so that
						// one note raises three alerts in one run.
						boolean pz_26 = ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("All Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Work and Data Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Rule and Data Index State") || ((String)scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("Data Index State") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"All Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Data Index State\"", pz_26);
						if (pz_26)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".pyNote==\"All Index State\"||.pyNote==\"Work and Data Index State\"||.pyNote==\"Rule and Data Index State\"||.pyNote==\"Data Index State\" ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_27 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_27, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_27, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				// The line carries DataIndexState, read from the step page through
				// scalarValueQuery_28.
				newParamsPage.putParamValue("line", 'T',"Elasticsearch data index is unstable with index status "+scalarValueQuery_28.resolveToString(tools, myStepPage, 'T')); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Data Index"); 
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("Application", 'T',""); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "6";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 6 of 13
	//=======================================================================================
	
	// Step 7 of 13
	//=======================================================================================
	public boolean step7_circum0()
	{
		// Step 7 (Page-New) creates a fresh page named PreviousElasticStatus of class
		// Code-Pega-List and makes it the step page.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-New");
		try 
		{
		PRStackFrame methodFrame = pega.pushStackFrame( "Page-New", null, false, true);
		pz_AttemptedStep = true;
		try
		{
			String rtnValue_1 = "PreviousElasticStatus";
			myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(rtnValue_1, true));

		    myStepPage = (ClipboardPage) ((PegaThread)(tools.getThread())).createPageForPageNew("Code-Pega-List",  "PreviousElasticStatus",false );
		    // Registers the new page as the step page under its name.
		    pega.setStepPage("PreviousElasticStatus", myStepPage);
			}
		finally
		{
		try 
		{
 			infEngine.forwardChain(tools);
		}
		finally 
		{
			pega.unwind(methodFrame, true);
		}
		}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "7";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-New", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 7 of 13
	//=======================================================================================
	
	// Step 8 of 13
	//=======================================================================================
	public boolean step8_circum0()
	{
		tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try 
		{
		PRStackFrame methodFrame = pega.pushStackFrame( "Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try
		{{
			// Step 8 sets the report inputs as text parameters: the report name and class, the
			// cluster name from ElasticSearchResult, and the page name PreviousElasticStatus,
			// which matches the page step 7 created.
			tools.putParamValue("pyReportName",'T',"GetLatestElasticSearchStatus");
			tools.putParamValue("pyReportClass",'T',"PegaAES-Data-ElasticSearchStatus");
			tools.putParamValue("CluserName",'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T'));
			tools.putParamValue("pyPageName",'T',"PreviousElasticStatus");
			
		} }   // Paragraph Try block
		finally
		{
		try 
		{
 			infEngine.forwardChain(tools);
		}
		finally 
		{
			pega.unwind(methodFrame, true);
		}
		}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "8";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 8 of 13
	//=======================================================================================
	
	// Step 9 of 13
	//=======================================================================================
	public boolean step9_circum0()
	{
		// Step 9 runs pxRetrieveReportData, a Rule-Obj-Report-Definition activity, with applies-to
		// class "PegaAES-". Step 10 then expects the previous counts in
		// PreviousElasticStatus.pxResults(1).
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call Rule-Obj-Report-Definition.pxRetrieveReportData");
		try 
		{
			PRStackFrame methodFrame = pega.pushStackFrame( "Call Rule-Obj-Report-Definition.pxRetrieveReportData", null, false, true);
			pz_AttemptedStep = true;
			try
				{ 	
				// using empty params page
                  ParameterPage newParamsPage = null;
				
				// A null parameter page is passed; the inputs were put on this activity's own
				// parameter page by step 8.
				pega.invokeActivity( myStepPage, newParamsPage, "pxRetrieveReportData", "PegaAES-", "Rule-Obj-Report-Definition" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "9";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call Rule-Obj-Report-Definition.pxRetrieveReportData", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 9 of 13
	//=======================================================================================
	
	// Step 10 of 13
	//=======================================================================================
	public boolean step10_circum0()
	{
		// Step 10 computes, for each index, (previous − current) × 100 / previous. The previous
		// count comes from PreviousElasticStatus.pxResults(1) and the current one from
		// ElasticSearchResult. Intermediate values are kept in the double fields, so
		// snapshotLocalVariables can report them.
		tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try 
		{
		PRStackFrame methodFrame = pega.pushStackFrame( "Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try
		{{
			// A previous count of zero is replaced by one to avoid dividing by zero
			WorkDifference = (double)(scalarValueQuery_33.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').subtract(scalarValueQuery_34.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'R'))).doubleValue();
			// When pxResults(1).WorkNumDocs is 0, the divisor becomes 1; otherwise it is the
			// previous count itself. The same guard is applied to rule and data below.
			PreviousWorkNumDocs = (double)((scalarValueQuery_33.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').compareTo(BigDecimal.ZERO)==0 ? BigDecimal.ONE : scalarValueQuery_33.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R'))).doubleValue();
			// Example: previous 1000 and current 80 give 920 × 100 / 1000 = 92. Previous 0 and
			// current 0 give 0 / 1 = 0. A count that grew from 500 to 600 gives −20, which cannot
			// meet step 11's ≥ 90 test.
			tools.putParamValue("WorkDiffPercentage",'E', (BigDecimal)(FUAUtil.divide(BigDecimal.valueOf(WorkDifference).multiply(BigDecimal.valueOf(100)),BigDecimal.valueOf(PreviousWorkNumDocs))));
			// RuleDifference is computed from RuleNumDocs in the same way. Example: previous 0 and
			// current 40 give −40 / 1 × 100 = −4000 for RuleDiffPercentage.
			RuleDifference = (double)(scalarValueQuery_36.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').subtract(scalarValueQuery_37.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'R'))).doubleValue();
			PreviousRuleNumDocs = (double)((scalarValueQuery_36.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').compareTo(BigDecimal.ZERO)==0 ? BigDecimal.ONE : scalarValueQuery_36.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R'))).doubleValue();
			tools.putParamValue("RuleDiffPercentage",'E', (BigDecimal)(FUAUtil.divide(BigDecimal.valueOf(RuleDifference).multiply(BigDecimal.valueOf(100)),BigDecimal.valueOf(PreviousRuleNumDocs))));
			// Data index counts follow the same pattern. Each value passes through double before
			// BigDecimal.valueOf builds the operands for FUAUtil.divide.
			DataDifference = (double)(scalarValueQuery_39.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').subtract(scalarValueQuery_40.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'R'))).doubleValue();
			PreviousDataNumDocs = (double)((scalarValueQuery_39.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R').compareTo(BigDecimal.ZERO)==0 ? BigDecimal.ONE : scalarValueQuery_39.resolveToBigDecimal(tools, (ClipboardPage) pega.findPageWithException("PreviousElasticStatus","Code-Pega-List"), 'R'))).doubleValue();
			tools.putParamValue("DataDiffPercentage",'E', (BigDecimal)(FUAUtil.divide(BigDecimal.valueOf(DataDifference).multiply(BigDecimal.valueOf(100)),BigDecimal.valueOf(PreviousDataNumDocs))));
			
		} }   // Paragraph Try block
		finally
		{
		try 
		{
 			infEngine.forwardChain(tools);
		}
		finally 
		{
			pega.unwind(methodFrame, true);
		}
		}
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "10";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}
		return pz_StepStat;
	}
	// Step 10 of 13
	//=======================================================================================
	
	// Step 11 of 13
	//=======================================================================================
	public boolean step11_circum0()
	{
		// Step 11 raises the work-index drop alert. It works on the ElasticSearchResult page
		// together with the WorkDiffPercentage parameter from step 10.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if all AND-ed preconditions hold; leaving the block means they did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					// The three conditions are combined with AND: WorkIndexStatus is "On",
					// WorkIndexState is "Available", and the percentage is ≥ 90. The first one
					// that fails marks the step skipped and returns false.
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".WorkIndexStatus==\"On\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".WorkIndexStatus==\"On\"", "FUAInstance-NullMyStepPage");
						}
						boolean pz_44 = ((String)scalarValueQuery_43.resolveToString(tools, myStepPage, 'T')).equals("On") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".WorkIndexStatus==\"On\"", pz_44);
						if (!pz_44)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".WorkIndexStatus==\"On\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".WorkIndexState==\"Available\"");
					try
					{
						boolean pz_45 = ((String)scalarValueQuery_20.resolveToString(tools, myStepPage, 'T')).equals("Available") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".WorkIndexState==\"Available\"", pz_45);
						if (!pz_45)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".WorkIndexState==\"Available\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.WorkDiffPercentage&gt;=90");
					try
					{
						// The test is inclusive: exactly 90 raises the alert, while 89.9 does not.
						boolean pz_46 = tools.getParamAsBigDecimal('E',"WorkDiffPercentage").compareTo(BigDecimal.valueOf(90)) >= 0;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.WorkDiffPercentage&gt;=90", pz_46);
						if (pz_46)
						{
							break preconditionMet;
						}
						// This failure falls through to the return false after the finally,
						// whereas the two earlier failures return from inside their own try.
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append("Param.WorkDiffPercentage&gt;=90 ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_47 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_47, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_47, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("Application", 'T',""); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Work Index"); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				// The message is fixed text; unlike step 4's line, it does not include the
				// measured percentage.
				newParamsPage.putParamValue("line", 'T',"Elasticsearch work index is unstable with more than 90% difference in number of work index documents compared to previous work index documents."); 
				newParamsPage.putParamValue("pxObjClass", 'T',""); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
			// Returns true from inside the try after the alert, so the return false above belongs
			// only to the precondition path.
			return pz_StepStat;
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "11";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
	}
	// Step 11 of 13
	//=======================================================================================
	
	// Step 12 of 13
	//=======================================================================================
	public boolean step12_circum0()
	{
		// Step 12 is the rule-index counterpart of step 11. It uses RuleIndexStatus,
		// RuleIndexState and RuleDiffPercentage.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if all AND-ed preconditions hold; leaving the block means they did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".RuleIndexStatus==\"On\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".RuleIndexStatus==\"On\"", "FUAInstance-NullMyStepPage");
						}
						boolean pz_50 = ((String)scalarValueQuery_49.resolveToString(tools, myStepPage, 'T')).equals("On") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".RuleIndexStatus==\"On\"", pz_50);
						if (!pz_50)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".RuleIndexStatus==\"On\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".RuleIndexState==\"Available\"");
					try
					{
						boolean pz_51 = ((String)scalarValueQuery_24.resolveToString(tools, myStepPage, 'T')).equals("Available") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".RuleIndexState==\"Available\"", pz_51);
						if (!pz_51)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".RuleIndexState==\"Available\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.RuleDiffPercentage&gt;=90");
					try
					{
						// Example: a RuleDiffPercentage of 95 passes, while −4000 from a
						// previously empty index fails.
						boolean pz_52 = tools.getParamAsBigDecimal('E',"RuleDiffPercentage").compareTo(BigDecimal.valueOf(90)) >= 0;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.RuleDiffPercentage&gt;=90", pz_52);
						if (pz_52)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append("Param.RuleDiffPercentage&gt;=90 ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_53 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_53, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_53, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("line", 'T',"Elasticsearch rule index is unstable with more than 90% difference in number of rule index documents compared to previous rule index documents."); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("Application", 'T',""); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Rule Index"); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
			return pz_StepStat;
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "12";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
	}
	// Step 12 of 13
	//=======================================================================================
	
	// Step 13 of 13
	//=======================================================================================
	public boolean step13_circum0()
	{
		// Step 13 is the data-index counterpart of step 11. It uses DataIndexStatus,
		// DataIndexState and DataDiffPercentage.
		ClipboardPage myStepPage =  tools.getStepPage();
	
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert");
		try 
		{
			// Step runs only if all AND-ed preconditions hold; leaving the block means they did
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			preconditionMet:
			{
				try
				{
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".DataIndexStatus==\"On\"");
					try
					{
						if (myStepPage == null)
						{
							throw new InvalidReferenceException(".DataIndexStatus==\"On\"", "FUAInstance-NullMyStepPage");
						}
						boolean pz_56 = ((String)scalarValueQuery_55.resolveToString(tools, myStepPage, 'T')).equals("On") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".DataIndexStatus==\"On\"", pz_56);
						if (!pz_56)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".DataIndexStatus==\"On\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".DataIndexState==\"Available\"");
					try
					{
						boolean pz_57 = ((String)scalarValueQuery_28.resolveToString(tools, myStepPage, 'T')).equals("Available") ;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".DataIndexState==\"Available\"", pz_57);
						if (!pz_57)
						{
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
							return false;
						}
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append(".DataIndexState==\"Available\" ").append(anyException.getMessage()).toString(), anyException);
					}
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.DataDiffPercentage&gt;=90");
					try
					{
						// Same inclusive comparison against 90 as steps 11 and 12.
						boolean pz_58 = tools.getParamAsBigDecimal('E',"DataDiffPercentage").compareTo(BigDecimal.valueOf(90)) >= 0;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.DataDiffPercentage&gt;=90", pz_58);
						if (pz_58)
						{
							break preconditionMet;
						}
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch(RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(new StringBuilder().append("Param.DataDiffPercentage&gt;=90 ").append(anyException.getMessage()).toString(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				return false;
			}
			PRStackFrame methodFrame = pega.pushStackFrame( "Call AddOPSAlert", null, false, true);
			pz_AttemptedStep = true;
			try
			{ 	
				if (myStepPage == null)
				{
					String pz_59 = "ElasticSearchResult";
					myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_59, true));
					if (myStepPage == null)
					{
						myStepPage = (ClipboardPage) (ClipboardPage)(tools.findPage(pz_59, false));
						myStepPage.putString("pxObjClass", "PegaAES-Data-ElasticSearchStatus");
					}
				}
				
				// Building a new parameters page
				ParameterPage newParamsPage = new ParameterPage();
				newParamsPage.putParamValue("pxObjClass", 'T',""); 
				newParamsPage.putParamValue("KPIThreshold", 'T',""); 
				newParamsPage.putParamValue("NodeId", 'T',"– –"); 
				newParamsPage.putParamValue("ClusterName", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')); 
				newParamsPage.putParamValue("pylabel", 'T',"Elasticsearch unstable"); 
				newParamsPage.putParamValue("ExceptionText", 'T',""); 
				newParamsPage.putParamValue("kpivalue", 'T',""); 
				newParamsPage.putParamValue("Parameters", 'T',""); 
				newParamsPage.putParamValue("msgid", 'T',"OPS0013"); 
				newParamsPage.putParamValue("problemcorrelation", 'T',scalarValueQuery_16.resolveToString(tools, (ClipboardPage) pega.findPageWithException("ElasticSearchResult","PegaAES-Data-ElasticSearchStatus"), 'T')+":"+"OPS0013"+":"+"Data Index"); 
				newParamsPage.putParamValue("line", 'T',"Elasticsearch data index is unstable with more than 90% difference in number of data index documents compared to previous data index documents."); 
				newParamsPage.putParamValue("Application", 'T',""); 

				pega.invokeActivity( myStepPage, newParamsPage, "AddOPSAlert", "PegaAES-", "" );
			} // paragraph try
			finally
			{
				try
				{
					infEngine.forwardChain(tools);
				}
				finally 
				{
					pega.unwind(methodFrame, true);
				} 
			}
			return pz_StepStat;
		}
		catch (ActivityTerminateException ate)
		{
			throw ate;
		}
		catch (PRAppRuntimeException arte)
		{
			throw arte;
		}
		catch (RuntimeException re)
		{
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally
		{
		  	pz_CurrentStepNum = "13";
			pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddOPSAlert", pz_AttemptedStep);
		}
	}
	// Step 13 of 13
	//=======================================================================================
	
	
	// Getting trace and ruleset info for the unqualified version of the rule
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		// Returns the static trace info that perform installs as pz_CurrentTraceInfo at the start
		// of each run.
		return oTraceInfo_0;
	}
	
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array on each call: the rule-set name first, then its version.
		return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}
	
	// START Local Variable Declare ::
	public String nextBlock = "";
	/**
	 * Holds the last step's boolean between assignments in perform, which sets it back to true
	 * before each next step.
	 */
	boolean pz_Status = true;
	/**
	 * False while a step call is in progress or being prepared. It becomes true in each step's
	 * finally, and the PRRuntimeException handler reads it.
	 */
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Null until cleanForReuse binds it from pega. Every step calls forwardChain on it after its
	 * method runs.
	 */
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	/**
	 * Holds the step number as text, from "1" to "13". It is set before each step and again in
	 * each step's finally, and passed to the exception handlers and step epilogs.
	 */
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;
	private static final boolean isAllowedInWeb = true;
	String statusReturnedFromNestedLoop = "";
	/**
	 * Resets every standard field to its declared initial value. infEngine becomes null here and
	 * is set again by cleanForReuse right after this call.
	 */
	public void initializeStandardLocalVariables() {
		nextBlock = "";
		pz_Status = true;
		pz_methodStatusUpdated = false;
		debugIsOn = false;
		forEachCounter = 0;
		pz_forEachSkipClass = 0;
		infEngine = null;
		nextProperty = null;
		pz_CurrentRuleKey = "";
		pz_CurrentCircumstance = "";
		pz_CurrentStepNum = "";
		pz_CurrentTraceInfo = null;
		pz_thisPageClass = "";
		pz_Dictionary = null;
		statusReturnedFromNestedLoop = "";
	}
	/**
	 * Step 10 writes these intermediate doubles. They are public, and snapshotLocalVariables
	 * reports them under their own names.
	 */
	public double PreviousDataNumDocs = 0.0;
	public double WorkDifference = 0.0;
	public double RuleDifference = 0.0;
	public double PreviousWorkNumDocs = 0.0;
	public double DataDifference = 0.0;
	public double PreviousRuleNumDocs = 0.0;
	/**
	 * Zeroes the six step-10 values, so a reused instance does not report the previous run's
	 * numbers before step 10 runs again.
	 */
	public void initializeUserLocalVariables() {
		PreviousDataNumDocs = 0.0;
		WorkDifference = 0.0;
		RuleDifference = 0.0;
		PreviousWorkNumDocs = 0.0;
		DataDifference = 0.0;
		PreviousRuleNumDocs = 0.0;
	}
	public StringMap snapshotLocalVariables() {
		// Returns null when local-variable collection is off, so the prolog, epilog and handler
		// calls then receive no snapshot.
		if (!pega.isLocalVariableCollectionEnabled())
		{
			return null;
		}
		StringMap smRetVal = new HashStringMap();
		// Each double is stored as its Double.toString text; for example, a difference of 920 is
		// stored as "920.0".
		smRetVal.putString("PreviousDataNumDocs", Double.toString(PreviousDataNumDocs));
		smRetVal.putString("WorkDifference", Double.toString(WorkDifference));
		smRetVal.putString("RuleDifference", Double.toString(RuleDifference));
		smRetVal.putString("PreviousWorkNumDocs", Double.toString(PreviousWorkNumDocs));
		smRetVal.putString("DataDifference", Double.toString(DataDifference));
		smRetVal.putString("PreviousRuleNumDocs", Double.toString(PreviousRuleNumDocs));
		return smRetVal;
	}
	// END Local Variable Declare ::
	
	// Function that will clean up and reuse the same object
	public void cleanForReuse(PegaAPI aContext)
	{
		// The order matters: contexts are bound first, fields reset next, and infEngine fetched
		// last, because the reset sets it to null.
		tools = aContext;
		pega = aContext;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		// With a null context, infEngine stays null.
		infEngine = (pega == null) ? null : pega.getInfEngUtils();
	}
	
	/**
	 * Each array lists the segments of a pxResults(1) reference, matching the three page-list
	 * queries declared below.
	 */
	public static final String[] pRef_41 = {"", "", "pxResults", "1", "DataNumDocs", ""}; // Page List Reference pxResults(1).DataNumDocs
	public static final String[] pRef_38 = {"", "", "pxResults", "1", "RuleNumDocs", ""}; // Page List Reference pxResults(1).RuleNumDocs
	public static final String[] pRef_35 = {"", "", "pxResults", "1", "WorkNumDocs", ""}; // Page List Reference pxResults(1).WorkNumDocs
	/**
	 * The queries are built once at class load and shared by all instances. Each resolves one
	 * named property against the page it is given at call time.
	 */
	private static final ScalarValueQuery scalarValueQuery_16 = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_28 = FUAUtil.createQueryBuilder().scalarProperty("DataIndexState").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_20 = FUAUtil.createQueryBuilder().scalarProperty("WorkIndexState").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_34 = FUAUtil.createQueryBuilder().scalarProperty("WorkNumDocs").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_40 = FUAUtil.createQueryBuilder().scalarProperty("DataNumDocs").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_37 = FUAUtil.createQueryBuilder().scalarProperty("RuleNumDocs").buildScalarValueQuery();
	/**
	 * The three pageList queries read the first entry of pxResults on the page passed in; step 10
	 * passes PreviousElasticStatus to them.
	 */
	private static final ScalarValueQuery scalarValueQuery_39 = FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarProperty("DataNumDocs").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_55 = FUAUtil.createQueryBuilder().scalarProperty("DataIndexStatus").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_49 = FUAUtil.createQueryBuilder().scalarProperty("RuleIndexStatus").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_4 = FUAUtil.createQueryBuilder().scalarProperty("pyNote").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_24 = FUAUtil.createQueryBuilder().scalarProperty("RuleIndexState").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_36 = FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarProperty("RuleNumDocs").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_43 = FUAUtil.createQueryBuilder().scalarProperty("WorkIndexStatus").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_33 = FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarProperty("WorkNumDocs").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("pxSystemNodeID").buildScalarValueQuery();
	/**
	 * A single static trace record for this rule, shared by every run and every instance.
	 */
	private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES- CREATEOPS0013NEW #20210617T022449.379 GMT", "PegaAES- CreateOPS0013New", "PegaAES", "09-01-01", false, true, "", "ACTIVITY", "20210617T022449.379 GMT", "Rule-Obj-Activity");

	/**
	 * Caches the outcome of linking, either a value or the LinkageError it raised, in a static
	 * two-slot array. Slot 0 holds the ObtainValue call site and slot 1 holds the bootstrap
	 * handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value1, LinkageError error1) {
			value = value1;
			error = error1;
		}

		static LinkageCell keep(int slot, Object value1, LinkageError error1) {
			// compareAndSet from null means the first cell stored wins under concurrent linking. A
			// losing thread's cell is dropped, and cells.get returns the winner, so all callers
			// see one outcome.
			cells.compareAndSet(slot, null, new LinkageCell(value1, error1));
			return cells.get(slot);
		}

		Object get() {
			// A failed link is cached and rethrown on every later get, so linking is not retried
			// after a failure.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap handle with (lookup, name, type, extra arguments). It accepts the
		 * result only if it is a CallSite whose target type equals the requested MethodType in
		 * args[2].
		 */
		static Object site(MethodHandle linker, Object... args) {
			try {
				Object result = linker.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the MethodType passed by obtainValue. A site whose target has any
				// other type is rejected with WrongMethodTypeException.
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				// Errors, including the two thrown above, pass through unchanged.
				throw e;
			} catch (Throwable t) {
				// Checked exceptions and other throwables from the bootstrap are wrapped in
				// BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Like site, but for a bootstrap that yields a plain value. The value is passed through an
		 * identity handle for the class in args[2].
		 */
		static Object constant(MethodHandle linker, Object... args) {
			try {
				// The bootstrap must take at least two parameters, the first being
				// MethodHandles.Lookup; otherwise the call fails with BootstrapMethodError before
				// the linker is invoked.
				if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(linker.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective lookup failure into the matching LinkageError.
		 * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
		 * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
		 * becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError already carried as the cause is returned as it is, without wrapping.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			LinkageError error1 = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error1 = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error1 = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error1 = new NoSuchFieldError(cause.getMessage());
			}
			// The new error's cause is the inner cause when there is one, or else the reflective
			// exception itself. For example, a NoSuchMethodException with no cause ends up as the
			// cause of the NoSuchMethodError.
			error1.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error1;
		}

		/**
		 * Rethrows any Throwable unchanged through an unchecked generic cast. The RuntimeException
		 * return type lets callers write "throw pass(t)", which satisfies the compiler's flow
		 * checks.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error1) throws T {
			throw (T)error1;
		}
	}

	/**
	 * Looks up the static linkFunction method once and caches it in slot 1. A lookup failure is
	 * cached as a LinkageError and rethrown on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				// A ReflectiveOperationException from findStatic is translated by failure(). A
				// LinkageError from the lookup itself is cached directly by the next catch.
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException e) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				linked = LinkageCell.keep(1, null, e);
			}
		}
		// Throws the cached error if linking failed; otherwise returns the handle.
		return (MethodHandle)linked.get();
	}

	/**
	 * The handle's type is (Lookup, String, MethodType, Object[]) returning CallSite, which
	 * findStatic requires to match linkFunction's declared signature.
	 */
	private static MethodType linkFunctionType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * (PublicAPI, ClipboardPage, String, boolean) returning String. site() checks the linked
	 * target against this type, and it also matches the exact types used by invokeExact below.
	 */
	private static MethodType obtainValueType() {
		Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class, String.class, boolean.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Lazily links and then invokes the library function ObtainValue. Linking happens once per
	 * class, and each call goes through the cached CallSite's current target.
	 */
	private static String obtainValue(PublicAPI arg1, ClipboardPage arg2, String arg3, boolean arg4) {
			LinkageCell cell = LinkageCell.cells.get(0);
			if (cell == null) {
				try {
					// Links through the bootstrap handle, passing the name "ObtainValue", the
					// expected type, the library name and a signature string. The resulting
					// CallSite is stored in slot 0.
					cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontable", "ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"), null);
				} catch (LinkageError e) {
					// Any linking failure, including a failure to obtain the bootstrap handle, is
					// cached in slot 0 and rethrown on this and every later call.
					cell = LinkageCell.keep(0, null, e);
				}
			}
			try {
				// invokeExact requires the call's static types to equal the target type. site()
				// has already checked the target against obtainValueType(), which these argument
				// types and the String cast reproduce.
				return (String) ((CallSite)cell.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4);
			} catch (Throwable t) {
				// Anything the target throws, checked or not, propagates unchanged to
				// step2_circum0's handlers.
				throw LinkageCell.pass(t);
			}
		}
}
