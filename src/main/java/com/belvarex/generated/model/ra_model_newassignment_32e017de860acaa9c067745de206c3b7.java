/*
 * Sets .pxFormName on the current step page to the fixed value "Perform", as one traced action
 * inside a model run for the Assign-Internal class. The constructor and cleanForReuse store a
 * single context as both tools and pega, so one instance can be cleared and run again. perform
 * opens the model trace, reads the step page, and surrounds the one set with action prolog and
 * epilog calls. Static members report dependencies, metadata, content hash and trace identity
 * without running perform.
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

public class ra_model_newassignment_32e017de860acaa9c067745de206c3b7 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

     private static final LogHelper log = new LogHelper("Rule_Obj_Model.NewAssignment.Assign_Internal.Model");

    public ra_model_newassignment_32e017de860acaa9c067745de206c3b7(PegaAPI aContext){
        // Calls cleanForReuse so a fresh instance matches a reused one: context set, step page
        // null, rule key empty.
        cleanForReuse(aContext);
    }

   @Override
    public void perform() {

        HashStringMap modelKeys = new HashStringMap();
modelKeys.putString("pxObjClass", "Rule-Obj-Model");
RuleTraceInfo currentTraceInfo = traceInfo;
// modelProlog sits outside the try, so an exception it throws skips the finally block and
// modelEpilog.
pega.modelProlog(currentTraceInfo);
        // Tracing of the data transform is on when any of the four begin or end events is enabled;
        // only then is the step page read, so the set below uses this run's page.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || pega.isTraceEnabled("Data Transform End", currentTraceInfo) || pega.isTraceEnabled("Action Begin", currentTraceInfo) || pega.isTraceEnabled("Action End", currentTraceInfo));myStepPage = tools.getStepPage();
 ClipboardPage sourcePage;
 ClipboardPage targetPage;
        try {
            // These scoped pages reach only the action trace calls; the write below goes to
            // myStepPage.
            sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
            targetPage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(currentTraceInfo, "1", "Set .pxFormName", sourcePage, targetPage);
            // Unlike the parameter-driven sets of the same model on other classes, the value here
            // is the literal "Perform"; pRef_1 names the property, and the type code and both
            // flags are passed through unchanged.
            pega.setViaPropRef(".pxFormName", pRef_1, myStepPage, "Perform", "sTY", false, true); 
actionEpilog(currentTraceInfo, "1", "Set .pxFormName", sourcePage, targetPage);
        } catch (RuntimeException e) {
        // When the set throws, actionEpilog is skipped, so the action trace is ended here with the
        // exception and the exception is rethrown; finally still closes the model trace.
        traceActionEnd(currentTraceInfo, null, e);
            throw e;
        } finally {
        modelEpilog(currentTraceInfo);
        }
    }




/**
 * Built once in the static block and shared, so every instance's getMetadata returns the same map.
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
        // Static and fixed for this class, so a caller can read it without creating an instance.
        return  "9721e92d53c52a591bd5feb8bb328d2e";
   }

    public  String getDefinitionAppliesToClass() { return "Assign-Internal";}

    public  String getAspect() { return "Model";}



    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
    // Returns a fresh array each time: index 0 is the ruleset name, index 1 its version, taken
    // from traceInfo.
    return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }




    /**
     * Prepares the instance for another run: both context fields take the new context and
     * myStepPage is cleared until perform reads it.
     */
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    String currentRuleKey = "";
    
    /**
     * The third slot carries the property name, written without its leading dot; the other slots
     * are empty.
     */
    public static final String[] pRef_1 = new String [] {"","","pxFormName",""};
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL ASSIGN-INTERNAL NEWASSIGNMENT #20180713T133119.194 GMT", "Assign-Internal NewAssignment", "Pega-ProcessEngine", "08-01-01", "20180713T133119.194 GMT");
    static {
        // A single entry, this rule's own key, described again for this class by the one
        // DependentRuleInfo below.
        dependencies = new String[]{"Rule-Obj-Model:NEWASSIGNMENT"};
        
        dependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("NEWASSIGNMENT", "Rule-Obj-Model", "ASSIGN-INTERNAL", false, "", "Pega-ProcessEngine", "08-01-01", "RULE-OBJ-MODEL ASSIGN-INTERNAL NEWASSIGNMENT #20180713T133119.194 GMT", "!NEWASSIGNMENT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1890557196)};
    }


}
