/*
 * Evaluates a four-row decision table against the current step page and writes the chosen routing
 * value into .pyAssignedOperator and into the DecisionResult parameter. perform saves the
 * backward-chaining flag, resets the output parameters and calls evaluateDecisionTable_circum0,
 * which tries rows in order through the RowBlock0 instance. For each row, evaluateRow calls
 * doRows, which fills the shared bConditions_circum0 array from column values computed once and
 * cached. The first matching row, or the Triage default when none match, is applied by
 * performPropertySets and, when a runPathPage exists, recorded on a decision-run page. The column
 * caches and the condition array are instance fields reset at the start of each evaluation, so two
 * evaluations running at once on one instance would share them.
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

//
// microcode notes:
// o	Rule Name: PegaAES-Work-Action AESRoutingLogic
//

public class ra_action_aesroutinglogic_6055b683e1457beba7dcb4f379f01063 extends AbstractFUASupport implements Activity, FUASupport
{
	/**
	 * Stores the runtime context in both inherited fields, tools and pega; every later method
	 * works through one of them.
	 */
	public ra_action_aesroutinglogic_6055b683e1457beba7dcb4f379f01063(PegaAPI aContext)
	{
		tools = pega = aContext;
	}

// Our private logger:

	private static final LogHelper log = new LogHelper( "Rule_Declare_DecisionTable.AESRoutingLogic.PegaAES_Work_Action.Action" );

// Perform (i.e. run) this code fragment

	public void perform()
	{

	// The step page is captured once here; the column queries, trace events and property sets all
	// read or write this page, so perform has to run before evaluateDecisionTable_circum0.
	myStepPage = tools.getStepPage();

// Check for backward chaining:

		bInitialChaining = pega.isBackwardChaining();

// Read the optional rule parameter:

		String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
		// When the parameter is absent the field keeps its initial false, which leaves backward
		// chaining switched on for the evaluation below.
		if ( strAllowMissingProperties != null )
			{
			bAllowMissingProperties = tools.interpretBoolean( strAllowMissingProperties);
			}

		// All three output parameters start empty; only DecisionResult is written again, by the
		// matched row or the default, and nothing in this class writes the other two afterwards.
		tools.putParamValue( "DecisionResult", "" );
		tools.putParamValue( "DecisionTableStatus", "" ); // No problem so far..
		tools.putParamValue( "DecisionTableInvalidProperty", "" ); // Empty property name to start with
 		// Backward chaining is on exactly when missing properties are not allowed. Later steps
 		// switch it off briefly and set it back to this value, and the outer finally restores the
 		// caller's original flag.
 		pega.setBackwardChaining( !bAllowMissingProperties );

// outer try-finally wrapper restores the initial backward chaining state after this routine has finished
	try
	{
		// The Begin event passes null as its result because no row has been evaluated yet.
		if (pega.isTraceEnabled("Declare DecisionTable", traceInfo)) {
			pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null, traceInfo,
				"RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT", "Begin", false, myStepPage, null, null);
		}

	try
	{

	// A fresh array with one slot per condition column, so slots from an earlier run cannot carry
	// over; the callee clears it again on entry.
	bConditions_circum0 = new boolean[4]; // Clear it...

	evaluateDecisionTable_circum0();

	} finally {
		// Inside finally, so the End event is logged with whatever DecisionResult holds even when
		// evaluation throws.
		if (pega.isTraceEnabled("Declare DecisionTable", traceInfo)) {
			pega.logTraceEvent("Declare DecisionTable", "DecisionTable", tools.getParamValue("DecisionResult"), traceInfo,
				"RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT", "End", false, myStepPage, null, null);
		}
	}
	  } finally {
	// restore initial backward chaining state
		pega.setBackwardChaining( bInitialChaining );
		}

	} // end perform()

	@Override
	public void fuaInit()
	{
	} // end of fuaInit()

	@Override
	public void fuaDestroy()
	{
// Nothing to do
	}

// Rule references accessed by this function:

	private static final String[] oDependencies =
	{ 
		"Rule-Obj-Activity:DOFUASSEMBLY",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
		"Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
		"Rule-Declare-DecisionTable:AESROUTINGLOGIC"
	};


	/**
	 * Returns the static array itself rather than a copy.
	 */
	public String[] getUsedRules()
	{
		return oDependencies;
	}
	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{
	new DependentRuleInfo("DOFUASSEMBLY","Rule-Obj-Activity","RULE-DECLARE-DECISIONTABLE",true, "Rule-Declare-DecisionTable", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT", "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT","Rule-Utility-Function","",false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL","Rule-Utility-Function","",false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY","Rule-Utility-Function","",false, "", "Pega-RULES", "08-05-04", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS","Rule-Utility-Function","",false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER","Rule-Utility-Function","",false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH","Rule-Utility-Function","",false, "", "Pega-RULES", "08-02-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1),
	new DependentRuleInfo("AESROUTINGLOGIC","Rule-Declare-DecisionTable","PEGAAES-WORK-ACTION",false, "", "PegaAES", "09-01-01", "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT", "!AESROUTINGLOGIC", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1200523602)
	};
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	/**
	 * Only the first dependency entry is tracked.
	 */
	public static final DependentRuleInfo[] oTrackedDependencies = { oDependentRuleInfos[0] };

// String to identify changes to the function performed by this microcode method:

	public static String getFUAContentHash()
	{
		return "d70f9d4b3f55838093dd3a28083df69c";
	}

// Identify how this microcode method was stored in the rule base.

	public String getDefinitionAppliesToClass()
	{
		return "PegaAES-Work-Action";
	}

	public String getAspect()
	{
		return "Action";
	}

	/**
	 * Base type for a block of table rows: its defaults report no match and do nothing. RowBlock0
	 * overrides all three methods for rows 0 to 3.
	 */
	class RowBlock
	{
		boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
		{
			return false;
		}

		void doRows(int row)
		{
			return;
		}

		void doPropSets(int row, int col)
		{
			return;
		}
	}

	/**
	 * Prepares the lowercased line parameter and the optional run record, then tries rows in order
	 * and returns at the first match. Only when no row matches does control fall through to the
	 * Triage default.
	 */
	public void evaluateDecisionTable_circum0()
	{
	bConditions_circum0 = new boolean[4]; // Clear it...
// Start execution

	// Fetch the current rule that is running:

		mRuleSet = "PegaAES";
		mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT";

	// Turn off backward chaining during initialization:

		pega.setBackwardChaining( false );

	// Store the lower-cased line in a parameter:
	logPropertySetTraceEvent( "Declare DecisionTable", "Initialization", "PegaAES", "param.LowerCaseLine", "@toLowerCase(.FirstAlertDetails.Line)");
	// FirstAlertDetails.Line is read through lineQuery while backward chaining is off, lowercased,
	// and stored as the LowerCaseLine parameter.
	tools.putParamValue("LowerCaseLine", 'T',
	
(String)pega.resolveMethodCall("toLowerCase--(String)","toLowerCase", null, null, new Object[] {

lineQuery.resolveToString(tools, myStepPage, 'T') }));	// backward chaining stays on unless missing properties are allowed

			// Restored before any column is read, so the condition queries run with chaining on
			// unless missing properties are allowed.
			pega.setBackwardChaining( !bAllowMissingProperties );

		// Set up the interim run path recording facility

		ClipboardPage runPathPage = null;
		ClipboardProperty pathProp =  null;

		// Run recording happens only when a page named runPathPage exists; otherwise pathProp
		// stays null, bDoDecisionPath is false, and no path entries are written.
		runPathPage = tools.findPage( "runPathPage" );
		ClipboardProperty runRuleProp = null;
		if ( runPathPage != null )
			{
			runRuleProp = runPathPage.getProperty( "pyDecisionRules" );
			// A new run record describing this table is appended to pyDecisionRules; its pyPaths
			// list later receives the matched row label or the default marker.
			ClipboardPage runRulePage = tools.createPage( "Embed-DecisionRuleRun", "");
			runRulePage.putString( "pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT" );
			runRulePage.putString( "pyAppliesToClass", "PegaAES-Work-Action" );
			runRulePage.putString( "pyDecisionName", "AESRoutingLogic" );
			runRulePage.putString( "pyDecisionType", "Rule-Declare-DecisionTable" );
			runRuleProp.add( runRulePage );

			// After the add, the record is fetched by position size(); evaluateRow and the default
			// branch use the same lookup to set pyDecisionRes on it.
			runRulePage = runRuleProp.getPageValue( runRuleProp.size() );
			pathProp = runRulePage.getProperty( "pyPaths" );
			}

		boolean bDoDecisionPath = pathProp != null;

	// Clear the column memoizing flags:

		colVar1Set = false;
		colVar2Set = false;
		colVar3Set = false;
		colVar4Set = false;

	// Declare the property set accumulator
		propSetValues_circum0 = new String[1];

	// Evaluate the table, one row block of up to 1000 rows at a time

		for ( int indent = 0; ; indent++ )
		{
			// There is only one row block, so the outer loop runs once with indent 0.
			if ( indent >= 1 )
				break;

			for ( int row = 0; row < 1000; row++ )
			{
				// rowIndex is the table row number. With 4 rows, indent 0 and row 4 give rowIndex
				// 4, which ends the scan.
				int rowIndex = indent*1000 + row;
				if ( rowIndex >= 4 )
					break;

// If a row has been matched, don't unnecessarily evaluate subsequent rows.

				if ( rowBlocks[indent].evaluateRowConditions(row, bDoDecisionPath, pathProp, runRuleProp) )
					return;
			}
		}

	// If none of the rules match, run the default rule:

			if ( bDoDecisionPath )
				{
				// Reached only when no row matched, because a match returns from inside the loop.
				// The marker pyDefaultResult takes the place of a row number in the path.
				pathProp.add( "pyDefaultResult" );
				ClipboardPage runRulePage = runRuleProp.getPageValue( runRuleProp.size() );
				runRulePage.putString( "pyDecisionRes", "true" );
				}

		// The default value is written to .pyAssignedOperator the same way a matched row's value
		// is.
		performPropertySets( "Triage" );
	// Put the result into the parm
		tools.putParamValue( "DecisionResult" , "Triage" );

	} // evaluateDecisionTable_circum0()

	/**
	 * Holds rows 0 to 3 of the table. Every row carries the same result string, so the rows differ
	 * only in their conditions.
	 */
	class RowBlock0 extends RowBlock
	{
		RowBlock0()
		{
			super();
		}

		boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
		{
			// Row numbers outside 0 to 3 reach the final return false and never match.
			switch (row)
				{
				case 0:
	{

		// evaluateRow fills this row's condition slots and applies the result itself when all of
		// them hold. This case then only copies the result into DecisionResult and reports the
		// match, which stops the row scan.
		if (evaluateRow( 0, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp))
		{
			tools.putParamValue( "DecisionResult" , "Pega Cloud" );
			return true;
		}

          return false;
	}
				case 1:
	{

		if (evaluateRow( 1, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp))
		{
			tools.putParamValue( "DecisionResult" , "Pega Cloud" );
			return true;
		}

          return false;
	}
				case 2:
	{

		if (evaluateRow( 2, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp))
		{
			tools.putParamValue( "DecisionResult" , "Pega Cloud" );
			return true;
		}

          return false;
	}
				case 3:
	{

		if (evaluateRow( 3, "Pega Cloud", bDoDecisionPath, pathProp, runRuleProp))
		{
			tools.putParamValue( "DecisionResult" , "Pega Cloud" );
			return true;
		}

          return false;
	}
				}
			return false;
		}

		void doRows(int row)
		{
			@SuppressWarnings({"unused", "deprecation", "null", "removal"})
			int lowerLimit = 0;

			// Rounds the row down to its block of 100. For example, row 3 gives 3 - 3 % 100 = 0
			// and goes to doRows0To99, while a row of 100 or more would match no case and leave
			// the slots untouched.
			lowerLimit = row - row % 100 + 0;

			switch (lowerLimit)
			{
				case 0:
					doRows0To99(row);
					break;
			}
		}

		void doRows0To99(int row)
		{
			// Each case checks its columns in order and returns at the first false one. That slot
			// is then false, so evaluateRow rejects the row even though later slots may still hold
			// values from an earlier row. A row that fails on column 1 never triggers the
			// message-id query.
			switch (row)
			{
			case 0:
			// Conditions


				if ( !colVar1Set )
				{ setColVar1(); }
				// Columns 1 and 2 come from when conditions and have to be true for every row.
				bConditions_circum0[0] = colVar1;
				if( ! bConditions_circum0[0] )
				{ return; }
				if ( !colVar2Set )
				{ setColVar2(); }
				bConditions_circum0[1] = colVar2;
				if( ! bConditions_circum0[1] )
				{ return; }
				if ( !colVar3Set )
				{ setColVar3(); }
				// Rows 0 to 2 differ only in the message-id literal compared here. Column 4 is
				// unconstrained for them, so slot 3 is simply set true.
				bConditions_circum0[2] = colVar3.equals("PEGA0016");
				if( ! bConditions_circum0[2] )
				{ return; }
				bConditions_circum0[3] = true;
				if( ! bConditions_circum0[3] )
				{ return; }

				break;

			case 1:
			// Conditions

				if ( !colVar1Set )
				{ setColVar1(); }
				bConditions_circum0[0] = colVar1;
				if( ! bConditions_circum0[0] )
				{ return; }
				if ( !colVar2Set )
				{ setColVar2(); }
				bConditions_circum0[1] = colVar2;
				if( ! bConditions_circum0[1] )
				{ return; }
				if ( !colVar3Set )
				{ setColVar3(); }
				bConditions_circum0[2] = colVar3.equals("PEGA0017");
				if( ! bConditions_circum0[2] )
				{ return; }
				bConditions_circum0[3] = true;
				if( ! bConditions_circum0[3] )
				{ return; }

				break;

			case 2:
			// Conditions

				if ( !colVar1Set )
				{ setColVar1(); }
				bConditions_circum0[0] = colVar1;
				if( ! bConditions_circum0[0] )
				{ return; }
				if ( !colVar2Set )
				{ setColVar2(); }
				bConditions_circum0[1] = colVar2;
				if( ! bConditions_circum0[1] )
				{ return; }
				if ( !colVar3Set )
				{ setColVar3(); }
				bConditions_circum0[2] = colVar3.equals("PEGA0055");
				if( ! bConditions_circum0[2] )
				{ return; }
				bConditions_circum0[3] = true;
				if( ! bConditions_circum0[3] )
				{ return; }

				break;

			case 3:
			// Conditions

				if ( !colVar1Set )
				{ setColVar1(); }
				bConditions_circum0[0] = colVar1;
				if( ! bConditions_circum0[0] )
				{ return; }
				if ( !colVar2Set )
				{ setColVar2(); }
				bConditions_circum0[1] = colVar2;
				if( ! bConditions_circum0[1] )
				{ return; }
				// Row 3 ignores the message id and leaves slot 2 true without reading it; instead
				// it requires the column 4 flag.
				bConditions_circum0[2] = true;
				if( ! bConditions_circum0[2] )
				{ return; }
				if ( !colVar4Set )
				{ setColVar4(); }
				bConditions_circum0[3] = colVar4;
				if( ! bConditions_circum0[3] )
				{ return; }

				break;

			}
		}

		/**
		 * Each setter computes its column once and marks it as set; the set flags are cleared at
		 * the start of each evaluation.
		 */
		void setColVar1()
		{
				boolean colVar1Value;

			// Evaluates the named when condition through the runtime's method resolver.
			colVar1Value = (Boolean ) pega.resolveMethodCall("evaluateWhen--(String)","evaluateWhen", "Pega-RULES", "ExpressionEvaluators",  new Object[] { "PegaCloud" });
			colVar1 = colVar1Value;
			colVar1Set = true;
			return;
		}

		void setColVar2()
		{
				boolean colVar2Value;

			colVar2Value = (Boolean ) pega.resolveMethodCall("evaluateWhen--(String)","evaluateWhen", "Pega-RULES", "ExpressionEvaluators",  new Object[] { "IsAESService" });
			colVar2 = colVar2Value;
			colVar2Set = true;
			return;
		}

		void setColVar3()
		{
				String colVar3Value;

		// Reads FirstAlertDetails.MsgID from the step page as text through the prebuilt
		// msgIdQuery.
		colVar3Value =
		
msgIdQuery.resolveToString(tools, myStepPage, 'T');

			colVar3 = colVar3Value;
			colVar3Set = true;
			return;
		}

		void setColVar4()
		{
				boolean colVar4Value;

		// Reads UsesCorePegaTablesOrStoredProcedure directly on the step page as a boolean,
		// passing mode 'S' where the text reads pass 'T'.
		colVar4Value =
		
usesCorePegaTablesQuery.resolveToBoolean(tools, myStepPage, 'S');

			colVar4 = colVar4Value; colVar4Set = true;
			return;
		}

		/**
		 * Mirrors doRows: rounds the row down to its block of 100 and hands off to that block's
		 * handler.
		 */
		void doPropSets(int row, int col)
		{
			@SuppressWarnings({"unused", "deprecation", "null", "removal"})
			int lowerLimit = 0;

			lowerLimit = row - row % 100 + 0;

			switch (lowerLimit)
			{
				case 0:
					doPropSets0To99(row, col);
					break;
			}
		}

		void doPropSets0To99(int row, int col)
		{
			// For each row, column 1 resets the single accumulator slot to null, and any other
			// column leaves it alone.
			switch (row)
			{
			case 0:
				switch (col)
				{
				case 1:
	// Result

	propSetValues_circum0[0] = null;

				}
				break;
			case 1:
				switch (col)
				{
				case 1:
	// Result

	propSetValues_circum0[0] = null;

				}
				break;
			case 2:
				switch (col)
				{
				case 1:
	// Result

	propSetValues_circum0[0] = null;

				}
				break;
			case 3:
				switch (col)
				{
				case 1:
	// Result

	propSetValues_circum0[0] = null;

				}
				break;
			}
		}

	}

	/**
	 * One block instance covers all four rows; evaluateRow picks it by row / 1000.
	 */
	RowBlock[] rowBlocks = new RowBlock[]{ new RowBlock0() };

// Our rule handle:

	private ClipboardPage myStepPage;
	private String mRuleSet;
	private String mRuleHandle;

	/**
	 * Runs the row's condition code and then requires all four slots to be true. For example, row
	 * 3 with columns 1, 2 and 4 true matches whatever the message id is. On a match it applies
	 * strResult, then appends the row label and flags the run record when recording is on.
	 */
	boolean evaluateRow( int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp )
		{
		boolean bMatched;

		// Always 0 for rows 0 to 3.
		int rowBlockIndex = row / 1000;

		rowBlocks[rowBlockIndex].doRows(row);

// Evaluate this row

	bMatched = true; 

		if( ! bConditions_circum0[0] )
		bMatched = false;
		if( ! bConditions_circum0[1] )
		bMatched = false;
		if( ! bConditions_circum0[2] )
		bMatched = false;
		if( ! bConditions_circum0[3] )
		bMatched = false;

		if ( !bMatched )
			return false;


// perform the action for the matched row...
			
				performPropertySets( strResult );

			if ( bDoDecisionPath )
				{
				// Path labels are 1-based, so row 0 is recorded as 1.
				pathProp.add( (new StringBuilder()).append(row + 1).toString() );
				ClipboardPage runRulePage = runRuleProp.getPageValue( runRuleProp.size() );
				runRulePage.putString( "pyDecisionRes", "true" );
				}

		return true;
	}
	/**
	 * Writes the value to .pyAssignedOperator on the step page with backward chaining off during
	 * the write. Any other value writes nothing, but chaining is still left at the
	 * !bAllowMissingProperties setting afterwards.
	 */
	void performPropertySets( String strValue )
		{

		pega.setBackwardChaining( false );

/* 
PropSets in this Table:
Property         	Column	Typ	
Column1	"Pega Cloud"	PaC	.pyAssignedOperator
Column1	"Triage"	Tri	.pyAssignedOperator
 */

			if ( strValue.equals( "Pega Cloud" ) )
		{
// Result
			logPropertySetTraceEvent( "Declare DecisionTable", "Allowed Value", "PegaAES", ".pyAssignedOperator", "Pega Cloud" );
	 pega.setViaPropRef( ".pyAssignedOperator", pRef_14, myStepPage, "Pega Cloud", "sIN", false, true );			}
			else if ( strValue.equals( "Triage" ) )
		{
// Result
			logPropertySetTraceEvent( "Declare DecisionTable", "Allowed Value", "PegaAES", ".pyAssignedOperator", "Triage" );
	 pega.setViaPropRef( ".pyAssignedOperator", pRef_14, myStepPage, "Triage", "sIN", false, true );			}

// restore backward chaining unless missing properties are allowed
		pega.setBackwardChaining( !bAllowMissingProperties );
		}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return traceInfo;
	}


	/**
	 * Builds a new two-element array holding the rule set name and version from the static trace
	 * info.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}


	/**
	 * Logs an assignment as "name = value" with the primary page and the current frame's parameter
	 * page, but only when tracing is enabled for that event type and rule set.
	 */
	void logPropertySetTraceEvent( String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue )
	{
		if (pega.isTraceEnabled(sEventType, sRuleSet)) {
				pega.logTraceEvent( sEventType, sEventName, "", sRuleSet, 
					sPropertyName + " = " + sPropertyValue, "Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null );
		}
	}


// Declare backing variable:

	private boolean bAllowMissingProperties = false;

// Current state of the 'backward chaining' flag:

	private boolean bInitialChaining;


// Declare column memoizing objects

	private double cellDateValue = 0;
	boolean colVar2 = false;
	boolean colVar1 = false;
	boolean colVar1Set = false;
	boolean colVar3Set = false;
	boolean colVar2Set = false;
	boolean colVar4 = false;
	/**
	 * Shared between the row-block code and evaluateRow: doRows writes the slots and evaluateRow
	 * reads them right afterwards.
	 */
	public boolean[] bConditions_circum0;
	boolean colVar4Set = false;
	/**
	 * A single slot, which doPropSets resets to null.
	 */
	public String[] propSetValues_circum0;
	String colVar3 = "";
	public void invokeBaseDecision()
	{
	}

	public static final String[] pRef_6 = new String[]{ "", "", "FirstAlertDetails", "", "MsgID", "" };
	public static final String[] pRef_2 = new String[]{ "", "", "FirstAlertDetails", "", "Line", "" };
	/**
	 * Property reference passed with every .pyAssignedOperator write in performPropertySets.
	 */
	public static final String[] pRef_14 = new String[]{ "", "", "pyAssignedOperator", "" };

// Query Handle Definitions:

	private static final PropertyQuery msgIdPropertyQuery = FUAUtil.createQueryBuilder()
	.allowMissingPropertyException()
	.page( "FirstAlertDetails" )
	.scalarProperty( "MsgID" )
	.buildPropertyQuery();
	/**
	 * The query handles are static and built once; each read passes in the step page and context.
	 */
	private static final ScalarValueQuery usesCorePegaTablesQuery = FUAUtil.createQueryBuilder()
	.allowMissingPropertyException()
	.scalarProperty( "UsesCorePegaTablesOrStoredProcedure" )
	.buildScalarValueQuery();
	private static final ScalarValueQuery msgIdQuery = FUAUtil.createQueryBuilder()
	.allowMissingPropertyException()
	.page( "FirstAlertDetails" )
	.scalarProperty( "MsgID" )
	.buildScalarValueQuery();
	/**
	 * Source of the LowerCaseLine parameter set in evaluateDecisionTable_circum0.
	 */
	private static final ScalarValueQuery lineQuery = FUAUtil.createQueryBuilder()
	.allowMissingPropertyException()
	.page( "FirstAlertDetails" )
	.scalarProperty( "Line" )
	.buildScalarValueQuery();
	private static final PropertyQuery usesCorePegaTablesPropertyQuery = FUAUtil.createQueryBuilder()
	.allowMissingPropertyException()
	.scalarProperty( "UsesCorePegaTablesOrStoredProcedure" )
	.buildPropertyQuery();

	/**
	 * Identifies this rule in the Begin and End trace events and supplies the rule set name and
	 * version returned by the unqualified-version getters.
	 */
	private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION AESROUTINGLOGIC #20210617T022258.796 GMT", "PegaAES-Work-Action AESRoutingLogic", "PegaAES", "09-01-01", "20210617T022258.796 GMT");

}
