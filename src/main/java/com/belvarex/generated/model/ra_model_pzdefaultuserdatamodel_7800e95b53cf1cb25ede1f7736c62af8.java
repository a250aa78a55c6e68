/*
 * Fills ten user-data properties on the current step page with fixed default values, bracketing
 * each write with trace calls. cleanForReuse, which the constructor also calls, binds the runtime
 * context to tools and pega and clears the step page. perform reloads the step page, writes the
 * ten properties in step order, and on a RuntimeException reports it to tracing and rethrows. It
 * always runs modelEpilog once its try block is reached. The static members describe the rule to
 * the runtime: a metadata map whose single key is false, the used-rule list, the dependency record
 * and the shared trace identity.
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
  *ra_model_pzdefaultuserdatamodel_7800e95b53cf1cb25ede1f7736c62af8 (pzdefaultuserdatamodel)
  *Model rule pzDefaultUserDataModel of class Embed-Harness-UserData.
  */ 

public class ra_model_pzdefaultuserdatamodel_7800e95b53cf1cb25ede1f7736c62af8
	extends AbstractModel implements Activity, FUASupport, FUAReusable,MetadataAvail
	{
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzDefaultUserDataModel.Embed_Harness_UserData.Model");

	 /**
	  * Construction goes through cleanForReuse, so a new instance and a reused one start from the
	  * same cleared state.
	  */
	 public ra_model_pzdefaultuserdatamodel_7800e95b53cf1cb25ede1f7736c62af8( PegaAPI aContext)
	 {
		 cleanForReuse(aContext);
	 }


	/**
	 * Runs in a fixed sequence: prolog, trace flag, step-page lookup, ten sets, then epilog. Steps
	 * run in order, so if step 6 throws, steps 1 to 5 have already written their values and
	 * nothing here reverts them.
	 */
	public void perform()
	{
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        // A local alias of the static trace identity. The same object goes to the prolog, all
        // twenty action calls, the error path and the epilog, so every trace event of one run
        // carries one identity.
        RuleTraceInfo pz_CurrentTraceInfo = traceInfo;

        pega.modelProlog(pz_CurrentTraceInfo);

        // Tracing is treated as on if any of four event types is enabled. The result is fixed for
        // the whole run, because it is computed once before any step.
        setDataTransformBeingTraced(
        pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
        pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

        // The step page is cleared by cleanForReuse and only set here, so the ten writes below
        // would target a null page if this line moved after them.
        myStepPage=tools.getStepPage();

        // One SOURCE/TARGET pair per step, all starting null. Each pair is assigned only just
        // before its own step, so a later pair is still null if an earlier step throws.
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
        ClipboardPage source_6 = null;
        ClipboardPage target_6 = null;
        ClipboardPage source_7 = null;
        ClipboardPage target_7 = null;
        ClipboardPage source_8 = null;
        ClipboardPage target_8 = null;
        ClipboardPage source_9 = null;
        ClipboardPage target_9 = null;
        ClipboardPage source_10 = null;
        ClipboardPage target_10 = null;

        try { 

                        // Tracer Index: 1

    source_1 = pega.getScopedStepContextIfPresent("SOURCE");
    // Both scoped contexts are fetched anew for every step and passed only to that step's prolog
    // and epilog.
    target_1 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "1","Set .pyIsClientROWhen", source_1, target_1 );            

    // Writes the text false. Its flag string is the same as that of steps 3 to 10, and step 2
    // alone uses a different one.
    pega.setViaPropRef( ".pyIsClientROWhen", pRef_1, myStepPage, "false", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "1","Set .pyIsClientROWhen", source_1, target_1 );

                        // Tracer Index: 2

    source_2 = pega.getScopedStepContextIfPresent("SOURCE");
    target_2 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "2","Set .pyIsVisibleWhenActive", source_2, target_2 );            

    // The only step whose fifth argument differs from the rest. Copy the flag string exactly when
    // changing or adding a step.
    pega.setViaPropRef( ".pyIsVisibleWhenActive", pRef_2, myStepPage, "false", "sSN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "2","Set .pyIsVisibleWhenActive", source_2, target_2 );

                        // Tracer Index: 3

    source_3 = pega.getScopedStepContextIfPresent("SOURCE");
    target_3 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "3","Set .pyRequired", source_3, target_3 );            

    // Steps 3, 5, 6, 7, 8 and 10 pass an empty string. Each has its own pRef and trace label, so
    // editing one leaves the others unchanged.
    pega.setViaPropRef( ".pyRequired", pRef_3, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "3","Set .pyRequired", source_3, target_3 );

                        // Tracer Index: 4

    source_4 = pega.getScopedStepContextIfPresent("SOURCE");
    target_4 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "4","Set .pyIsClientWhen", source_4, target_4 );            

    // The third and last step to write false, after steps 1 and 2.
    pega.setViaPropRef( ".pyIsClientWhen", pRef_4, myStepPage, "false", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "4","Set .pyIsClientWhen", source_4, target_4 );

                        // Tracer Index: 5

    source_5 = pega.getScopedStepContextIfPresent("SOURCE");
    target_5 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "5","Set .pyReadOnly", source_5, target_5 );            

    pega.setViaPropRef( ".pyReadOnly", pRef_5, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "5","Set .pyReadOnly", source_5, target_5 );

                        // Tracer Index: 6

    source_6 = pega.getScopedStepContextIfPresent("SOURCE");
    target_6 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "6","Set .pyDefaultValue", source_6, target_6 );            

    pega.setViaPropRef( ".pyDefaultValue", pRef_6, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "6","Set .pyDefaultValue", source_6, target_6 );

                        // Tracer Index: 7

    source_7 = pega.getScopedStepContextIfPresent("SOURCE");
    target_7 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "7","Set .pyCondition", source_7, target_7 );            

    pega.setViaPropRef( ".pyCondition", pRef_7, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "7","Set .pyCondition", source_7, target_7 );

                        // Tracer Index: 8

    source_8 = pega.getScopedStepContextIfPresent("SOURCE");
    target_8 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "8","Set .pyReadOnlyCondition", source_8, target_8 );            

    pega.setViaPropRef( ".pyReadOnlyCondition", pRef_8, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "8","Set .pyReadOnlyCondition", source_8, target_8 );

                        // Tracer Index: 9

    source_9 = pega.getScopedStepContextIfPresent("SOURCE");
    target_9 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "9","Set .pyVisible", source_9, target_9 );            

    // The only step that writes something other than false or empty text: the value ALWAYS.
    pega.setViaPropRef( ".pyVisible", pRef_9, myStepPage, "ALWAYS", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "9","Set .pyVisible", source_9, target_9 );

                        // Tracer Index: 10

    source_10 = pega.getScopedStepContextIfPresent("SOURCE");
    target_10 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog( pz_CurrentTraceInfo, "10","Set .pyRefreshWhen", source_10, target_10 );            

    // The final step. Once it returns, all ten properties hold their defaults, and control passes
    // to the finally block.
    pega.setViaPropRef( ".pyRefreshWhen", pRef_10, myStepPage, "", "sTN", false, true );

   actionEpilog( pz_CurrentTraceInfo, "10","Set .pyRefreshWhen", source_10, target_10 );

  }
  catch( RuntimeException e )
  {   
      // Ends the open trace action with the exception, then rethrows it unchanged. Errors are not
      // caught here, so they skip this call but still reach modelEpilog.
      traceActionEnd( pz_CurrentTraceInfo, null, e );
        
        throw e;    
  }
  finally
  { 
      // Runs whether the steps complete or throw, matching the modelProlog call made before the
      // try block.
      modelEpilog( pz_CurrentTraceInfo );   

  }  
}

    /**
     * A single entry set once in the static block. getMetadata returns this shared map itself, so
     * a caller's change would be seen by every instance.
     */
    private static final Map metaData = new HashMap( 1 );  
	static
	{
        metaData.put(".pyCallSuperClassModel", "false");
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
     * Lists this rule's own key only. getUsedRules returns the array itself, not a copy.
     */
    private static final String[]dependencies={
        "Rule-Obj-Model:PZDEFAULTUSERDATAMODEL"
   };	
   
    
    public String[]getUsedRules()
     {
   	   return dependencies; 
   }
    
    
    /**
     * Holds a single record for this rule. Its key text matches the first argument of traceInfo
     * below.
     */
    private static final DependentRuleInfo[] dependentRuleInfos={
        new DependentRuleInfo("PZDEFAULTUSERDATAMODEL","Rule-Obj-Model","EMBED-HARNESS-USERDATA",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL EMBED-HARNESS-USERDATA PZDEFAULTUSERDATAMODEL #20180713T133937.396 GMT","!PZDEFAULTUSERDATAMODEL",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1476784794)
    };
  
    public DependentRuleInfo[] getDependentRuleInfos()
    {
   	   return dependentRuleInfos; 
    }
   
   /**
    * A class-level constant, readable without an instance and identical for all of them.
    */
   public static String getFUAContentHash() {
       return "e1a638e6f4415cce494a9ac77afa493c";
   }
   
    private static final int CODE_CONTINUE=0;
    private static final int CODE_EXIT_ITERATION=1;
    private static final int CODE_EXIT_MODEL=2;
    /**
     * Set only by perform and cleared by cleanForReuse. Every setViaPropRef call in perform writes
     * to this page.
     */
    private ClipboardPage myStepPage;
   
/**
  * This Rule Applies To Class.
  */
    public String getDefinitionAppliesToClass(){
	    return "Embed-Harness-UserData";
	}
/**
  * The rule aspect.
  */
	public String getAspect(){
	return "Model";
	}
	
    /**
     * Returns the same static object that perform traces with, whatever the instance.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
       return traceInfo;
    }

    /**
     * A static method that reads the static traceInfo. It returns a new array of rule-set name
     * then version on each call, so callers may change it freely.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
       return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }    
    
    /**
     * Points tools and pega at the same context and resets the step page and rule key. perform
     * relies on this having run, and refills the step page itself.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
    	 tools = aContext;
         pega = aContext;
         
        	 myStepPage =null;
    	 pz_CurrentRuleKey ="";
    	}
    
    
    String pz_CurrentRuleKey ="";public static final String[] pRef_7 = {
	 	"","", "pyCondition", ""
	 };  
	
	/**
	 * Property references keep the property name in the third of four slots, with the others
	 * empty. Declaration order is mixed, but each pRef_n matches step n in perform.
	 */
	public static final String[] pRef_9 = {
	 	"","", "pyVisible", ""
	 };  
	
	public static final String[] pRef_1 = {
	 	"","", "pyIsClientROWhen", ""
	 };  
	
	public static final String[] pRef_10 = {
	 	"","", "pyRefreshWhen", ""
	 };  
	
	public static final String[] pRef_6 = {
	 	"","", "pyDefaultValue", ""
	 };  
	
	public static final String[] pRef_4 = {
	 	"","", "pyIsClientWhen", ""
	 };  
	
	public static final String[] pRef_5 = {
	 	"","", "pyReadOnly", ""
	 };  
	
	public static final String[] pRef_8 = {
	 	"","", "pyReadOnlyCondition", ""
	 };  
	
	public static final String[] pRef_2 = {
	 	"","", "pyIsVisibleWhenActive", ""
	 };  
	
	public static final String[] pRef_3 = {
	 	"","", "pyRequired", ""
	 };  
    
    /**
     * One trace identity for the class, shared by every instance and run, and also read by the two
     * trace getters above.
     */
    private static final RuleTraceInfo traceInfo =  
    	new RuleTraceInfo("RULE-OBJ-MODEL EMBED-HARNESS-USERDATA PZDEFAULTUSERDATAMODEL #20180713T133937.396 GMT", "Embed-Harness-UserData pzDefaultUserDataModel", "Pega-UIDesign", "08-01-01","20180713T133937.396 GMT");
    
    /************************************************************************
     ************************ END AUTO GENERATED CODE ***********************
     ************************************************************************/
}
