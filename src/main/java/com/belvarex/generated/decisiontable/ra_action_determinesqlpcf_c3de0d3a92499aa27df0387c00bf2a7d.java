/*
 * Classifies an alert record on the step page into a text label and writes it to the
 * DecisionResult parameter, using an eight-row decision table. perform saves the backward-chaining
 * flag, clears the output parameters and calls evaluateDecisionTable_circum0, which stores the
 * trimmed StackFrames(1) entry as TopStackFrame and then tries rows 0 to 7 in order through the
 * single RowBlock0. For each row, evaluateRow has doRows fill nine shared condition flags,
 * computing each condVar value at most once per evaluation. On a full match, the row builds its
 * label from Line, LastStep, StackFrames, ProblemCorrelation and ParameterPage entries. The first
 * matching row wins; if none matches, the label is "SQL:" followed by ProblemCorrelation.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Evaluation state lives in instance fields: the step page, the condition flags and the cached
 * condition values. evaluateDecisionTable_circum0 reallocates the flags and clears the cache
 * markers before any row is tried.
 */
public class ra_action_determinesqlpcf_c3de0d3a92499aa27df0387c00bf2a7d extends AbstractFUASupport implements Activity, FUASupport {

    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.DetermineSQLPCF.PegaAES_Data_Alert.Action");

    /**
     * Stores the same context object in both inherited fields. Parameter and clipboard access
     * below go through tools, while chaining, tracing and function calls go through pega.
     */
    public ra_action_determinesqlpcf_c3de0d3a92499aa27df0387c00bf2a7d(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
    }

    @Override
    public void perform() {
        // Every property query and ParameterPage lookup in the rows reads this page, so it must be
        // captured before evaluation starts.
        myStepPage = tools.getStepPage();
        // Remembered so the outer finally block can restore chaining to exactly the caller's
        // setting, whatever the evaluation switches in between.
        bInitialChaining = pega.isBackwardChaining();
        // When the parameter is absent, bAllowMissingProperties keeps its current value, which is
        // false on a fresh instance.
        String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
        if (strAllowMissingProperties != null) {
            bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);
        }
        // Cleared up front so a caller never sees a result, status or invalid-property value from
        // an earlier run. DecisionResult is later filled either by a matching row or by the
        // default branch.
        tools.putParamValue("DecisionResult", "");
        tools.putParamValue("DecisionTableStatus", "");
        tools.putParamValue("DecisionTableInvalidProperty", "");
        // Chaining is the inverse of the allow flag. For example, AllowMissingProperties true
        // switches chaining off for the whole evaluation, and false switches it on.
        pega.setBackwardChaining(!bAllowMissingProperties);
        try {
            // Begin and End trace events bracket the evaluation. The End event reports whatever
            // DecisionResult holds at that moment, which is still the empty string if evaluation
            // threw before any result was written.
            if (pega.isTraceEnabled("Declare DecisionTable", traceInfo)) {
                pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null, traceInfo, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT", "Begin",
                        false, myStepPage, null, null);
            }
            try {
                // One flag per condition column, nine in all; evaluateRow reads exactly indexes 0
                // to 8.
                bConditions_circum0 = new boolean[9];
                evaluateDecisionTable_circum0();
            } finally {
                // Sitting in a finally block, the End trace is still logged when evaluation
                // throws; the outer finally then restores chaining.
                if (pega.isTraceEnabled("Declare DecisionTable", traceInfo)) {
                    pega.logTraceEvent("Declare DecisionTable", "DecisionTable", tools.getParamValue("DecisionResult"), traceInfo,
                            "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT", "End", false, myStepPage,
                            null, null);
                }
            }
        } finally {
            pega.setBackwardChaining(bInitialChaining);
        }
    }

    @Override
    public void fuaInit() {}

    @Override
    public void fuaDestroy() {}

    /**
     * Dependency names in type:name form. getUsedRules returns this static array itself, so
     * writing into the returned array would change it for every instance.
     */
    private static final String[] oDependencies = {
        "Rule-Obj-Activity:DOFUASSEMBLY",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
        "Rule-Declare-DecisionTable:DETERMINESQLPCF"
    };

    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Detailed records in the same order as oDependencies; element 0, the first activity record,
     * is the one picked into oTrackedDependencies.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo("DOFUASSEMBLY", "Rule-Obj-Activity", "RULE-DECLARE-DECISIONTABLE", true, "Rule-Declare-DecisionTable", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT", "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-05-04", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-02-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1),
        new DependentRuleInfo("DETERMINESQLPCF", "Rule-Declare-DecisionTable", "PEGAAES-DATA-ALERT", false, "", "PegaAES", "09-04-01", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT", "!DETERMINESQLPCF", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -734104381)
    };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Only the first dependency record is tracked here; the other seven appear solely in the full
     * list.
     */
    public static final DependentRuleInfo[] oTrackedDependencies = {
        oDependentRuleInfos[0]
    };

    /**
     * Returns a fixed value; nothing in this class computes it at runtime.
     */
    public static String getFUAContentHash() {
        return "8be622e9e88790aeaac105affeeaacfe";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        // Matches the pyAppliesToClass written onto the run entry when decision paths are
        // recorded.
        return "PegaAES-Data-Alert";
    }

    @Override
    public String getAspect() {
        return "Action";
    }

    /**
     * Base for blocks of up to 1000 rows; evaluateRow picks block row / 1000. The defaults here
     * match nothing and do nothing, so only overriding subclasses carry rows.
     */
    class RowBlock {

        boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
            return false;
        }

        void doRows(int row) {}

        void doPropSets(int row, int col) {}
    }

    /**
     * Runs the table once. The nine flags are reallocated and every cached condition is cleared,
     * so values from one evaluation never leak into the next. Rows are then tried in order, and
     * the first full match writes DecisionResult and returns early, skipping the default.
     */
    public void evaluateDecisionTable_circum0() {
        bConditions_circum0 = new boolean[9];
        mRuleSet = "PegaAES";
        mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT";
        // Chaining is off only while TopStackFrame is computed, then set back to the table-wide
        // setting. The value is computed once up front because rows 4 and 5 both begin their label
        // with it.
        pega.setBackwardChaining(false);
        // Traces the TopStackFrame assignment as a property set. It is logged only when tracing is
        // enabled for this event type and rule set.
        logPropertySetTraceEvent("Declare DecisionTable", "Initialization", "PegaAES", "param.TopStackFrame", "@trim(.StackFrames(1))");
        // TopStackFrame holds the trimmed StackFrames(1) entry but, unlike condVar6, is not
        // upper-cased, so the label keeps the original case.
        tools.putParamValue("TopStackFrame", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {
            stackFramesQuery.resolveToString(tools, myStepPage, 'T')
        }));
        pega.setBackwardChaining(!bAllowMissingProperties);
        ClipboardPage runPathPage = null;
        ClipboardProperty pathProp = null;
        // Path recording is optional: it runs only when a page named runPathPage already exists.
        // Otherwise pathProp stays null, bDoDecisionPath is false, and no row touches the path
        // structures.
        runPathPage = tools.findPage("runPathPage");
        ClipboardProperty runRuleProp = null;
        if (runPathPage != null) {
            runRuleProp = runPathPage.getProperty("pyDecisionRules");
            // A new run entry describes this table by instance key, applies-to class, name and
            // type, and is appended to the pyDecisionRules list of runPathPage.
            ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
            runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT");
            runRulePage.putString("pyAppliesToClass", "PegaAES-Data-Alert");
            runRulePage.putString("pyDecisionName", "DetermineSQLPCF");
            runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
            runRuleProp.add(runRulePage);
            // The entry is read back from pyDecisionRules at position size(). Its pyPaths property
            // is the list that evaluateRow and the default branch append to.
            runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            pathProp = runRulePage.getProperty("pyPaths");
        }
        boolean bDoDecisionPath = pathProp != null;
        // Clearing every Set marker forces each setCondVarN to recompute on first use in this
        // evaluation. Within the evaluation, a value is reused by later rows; for example,
        // condVar3 is shared by rows 2 and 3.
        this.condVar1Set = false;
        this.condVar2Set = false;
        this.condVar3Set = false;
        this.condVar4Set = false;
        this.condVar5Set = false;
        this.condVar6Set = false;
        this.condVar7Set = false;
        this.condVar8Set = false;
        this.condVar9Set = false;
        // A single slot, written only by doPropSets_0_99.
        this.propSetValues_circum0 = new String[1];
        // The first matching row sets DecisionResult; if none matches, the default "SQL:" result is used.
        for (int i = 0; i < 1; i++) {
            // With one block of eight rows, the bound check ends the scan. At i = 0 and j = 8, 0 *
            // 1000 + 8 = 8 meets the limit, so only rows 0 to 7 are tried.
            for (int j = 0; j < 1000; j++) {
                if (i * 1000 + j >= 8) {
                    break;
                }
                // A true result means the row matched and has already written DecisionResult, so
                // returning here skips all later rows and the default.
                boolean bFinished = rowBlocks[i].evaluateRowConditions(j, bDoDecisionPath, pathProp, runRuleProp);
                if (bFinished) {
                    return;
                }
            }
        }
        // Reached only when none of the eight rows matched. The path then records pyDefaultResult
        // instead of a row number, and the run entry still gets pyDecisionRes set to true.
        if (bDoDecisionPath) {
            pathProp.add("pyDefaultResult");
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        performPropertySets("\"SQL:\"+.ProblemCorrelation");
        // For example, ProblemCorrelation "C9" gives the label "SQL:C9".
        tools.putParamValue("DecisionResult", (new StringBuilder()).append("SQL:").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
        return;
    }

    /**
     * Holds all eight rows. The formula text passed to evaluateRow is what goes to the
     * property-set step; the Java after it computes the same value and stores it as
     * DecisionResult.
     */
    class RowBlock0 extends RowBlock {

        boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
            switch(row) {
            case 0:
                // Row 0 fires for report-data steps whose ParameterPage lacks a report class or a
                // report name (condVar1). The label then falls back to StackFrames(1) with
                // "Reporting" removed; for example, "ReportingSummary" with correlation "C" gives
                // "REPORT:Summary:C".
                if (evaluateRow(0, "\"REPORT:\"+@replaceAll(.StackFrames(1),\"Reporting\",\"\")+\":\"+.ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder()).append("REPORT:").append((String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] {
                        stackFramesQuery.resolveToString(tools, myStepPage, 'T'), "Reporting", ""
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 1:
                // Reached only after row 0 failed, and condVar2 is the report-data test alone. A
                // match here therefore means both pyReportClass and pyReportName are non-blank,
                // and both go into the label as REPORT:class:name:correlation.
                if (evaluateRow(1, "\"REPORT:\"+@FindInKeyValueList(\"pyReportClass\",\"=\",.ParameterPage)+\":\"+@FindInKeyValueList(\"pyReportName\",\"=\",.ParameterPage)+\":\"+.ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder()).append("REPORT:").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "pyReportClass", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "pyReportName", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 2:
                // Content-fetch steps whose ViewInsKey starts with the list-view prefix give
                // LISTVIEW:class:purpose:correlation, built from the ViewClass and ViewPurpose
                // entries.
                if (evaluateRow(2, "\"LISTVIEW:\" + @FindInKeyValueList(\"ViewClass\",\"=\",.ParameterPage) + \":\" + @FindInKeyValueList(\"ViewPurpose\",\"=\",.ParameterPage) + \":\" + .ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder()).append("LISTVIEW:").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewClass", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewPurpose", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 3:
                // Same shape as row 2, but chosen by the summary-view prefix (condVar5), with the
                // label starting SUMMARYVIEW:.
                if (evaluateRow(3, "\"SUMMARYVIEW:\" + @FindInKeyValueList(\"ViewClass\",\"=\",.ParameterPage) + \":\" + @FindInKeyValueList(\"ViewPurpose\",\"=\",.ParameterPage) + \":\" + .ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder()).append("SUMMARYVIEW:").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewClass", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append((String) pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewPurpose", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 4:
                // Row 4 fires when condVar6 is one of the ten listed data-access names. The label
                // joins TopStackFrame, the first and second space-separated words of LastStep, the
                // LastStep text from "Step:" up to " Circum", and the correlation. For example,
                // "Obj-Save" with LastStep "A B Step:2 Circum:0" and correlation "C" gives
                // "Obj-Save:A:B:Step:2:C".
                if (evaluateRow(4, "param.TopStackFrame+\":\"+@String.whatComesBeforeFirst(.LastStep,' ')+\":\"+@String.whatComesBeforeFirst(@String.whatComesAfterFirst(.LastStep,' '),' ')+\":\"+@substring(.LastStep,@indexOf(.LastStep,\"Step:\"),@indexOf(.LastStep,\" Circum\"))+\":\"+.ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder(String.valueOf(tools.getParamValue("TopStackFrame")))).append(":").append((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(' ')
                    })).append(":").append((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {
                        pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, "String", new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(' ')
                        }), Character.valueOf(' ')
                    })).append(":").append((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), "Step:"
                        })).intValue()), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), " Circum"
                        })).intValue())
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 5:
                // Same label as row 4, but selected by condVar8: the trimmed StackFrames(1) entry
                // equals JAVA after upper-casing, and Line does not contain "CALL ".
                if (evaluateRow(5, "param.TopStackFrame+\":\"+@String.whatComesBeforeFirst(.LastStep,' ')+\":\"+@String.whatComesBeforeFirst(@String.whatComesAfterFirst(.LastStep,' '),' ')+\":\"+@substring(.LastStep,@indexOf(.LastStep,\"Step:\"),@indexOf(.LastStep,\" Circum\"))+\":\"+.ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder(String.valueOf(tools.getParamValue("TopStackFrame")))).append(":").append((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(' ')
                    })).append(":").append((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {
                        pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, "String", new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(' ')
                        }), Character.valueOf(' ')
                    })).append(":").append((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), "Step:"
                        })).intValue()), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), " Circum"
                        })).intValue())
                    })).append(":").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 6:
                // Chosen when a commit frame accompanies a MERGE INTO or WITH ... UPSERT AS
                // statement in Line. The label is only the fixed prefix plus the correlation.
                if (evaluateRow(6, "\"Deferred Obj-Save:\"+.ProblemCorrelation", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder()).append("Deferred Obj-Save:").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString());
                    return true;
                }
                break;

            case 7:
                // The label starts with the Line text between its first "." and its first space,
                // then ":", then LastStep before the first "#", then the "Step:" part; no
                // correlation is added. For example, Line "pkg.Cls SQL:" gives "Cls", since the
                // dot is at 3, 3 + 1 = 4, and the first space is at 7.
                if (evaluateRow(7, "@substring(.Line,@indexOf(.Line,\".\")+1,@indexOf(.Line,\" \"))+\":\"+@String.whatComesBeforeFirst(.LastStep,'#')+@substring(.LastStep,@indexOf(.LastStep,\"Step:\"),@indexOf(.LastStep,\" Circum\"))", bDoDecisionPath, pathProp, runRuleProp)) {
                    tools.putParamValue("DecisionResult", (new StringBuilder(String.valueOf((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {
                        lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lineQuery.resolveToString(tools, myStepPage, 'T'), "."
                        })).intValue() + 1), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lineQuery.resolveToString(tools, myStepPage, 'T'), " "
                        })).intValue())
                    }))).append(":").append((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf('#')
                    }))).append((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {
                        lastStepQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), "Step:"
                        })).intValue()), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), " Circum"
                        })).intValue())
                    })).toString());
                    return true;
                }
                break;
            }
            // Any row outside 0 to 7, or a row whose flags fail, reports no match, and the caller
            // moves on.
            return false;
        }

        /**
         * Routes to a 50-row handler by rounding down. Row 7 gives 7 - 7 % 50 = 0, so it goes to
         * doRows_0_49; any row from 50 up lands on the empty default and leaves the flags
         * untouched.
         */
        void doRows(int row) {
            int lowerLimit = 0;
            lowerLimit = row - row % 50 + 0;
            switch(lowerLimit) {
            default:
                break;

            case 0:
                doRows_0_49(row);
                break;
            }
        }

        /**
         * Fills bConditions_circum0 for one row: columns the row does not test are set true, and
         * the tested columns take their cached condVar. Each assignment is followed by a return on
         * false, so the first false flag always belongs to this row. Later flags may still hold an
         * earlier row's values, but evaluateRow checks 0 to 8 in the same order and stops at that
         * false flag first.
         */
        void doRows_0_49(int row) {
            switch(row) {
            default:
                break;

            case 0:
                // Column 0 is tested only by row 0. condVar1 is computed on first use and read
                // from the cache afterwards.
                if (!condVar1Set)
                    setCondVar1();
                bConditions_circum0[0] = condVar1;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 1:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                // Column 1 is tested only by row 1, which needs condVar2 true after row 0 has
                // already failed.
                if (!condVar2Set)
                    setCondVar2();
                bConditions_circum0[1] = condVar2;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 2:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                // Rows 2 and 3 share column 2. Whichever of them reaches this point second reuses
                // the cached condVar3 instead of re-reading LastStep.
                if (!condVar3Set)
                    setCondVar3();
                bConditions_circum0[2] = condVar3;
                if (!bConditions_circum0[2])
                    return;
                // The list-view prefix test is checked only after the GETCONTENT test passed, so a
                // non-content step never reads ViewInsKey.
                if (!condVar4Set)
                    setCondVar4();
                bConditions_circum0[3] = condVar4;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 3:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                if (!condVar3Set)
                    setCondVar3();
                bConditions_circum0[2] = condVar3;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                // Column 4 separates row 3 from row 2: the same content step, but with a
                // summary-view key.
                if (!condVar5Set)
                    setCondVar5();
                bConditions_circum0[4] = condVar5;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 4:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                // condVar6 is the upper-cased, trimmed StackFrames(1) entry. The row matches only
                // an exact name from these ten, so a value such as "OBJ-SAVE-CANCEL" fails.
                if (!condVar6Set)
                    setCondVar6();
                bConditions_circum0[5] = condVar6.equals("OBJ-OPEN-BY-HANDLE") || condVar6.equals("OBJ-OPEN") || condVar6.equals("OBJ-DELETE-BY-HANDLE") || condVar6.equals("OBJ-DELETE") || condVar6.equals("OBJ-SAVE") || condVar6.equals("OBJ-BROWSE") || condVar6.equals("RDB-LIST") || condVar6.equals("RDB-OPEN") || condVar6.equals("RDB-SAVE") || condVar6.equals("RDB-DELETE");
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 5:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                // Column 7 is tested only by row 5; a false here also leaves rows 6 and 7 to be
                // tried.
                if (!condVar8Set)
                    setCondVar8();
                bConditions_circum0[7] = condVar8;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 6:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                // Column 6 is tested only by row 6, after rows 0 to 5 have all failed.
                if (!condVar7Set)
                    setCondVar7();
                bConditions_circum0[6] = condVar7;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                bConditions_circum0[8] = true;
                if (!bConditions_circum0[8])
                    return;
                break;

            case 7:
                bConditions_circum0[0] = true;
                if (!bConditions_circum0[0])
                    return;
                bConditions_circum0[1] = true;
                if (!bConditions_circum0[1])
                    return;
                bConditions_circum0[2] = true;
                if (!bConditions_circum0[2])
                    return;
                bConditions_circum0[3] = true;
                if (!bConditions_circum0[3])
                    return;
                bConditions_circum0[4] = true;
                if (!bConditions_circum0[4])
                    return;
                bConditions_circum0[5] = true;
                if (!bConditions_circum0[5])
                    return;
                bConditions_circum0[6] = true;
                if (!bConditions_circum0[6])
                    return;
                bConditions_circum0[7] = true;
                if (!bConditions_circum0[7])
                    return;
                // Column 8 is tested only by row 7, the last row before the default branch.
                if (!condVar9Set)
                    setCondVar9();
                bConditions_circum0[8] = condVar9;
                if (!bConditions_circum0[8])
                    return;
                break;
            }
        }

        /**
         * True when the upper-cased LastStep contains either report-data marker and at least one
         * of pyReportClass or pyReportName is blank in ParameterPage. The result is cached through
         * condVar1Set.
         */
        void setCondVar1() {
            boolean condValue1 = (((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lastStepQuery.resolveToString(tools, myStepPage, 'T')
                }), "PXRETRIEVEREPORTDATA"
            })).booleanValue() || ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lastStepQuery.resolveToString(tools, myStepPage, 'T')
                }), "PZGETREPORTDATA"
            })).booleanValue()) && (((Boolean) pega.resolveMethodCall("pxIsBlank--(String)", "pxIsBlank", null, null, new Object[] {
                pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                    "pyReportClass", "=", myStepPage.getProperty(pega, "ParameterPage")
                })
            })).booleanValue() || ((Boolean) pega.resolveMethodCall("pxIsBlank--(String)", "pxIsBlank", null, null, new Object[] {
                pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                    "pyReportName", "=", myStepPage.getProperty(pega, "ParameterPage")
                })
            })).booleanValue());
            condVar1 = condValue1;
            condVar1Set = true;
        }

        /**
         * The report-data marker test from setCondVar1 without the blank checks; row 1 relies on
         * row 0 having already handled the blank cases.
         */
        void setCondVar2() {
            boolean condValue2 = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lastStepQuery.resolveToString(tools, myStepPage, 'T')
                }), "PXRETRIEVEREPORTDATA"
            })).booleanValue() || ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lastStepQuery.resolveToString(tools, myStepPage, 'T')
                }), "PZGETREPORTDATA"
            })).booleanValue();
            condVar2 = condValue2;
            condVar2Set = true;
        }

        /**
         * Upper-casing LastStep first makes the GETCONTENT test independent of the step's letter
         * case.
         */
        void setCondVar3() {
            boolean condValue3 = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lastStepQuery.resolveToString(tools, myStepPage, 'T')
                }), "GETCONTENT"
            })).booleanValue();
            condVar3 = condValue3;
            condVar3Set = true;
        }

        /**
         * Prefix test on the upper-cased ViewInsKey entry from ParameterPage, so the key's case
         * does not matter.
         */
        void setCondVar4() {
            boolean condValue4 = ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewInsKey", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })
                }), "RULE-OBJ-LISTVIEW"
            })).booleanValue();
            condVar4 = condValue4;
            condVar4Set = true;
        }

        /**
         * Same lookup as setCondVar4 with the summary-view prefix. Rows 2 and 3 each compute only
         * their own prefix test.
         */
        void setCondVar5() {
            boolean condValue5 = ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)", "FindInKeyValueList", null, null, new Object[] {
                        "ViewInsKey", "=", myStepPage.getProperty(pega, "ParameterPage")
                    })
                }), "RULE-OBJ-SUMMARYVIEW"
            })).booleanValue();
            condVar5 = condValue5;
            condVar5Set = true;
        }

        /**
         * Stores a string rather than a flag because row 4 compares it against ten names. Trimming
         * and upper-casing mean " obj-save " compares as "OBJ-SAVE".
         */
        void setCondVar6() {
            String condValue6 = (String) pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {
                    stackFramesQuery.resolveToString(tools, myStepPage, 'T')
                })
            });
            condVar6 = condValue6;
            condVar6Set = true;
        }

        /**
         * True when StackFrames(1) mentions COMMIT and Line holds either MERGE INTO or the WITH
         * ... UPSERT AS pattern, all tested on upper-cased text. The regex allows any text between
         * WITH and UPSERT.
         */
        void setCondVar7() {
            boolean condValue7 = ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    stackFramesQuery.resolveToString(tools, myStepPage, 'T')
                }), "COMMIT"
            })).booleanValue() && (((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lineQuery.resolveToString(tools, myStepPage, 'T')
                }), "MERGE INTO"
            })).booleanValue() || ((Boolean) pega.resolveMethodCall("pxContainsViaRegex--(String,String,boolean)", "pxContainsViaRegex", null, "String", new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    lineQuery.resolveToString(tools, myStepPage, 'T')
                }), "WITH\\s+.*\\s+UPSERT\\s+AS", true
            })).booleanValue());
            condVar7 = condValue7;
            condVar7Set = true;
        }

        /**
         * The stack frame must be exactly JAVA after trim and upper-case. The "CALL " check is
         * made on Line as it stands, without upper-casing.
         */
        void setCondVar8() {
            boolean condValue8 = ((Boolean) pega.resolveMethodCall("equals--(String,String)", "equals", null, null, new Object[] {
                pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                    pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {
                        stackFramesQuery.resolveToString(tools, myStepPage, 'T')
                    })
                }), "JAVA"
            })).booleanValue() && !((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {
                lineQuery.resolveToString(tools, myStepPage, 'T'), "CALL "
            })).booleanValue();
            condVar8 = condValue8;
            condVar8Set = true;
        }

        /**
         * Both parts test Line. The text after the first "SQL:" must be under five characters
         * long, and Line must start with two word tokens joined by a dot and followed by
         * whitespace. For example, in "pkg.Cls SQL:" the marker is at 8, and 8 + 4 = 12 skips its
         * four characters, leaving length 0; the regex matches "pkg.Cls ".
         */
        void setCondVar9() {
            boolean condValue9 = ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {
                pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[] {
                    lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {
                        lineQuery.resolveToString(tools, myStepPage, 'T'), "SQL:"
                    })).intValue() + 4)
                })
            })).intValue() < 5 && ((Boolean) pega.resolveMethodCall("pxContainsViaRegex--(String,String,boolean)", "pxContainsViaRegex", null, "String", new Object[] {
                lineQuery.resolveToString(tools, myStepPage, 'T'), "^[\\w\\d\\$]+\\.[\\w\\d\\$]+\\s", true
            })).booleanValue();
            condVar9 = condValue9;
            condVar9Set = true;
        }

        /**
         * Same rounding as doRows but in steps of 100. Row 7 gives 0 and goes to doPropSets_0_99;
         * rows from 100 up do nothing.
         */
        void doPropSets(int row, int col) {
            int lowerLimit = 0;
            lowerLimit = row - row % 100 + 0;
            switch(lowerLimit) {
            default:
                break;

            case 0:
                doPropSets_0_99(row, col);
                break;
            }
        }

        /**
         * For each of rows 0 to 7, column 1 clears the single property-set slot; any other column
         * leaves it unchanged.
         */
        void doPropSets_0_99(int row, int col) {
            switch(row) {
            default:
                break;

            case 0:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 1:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 2:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 3:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 4:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 5:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 6:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;

            case 7:
                switch(col) {
                default:
                    break;

                case 1:
                    propSetValues_circum0[0] = null;
                    break;
                }
                break;
            }
        }

        RowBlock0() {}
    }


    /**
     * One block covers rows 0 to 999. RowBlock0 is an inner class, so it reads and writes this
     * instance's flags and caches directly.
     */
    RowBlock rowBlocks[] = {
        new RowBlock0()
    };
    /**
     * Set by perform for each call; all queries and ParameterPage lookups resolve against it.
     */
    private ClipboardPage myStepPage;
    private String mRuleSet;
    private String mRuleHandle;

    /**
     * Has the row's block fill the nine flags, then requires all of them to be true in order. On a
     * match it runs the property-set step with the formula text and, when recording, appends the
     * one-based row number (row 4 becomes "5") and marks the run entry true. It never writes
     * DecisionResult; the caller does that after a true result.
     */
    boolean evaluateRow(int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
        int rowBlockIndex = row / 1000;
        rowBlocks[rowBlockIndex].doRows(row);
        if (!bConditions_circum0[0]) {
            return false;
        }
        if (!bConditions_circum0[1]) {
            return false;
        }
        if (!bConditions_circum0[2]) {
            return false;
        }
        if (!bConditions_circum0[3]) {
            return false;
        }
        if (!bConditions_circum0[4]) {
            return false;
        }
        if (!bConditions_circum0[5]) {
            return false;
        }
        if (!bConditions_circum0[6]) {
            return false;
        }
        if (!bConditions_circum0[7]) {
            return false;
        }
        if (!bConditions_circum0[8]) {
            return false;
        }
        performPropertySets(strResult);
        if (bDoDecisionPath) {
            pathProp.add((new StringBuilder()).append(row + 1).toString());
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        return true;
    }

    /**
     * Chaining is switched off around the work and then set from bAllowMissingProperties, not from
     * its state before the call.
     */
    void performPropertySets(String strValue) {
        pega.setBackwardChaining(false);
        strValue.equals("");
        pega.setBackwardChaining(!bAllowMissingProperties);
        return;
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns a two-element array built from traceInfo: the rule set name at index 0, then its
        // version.
        return (new String[] {
            traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()
        });
    }

    void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue) {
        if (pega.isTraceEnabled(sEventType, sRuleSet)) {
            pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, (new StringBuilder(String.valueOf(sPropertyName))).append(" = ").append(sPropertyValue).toString(), "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
        }
    }

    /**
     * Default false, so chaining is turned on during evaluation unless AllowMissingProperties says
     * otherwise.
     */
    private boolean bAllowMissingProperties = false;
    private boolean bInitialChaining;
    private double cellDateValue = 0.0D;
    /**
     * Each condVarN holds a condition result, and condVarNSet marks it as valid for the current
     * evaluation. All nine markers are cleared together in evaluateDecisionTable_circum0.
     */
    boolean condVar2 = false;
    boolean condVar9Set = false;
    boolean condVar8Set = false;
    boolean condVar7Set = false;
    boolean condVar6Set = false;
    boolean condVar1 = false;
    /**
     * Flags for columns 0 to 8, rewritten by doRows for every row tried and read by evaluateRow.
     */
    public boolean bConditions_circum0[];
    boolean condVar5 = false;
    /**
     * The only cached condition held as text; it starts empty until setCondVar6 runs.
     */
    String condVar6 = "";
    public String propSetValues_circum0[];
    boolean condVar7 = false;
    boolean condVar8 = false;
    boolean condVar1Set = false;
    boolean condVar9 = false;
    boolean condVar3Set = false;
    boolean condVar2Set = false;
    boolean condVar4 = false;
    boolean condVar4Set = false;
    boolean condVar5Set = false;
    boolean condVar3 = false;

    public void invokeBaseDecision() {}

    /**
     * Built once and shared by all instances; each query reads one property of the page it is
     * resolved against.
     */
    private static final ScalarValueQuery lineQuery;
    private static final ScalarValueQuery problemCorrelationQuery;
    private static final ScalarValueQuery lastStepQuery;
    private static final ScalarValueQuery stackFramesQuery;
    private static final RuleTraceInfo traceInfo;

    static  {
        lineQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("Line").buildScalarValueQuery();
        problemCorrelationQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
        lastStepQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastStep").buildScalarValueQuery();
        // Reads element 1 of the StackFrames list. TopStackFrame, condVar6, condVar7 and condVar8
        // all derive from this single entry.
        stackFramesQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarList("StackFrames", 1).buildScalarValueQuery();
        // Also the source of the rule set name and version returned by
        // getRuleSetForUnqualifiedVersion.
        traceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT DETERMINESQLPCF #20210726T061536.557 GMT", "PegaAES-Data-Alert DetermineSQLPCF", "PegaAES", "09-04-01", "20210726T061536.557 GMT");
    }
}
