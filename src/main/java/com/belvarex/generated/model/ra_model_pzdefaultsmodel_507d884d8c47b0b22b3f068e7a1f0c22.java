/*
 * Fills five display properties on the current step page with fixed default values, wrapped in the
 * model tracing protocol. The constructor and cleanForReuse bind the runtime context to both tools
 * and pega and clear the step page, so perform must follow one of them. perform then reads the
 * step page and runs the five sets in a fixed order, each bracketed by actionProlog and
 * actionEpilog. It ends with modelEpilog once its try block is reached. The static arrays and map
 * describe the rule to the runtime: its metadata flag, the rules it uses, and one trace identity
 * shared by all instances.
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

/**
  *ra_model_pzdefaultsmodel_507d884d8c47b0b22b3f068e7a1f0c22 (pzdefaultsmodel)
  *Model rule pzDefaultsModel of class Embed-Display-Table-Restricted.
  */ 

public class ra_model_pzdefaultsmodel_507d884d8c47b0b22b3f068e7a1f0c22
	extends AbstractModel implements Activity, FUASupport, FUAReusable,MetadataAvail
	{
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzDefaultsModel.Embed_Display_Table_Restricted.Model");

	 /**
	  * First construction and reuse share one path, because the constructor only delegates to
	  * cleanForReuse; any new per-instance state must be reset there.
	  */
	 public ra_model_pzdefaultsmodel_507d884d8c47b0b22b3f068e7a1f0c22( PegaAPI aContext)
	 {
		 cleanForReuse(aContext);
	 }


	/**
	 * Runs prolog, trace flag, step-page lookup, five property sets and epilog in that order. A
	 * RuntimeException from any step is reported to tracing and rethrown unchanged, and nothing
	 * here undoes the steps that already ran.
	 */
	public void perform()
	{
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo pz_CurrentTraceInfo = traceInfo;

        pega.modelProlog(pz_CurrentTraceInfo);

        // The transform counts as traced if any one of four event types is enabled. This is
        // evaluated once per call, so a tracing change during a run applies only from the next
        // perform.
        setDataTransformBeingTraced(
        pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

        // The step page is read fresh on each run, and cleanForReuse nulls it, so every set below
        // depends on this line running first.
        myStepPage=tools.getStepPage();

        ClipboardPage source_1 = null;
        ClipboardPage target_1 = null;
        ClipboardPage source_2 = null;
        ClipboardPage target_2 = null;
        ClipboardPage source_3 = null;
        ClipboardPage target_3 = null;
        ClipboardPage source_4 = null;
        ClipboardPage target_4 = null;
        ClipboardPage source_5 = null;
        ClipboardPage target_5 = null;

        try { 

                        // Tracer Index: 1

    source_1 = pega.getScopedStepContextIfPresent("SOURCE");
    // SOURCE and TARGET are looked up again before every step rather than once, and are passed
    // only to the prolog and epilog, never to the set itself.
    target_1 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "1","Set .pyCellHeader", source_1, target_1 );            

    // Writes the text false through pRef_1, whose third slot holds the same property name. Its
    // fifth argument differs from that of steps 2, 4 and 5, so copy a step's flag string unchanged
    // when editing it.
    pega.setViaPropRef( ".pyCellHeader", pRef_1, myStepPage, "false", "sSN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "1","Set .pyCellHeader", source_1, target_1 );

                        // Tracer Index: 2

    source_2 = pega.getScopedStepContextIfPresent("SOURCE");
    target_2 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "2","Set .pyInlineStyle", source_2, target_2 );            

    // Steps 2, 4 and 5 pass an empty string as the value, so these properties end up holding empty
    // text rather than being left as they were.
    pega.setViaPropRef( ".pyInlineStyle", pRef_2, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "2","Set .pyInlineStyle", source_2, target_2 );

                        // Tracer Index: 3

    source_3 = pega.getScopedStepContextIfPresent("SOURCE");
    target_3 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "3","Set .pyRestrictedType", source_3, target_3 );            

    // The only step that writes a value other than false or empty, the text NONE; its flag string
    // also differs from every other step.
    pega.setViaPropRef( ".pyRestrictedType", pRef_3, myStepPage, "NONE", "stN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "3","Set .pyRestrictedType", source_3, target_3 );

                        // Tracer Index: 4

    source_4 = pega.getScopedStepContextIfPresent("SOURCE");
    target_4 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "4","Set .pyCellId", source_4, target_4 );            

    pega.setViaPropRef( ".pyCellId", pRef_4, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "4","Set .pyCellId", source_4, target_4 );

                        // Tracer Index: 5

    source_5 = pega.getScopedStepContextIfPresent("SOURCE");
    target_5 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "5","Set .pyHeaderStyle", source_5, target_5 );            

    pega.setViaPropRef( ".pyHeaderStyle", pRef_5, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "5","Set .pyHeaderStyle", source_5, target_5 );

  }
  catch( RuntimeException e )
  {   
      // Closes the open trace action with the exception before rethrowing. Only RuntimeException
      // is caught, so an Error skips this call but still reaches the finally block.
      traceActionEnd( pz_CurrentTraceInfo, null, e );
        
        throw e;    
  }
  finally
  { 
      // Runs on success and failure alike, giving one epilog for the modelProlog call made before
      // the try block.
      modelEpilog( pz_CurrentTraceInfo );   

  }  
}

    /**
     * Filled once by the static block and shared by every instance. getMetadata returns this same
     * map, not a copy, so callers must not modify it.
     */
    private static final Map metaData = new HashMap( 1 );  
	static
	{
        metaData.put(".pyCallSuperClassModel", "true");
	}
	 
	  
	public Map getMetadata()    
	{
 		return metaData;   
    }
 
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }
    /**
     * Holds only this rule's own key in Rule-Obj-Model:NAME form; getUsedRules returns this shared
     * array itself.
     */
    private static final String[]dependencies={
        "Rule-Obj-Model:PZDEFAULTSMODEL"
   };	
   
    
    public String[]getUsedRules()
     {
   	   return dependencies; 
   }
    
    
    private static final DependentRuleInfo[] dependentRuleInfos={
        new DependentRuleInfo("PZDEFAULTSMODEL","Rule-Obj-Model","EMBED-DISPLAY-TABLE-RESTRICTED",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-RESTRICTED PZDEFAULTSMODEL #20180713T133934.016 GMT","!PZDEFAULTSMODEL",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1270922706)
    };


  
    public DependentRuleInfo[] getDependentRuleInfos()
    {
   	   return dependentRuleInfos; 
    }
   
   /**
    * A per-class constant that needs no instance, so it can be read without constructing the
    * model.
    */
   public static String getFUAContentHash() {
       return "26bf04cd8cbd8a8eaec38ba9270a4248";
   }
   
    private static final int CODE_CONTINUE=0;
    private static final int CODE_EXIT_ITERATION=1;
    private static final int CODE_EXIT_MODEL=2;
    private ClipboardPage myStepPage;
   
/**
  * This Rule Applies To Class.
  */
    public String getDefinitionAppliesToClass(){
	    return "Embed-Display-Table-Restricted";
	}
/**
  * The rule aspect.
  */
	public String getAspect(){
	return "Model";
	}
	
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
       return traceInfo;
    }

    /**
     * Works without an instance because traceInfo is static. It builds a new two-element array,
     * rule-set name then version, on each call, unlike the shared arrays returned by the other
     * getters.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
       return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }    
    
    /**
     * Points both context fields at the same object and clears the step page and rule key. A
     * reused instance must pass through here before perform, which then reloads the step page.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
    	 tools = aContext;
         pega = aContext;
        
            myStepPage =null;
    	pz_CurrentRuleKey ="";
    }
    
    
    String pz_CurrentRuleKey ="";
	

    /**
     * Property references hold the property name in the third slot, with the other slots empty.
     * They are declared out of step order, but each pRef_n names the property set in step n.
     */
    public static final String[] pRef_4 = {
	 	"","", "pyCellId", ""
	 };  
	
	public static final String[] pRef_3 = {
	 	"","", "pyRestrictedType", ""
	 };  
	
	public static final String[] pRef_5 = {
	 	"","", "pyHeaderStyle", ""
	 };  
	
	public static final String[] pRef_1 = {
	 	"","", "pyCellHeader", ""
	 };  
	
	public static final String[] pRef_2 = {
	 	"","", "pyInlineStyle", ""
	 };  
    
    /**
     * One trace identity used for every instance and every run; perform passes it to the prolog,
     * each action call, the error path and the epilog.
     */
    private static final RuleTraceInfo traceInfo =  
    	new RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-RESTRICTED PZDEFAULTSMODEL #20180713T133934.016 GMT", "Embed-Display-Table-Restricted pzDefaultsModel", "Pega-UIDesign", "08-01-01","20180713T133934.016 GMT");
    
    /************************************************************************
     ************************ END AUTO GENERATED CODE ***********************
     ************************************************************************/
}
