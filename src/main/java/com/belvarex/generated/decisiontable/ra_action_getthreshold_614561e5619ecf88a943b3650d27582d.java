/*
 * Evaluates a five-row decision table against the step page's Query property, puts the first
 * matching row's result into the DecisionResult parameter and writes a keyword into the step
 * page's Clause property. perform saves the caller's backward-chaining flag, clears the output
 * parameters and calls evaluateDecisionTable_circum0, which tries rows 0 to 4 in order through
 * RowBlock0 and stops at the first row whose condition holds. Each row test goes through
 * evaluateRow: doRows sets the shared flag bConditions_circum0[0], and on a match setProperty1 has
 * doPropSets fill propSetValues_circum0[0] before writing .Clause. When a page named runPathPage
 * exists, the evaluation also records which row decided the result on that page.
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
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Implements Activity so the engine can run it through perform, and FUASupport for the init,
 * destroy and rule-listing hooks; fields such as bConditions_circum0, colVar1 and
 * propSetValues_circum0 carry state between the method calls of one evaluation.
 */
@SuppressWarnings("all")
public class ra_action_getthreshold_614561e5619ecf88a943b3650d27582d extends AbstractFUASupport
        implements Activity, FUASupport {

    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.GetThreshold.PegaAES_Data_DBActivity.Action");

    /**
     * The inherited tools and pega handles both refer to the same context object, so calls through
     * either reach the same engine state.
     */
    public ra_action_getthreshold_614561e5619ecf88a943b3650d27582d(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
    }

    /**
     * The method that is invoked when
     * {@link com.lanritec.belvarex.pub.runtime.Executable#perform() Executable.perform} is called
     * upon an instance of this {@link com.lanritec.belvarex.pub.runtime.Executable Executable}.
     */
    public void perform() {
        // bInitialChaining keeps the caller's backward-chaining setting so the finally block below
        // can put it back.
        myStepPage = tools.getStepPage();
        bInitialChaining = pega.isBackwardChaining();
        {
            // The field is only overwritten when the parameter is present; otherwise it keeps its
            // default of false, or whatever an earlier perform call on this instance set.
            String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
            if (strAllowMissingProperties != null) {
                bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);
            }

            // Clearing the outputs first means a caller never reads a previous run's values; if
            // evaluation throws before a result is stored, DecisionResult stays the empty string.
            tools.putParamValue("DecisionResult", "");
            tools.putParamValue("DecisionTableStatus", "");
            tools.putParamValue("DecisionTableInvalidProperty", "");

            // Backward chaining is on unless missing properties are allowed, e.g.
            // AllowMissingProperties interpreted as true turns it off for the whole evaluation.
            pega.setBackwardChaining(!bAllowMissingProperties);
            try {
                if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo)) {
                    pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null,
                            oTraceInfo, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT", "Begin", false, myStepPage, null, null);
                }
                try {
                    bConditions_circum0 = new boolean[1];
                    evaluateDecisionTable_circum0();
                } finally {
                    // Because this sits in a finally block, the End trace event is logged with the
                    // current DecisionResult even when evaluation throws.
                    if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo)) {
                        pega.logTraceEvent("Declare DecisionTable", "DecisionTable", tools.getParamValue("DecisionResult"),
                                oTraceInfo, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT", "End", false, myStepPage, null, null);
                    }
                }
            } finally {
                // Restores the caller's flag on every exit path, including exceptions, since the
                // steps above change it repeatedly.
                pega.setBackwardChaining(bInitialChaining);
            }
            return;
        }
    }

    /**
     * Run-time initialization for this {@link FUASupport FUASupport} instance.
     */
    public void fuaInit() {
    }

    /**
     * Run-time destruction for this {@link FUASupport FUASupport} instance.
     */
    public void fuaDestroy() {
    }

    /**
     * Names every rule this class depends on, in the form RULETYPE:RULENAME; getUsedRules hands
     * out this static array.
     */
    private static final String[] oDependencies =
            {"Rule-Obj-Activity:DOFUASSEMBLY",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
                    "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
                    "Rule-Declare-DecisionTable:GETTHRESHOLD"};

    /**
     * Returns the set of rules used by this {@link com.lanritec.belvarex.pub.runtime.Executable} or
     * {@link FUASupport FUASupport}.
     *
     * @return the set of rules represented as a String[] where each String is of the format
     * "RULETYPE:RULENAME"
     */
    public String[] getUsedRules() {
        // Returns the shared static array itself, so a caller that changes an element changes it
        // for every instance.
        return oDependencies;
    }

    /**
     * One DependentRuleInfo per entry of oDependencies, in the same order.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
            new DependentRuleInfo("DOFUASSEMBLY", "Rule-Obj-Activity", "RULE-DECLARE-DECISIONTABLE", true, "Rule-Declare-DecisionTable", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT", "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-05-04", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-02-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("GETTHRESHOLD", "Rule-Declare-DecisionTable", "PEGAAES-DATA-DBACTIVITY", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT", "!GETTHRESHOLD", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1814278211),
    };

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Tracks only the first dependency, the one at index 0 of oDependentRuleInfos.
     */
    public final static DependentRuleInfo[] oTrackedDependencies = {oDependentRuleInfos[0]};

    /**
     * Returns a hash value describing the content of this generated code.
     *
     * @return hash value represented as a hex encoded String.
     */
    public static String getFUAContentHash() {
        // A fixed constant; nothing in this class computes or checks it.
        return "b802bbb3652cdc0651a31aa37e403edd";
    }

    /**
     * Returns the applies-to class of the corresponding rule.
     */
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-DBActivity";
    }

    /**
     * Returns the rule's aspect.
     */
    public String getAspect() {
        return "Action";
    }

    /**
     * Base type for a block of up to 1000 rows; its no-op defaults report no match and set
     * nothing, and RowBlock0 overrides them for rows 0 to 4.
     */
    class RowBlock {
        boolean evaluateRowConditions(int iRow, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
            return false;
        }

        void doRows(int iRow) {
        }

        void doPropSets(int iRow, int unDefinedColumn) {
        }
    }

    /**
     * Runs the table once: sets up optional decision-path recording, tries each row in order,
     * returns at the first match, and otherwise records and stores the default result 0.
     */
    public void evaluateDecisionTable_circum0() {
        bConditions_circum0 = new boolean[1];

        mRuleSet = "PegaAES";
        mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT";
        ClipboardPage runPathPage = null;
        ClipboardProperty pathProp = null;
        // When runPathPage is absent, pathProp stays null and no decision-path data is written
        // anywhere in the evaluation.
        runPathPage = tools.findPage("runPathPage");
        ClipboardProperty runRuleProp = null;
        if (runPathPage != null) {
            runRuleProp = runPathPage.getProperty("pyDecisionRules");
            // Appends a new Embed-DecisionRuleRun entry describing this table to pyDecisionRules,
            // then reads the entry at position size() back to get its pyPaths property, where the
            // matched row is later recorded.
            ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
            runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT");
            runRulePage.putString("pyAppliesToClass", "PegaAES-Data-DBActivity");
            runRulePage.putString("pyDecisionName", "GetThreshold");
            runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
            runRuleProp.add(runRulePage);
            runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            pathProp = runRulePage.getProperty("pyPaths");
        }
        // Passed to every row test so evaluateRow knows whether pathProp and runRuleProp may be
        // used.
        boolean bDoDecisionPath = (pathProp != null);

        // Forces setColVar1 to run again on the first row test of this evaluation instead of
        // reusing a value cached by a previous one.
        colVar1Set = false;

        int iBlock = 0;
        // A fresh one-element array, so the value from a previous evaluation cannot be written to
        // .Clause.
        propSetValues_circum0 = new String[1];
        for (iBlock = 0; iBlock < 1; iBlock++) {
            // With one block and the cap of 5, this visits rows 0 to 4: for iBlock 0, iRow runs
            // while 0*1000+iRow < 5.
            for (int iRow = 0; iRow < 1000 && (iBlock * 1000 + iRow) < 5; iRow++) {
                // First match wins: evaluateRow has already stored the property and the
                // DecisionResult is set before the return, which also skips the default below.
                if (rowBlocks[iBlock].evaluateRowConditions(iRow, bDoDecisionPath, pathProp, runRuleProp)) {
                    return;
                }
            }
        }
        // No row matched: record the default result
        if (bDoDecisionPath) {
            // Reached only when no row returned true; the path then records the marker
            // pyDefaultResult instead of a row number.
            pathProp.add("pyDefaultResult");
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        PerformPropertySets("0");
        pega.setBackwardChaining(false);
        pega.setBackwardChaining(!bAllowMissingProperties);
        // The default result is the string "0".
        String decisionResult = Integer.toString(0);
        tools.putParamValue("DecisionResult", decisionResult);
    }

    /**
     * Holds rows 0 to 4; rows 0 and 1 give 18000, row 2 gives 3600, rows 3 and 4 give 600.
     */
    class RowBlock0 extends RowBlock {
        boolean evaluateRowConditions(int iRow, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
            switch (iRow) {
                case 0: {
                    // evaluateRow passes the row's result as a string; the same number is then
                    // converted again with Integer.toString for the DecisionResult parameter.
                    if (evaluateRow(0, "18000", bDoDecisionPath, pathProp, runRuleProp)) {
                        String decisionResult = Integer.toString(18000);
                        tools.putParamValue("DecisionResult", decisionResult);
                        return true;
                    }
                    break;
                }
                case 1: {
                    if (evaluateRow(1, "18000", bDoDecisionPath, pathProp, runRuleProp)) {
                        String decisionResult = Integer.toString(18000);
                        tools.putParamValue("DecisionResult", decisionResult);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (evaluateRow(2, "3600", bDoDecisionPath, pathProp, runRuleProp)) {
                        String decisionResult = Integer.toString(3600);
                        tools.putParamValue("DecisionResult", decisionResult);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (evaluateRow(3, "600", bDoDecisionPath, pathProp, runRuleProp)) {
                        String decisionResult = Integer.toString(600);
                        tools.putParamValue("DecisionResult", decisionResult);
                        return true;
                    }
                    break;
                }
                // Row 4 has no condition (see doRows0To99), so it matches whenever rows 0 to 3 do
                // not.
                case 4: {
                    if (evaluateRow(4, "600", bDoDecisionPath, pathProp, runRuleProp)) {
                        String decisionResult = Integer.toString(600);
                        tools.putParamValue("DecisionResult", decisionResult);
                        return true;
                    }
                    break;
                }
            }
            return false;
        }

        void doRows(int iRow) {
            int lowerLimit = 0;
            // Rounds iRow down to a multiple of 100 to pick the dispatch method, e.g. iRow 3 gives
            // 3 - 3 = 0, so rows 0 to 99 go to doRows0To99.
            lowerLimit = iRow - iRow % 100 + 0;
            switch (lowerLimit) {
                case 0:
                    doRows0To99(iRow);
                    break;
            }
        }

        void doRows0To99(int iRow) {
            switch (iRow) {
                case 0:
                    // colVar1 is computed once per evaluation on first use and reused for later
                    // rows.
                    if (!colVar1Set) {
                        setColVar1();
                    }
                    // Upper-cases the Query value and tests whether it starts with the row's
                    // prefix; the row holds when that test equals colVar1. Example with colVar1
                    // true: Query "vacuum full" gives "VACUUM FULL", which fails row 0's prefix,
                    // so row 0 fails and row 1 matches. Leading spaces are not trimmed here, so "
                    // vacuum" fails both prefixes.
                    bConditions_circum0[0] = colVar1 == ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[]{pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "AUTOVACUUM"})).booleanValue();
                    // A false flag is left in bConditions_circum0[0] for evaluateRow to read as no
                    // match.
                    if (bConditions_circum0[0] == false) return;
                    break;
                case 1:
                    if (!colVar1Set) {
                        setColVar1();
                    }
                    bConditions_circum0[0] = colVar1 == ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[]{pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "VACUUM"})).booleanValue();
                    if (bConditions_circum0[0] == false) return;
                    break;
                case 2:
                    if (!colVar1Set) {
                        setColVar1();
                    }
                    bConditions_circum0[0] = colVar1 == ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[]{pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "CREATE INDEX"})).booleanValue();
                    if (bConditions_circum0[0] == false) return;
                    break;
                case 3:
                    if (!colVar1Set) {
                        setColVar1();
                    }
                    bConditions_circum0[0] = colVar1 == ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[]{pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "ALTER"})).booleanValue();
                    if (bConditions_circum0[0] == false) return;
                    break;
                case 4:
                    // No condition column applies to row 4, so its flag is simply true.
                    bConditions_circum0[0] = true;
                    if (bConditions_circum0[0] == false) return;
                    break;
            }
        }

        void setColVar1() {
            // Resolves the equals call through the engine with two literal arguments and caches
            // the result, marking it computed via colVar1Set.
            boolean colVar1Value = ((Boolean) pega.resolveMethodCall("equals--(String,String)", "equals", "Pega-RULES", "String", new Object[]{
                    "true", "true"})).booleanValue();
            colVar1 = colVar1Value;
            colVar1Set = true;
        }

        void doPropSets(int iRow, int unDefinedColumn) {
            int lowerLimit = 0;
            // Uses the same rounding to a multiple of 100 as doRows to choose the dispatch method.
            lowerLimit = iRow - iRow % 100 + 0;
            switch (lowerLimit) {
                case 0:
                    doPropSets0To99(iRow, unDefinedColumn);
                    break;
            }
        }

        void doPropSets0To99(int iRow, int unDefinedColumn) {
            switch (iRow) {
                case 0:
                    // Only column 1, the Clause column, is defined; other column numbers leave
                    // propSetValues_circum0[0] unchanged.
                    switch (unDefinedColumn) {
                        case 1: {
                            String propSetValue = "AUTOVACUUM";
                            propSetValues_circum0[0] = propSetValue;
                            break;
                        }
                    }
                    break;
                case 1:
                    switch (unDefinedColumn) {
                        case 1: {
                            String propSetValue = "VACUUM";
                            propSetValues_circum0[0] = propSetValue;
                            break;
                        }
                    }
                    break;
                case 2:
                    switch (unDefinedColumn) {
                        case 1: {
                            String propSetValue = "CREATE INDEX";
                            propSetValues_circum0[0] = propSetValue;
                            break;
                        }
                    }
                    break;
                case 3:
                    switch (unDefinedColumn) {
                        case 1: {
                            String propSetValue = "ALTER";
                            propSetValues_circum0[0] = propSetValue;
                            break;
                        }
                    }
                    break;
                case 4:
                    switch (unDefinedColumn) {
                        case 1: {
                            // Row 4 derives the value from the Query property: trim, then
                            // whatComesBeforeFirst with a space character, then replaceAll turning
                            // ':' into ' '.
                            String propSetValue = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]{pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[]{pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), Character.valueOf(' ')}), ":", " "});
                            propSetValues_circum0[0] = propSetValue;
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Indexed by iRow / 1000, so rows 0 to 999 all use RowBlock0.
     */
    RowBlock[] rowBlocks = {
            new RowBlock0()};

    private ClipboardPage myStepPage;

    private String mRuleSet;
    private String mRuleHandle;

    /**
     * Tests one row and, if it holds, performs the row's side effects: property sets, path
     * recording and the Clause write. The caller stores DecisionResult itself.
     */
    boolean evaluateRow(int iRow, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
        // Integer division picks the block, e.g. row 4 gives 4 / 1000 = 0.
        int rowBlockIndex = iRow / 1000;
        rowBlocks[rowBlockIndex].doRows(iRow);
        // doRows has just written this flag for iRow, so it reflects only the current row.
        if (bConditions_circum0[0] == false) {
            return false;
        }
        PerformPropertySets(strResult);
        if (bDoDecisionPath) {
            // Records the row 1-based, e.g. a match on iRow 2 adds "3" to pyPaths.
            pathProp.add((new StringBuilder()).append(iRow + 1).toString());
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        setProperty1(iRow);
        return true;
    }

    /**
     * Writes the row's Clause value to the step page and logs it as a Property-Set trace event.
     */
    void setProperty1(int iRow) {
        String colVarPropSet1 = "";
        int rowBlockIndex = iRow / 1000;
        rowBlocks[rowBlockIndex].doPropSets(iRow, 1);
        String propValue = propSetValues_circum0[0];
        // Stays null when doPropSets wrote nothing for this row and column, and then no property
        // is set.
        if (propValue == null) {
            return;
        }
        // Chaining is turned off for the write and then put back to the evaluation's setting,
        // !bAllowMissingProperties.
        pega.setBackwardChaining(false);
        colVarPropSet1 = propValue;
        pega.setViaPropRef(".Clause", pRef_16, myStepPage, colVarPropSet1, "sTN", false, true);
        pega.setBackwardChaining(!bAllowMissingProperties);
        // The trace event shows the assignment as ".Clause = value".
        logPropertySetTraceEvent("Declare DecisionTable", "1", "PegaAES", ".Clause", propValue);
    }

    /**
     * Whatever the argument, backward chaining is left at !bAllowMissingProperties on return.
     */
    void PerformPropertySets(String strValue) {
        pega.setBackwardChaining(false);
        if (strValue.equals("")) {
        }
        pega.setBackwardChaining(!bAllowMissingProperties);
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on each call: the ruleset name followed by its version,
        // both from oTraceInfo.
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }

    /**
     * Log a trace event for a property set that was performed as a result of a decision table
     * evaluation
     *
     * @param sEventType     the type of trace event
     * @param sEventName     a name to be associated with the rule that is evaluated
     * @param sRuleSet       the applicable Ruleset
     * @param sPropertyName  the name of the property being set
     * @param sPropertyValue the result of the property set to be logged
     */
    void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue) {
        // Nothing is logged unless tracing is enabled for this event type and ruleset; the event
        // carries the primary page and the current parameter page.
        if (pega.isTraceEnabled(sEventType, sRuleSet)) {
            pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, sPropertyName + " = " + sPropertyValue, "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
        }
    }

    public void invokeBaseDecision() {
    }

    /**
     * Read by every step that restores backward chaining; it is set in perform from the
     * AllowMissingProperties parameter.
     */
    private boolean bAllowMissingProperties = false;
    private boolean bInitialChaining;
    private double cellDateValue = 0.0;

    /**
     * Cached value compared with each row's prefix test; only valid while colVar1Set is true.
     */
    boolean colVar1 = false;
    boolean colVar1Set = false;

    /**
     * One-element flag shared between doRows, which writes it, and evaluateRow, which reads it for
     * the current row.
     */
    public boolean[] bConditions_circum0;
    /**
     * Holds the Clause value for the matched row between doPropSets and setProperty1.
     */
    public String[] propSetValues_circum0;

    /**
     * Property reference passed with ".Clause" to setViaPropRef when writing the Clause value.
     */
    public static final String[] pRef_16 = {"", "", "Clause", ""};
    /**
     * Reads the scalar Query property from the step page; every row condition and row 4's Clause
     * value use it.
     */
    private static final ScalarValueQuery scalarValueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("Query").buildScalarValueQuery();
    private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("Clause").buildPropertyQuery();
    /**
     * Identifies this table in trace events and supplies the ruleset name and version returned by
     * getRuleSetForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DBACTIVITY GETTHRESHOLD #20210617T022254.468 GMT", "PegaAES-Data-DBActivity GetThreshold", "PegaAES", "09-01-01", "20210617T022254.468 GMT");
}
