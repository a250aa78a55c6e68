/*
 * Evaluates a six-row decision table against the TimeInterval parameter and writes a start and end
 * timestamp into StartSnapshotTime and EndSnapshotTime on the step page for each row whose label
 * matches. perform saves the backward-chaining mode, clears the result parameters, wraps
 * evaluation in Begin and End trace events, and restores the mode in a finally block.
 * evaluateDecisionTable_circum0 passes every row through the RowBlock0 dispatcher. For each row,
 * evaluateRow tests the condition with doRows, then setProperty1 and setProperty2 fill the shared
 * propSetValues_circum0 array through doPropSets and store the values. When a run-path page
 * exists, matched row numbers, or a default marker, are appended to it, and evaluation state is
 * reset in instance fields at the start of each evaluation.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.PropertyQuery;

/**
 * Rule implementation driven through perform; the tools and pega context fields are filled by the
 * constructor, and every other method depends on them.
 */
public class ra_action_settimerange_5fb3daf541a7fcc132f63a5c833000f7  extends AbstractFUASupport implements Activity, FUASupport
{
    private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.SetTimeRange.PegaAES_Data_CDHSnapshot.Action");
    
    /**
     * Stores the one context object in both tools and pega, so parameter and clipboard calls and
     * engine calls go to the same instance.
     */
    public ra_action_settimerange_5fb3daf541a7fcc132f63a5c833000f7(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }

    @Override
    public void perform()
    {
        // run the decision table
        myStepPage = tools.getStepPage();
        // Saved so the outer finally can restore the caller's chaining mode, whatever the
        // evaluation changes along the way.
        bInitialChaining = pega.isBackwardChaining();
        String strAllowMissingProperties = tools.getParamValue("AllowMissingProperties");
        if (strAllowMissingProperties != null)
        {
            bAllowMissingProperties = tools.interpretBoolean(strAllowMissingProperties);
        }
        // Clears the output parameters so a value from an earlier run is not read as this run's
        // result; DecisionResult stays empty whether or not a row matches.
        tools.putParamValue("DecisionResult", "");
        tools.putParamValue("DecisionTableStatus", "");
        tools.putParamValue("DecisionTableInvalidProperty", "");
        // Backward chaining runs only when missing properties are not allowed; for example,
        // AllowMissingProperties "true" turns chaining off during evaluation.
        pega.setBackwardChaining(!bAllowMissingProperties);
        try {
        if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo))
        {
            pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null, oTraceInfo,
                "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT", "Begin", false,
                myStepPage, null, null);
        }
        try
        {
            // Single-slot condition flag; evaluateDecisionTable_circum0 allocates it again before
            // any row is tested.
            bConditions_circum0 = new boolean[ 1 ];
            evaluateDecisionTable_circum0();
        } finally {
        // trace out
        if (pega.isTraceEnabled("Declare DecisionTable", oTraceInfo))
        {
            // Sits in a finally so the End event pairs with Begin even if evaluation throws; it
            // reports the DecisionResult parameter.
            pega.logTraceEvent("Declare DecisionTable", "DecisionTable", tools
                .getParamValue("DecisionResult"), oTraceInfo,
                "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT", "End", false,
                myStepPage, null, null);
        }
        }
        
        
        }
        finally
        {
        pega.setBackwardChaining(bInitialChaining);
        }
    }

	@Override
	public void fuaInit()
	{
		// User optional code
	}

	@Override
	public void fuaDestroy() {
		// User optional code
	}

    /**
     * Rule keys reported by getUsedRules; the same array object is returned on every call.
     */
    private static final String[] oDependencies =
    { "Rule-Obj-Activity:DOFUASSEMBLY", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Declare-DecisionTable:SETTIMERANGE"
    };
    
    @Override
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * One descriptor per key in oDependencies, in the same order; oTrackedDependencies takes index
     * 0, so reordering changes what is tracked.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos =
    {
     new DependentRuleInfo("DOFUASSEMBLY",
                            "Rule-Obj-Activity",
                            "RULE-DECLARE-DECISIONTABLE",
                            true,
                            "Rule-Declare-DecisionTable",
                            "Pega-RulesEngine",
                            "08-01-01",
                            "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT",
                            "!DOFUASSEMBLY",
                            true,
                            false,
                            "ABSOLUTE_IS_NOT_PRIMARY",
                            134557462),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-01-01",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-01-01",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-05-04",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-01-01",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-01-01",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
                            "Rule-Utility-Function",
                            "",
                            false,
                            "",
                            "Pega-RULES",
                            "08-02-01",
                            "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT",
                            "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH",
                            true,
                            false,
                            "ABSOLUTE_CLASSLESS",
                            1),
     new DependentRuleInfo("SETTIMERANGE",
                            "Rule-Declare-DecisionTable",
                            "PEGAAES-DATA-CDHSNAPSHOT",
                            false,
                            "",
                            "CDHMetrics_20200814T132934378",
                            "01-01-15",
                            "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT",
                            "!SETTIMERANGE",
                            true,
                            false,
                            "ABSOLUTE_ULTIMATE_STEP_PAGE",
                            35245036)
    };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * Takes the first descriptor; this works because oDependentRuleInfos is declared above it, and
     * static fields initialize in textual order.
     */
    public static final DependentRuleInfo[] oTrackedDependencies = 
    {
    oDependentRuleInfos[0]
    };

    /**
     * Returns a fixed hash string; nothing here computes it.
     */
    public static String getFUAContentHash()
    {
        return "a25980711b87ff4f7b0d09d50f3d838d";
    } 
    /**
     * This routine returns the Applies To class for the rule
     * @return A String containing the name of the class
     */
    @Override
    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Data-CDHSnapshot";
    }
    /**
     * This routine returns the name of the aspect of the rule
     * @return A String containing the name of the aspect
     */
    @Override
    public String getAspect()
    {
        return "Action";
    }
    //
	class RowBlock // generic super-class; row blocks override these
	{
	    /**
	     * Base behaviour reports no match and does nothing; rowBlocks holds the subclasses, one
	     * per block of up to 1000 rows, chosen by row / 1000.
	     */
	    boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {return false;}
		void doRows(int row) {}
		void doPropSets(int row, int col) {}
	}
	/**
	 * Tests rows 0 to 5 in order without stopping at a match, so if several rows matched, the last
	 * one's values would remain set. Row labels are distinct exact strings, so at most one
	 * matches. When none matches, the default path is recorded and both properties are left
	 * unchanged.
	 */
	public void evaluateDecisionTable_circum0()
	{
		// Reallocated on each call so a condition result from an earlier evaluation cannot carry
		// over.
		bConditions_circum0 = new boolean[1];
		// rule and node evaluators
		mRuleSet = "CDHMetrics_20200814T132934378";
		mRuleHandle = "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT";
		// whether to store decision path 
		ClipboardPage runPathPage = null;
		ClipboardProperty pathProp = null;
		// Paths are recorded only when a page named runPathPage exists; otherwise pathProp stays
		// null and bDoDecisionPath is false.
		runPathPage = tools.findPage("runPathPage");
		ClipboardProperty runRuleProp = null;
		if (runPathPage != null)
			{
			// create new run page and store path in it
			runRuleProp = runPathPage.getProperty("pyDecisionRules");
			ClipboardPage runRulePage = tools.createPage("Embed-DecisionRuleRun", "");
			runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT");
			runRulePage.putString("pyAppliesToClass", "PegaAES-Data-CDHSnapshot");
			runRulePage.putString("pyDecisionName", "SetTimeRange");
			runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
			// Appends a run record describing this rule to the pyDecisionRules list.
			runRuleProp.add(runRulePage);
			// now continue, we know where we are
			runRulePage = runRuleProp.getPageValue(runRuleProp.size());
			pathProp = runRulePage.getProperty("pyPaths");
			}
		// whether to store decision path (escape from the saving exercise)
		boolean bDoDecisionPath = (pathProp != null);
		// Forces setColVar1 to read TimeInterval again during this evaluation instead of reusing
		// the previous run's value.
		colVar1Set = false;
		// Slot 0 feeds StartSnapshotTime and slot 1 feeds EndSnapshotTime; doPropSets refills both
		// for each matched row.
		propSetValues_circum0 = new String[2];
		boolean evalAny = false;
		for (int i = 0; i < 1; i++) // for all row blocks
			{
			// The bound combines the block size (1000) with the row count (6): for i = 0 it gives
			// j = 0 to 5. Adding rows means raising 6 and adding cases to RowBlock0.
			for (int j = 0; j < 1000 && (i*1000)+j < 6; j++) // for all rows in row block
				{
				if (((RowBlock)rowBlocks[i]).evaluateRowConditions(j, bDoDecisionPath, pathProp, runRuleProp)) evalAny = true;
				}
			}
		if(!evalAny)
			{
			// handle Else result
	        // there are no changes from the initial values
			// handle default result
			if (bDoDecisionPath)
				{
				// A default marker is added instead of a row number, and pyDecisionRes is still
				// set to true on the run record.
				pathProp.add("pyDefaultResult");
				// handle Else result
				ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
				runRulePage.putString("pyDecisionRes", "true");
				}
			// Switching chaining off and then back to !bAllowMissingProperties leaves the same
			// mode the matched path leaves; perform restores the caller's mode afterwards.
			pega.setBackwardChaining(false);
			pega.setBackwardChaining(!bAllowMissingProperties);
	        tools.putParamValue("DecisionResult", "");
			return;
			}
		else
			{
			// On the matched path, the row case has already set DecisionResult to "".
			return;
			}
	}
	//
	class RowBlock0 extends RowBlock {
		/**
		 * RowBlock0 holds rows 0 to 5. Each case calls evaluateRow with an empty result string
		 * and, on a match, also sets DecisionResult to "", so matched rows differ only in the
		 * property values they set.
		 */
		@Override
		boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
				switch (row) {
					case 0:  if (evaluateRow(0, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
					case 1:  if (evaluateRow(1, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
					case 2:  if (evaluateRow(2, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
					case 3:  if (evaluateRow(3, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
					case 4:  if (evaluateRow(4, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
					case 5:  if (evaluateRow(5, "", bDoDecisionPath, pathProp, runRuleProp)) {
						tools.putParamValue("DecisionResult", "");
						return true;}
						else return false;
			}
			// Any row outside 0 to 5 never matches.
			return false;
		}

		@Override
		void doRows(int row) {
		   int lowerLimit = 0;
		   // Rounds down to a multiple of 100 to choose a sub-range handler; for example, row 5
		   // gives 5 - 5 = 0, so doRows0To99 runs. Rows 100 and above hit default and leave
		   // bConditions_circum0[0] as it was.
		   lowerLimit += row - (row % 100);
		   switch(lowerLimit) {
			case 0:
				doRows0To99(row);
				return;
		   default:return;
		   }
		}

		/**
		 * Sets bConditions_circum0[0] to whether TimeInterval exactly equals the row's label,
		 * using case-sensitive String.equals. For row 2, "Last 7 days" matches but "last 7 days"
		 * does not. The early return and the break end the method the same way.
		 */
		void doRows0To99(int row) {
		switch (row) {
			case 0:
			// Lazy read: the parameter is fetched once per evaluation, on the first row that gets
			// here, which is row 0 in practice.
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Today");
			if (!bConditions_circum0[0]) return;
			break;
			case 1:
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Yesterday");
			if (!bConditions_circum0[0]) return;
			break;
			case 2:
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Last 7 days");
			if (!bConditions_circum0[0]) return;
			break;
			case 3:
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Current month");
			if (!bConditions_circum0[0]) return;
			break;
			case 4:
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Last month");
			if (!bConditions_circum0[0]) return;
			break;
			case 5:
			if (! colVar1Set) setColVar1();
			bConditions_circum0[0] = colVar1.equals("Last 12 months");
			if (!bConditions_circum0[0]) return;
			break;
			}
		}

		void setColVar1() {
			// Caches the parameter in colVar1 and sets colVar1Set so later rows reuse the cached
			// value.
			String strColVar1 = tools.getParamValue("TimeInterval");
			colVar1 = strColVar1;
			colVar1Set = true;
		}

		@Override
		void doPropSets(int row, int col) {
		   int lowerLimit = 0;
		   // Groups rows by hundreds, the same way doRows does.
		   lowerLimit += row - (row % 100);
		   switch(lowerLimit) {
			case 0:
				doPropSets0To99(row, col);
				return;
		   default:return;
		   }
	    }

		/**
		 * For the given row, column 1 builds the start value and column 2 the end value. Each
		 * timestamp string is parsed to a BigDecimal with FUAUtil.parseStringAsDateTime, converted
		 * back with bigDecimalToPega, and stored in propSetValues_circum0. A column other than 1
		 * or 2 leaves the array untouched.
		 */
		void doPropSets0To99(int row, int col) {
		switch (row) {
			case 0:
			switch (col) {
			// CurrentDate formatted as yyyyMMdd for GMT, with "T000000.000 GMT" appended, gives
			// midnight of the current GMT date.
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT");
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// The current moment, taken from the system clock and formatted with formatIDT.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, PRDateFormat.formatIDT(System.currentTimeMillis()));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			case 1:
			switch (col) {
			// The current GMT midnight, passed to addToDate with "-1" in its first offset argument
			// and the other offsets blank.
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]{(String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT", "-1", "", "", ""}));
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// The current GMT midnight, passed to addToDate with every offset blank.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]{(String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT", "", "", "", ""}));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			case 2:
			switch (col) {
			// Same as row 1's start, but the first offset is "-7".
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]{(String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT", "-7", "", "", ""}));
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// Same end expression as row 1.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]{(String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT", "", "", "", ""}));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			case 3:
			switch (col) {
			// The text before the first 'T' of the formatted current time, plus "T000000.000 GMT",
			// goes to addCalendar with -(d - 1) in the fourth offset slot. Here d is what the day
			// function returns for the current timestamp. If d is 15 the slot gets "-14"; if d is
			// 1 it gets "0".
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addCalendar--(String,String,Stri616ffc095857a1c014100a85563639de", "addCalendar", null, null, new Object[]{(String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis()), 'T'}) + "T000000.000 GMT", "", "", "", Integer.toString(-((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {pega.resolveMethodCall("dateValue--(String)", "dateValue", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis())})})-1)), "", "", ""}));
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// The current GMT midnight, with "1" in the first addToDate offset.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[]{(String)pega.resolveMethodCall("CurrentDate--(String,String)", "CurrentDate", null, "DateTime", new Object[] {"yyyyMMdd", "GMT"}) + "T000000.000 GMT", "1", "", "", ""}));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			case 4:
			switch (col) {
			// Row 3's start expression with "-1" added in the second offset slot.
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addCalendar--(String,String,Stri616ffc095857a1c014100a85563639de", "addCalendar", null, null, new Object[]{(String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis()), 'T'}) + "T000000.000 GMT", "", "-1", "", Integer.toString(-((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {pega.resolveMethodCall("dateValue--(String)", "dateValue", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis())})})-1)), "", "", ""}));
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// The same expression as row 3's start, so this row's end equals the value row 3 uses
			// as its start.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addCalendar--(String,String,Stri616ffc095857a1c014100a85563639de", "addCalendar", null, null, new Object[]{(String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis()), 'T'}) + "T000000.000 GMT", "", "", "", Integer.toString(-((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {pega.resolveMethodCall("dateValue--(String)", "dateValue", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis())})})-1)), "", "", ""}));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			case 5:
			switch (col) {
			// Row 4's start expression, with "-12" in the second offset slot instead of "-1".
			case 1: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addCalendar--(String,String,Stri616ffc095857a1c014100a85563639de", "addCalendar", null, null, new Object[]{(String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis()), 'T'}) + "T000000.000 GMT", "", "-12", "", Integer.toString(-((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {pega.resolveMethodCall("dateValue--(String)", "dateValue", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis())})})-1)), "", "", ""}));
				propSetValues_circum0[0] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			// Same end expression as row 4.
			case 2: {BigDecimal sbd = (BigDecimal)FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addCalendar--(String,String,Stri616ffc095857a1c014100a85563639de", "addCalendar", null, null, new Object[]{(String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis()), 'T'}) + "T000000.000 GMT", "", "", "", Integer.toString(-((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] {pega.resolveMethodCall("dateValue--(String)", "dateValue", null, null, new Object[] {PRDateFormat.formatIDT(System.currentTimeMillis())})})-1)), "", "", ""}));
				propSetValues_circum0[1] = PRStringFormat.bigDecimalToPega('M', sbd);
				break; }
			}
			return;
			}
		}


	}




	/**
	 * One entry per 1000 rows, indexed by row / 1000; a row above 999 would need a second entry or
	 * would raise ArrayIndexOutOfBoundsException.
	 */
	RowBlock[] rowBlocks = { new RowBlock0() };
	
	private ClipboardPage myStepPage;
	private String mRuleSet;
	private String mRuleHandle;


	
	
	
	/**
	 * Tests the row with doRows. On a match it records the path and then sets both columns, and it
	 * returns whether the row matched. strResult goes to PerformPropertySets, which calls equals
	 * on it, so it must not be null.
	 */
	@SuppressWarnings("unused")
	boolean evaluateRow(int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp)
	{
		int rowBlockIndex = row / 1000;
		rowBlocks[rowBlockIndex].doRows(row);
		// Reads the flag doRows has just written; for rows of 100 or more, the flag still holds
		// whatever the last tested row left.
		if (bConditions_circum0[0])
		{}
		else 
		{
			return false;
		}
		// row ok - store path
		PerformPropertySets(strResult);
		if (bDoDecisionPath) 
			{
			// Path entries are 1-based row numbers; for example, row 2 is recorded as "3".
			pathProp.add(new StringBuilder().append(row + 1).toString());
			ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
			runRulePage.putString("pyDecisionRes", "true");
			}
		// The start property is always written before the end property.
		setProperty1(row);
		setProperty2(row);
		return true;
	}
	//
	// Private funcs to implement non-void setProperty functions.
	void setProperty1(int row) {
		String colVarPropSet1 = "";
		int rowBlockIndex = row / 1000;
		// Refills slot 0 for this row; otherwise the slot would still hold a value from an earlier
		// matched row.
		rowBlocks[rowBlockIndex].doPropSets(row, 1);
		// get the propSetValue: if null then do not set the property
		String propValue = (String)propSetValues_circum0[0];
			// A null slot means this row has no value and the property is left alone; for rows 0
			// to 5, doPropSets always fills the slot.
			if (propValue == null)
			{
				// return so as not to set the property
				return;
			}

			// Chaining is off while writing so the set does not itself trigger backward chaining.
			// Afterwards it returns to the evaluation mode, not to the caller's saved mode.
			pega.setBackwardChaining(false);
			colVarPropSet1 = propValue.toString();


			// The stored string is parsed back to DateTime form and set on the step page through
			// pRef_18; the trace event logs the string form.
			pega.setViaPropRef(".StartSnapshotTime", pRef_18, myStepPage, FUAUtil.parseStringAsDateTime(pega, colVarPropSet1), "sMN", false, true);



			pega.setBackwardChaining(!bAllowMissingProperties);
            logPropertySetTraceEvent("Declare DecisionTable", "1", "CDHMetrics_20200814T132934378", ".StartSnapshotTime", propValue);
	}
	/**
	 * Mirrors setProperty1, using slot 1, EndSnapshotTime and pRef_19.
	 */
	void setProperty2(int row) {
		String colVarPropSet2 = "";
		int rowBlockIndex = row / 1000;
		rowBlocks[rowBlockIndex].doPropSets(row, 2);
		// get the propSetValue: if null then do not set the property
		String propValue = (String)propSetValues_circum0[1];
			if (propValue == null)
			{
				// return so as not to set the property
				return;
			}

			pega.setBackwardChaining(false);
			colVarPropSet2 = propValue.toString();


			pega.setViaPropRef(".EndSnapshotTime", pRef_19, myStepPage, FUAUtil.parseStringAsDateTime(pega, colVarPropSet2), "sMN", false, true);



			pega.setBackwardChaining(!bAllowMissingProperties);
            logPropertySetTraceEvent("Declare DecisionTable", "2", "CDHMetrics_20200814T132934378", ".EndSnapshotTime", propValue);
	}
	/**
	 * Writes no properties and leaves chaining at !bAllowMissingProperties on return; every row
	 * passes an empty string here.
	 */
	void PerformPropertySets(String strValue)
	{
		pega.setBackwardChaining(false);
		if (strValue.equals(""))
		{}
		pega.setBackwardChaining(!bAllowMissingProperties);
	}
	
	@Override
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return oTraceInfo;
	}
	
	/**
	 * Returns a new two-element array holding the ruleset name and then the version, both read
	 * from oTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
	}
	
	/**
	 * Unlike perform, this checks tracing by ruleset name rather than by oTraceInfo. It logs
	 * "property = value" against the primary page and the current frame's parameter page.
	 */
	void logPropertySetTraceEvent(final String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue) {
		if (pega.isTraceEnabled(sEventType, sRuleSet)) {
			pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, sPropertyName+" = "+sPropertyValue,
				"Property-Set", false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);
		}
	}
	
	/**
	 * Defaults to false, so backward chaining is on unless AllowMissingProperties says otherwise.
	 */
	private boolean bAllowMissingProperties = false;
	private boolean bInitialChaining;
	


	// table properties and result columns
	private double cellDateValue = 0;
	/**
	 * Cached TimeInterval value, meaningful only while colVar1Set is true.
	 */
	String colVar1 = "";	

	boolean colVar1Set = false;	
	public boolean bConditions_circum0[];
	public String propSetValues_circum0[];

	
	// empty hook
	public void invokeBaseDecision() {}
	
	
	/**
	 * Property reference with the target name in its third slot; setProperty2 passes it to
	 * setViaPropRef for .EndSnapshotTime.
	 */
	public static final String[] pRef_19 = new String[]{"", "", "EndSnapshotTime", ""};
	/**
	 * Same layout as pRef_19; setProperty1 uses it for .StartSnapshotTime.
	 */
	public static final String[] pRef_18 = new String[]{"", "", "StartSnapshotTime", ""};


	private static final PropertyQuery startSnapshotTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("StartSnapshotTime").buildPropertyQuery();
	private static final PropertyQuery endSnapshotTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("EndSnapshotTime").buildPropertyQuery();
	/**
	 * Shared trace descriptor: perform checks and logs with it, and both unqualified-version
	 * accessors read from it.
	 */
	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-CDHSNAPSHOT SETTIMERANGE #20210624T083511.119 GMT", "PegaAES-Data-CDHSnapshot SetTimeRange", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083511.119 GMT");
}
