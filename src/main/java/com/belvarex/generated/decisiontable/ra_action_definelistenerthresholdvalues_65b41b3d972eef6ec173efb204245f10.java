/*
 * Evaluates a three-row decision table that picks listener threshold values from the MessageID
 * parameter and writes them to the TimeCount, ErrorCount, UnreadThreshold and AvgProcessingTime
 * properties of the ThresholdPage clipboard page. perform saves the backward-chaining setting,
 * clears the result parameters, wraps evaluation in Begin and End trace events, and restores
 * chaining at the end. evaluateDecisionTable_circum0 walks the rows through the RowBlock0_circum0
 * block and stops at the first match; if no row matches, it writes default values. For a matching
 * row, doRows_circum0 fills the shared bConditions_circum0 flags, and setProperty1_circum0 through
 * setProperty4_circum0 read each action cell through the shared propSetValues_circum0 array,
 * skipping null cells. When a runPathPage exists, the chosen row number or the default marker is
 * appended to its decision-path list.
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

public class ra_action_definelistenerthresholdvalues_65b41b3d972eef6ec173efb204245f10 extends AbstractFUASupport
        implements Activity, FUASupport {
    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.DefineListenerThresholdValues.PegaAES_.Action");

    /**
     * Stores the one context object in both the tools and pega references that this class uses but
     * does not declare, so both names reach the same API.
     */
    public ra_action_definelistenerthresholdvalues_65b41b3d972eef6ec173efb204245f10(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
    }

    @Override
    public void perform() {
        // Caches the step page so the Begin and End trace events both name the page the table ran
        // against.
        myStepPage = tools.getStepPage();
        // Keeps the caller's backward-chaining setting so the outer finally block can put it back,
        // even when evaluation throws.
        bInitialChaining = pega.isBackwardChaining();
        // If the parameter is absent, bAllowMissingProperties keeps its default of false, so
        // backward chaining is switched on for the evaluation below.
        String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
        if (strAllowMissingProperties != null) {
            bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);
        }
        // Clears the three output parameters first, so a caller never sees values left over from
        // an earlier decision, whichever path the evaluation takes.
        tools.putParamValue("DecisionResult", "");
        tools.putParamValue("DecisionTableStatus", "");
        tools.putParamValue("DecisionTableInvalidProperty", "");
        // Chaining is on during evaluation unless missing properties are allowed; the property-set
        // helpers switch it off around each write and then restore this same value.
        pega.setBackwardChaining(!bAllowMissingProperties);
        try {
            if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo_0)) {
                pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null, oTraceInfo_0,
                        "RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT",
                        "Begin", false, myStepPage, null, null);
            }
            try {
                // evaluateDecisionTable_circum0 allocates this array again, so each evaluation
                // starts with fresh condition flags whichever entry point is used.
                bConditions_circum0 = new boolean[3];
                evaluateDecisionTable_circum0();
            } finally {
                // Sits in a finally block, so the End trace event, carrying the current
                // DecisionResult parameter, is logged even when evaluation throws.
                if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo_0)) {
                    pega.logTraceEvent("Declare DecisionTable", "DecisionTable", tools.getParamValue("DecisionResult"),
                            oTraceInfo_0,
                            "RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT",
                            "End", false, myStepPage, null, null);
                }
            }
        } finally {
            // Restores the setting saved on entry; without this, the forced chaining value would
            // leak into whatever runs after the table.
            pega.setBackwardChaining(bInitialChaining);
        }
    }

    /**
     * Both lifecycle hooks are empty; per-evaluation state is reset inside perform and
     * evaluateDecisionTable_circum0 instead.
     */
    @Override
    public void fuaInit() {}

    @Override
    public void fuaDestroy() {}

    /**
     * Rule keys returned by getUsedRules; the last entry names this decision table itself.
     */
    private static final String[] oDependencies = {"Rule-Obj-Activity:DOFUASSEMBLY",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
            "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
            "Rule-Declare-DecisionTable:DEFINELISTENERTHRESHOLDVALUES"};

    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Detailed descriptors for the same dependencies, in the same order as oDependencies, returned
     * by getDependentRuleInfos.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("DOFUASSEMBLY",
            "Rule-Obj-Activity", "RULE-DECLARE-DECISIONTABLE", true, "Rule-Declare-DecisionTable", "Pega-RulesEngine",
            "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT",
            "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-01-01",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-01-01",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-05-04",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-01-01",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-01-01",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Utility-Function", "", false, "",
            "Pega-RULES", "08-02-01",
            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT",
            "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1),
            new DependentRuleInfo("DEFINELISTENERTHRESHOLDVALUES", "Rule-Declare-DecisionTable", "PEGAAES-", false, "",
            "PegaAES", "09-01-01",
            "RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT",
            "!DEFINELISTENERTHRESHOLDVALUES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1284890082)};

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Exposes only the first descriptor, the assembly activity, as a tracked dependency.
     */
    public static final DependentRuleInfo[] oTrackedDependencies = {oDependentRuleInfos[0]};

    /**
     * Returns a fixed content hash string; it does not change with runtime data.
     */
    public static String getFUAContentHash() {
        return "7c765ee74d405bca150208316519a6f1";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-";
    }

    @Override
    public String getAspect() {
        return "Action";
    }

    // Table rows are grouped into blocks of 1000; each block evaluates its own rows.
    class RowBlock_circum0 {
        /**
         * Base versions match nothing and do nothing, so a block that does not override them
         * contributes no rows and no property values.
         */
        boolean evaluateRowConditions_circum0(int row, boolean bDoDecisionPath, ClipboardProperty pathProp,
                ClipboardProperty runRuleProp) {
            return false;
        }

        void doRows_circum0(int row) {}

        void doPropSets_circum0(int row, int col) {}
    }

    /**
     * Each evaluation resets the rule context, the condition flags, the column-value cache and the
     * action-value array before scanning rows.
     */
    public void evaluateDecisionTable_circum0() {
        bConditions_circum0 = new boolean[3];
        mRuleSet = "PegaAES";
        mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT";
        ClipboardPage runPathPage = null;
        ClipboardProperty pathProp = null;
        // The decision path is recorded only when a page named runPathPage exists; otherwise
        // pathProp stays null and no path entries are written.
        runPathPage = tools.findPage("runPathPage");
        ClipboardProperty runRuleProp = null;
        // Record the decision path only when a runPathPage is present
        if (runPathPage != null) {
            // Appends a run entry that describes this table to the pyDecisionRules list, then
            // takes that entry's pyPaths property to receive the matched row number or the default
            // marker.
            runRuleProp = runPathPage.getProperty("pyDecisionRules");
            ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
            runRulePage.putString("pyInsKey",
                    "RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT");
            runRulePage.putString("pyAppliesToClass", "PegaAES-");
            runRulePage.putString("pyDecisionName", "DefineListenerThresholdValues");
            runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
            runRuleProp.add(runRulePage);
            runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            pathProp = runRulePage.getProperty("pyPaths");
        }
        // This flag lets the row code skip path recording without checking pathProp and
        // runRuleProp for null each time.
        boolean bDoDecisionPath = pathProp != null;
        // Clearing the cache flags makes the first row that needs a column read its parameter
        // again instead of reusing a value from a previous evaluation.
        colVar1Set = false;
        colVar2Set = false;
        colVar3Set = false;
        // Four slots, one per action column: index 0 holds TimeCount, 1 ErrorCount, 2
        // UnreadThreshold and 3 AvgProcessingTime.
        propSetValues_circum0 = new String[4];
        int i = 0;
        // The loop counts row blocks. With one block, i is 0 for the pass over rows 0 to 2, and i
        // reaches 1 only when none of them matched.
        while (true) {
            // Reaching one block past the last means no row matched, so the default result writes
            // all four thresholds: TimeCount 30, ErrorCount 1000, UnreadThreshold 25 and
            // AvgProcessingTime 60.
            if (i >= 1) {
                // No row matched: apply the default result
                if (bDoDecisionPath) {
                    pathProp.add("pyDefaultResult");
                    ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
                    runRulePage.putString("pyDecisionRes", "true");
                }
                PerformPropertySets_circum0("");
                // The default writes run with chaining off, and the evaluation-wide setting is
                // restored once all four are done.
                pega.setBackwardChaining(false);
                logPropertySetTraceEvent("Declare DecisionTable", "Default Result", "PegaAES",
                        "ThresholdPage.TimeCount", "30");
                // findPageWithException resolves ThresholdPage by name and class for each write,
                // and the pRef array names the target property.
                pega.setViaPropRef(".TimeCount", pRef_12,
                        pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"), 30, "sNN", false, true);
                logPropertySetTraceEvent("Declare DecisionTable", "Default Result", "PegaAES",
                        "ThresholdPage.ErrorCount", "1000");
                pega.setViaPropRef(".ErrorCount", pRef_13,
                        pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"), "1000", "sNN", false,
                        true);
                logPropertySetTraceEvent("Declare DecisionTable", "Default Result", "PegaAES",
                        "ThresholdPage.UnreadThreshold", "25");
                pega.setViaPropRef(".UnreadThreshold", pRef_14,
                        pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"), 25, "sNN", false, true);
                logPropertySetTraceEvent("Declare DecisionTable", "Default Result", "PegaAES",
                        "ThresholdPage.AvgProcessingTime", "60");
                pega.setViaPropRef(".AvgProcessingTime", pRef_15,
                        pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"), 60, "sNN", false, true);
                pega.setBackwardChaining(!bAllowMissingProperties);
                // The default path leaves DecisionResult empty, the same value that a matching row
                // produces.
                tools.putParamValue("DecisionResult", "");
                return;
            }
            // The limit is the table's row count, 3. For i = 0, j runs over 0, 1 and 2, and a
            // block beyond the first would stop where i * 1000 + j reaches 3.
            for (int j = 0; j < 1000 && i * 1000 + j < 3; j++) {
                // A true result means the row matched and its properties are already set, so the
                // method returns at once and the default block never runs; the first matching row
                // wins.
                if (rowBlocks_circum0[i].evaluateRowConditions_circum0(j, bDoDecisionPath, pathProp, runRuleProp)) {
                    return;
                }
            }
            i++;
        }
    }

    class RowBlock0_circum0 extends RowBlock_circum0 {
        RowBlock0_circum0() {
            super();
        }

        @Override
        boolean evaluateRowConditions_circum0(int row, boolean bDoDecisionPath, ClipboardProperty pathProp,
                ClipboardProperty runRuleProp) {
            // Each row case evaluates its row and, on a match, sets DecisionResult to an empty
            // string; rows outside 0 to 2 never match.
            switch (row) {
                case 0:
                    if (evaluateRow_circum0(0, "", bDoDecisionPath, pathProp, runRuleProp)) {
                        tools.putParamValue("DecisionResult", "");
                        return true;
                    }
                    return false;
                case 1:
                    if (evaluateRow_circum0(1, "", bDoDecisionPath, pathProp, runRuleProp)) {
                        tools.putParamValue("DecisionResult", "");
                        return true;
                    }
                    return false;
                case 2:
                    if (evaluateRow_circum0(2, "", bDoDecisionPath, pathProp, runRuleProp)) {
                        tools.putParamValue("DecisionResult", "");
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        void doRows_circum0(int row) {
            int lowerLimit = 0;
            // Rounds the row down to its group of 100 (row 2 gives 0, row 150 gives 100). Only the
            // 0 to 99 group has a handler, so larger rows set no conditions.
            lowerLimit = row - row % 100 + 0;
            switch (lowerLimit) {
                case 0:
                    doRows_circum0_0_99(row);
                    break;
                default:
                    break;
            }
        }

        void doRows_circum0_0_99(int row) {
            switch (row) {
                case 0:
                    // MessageID is read once per evaluation and then reused for every later row
                    // that tests the first column.
                    if (!colVar1Set) {
                        setColVar1_circum0();
                    }
                    // The first column requires MessageID to equal the row's literal. On a
                    // mismatch the method returns at once, and evaluateRow_circum0 rejects the row
                    // on this first flag without looking at the others.
                    bConditions_circum0[0] = colVar1_circum0.equals("OPS0035");
                    if (!bConditions_circum0[0]) {
                        return;
                    }
                    // The second and third condition columns are set true for every row, so
                    // MessageID alone decides which row matches.
                    bConditions_circum0[1] = true;
                    if (!bConditions_circum0[1]) {
                        return;
                    }
                    bConditions_circum0[2] = true;
                    if (!bConditions_circum0[2]) {
                        return;
                    }
                    break;
                case 1:
                    if (!colVar1Set) {
                        setColVar1_circum0();
                    }
                    bConditions_circum0[0] = colVar1_circum0.equals("OPS0037");
                    if (!bConditions_circum0[0]) {
                        return;
                    }
                    bConditions_circum0[1] = true;
                    if (!bConditions_circum0[1]) {
                        return;
                    }
                    bConditions_circum0[2] = true;
                    if (!bConditions_circum0[2]) {
                        return;
                    }
                    break;
                case 2:
                    if (!colVar1Set) {
                        setColVar1_circum0();
                    }
                    bConditions_circum0[0] = colVar1_circum0.equals("OPS0038");
                    if (!bConditions_circum0[0]) {
                        return;
                    }
                    bConditions_circum0[1] = true;
                    if (!bConditions_circum0[1]) {
                        return;
                    }
                    bConditions_circum0[2] = true;
                    if (!bConditions_circum0[2]) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Copies the MessageID parameter into the column cache and marks it set, so doRows_circum0
         * reads the parameter at most once per evaluation.
         */
        void setColVar1_circum0() {
            String messageId = tools.getParamValue("MessageID");
            colVar1_circum0 = messageId;
            colVar1Set = true;
        }

        /**
         * Same caching pattern for the TenantName and ClusterName parameters of columns 2 and 3.
         */
        void setColVar2_circum0() {
            String tenantName = tools.getParamValue("TenantName");
            colVar2_circum0 = tenantName;
            colVar2Set = true;
        }

        void setColVar3_circum0() {
            String clusterName = tools.getParamValue("ClusterName");
            colVar3_circum0 = clusterName;
            colVar3Set = true;
        }

        @Override
        void doPropSets_circum0(int row, int col) {
            int lowerLimit = 0;
            lowerLimit = row - row % 100 + 0;
            switch (lowerLimit) {
                case 0:
                    doPropSets_circum0_0_99(row, col);
                    break;
                default:
                    break;
            }
        }

        void doPropSets_circum0_0_99(int row, int col) {
            switch (row) {
                // Row 0 sets TimeCount to 30 and ErrorCount to 1000 and leaves the other two as
                // null, which means unchanged. The values are stored as strings and parsed back to
                // ints by the setters.
                case 0:
                    switch (col) {
                        case 1:
                            {
                                int timeCount = 30;
                                propSetValues_circum0[0] = Integer.toString(timeCount);
                                break;
                            }
                        case 2:
                            {
                                int errorCount = 1000;
                                propSetValues_circum0[1] = Integer.toString(errorCount);
                                break;
                            }
                        case 3:
                            propSetValues_circum0[2] = null;
                            break;
                        case 4:
                            propSetValues_circum0[3] = null;
                            break;
                        default:
                            break;
                    }
                    break;
                // Row 1 supplies only UnreadThreshold, 25. For example, MessageID "OPS0037" fails
                // row 0, matches row 1, and changes only UnreadThreshold.
                case 1:
                    switch (col) {
                        case 1:
                            propSetValues_circum0[0] = null;
                            break;
                        case 2:
                            propSetValues_circum0[1] = null;
                            break;
                        case 3:
                            {
                                int unreadThreshold = 25;
                                propSetValues_circum0[2] = Integer.toString(unreadThreshold);
                                break;
                            }
                        case 4:
                            propSetValues_circum0[3] = null;
                            break;
                        default:
                            break;
                    }
                    break;
                // Row 2 supplies only AvgProcessingTime, 60.
                case 2:
                    switch (col) {
                        case 1:
                            propSetValues_circum0[0] = null;
                            break;
                        case 2:
                            propSetValues_circum0[1] = null;
                            break;
                        case 3:
                            propSetValues_circum0[2] = null;
                            break;
                        case 4:
                            {
                                int avgProcessingTime = 60;
                                propSetValues_circum0[3] = Integer.toString(avgProcessingTime);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds one block; row r is handled by block r / 1000, so rows 0 to 2 all map to index 0.
     */
    RowBlock_circum0[] rowBlocks_circum0 = {new RowBlock0_circum0()};
    private ClipboardPage myStepPage;
    private String mRuleSet;
    private String mRuleHandle;

    /**
     * Returns true only when all three condition flags hold after doRows_circum0 fills them. It
     * then records the 1-based row number in the path and applies the four action columns in
     * order.
     */
    boolean evaluateRow_circum0(int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp,
            ClipboardProperty runRuleProp) {
        // Integer division picks the block; for row 2 this gives 2 / 1000 = 0.
        int rowBlockIndex = row / 1000;
        rowBlocks_circum0[rowBlockIndex].doRows_circum0(row);
        if (!bConditions_circum0[0]) {
            return false;
        }
        if (!bConditions_circum0[1]) {
            return false;
        }
        if (!bConditions_circum0[2]) {
            return false;
        }
        PerformPropertySets_circum0(strResult);
        if (bDoDecisionPath) {
            // Path entries are 1-based: matching row 1 records "2", while the default branch
            // records pyDefaultResult instead.
            pathProp.add(String.valueOf(row + 1));
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        // Each setter asks the row block for one column's cell, so the order is TimeCount,
        // ErrorCount, UnreadThreshold, AvgProcessingTime.
        setProperty1_circum0(row);
        setProperty2_circum0(row);
        setProperty3_circum0(row);
        setProperty4_circum0(row);
        return true;
    }

    /**
     * Fills slot 0 through doPropSets_circum0 for column 1 and returns without writing when the
     * cell is null. Otherwise it parses the string back to an int (row 0 gives "30", then 30) and
     * sets TimeCount with chaining off, then restores the evaluation setting.
     */
    void setProperty1_circum0(int row) {
        String colVarPropSet1_circum0 = "";
        int rowBlockIndex = row / 1000;
        rowBlocks_circum0[rowBlockIndex].doPropSets_circum0(row, 1);
        // The slot is overwritten on every call for rows 0 to 2, so a null here reflects the
        // current row's cell and not an earlier one.
        String propValue = propSetValues_circum0[0];
        if (propValue == null) {
            return;
        }
        pega.setBackwardChaining(false);
        colVarPropSet1_circum0 = propValue;
        pega.setViaPropRef(".TimeCount", pRef_12,
                pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"),
                FUAUtil.parseInt(colVarPropSet1_circum0), "sNN", false, true);
        pega.setBackwardChaining(!bAllowMissingProperties);
        // The trace event is logged after the write, naming column 1 and the string value that was
        // applied.
        logPropertySetTraceEvent("Declare DecisionTable", "1", "PegaAES", "ThresholdPage.TimeCount", propValue);
    }

    /**
     * Same steps as setProperty1_circum0, for column 2, slot 1 and ErrorCount; row 0 writes 1000.
     */
    void setProperty2_circum0(int row) {
        String colVarPropSet2_circum0 = "";
        int rowBlockIndex = row / 1000;
        rowBlocks_circum0[rowBlockIndex].doPropSets_circum0(row, 2);
        String propValue = propSetValues_circum0[1];
        if (propValue == null) {
            return;
        }
        pega.setBackwardChaining(false);
        colVarPropSet2_circum0 = propValue;
        pega.setViaPropRef(".ErrorCount", pRef_13,
                pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"),
                FUAUtil.parseInt(colVarPropSet2_circum0), "sNN", false, true);
        pega.setBackwardChaining(!bAllowMissingProperties);
        logPropertySetTraceEvent("Declare DecisionTable", "2", "PegaAES", "ThresholdPage.ErrorCount", propValue);
    }

    /**
     * Same steps for column 3, slot 2 and UnreadThreshold; only row 1 supplies a value, 25.
     */
    void setProperty3_circum0(int row) {
        String colVarPropSet3_circum0 = "";
        int rowBlockIndex = row / 1000;
        rowBlocks_circum0[rowBlockIndex].doPropSets_circum0(row, 3);
        String propValue = propSetValues_circum0[2];
        if (propValue == null) {
            return;
        }
        pega.setBackwardChaining(false);
        colVarPropSet3_circum0 = propValue;
        pega.setViaPropRef(".UnreadThreshold", pRef_14,
                pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"),
                FUAUtil.parseInt(colVarPropSet3_circum0), "sNN", false, true);
        pega.setBackwardChaining(!bAllowMissingProperties);
        logPropertySetTraceEvent("Declare DecisionTable", "3", "PegaAES", "ThresholdPage.UnreadThreshold", propValue);
    }

    /**
     * Same steps for column 4, slot 3 and AvgProcessingTime; only row 2 supplies a value, 60.
     */
    void setProperty4_circum0(int row) {
        String colVarPropSet4_circum0 = "";
        int rowBlockIndex = row / 1000;
        rowBlocks_circum0[rowBlockIndex].doPropSets_circum0(row, 4);
        String propValue = propSetValues_circum0[3];
        if (propValue == null) {
            return;
        }
        pega.setBackwardChaining(false);
        colVarPropSet4_circum0 = propValue;
        pega.setViaPropRef(".AvgProcessingTime", pRef_15,
                pega.findPageWithException("ThresholdPage", "PegaAES-Data-Thresholds"),
                FUAUtil.parseInt(colVarPropSet4_circum0), "sNN", false, true);
        pega.setBackwardChaining(!bAllowMissingProperties);
        logPropertySetTraceEvent("Declare DecisionTable", "4", "PegaAES", "ThresholdPage.AvgProcessingTime", propValue);
    }

    /**
     * Turns chaining off and then restores the evaluation-wide setting of
     * !bAllowMissingProperties; it runs once before a matched row's writes and once before the
     * default writes.
     */
    void PerformPropertySets_circum0(String strValue) {
        pega.setBackwardChaining(false);
        strValue.equals("");
        pega.setBackwardChaining(!bAllowMissingProperties);
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    /**
     * Builds a two-element array of ruleset name and ruleset version from the static trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * Logs a Property-Set event reading "property = value" only when tracing is enabled for this
     * event type and ruleset. It passes the primary page and the current stack frame's parameter
     * page as context.
     */
    void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName,
            String sPropertyValue) {
        if (pega.isTraceEnabled(sEventType, sRuleSet)) {
            pega.logTraceEvent(sEventType, sEventName, "", sRuleSet,
                    sPropertyName + " = " + sPropertyValue,
                    "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
        }
    }

    /**
     * False unless the AllowMissingProperties parameter says otherwise, so backward chaining is on
     * during evaluation by default.
     */
    private boolean bAllowMissingProperties = false;
    private boolean bInitialChaining;
    private double cellDateValue = 0.0;
    String colVar2_circum0 = "";
    /**
     * Cached MessageID for the first condition column; valid only while colVar1Set is true.
     */
    String colVar1_circum0 = "";
    boolean colVar1Set = false;
    boolean colVar3Set = false;
    boolean colVar2Set = false;
    /**
     * One flag per condition column; doRows_circum0 writes them and evaluateRow_circum0 reads them
     * right after for the same row.
     */
    public boolean[] bConditions_circum0;
    /**
     * Action-column values as strings, indexed by column minus one; null means the row leaves that
     * property unchanged.
     */
    public String[] propSetValues_circum0;
    String colVar3_circum0 = "";

    public void invokeBaseDecision() {}

    /**
     * Property references passed to setViaPropRef; the third element names the target property on
     * ThresholdPage.
     */
    public static final String[] pRef_14 = {"", "", "UnreadThreshold", ""};
    public static final String[] pRef_13 = {"", "", "ErrorCount", ""};
    public static final String[] pRef_12 = {"", "", "TimeCount", ""};
    public static final String[] pRef_15 = {"", "", "AvgProcessingTime", ""};
    /**
     * Prebuilt scalar queries, one for each of the four threshold properties, created with
     * missing-property exceptions allowed.
     */
    private static final PropertyQuery propertyQuery_4 = FUAUtil.createQueryBuilder().allowMissingPropertyException()
            .scalarProperty("TimeCount").buildPropertyQuery();
    private static final PropertyQuery propertyQuery_10 = FUAUtil.createQueryBuilder().allowMissingPropertyException()
            .scalarProperty("AvgProcessingTime").buildPropertyQuery();
    private static final PropertyQuery propertyQuery_8 = FUAUtil.createQueryBuilder().allowMissingPropertyException()
            .scalarProperty("UnreadThreshold").buildPropertyQuery();
    private static final PropertyQuery propertyQuery_6 = FUAUtil.createQueryBuilder().allowMissingPropertyException()
            .scalarProperty("ErrorCount").buildPropertyQuery();
    /**
     * Identifies this table for the trace checks in perform and supplies the ruleset name and
     * version to getRuleSetForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES- DEFINELISTENERTHRESHOLDVALUES #20210617T022255.239 GMT",
            "PegaAES- DefineListenerThresholdValues", "PegaAES", "09-01-01", "20210617T022255.239 GMT");
}
