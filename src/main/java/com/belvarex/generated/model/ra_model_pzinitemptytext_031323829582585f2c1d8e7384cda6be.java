/*
 * Fills the font fields of the step page in a set order each time perform runs: face, weight,
 * justify, size 8, size unit "pt", theme reference, use-custom flag and colour. Each step fetches
 * the SOURCE and TARGET pages only to report them through actionProlog and actionEpilog, while the
 * write itself always goes to myStepPage, which is captured once when the run starts. The theme
 * reference first takes the textPreset parameter, then is overwritten by a default style reference
 * when that parameter is the text "null". The constructor calls cleanForReuse to bind the context,
 * so one instance can be run again. Static blocks build the metadata, dependency list and trace
 * info that the getters return.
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

@SuppressWarnings("unchecked")
public class ra_model_pzinitemptytext_031323829582585f2c1d8e7384cda6be extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	  /**
	   * Only whenCondition uses this logger, to record an evaluation failure before wrapping and
	   * rethrowing it.
	   */
	  private static final LogHelper log = new LogHelper("Rule_Obj_Model.pzInitEmptyText.Embed_Skin_Font.Model");
	
	  /**
	   * Constructor -- Creates and initializes an instance of this rule
	   */
	  public ra_model_pzinitemptytext_031323829582585f2c1d8e7384cda6be(PegaAPI aCtx)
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
	    // modelProlog and the two calls after it sit outside the try, so if one of them throws,
	    // the finally never calls modelEpilog. Once the try is entered, every exit path is paired
	    // with modelEpilog.
	    pega.modelProlog(ti);
	    
		// The flag is true if any one of the four begin/end trace events is enabled for this
		// rule's trace info.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", ti) || pega.isTraceEnabled("Data Transform End", ti) || pega.isTraceEnabled("Action Begin", ti) || pega.isTraceEnabled("Action End", ti));
		// Every step writes to this one page. A new step should use myStepPage rather than
		// fetching the step page again.
		this.myStepPage = tools.getStepPage();
	    try {
	    do
	      {
	        ClipboardPage src = null, dst = null;
	
	        // STEP 001:  Set .pyFace[1].stN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "1", "Set .pyFace", src, dst);
	        // The value, type tag and trailing flags are passed exactly as the other steps pass
	        // them. Copy this pattern when adding a step.
	        pega.setViaPropRef(".pyFace", pRef_1, this.myStepPage, "(use overall)", "stN", false, true);
	        actionEpilog(ti, "1", "Set .pyFace", src, dst);
	
	
	        // STEP 002: Set .pyFontWeight
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "2", "Set .pyFontWeight", src, dst);
	        pega.setViaPropRef(".pyFontWeight", pRef_2, this.myStepPage, "normal", "stN", false, true);
	        actionEpilog(ti, "2", "Set .pyFontWeight", src, dst);
	
	
	        // STEP 003:  Set .pyJustify[1].stN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "3", "Set .pyJustify", src, dst);
	        pega.setViaPropRef(".pyJustify", pRef_3, this.myStepPage, "left", "stN", false, true);
	        actionEpilog(ti, "3", "Set .pyJustify", src, dst);
	
	
	        // STEP 004:  Set .pySize[1].sTI
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "4", "Set .pySize", src, dst);
	        // This is the only step that passes an int instead of a string, tagged "sTI". Together
	        // with step 5, the font size becomes 8 "pt".
	        pega.setViaPropRef(".pySize", pRef_4, this.myStepPage, 8, "sTI", false, true);
		    actionEpilog(ti, "4", "Set .pySize", src, dst);
	
	        // STEP 005:  Set .pySizeUnit[1].stN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "5", "Set .pySizeUnit", src, dst);
	        pega.setViaPropRef(".pySizeUnit", pRef_5, this.myStepPage, "pt", "stN", false, true);
	        actionEpilog(ti, "5", "Set .pySizeUnit", src, dst);
	
	
	        // STEP 006:  Set .pyThemePropertyRef[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "6", "Set .pyThemePropertyRef", src, dst);
	        // The raw parameter is cast to String. A value of another type throws
	        // ClassCastException, which the outer catch traces and rethrows.
	        pega.setViaPropRef(".pyThemePropertyRef", pRef_6, this.myStepPage, ((String)tools.getParamValue("textPreset")), "sTN", false, true);
	        actionEpilog(ti, "6", "Set .pyThemePropertyRef", src, dst);
	
	        //STEP 007:  WHEN
	        //Inline Expression: param.textPreset=="null"
	        if(whenCondition(ti))
	        {
	          //STEP 008:  WHEN:  Reset .pyThemePropertyRef to the default text style
	          dst = pega.getScopedStepContext("TARGET");
	          // Unlike the Set steps, the when step passes no source page to the trace calls.
	          actionProlog(ti, "8", "When", null, dst);
	          // In the shown code, whenStep always returns CODE_CONTINUE, so control reaches
	          // actionEpilog and step 9. The exit path traces an exit and returns, and the finally
	          // still runs modelEpilog.
	          if(whenStep(ti)==CODE_EXIT_MODEL) {
	            traceActionEnd(ti,"Exit Data Transform",null);
	            return;
	          }
	          actionEpilog(ti, "8", "When", null, dst);
	        }
	
	        // STEP 009:  Set .pyUseCustom[1].stN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "9", "Set .pyUseCustom", src, dst);
	        // The flag is written as the string "true", not a boolean.
	        pega.setViaPropRef(".pyUseCustom", pRef_7, this.myStepPage, "true", "stN", false, true);
	        actionEpilog(ti, "9", "Set .pyUseCustom", src, dst);
	
	
	        // STEP 010:  Set .pyColor[1].sTN
	        src = pega.getScopedStepContextIfPresent("SOURCE");
	        dst = pega.getScopedStepContextIfPresent("TARGET");
	        actionProlog(ti, "10", "Set .pyColor", src, dst);
	        // The colour is set after the when branch, so it is applied whatever textPreset holds.
	        pega.setViaPropRef(".pyColor", pRef_8, this.myStepPage, "#171717", "sTN", false, true);
	        actionEpilog(ti, "10", "Set .pyColor", src, dst);
	
	      } while (false); // to allow BREAK statements from any step

	    } catch (RuntimeException e) {
	      // The failure is traced with its exception and then rethrown unchanged. Callers see the
	      // original exception after the finally runs.
	      traceActionEnd(ti,null,e);
	      throw e;  // continue to modelEpilog()
	    }
	    finally
	    {
	     modelEpilog(ti);
	    }
	  }
	
	  /**
	   * Evaluates When Inline Expression
	   */
	  private boolean whenCondition(RuleTraceInfo ti)
	  {
		boolean evaluateComplete=true;
	    // The frame is pushed before the try, so the finally hands it to the FUAUtil check both on
	    // a normal return and on a throw.
	    PRStackFrame sf = pega.pushStackFrame("When", null, false, true);
	    try
	    {
	      pega.activityStepWhenExpressionProlog(ti, "param.textPreset==\"null\"");
          try
          {
            // The parameter is compared with the four-letter text "null". For example, "null"
            // gives true and step 8.1 replaces the theme reference, while "Heading" gives false
            // and step 6's value stays. A Java null parameter makes equals throw
            // NullPointerException, which the catch below wraps.
            boolean ruleStepInline_ce = (((((String)tools.getParamValue("textPreset"))).equals("null")));
            pega.activityStepWhenExpressionEpilog(ti, "param.textPreset==\"null\"", ruleStepInline_ce);
            return ruleStepInline_ce;                              
          }
          catch(RuntimeException ex)
          {
            log.error("Exception caught while evaluating when", ex);
            // The wrapped message starts with the expression text, then the original message, and
            // the cause is kept.
            throw new IndeterminateConditionalException("param.textPreset==\"null\" "+ex.getMessage(), ex);                    
          }
	    }
	    finally{
		      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, evaluateComplete, sf);
		 }
	  }
	
	  /**
	   * Corresponds to STEP: 8.1
	   */
	  private int whenStep(RuleTraceInfo ti)
	  {
	   ClipboardPage src, dst;
	   src = pega.getScopedStepContextIfPresent("SOURCE");
	   dst = pega.getScopedStepContextIfPresent("TARGET");
	   actionProlog(ti, "8.1", "Set .pyThemePropertyRef", src, dst);
	   // Uses the same pRef_6 as step 6, so this overwrites the parameter value written there with
	   // a fixed default reference.
	   pega.setViaPropRef(".pyThemePropertyRef", pRef_6, this.myStepPage, "1.pyStyles(Default).pyText(Default)", "sTN", false, true);
	   actionEpilog(ti, "8.1", "Set .pyThemePropertyRef", src, dst);
	   // Returning CODE_CONTINUE lets perform go on to step 9.
	   return CODE_CONTINUE;
	  }
	  
	  //------------------------------------------------------------------------
	  // BEGIN A Block of Generated Metadata
	  //------------------------------------------------------------------------
	  
	  private static final Map metaData;
	  private static final String[] dependencies;
	  private static final DependentRuleInfo[] dependentRuleInfos;
	  static{
	    metaData = new HashMap(1);
	    // The single entry holds the string "true" under this key.
	    metaData.put(".pyCallSuperClassModel","true"); 
	    // Lists this rule's own key as its one dependency, matching the single DependentRuleInfo
	    // below.
	    dependencies = new String[]{ "Rule-Obj-Model:PZINITEMPTYTEXT" }; 
	    dependentRuleInfos = new DependentRuleInfo[]
	     {new DependentRuleInfo( "PZINITEMPTYTEXT"
	                            ,"Rule-Obj-Model"
	                            ,"EMBED-SKIN-FONT"
	                            ,false
	                            ,""
	                            ,"Pega-UIDesign"
	                            ,"08-01-01"
	                            ,"RULE-OBJ-MODEL EMBED-SKIN-FONT PZINITEMPTYTEXT #20180713T133940.380 GMT"
	                            ,"!PZINITEMPTYTEXT"
	                            ,true
	                            ,false
	                            ,"ABSOLUTE_ULTIMATE_STEP_PAGE"
	                            ,2047851892)
	     };
	  }
	  
	  /**
	   * Returns the shared static map itself, so every instance and caller sees the same object.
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
	  /**
	   * perform compares whenStep's result against this code to decide whether to stop the run
	   * early.
	   */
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
	    return "b6fe390f9c998371cfa9832252d7a949";
	  }
	  
	  //------------------------------------------------------------------------
	  // END Block of Generated FUA Code
	  //------------------------------------------------------------------------
	  
	//------------------------------------------------------------------------
	// BEGIN A Block of Generated Cross-Reference Code
	//------------------------------------------------------------------------
	
	public String getDefinitionAppliesToClass(){
	  return "Embed-Skin-Font";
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
	    // step page and parameters, and pega for the trace and property calls.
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
	public static final String[] pRef_1 = { "","","pyFace","" };
	/**
	 * Shared by step 6 and step 8.1, so both write the same property.
	 */
	public static final String[] pRef_6 = { "","","pyThemePropertyRef","" };
	public static final String[] pRef_4 = { "","","pySize","" };
	public static final String[] pRef_3 = { "","","pyJustify","" };
	public static final String[] pRef_8 = { "","","pyColor","" };
	public static final String[] pRef_7 = { "","","pyUseCustom","" };
	public static final String[] pRef_5 = { "","","pySizeUnit","" };
	public static final String[] pRef_2 = { "","","pyFontWeight","" };
	
	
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
	    traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-SKIN-FONT PZINITEMPTYTEXT #20180713T133940.380 GMT",
	                                            "Embed-Skin-Font pzInitEmptyText",
	                                            "Pega-UIDesign",
	                                            "08-01-01",
	                                            "20180713T133940.380 GMT");
	  }
	  
	//------------------------------------------------------------------------
	// END Auto Generated Trace Info Creation Code
	//------------------------------------------------------------------------


}
