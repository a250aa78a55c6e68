/*
 * Chooses a routing value for a query-performance work item by evaluating a three-row decision
 * table against the step page, then writes that value to .pyAssignedOperator and to the
 * DecisionResult parameter. perform saves the backward-chaining setting, clears the result
 * parameters and traces Begin and End around evaluateDecisionTable_circum0, restoring chaining in
 * a finally block. The evaluation first stores lower-cased CSV copies of .QueryInfo.Tables and
 * .QueryInfo.WhereFunctions as parameters. It then tests rows in order through the row block, and
 * the first row whose four column flags are all true wins; when none match, "Triage" is used.
 * Column values are computed lazily, at most once per evaluation, and shared across rows through
 * the colVarN/colVarNSet fields.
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
 * Evaluation state, such as condition flags, cached column values and the step page, lives in
 * instance fields that perform, evaluateRow and the row-block inner classes all read and write.
 */
public class ra_action_aesroutinglogic_6f5b208a8144c74c85a855130130cd8f
        extends AbstractFUASupport
        implements Activity, FUASupport
{

/**
 * Rows are grouped in blocks of 1000, one RowBlock per block, and rowBlocks is indexed by row /
 * 1000. This base version matches nothing and does nothing; RowBlock0 overrides all three methods.
 */
class RowBlock{
	
	boolean evaluateRowConditions(int rri, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp){
		return false;
	}
	
	void doRows(int RowNum){
	}
	
	void doPropSets(int RowNum, int ActNum){
	}
	
}	
	
/**
 * Returns after the first matching row, whose value evaluateRow has already written; otherwise it
 * falls through to the default result.
 */
public void evaluateDecisionTable_circum0(){
	// Four entries, one per table column; evaluateRow reads indexes 0 to 3.
	bConditions_circum0 = new boolean[4];
	mRuleSet = "PegaAES";
	mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT";
	// Chaining is off while the two helper parameters are computed. Afterwards it is set to
	// !bAllowMissingProperties, the same setting perform applies.
	pega.setBackwardChaining(false);
	logPropertySetTraceEvent("Declare DecisionTable", "Initialization", "PegaAES", "param.LowerCaseTables", "@toLowerCase(@pxStringCSVFromValueList(.QueryInfo.Tables))");
	// For example, if .QueryInfo.Tables holds "PR_SYS_StatusDetails" and "Foo", the parameter
	// becomes the lower-case CSV of those entries. Row 0 later searches it for
	// "pr_sys_statusdetails".
	tools.putParamValue("LowerCaseTables", 'T', (String)pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, 
			new Object[] {pega.resolveMethodCall("pxStringCSVFromValueList--(ClipboardProperty)", "pxStringCSVFromValueList", null, null, 
			new Object[] {pega.getViaPropRef(".QueryInfo.Tables", pRef_1, myStepPage, false, false)})}));
	logPropertySetTraceEvent("Declare DecisionTable", "Initialization", "PegaAES", "param.LowerCaseWhereFunctions", "@toLowerCase(@pxStringCSVFromValueList(.QueryInfo.WhereFunctions))");
	// Row 1 later searches this lower-cased list for the substring "pr_read_".
	tools.putParamValue("LowerCaseWhereFunctions", 'T', (String)pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, 
			new Object[] {pega.resolveMethodCall("pxStringCSVFromValueList--(ClipboardProperty)", "pxStringCSVFromValueList", null, null, 
			new Object[] {pega.getViaPropRef(".QueryInfo.WhereFunctions", pRef_2, myStepPage, false, false)})}));
	pega.setBackwardChaining(!bAllowMissingProperties);
	ClipboardPage runPathPage = null;
	ClipboardProperty pathProp = null;
	ClipboardProperty runRuleProp = null;
	runPathPage = tools.findPage("runPathPage");
	runRuleProp = null;
	// Decision-path recording happens only when the caller has put a runPathPage in place.
	// Otherwise pathProp stays null and bDoDecisionPath is false.
	if (runPathPage != null) {
		runRuleProp = runPathPage.getProperty("pyDecisionRules");
		ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
		runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT");
		runRulePage.putString("pyAppliesToClass", "PegaAES-Work-Action-QueryPerformance");
		runRulePage.putString("pyDecisionName", "AESRoutingLogic");
		runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
		runRuleProp.add(runRulePage);
		// Page lists are 1-based, so index size() is the run page just added; its pyPaths list
		// collects the matched row numbers.
		runRulePage = runRuleProp.getPageValue(runRuleProp.size());
		pathProp = runRulePage.getProperty("pyPaths");
	}
	boolean bDoDecisionPath = pathProp != null;
	// The row count is fixed at three; RowBlock0 handles exactly rows 0, 1 and 2.
	int RowCount = 3;
	// Clearing the Set flags makes every evaluation recompute each column value once instead of
	// reusing results from an earlier call.
	colVar1Set = false;
	colVar2Set = false;
	colVar3Set = false;
	colVar4Set = false;
	propSetValues_circum0 = new String[1];
	// Ceiling division: (3 + 999) / 1000 = 1, so only rowBlocks[0] is visited.
	int RowBlockCount = (RowCount+999)/1000;
	for(int RowBlockIndex = 0; RowBlockIndex < RowBlockCount; RowBlockIndex++) {
		// RowIndex is the position within the block. With three rows, the second bound stops the
		// loop after index 2.
		for(int RowIndex = 0; RowIndex < 1000 && RowBlockIndex * 1000 + RowIndex < RowCount; RowIndex++) {
			if (rowBlocks[RowBlockIndex].evaluateRowConditions(RowIndex,bDoDecisionPath,pathProp,runRuleProp)){
				return;
			}
		}
	}
	// No row matched: apply the default result
	if (bDoDecisionPath){
		// Without a match, the path records pyDefaultResult instead of a row number.
		pathProp.add("pyDefaultResult");
		ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
		runRulePage.putString("pyDecisionRes", "true");
	}
	// The default both sets .pyAssignedOperator and reports "Triage" as the decision result.
	PerformPropertySets(new String("Triage"));
	tools.putParamValue("DecisionResult", "Triage");
	return;
}

/**
 * The single block, covering rows 0 to 2 of the table.
 */
class RowBlock0 extends RowBlock{
	
	boolean evaluateRowConditions(int rri, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp){
		// evaluateRow has already written .pyAssignedOperator on a match, so each case only adds
		// the DecisionResult parameter. Rows 1 and 2 both yield "Pega Cloud", under different
		// conditions.
		switch(rri){
			case 0:
				if (evaluateRow(0, "Triage", bDoDecisionPath, pathProp, runRuleProp)){
					tools.putParamValue("DecisionResult", "Triage");
					return true;
				}
				break;
			case 1:
				if (evaluateRow(1, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp)){
					tools.putParamValue("DecisionResult", "Pega Cloud");
					return true;
				}
				break;
			case 2:
				if (evaluateRow(2, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp)){
					tools.putParamValue("DecisionResult", "Pega Cloud");
					return true;
				}
				break;
		}
		return false;
	}
	
	/**
	 * LowNum rounds down to the hundred; for row 2 that is 2 - 2 + 0 = 0, so doRows0To99 runs.
	 * Rows of 100 or more match no case and leave the flags untouched.
	 */
	void doRows(int RowNum){
		int LowNum = 0;
		LowNum = RowNum - RowNum % 100 + 0;
		switch(LowNum){
			case 0:
				doRows0To99(RowNum);
				break;
		}
		return;
	}
	
	/**
	 * Columns are filled left to right, and the fill stops at the first false. Later entries may
	 * keep values from an earlier row, but evaluateRow also stops at the first false entry, so
	 * those stale values are never read.
	 */
	void doRows0To99(int RowNum){
		int ColumnNum;
		switch(RowNum){
			case 0:
				ColumnNum = 0;
				if (!colVar1Set) {
					setColVar1();
				}
				bConditions_circum0[ColumnNum]=colVar1;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar2Set) {
					setColVar2();
				}
				bConditions_circum0[ColumnNum]=colVar2;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar3Set) {
					setColVar3();
				}
				// setColVar3 compares the literal "true" with itself, so this column holds when
				// LowerCaseTables contains "pr_sys_statusdetails" as a substring and .IsKnownIssue
				// resolves true.
				bConditions_circum0[ColumnNum]=(colVar3 == ((((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, 
						new Object[] {tools.getParamValue("LowerCaseTables"), "pr_sys_statusdetails"}))).booleanValue() 
						&& (isKnownIssueQuery.resolveToBoolean(tools, myStepPage, 'S'))));
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				// A blank cell in this column always passes.
				bConditions_circum0[ColumnNum]=true;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				break;
			case 1:
				ColumnNum = 0;
				if (!colVar1Set) {
					setColVar1();
				}
				bConditions_circum0[ColumnNum]=colVar1;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar2Set) {
					setColVar2();
				}
				bConditions_circum0[ColumnNum]=colVar2;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar3Set) {
					setColVar3();
				}
				// Matches when any where-function name contains "pr_read_"; for example, a list
				// lower-cased to "pr_read_values,other" passes.
				bConditions_circum0[ColumnNum]=(colVar3 == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, 
						new Object[] {tools.getParamValue("LowerCaseWhereFunctions"), "pr_read_"})).booleanValue()));
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				bConditions_circum0[ColumnNum]=true;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				break;
			case 2:
				ColumnNum = 0;
				if (!colVar1Set) {
					setColVar1();
				}
				bConditions_circum0[ColumnNum]=colVar1;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar2Set) {
					setColVar2();
				}
				bConditions_circum0[ColumnNum]=colVar2;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				// A blank third cell always passes; row 2 instead depends on
				// .UsesCorePegaTablesOrStoredProcedure in column four.
				bConditions_circum0[ColumnNum]=true;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				ColumnNum ++;
				if (!colVar4Set) {
					setColVar4();
				}
				// The fourth condition applies to row 2 only; rows 0 and 1 leave it blank, so it
				// always passes there.
				bConditions_circum0[ColumnNum]=colVar4;
				if (!bConditions_circum0[ColumnNum]){
					return;
				}
				break;
		}
		return;
	}
	
	/**
	 * Runs the PegaCloud when rule once per evaluation. Its result is then reused by every row
	 * through colVar1 until the next evaluation clears colVar1Set.
	 */
	void setColVar1(){
		boolean colVar1Evaluator = (Boolean)pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators", new Object[] {"PegaCloud"});
		colVar1 = colVar1Evaluator;
		colVar1Set = true;
		return;
	}
	
	void setColVar2(){
		// Runs the IsAESService when rule once per evaluation; every row's second column requires
		// it to be true.
		boolean colVar2Evaluator = (Boolean)pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators", new Object[] {"IsAESService"});
		colVar2 = colVar2Evaluator;
		colVar2Set = true;
		return;
	}
	
	void setColVar3(){
		boolean colVar3Evaluator = (Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, 
				new Object[] {"true", "true"});
		colVar3 = colVar3Evaluator;
		colVar3Set = true;
		return;
	}
	
	void setColVar4(){
		// Reads .UsesCorePegaTablesOrStoredProcedure from the step page as a boolean through the
		// prebuilt static query.
		boolean colVar4Evaluator = (usesCorePegaTablesQuery.resolveToBoolean(tools, myStepPage, 'S'));
		colVar4 = colVar4Evaluator;
		colVar4Set = true;
		return;
	}
	
	/**
	 * Uses the same hundreds dispatch as doRows. For rows 0 to 2, action 1 clears slot 0 of
	 * propSetValues_circum0, and other action numbers change nothing.
	 */
	void doPropSets(int RowNum, int ActNum){
		int LowNum = 0;
		LowNum = RowNum - RowNum % 100 + 0;
		switch(LowNum){
			case 0:
				doPropSets0To99(RowNum,ActNum);
				break;
		}
		return;
	}
	
	void doPropSets0To99(int RowNum, int ActNum){
		switch(RowNum){
			case 0:
				switch(ActNum){
					case 1:
						propSetValues_circum0[0] = null;
						break;
				}
				break;
			case 1:
				switch(ActNum){
					case 1:
						propSetValues_circum0[0] = null;
						break;
				}
				break;
			case 2:
				switch(ActNum){
					case 1:
						propSetValues_circum0[0] = null;
						break;
				}
				break;
		}
		return;
	}
}

/**
 * One block holds all three rows; evaluateRow and the evaluation loop both pick a block as row /
 * 1000.
 */
RowBlock [] rowBlocks = {
		new RowBlock0(),
};

/**
 * The same context object serves as both tools and pega.
 */
public ra_action_aesroutinglogic_6f5b208a8144c74c85a855130130cd8f (PegaAPI aContext){
	tools = aContext;
	pega = aContext;
}

/**
 * Set at the start of perform. Conditions read from this page, and .pyAssignedOperator is written
 * to it.
 */
private ClipboardPage myStepPage;

@Override
public void perform ()
{
	myStepPage = tools.getStepPage();
	
	// Saved so the outer finally can restore the caller's chaining setting whatever the outcome.
	bInitialChaining = pega.isBackwardChaining();

	// When the parameter is absent, the field keeps false, so chaining is turned on during
	// evaluation.
	String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
	if (strAllowMissingProperties != null)
		bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);

	// Cleared first so that, if evaluation throws, the caller sees empty results rather than
	// values left from an earlier run.
	tools.putParamValue("DecisionResult", "");
	tools.putParamValue("DecisionTableStatus", "");
	tools.putParamValue("DecisionTableInvalidProperty", "");
	pega.setBackwardChaining(! bAllowMissingProperties);
	try
	{
				
		if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo_0))
			pega.logTraceEvent("Declare DecisionTable", "DecisionTable", 
					null, 
					oTraceInfo_0, 
					"RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT", 
					"Begin", 
					false, 
					myStepPage, 
					null, null);

		try
		{
			bConditions_circum0 = new boolean[4];
			evaluateDecisionTable_circum0();
		}
		finally
		{
			// The End event is logged inside finally and carries the current DecisionResult, so it
			// appears even when evaluation throws.
			if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo_0))
				pega.logTraceEvent("Declare DecisionTable", "DecisionTable", 
						tools.getParamValue("DecisionResult"), 
						oTraceInfo_0, 
						"RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT", 
						"End", 
						false, 
						myStepPage, 
						null, null);
		}
	}
	finally
	{
		pega.setBackwardChaining(bInitialChaining);
	}
}

/**
 * Fills the condition flags for iRow through its block, then requires all four to be true. On a
 * match it applies the property set and records the 1-based row number, so iRow 1 is logged as
 * "2".
 */
boolean evaluateRow(int iRow, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp){
		{
		// For rows 0 to 2 this is always block 0.
		int RowBlockNum = iRow / 1000;
		rowBlocks[RowBlockNum].doRows(iRow);
		}

	if (!bConditions_circum0[0]){
		return false;
	}

	if (!bConditions_circum0[1]){
		return false;
	}

	if (!bConditions_circum0[2]){
		return false;
	}

	if (!bConditions_circum0[3]){
		return false;
	}

	PerformPropertySets(strResult);
	if (bDoDecisionPath){
		pathProp.add(new StringBuilder().append((iRow + 1)).toString());
		// The run page added during initialization is the last page in the list, so index size()
		// selects it.
		ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
		runRulePage.putString("pyDecisionRes", "true");
	}
	return true;
}


/**
 * Only "Pega Cloud" and "Triage" write .pyAssignedOperator; any other string writes nothing.
 * Chaining is off during the write and is then reset to !bAllowMissingProperties, not to the
 * caller's original setting, which perform restores itself.
 */
void PerformPropertySets(String strValue){
	pega.setBackwardChaining(false);
	if (strValue.equals("Pega Cloud")){
		logPropertySetTraceEvent("Declare DecisionTable", "Allowed Value", "PegaAES", ".pyAssignedOperator", "Pega Cloud");
		pega.setViaPropRef(".pyAssignedOperator", pRef_11, myStepPage, "Pega Cloud", "sIN", false, true);
	} else if (strValue.equals("Triage")){
		logPropertySetTraceEvent("Declare DecisionTable", "Allowed Value", "PegaAES", ".pyAssignedOperator", "Triage");
		pega.setViaPropRef(".pyAssignedOperator", pRef_11, myStepPage, "Triage", "sIN", false, true);
	}
	pega.setBackwardChaining(! bAllowMissingProperties);
}


@Override
public void fuaInit(){
}

@Override
public void fuaDestroy(){

}

/**
 * Defaults to false, meaning chaining is enabled while conditions are evaluated unless the
 * AllowMissingProperties parameter says otherwise.
 */
private boolean bAllowMissingProperties = false;
private boolean bInitialChaining;

private double cellDateValue = 0.0;

/**
 * Each cached column value is valid only while its matching colVarNSet flag is true.
 */
boolean colVar2 = false;
boolean colVar1 = false;
boolean colVar1Set = false;
boolean colVar3Set = false;
boolean colVar2Set = false;
boolean colVar4 = false;
public void invokeBaseDecision(){
};

public boolean [] bConditions_circum0;
boolean colVar4Set = false;
/**
 * A single slot, allocated fresh on every evaluation; doPropSets0To99 writes slot 0.
 */
public String[] propSetValues_circum0;
boolean colVar3 = false;
private String mRuleSet;
private String mRuleHandle;

/**
 * Rule keys returned as-is by getUsedRules.
 */
private static final String [] oDependencies = new String [] {
		"Rule-Obj-Activity:DOFUASSEMBLY",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
		"Rule-Declare-DecisionTable:AESROUTINGLOGIC"
		};

@Override
public String[] getUsedRules()
{
	return oDependencies;
}

/**
 * Segmented references passed alongside the matching dotted property path in the getViaPropRef and
 * setViaPropRef calls.
 */
public static final String [] pRef_1 = new String [] {"", "", "QueryInfo", "", "Tables", ""};
public static final String [] pRef_2 = new String [] {"", "", "QueryInfo", "", "WhereFunctions", ""};
public static final String [] pRef_11 = new String [] {"", "", "pyAssignedOperator", ""};

/**
 * Built once per class and shared by every instance; each query reads one scalar property from the
 * page it is given.
 */
private static final ScalarValueQuery usesCorePegaTablesQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("UsesCorePegaTablesOrStoredProcedure").buildScalarValueQuery();
private static final ScalarValueQuery isKnownIssueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("IsKnownIssue").buildScalarValueQuery();
private static final PropertyQuery usesCorePegaTablesPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("UsesCorePegaTablesOrStoredProcedure").buildPropertyQuery();

private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo( "DOFUASSEMBLY", "Rule-Obj-Activity", "RULE-DECLARE-DECISIONTABLE", true, "Rule-Declare-DecisionTable", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT", "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-05-04", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-02-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1),
		new DependentRuleInfo( "AESROUTINGLOGIC", "Rule-Declare-DecisionTable", "PEGAAES-WORK-ACTION-QUERYPERFORMANCE", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT", "!AESROUTINGLOGIC", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1392127660)
		};


@Override
public DependentRuleInfo[] getDependentRuleInfos()
{
	return oDependentRuleInfos;
}

/**
 * Tracks only the first dependent rule entry.
 */
public static final DependentRuleInfo[] oTrackedDependencies = {oDependentRuleInfos[0]};

/**
 * Identifies this rule in perform's Begin and End trace events and supplies the ruleset name and
 * version for the unqualified-version lookups.
 */
private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo(
		"RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE AESROUTINGLOGIC #20210617T022259.072 GMT",
		"PegaAES-Work-Action-QueryPerformance AESRoutingLogic",
		"PegaAES",
		"09-01-01",
		"20210617T022259.072 GMT"
		);

public static String getFUAContentHash()
{
	return "a630a3f0318f578e2d6757e37b2e4aa8";
}


@Override
public String getDefinitionAppliesToClass()
{
	return "PegaAES-Work-Action-QueryPerformance";
}

@Override
public String getAspect()
{
	return "Action";
}

@Override
public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
	return oTraceInfo_0;
}

public static String [] getRuleSetForUnqualifiedVersion(){
	// Returns a new two-element array each call: ruleset name first, then ruleset version.
	return new String [] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};	
}

private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.AESRoutingLogic.PegaAES_Work_Action_QueryPerformance.Action");

/**
 * Logs only when tracing is enabled for that event type and ruleset. The message takes the form
 * "name = value", for example ".pyAssignedOperator = Triage".
 */
void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue) {
	if (pega.isTraceEnabled(sEventType, sRuleSet))
		pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, new StringBuilder().append(sPropertyName).append(" = ").append(sPropertyValue).toString(), "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
}


}
