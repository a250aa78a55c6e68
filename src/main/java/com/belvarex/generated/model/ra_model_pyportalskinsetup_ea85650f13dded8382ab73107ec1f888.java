/*
 * Runs a one-step data transform that sets the parameter pzUsePreferenceSkin to "always", but only
 * when isSkinCondition holds. perform opens model tracing, captures the step page, and evaluates
 * the condition in its own stack frame. If the condition is true, it calls setUsePreferenceSkin
 * inside an actionProlog/actionEpilog pair labelled "2". The finally block in perform always
 * closes tracing, whether it returns early, completes, or throws.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Same structure as the other transform; here the only state change is a parameter value, not a
 * page property.
 */
public class ra_model_pyportalskinsetup_ea85650f13dded8382ab73107ec1f888 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	/**
	 * Shared by all instances and written only when evaluating the condition throws.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyPortalSkinSetup._baseclass.Model");

	public ra_model_pyportalskinsetup_ea85650f13dded8382ab73107ec1f888(PegaAPI aContext)
	{
		// Starts a new instance in the same state as a reused one.
		cleanForReuse(aContext);
	}

	public void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model"); //$NON-NLS-1$ //$NON-NLS-2$
		final RuleTraceInfo pz_CurrentTraceInfo = traceInfo;
		pega.modelProlog(pz_CurrentTraceInfo);
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		// Captured for the run and cleared again by cleanForReuse, although the single step here
		// writes a parameter rather than the page.
		myStepPage = tools.getStepPage();
		try
		{
			// On false the method returns at once, and the finally block still calls modelEpilog.
			if(!isSkinCondition(pz_CurrentTraceInfo))
			{
				return;
			}
			
			//	Work actions in the developer portal set the preference skin flag.
			ClipboardPage pz_ActionDataPage = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "2", "When", null, pz_ActionDataPage);
			// If an exit code came back, step "2" would be closed with traceActionEnd and its
			// actionEpilog skipped.
			if(setUsePreferenceSkin(pz_CurrentTraceInfo)==CODE_EXIT_MODEL)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return;
			}
			actionEpilog(pz_CurrentTraceInfo, "2", "When", null, pz_ActionDataPage);
		}
		catch (RuntimeException rte)
		{
			// Closes the open trace action with the failure, then rethrows it as-is.
			traceActionEnd(pz_CurrentTraceInfo, null, rte); 
			throw rte;
		}
		finally
		{
			modelEpilog(pz_CurrentTraceInfo);
		}
	}

	/*
	True when param.action is one of the work actions and param.portalName is "developer", both compared in lower case.
	*/
	private boolean isSkinCondition(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		boolean checkMessage = true; 
		// Pushed before the try so the finally check always receives it, even if evaluation
		// throws.
		PRStackFrame conditionFrame= pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "(@toLowerCase(param.action) == \"createnewwork\" || @toLowerCase(param.action) == \"getnextwork\" || @toLowerCase(param.action) == \"openworkitem\"|| @toLowerCase(param.action) == \"openworkbyhandle\" || @toLowerCase(param.action) == \"openassignment\") &amp;&amp; @toLowerCase(param.portalName) == \"developer\"");
			try
			{
				// toLowerCase is resolved again for each comparison, and || stops at the first
				// match. Example: action "OpenAssignment" fails the first four tests, matches
				// "openassignment", then portalName "Developer" lowers to "developer", giving
				// true. A null lowered value would throw NullPointerException on equals, which the
				// catch below wraps.
				final boolean result = ((((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("action") })).equals("createnewwork") || ((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("action") })).equals("getnextwork") || ((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("action") })).equals("openworkitem") || ((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("action") })).equals("openworkbyhandle") || ((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("action") })).equals("openassignment")) && ((String) pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[] { tools.getParamValue("portalName") })).equals("developer"));
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "(@toLowerCase(param.action) == \"createnewwork\" || @toLowerCase(param.action) == \"getnextwork\" || @toLowerCase(param.action) == \"openworkitem\"|| @toLowerCase(param.action) == \"openworkbyhandle\" || @toLowerCase(param.action) == \"openassignment\") &amp;&amp; @toLowerCase(param.portalName) == \"developer\"", result);
				return result;

			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				// Prefixes the expression text to the message and keeps the cause, so the failing
				// condition is visible.
				throw new IndeterminateConditionalException(   "(@toLowerCase(param.action) == \"createnewwork\" || @toLowerCase(param.action) == \"getnextwork\" || @toLowerCase(param.action) == \"openworkitem\"|| @toLowerCase(param.action) == \"openworkbyhandle\" || @toLowerCase(param.action) == \"openassignment\") &amp;&amp; @toLowerCase(param.portalName) == \"developer\" " + anyException.getMessage(), anyException);  
			}
		} 
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		} 
	}


	/*
	   param.pzUsePreferenceSkin = 	"always"
	*/
	private int setUsePreferenceSkin(final RuleTraceInfo pz_CurrentTraceInfo)
	{
		// The IfPresent lookups may return nothing; these pages are only used for tracing.
		ClipboardPage pz_ActionDataPage = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage pz_ActionDataPage2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "2.1", "Set param.pzUsePreferenceSkin", pz_ActionDataPage, pz_ActionDataPage2);
		// Writes to the parameter page rather than the step page, so the value is visible to later
		// steps through param rather than as a page property.
		tools.putParamValue("pzUsePreferenceSkin", 'T',"always");
		actionEpilog(pz_CurrentTraceInfo, "2.1", "Set param.pzUsePreferenceSkin", pz_ActionDataPage, pz_ActionDataPage2);
		return CODE_CONTINUE;
	}





	/**
	 * Single-entry map shared by every instance and returned directly by getMetadata.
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
	 * Contains only this transform's own rule key, returned by getUsedRules.
	 */
	private static final String[] oDependencies = {"Rule-Obj-Model:PYPORTALSKINSETUP"};

	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
		new DependentRuleInfo("PYPORTALSKINSETUP", "Rule-Obj-Model", "@BASECLASS", false, "", "Pega-UIEngine", "08-01-01", "RULE-OBJ-MODEL @BASECLASS PYPORTALSKINSETUP #20180713T133324.653 GMT", "!PYPORTALSKINSETUP", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1034539060)
	};

	/**
	 * CODE_CONTINUE means proceed; callers test for CODE_EXIT_MODEL to stop the transform.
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
		return "5f9590bf21acda30be235e27aac98d4d";
	}

	public String getDefinitionAppliesToClass()
	{
		return "@baseclass";
	}
	public String getAspect()
	{
		return "Model";
	}
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return traceInfo;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Returns a new array on each call: rule-set name, then version, from the static
		// traceInfo.
		return new String[] {traceInfo.getRuleSetName(),traceInfo.getRuleSetVersion()};
	}
	/**
	 * Called by the constructor and before each reuse; it resets the per-run fields so that
	 * nothing carries over from an earlier context.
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

	private static final RuleTraceInfo	traceInfo	=	new RuleTraceInfo("RULE-OBJ-MODEL @BASECLASS PYPORTALSKINSETUP #20180713T133324.653 GMT","@baseclass pyPortalSkinSetup","Pega-UIEngine","08-01-01","20180713T133324.653 GMT");



}
