/*
 * Fills a table-layout page with fixed values for ten properties, then takes the page at index -1
 * of two list properties and applies a further data transform to each. perform drives the run: it
 * brackets everything with modelProlog and modelEpilog and wraps each step in
 * actionProlog/actionEpilog trace calls. For pyColumnDefaults and pyRows it pushes a scoped TARGET
 * context and calls a private helper. Each helper pushes a stack frame on that TARGET page,
 * applies a named model to it, and pops the frame, which restores the outer step page in the
 * shared myStepPage field. Instances are reset for reuse by cleanForReuse.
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

/**
 * Mutable per-instance state is myStepPage, pz_CurrentRuleKey and the inherited tools and pega
 * references, all of which cleanForReuse sets; the other declared fields are static and shared by
 * every instance.
 */
public class ra_model_pztablemodel_a4ae60e58a175d9b9d4b009fc3bcd75b extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    /**
     * Delegates to cleanForReuse so a fresh instance and a recycled one start from the same state.
     */
    public ra_model_pztablemodel_a4ae60e58a175d9b9d4b009fc3bcd75b(PegaAPI aContext)
    {
        cleanForReuse(aContext);
    }

    /**
     * Runs steps 1 to 10, then 11 and 12, in a fixed order; a RuntimeException from any step is
     * traced and rethrown, and modelEpilog runs on every exit path, including the early returns.
     */
    public void perform()
    {
        HashStringMap appliesToClassNames = new HashStringMap();
        appliesToClassNames.putString("pxObjClass", "Rule-Obj-Model");
        // Every trace call in this run uses the one static trace record shared by all instances.
        RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
        pega.modelProlog(pz_CurrentTraceInfo);
        // The flag is true when any one of the four begin/end trace events is enabled, so enabling
        // only "Action End" still sets it.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // Steps 1 to 10 write to this page; the helpers temporarily replace the field and restore
        // it before returning.
        myStepPage = tools.getStepPage();
        ClipboardPage source = null;
        ClipboardPage target = null;
        try
        {
            // Re-read before every step so each trace call gets whichever scoped SOURCE and TARGET
            // pages are current at that point.
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "1", "Set .pyColumnCount", source, target);
            {
               // The type code argument differs between steps ("sNN", "sTN", "stN") and is passed
               // through unchanged with the matching pRef array.
               pega.setViaPropRef(".pyColumnCount", pRef_1, myStepPage, "1", "sNN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyColumnCount", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2", "Set .pyHeight", source, target);
            {
               // Steps 2, 3, 6, 7 and 10 pass an empty string as the value, while steps 1, 4, 5, 8
               // and 9 pass a literal such as "1", "SIMPLELAYOUT" or "px".
               pega.setViaPropRef(".pyHeight", pRef_2, myStepPage, "", "sNN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyHeight", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "3", "Set .pyID", source, target);
            {
               pega.setViaPropRef(".pyID", pRef_3, myStepPage, "", "sTN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyID", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "4", "Set .pyRowCount", source, target);
            {
               pega.setViaPropRef(".pyRowCount", pRef_4, myStepPage, "1", "sNN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyRowCount", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "5", "Set .pyLayoutFormatType", source, target);
            {
               pega.setViaPropRef(".pyLayoutFormatType", pRef_5, myStepPage, "SIMPLELAYOUT", "sTN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyLayoutFormatType", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "6", "Set .pyLayoutFormat", source, target);
            {
               pega.setViaPropRef(".pyLayoutFormat", pRef_6, myStepPage, "", "stN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyLayoutFormat", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "7", "Set .pyLayoutOtherFormat", source, target);
            {
               pega.setViaPropRef(".pyLayoutOtherFormat", pRef_7, myStepPage, "", "sTN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyLayoutOtherFormat", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "8", "Set .pyUnit", source, target);
            {
               pega.setViaPropRef(".pyUnit", pRef_8, myStepPage, "px", "stN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyUnit", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "9", "Set .pyUnitHeight", source, target);
            {
               pega.setViaPropRef(".pyUnitHeight", pRef_9, myStepPage, "px", "stN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyUnitHeight", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "10", "Set .pyWidth", source, target);
            {
               pega.setViaPropRef(".pyWidth", pRef_10, myStepPage, "", "sNN", false, true);
            }
            actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyWidth", source, target);
            ClipboardProperty targetProperty = null;
            // Steps 11 and 12 share the targetProperty variable and the pegPop flag, which are
            // reset between them.
            ClipboardProperty prop = myStepPage.getProperty("pyColumnDefaults");
            targetProperty = prop;
            boolean pegPop = false;
            try
            {
                ClipboardPage pegSlot = null;
                // The page taken at index -1 becomes the scoped TARGET, which the helper then uses
                // as its step page.
                pegSlot = targetProperty.getPageValue(-1);
                // pegPop records whether the push happened, so the finally block pops TARGET only
                // when this call pushed it, even if the helper throws or returns early.
                pegPop = pega.pushScopedStepContext("TARGET", ".pyColumnDefaults", pegSlot);
                actionProlog(pz_CurrentTraceInfo, "11", "Append and Map to", null, targetProperty);
                // An early return skips actionEpilog for this step and all of step 12, but the
                // finally blocks still pop TARGET and run modelEpilog; the helper returns
                // CODE_CONTINUE, so the run goes on to step 12.
                if(appendColumnDefaults(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
                {
                   traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                   return;
                }
                actionEpilog(pz_CurrentTraceInfo, "11", "Append and Map to", null, targetProperty);
            }
            finally
            {
                if(pegPop)
                    pega.popScopedStepContext("TARGET");
            }
            targetProperty = null;
            // Same pattern as step 11, with pyRows as the list and appendRows as the helper.
            prop = myStepPage.getProperty("pyRows");
            targetProperty = prop;
            pegPop = false;
            try
            {
                ClipboardPage pegSlot = null;
                pegSlot = targetProperty.getPageValue(-1);
                pegPop = pega.pushScopedStepContext("TARGET", ".pyRows", pegSlot);
                actionProlog(pz_CurrentTraceInfo, "12", "Append and Map to", null, targetProperty);
                if(appendRows(pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
                {
                   traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                   return;
                }
                actionEpilog(pz_CurrentTraceInfo, "12", "Append and Map to", null, targetProperty);
            }
            finally
            {
                if(pegPop)
                    pega.popScopedStepContext("TARGET");
            }
        }
        catch(RuntimeException pz_Except)
        {
            // Passing a null action name with the exception marks the failed action in the trace
            // before the exception propagates unchanged.
            traceActionEnd(pz_CurrentTraceInfo, null, pz_Except);
            throw pz_Except;
        }
        finally
        {
        	// Runs after success, exception or early return alike, closing what modelProlog
        	// opened.
        	modelEpilog(pz_CurrentTraceInfo);
        }
    }

    /**
     * Step 11.1: applies the model pzDefaultsModel to the scoped TARGET page, with a fresh empty
     * ParameterPage on each call.
     */
    private int appendColumnDefaults(RuleTraceInfo pz_CurrentTraceInfo)
    {

        ParameterPage param;
        String modelClass;
        StringMap appliesToClassNames;
        PRStackFrame sFrame = null;
        try
        {
            // Relies on the TARGET context pushed by perform; the new frame's step page is that
            // TARGET page.
            sFrame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            // From here until the finally block, myStepPage points at the list entry, not the
            // outer page.
            myStepPage = sFrame.getStepPage();
            param = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "11.1", "Apply Data Transform pzDefaultsModel", null, null);
            {
	               modelClass = null;
	
	               if(myStepPage != null)
	               {
	                  modelClass = myStepPage.getClassName();
	               }
	
	               // Uses the step page's class name, or "Embed-Display-Table" when there is no
	               // step page or its class name is null or empty; a page of class "Data-X" yields
	               // pyClassName "Data-X", while an empty class yields the fallback.
	               if(modelClass == null || modelClass.length() == 0)
	                  modelClass = "Embed-Display-Table";
	               appliesToClassNames = new HashStringMap(3);
	               appliesToClassNames.putString("pxObjClass", "Rule-Obj-Model");
	               appliesToClassNames.putString("pyModelName", "pzDefaultsModel");
	               appliesToClassNames.putString("pyClassName", modelClass);
                // The three keys in the map select the model by object class, model name and
                // applies-to class.
                tools.applyModel(myStepPage, appliesToClassNames, param);
            }
            actionEpilog(pz_CurrentTraceInfo, "11.1", "Apply Data Transform pzDefaultsModel", null, null);
        }
        finally
        {
            // Popping in finally sets myStepPage to the page returned by the frame pop, so perform
            // keeps writing to the outer page even if applyModel throws.
            myStepPage = pega.popStackFrameAndReturnStepPage(sFrame);
        }
        // Returns CODE_CONTINUE whenever it returns normally.
        return CODE_CONTINUE;

        
    }

    /**
     * Step 12.1: same flow as appendColumnDefaults, but applies pzTableRowModel to the pyRows
     * entry.
     */
    private int appendRows(RuleTraceInfo pz_CurrentTraceInfo)
    {

        ParameterPage param;
        String modelClass;
        StringMap appliesToClassNames;
        PRStackFrame sFrame = null;
        try
        {
            sFrame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = sFrame.getStepPage();
            param = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "12.1", "Apply Data Transform pzTableRowModel", null, null);
            {
	               modelClass = null;
	
	               if(myStepPage != null)
	               {
	                  modelClass = myStepPage.getClassName();
	               }
	
	               // Same fallback rule as in appendColumnDefaults.
	               if(modelClass == null || modelClass.length() == 0)
	                  modelClass = "Embed-Display-Table";
	               appliesToClassNames = new HashStringMap(3);
	               appliesToClassNames.putString("pxObjClass", "Rule-Obj-Model");
	               appliesToClassNames.putString("pyModelName", "pzTableRowModel");
	               appliesToClassNames.putString("pyClassName", modelClass);
                tools.applyModel(myStepPage, appliesToClassNames, param);
            }
            actionEpilog(pz_CurrentTraceInfo, "12.1", "Apply Data Transform pzTableRowModel", null, null);
        }
        finally
        {
            // Restores the outer step page, as in appendColumnDefaults.
            myStepPage = pega.popStackFrameAndReturnStepPage(sFrame);
        }
        return CODE_CONTINUE;

        
    }

    /**
     * Current step page, swapped by the helpers and nulled by cleanForReuse.
     */
    private ClipboardPage myStepPage;
    /**
     * Shared metadata map, filled once by the static initializer and handed out directly by
     * getMetadata.
     */
    private static final Map oMetaData = new HashMap(1);
    /**
     * Rule keys returned by getUsedRules, in "class:name" form.
     */
    private static final String oDependencies[] = {
        "Rule-Obj-Model:PZTABLEMODEL"
    };
    /**
     * Dependency record returned by getDependentRuleInfos; the same array is returned on every
     * call.
     */
    private static final DependentRuleInfo oDependentRuleInfos[] = {
        new DependentRuleInfo("PZTABLEMODEL", "Rule-Obj-Model", "EMBED-DISPLAY-TABLE", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL EMBED-DISPLAY-TABLE PZTABLEMODEL #20180713T133934.000 GMT", "!PZTABLEMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1865266880)
    };
    /**
     * Result codes from the helpers; perform stops early only on CODE_EXIT_MODEL.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Property references passed to setViaPropRef, each holding four strings with the property
     * name in the third slot and the others empty; the numeric suffix matches the step number that
     * uses it.
     */
    public static final String pRef_3[] = {"", "", "pyID", ""};
    public static final String pRef_4[] = {"", "", "pyRowCount", ""};
    public static final String pRef_10[] = {"", "", "pyWidth", ""};
    public static final String pRef_1[] = {"", "", "pyColumnCount", ""};
    public static final String pRef_6[] = {"", "", "pyLayoutFormat", ""};
    public static final String pRef_9[] = {"", "", "pyUnitHeight", ""};
    public static final String pRef_2[] = {"", "", "pyHeight", ""};
    public static final String pRef_8[] = {"", "", "pyUnit", ""};
    public static final String pRef_5[] = {"", "", "pyLayoutFormatType", ""};
    public static final String pRef_7[] = {"", "", "pyLayoutOtherFormat", ""};
    /**
     * Trace record used by perform and both helpers, and the source of the rule set name and
     * version for getRuleSetForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE PZTABLEMODEL #20180713T133934.000 GMT",  "Embed-Display-Table pzTableModel", "Pega-UIDesign", "08-01-01", "20180713T133934.000 GMT");
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzTableModel.Embed_Display_Table.Model");
    
    /**
     * Returns the shared static map itself, so a caller's changes are seen by every instance.
     */
    public Map getMetadata()
    {
        return oMetaData;
    }

    /**
     * No per-instance setup or teardown happens here; resetting for reuse goes through
     * cleanForReuse.
     */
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

    /**
     * Runs once at class load, before any instance can call getMetadata.
     */
    static
    {
        oMetaData.put(".pyCallSuperClassModel", "false");
    }

    /**
     * Fixed hash string, independent of instance state.
     */
    public static String getFUAContentHash()
    {
        return "8760bc37bdbe8a0ae089153d5e67c0a0";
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
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call: rule set name, then version.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()
        });
    }

    /**
     * Sets both tools and pega to the same context object and clears myStepPage so no page from an
     * earlier run carries into the next perform.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * Reset to the empty string by cleanForReuse.
     */
    String pz_CurrentRuleKey = "";
}
