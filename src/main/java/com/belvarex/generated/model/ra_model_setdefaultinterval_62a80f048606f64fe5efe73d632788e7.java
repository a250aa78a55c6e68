/*
 * Resets an event viewer's filter state to default values on the current step page. perform() runs
 * numbered actions in order: it sets Interval to "Last15Minutes", From and To to a date range
 * built from the requestor's default time zone, and ViewType to "Events". It then clears
 * RichFilterSelectedValues on two named pages, applies the ApplyInputs model and removes the
 * BookMarks page. Each action is wrapped in actionProlog/actionEpilog with its step id for
 * tracing, and modelEpilog runs whether perform succeeds or fails. Instances can be reused,
 * because cleanForReuse resets the per-call state and the constructor calls it too.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_setdefaultinterval_62a80f048606f64fe5efe73d632788e7 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    /**
     * The logger is used only when removing a filter property fails, just before that failure is
     * rethrown.
     */
    private static final LogHelper log = new LogHelper("Rule_Obj_Model.SetDefaultInterval.PegaAES_UI_EventViewer.Model");

    /**
     * Delegating to cleanForReuse means a new instance and a reused one start from the same state.
     */
    public ra_model_setdefaultinterval_62a80f048606f64fe5efe73d632788e7(PegaAPI aContext)
    {
        cleanForReuse(aContext);
    }

    public void perform()
    {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo traceInfo = ruleTraceInfo;
        pega.modelProlog(traceInfo);
        // The flag is computed once per perform call and is true if any of the four begin/end
        // trace events is enabled.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", traceInfo) || pega.isTraceEnabled("Data Transform End", traceInfo) || pega.isTraceEnabled("Action Begin", traceInfo) || pega.isTraceEnabled("Action End", traceInfo));
        // All four Set actions write to this page through the property reference arrays.
        myStepPage = tools.getStepPage();
        try
        {
            ClipboardPage source;
            ClipboardPage target;
            // SOURCE and TARGET are fetched again before each Set action, so the prolog and epilog
            // report whichever pages are in scope at that moment; either may be null.
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(traceInfo, "1", "Set .Interval", source, target);
            pega.setViaPropRef(".Interval", intervalRef, myStepPage, "Last15Minutes", "stN", false, true);
            actionEpilog(traceInfo, "1", "Set .Interval", source, target);

            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(traceInfo, "2", "Set .From", source, target);
            // The inner call turns the current time into that day at 00:00:00 in the requestor's
            // default time zone. addToDate then applies the offsets -2, 0, 0, 0 to it, and the
            // resulting string is parsed back to a date-time before storing. The 'T' passed to the
            // time zone query reads pyDefaultTimeZone from the pxRequestor page, and
            // findPageWithException throws if that page is missing.
            pega.setViaPropRef(".From", fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String) pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]
            {
                    pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[]
                    {
                            PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0), timeZoneQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T')
                    }), Integer.toString(-2), Integer.toString(0), Integer.toString(0), Integer.toString(0)
            })), "sMN", false, true);
            actionEpilog(traceInfo, "2", "Set .From", source, target);

            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(traceInfo, "3", "Set .To", source, target);
            // To is the same current day at 23:59:59, so the range ends at the last second of
            // today in the same time zone as From.
            pega.setViaPropRef(".To", toRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String) pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[]
            {
                    PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(23), Integer.valueOf(59),
                    Integer.valueOf(59), timeZoneQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T')
            })), "sMN", false, true);
            actionEpilog(traceInfo, "3", "Set .To", source, target);

            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(traceInfo, "4", "Set .ViewType", source, target);
            pega.setViaPropRef(".ViewType", viewTypeRef, myStepPage, "Events", "stN", false, true);
            actionEpilog(traceInfo, "4", "Set .ViewType", source, target);

            String strErrMessage;
            actionProlog(traceInfo, "5", "Remove EventViewer.RichFilterSelectedValues", null, null);
            // findPageWithException throws if the EventViewer page is absent. getIfPresent yields
            // null when the property is missing, and the null check then skips the removal.
            ClipboardProperty richFilterProp = pega.findPageWithException("EventViewer", "PegaAES-UI-EventViewer").getIfPresent("RichFilterSelectedValues");
            try
            {
                if (richFilterProp != null)
                    richFilterProp.removeFromClipboard();
            }
            catch (Exception ex)
            {
                // The removal failure is logged with the current rule key and rethrown with the
                // original exception as its cause, which ends perform and passes through the outer
                // trace handler.
                strErrMessage = (new StringBuilder("Exception caught in ")).append(currentRuleKey).append(".").toString();
                log.error(strErrMessage);
                throw new PRRuntimeException(strErrMessage, ex);
            }
            actionEpilog(traceInfo, "5", "Remove EventViewer.RichFilterSelectedValues", null, null);

            actionProlog(traceInfo, "6", "Remove EventViewerAppliedFilters.RichFilterSelectedValues", null, null);
            // This repeats step 5 for the EventViewerAppliedFilters page, with the same
            // missing-page and missing-property behaviour.
            ClipboardProperty appliedRichFilterProp = pega.findPageWithException("EventViewerAppliedFilters", "PegaAES-UI-EventViewer").getIfPresent("RichFilterSelectedValues");
            try
            {
                if (appliedRichFilterProp != null)
                    appliedRichFilterProp.removeFromClipboard();
            }
            catch (Exception ex)
            {
                strErrMessage = (new StringBuilder("Exception caught in ")).append(currentRuleKey).append(".").toString();
                log.error(strErrMessage);
                throw new PRRuntimeException(strErrMessage, ex);
            }
            actionEpilog(traceInfo, "6", "Remove EventViewerAppliedFilters.RichFilterSelectedValues", null, null);

            // ApplyInputs receives the same "Last15Minutes" value as a parameter, so it sees the
            // interval just set on the page.
            ParameterPage params = new ParameterPage();
            params.putParamValue("Interval", 'T', "Last15Minutes");
            actionProlog(traceInfo, "7", "Apply Data Transform ApplyInputs", null, null);
            // Resolve ApplyInputs against the step page's class, falling back to the rule's class
            String modelClass = null;
            if (myStepPage != null)
                modelClass = myStepPage.getClassName();
            if (modelClass == null || modelClass.length() == 0)
                modelClass = "PegaAES-UI-EventViewer";
            StringMap modelKey = new HashStringMap(3);
            modelKey.putString("pxObjClass", "Rule-Obj-Model");
            modelKey.putString("pyModelName", "ApplyInputs");
            modelKey.putString("pyClassName", modelClass);
            // The model is looked up by class, name and rule type, then applied to the step page
            // with the parameter page.
            tools.applyModel(myStepPage, modelKey, params);
            actionEpilog(traceInfo, "7", "Apply Data Transform ApplyInputs", null, null);

            actionProlog(traceInfo, "9", "Remove BookMarks", null, null);
            // myStepPage is temporarily repointed to the BookMarks page; if no such page is found,
            // nothing is removed.
            myStepPage = tools.findPage("BookMarks");
            if (myStepPage != null)
            {
                // An embedded page is removed through its parent property
                ClipboardProperty parentProp = myStepPage.getParentProperty();
                if (parentProp != null)
                    parentProp.removeFromClipboard();
                else
                    myStepPage.removeFromClipboard();
            }
            // Restoring the step page keeps myStepPage pointing at the page the model was called
            // on after the removal.
            myStepPage = tools.getStepPage();
            actionEpilog(traceInfo, "9", "Remove BookMarks", null, null);
        }
        catch (RuntimeException e)
        {
            // The failure is recorded in the trace and then rethrown unchanged; only runtime
            // exceptions pass through this path.
            traceActionEnd(traceInfo, null, e);
            throw e;
        }
        finally
        {
            // Running in finally pairs every modelProlog with an epilog, even when an action
            // throws.
            modelEpilog(traceInfo);
        }
    }

    /**
     * This single-entry map is static, so every instance and caller of getMetadata shares the same
     * mutable map.
     */
    private static final Map metaData = new HashMap(1);
    private static final String dependencies[];
    private static final DependentRuleInfo dependentRuleInfos[];
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;

    public Map getMetadata()
    {
        return metaData;
    }

    /**
     * There are no per-instance resources to set up or release; cleanForReuse handles the reset
     * between uses.
     */
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    public String[] getUsedRules()
    {
        return dependencies;
    }

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return dependentRuleInfos;
    }

    /**
     * This constant is static, so it can be read without creating an instance.
     */
    public static String getFUAContentHash()
    {
        return "3ef66407d9e78922f037af888221f781";
    }

    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-UI-EventViewer";
    }

    public String getAspect()
    {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return ruleTraceInfo;
    }

    /**
     * A new two-element array is built on each call, holding the ruleset name followed by its
     * version from the shared trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[]{
                ruleTraceInfo.getRuleSetName(), ruleTraceInfo.getRuleSetVersion()
        });
    }

    /**
     * tools and pega hold the same context object, and clearing myStepPage keeps a reused instance
     * from acting on the previous call's page.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    private ClipboardPage myStepPage;
    String currentRuleKey = "";
    /**
     * Each reference array has four elements, with the property name in the third slot;
     * setViaPropRef takes it alongside the matching dotted name.
     */
    public static final String[] toRef;
    public static final String[] fromRef;
    public static final String[] viewTypeRef;
    public static final String[] intervalRef;
    /**
     * The query is built once when the class loads and is shared by the From and To calculations
     * in every instance.
     */
    private static final ScalarValueQuery timeZoneQuery = FUAUtil.createQueryBuilder().scalarProperty("pyDefaultTimeZone").buildScalarValueQuery();
    private static final RuleTraceInfo ruleTraceInfo;

    /**
     * The static fields are assigned in this block, and ruleTraceInfo is assigned last; the static
     * getters that read it depend on class initialization having finished.
     */
    static 
    {
        // The map stores the key ".pyCallSuperClassModel" with the string "true", not a boolean,
        // and getMetadata returns it.
        metaData.put(".pyCallSuperClassModel", "true");
        dependencies = (new String[]{
                "Rule-Obj-Model:SETDEFAULTINTERVAL"
        });
        dependentRuleInfos = (new DependentRuleInfo[]{
                new DependentRuleInfo("SETDEFAULTINTERVAL", "Rule-Obj-Model", "PEGAAES-UI-EVENTVIEWER", false, "", "PegaAESEventViewer", "02-01-47", "RULE-OBJ-MODEL PEGAAES-UI-EVENTVIEWER SETDEFAULTINTERVAL #20210129T093800.159 GMT", "!SETDEFAULTINTERVAL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 354048372)
        });
        toRef = (new String[]{
                "", "", "To", ""
        });
        fromRef = (new String[]{
                "", "", "From", ""
        });
        viewTypeRef = (new String[]{
                "", "", "ViewType", ""
        });
        intervalRef = (new String[]{
                "", "", "Interval", ""
        });
        ruleTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI-EVENTVIEWER SETDEFAULTINTERVAL #20210129T093800.159 GMT", "PegaAES-UI-EventViewer SetDefaultInterval", "PegaAESEventViewer", "02-01-47", "20210129T093800.159 GMT");
    }
}
