/*
 * Sets eight properties of the step page in a fixed order each time perform runs: caption,
 * condition, field, default value, overriding style, visible, read-only and read-only condition.
 * Every step passes an empty string as the value. Each step fetches the SOURCE and TARGET pages
 * only to report them through actionProlog and actionEpilog, while the write goes to myStepPage,
 * which is captured once at the start. There is no conditional step, so the sequence runs all
 * eight steps unless a call throws. The constructor calls cleanForReuse to rebind the context for
 * reuse. Static blocks build the metadata, dependency list and trace info returned by the getters.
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

@SuppressWarnings("unchecked")
public class ra_model_pzsectionbodyelementsmodel_e547fde0ef353c0dca8e39b0660cc04f extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	  /**
	   * Declared for this rule, but none of the methods below write to it.
	   */
	  private static final LogHelper log = new LogHelper("Rule_Obj_Model.pzSectionBodyElementsModel.Embed_Harness_HeaderElements.Model");
	
	  /**
	   * Constructor -- Creates and initializes an instance of this rule
	   */
	  public ra_model_pzsectionbodyelementsmodel_e547fde0ef353c0dca8e39b0660cc04f(PegaAPI aCtx)
	  {
	    // A new instance and a recycled one both start from the state cleanForReuse sets.
	    cleanForReuse(aCtx);
	  }
	
	  /**
	   * Runs this rule
	   */
	  public void perform()
	  {
	    HashStringMap keyMap = new HashStringMap();
	    keyMap.putString("pxObjClass", "Rule-Obj-Model");
	    RuleTraceInfo ti = traceInfo;
	    // modelProlog and the two calls after it are outside the try, so a throw from them skips
	    // modelEpilog. Every exit after the try begins reaches the finally.
	    pega.modelProlog(ti);
	    
		// The flag is true if any one of the four begin/end trace events is enabled for this
		// rule's trace info.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", ti) || pega.isTraceEnabled("Data Transform End", ti) || pega.isTraceEnabled("Action Begin", ti) || pega.isTraceEnabled("Action End", ti));
		// All eight writes go to this page. A new step should use myStepPage rather than fetching
		// the page again.
		this.myStepPage = tools.getStepPage();
	    try {
	    do
	      {
	        ClipboardPage src = null, dst = null;
	
	        // STEP 001:  Set .pyCaption[1].sIN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        // These pages are used only for tracing. The property write below does not take them.
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "1", "Set .pyCaption", src, dst);
	        // The type tag varies between steps ("sIN" here, "sTN" for most, "sSN" for step 7).
	        // When editing a step, keep the tag that belongs to that property.
	        pega.setViaPropRef(".pyCaption", pRef_1, this.myStepPage, "", "sIN", false, true);
	        actionEpilog(ti, "1", "Set .pyCaption", src, dst);
	
	
	        // STEP 002:  Set .pyCondition[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "2", "Set .pyCondition", src, dst);
	        pega.setViaPropRef(".pyCondition", pRef_2, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "2", "Set .pyCondition", src, dst);
	
	
	        // STEP 003:  Set .pyField[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "3", "Set .pyField", src, dst);
	        pega.setViaPropRef(".pyField", pRef_3, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "3", "Set .pyField", src, dst);
	
	
	        // STEP 004:  Set .pyDefaultValue[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "4", "Set .pyDefaultValue", src, dst);
	        pega.setViaPropRef(".pyDefaultValue", pRef_4, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "4", "Set .pyDefaultValue", src, dst);
	
	
	        // STEP 005:  Set .pyOverridingStyle[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "5", "Set .pyOverridingStyle", src, dst);
	        pega.setViaPropRef(".pyOverridingStyle", pRef_5, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "5", "Set .pyOverridingStyle", src, dst);
	
	
	        // STEP 006:  Set .pyVisible[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "6", "Set .pyVisible", src, dst);
	        pega.setViaPropRef(".pyVisible", pRef_6, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "6", "Set .pyVisible", src, dst);
	
	
	        // STEP 007:  Set .pyReadOnly[1].sSN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "7", "Set .pyReadOnly", src, dst);
	        // This is the one step tagged "sSN", even though its value is the same empty string as
	        // the others.
	        pega.setViaPropRef(".pyReadOnly", pRef_7, this.myStepPage, "", "sSN", false, true);
	        actionEpilog(ti, "7", "Set .pyReadOnly", src, dst);
	
	
	        // STEP 008:  Set .pyReadOnlyCondition[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "8", "Set .pyReadOnlyCondition", src, dst);
	        // This is the last step. After it, the loop condition ends the block and control goes
	        // straight to the finally.
	        pega.setViaPropRef(".pyReadOnlyCondition", pRef_8, this.myStepPage, "", "sTN", false, true);
	        actionEpilog(ti, "8", "Set .pyReadOnlyCondition", src, dst);
	
	      } while (false); // to allow BREAK statements from any step

	    } catch (RuntimeException e) {
	      // The failure is traced with its exception and then rethrown unchanged. The finally
	      // still closes the model trace.
	      traceActionEnd(ti,null,e);
	      throw e;  // continue to modelEpilog()
	    }
	    finally
	    {
	     modelEpilog(ti);
	    }
	  }
	  
	  //------------------------------------------------------------------------
	  // BEGIN A Block of Generated Metadata
	  //------------------------------------------------------------------------
	  
	  private static final Map metaData;
	  private static final String[] dependencies;
	  private static final DependentRuleInfo[] dependentRuleInfos;
	  static{
	    metaData = new HashMap(1);
	    // The single entry holds the string "false" under this key.
	    metaData.put(".pyCallSuperClassModel","false"); 
	    // Lists this rule's own key as its one dependency, matching the single DependentRuleInfo
	    // below.
	    dependencies = new String[]{ "Rule-Obj-Model:PZSECTIONBODYELEMENTSMODEL" }; 
	    dependentRuleInfos = new DependentRuleInfo[]
	     {new DependentRuleInfo( "PZSECTIONBODYELEMENTSMODEL"
	                            ,"Rule-Obj-Model"
	                            ,"EMBED-HARNESS-HEADERELEMENTS"
	                            ,false
	                            ,""
	                            ,"Pega-UIDesign"
	                            ,"08-01-01"
	                            ,"RULE-OBJ-MODEL EMBED-HARNESS-HEADERELEMENTS PZSECTIONBODYELEMENTSMODEL #20180713T133934.037 GMT"
	                            ,"!PZSECTIONBODYELEMENTSMODEL"
	                            ,true
	                            ,false
	                            ,"ABSOLUTE_ULTIMATE_STEP_PAGE"
	                            ,1080504754)
	     };
	  }
	  
	  /**
	   * Returns the shared static map itself, not a copy, so every instance and caller sees the
	   * same object.
	   */
	  public Map getMetadata()
	  {
	    return metaData;
	  }
	  
	  //------------------------------------------------------------------------
	  // END Block of Generated Metadata
	  //------------------------------------------------------------------------
	  
	  private static final int CODE_CONTINUE = 0;
	  private static final int CODE_EXIT_ITERATION = 1;
	  private static final int CODE_EXIT_MODEL = 2;
	  
	  /**
	   * Set at the start of perform and cleared by cleanForReuse.
	   */
	  private ClipboardPage myStepPage;
	  
	  public void fuaInit() {
	  }
	  
	  /**
	   * Both lifecycle hooks have empty bodies, so this rule has nothing to set up or release.
	   */
	  public void fuaDestroy() {}
	  
	  public String[] getUsedRules() {
	    return dependencies;
	  }
	  
	  public DependentRuleInfo[] getDependentRuleInfos() {
	    return dependentRuleInfos;
	  }
	  
	  //------------------------------------------------------------------------
	  // BEGIN A Block of Generated FUA Code
	  //------------------------------------------------------------------------
	  
	  public static String getFUAContentHash() {
	    // Returns a fixed literal. Being static, it can be read without an instance.
	    return "497f89447dec91258859996e562c88a6";
	  }
	  
	  //------------------------------------------------------------------------
	  // END Block of Generated FUA Code
	  //------------------------------------------------------------------------
	  
	//------------------------------------------------------------------------
	// BEGIN A Block of Generated Cross-Reference Code
	//------------------------------------------------------------------------
	
	public String getDefinitionAppliesToClass(){
	  return "Embed-Harness-HeaderElements";
	}
	
	public String getAspect(){
	  return "Model";
	}
	
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
	  return traceInfo;
	}
	
	public static String[] getRuleSetForUnqualifiedVersion() {
	  // Builds a new two-element array on each call: the rule-set name first, then the version,
	  // both taken from traceInfo.
	  return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
	}
	
	//------------------------------------------------------------------------
	// END Block of Generated Cross-Reference Code
	//------------------------------------------------------------------------
	
	
	
	//------------------------------------------------------------------------
	// BEGIN A Block of Generated Constructors and Cleanup Code
	//------------------------------------------------------------------------
	
	public void cleanForReuse(PegaAPI aCtx)
	{
	    tools = aCtx;
	    // tools and pega end up referring to the same context object. The code uses tools for the
	    // step page and pega for the trace and property calls.
	    pega = aCtx;
	    // Clearing the page means a reused instance does not hold the previous run's page until
	    // perform sets it again.
	    this.myStepPage = null;   //The page associated with this rule
	    currentRuleKey = "";
	}
	String currentRuleKey = "";
	
	
	//------------------------------------------------------------------------
	// END Block of Generated Constructors and Cleanup Code
	//------------------------------------------------------------------------
	
	//------------------------------------------------------------------------
	// BEGIN A Static definition of Refs
	//------------------------------------------------------------------------
	public static final String[] pRef_2 = { "","","pyCondition","" };
	/**
	 * Each pRef array is used by exactly one step, matched by number to the step that writes that
	 * property.
	 */
	public static final String[] pRef_6 = { "","","pyVisible","" };
	public static final String[] pRef_1 = { "","","pyCaption","" };
	public static final String[] pRef_3 = { "","","pyField","" };
	public static final String[] pRef_4 = { "","","pyDefaultValue","" };
	public static final String[] pRef_7 = { "","","pyReadOnly","" };
	public static final String[] pRef_8 = { "","","pyReadOnlyCondition","" };
	public static final String[] pRef_5 = { "","","pyOverridingStyle","" };
	
	
	//------------------------------------------------------------------------
	// END Definitions of Refs
	//------------------------------------------------------------------------
	
	
	
	
	
	//------------------------------------------------------------------------
	// BEGIN Auto Generated Trace Info Creation Code
	//------------------------------------------------------------------------
	
	
	  private static final RuleTraceInfo traceInfo;
	  
	  static {
	    // Built once when the class loads. It is passed as ti to every prolog and epilog call and
	    // returned by getTraceInfoForUnqualifiedVersion.
	    traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-HARNESS-HEADERELEMENTS PZSECTIONBODYELEMENTSMODEL #20180713T133934.037 GMT",
	                                            "Embed-Harness-HeaderElements pzSectionBodyElementsModel",
	                                            "Pega-UIDesign",
	                                            "08-01-01",
	                                            "20180713T133934.037 GMT");
	  }
	  
	//------------------------------------------------------------------------
	// END Auto Generated Trace Info Creation Code
	//------------------------------------------------------------------------


}
