/*
 * Sets .pyCorrHandle on the current step page from the CorrHandle parameter, as a single traced
 * action within a model run for the Assign-Worklist class. A single context is held as both tools
 * and pega, set by the constructor and again by cleanForReuse so the instance can be reused.
 * perform opens the model trace, captures the step page, and brackets the one set with action
 * prolog and epilog calls. Static members expose dependencies, metadata, content hash and trace
 * identity to the caller without running perform.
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

public class ra_model_newassignment_579123846ac7d8137e98a89a90da7613 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

     private static final LogHelper log = new LogHelper("Rule_Obj_Model.NewAssignment.Assign_Worklist.Model");

    public ra_model_newassignment_579123846ac7d8137e98a89a90da7613(PegaAPI aContext){
        // Routes through cleanForReuse, so construction and reuse leave the same state: context
        // bound, no step page, empty rule key.
        cleanForReuse(aContext);
    }

   @Override
    public void perform() {

        HashStringMap modelKeys = new HashStringMap();
modelKeys.putString("pxObjClass", "Rule-Obj-Model");
RuleTraceInfo currentTraceInfo = traceInfo;
// Called before the try block, so if it throws, modelEpilog in finally does not run.
pega.modelProlog(currentTraceInfo);
        // Enabling any one of the four begin or end trace events turns on data transform tracing;
        // the step page is taken afterwards, so the write goes to the page current for this run.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || pega.isTraceEnabled("Data Transform End", currentTraceInfo) || pega.isTraceEnabled("Action Begin", currentTraceInfo) || pega.isTraceEnabled("Action End", currentTraceInfo));myStepPage = tools.getStepPage();
 ClipboardPage sourcePage;
 ClipboardPage targetPage;
        try {
            // Used only for the action prolog and epilog; the set itself writes to myStepPage.
            sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
            targetPage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(currentTraceInfo, "1", "Set .pyCorrHandle", sourcePage, targetPage);
            // Takes the CorrHandle parameter and stores it in .pyCorrHandle, with pRef_1 naming
            // the property; the type code and both flags pass through to the context.
            pega.setViaPropRef(".pyCorrHandle", pRef_1, myStepPage, tools.getParamValue("CorrHandle"), "sIN", false, true); 
actionEpilog(currentTraceInfo, "1", "Set .pyCorrHandle", sourcePage, targetPage);
        } catch (RuntimeException e) {
        // The failed set leaves the action trace open, so it is closed here with the exception,
        // which is then rethrown; modelEpilog in finally runs regardless.
        traceActionEnd(currentTraceInfo, null, e);
            throw e;
        } finally {
        modelEpilog(currentTraceInfo);
        }
    }




/**
 * Filled once by the static block and handed out as the same map to every instance by getMetadata.
 */
private static final java.util.Map metaData = new java.util.HashMap(1);
static {
metaData.put(".pyCallSuperClassModel","true");
}
public java.util.Map getMetadata() {
 return metaData;
}



    private static final String[] dependencies;
    private static final DependentRuleInfo[] dependentRuleInfos;
    private static final int CODE_CONTINUE = 0x0;
    private static final int CODE_EXIT_ITERATION = 0x1;
    private static final int CODE_EXIT_MODEL = 0x2;
    private ClipboardPage myStepPage;



    public void fuaInit() {
        ;
    }

    public void fuaDestroy() {
        ;
    }

    public String[] getUsedRules() { return dependencies; }

   public DependentRuleInfo[] getDependentRuleInfos(){
   return dependentRuleInfos;
   }

   public static String getFUAContentHash(){
        return  "ade4ac5fe7983e3852acc08ad84e24c7";
   }

    public  String getDefinitionAppliesToClass() { return "Assign-Worklist";}

    public  String getAspect() { return "Model";}



    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
    // A new array per call, holding the ruleset name and then its version from traceInfo.
    return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }




    /**
     * Rebinds tools and pega to the new context and clears myStepPage, which perform sets again on
     * its next run.
     */
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    String currentRuleKey = "";
    
    /**
     * Only the third slot holds a value, the property name without its leading dot.
     */
    public static final String[] pRef_1 = new String [] {"","","pyCorrHandle",""};
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL ASSIGN-WORKLIST NEWASSIGNMENT #20180713T132406.968 GMT", "Assign-Worklist NewAssignment", "Pega-ProCom", "08-01-01", "20180713T132406.968 GMT");
    static {
        // One entry, this model's own rule key, matching the single DependentRuleInfo created
        // below.
        dependencies = new String[]{"Rule-Obj-Model:NEWASSIGNMENT"};
        
        dependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("NEWASSIGNMENT", "Rule-Obj-Model", "ASSIGN-WORKLIST", false, "", "Pega-ProCom", "08-01-01", "RULE-OBJ-MODEL ASSIGN-WORKLIST NEWASSIGNMENT #20180713T132406.968 GMT", "!NEWASSIGNMENT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1810748114)};
    }


}
