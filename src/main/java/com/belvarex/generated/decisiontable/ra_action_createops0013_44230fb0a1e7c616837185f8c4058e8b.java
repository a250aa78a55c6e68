/*
 * Evaluates an eight-row decision table against search-indexing status and state properties on the
 * step page, plus the IsNodeOnline parameter, and writes a short note into .pyNote that names
 * which index condition holds. perform saves the chaining mode, clears the result parameters and
 * calls evaluateDecisionTable_circum0, which tries rows 0 to 7 in order through RowBlock0 and
 * stops at the first row whose every column test passes. Each column value is read lazily by a
 * setColVarN method and cached in colVarN with a colVarNSet flag, so one evaluation reads each
 * source at most once however many rows are tried. A matching row sets DecisionResult to Yes and
 * .pyNote to that row's text; when no row matches, DecisionResult becomes No and .pyNote is set to
 * an empty value. The shared arrays bConditions_circum0 and propSetValues_circum0 carry a row's
 * test results and its cell text from the inner class back to evaluateRow and setProperty1.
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
 * Holds per-call state in instance fields: the step page, cached column values, condition flags
 * and the result slot. evaluateDecisionTable_circum0 resets the caches and flags at the start of
 * each run, while bAllowMissingProperties carries over between calls on one instance.
 */
public class ra_action_createops0013_44230fb0a1e7c616837185f8c4058e8b extends AbstractFUASupport implements Activity, FUASupport
{
    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.CreateOPS0013.PegaAES_Data_ElasticSearchStatus.Action");

    /**
     * The same context goes into both tools and pega; later code uses tools for parameters, pages
     * and the stack frame, and pega for chaining, tracing and property sets.
     */
    public ra_action_createops0013_44230fb0a1e7c616837185f8c4058e8b( PegaAPI aContext )
    {
        tools = aContext;
        pega = aContext;
    }

    @Override
    public void perform()
    {
        // Captured once per call; every column read and both .pyNote writes target this page.
        myStepPage = tools.getStepPage();
        // Saved before any change so the outer finally can put the caller's chaining mode back,
        // even when evaluation throws.
        bInitialChaining = pega.isBackwardChaining();
        // The parameter is optional. Only a non-null value changes bAllowMissingProperties;
        // otherwise the field keeps whatever it held before, which starts as false.
        String strAllowMissingProperties = tools.getParamValue( "AllowMissingProperties" );
        if( strAllowMissingProperties != null )
        {
            bAllowMissingProperties = tools.interpretBoolean( strAllowMissingProperties );
        }
        // All three result parameters are blanked first so a caller never reads values left by an
        // earlier call; of the three, only DecisionResult is written again below.
        tools.putParamValue( "DecisionResult", "" );
        tools.putParamValue( "DecisionTableStatus", "" );
        tools.putParamValue( "DecisionTableInvalidProperty", "" );
        // Backward chaining stays on only while missing properties are not allowed; for example
        // AllowMissingProperties true turns chaining off for the whole evaluation.
        pega.setBackwardChaining( !bAllowMissingProperties );
        try
        {
            // The Begin event is logged only when tracing is on for this event type and this
            // rule's trace info.
            if( pega.isTraceEnabled( "Declare DecisionTable", oTraceInfo_0 ) )
            {
                pega.logTraceEvent( "Declare DecisionTable", "DecisionTable", null, oTraceInfo_0, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT", "Begin", false, myStepPage ,null,null );
            }
            try
            {
                // Eleven flags, one per table column, filled in by doRows_0_39 for the row being
                // tried and read back by evaluateRow.
                bConditions_circum0 = new boolean[11];
                evaluateDecisionTable_circum0();
            }
            finally
            {
                // Runs in finally so the End event is logged with whatever DecisionResult holds at
                // that moment, even when evaluation throws; after a failure that can still be the
                // empty value set above.
                if( pega.isTraceEnabled( "Declare DecisionTable", oTraceInfo_0 ) )
                {
                    pega.logTraceEvent( "Declare DecisionTable", "DecisionTable", tools.getParamValue("DecisionResult"), oTraceInfo_0, "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT", "End", false, myStepPage ,null,null );
                }
            }
        }
        finally
        {
            // Restores the caller's mode, undoing the change made at the start of perform and any
            // mode left by the property-set steps.
            pega.setBackwardChaining( bInitialChaining );
        }
    }

    /**
     * Nothing needs setting up here; per-call state is reset inside perform and
     * evaluateDecisionTable_circum0.
     */
    @Override
    public void fuaInit()
    {
    }

    /**
     * Nothing is released here; no resource is held between calls.
     */
    @Override
    public void fuaDestroy()
    {
    }

    /**
     * Names of the rules this class depends on, in the same order as the descriptors in
     * oDependentRuleInfos.
     */
    private static final String[] oDependencies = {
        "Rule-Obj-Activity:DOFUASSEMBLY",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
        "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
        "Rule-Declare-DecisionTable:CREATEOPS0013"
    };

    /**
     * Returns the shared static array itself, so every caller gets the same instance.
     */
    @Override
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Eight descriptors parallel to oDependencies, one per listed rule and in the same order, from
     * the DOFUASSEMBLY activity to this decision table.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("DOFUASSEMBLY","Rule-Obj-Activity","RULE-DECLARE-DECISIONTABLE",true,"Rule-Declare-DecisionTable","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT","!DOFUASSEMBLY",true,false,"ABSOLUTE_IS_NOT_PRIMARY",134557462),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY","Rule-Utility-Function","",false,"","Pega-RULES","08-05-04","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER","Rule-Utility-Function","",false,"","Pega-RULES","08-01-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH","Rule-Utility-Function","",false,"","Pega-RULES","08-02-01","RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT","DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",true,false,"ABSOLUTE_CLASSLESS",1),
    new DependentRuleInfo("CREATEOPS0013","Rule-Declare-DecisionTable","PEGAAES-DATA-ELASTICSEARCHSTATUS",false,"","PegaAES","09-01-01","RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT","!CREATEOPS0013",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",2078914484)
    };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * Only the first descriptor, the DOFUASSEMBLY activity, is listed as tracked.
     */
    public static final DependentRuleInfo[] oTrackedDependencies = {
        oDependentRuleInfos[0]
    };

    /**
     * A fixed string returned as is; nothing in the class computes or checks it.
     */
    public static String getFUAContentHash() { return "4a20d5573818ecb4dc9325ea661292b1"; }

    /**
     * The class the table is declared on; the same string goes into pyAppliesToClass of the
     * decision-path record.
     */
    @Override
    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Data-ElasticSearchStatus";
    }

    @Override
    public String getAspect()
    {
        return "Action";
    }

    /**
     * Base type for a block of up to 1000 table rows; evaluateRow picks a block with row / 1000.
     * The base versions match nothing and set nothing, so a block only acts through its overrides.
     */
    class RowBlock
    {
        boolean evaluateRowConditions( int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
        {
            return false;
        }

        void doRows( int row )
        {
        }

        void doPropSets( int row, int col )
        {
        }

    }

    /**
     * Runs the table once: it prepares an optional decision-path record, clears the column caches,
     * tries rows 0 to 7 until one matches, and otherwise applies the default. A match returns
     * early from inside the loop, after evaluateRow has already written .pyNote and the path
     * entry, so the default steps below run only when every row fails.
     */
    public void evaluateDecisionTable_circum0()
    {
        // Fresh flags for this run, allocated again here so the method can be called on its own as
        // well as through perform.
        bConditions_circum0 = new boolean[11];

        // Rule set name and rule handle kept for this run; the handle is the same one written into
        // the trace events and the path record.
        mRuleSet = "PegaAES";
        mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT";
        ClipboardPage runPathPage = null;
        ClipboardProperty pathProp = null;
        // runPathPage is optional. When it is absent, pathProp and runRuleProp stay null,
        // bDoDecisionPath is false, and neither the row matches nor the default write any path
        // data.
        runPathPage = tools.findPage( "runPathPage" );
        ClipboardProperty runRuleProp = null;
        if (runPathPage != null)
        {
            runRuleProp = runPathPage.getProperty( "pyDecisionRules" );
            // Builds a record of this run that names the rule, its class, its decision name and
            // its type, then appends it to the pyDecisionRules list of runPathPage.
            ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun" ,"");
            runRulePage.putString("pyInsKey","RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT");
            runRulePage.putString("pyAppliesToClass","PegaAES-Data-ElasticSearchStatus");
            runRulePage.putString("pyDecisionName","CreateOPS0013");
            runRulePage.putString("pyDecisionType","Rule-Declare-DecisionTable");
            runRuleProp.add( runRulePage );
            // Looks up the list entry at position size() and takes its pyPaths property. Rows that
            // match append their numbers to it, and the default appends pyDefaultResult.
            runRulePage = runRuleProp.getPageValue( runRuleProp.size() );
            pathProp = runRulePage.getProperty( "pyPaths" );
        }
        // Path recording is on exactly when a pyPaths property was obtained above.
        boolean bDoDecisionPath = pathProp != null;

        // Clearing every flag forces each column to be read again in this run, so values cached by
        // an earlier call on the same instance are never reused.
        colVar1Set = false;
            colVar2Set = false;
            colVar3Set = false;
            colVar4Set = false;
            colVar5Set = false;
            colVar6Set = false;
            colVar7Set = false;
            colVar8Set = false;
            colVar9Set = false;
            colVar10Set = false;
            colVar11Set = false;

        // One slot because the table has a single result column, .pyNote; it starts as null,
        // doPropSets_0_99 fills it and setProperty1 reads it.
        propSetValues_circum0 = new String[1];

        // i counts 1000-row blocks and j counts rows within a block; with 8 rows the bound i *
        // 1000 + j < 8 stops after row 7. Rows run in order and the first match returns, so an
        // earlier row wins over a later one that would also match.
        for (int i = 0; i < 1; i++)
        {
            for (int j = 0; j < 1000 && i * 1000 + j < 8; j++)
            {
                if( rowBlocks[i].evaluateRowConditions( j, bDoDecisionPath, pathProp, runRuleProp ))
                {
                    return;
                }
            }
        }

        // Reached only when no row matched; the path records pyDefaultResult instead of a row
        // number.
        if( bDoDecisionPath )
        {
            pathProp.add("pyDefaultResult");
            ClipboardPage runRulePage = runRuleProp.getPageValue( runRuleProp.size() );
            runRulePage.putString("pyDecisionRes","true");
        }

        // The same property-set step that a matching row takes, here given the default result
        // text.
        PerformPropertySets("\"No\"");
        // Chaining is off only for the write of an empty .pyNote, then set back to the mode
        // perform chose, not to the caller's mode, which perform restores itself.
        pega.setBackwardChaining( false );
        logPropertySetTraceEvent("Declare DecisionTable", "Default Result", "PegaAES", ".pyNote", "\"\"");
        pega.setViaPropRef( ".pyNote", pRef_38, myStepPage,"", "sTN", false, true );
        pega.setBackwardChaining( !bAllowMissingProperties );
        // Default outcome. For example, a SearchIndexingStatus other than Enabled fails column 1
        // in all eight rows and ends here with No.
        tools.putParamValue( "DecisionResult", "No" );
        return;
    }

    /**
     * The only row block, covering rows 0 to 7; rowBlocks holds a single instance of it.
     */
    class RowBlock0 extends RowBlock
    {
        RowBlock0()
        {
            super();
        }

        @Override
        boolean evaluateRowConditions( int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
        {
            // Maps each row to evaluateRow with its result text; every one of the eight rows
            // carries Yes. A row outside 0 to 7 matches nothing and returns false.
            switch( row )
            {
                case 0:
                    if( evaluateRow( 0, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 1:
                    if( evaluateRow( 1, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 2:
                    if( evaluateRow( 2, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 3:
                    if( evaluateRow( 3, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 4:
                    if( evaluateRow( 4, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 5:
                    if( evaluateRow( 5, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 6:
                    if( evaluateRow( 6, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
                case 7:
                    if( evaluateRow( 7, "\"Yes\"", bDoDecisionPath, pathProp, runRuleProp ))
                    {
                        tools.putParamValue( "DecisionResult", "Yes" );
                        return true;
                    }
                    return false;
            }
            return false;
        }

        @Override
        void doRows( int row )
        {
            // Rounds row down to a multiple of 40 to pick a range method; for example row 7 gives
            // 7 - 7 % 40 = 0, so doRows_0_39 runs. That is the only range, so a row of 40 or more
            // would set no flags.
            int lowerLimit = 0;

            lowerLimit = row - row % 40 + 0;
                switch( lowerLimit )
                {
                case 0:
                    doRows_0_39( row );
                    break;
                }
            }

        /**
         * Fills bConditions_circum0 for one row, column by column, and stops at the first failing
         * column. Stale entries past that point do no harm: every earlier entry was just written
         * true and the failing one was just written false, so evaluateRow, which checks in the
         * same order, finds the right failure first.
         */
        void doRows_0_39( int row )
        {

            switch( row )
            {
                case 0:
                    // Lazy read: the source is resolved only the first time any row needs this
                    // column in the current run.
                    if( ! colVar1Set )
                    {
                        setColVar1();
                    }
                // Row 0 tests only column 1, SearchIndexingStatus equal to Enabled, and column 11,
                // the IsNodeOnline parameter equal to Offline; its note is Node Offline.
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                // A column with no test for this row is stored as true, so the checks in
                // evaluateRow let it through.
                bConditions_circum0[1] = true;
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                bConditions_circum0[2] = true;
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                bConditions_circum0[3] = true;
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                bConditions_circum0[5] = true;
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                bConditions_circum0[7] = true;
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                bConditions_circum0[9] = true;
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                // Exact, case-sensitive match; Offline passes, while offline or an empty parameter
                // value fails.
                bConditions_circum0[10] = colVar11.equals("Offline");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 1 needs Enabled, all three index statuses On, none of the work, rule and data
            // index states equal to Available, and the node Online; its note is All Index State.
            case 1:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                if( ! colVar6Set )
                {
                    setColVar6();
                }
                // A negated test: any state other than Available passes, including an empty value.
                bConditions_circum0[5] = !colVar6.equals("Available");
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                if( ! colVar8Set )
                {
                    setColVar8();
                }
                bConditions_circum0[7] = !colVar8.equals("Available");
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                if( ! colVar10Set )
                {
                    setColVar10();
                }
                bConditions_circum0[9] = !colVar10.equals("Available");
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 2 relaxes row 1 by accepting On or Off for DataIndexStatus and by not testing
            // DataIndexState. For example, with all statuses On, node Online, WorkIndexState and
            // RuleIndexState both Down and DataIndexState Available, row 1 fails on column 10 and
            // row 2 matches, giving Work and Rule Index State.
            case 2:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                // Either On or Off passes; any other text fails.
                bConditions_circum0[3] = colVar4.equals("On") || colVar4.equals("Off");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                if( ! colVar6Set )
                {
                    setColVar6();
                }
                bConditions_circum0[5] = !colVar6.equals("Available");
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                if( ! colVar8Set )
                {
                    setColVar8();
                }
                bConditions_circum0[7] = !colVar8.equals("Available");
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                bConditions_circum0[9] = true;
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 3 accepts On or Off for RuleIndexStatus, needs WorkIndexStatus and
            // DataIndexStatus On, and requires the work and data states not to be Available; its
            // note is Work and Data Index State.
            case 3:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On") || colVar3.equals("Off");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                if( ! colVar6Set )
                {
                    setColVar6();
                }
                bConditions_circum0[5] = !colVar6.equals("Available");
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                bConditions_circum0[7] = true;
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                if( ! colVar10Set )
                {
                    setColVar10();
                }
                bConditions_circum0[9] = !colVar10.equals("Available");
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 4 accepts On or Off for WorkIndexStatus, needs the rule and data statuses On,
            // and requires the rule and data states not to be Available; its note is Rule and Data
            // Index State.
            case 4:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On") || colVar2.equals("Off");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                bConditions_circum0[5] = true;
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                if( ! colVar8Set )
                {
                    setColVar8();
                }
                bConditions_circum0[7] = !colVar8.equals("Available");
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                if( ! colVar10Set )
                {
                    setColVar10();
                }
                bConditions_circum0[9] = !colVar10.equals("Available");
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 5 needs WorkIndexStatus On, accepts On or Off for the rule and data statuses,
            // and tests only WorkIndexState among the states; its note is Work Index State.
            case 5:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On") || colVar3.equals("Off");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On") || colVar4.equals("Off");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                if( ! colVar6Set )
                {
                    setColVar6();
                }
                bConditions_circum0[5] = !colVar6.equals("Available");
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                bConditions_circum0[7] = true;
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                bConditions_circum0[9] = true;
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 6 needs RuleIndexStatus On, accepts On or Off for the other two statuses, and
            // tests only RuleIndexState among the states; its note is Rule Index State.
            case 6:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On") || colVar2.equals("Off");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On") || colVar4.equals("Off");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                bConditions_circum0[5] = true;
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                if( ! colVar8Set )
                {
                    setColVar8();
                }
                bConditions_circum0[7] = !colVar8.equals("Available");
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                bConditions_circum0[9] = true;
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            // Row 7 needs DataIndexStatus On, accepts On or Off for the other two statuses, and
            // tests only DataIndexState among the states; its note is Data Index State.
            case 7:
                if( ! colVar1Set )
                {
                    setColVar1();
                }
                bConditions_circum0[0] = colVar1.equals("Enabled");
                if( !bConditions_circum0[0] )
                {
                    return;
                }
                if( ! colVar2Set )
                {
                    setColVar2();
                }
                bConditions_circum0[1] = colVar2.equals("On") || colVar2.equals("Off");
                if( !bConditions_circum0[1] )
                {
                    return;
                }
                if( ! colVar3Set )
                {
                    setColVar3();
                }
                bConditions_circum0[2] = colVar3.equals("On") || colVar3.equals("Off");
                if( !bConditions_circum0[2] )
                {
                    return;
                }
                if( ! colVar4Set )
                {
                    setColVar4();
                }
                bConditions_circum0[3] = colVar4.equals("On");
                if( !bConditions_circum0[3] )
                {
                    return;
                }
                bConditions_circum0[4] = true;
                if( !bConditions_circum0[4] )
                {
                    return;
                }
                bConditions_circum0[5] = true;
                if( !bConditions_circum0[5] )
                {
                    return;
                }
                bConditions_circum0[6] = true;
                if( !bConditions_circum0[6] )
                {
                    return;
                }
                bConditions_circum0[7] = true;
                if( !bConditions_circum0[7] )
                {
                    return;
                }
                bConditions_circum0[8] = true;
                if( !bConditions_circum0[8] )
                {
                    return;
                }
                if( ! colVar10Set )
                {
                    setColVar10();
                }
                bConditions_circum0[9] = !colVar10.equals("Available");
                if( !bConditions_circum0[9] )
                {
                    return;
                }
                if( ! colVar11Set )
                {
                    setColVar11();
                }
                bConditions_circum0[10] = colVar11.equals("Online");
                if( !bConditions_circum0[10] )
                {
                    return;
                }
                break;
            }
        }

        /**
         * Resolves SearchIndexingStatus on the step page into column 1's cache; setting the flag
         * keeps later rows in this run from resolving it again.
         */
        void setColVar1()
        {
            String value = scalarValueSearchIndexingStatus.resolveToString( tools, myStepPage, 'T' );
colVar1 = value;
colVar1Set = true;
        }

        /**
         * Column 2 cache, filled from WorkIndexStatus on the step page.
         */
        void setColVar2()
        {
            String value = scalarValueWorkIndexStatus.resolveToString( tools, myStepPage, 'T' );
colVar2 = value;
colVar2Set = true;
        }

        /**
         * Column 3 cache, filled from RuleIndexStatus on the step page.
         */
        void setColVar3()
        {
            String value = scalarValueRuleIndexStatus.resolveToString( tools, myStepPage, 'T' );
colVar3 = value;
colVar3Set = true;
        }

        /**
         * Column 4 cache, filled from DataIndexStatus on the step page.
         */
        void setColVar4()
        {
            String value = scalarValueDataIndexStatus.resolveToString( tools, myStepPage, 'T' );
colVar4 = value;
colVar4Set = true;
        }

        void setColVar5()
        {
            String value = scalarValueWorkIndexState.resolveToString( tools, myStepPage, 'T' );
colVar5 = value;
colVar5Set = true;
        }

        /**
         * Column 6 cache, filled from WorkIndexState and tested by rows 1, 2, 3 and 5.
         */
        void setColVar6()
        {
            String value = scalarValueWorkIndexState.resolveToString( tools, myStepPage, 'T' );
colVar6 = value;
colVar6Set = true;
        }

        void setColVar7()
        {
            String value = scalarValueRuleIndexState.resolveToString( tools, myStepPage, 'T' );
colVar7 = value;
colVar7Set = true;
        }

        /**
         * Column 8 cache, filled from RuleIndexState and tested by rows 1, 2, 4 and 6.
         */
        void setColVar8()
        {
            String value = scalarValueRuleIndexState.resolveToString( tools, myStepPage, 'T' );
colVar8 = value;
colVar8Set = true;
        }

        void setColVar9()
        {
            String value = scalarValueDataIndexState.resolveToString( tools, myStepPage, 'T' );
colVar9 = value;
colVar9Set = true;
        }

        /**
         * Column 10 cache, filled from DataIndexState and tested by rows 1, 3, 4 and 7.
         */
        void setColVar10()
        {
            String value = scalarValueDataIndexState.resolveToString( tools, myStepPage, 'T' );
colVar10 = value;
colVar10Set = true;
        }

        /**
         * Column 11 comes from the IsNodeOnline parameter rather than from a page property; every
         * row tests it, row 0 for Offline and the rest for Online.
         */
        void setColVar11()
        {
            String value = tools.getParamValue( "IsNodeOnline" );
colVar11 = value;
colVar11Set = true;
        }

        @Override
        void doPropSets( int row, int col )
        {
            int lowerLimit = 0;

            // Same rounding as doRows but in steps of 100; for example row 7 gives 0, so
            // doPropSets_0_99 handles all eight rows.
            lowerLimit = row - row % 100 + 0;
                switch( lowerLimit )
                {
                case 0:
                    doPropSets_0_99( row, col );
                    break;
                }
            }

        /**
         * Writes the .pyNote text of the given row into the single result slot. Column 1 is the
         * only result column, so any other col leaves the slot as it was.
         */
        void doPropSets_0_99( int row, int col )
        {

            switch( row )
            {
                case 0:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Node Offline";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 1:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "All Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 2:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Work and Rule Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 3:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Work and Data Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 4:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Rule and Data Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 5:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Work Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 6:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Rule Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
                case 7:
                    switch( col )
                    {
                    case 1:
                        {
                            String propValue = "Data Index State";
                            propSetValues_circum0[0] = propValue;
                            break;
                        }
                    }
                    break;
            }
        }

    }

/**
 * One block covers the table's eight rows, since a block holds up to 1000; it is built with this
 * instance as its outer object so it can use the shared fields.
 */
RowBlock[] rowBlocks = {
new RowBlock0()
};

    /**
     * Set by perform from tools.getStepPage(); evaluateDecisionTable_circum0 called on its own
     * relies on it having been set already.
     */
    private ClipboardPage myStepPage;

    private String mRuleSet;
    private String mRuleHandle;

    /**
     * Runs one row's tests through its block and then reads the eleven flags in column order. Only
     * when all are true does it take the row's actions: the property-set step, the optional path
     * entry and the .pyNote write. It returns true so that evaluateRowConditions can set
     * DecisionResult and stop the scan.
     */
    boolean evaluateRow( int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
    {
        // Integer division picks the block; for example row 7 / 1000 = 0, the single RowBlock0.
        int rowBlockIndex = row / 1000 ;
        rowBlocks[rowBlockIndex].doRows( row );

        // Checked in the same order doRows_0_39 writes them, so the first false seen is the column
        // that failed for this row.
        if( !bConditions_circum0[0] )
        {
            return false;
        }
        if( !bConditions_circum0[1] )
        {
            return false;
        }
        if( !bConditions_circum0[2] )
        {
            return false;
        }
        if( !bConditions_circum0[3] )
        {
            return false;
        }
        if( !bConditions_circum0[4] )
        {
            return false;
        }
        if( !bConditions_circum0[5] )
        {
            return false;
        }
        if( !bConditions_circum0[6] )
        {
            return false;
        }
        if( !bConditions_circum0[7] )
        {
            return false;
        }
        if( !bConditions_circum0[8] )
        {
            return false;
        }
        if( !bConditions_circum0[9] )
        {
            return false;
        }
        if( !bConditions_circum0[10] )
        {
            return false;
        }
        PerformPropertySets(strResult);
        if( bDoDecisionPath )
        {
            // Path entries are 1-based: row 0 is recorded as "1" and row 7 as "8".
            pathProp.add((new StringBuilder(String.valueOf(row + 1))).toString());
            ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
            runRulePage.putString("pyDecisionRes","true");
        }
        // Runs after the path entry, so a path is recorded for the match before .pyNote is
        // written.
        setProperty1( row );
        return true;
    }

    /**
     * Fetches column 1's text for the row through the block and writes it to .pyNote on the step
     * page, with chaining switched off during the write.
     */
    void setProperty1( int row )
    {
        String propSetValue = "";
        int rowBlockIndex = row / 1000 ;
        rowBlocks[rowBlockIndex].doPropSets( row, 1 );
        String propValue = propSetValues_circum0[0];
        // The slot is null only when the row supplied no column 1 value; then no write and no
        // trace event happen.
        if( propValue == null )
        {
            return;
        }
        // Chaining is off just for the write, then set back to the mode perform chose.
        pega.setBackwardChaining( false );
        propSetValue =  propValue;
        pega.setViaPropRef( ".pyNote", pRef_38, myStepPage, propSetValue, "sTN", false, true );
        pega.setBackwardChaining( !bAllowMissingProperties );
        // Logged after the write, with event name "1" for the column; for example row 1 traces
        // .pyNote = All Index State.
        logPropertySetTraceEvent("Declare DecisionTable", "1", "PegaAES", ".pyNote", propValue);
        return;
    }

    void PerformPropertySets(String strValue)
    {
        pega.setBackwardChaining( false );
        strValue.equals("");
        pega.setBackwardChaining( !bAllowMissingProperties );
    }

    /**
     * Returns the single static trace info that also gates the Begin and End events in perform.
     */
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }
    /**
     * Two-element array of the rule set name and version, both taken from that same trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{ oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    }

    /**
     * Logs only when tracing is on for the event type and sRuleSet. The message joins name and
     * value with " = ", and the event carries the primary page and the current frame's parameter
     * page.
     */
    void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue)
    {
        if( pega.isTraceEnabled( sEventType, sRuleSet) )
        {
            pega.logTraceEvent(sEventType, sEventName,"", sRuleSet, (new StringBuilder(String.valueOf(sPropertyName))).append(" = ").append(sPropertyValue).toString(), "Property-Set",false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(),null);
        }
    }

    /**
     * Keeps its value between calls on one instance because perform changes it only when the
     * AllowMissingProperties parameter is present.
     */
    private boolean bAllowMissingProperties = false;
    private boolean bInitialChaining;
    private double cellDateValue = 0;

    /**
     * Column caches: each colVarN pairs with a colVarNSet flag, and a cached value is only used
     * while its flag is true in the current run.
     */
    String colVar2 = "";
    boolean colVar9Set = false;
    boolean colVar8Set = false;
    boolean colVar7Set = false;
    boolean colVar6Set = false;
    String colVar11 = "";
    String colVar1 = "";
    boolean colVar11Set = false;
    boolean colVar10Set = false;

    /**
     * Per-row column results, one per column, shared between RowBlock0, which writes them, and
     * evaluateRow, which reads them.
     */
    public boolean[] bConditions_circum0;

    String colVar5 = "";
    String colVar10 = "";
    String colVar6 = "";
    /**
     * Single result slot, written by doPropSets_0_99 and read by setProperty1.
     */
    public String[] propSetValues_circum0;
    String colVar7 = "";
    String colVar8 = "";
    boolean colVar1Set = false;
    String colVar9 = "";
    boolean colVar3Set = false;
    boolean colVar2Set = false;
    String colVar4 = "";
    boolean colVar4Set = false;
    boolean colVar5Set = false;
    String colVar3 = "";
    public void invokeBaseDecision()
    {
    }

    /**
     * Property reference for pyNote, passed to setViaPropRef by both the matching-row write and
     * the default write.
     */
    public static final String[] pRef_38 = {"","", "pyNote", ""};

    /* Property and scalar value queries */
    private static final PropertyQuery searchIndexingStatusProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("SearchIndexingStatus").buildPropertyQuery();
    /**
     * Queries are built once when the class loads and shared by all instances; the
     * ScalarValueQuery constants are the ones the setColVar methods resolve against the step page.
     */
    private static final ScalarValueQuery scalarValueRuleIndexState = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RuleIndexState").buildScalarValueQuery();
    private static final PropertyQuery ruleIndexStatusProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RuleIndexStatus").buildPropertyQuery();
    private static final ScalarValueQuery scalarValueWorkIndexState = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("WorkIndexState").buildScalarValueQuery();
    private static final PropertyQuery dataIndexStateProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("DataIndexState").buildPropertyQuery();
    private static final ScalarValueQuery scalarValueWorkIndexStatus = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("WorkIndexStatus").buildScalarValueQuery();
    private static final PropertyQuery workIndexStatusProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("WorkIndexStatus").buildPropertyQuery();
    private static final ScalarValueQuery scalarValueDataIndexState = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("DataIndexState").buildScalarValueQuery();
    private static final PropertyQuery dataIndexStatusProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("DataIndexStatus").buildPropertyQuery();
    private static final PropertyQuery pyNoteProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyNote").buildPropertyQuery();
    private static final ScalarValueQuery scalarValueSearchIndexingStatus = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("SearchIndexingStatus").buildScalarValueQuery();
    private static final ScalarValueQuery scalarValueDataIndexStatus = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("DataIndexStatus").buildScalarValueQuery();
    private static final PropertyQuery ruleIndexStateProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RuleIndexState").buildPropertyQuery();
    private static final ScalarValueQuery scalarValueRuleIndexStatus = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RuleIndexStatus").buildScalarValueQuery();
    private static final PropertyQuery workIndexStateProperty = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("WorkIndexState").buildPropertyQuery();

    /* Trace Info Objects */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo( "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ELASTICSEARCHSTATUS CREATEOPS0013 #20210617T022254.484 GMT", "PegaAES-Data-ElasticSearchStatus CreateOPS0013", "PegaAES", "09-01-01", "20210617T022254.484 GMT" );
}
