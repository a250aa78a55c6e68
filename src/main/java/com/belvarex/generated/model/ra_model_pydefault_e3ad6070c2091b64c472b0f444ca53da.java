/*
 * Runs a two-step data transform on the current step page, with tracing around each step. perform
 * opens model tracing, evaluates isTaggedCondition, and only when it is true calls markTagged.
 * markTagged sets .pyIsTagged to "true", then uses isUnnamedHandleCondition to choose between
 * setRuleSetName and setRuleSetNameDefault, both of which write .pyRuleSetName. Every write goes
 * to myStepPage, which perform captures first and cleanForReuse clears, so perform must run before
 * any step method. Each step is wrapped in actionProlog and actionEpilog calls that carry the same
 * step label, and each condition is evaluated inside its own pushed stack frame.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-run state is myStepPage plus the tools and pega references set in cleanForReuse. The static
 * fields (trace info, metadata, dependency list, query) are built once and shared by all
 * instances.
 */
public class ra_model_pydefault_e3ad6070c2091b64c472b0f444ca53da extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	/**
	 * Shared by all instances and used only when evaluating a condition throws.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Data_.Model");

	public ra_model_pydefault_e3ad6070c2091b64c472b0f444ca53da(PegaAPI aContext)
	{
		// Delegating to cleanForReuse makes a new instance start in the same state as a reused
		// one.
		cleanForReuse(aContext);
	}

	public void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model"); //$NON-NLS-1$ //$NON-NLS-2$
		final RuleTraceInfo pz_CurrentTraceInfo = traceInfo;
		// Opens model-level tracing; the finally block below always closes it with modelEpilog,
		// even on early return or exception.
		pega.modelProlog(pz_CurrentTraceInfo);
		// The transform counts as traced if any one of the four begin/end trace events is enabled.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		// Captured before any step runs, because markTagged and both setters write to myStepPage;
		// it is still null until this line.
		myStepPage = tools.getStepPage();
		try
		{
			// A false condition returns at once, but the finally block still runs modelEpilog, so
			// prolog and epilog stay paired.
			if(!isTaggedCondition(pz_CurrentTraceInfo))
			{
				return;
			}
			
			ClipboardPage pz_ActionDataPage = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "1", "When", null, pz_ActionDataPage);
			// CODE_EXIT_MODEL from the nested steps ends the transform here. Step "1" then closes
			// through traceActionEnd instead of actionEpilog.
			if(markTagged(pz_CurrentTraceInfo)==CODE_EXIT_MODEL)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return;
			}
			actionEpilog(pz_CurrentTraceInfo, "1", "When", null, pz_ActionDataPage);
		}
		catch (RuntimeException rte)
		{
			// Any runtime failure first closes the open trace action with the exception, then
			// propagates unchanged.
			traceActionEnd(pz_CurrentTraceInfo, null, rte); 
			throw rte;
		}
		finally
		{
			modelEpilog(pz_CurrentTraceInfo);
		}
	}
	
	/*
	Evaluates pyTaggedDataInstances on the primary page through the DecisionTable ObtainValue function.
	*/
	private boolean isTaggedCondition(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		boolean checkMessage = true; 
		// Pushed before the try so that the finally block can hand the frame to the
		// indeterminate-condition check, even when evaluation throws.
		PRStackFrame conditionFrame= pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@(Pega-RULES:DecisionTable).ObtainValue(tools, primary, pyTaggedDataInstances)");
			try
			{
				// ObtainValue returns a String, which interpretBoolean turns into the step's
				// boolean result.
				final boolean result = tools.interpretBoolean((String) pega.resolveMethodCall("ObtainValue--(Activity,Page,String)", "ObtainValue", "Pega-RULES", "DecisionTable", new Object[] { tools,tools.getPrimaryPage(),"pyTaggedDataInstances" }));
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@(Pega-RULES:DecisionTable).ObtainValue(tools, primary, pyTaggedDataInstances)", result);
				return result;

			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				// Wraps the failure with the expression text at the start of the message and keeps
				// the original as the cause, so the failing condition can be identified.
				throw new IndeterminateConditionalException(   "@(Pega-RULES:DecisionTable).ObtainValue(tools, primary, pyTaggedDataInstances) " + anyException.getMessage(), anyException);  
			}
		} 
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		} 
	}


	private int markTagged(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		// The IfPresent lookups can leave SOURCE or TARGET absent. These pages are only passed to
		// tracing.
		ClipboardPage pz_ActionDataPage = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage pz_ActionDataPage2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "1.1", "Set .pyIsTagged", pz_ActionDataPage, pz_ActionDataPage2);
		// Writes the literal "true" to .pyIsTagged on the step page; pRef_2 carries the same
		// property name in its third slot.
		pega.setViaPropRef(".pyIsTagged", pRef_2, myStepPage, "true", "sSN", false,true); //$NON-NLS-1$ //$NON-NLS-2$
		actionEpilog(pz_CurrentTraceInfo, "1.1", "Set .pyIsTagged", pz_ActionDataPage, pz_ActionDataPage2);
		// Example: openHandle "" and insName "" take the When branch (1.2). openHandle "" with
		// insName "X" takes Otherwise (1.3), which always stores "".
		if (isUnnamedHandleCondition(pz_CurrentTraceInfo))
		{
			ClipboardPage whenDataPage = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "1.2", "When", null, whenDataPage);
			if (setRuleSetName(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return CODE_EXIT_MODEL;
			}
			actionEpilog(pz_CurrentTraceInfo, "1.2", "When", null, whenDataPage);
		}
		else
		{
			ClipboardPage otherwiseDataPage = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "1.3", "Otherwise", null, otherwiseDataPage);
			if (setRuleSetNameDefault(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return CODE_EXIT_MODEL;
			}
			actionEpilog(pz_CurrentTraceInfo, "1.3", "Otherwise", null, otherwiseDataPage);
		}
		// Reached when the chosen branch's setter finishes without asking to exit the model.
		return CODE_CONTINUE;

}

	/*
	True when both param.openHandle and param.insName are empty.
	*/
	private boolean isUnnamedHandleCondition(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		boolean checkMessage = true; 
		// Same frame-then-check pattern as isTaggedCondition, so a failure here is reported as an
		// indeterminate condition too.
		PRStackFrame conditionFrame= pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equalsIgnoreCase(param.openHandle,\"\") &amp;&amp; @equalsIgnoreCase(param.insName,\"\")");
			try
			{
				// && short-circuits, so param.insName is not read when param.openHandle is
				// non-empty.
				final boolean result = (boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[] { tools.getParamValue("openHandle"),"" }) 
						&& (boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[] { tools.getParamValue("insName"),"" });
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(param.openHandle,\"\") &amp;&amp; @equalsIgnoreCase(param.insName,\"\")", result);
				return result;

			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(   "@equalsIgnoreCase(param.openHandle,\"\") &amp;&amp; @equalsIgnoreCase(param.insName,\"\") " + anyException.getMessage(), anyException);  
			}
		} 
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		} 
	}



	/*
	Sets .pyRuleSetName to the application's .pyRuleSet, or to "" when the operator has the BelvaRex:PegaDeveloper role.
	*/
	private int setRuleSetName(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		ClipboardPage pz_ActionDataPage = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage pz_ActionDataPage2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "1.2.1", "Set .pyRuleSetName", pz_ActionDataPage, pz_ActionDataPage2);
		// The role check comes first; an operator with the role keeps the empty default and the
		// Application page is never read.
		final boolean isPegaDeveloper = (boolean) pega.resolveMethodCall("HaveRole--(Activity,String)", "HaveRole", null, null, new Object[] { tools,"BelvaRex:PegaDeveloper" });
		String ruleSetName = "";
		if (!isPegaDeveloper) {
			// The static ruleSetQuery reads .pyRuleSet from the page named Application of class
			// Rule-Application, and the result is stored as text.
			ruleSetName = ruleSetQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T');
		}
		// pRef_4 names the same property as the first argument, matching the literal reference
		// string.
		pega.setViaPropRef(".pyRuleSetName", pRef_4, myStepPage, ruleSetName, "sTN", false,true); //$NON-NLS-1$ //$NON-NLS-2$
		actionEpilog(pz_CurrentTraceInfo, "1.2.1", "Set .pyRuleSetName", pz_ActionDataPage, pz_ActionDataPage2);
		return CODE_CONTINUE;

	}

	/*
	Sets .pyRuleSetName to "".
	*/
	private int setRuleSetNameDefault(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		ClipboardPage pz_ActionDataPage = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage pz_ActionDataPage2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "1.3.1", "Set .pyRuleSetName", pz_ActionDataPage, pz_ActionDataPage2);
		// Unlike setRuleSetName, this branch makes no role check or page lookup.
		pega.setViaPropRef(".pyRuleSetName", pRef_4, myStepPage, "", "sTN", false,true); //$NON-NLS-1$ //$NON-NLS-2$
		actionEpilog(pz_CurrentTraceInfo, "1.3.1", "Set .pyRuleSetName", pz_ActionDataPage, pz_ActionDataPage2);
		return CODE_CONTINUE;
	}





	/**
	 * Single-entry map shared by all instances and handed out as-is by getMetadata.
	 */
	private static final Map oMetaData;
	static {
		oMetaData = new HashMap(1);
		oMetaData.put(".pyCallSuperClassModel", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Map getMetadata()
	{
		return oMetaData;
	}



	/**
	 * Lists this transform's own rule key; getUsedRules returns this array.
	 */
	private static final String[] oDependencies = {"Rule-Obj-Model:PYDEFAULT"};

	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
		new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "DATA-", false, "", "Pega-Desktop", "08-01-01", "RULE-OBJ-MODEL DATA- PYDEFAULT #20180713T135510.697 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1116234862)
	};

	/**
	 * Step methods return CODE_CONTINUE to proceed; callers compare against CODE_EXIT_MODEL to
	 * stop the whole transform.
	 */
	private final static int CODE_CONTINUE = 0;
	private final static int CODE_EXIT_ITERATION = 1;
	private final static int CODE_EXIT_MODEL = 2;

	public void fuaInit(){}
	public void fuaDestroy(){}
	public String[] getUsedRules()
	{
		return oDependencies;
	}
	public DependentRuleInfo[] getDependentRuleInfos(){ return oDependentRuleInfos; }

	public static String getFUAContentHash()
	{
		return "d8af797c79a6498259e3dc471d702fb7";
	}

	public String getDefinitionAppliesToClass()
	{
		return "Data-";
	}
	public String getAspect()
	{
		return "Model";
	}
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return traceInfo;
	}
	/**
	 * Builds a new two-element array on each call: rule-set name first, then version, both taken
	 * from the static traceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {traceInfo.getRuleSetName(),traceInfo.getRuleSetVersion()};
	}
	/**
	 * Rebinds tools and pega to the same context and clears myStepPage, so no page from an earlier
	 * run is reused before perform captures a new one.
	 */
	public void cleanForReuse(PegaAPI aContext)
	{
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey="";
	}
	private ClipboardPage	myStepPage;
	String	pz_CurrentRuleKey	= "";
	/**
	 * Property-reference arrays for setViaPropRef, with the property name in the third slot.
	 */
	public static final String[]	pRef_2	= {"", "", "pyIsTagged", ""};
	public static final String[]	pRef_4	= {"", "", "pyRuleSetName", ""};

	/**
	 * Assigned once in the static block below and shared across runs.
	 */
	private static final ScalarValueQuery	ruleSetQuery;

	private static final RuleTraceInfo	traceInfo	=	new RuleTraceInfo("RULE-OBJ-MODEL DATA- PYDEFAULT #20180713T135510.697 GMT","Data- pyDefault","Pega-Desktop","08-01-01","20180713T135510.697 GMT");

	static {
		//	Builds query to return .pyRuleSet property value
		ruleSetQuery = FUAUtil.createQueryBuilder().scalarProperty("pyRuleSet").buildScalarValueQuery();
	}

}
