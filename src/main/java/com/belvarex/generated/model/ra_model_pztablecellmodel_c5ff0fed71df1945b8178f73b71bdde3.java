/*
 * Fills a display-table cell's clipboard page with fixed settings when perform runs. It first
 * applies the pzCellModel model for the step page's class, then sets nineteen properties (sorting,
 * filtering, size, wrapping, alignment and date formats) to constant values. Each of the twenty
 * steps is wrapped in actionProlog and actionEpilog calls, and the whole run in modelProlog and
 * modelEpilog. The constructor calls cleanForReuse, which sets the runtime handles perform relies
 * on. Static tables give the runtime this rule's metadata, its dependent rule list and its trace
 * identity.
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances can be reused: cleanForReuse resets the per-run state, so one object can serve several
 * perform calls with different runtime handles.
 */
public class ra_model_pztablecellmodel_c5ff0fed71df1945b8178f73b71bdde3 extends  AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzTableCellModel.Embed_Display_Table_Cell.Model");
     /**
      * Runs the twenty steps in a fixed order against the step page taken from the runtime at call
      * time. A RuntimeException from any step is recorded and rethrown, and modelEpilog runs in
      * finally on every exit, so the model prolog and epilog stay paired.
      */
     public void perform() {   
            HashStringMap modelKeys = new HashStringMap();
            modelKeys.putString("pxObjClass","Rule-Obj-Model");

        // Class-wide trace identity, passed to every prolog, epilog and trace check below.
        RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;

        pega.modelProlog(pz_CurrentTraceInfo);

        // True when at least one of the four begin/end trace events is enabled for this rule, and
        // false only when all four are off.
        setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)
                                || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)
                                || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)
                                || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));
        // Read after modelProlog and before any step. cleanForReuse leaves this field null, so
        // without this line every step would be handed a null page.
        myStepPage=tools.getStepPage();
try{
                ClipboardPage source_;
                ClipboardPage target_;
                {
                    ParameterPage pz_param_1 = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "1", "Apply Data Transform pzCellModel", null, null);
                String pz_modelClass_1 = null;
                // With no step page, or a step page whose class name is empty, the class falls
                // back to the one this model applies to. For example, a null myStepPage yields
                // "Embed-Display-Table-Cell", the same value getDefinitionAppliesToClass returns.
                if (myStepPage != null) {
                    pz_modelClass_1 = myStepPage.getClassName();
                }
                if (pz_modelClass_1 == null || pz_modelClass_1.length() == 0) {
                    pz_modelClass_1 = "Embed-Display-Table-Cell";
                }

                // The three entries identify the model to apply by object class, model name and
                // the class resolved above.
                StringMap pz_modelKey_1 = new HashStringMap(3);
                pz_modelKey_1.putString("pxObjClass","Rule-Obj-Model");
                pz_modelKey_1.putString("pyModelName","pzCellModel");
                pz_modelKey_1.putString("pyClassName",pz_modelClass_1);


                // Runs before every set step, so for any property that both the applied model and
                // a later step write, the constant set below is the value left on the page.
                tools.applyModel(myStepPage, pz_modelKey_1, pz_param_1);
        	actionEpilog(pz_CurrentTraceInfo, "1", "Apply Data Transform pzCellModel", null, null);
                    }

                        // SOURCE and TARGET are looked up again before each step and go only into
                        // that step's prolog and epilog for tracing. The writes themselves always
                        // go to myStepPage.
                        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2", "Set .pyColumnSorting", source_, target_);


                // Each set step pairs a dot path with the pRef array naming the same property and
                // writes the literal value to myStepPage. The type-code string and the two
                // trailing flags are passed through as they stand.
                pega.setViaPropRef(".pyColumnSorting", pRef_1, myStepPage, "true","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyColumnSorting", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "3", "Set .pyColumnFiltering", source_, target_);


                pega.setViaPropRef(".pyColumnFiltering", pRef_2, myStepPage, "true","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyColumnFiltering", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "4", "Set .pyColumnFilteringDropDown", source_, target_);


                pega.setViaPropRef(".pyColumnFilteringDropDown", pRef_3, myStepPage, "true","stN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyColumnFilteringDropDown", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "5", "Set .pyShowFilterUIBy", source_, target_);


                pega.setViaPropRef(".pyShowFilterUIBy", pRef_4, myStepPage, "value","stN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyShowFilterUIBy", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6", "Set .pyWidth", source_, target_);


                pega.setViaPropRef(".pyWidth", pRef_5, myStepPage, "130","sNN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyWidth", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "7", "Set .pyHeight", source_, target_);


                pega.setViaPropRef(".pyHeight", pRef_6, myStepPage, "22","sNN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyHeight", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "8", "Set .pyUserData.pyVisible", source_, target_);


                // The only nested path in this model: pRef_7 carries both the pyUserData and
                // pyVisible segments, and the value written is an empty string.
                pega.setViaPropRef(".pyUserData.pyVisible", pRef_7, myStepPage, "","s?N", false,true );
          actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyUserData.pyVisible", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "9", "Set .pyReadOnly", source_, target_);


                pega.setViaPropRef(".pyReadOnly", pRef_8, myStepPage, "","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyReadOnly", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "10", "Set .pyRequired", source_, target_);


                pega.setViaPropRef(".pyRequired", pRef_9, myStepPage, "","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyRequired", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "11", "Set .pyWrap", source_, target_);


                pega.setViaPropRef(".pyWrap", pRef_10, myStepPage, "true","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyWrap", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "12", "Set .pyColumnCategorize", source_, target_);


                pega.setViaPropRef(".pyColumnCategorize", pRef_11, myStepPage, "false","sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyColumnCategorize", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "13", "Set .pyRangeFiltering", source_, target_);


                pega.setViaPropRef(".pyRangeFiltering", pRef_12, myStepPage, "","sTN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyRangeFiltering", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "14", "Set .pyCategorizeSortType", source_, target_);


                pega.setViaPropRef(".pyCategorizeSortType", pRef_13, myStepPage, "ASC","stN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyCategorizeSortType", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "15", "Set .pySortFilterProperty", source_, target_);


                pega.setViaPropRef(".pySortFilterProperty", pRef_14, myStepPage, "","sTN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "15", "Set .pySortFilterProperty", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "16", "Set .pyDateFormat", source_, target_);


                pega.setViaPropRef(".pyDateFormat", pRef_15, myStepPage, "","stN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyDateFormat", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "17", "Set .pyDateTimeFormat", source_, target_);


                pega.setViaPropRef(".pyDateTimeFormat", pRef_16, myStepPage, "","stN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyDateTimeFormat", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "18", "Set .pyCustDateTime", source_, target_);


                pega.setViaPropRef(".pyCustDateTime", pRef_17, myStepPage, "","sTN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyCustDateTime", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "19", "Set .pyDateTimeSecondCutoff", source_, target_);


                // The only step in this run of string values whose value argument is an int
                // literal (3) rather than a quoted string.
                pega.setViaPropRef(".pyDateTimeSecondCutoff", pRef_18, myStepPage, 3,"sNN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyDateTimeSecondCutoff", source_, target_);
        source_= pega.getScopedStepContextIfPresent("SOURCE");
                target_= pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "20", "Set .pyHorizontalAlignment", source_, target_);


                pega.setViaPropRef(".pyHorizontalAlignment", pRef_19, myStepPage, true,"sSN", false,true );
          actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyHorizontalAlignment", source_, target_);
          }
catch (RuntimeException e)
{
        // Closes the open action in the trace with the exception before rethrowing, so the trace
        // does not show an action left unfinished. Errors that are not RuntimeExceptions skip this
        // call but still reach finally.
        traceActionEnd(pz_CurrentTraceInfo, null, e);
        throw e;
}
finally
{
        // Runs on both success and failure, closing the modelProlog opened at the start of
        // perform.
        modelEpilog(pz_CurrentTraceInfo);

        }
}
     /**
      * Holds a single entry. getMetadata returns this static map itself, so every instance sees
      * the same contents.
      */
     private static final Map oMetaData = new HashMap(1);
     public Map getMetadata() { return oMetaData; }  

    /**
     * Both arrays are filled once in the static block below and shared by all instances.
     */
    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;


    static {  
        {
        oMetaData.put(".pyCallSuperClassModel", "false");
        // One rule key. getUsedRules returns this same array to every caller.
        oDependencies = new String[] {
"Rule-Obj-Model:PZTABLECELLMODEL"
        };

        // A single descriptor for this rule, built from constant arguments and returned as is by
        // getDependentRuleInfos.
        oDependentRuleInfos = new DependentRuleInfo[] {
        new DependentRuleInfo("PZTABLECELLMODEL","Rule-Obj-Model","EMBED-DISPLAY-TABLE-CELL",false,"","Pega-UIDesign","08-02-01","RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-CELL PZTABLECELLMODEL #20180830T124455.914 GMT","!PZTABLECELLMODEL",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",614072339)
        };

        }
    }

    public String[] getUsedRules() { return oDependencies; }  
    public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; } 

    /**
     * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
     */
    public ra_model_pztablecellmodel_c5ff0fed71df1945b8178f73b71bdde3(PegaAPI aTools) { cleanForReuse(aTools); } 

    /**
     * This hook and fuaDestroy both do nothing. Per-run state is reset only through cleanForReuse.
     */
    public void fuaInit() { } 

    public void fuaDestroy() { } 

    private static final int CODE_CONTINUE = 0;  
    private static final int CODE_EXIT_ITERATION = 1;  
    private static final int CODE_EXIT_MODEL = 2;  

    /**
     * The page every step reads and writes. It is null between cleanForReuse and the start of
     * perform.
     */
    private ClipboardPage myStepPage;  

    /**
     * Returns a fixed value, the same for all instances. The method is static, so it can be called
     * without an instance.
     */
    public static String getFUAContentHash() {
        return "186d12706b9f580fffcd8f44195b0551";
    }

    /**
     * Matches the fallback class that perform uses in step 1 when the step page gives no class.
     */
    public String getDefinitionAppliesToClass() {
        return "Embed-Display-Table-Cell";
    }

    public String getAspect() {
        return "Model";
    }

    /**
     * Returns the same class-wide trace info that perform passes to each prolog and epilog.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call, with the rule-set name first and its version
     * second, both read from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {
            oTraceInfo.getRuleSetName(),
            oTraceInfo.getRuleSetVersion()
        };
    }

    /**
     * Must run before perform. It points both tools and pega at the same handle and clears the
     * step page and rule key left by an earlier run.
     */
    public void cleanForReuse(PegaAPI aTools) {
        tools = aTools;
        pega = aTools;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    /**
     * Each pRef array holds one property name in its third slot, matching the dot path passed with
     * it in perform. Their declaration order does not matter, because all are static finals set
     * when the class loads, before any perform call.
     */
    public static final String[] pRef_14 = {"", "", "pySortFilterProperty", ""};
    public static final String[] pRef_15 = {"", "", "pyDateFormat", ""};
    public static final String[] pRef_10 = {"", "", "pyWrap", ""};
    public static final String[] pRef_12 = {"", "", "pyRangeFiltering", ""};
    public static final String[] pRef_11 = {"", "", "pyColumnCategorize", ""};
    public static final String[] pRef_5 = {"", "", "pyWidth", ""};
    public static final String[] pRef_3 = {"", "", "pyColumnFilteringDropDown", ""};
    public static final String[] pRef_19 = {"", "", "pyHorizontalAlignment", ""};
    public static final String[] pRef_17 = {"", "", "pyCustDateTime", ""};
    public static final String[] pRef_18 = {"", "", "pyDateTimeSecondCutoff", ""};
    public static final String[] pRef_16 = {"", "", "pyDateTimeFormat", ""};
    public static final String[] pRef_1 = {"", "", "pyColumnSorting", ""};
    public static final String[] pRef_13 = {"", "", "pyCategorizeSortType", ""};
    /**
     * The only two-level reference: slots 2 and 4 hold the parent name pyUserData and the child
     * name pyVisible for .pyUserData.pyVisible.
     */
    public static final String[] pRef_7 = {"", "", "pyUserData", "", "pyVisible", ""};
    public static final String[] pRef_4 = {"", "", "pyShowFilterUIBy", ""};
    public static final String[] pRef_8 = {"", "", "pyReadOnly", ""};
    public static final String[] pRef_6 = {"", "", "pyHeight", ""};
    public static final String[] pRef_2 = {"", "", "pyColumnFiltering", ""};
    public static final String[] pRef_9 = {"", "", "pyRequired", ""};
    /**
     * The single trace identity for the class, shared by perform,
     * getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion. It is initialised at
     * class load, so it is set before any instance can run.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-CELL PZTABLECELLMODEL #20180830T124455.914 GMT", "Embed-Display-Table-Cell pzTableCellModel", "Pega-UIDesign", "08-02-01", "20180830T124455.914 GMT");

}
