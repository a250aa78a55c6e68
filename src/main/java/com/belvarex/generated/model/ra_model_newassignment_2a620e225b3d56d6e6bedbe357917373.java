/*
 * Sets .pyCorrHandle on the current step page from the CorrHandle parameter, as one traced action
 * inside a model run for the Assign-WorkBasket class. The constructor and cleanForReuse bind one
 * context to both tools and pega, so an instance can be reset and run again. perform opens the
 * model trace, reads the step page, and wraps the single set in action prolog and epilog calls.
 * Static members give the caller the rule's dependencies, metadata, content hash and trace
 * identity without running perform.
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

public class ra_model_newassignment_2a620e225b3d56d6e6bedbe357917373 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

     private static final LogHelper log = new LogHelper("Rule_Obj_Model.NewAssignment.Assign_WorkBasket.Model");

    public ra_model_newassignment_2a620e225b3d56d6e6bedbe357917373(PegaAPI aContext){
        // Delegates to cleanForReuse, so a new instance starts in the same state as a reused one:
        // context bound, no step page, empty rule key.
        cleanForReuse(aContext);
    }

   @Override
    public void perform() {

        HashStringMap modelKeys = new HashStringMap();
modelKeys.putString("pxObjClass", "Rule-Obj-Model");
RuleTraceInfo currentTraceInfo = traceInfo;
// The model trace opens before the try, so if modelProlog itself throws, the finally block and its
// modelEpilog are never reached.
pega.modelProlog(currentTraceInfo);
        // Data transform tracing turns on if any one of the four begin or end events is enabled;
        // the step page is read only after that, so the set targets the page current for this run.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || pega.isTraceEnabled("Data Transform End", currentTraceInfo) || pega.isTraceEnabled("Action Begin", currentTraceInfo) || pega.isTraceEnabled("Action End", currentTraceInfo));myStepPage = tools.getStepPage();
 ClipboardPage sourcePage;
 ClipboardPage targetPage;
        try {
            // Both scoped pages go only to the action prolog and epilog calls; the set itself
            // writes to myStepPage.
            sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
            targetPage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(currentTraceInfo, "1", "Set .pyCorrHandle", sourcePage, targetPage);
            // Copies the CorrHandle parameter into .pyCorrHandle, with pRef_1 giving the property
            // name; the type code and both flags go to the context as they are.
            pega.setViaPropRef(".pyCorrHandle", pRef_1, myStepPage, tools.getParamValue("CorrHandle"), "sIN", false, true); 
actionEpilog(currentTraceInfo, "1", "Set .pyCorrHandle", sourcePage, targetPage);
        } catch (RuntimeException e) {
        // A failure skips actionEpilog, so the action trace is closed here with the exception
        // before it is rethrown; modelEpilog in finally still runs.
        traceActionEnd(currentTraceInfo, null, e);
            throw e;
        } finally {
        modelEpilog(currentTraceInfo);
        }
    }




/**
 * One map, filled once in the static block, is returned by getMetadata to every instance, so a
 * change made through it is seen by all of them.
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
        return  "b4b910428c454fd7a6eb7ae4c16defd0";
   }

    public  String getDefinitionAppliesToClass() { return "Assign-WorkBasket";}

    public  String getAspect() { return "Model";}



    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
    // Builds a new two-element array on each call, ruleset name first and version second, both
    // read from the static traceInfo.
    return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }




    /**
     * Resets per-run state: tools and pega point at the new context, and myStepPage stays null
     * until perform reads it again.
     */
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    String currentRuleKey = "";
    
    /**
     * Only the third slot is filled, holding the property name without its leading dot.
     */
    public static final String[] pRef_1 = new String [] {"","","pyCorrHandle",""};
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL ASSIGN-WORKBASKET NEWASSIGNMENT #20180713T132406.955 GMT", "Assign-WorkBasket NewAssignment", "Pega-ProCom", "08-01-01", "20180713T132406.955 GMT");
    static {
        // The one dependency entry names this model's own rule key, matching the single
        // DependentRuleInfo built below.
        dependencies = new String[]{"Rule-Obj-Model:NEWASSIGNMENT"};
        
        dependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("NEWASSIGNMENT", "Rule-Obj-Model", "ASSIGN-WORKBASKET", false, "", "Pega-ProCom", "08-01-01", "RULE-OBJ-MODEL ASSIGN-WORKBASKET NEWASSIGNMENT #20180713T132406.955 GMT", "!NEWASSIGNMENT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1856783449)};
    }


}
