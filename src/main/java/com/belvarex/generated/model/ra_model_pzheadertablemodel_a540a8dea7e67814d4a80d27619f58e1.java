/*
 * Writes header-table layout properties on the step page, then fills in defaults on the page under
 * pyRows and on the page under that row's pyCells. perform() sets nine scalar properties through
 * setViaPropRef, each wrapped in actionProlog/actionEpilog as steps 1 to 9. It then scopes the
 * page that getPageValue(-1) returns from pyRows as TARGET and calls appendAndMapTo_1. That method
 * scopes the matching pyCells page as TARGET and calls appendAndMapTo_2, which applies pzCellModel
 * and sets width, height and wrap on it. Every pushed stack frame or scoped context is popped in a
 * finally block, and myStepPage is restored from each popped frame.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pzheadertablemodel_a540a8dea7e67814d4a80d27619f58e1 extends com.lanritec.belvarex.pub.runtime.AbstractModel implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.MetadataAvail
{
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzHeaderTableModel.Embed_Display_Table.Model");

	public ra_model_pzheadertablemodel_a540a8dea7e67814d4a80d27619f58e1(PegaAPI aContext)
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
			// Here both SOURCE and TARGET use the IfPresent lookup, so either may be null; they
			// are passed only to the trace calls.
			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"1","Set .pyColumnCount",source_1,target_1);
			String pzSourceVar5 = "";
			pzSourceVar5 = "1";
			// pRef_1 names the property in its third slot. The value goes in as a string even
			// though it is a count, together with a type code and two flags that are passed
			// through as they stand.
			pega.setViaPropRef(".pyColumnCount",pRef_1,myStepPage,pzSourceVar5,"sNN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"1","Set .pyColumnCount",source_1,target_1);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"2","Set .pyRowCount",source_2,target_2);
			String pzSourceVar7 = "";
			pzSourceVar7 = "1";
			pega.setViaPropRef(".pyRowCount",pRef_2,myStepPage,pzSourceVar7,"sNN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"2","Set .pyRowCount",source_2,target_2);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"3","Set .pyLayoutFormatType",source_3,target_3);
			String pzSourceVar9 = "";
			pzSourceVar9 = "FREEFORM";
			pega.setViaPropRef(".pyLayoutFormatType",pRef_3,myStepPage,pzSourceVar9,"sTN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"3","Set .pyLayoutFormatType",source_3,target_3);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"4","Set .pyLayoutFormat",source_4,target_4);
			String pzSourceVar11 = "";
			pzSourceVar11 = "CUSTOM";
			pega.setViaPropRef(".pyLayoutFormat",pRef_4,myStepPage,pzSourceVar11,"stN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"4","Set .pyLayoutFormat",source_4,target_4);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"5","Set .pyLayoutOtherFormat",source_5,target_5);
			String pzSourceVar13 = "";
			pzSourceVar13 = "";
			// Steps 5, 6, 7 and 9 all pass an empty string as the value instead of skipping the
			// property.
			pega.setViaPropRef(".pyLayoutOtherFormat",pRef_5,myStepPage,pzSourceVar13,"sTN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"5","Set .pyLayoutOtherFormat",source_5,target_5);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"6","Set .pyHeight",source_6,target_6);
			String pzSourceVar15 = "";
			pzSourceVar15 = "";
			// Height and width are set to "" at this level; the cell page gets its own values, 13
			// and 100, in appendAndMapTo_2.
			pega.setViaPropRef(".pyHeight",pRef_6,myStepPage,pzSourceVar15,"sNN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"6","Set .pyHeight",source_6,target_6);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"7","Set .pyID",source_7,target_7);
			String pzSourceVar17 = "";
			pzSourceVar17 = "";
			pega.setViaPropRef(".pyID",pRef_7,myStepPage,pzSourceVar17,"sTN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"7","Set .pyID",source_7,target_7);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"8","Set .pyUnit",source_8,target_8);
			String pzSourceVar19 = "";
			pzSourceVar19 = "PX";
			pega.setViaPropRef(".pyUnit",pRef_8,myStepPage,pzSourceVar19,"stN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"8","Set .pyUnit",source_8,target_8);

			com.lanritec.belvarex.pub.clipboard.ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
			com.lanritec.belvarex.pub.clipboard.ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
			actionProlog(pz_CurrentTraceInfo,"9","Set .pyWidth",source_9,target_9);
			String pzSourceVar21 = "";
			pzSourceVar21 = "";
			pega.setViaPropRef(".pyWidth",pRef_9,myStepPage,pzSourceVar21,"sNN",false,true);
			actionEpilog(pz_CurrentTraceInfo,"9","Set .pyWidth",source_9,target_9);

			{
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty targetProperty_1 = null;
				// myStepPage was set from tools.getStepPage() at the start of perform(), and it is
				// dereferenced here without a null check.
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty pz_10 = myStepPage.getProperty("pyRows");
				targetProperty_1 = pz_10;

				boolean pop_ctxt_page_1 = false;
				try
				{
					com.lanritec.belvarex.pub.clipboard.ClipboardPage ctxt_page_1 = null;
					// Whatever page getPageValue(-1) returns from pyRows becomes the TARGET for
					// every nested step under step 10.
					ctxt_page_1 = targetProperty_1.getPageValue(-1);
					// The returned flag records whether a push happened, so the finally block pops
					// TARGET only in that case and the scope stack stays balanced even if a nested
					// step throws.
					pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET", ".pyRows", ctxt_page_1);
					actionProlog(pz_CurrentTraceInfo,"10","Append and Map to",null,targetProperty_1);
					{
						// On CODE_EXIT_MODEL the trace is closed with "Exit Data Transform" and
						// perform() returns, skipping step 10's actionEpilog. Both finally blocks
						// still pop TARGET and run modelEpilog.
						if (appendAndMapTo_1(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
            	        {                                                                                 
		                     traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
 	            	         return;                                                                                    
                    	}                                                 	
					}
					actionEpilog(pz_CurrentTraceInfo,"10","Append and Map to",null,targetProperty_1);

				}
				finally
				{
					if(pop_ctxt_page_1)
					{
						pega.popScopedStepContext("TARGET");
					}
				}
			}

        }
        catch(RuntimeException e)
        {
                // The failing action is closed in the trace with the exception, which is then
                // rethrown unchanged.
                traceActionEnd(pz_CurrentTraceInfo, null, e);
                throw e;
        }
        finally
        {
                // This runs after the normal end, an early return and an exception alike, closing
                // the trace opened by modelProlog.
                modelEpilog(pz_CurrentTraceInfo);
        }
	}
	/**
	 * Step 10.1 reads pyCells from the current TARGET page, which is the row scoped in perform().
	 * It scopes the page that getPageValue(-1) returns as the new TARGET and delegates to
	 * appendAndMapTo_2. It passes CODE_EXIT_MODEL through from that call and otherwise returns
	 * CODE_CONTINUE.
	 */
	private int appendAndMapTo_1(RuleTraceInfo pz_CurrentTraceInfo)
	{
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty targetProperty_2 = null;
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty pz_11 = null;
			{
				PRStackFrame ctxt_frame_2 = null;
				try
				{
					// pyCells is looked up with the row as step page, not the outer step page, by
					// pushing a frame on the TARGET context.
					ctxt_frame_2 = pega.pushStackFrame(".pyCells", null, pega.getScopedStepContext("TARGET"), false, false);
					myStepPage = ctxt_frame_2.getStepPage();
					pz_11 = myStepPage.getProperty("pyCells");
				}
				finally
				{
					// Restoring from the popped frame puts myStepPage back to the page in effect
					// before the push, even if getProperty throws.
					myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_2);
				}
			}
			targetProperty_2 = pz_11;

			boolean pop_ctxt_page_2 = false;
			try
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardPage ctxt_page_2 = null;

				{
					PRStackFrame ctxt_frame_3 = null;
					try
					{
						// A second frame makes the row the step page again while getPageValue(-1)
						// runs. The page it returns is then pushed as the new TARGET.
						ctxt_frame_3 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
						myStepPage = ctxt_frame_3.getStepPage();
						ctxt_page_2 = targetProperty_2.getPageValue(-1);
						// After this push, getScopedStepContext("TARGET") inside appendAndMapTo_2
						// yields this cell page. The outer finally pops it only if the push
						// happened.
						pop_ctxt_page_2 = pega.pushScopedStepContext("TARGET", ".pyCells", ctxt_page_2);
					}
					finally
					{
						myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_3);
					}
				}
				actionProlog(pz_CurrentTraceInfo,"10.1","Append and Map to",null,targetProperty_2);
				{
					if (appendAndMapTo_2(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
                 	{                                                                                 
                         traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
					     return CODE_EXIT_MODEL;                                                                                    
                   	}                                                 	
				}
				actionEpilog(pz_CurrentTraceInfo,"10.1","Append and Map to",null,targetProperty_2);

			}
			finally
			{
				if(pop_ctxt_page_2)
				{
					pega.popScopedStepContext("TARGET");
				}
			}
		}
		return CODE_CONTINUE;
	}
	/**
	 * Runs steps 10.1.1 to 10.1.4 against the cell page scoped as TARGET: it applies pzCellModel,
	 * then sets pyWidth to "100", pyHeight to "13" and pyWrap to "false". Each step pushes its own
	 * frame on TARGET and pops it in a finally block. Every path through this method returns
	 * CODE_CONTINUE.
	 */
	private int appendAndMapTo_2(RuleTraceInfo pz_CurrentTraceInfo)
	{
		{
			PRStackFrame ctxt_frame_4 = null;
			try
			{
				ctxt_frame_4 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
				myStepPage = ctxt_frame_4.getStepPage();
				// parameter page for applied rule
				ParameterPage pz_param_1 = new ParameterPage();

				actionProlog(pz_CurrentTraceInfo,"10.1.1","Apply Data Transform pzCellModel",null,null);
				{
					// The lookup class is the step page's class, falling back to
					// "Embed-Display-Table" when the step page is null or its class name is empty.
					// For example, a cell page of class X gives a key whose pyClassName is X.
					String pz_modelClass_1 = null;
					if (myStepPage != null)
					{
						pz_modelClass_1 = myStepPage.getClassName();
					}
					if (pz_modelClass_1 == null || pz_modelClass_1.length() == 0)
					{
						pz_modelClass_1 = "Embed-Display-Table";
					}
					// The three entries select the model to apply by object class, model name and
					// class name.
					StringMap pz_modelKey_1 = new HashStringMap(3);
					pz_modelKey_1.putString("pxObjClass","Rule-Obj-Model");
					pz_modelKey_1.putString("pyModelName","pzCellModel");
					pz_modelKey_1.putString("pyClassName", pz_modelClass_1);
					// This runs before the three property sets below, so those writes come after
					// anything pzCellModel itself writes.
					tools.applyModel(myStepPage, pz_modelKey_1, pz_param_1);
				}
				actionEpilog(pz_CurrentTraceInfo,"10.1.1","Apply Data Transform pzCellModel",null,null);

			}
			finally
			{
				myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_4);
			}
		}
		com.lanritec.belvarex.pub.clipboard.ClipboardPage source_10 = null;
		com.lanritec.belvarex.pub.clipboard.ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo,"10.1.2","Set .pyWidth",source_10,target_10);
		{
			String pzSourceVar12 = "";
			pzSourceVar12 = "100";
			{
				PRStackFrame ctxt_frame_5 = null;
				try
				{
					// The frame's step page is the TARGET cell. pRef_9 is shared with header step
					// 9 because each pRef array names only a property, not a page; the page comes
					// from myStepPage.
					ctxt_frame_5 = pega.pushStackFrame("Embed-Display-Table-Cell", null, pega.getScopedStepContext("TARGET"), false, false);
					myStepPage = ctxt_frame_5.getStepPage();
					pega.setViaPropRef(".pyWidth",pRef_9,myStepPage,pzSourceVar12,"sNN",false,true);
				}
				finally
				{
					myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_5);
				}
			}
		}
		actionEpilog(pz_CurrentTraceInfo,"10.1.2","Set .pyWidth",source_10,target_10);

		com.lanritec.belvarex.pub.clipboard.ClipboardPage source_11 = null;
		com.lanritec.belvarex.pub.clipboard.ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo,"10.1.3","Set .pyHeight",source_11,target_11);
		{
			String pzSourceVar14 = "";
			pzSourceVar14 = "13";
			{
				PRStackFrame ctxt_frame_7 = null;
				try
				{
					ctxt_frame_7 = pega.pushStackFrame("Embed-Display-Table-Cell", null, pega.getScopedStepContext("TARGET"), false, false);
					myStepPage = ctxt_frame_7.getStepPage();
					// pRef_6 is reused in the same way as header step 6, with the value "13"
					// written to the cell page.
					pega.setViaPropRef(".pyHeight",pRef_6,myStepPage,pzSourceVar14,"sNN",false,true);
				}
				finally
				{
					myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_7);
				}
			}
		}
		actionEpilog(pz_CurrentTraceInfo,"10.1.3","Set .pyHeight",source_11,target_11);

		com.lanritec.belvarex.pub.clipboard.ClipboardPage source_12 = null;
		com.lanritec.belvarex.pub.clipboard.ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo,"10.1.4","Set .pyWrap",source_12,target_12);
		{
			String pzSourceVar16 = "";
			pzSourceVar16 = "false";
			{
				PRStackFrame ctxt_frame_9 = null;
				try
				{
					ctxt_frame_9 = pega.pushStackFrame("Embed-Display-Table-Cell", null, pega.getScopedStepContext("TARGET"), false, false);
					myStepPage = ctxt_frame_9.getStepPage();
					// This is the only step that writes pyWrap, through pRef_17, and the value
					// "false" is passed as a string.
					pega.setViaPropRef(".pyWrap",pRef_17,myStepPage,pzSourceVar16,"sSN",false,true);
				}
				finally
				{
					myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_9);
				}
			}
		}
		actionEpilog(pz_CurrentTraceInfo,"10.1.4","Set .pyWrap",source_12,target_12);

		return CODE_CONTINUE;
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
		return "269a7d88f130525230085a318ce185f3";
	}

	public String getDefinitionAppliesToClass()
	{
		return "Embed-Display-Table";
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
		return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}
    /**
     * The constructor calls this too, so fresh and reused instances start alike with a null
     * myStepPage and an empty rule key.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
	/**
	 * Return codes from the helper methods: perform() and appendAndMapTo_1 stop early when a
	 * helper returns CODE_EXIT_MODEL.
	 */
	private static final int CODE_CONTINUE = 0;
	private static final int CODE_EXIT_ITERATION = 1;
	private static final int CODE_EXIT_MODEL = 2;
	/**
	 * This is the page that setViaPropRef writes into. It is reassigned on every frame push and
	 * pop to follow the current frame's step page.
	 */
	private com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage;
	/**
	 * Each pRef array has four slots, with the property name in the third and the rest empty; each
	 * is passed to setViaPropRef with the matching property name.
	 */
	public final static String[] pRef_17 = new String[]{"","","pyWrap",""};
	public final static String[] pRef_2 = new String[]{"","","pyRowCount",""};
	public final static String[] pRef_7 = new String[]{"","","pyID",""};
	public final static String[] pRef_9 = new String[]{"","","pyWidth",""};
	public final static String[] pRef_1 = new String[]{"","","pyColumnCount",""};
	public final static String[] pRef_4 = new String[]{"","","pyLayoutFormat",""};
	public final static String[] pRef_6 = new String[]{"","","pyHeight",""};
	public final static String[] pRef_8 = new String[]{"","","pyUnit",""};
	public final static String[] pRef_3 = new String[]{"","","pyLayoutFormatType",""};
	public final static String[] pRef_5 = new String[]{"","","pyLayoutOtherFormat",""};
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0;
	static
	{
        // Runs once at class load and fills the static fields that getMetadata, getUsedRules,
        // getDependentRuleInfos and the trace accessors return.
        oMetaData.put(".pyCallSuperClassModel","false"); 
		oDependencies = new java.lang.String[]{"Rule-Obj-Model:PZHEADERTABLEMODEL"
					};
		oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZHEADERTABLEMODEL","Rule-Obj-Model","EMBED-DISPLAY-TABLE",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL EMBED-DISPLAY-TABLE PZHEADERTABLEMODEL #20180713T133933.992 GMT","!PZHEADERTABLEMODEL",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",         -175262767)
		};
		oTraceInfo_0 = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE PZHEADERTABLEMODEL #20180713T133933.992 GMT","Embed-Display-Table pzHeaderTableModel","Pega-UIDesign","08-01-01","20180713T133933.992 GMT");
	}
}
