/*
 * Evaluates a twelve-row decision table against the current step page, then writes the outcome to
 * parameters and to a note property. perform() prepares the output parameters and backward
 * chaining, wraps the evaluation in Begin and End trace events, and restores the caller's chaining
 * flag at the end. evaluateDecisionTable_circum0 walks rows 0 to 11 in order through RowBlock0.
 * Each row tests three inputs that are resolved lazily and cached for one evaluation: the MsgID
 * property, the IsDuplicate parameter, and a value from a lookup call keyed by the ClusterName
 * property; the results go into the shared bConditions_circum0 array. The first row whose three
 * tests all hold sets DecisionResult to "true" and writes that row's value into .pyNote on
 * ThresholdsPage, and if no row holds, DecisionResult becomes "false". When a page named
 * runPathPage exists, the run and the matched row, or a default marker, are recorded on it.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_action_creategocalarmticket_f6ed6222ac3386b42da8dcd6d13cced9 extends com.lanritec.belvarex.priv.AbstractFUASupport implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport
{
    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.CreateGOCAlarmTicket.PegaAES_Data_Alert.Action");

    /**
     * Stores the one context in both tools and pega, so both names reach the same object. Later
     * code uses tools for parameters and pages, and pega for chaining, tracing and property
     * writes.
     */
    public ra_action_creategocalarmticket_f6ed6222ac3386b42da8dcd6d13cced9(com.lanritec.belvarex.priv.PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }

    /**
     * Runs one evaluation of the table, and the caller's backward-chaining setting is put back
     * however the evaluation ends.
     */
    public void perform()
    {
        myStepPage = tools.getStepPage();

        // Saves the caller's backward-chaining flag so the outer finally block can restore it
        // after the evaluation changes it.
        bInitialChaining = pega.isBackwardChaining();
        // bAllowMissingProperties is assigned only when the parameter is present. Otherwise it
        // keeps its current value, which is false on a new instance, so backward chaining is
        // switched on below.
        String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
        if (strAllowMissingProperties != null)
        {
            bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);
        }
        // Clears the outputs first, so if evaluation throws before a row writes a result,
        // DecisionResult is left as the empty string and not as a value from an earlier run.
        tools.putParamValue("DecisionResult", "");

        tools.putParamValue("DecisionTableStatus", "");
        tools.putParamValue("DecisionTableInvalidProperty", "");
        // Backward chaining stays on exactly when missing properties are not allowed. setProperty1
        // and performPropertySets switch it off briefly and then set back this same value.
        pega.setBackwardChaining(!bAllowMissingProperties);

        try
        {
            // The Begin event and the End event carry the same rule handle. The End event sits in
            // the finally block and passes the DecisionResult parameter, so a trace shows the
            // result, or an empty string if evaluation threw.
            if (pega.isTraceEnabled("Declare DecisionTable",traceInfo))
            {
                pega.logTraceEvent("Declare DecisionTable","DecisionTable",null, traceInfo, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT","Begin", false,myStepPage,null,null);
            }
            try
            {
                // Three slots hold the outcome of the three column tests for the row being
                // checked; evaluateDecisionTable_circum0 allocates the array again when it starts.
                bConditions_circum0 = new boolean[3];
                evaluateDecisionTable_circum0();
            }
            finally
            {
                if (pega.isTraceEnabled("Declare DecisionTable",traceInfo))
                {
                    pega.logTraceEvent("Declare DecisionTable","DecisionTable",tools.getParamValue("DecisionResult"), traceInfo, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT","End", false,myStepPage,null,null);
                }
            }
        }
        finally
        {
            // Runs even if tracing or evaluation throws, and undoes every change made to the
            // chaining flag during evaluation.
            pega.setBackwardChaining(bInitialChaining);
        }
    }



    public void fuaInit()
    {
    }


    public void fuaDestroy()
    {
    }


    /**
     * Rule keys this class depends on. getUsedRules returns this array itself rather than a copy,
     * so every caller shares the same instance.
     */
    private static final String oDependencies[] = {"Rule-Obj-Activity:DOFUASSEMBLY","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER","Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH","Rule-Declare-DecisionTable:CREATEGOCALARMTICKET"};

    public String[] getUsedRules()
    {
        return oDependencies;
    }



    /**
     * Holds one metadata entry for each key in oDependencies, in the same order, eight in total,
     * ending with the decision table rule itself.
     */
    private static final DependentRuleInfo oDependentRuleInfos[] = {new DependentRuleInfo("DOFUASSEMBLY","Rule-Obj-Activity","RULE-DECLARE-DECISIONTABLE",true,"Rule-Declare-DecisionTable","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT","!DOFUASSEMBLY",true,false,"ABSOLUTE_IS_NOT_PRIMARY",134557462),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY","Rule-Utility-Function","",false,"","Pega-RULES","08-05-04","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH","Rule-Utility-Function","",false,"","Pega-RULES","08-02-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",true,false,"ABSOLUTE_CLASSLESS",1),new DependentRuleInfo("CREATEGOCALARMTICKET","Rule-Declare-DecisionTable","PEGAAES-DATA-ALERT",false,"","PegaAES","09-01-03","RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT","!CREATEGOCALARMTICKET",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-407617780)};

    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * Holds only the first dependency entry, the DOFUASSEMBLY activity, and shares that object
     * with oDependentRuleInfos.
     */
    public static final DependentRuleInfo oTrackedDependencies[] = {ra_action_creategocalarmticket_f6ed6222ac3386b42da8dcd6d13cced9.oDependentRuleInfos[0]};

    /**
     * Returns a fixed literal; it is not computed from the class contents at runtime.
     */
    public static String getFUAContentHash()
    {
        return "974c16c917552f38bded25c8115628e3";
    }

    /**
     * Returns the same class name that the rule handle, traceInfo and the logger name refer to.
     */
    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Data-Alert";
    }

    public String getAspect()
    {
        return "Action";
    }

    /**
     * Base type for a block of up to 1000 rows, selected in evaluateRow by row/1000. Its no-op
     * defaults make a block that overrides nothing match no row and set no value.
     */
    class RowBlock
    {
        boolean evaluateRowConditions(int row, boolean bDoDecisionPath, com.lanritec.belvarex.pub.clipboard.ClipboardProperty pathProp, com.lanritec.belvarex.pub.clipboard.ClipboardProperty runRuleProp){return false;}
        void doRows(int row){}
        void doPropSets(int row, int col){}
    }

    /**
     * Rows are tried in order and the walk stops at the first match, so an earlier row wins when
     * several would match. Example: MsgID "OPS0011", IsDuplicate "false" and lookup value "3" fail
     * rows 0 to 4 on MsgID and match row 5. That sets DecisionResult to "true", records path entry
     * "6" and writes "60" to .pyNote. With MsgID "OPS0021" and lookup value "5", row 9 rejects the
     * "5", no other row tests OPS0021, and DecisionResult becomes "false".
     */
    public void evaluateDecisionTable_circum0()
    {

        // New condition flags, together with the cache flags reset below, keep values from an
        // earlier evaluation on this instance out of this one.
        bConditions_circum0 = new boolean[3];
        mRuleSet = "PegaAES";
        mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT";
        com.lanritec.belvarex.pub.clipboard.ClipboardPage runPathPage = null;
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty pathProp = null;
        // Path recording is opt-in and happens only when a page named runPathPage can be found.
        runPathPage = tools.findPage("runPathPage");
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty runRuleProp = null;
        if (runPathPage != null)
        {
            // Appends a run record that names this decision to runPathPage.pyDecisionRules. The
            // code then re-reads the list entry at position size() and uses that page's pyPaths
            // list to collect the path.
            runRuleProp = runPathPage.getProperty("pyDecisionRules");
            com.lanritec.belvarex.pub.clipboard.ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
            runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT");
            runRulePage.putString("pyAppliesToClass", "PegaAES-Data-Alert");
            runRulePage.putString("pyDecisionName", "CreateGOCAlarmTicket");
            runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
            runRuleProp.add(runRulePage);
            runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            pathProp = runRulePage.getProperty("pyPaths");
        }
        // pathProp is non-null only when the runPathPage branch ran, so this flag also guards
        // every later use of pathProp and runRuleProp.
        boolean bDoDecisionPath = (pathProp != null);
        // Clearing these flags makes each column value be resolved again during this evaluation,
        // at most once and only when a row first needs it.
        colVar1Set = false;
        colVar2Set = false;
        colVar3Set = false;
        // One slot, because the table has one property-set column. A row's block writes its value
        // here, and setProperty1 then reads it.
        propSetValues_circum0 = new String[1];
        // With one block and the bound of 12, the nested loops visit rows 0 through 11. The bound
        // uses i*1000+j while j alone is passed as the row, and the two are equal for the only
        // block, i = 0.
        for (int i = 0; i < 1; i++)
        {

            for (int j = 0; j < 1000 &&
            i * 1000 + j < 12; j++)
            {
                // A true return means the row matched and has already set DecisionResult and
                // .pyNote, so the default handling below is skipped.
                if (rowBlocks[i].evaluateRowConditions(j, bDoDecisionPath, pathProp, runRuleProp))
                {
                    return;
                }
            }

        }

        // No row matched, so the path records the marker pyDefaultResult. The run record at
        // position size() gets pyDecisionRes set to the string "true", the same value a matched
        // row stores.
        if (bDoDecisionPath)
        {
            pathProp.add("pyDefaultResult");
            com.lanritec.belvarex.pub.clipboard.ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        // performPropertySets only toggles backward chaining, so no property is written on the
        // default path. The two calls after it switch chaining off and then set back the
        // evaluation-wide value.
        performPropertySets("false");
        pega.setBackwardChaining(false);

        pega.setBackwardChaining(!bAllowMissingProperties);
        // The default outcome is the string "false", written where a matched row would have
        // written "true".
        String finalResult = String.valueOf(false);
        tools.putParamValue("DecisionResult", finalResult);

    }

    /**
     * Holds rows 0 to 11 of the table. Each row tests MsgID against one code, requires IsDuplicate
     * to be "true" or "false", and checks the lookup value against a set of digit strings. Rows 0
     * to 4 and 8 accept only "5", rows 5 to 7 accept "0" to "5", and rows 9 to 11 accept "0" to
     * "4".
     */
    class RowBlock0 extends RowBlock
    {

        /**
         * Each case passes the result "true", so a matched row always makes DecisionResult "true".
         * A row number outside 0 to 11 hits no case and returns false.
         */
        boolean evaluateRowConditions(int row, boolean bDoDecisionPath, com.lanritec.belvarex.pub.clipboard.ClipboardProperty pathProp, com.lanritec.belvarex.pub.clipboard.ClipboardProperty runRuleProp)
        {

            switch (row)
            {
            case 0:
                if (evaluateRow(0, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 1:
                if (evaluateRow(1, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 2:
                if (evaluateRow(2, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 3:
                if (evaluateRow(3, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 4:
                if (evaluateRow(4, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 5:
                if (evaluateRow(5, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 6:
                if (evaluateRow(6, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 7:
                if (evaluateRow(7, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 8:
                if (evaluateRow(8, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 9:
                if (evaluateRow(9, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 10:
                if (evaluateRow(10, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            case 11:
                if (evaluateRow(11, "true", bDoDecisionPath, pathProp, runRuleProp))
                {
                    String rowResult = String.valueOf(true);
                    tools.putParamValue("DecisionResult", rowResult);
                    return true;
                }
                break;
            }
            return false;
        }

        /**
         * Dispatches on the row's hundred: row - row % 100 turns row 7 into 0 and row 137 into
         * 100. Only the 0 range has a case, so any higher row runs no tests and leaves
         * bConditions_circum0 unchanged.
         */
        void doRows(int row)
        {
            int lowerLimit = 0;
            lowerLimit += (row - row % 100);
            switch (lowerLimit)
            {
            case 0:
                doRows_0_99(row);
                break;
            }
        }

        /**
         * Each case tests the columns in order and breaks at the first false one, so later inputs
         * are resolved only when the earlier columns match. Slots after the failing one keep
         * values from an earlier row. evaluateRow never uses those stale values, because it checks
         * the slots in order and stops at the first false one.
         */
        void doRows_0_99(int row)
        {
            switch (row)
            {
            case 0:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                // colVar1 holds the MsgID value. A mismatch here ends the row before IsDuplicate
                // or the lookup is resolved, so a MsgID that no row lists never triggers the
                // lookup call.
                bConditions_circum0[0] = colVar1.equals("PEGA0055");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                // Every row accepts both "true" and "false", so this column only requires
                // IsDuplicate to be one of those two exact strings. A value such as "yes" or
                // "TRUE" fails the row.
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                // Rows 0 to 4 and 8 store this last test and break without a separate check;
                // evaluateRow reads the slot either way.
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 1:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0007");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 2:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("PEGA0104");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 3:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0020");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 4:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("PEGA0108");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 5:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0011");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                // Rows 5, 6 and 7 accept any lookup value from "0" to "5" as a string. For
                // example, "3" passes, while "6" and "" fail.
                bConditions_circum0[2] = colVar3.equals("5") || colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            case 6:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0024");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5") || colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            case 7:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0025");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5") || colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            case 8:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0026");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("5");


                break;
            case 9:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("OPS0021");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                // Rows 9 to 11 accept "0" to "4" but not "5". A lookup value of "5" therefore lets
                // none of these rows match even when MsgID fits.
                bConditions_circum0[2] = colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            case 10:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("PEGA0114");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            case 11:
                if (!colVar1Set)
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("PEGA0113");

                if (!bConditions_circum0[0])
                {
                    break;
                }
                if (!colVar2Set)
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("true") || colVar2.equals("false");

                if (!bConditions_circum0[1])
                {
                    break;
                }
                if (!colVar3Set)
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("4") || colVar3.equals("3") || colVar3.equals("2") || colVar3.equals("1") || colVar3.equals("0");

                if (!bConditions_circum0[2])
                {
                    break;
                }


                break;
            }

        }

        /**
         * Resolves the step page's MsgID through msgIdQuery and caches it. The Set flag prevents a
         * second resolution within the same evaluation.
         */
        void setColVar1()
        {
            String colVar1Value = msgIdQuery.resolveToString(tools, myStepPage, 'T');

            colVar1 = colVar1Value;
            colVar1Set = true;
        }

        /**
         * Reads IsDuplicate from the parameters rather than from the step page, and caches it for
         * the rest of the evaluation.
         */
        void setColVar2()
        {
            String colVar2Value = tools.getParamValue("IsDuplicate");

            colVar2 = colVar2Value;
            colVar2Set = true;
        }

        /**
         * Resolves the step page's ClusterName, then calls the function resolved as lookup. It
         * passes the literals ProductionLevel, PegaAES-Data-Cluster and ClusterName, then that
         * value, then an empty string. The returned object is cast to String and cached, so later
         * rows reuse it without calling again.
         */
        void setColVar3()
        {
            String colVar3Value = (String)pega.resolveMethodCall("lookup--(String,String,String,String,String)","lookup",null,null,new Object[] {"ProductionLevel","PegaAES-Data-Cluster","ClusterName",clusterNameQuery.resolveToString(tools, myStepPage, 'T'),""});

            colVar3 = colVar3Value;
            colVar3Set = true;
        }

        /**
         * Uses the same hundred-based dispatch as doRows; only rows below 100 have property-set
         * values.
         */
        void doPropSets(int row, int col)
        {
            int lowerLimit = 0;
            lowerLimit += (row - row % 100);
            switch (lowerLimit)
            {
            case 0:
                doPropSets_0_99(row, col);
                break;
            }
        }

        /**
         * Writes the value for column 1 into propSetValues_circum0[0], and any other column leaves
         * the slot unchanged. Row 6 (OPS0024) sets "360" and the other eleven rows set "60".
         */
        void doPropSets_0_99(int row, int col)
        {
            switch (row)
            {
            case 0:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 1:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 2:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 3:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 4:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 5:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 6:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(360);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 7:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 8:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 9:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 10:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            case 11:

                switch (col)
                {
                case 1:
                    String propSetValue = Integer.toString(60);
                    propSetValues_circum0[0] = propSetValue;
                    break;
                }
                break;
            }
        }
    }


    /**
     * Only one block exists, so row/1000 in evaluateRow and setProperty1 must be 0, which holds
     * for rows 0 to 11.
     */
    RowBlock rowBlocks[] =  {new RowBlock0()};
    private com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage;
    private String mRuleSet;
    private String mRuleHandle;

    /**
     * Runs the row's tests through its block, then requires all three slots to be true. On a match
     * it performs the result's property sets, records the row on the path when recording is on,
     * and writes the row's value into .pyNote.
     */
    boolean evaluateRow(int row, String strResult, boolean bDoDecisionPath, com.lanritec.belvarex.pub.clipboard.ClipboardProperty pathProp, com.lanritec.belvarex.pub.clipboard.ClipboardProperty runRuleProp)
    {
        int rowBlockIndex = row/1000;
        rowBlocks[rowBlockIndex].doRows(row);

        // The slots are checked in column order so that an early false returns before any stale
        // slot from an earlier row is read.
        if (!bConditions_circum0[0])
        {
            return false;
        }

        if (!bConditions_circum0[1])
        {
            return false;
        }

        if (!bConditions_circum0[2])
        {
            return false;
        }

        performPropertySets(strResult);
        if (bDoDecisionPath)
        {
            // Path entries are 1-based: a match on row 0 records "1" and a match on row 11 records
            // "12".
            pathProp.add(new StringBuilder(String.valueOf(row+1)).toString());
            com.lanritec.belvarex.pub.clipboard.ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes", "true");
        }
        // Runs after the path entry and pyDecisionRes are recorded, so if writing .pyNote throws,
        // those entries remain.
        setProperty1(row);
        return true;
    }

    /**
     * Asks the row's block for its column-1 value, then writes it to .pyNote on the page named
     * ThresholdsPage and logs a trace event.
     */
    void setProperty1(int row)
    {

        String colVarPropSet1 = "";
        int rowBlockIndex = row/1000;
        rowBlocks[rowBlockIndex].doPropSets(row, 1);
        String propValue = propSetValues_circum0[0];
        // The slot is null only when the block wrote nothing for this row and column. For rows 0
        // to 11 with column 1, a value is always written.
        if (propValue == null)
        {
            return;
        }
        // Backward chaining is off for the write itself. Afterwards it is set to the
        // evaluation-wide value, not to the caller's saved flag, which perform restores at the
        // end.
        pega.setBackwardChaining(false);

        colVarPropSet1 = propValue;
        pega.setViaPropRef(".pyNote", pRef_35, pega.findPageWithException("ThresholdsPage","PegaAES-Work-Action"), colVarPropSet1, "sTN", false, true);

        pega.setBackwardChaining(!bAllowMissingProperties);
        // The logged text reads like ThresholdsPage.pyNote = 60, under event name "1".
        logPropertySetTraceEvent("Declare DecisionTable", "1", "PegaAES", "ThresholdsPage.pyNote", propValue);
    }

    /**
     * Writes no property. Its only lasting effect is leaving backward chaining at
     * !bAllowMissingProperties, so it still needs a non-null strValue.
     */
    void performPropertySets(String strValue)
    {

        pega.setBackwardChaining(false);
        boolean isPropValueBlank = strValue.equals("");

        pega.setBackwardChaining(!bAllowMissingProperties);
    }

    public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return traceInfo;
    }

    /**
     * Static, so it reads the static traceInfo and returns its ruleset name and version as a
     * two-element array.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    /**
     * Logs a Property-Set event only when tracing of the event type is enabled for the given
     * ruleset. The text is built as name, " = ", value, and the event includes the primary page
     * and the current frame's parameter page.
     */
    void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue)
    {
        if (pega.isTraceEnabled(sEventType,sRuleSet))
        {
            pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, new StringBuilder(String.valueOf(sPropertyName)).append(" = ").append(sPropertyValue).toString(), "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
        }
    }

    /**
     * Decides whether backward chaining is on during evaluation. perform assigns it only when the
     * AllowMissingProperties parameter is present.
     */
    private boolean bAllowMissingProperties = false;
    private boolean bInitialChaining;
    private double cellDateValue = 0.0D;
    String colVar2 = "";
    String colVar1 = "";
    /**
     * These flags mark colVar1, colVar2 and colVar3 as resolved for the current evaluation;
     * evaluateDecisionTable_circum0 clears all three at its start.
     */
    boolean colVar1Set = false;
    boolean colVar3Set = false;
    boolean colVar2Set = false;
    /**
     * Holds the outcome of the three column tests for the row most recently checked; RowBlock0
     * writes it and evaluateRow reads it.
     */
    public boolean bConditions_circum0[];
    /**
     * Per-evaluation slot for the matched row's property-set value; doPropSets writes it and
     * setProperty1 reads it.
     */
    public String propSetValues_circum0[];
    String colVar3 = "";

    public void invokeBaseDecision()
    {
    }

    public static final java.lang.String pRef_35[] = {"","","pyNote",""};
    private static final PropertyQuery pyNoteQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyNote").buildPropertyQuery();
    /**
     * Reads ClusterName as a scalar from the step page; setColVar3 uses it to build the lookup
     * arguments.
     */
    private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("ClusterName").buildScalarValueQuery();
    /**
     * Reads MsgID as a scalar from the step page; setColVar1 uses it for the first column of every
     * row.
     */
    private static final ScalarValueQuery msgIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
    private static final PropertyQuery msgIdPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("MsgID").buildPropertyQuery();
    /**
     * Shared trace identity for this rule: its handle, a description, and its ruleset name and
     * version. perform uses it for its trace checks, and both unqualified-version accessors read
     * it.
     */
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CREATEGOCALARMTICKET #20210629T064926.406 GMT", "PegaAES-Data-Alert CreateGOCAlarmTicket", "PegaAES", "09-01-03", "20210629T064926.406 GMT");
}
