/*
 * Copies the page found under D_pxGetRecordManagementPreferences onto the step's primary page as
 * one traced step, "Set Primary". perform() opens a model trace, records whether data-transform or
 * action tracing is on, and runs the copy between actionProlog and actionEpilog. A
 * RuntimeException is reported to traceActionEnd and rethrown, and modelEpilog closes the trace on
 * both paths. The static block builds the metadata, dependency list and trace info once, and the
 * accessors return them. cleanForReuse resets per-use state so one instance can serve a new
 * context.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pzgetrecordmanagementpreferences_922d16338346969e7a2b3968a945ed90 extends com.lanritec.belvarex.pub.runtime.AbstractModel implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.MetadataAvail
{
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzGetRecordManagementPreferences.Pega_Preference_RecordManagement.Model");

	public ra_model_pzgetrecordmanagementpreferences_922d16338346969e7a2b3968a945ed90(PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	public void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass","Rule-Obj-Model");
        //
        // Start a Model Trace
        //
        RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
        pega.modelProlog(pz_CurrentTraceInfo);
        // The flag is true when any of the four begin/end trace events is enabled for this rule's
        // trace info.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo)|| pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo)|| pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));
        myStepPage = tools.getStepPage();
        try
        {
			// SOURCE is fetched with the IfPresent variant but TARGET is not; both pages are only
			// handed to the trace calls around the step.
			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_1 = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo,"1","Set Primary",source_1,target_1);
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage = null;
				com.lanritec.belvarex.pub.clipboard.ClipboardPage targetPage = null;
				// The checks below allow for this lookup to return null.
				sourcePage = tools.findPage("D_pxGetRecordManagementPreferences",true);
				targetPage = tools.getPrimaryPage();
				// Copying is skipped only when both pages exist and are the same object, because
				// clearing the target would then wipe the source as well.
				if (targetPage == null || sourcePage == null || targetPage != sourcePage)
				{
					if (targetPage != null)
					{
						// The class name is read before clear() wipes the page. With no source
						// page, the target keeps its own class and ends up empty.
						String pageClass = (sourcePage != null)? sourcePage.getClassName() : targetPage.getClassName();
						// clear entire target page before copy
						targetPage.clear();
						// set objclass is not copied after clear
						targetPage.putString("pxObjClass",pageClass);
					}
					if (targetPage != null && sourcePage != null)
					{
						// This runs only when both pages exist. Properties are copied first and
						// the source page's messages after them.
						targetPage.putAll(sourcePage, (byte) 1);
						targetPage.addMessages(sourcePage);
					}
				}
			}
			actionEpilog(pz_CurrentTraceInfo,"1","Set Primary",source_1,target_1);

        }
        catch(RuntimeException e)
        {
                // The failing action is closed in the trace with the exception, which is then
                // rethrown unchanged to the caller.
                traceActionEnd(pz_CurrentTraceInfo, null, e);
                throw e;
        }
        finally
        {
                // This runs after success and failure alike and closes the trace opened by
                // modelProlog.
                modelEpilog(pz_CurrentTraceInfo);
        }
	}
	
    private static final Map oMetaData = new HashMap<>(1);
    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;

	public Map getMetadata()
	{
		return oMetaData;
	}
	public void fuaInit() 
	{
	}
	public void fuaDestroy() 
	{
	}
	public String[] getUsedRules()
	{
		return oDependencies;
	}
	public DependentRuleInfo[] getDependentRuleInfos() 
	{
		return oDependentRuleInfos;
	} 
	public static String getFUAContentHash()
	{
		return "13d33ac05ce41cbf1617f5696a588850";
	}

	public String getDefinitionAppliesToClass()
	{
		return "Pega-Preference-RecordManagement";
	}
	public String getAspect()
	{
		return "Model";
	}
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		 return oTraceInfo_0;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// A new two-element array of rule-set name and version is built on each call, read from
		// the static trace info.
		return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}
    /**
     * The constructor calls this too, so fresh and reused instances start alike: myStepPage stays
     * null until perform() fetches the step page.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
	private static final int CODE_CONTINUE = 0;
	private static final int CODE_EXIT_ITERATION = 1;
	private static final int CODE_EXIT_MODEL = 2;
	private com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage;
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0;
	static
	{
        oMetaData.put(".pyCallSuperClassModel","false"); 
		oDependencies = new java.lang.String[]{"Rule-Obj-Model:PZGETRECORDMANAGEMENTPREFERENCES"
					};
		oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZGETRECORDMANAGEMENTPREFERENCES","Rule-Obj-Model","PEGA-PREFERENCE-RECORDMANAGEMENT",false,"","Pega-ProcessArchitect","08-03-01","RULE-OBJ-MODEL PEGA-PREFERENCE-RECORDMANAGEMENT PZGETRECORDMANAGEMENTPREFERENCES #20190206T152849.986 GMT","!PZGETRECORDMANAGEMENTPREFERENCES",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",        567423746)
		};
		oTraceInfo_0 = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL PEGA-PREFERENCE-RECORDMANAGEMENT PZGETRECORDMANAGEMENTPREFERENCES #20190206T152849.986 GMT","Pega-Preference-RecordManagement pzGetRecordManagementPreferences","Pega-ProcessArchitect","08-03-01","20190206T152849.986 GMT");
	}
}
