/*
 * Maps the MsgID found under FirstAlertDetails on the step page to a KPI type string ("Time",
 * "HtmlStreamBytes", "NumberOfRows", "ClipboardPageListSize" or "NA") through a fixed lookup table
 * of 126 rows. The MsgID query is built once in the constructor and resolved on each evaluate
 * call. The table is split across three methods that run in sequence: evaluate tests rows 1–50,
 * then hands the same resolved id to evaluatePartOne for rows 51–100, which hands it to
 * evaluatePartTwo for rows 101–126. The first exact match returns, and an id that matches no row
 * ends as "NA".
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//  Decision Table:  PegaAES-Work-Action GetItemKPIType
public class ra_decision_pegaaes_work_action_getitemkpitype_1092796877 extends AbstractDecisionTable
{

	//  Trace information for this rule: rule-name string and rule resolution key
	static private final RuleTraceInfo ruleTracer = new RuleTraceInfo
		("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION GETITEMKPITYPE #20210617T025248.630 GMT",
		 "PegaAES-Work-Action GetItemKPIType",
		 "ActionItems_20180413T134857116",
		 "03-01-01",
		 "20210617T025248.630 GMT");


    /**
     * Built once at construction and reused on every evaluation, so the FirstAlertDetails.MsgID
     * path is not rebuilt per call.
     */
    private final ScalarValueQuery msgIdQuery;

    //******************************* START OF Decision table ************************************************
    
    public ra_decision_pegaaes_work_action_getitemkpitype_1092796877(Loadtime loadtime)
    {
      
     	// ruleTracer is static, so every instance of this table reports the same rule name and
     	// resolution key to the tracer.
     	super(ruleTracer);  // loads tracing-information associated with this rule
    	
    	// The factory comes from the load-time context, so the query is assembled when the rule is
    	// loaded rather than when it runs.
    	QueryBuilderFactory	qb = loadtime.get(QueryBuilderFactory.class);

 	// The path is relative to whichever step page is later passed to resolveToString: the
 	// FirstAlertDetails page, then its MsgID scalar.
 	msgIdQuery = qb.create().allowMissingPropertyException().
		page("FirstAlertDetails").scalarProperty("MsgID").
		buildScalarValueQuery();


    }


     	/**
     	 * Resolves the id once and compares it against rows 1–50 with exact, case-sensitive
     	 * String.equals. Because every test is plain equality, a row's position only affects the
     	 * result if an id appears in more than one row. For example, "PEGA0025" matches row 27 and
     	 * returns "NumberOfRows" without reaching the continuation methods.
     	 */
     	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage paramPage)
    {
	    // pega and tools are fetched here and passed along unchanged with the step and parameter
	    // pages to the continuation methods.
	    PegaAPI  pega = runtime.getPega();
	    PublicAPI tools = runtime.getTools();

	// The resolved string is the only input that any row tests; paramPage is never read in the
	// comparisons.
	String msgIdMAC = msgIdQuery.resolveToString(tools, myStepPage, 'T');
	
	// The ids are not in numeric order (PEGA0130 and PEGA0131 sit at rows 19–20), so searching for
	// a code means scanning all three methods.
	if (msgIdMAC.equals("PEGA0001"))
		return "Time";
	// 2
	if (msgIdMAC.equals("PEGA0002"))
		return "Time";
	// 3
	if (msgIdMAC.equals("PEGA0003"))
		return "Time";
	// 4
	if (msgIdMAC.equals("PEGA0004"))
		return "HtmlStreamBytes";
	// 5
	if (msgIdMAC.equals("PEGA0005"))
		return "Time";
	// 6
	if (msgIdMAC.equals("PEGA0006"))
		return "Time";
	// 7
	if (msgIdMAC.equals("PEGA0007"))
		return "Time";
	// 8
	if (msgIdMAC.equals("PEGA0008"))
		return "NA";
	// 9
	if (msgIdMAC.equals("PEGA0009"))
		return "NA";
	// 10
	if (msgIdMAC.equals("PEGA0010"))
		return "NA";
	// 11
	if (msgIdMAC.equals("PEGA0011"))
		return "Time";
	// 12
	if (msgIdMAC.equals("PEGA0012"))
		return "NA";
	// 13
	if (msgIdMAC.equals("PEGA0013"))
		return "NA";
	// 14
	if (msgIdMAC.equals("PEGA0014"))
		return "NA";
	// 15
	if (msgIdMAC.equals("PEGA0015"))
		return "NA";
	// 16
	if (msgIdMAC.equals("PEGA0016"))
		return "NA";
	// 17
	if (msgIdMAC.equals("PEGA0017"))
		return "NA";
	// 18
	if (msgIdMAC.equals("PEGA0018"))
		return "NA";
	// 19
	if (msgIdMAC.equals("PEGA0130"))
		return "Time";
	// 20
	if (msgIdMAC.equals("PEGA0131"))
		return "Time";
	// 21
	if (msgIdMAC.equals("PEGA0019"))
		return "Time";
	// 22
	if (msgIdMAC.equals("PEGA0020"))
		return "Time";
	// 23
	if (msgIdMAC.equals("PEGA0021"))
		return "NA";
	// 24
	if (msgIdMAC.equals("PEGA0022"))
		return "NA";
	// 25
	if (msgIdMAC.equals("PEGA0023"))
		return "NA";
	// 26
	if (msgIdMAC.equals("PEGA0024"))
		return "Time";
	// 27
	if (msgIdMAC.equals("PEGA0025"))
		return "NumberOfRows";
	// 28
	if (msgIdMAC.equals("PEGA0026"))
		return "Time";
	// 29
	if (msgIdMAC.equals("PEGA0027"))
		return "NumberOfRows";
	// 30
	if (msgIdMAC.equals("PEGA0028"))
		return "HtmlStreamBytes";
	// 31
	if (msgIdMAC.equals("PEGA0029"))
		return "HtmlStreamBytes";
	// 32
	if (msgIdMAC.equals("PEGA0030"))
		return "NA";
	// 33
	if (msgIdMAC.equals("PEGA0031"))
		return "NA";
	// 34
	if (msgIdMAC.equals("PEGA0032"))
		return "NA";
	// 35
	if (msgIdMAC.equals("PEGA0033"))
		return "NA";
	// 36
	if (msgIdMAC.equals("PEGA0034"))
		return "NA";
	// 37
	if (msgIdMAC.equals("PEGA0035"))
		return "ClipboardPageListSize";
	// 38
	if (msgIdMAC.equals("PEGA0036"))
		return "NA";
	// 39
	if (msgIdMAC.equals("PEGA0037"))
		return "Time";
	// 40
	if (msgIdMAC.equals("PEGA0038"))
		return "NA";
	// 41
	if (msgIdMAC.equals("PEGA0039"))
		return "HtmlStreamBytes";
	// 42
	if (msgIdMAC.equals("PEGA0040"))
		return "HtmlStreamBytes";
	// 43
	if (msgIdMAC.equals("PEGA0041"))
		return "NA";
	// 44
	if (msgIdMAC.equals("PEGA0042"))
		return "Time";
	// 45
	if (msgIdMAC.equals("PEGA0043"))
		return "Time";
	// 46
	if (msgIdMAC.equals("PEGA0044"))
		return "NA";
	// 47
	if (msgIdMAC.equals("PEGA0045"))
		return "NA";
	// 48
	if (msgIdMAC.equals("PEGA0046"))
		return "NA";
	// 49
	if (msgIdMAC.equals("PEGA0047"))
		return "Time";
	// 50
	if (msgIdMAC.equals("PEGA0048"))
		return "Time";
	else {
		// Any id not matched in rows 1–50 continues into evaluatePartOne with the already-resolved
		// string, so the query is not resolved a second time.
		return evaluatePartOne(pega, tools, myStepPage, paramPage, msgIdMAC);
	}
    }

         // continues the MsgID lookup started in evaluate
	 
	private String evaluatePartOne(PegaAPI  pega, PublicAPI tools, ClipboardPage myStepPage,  ParameterPage paramPage, String msgIdMAC)
    {
        // 51
	if (msgIdMAC.equals("PEGA0049"))
		return "NA";
	// 52
	if (msgIdMAC.equals("PEGA0050"))
		return "NA";
	// 53
	if (msgIdMAC.equals("PEGA0051"))
		return "NA";
	// 54
	if (msgIdMAC.equals("PEGA0052"))
		return "Time";
	// 55
	if (msgIdMAC.equals("PEGA0053"))
		return "NA";
	// 56
	if (msgIdMAC.equals("PEGA0054"))
		return "Time";
	// 57
	if (msgIdMAC.equals("PEGA0055"))
		return "Time";
	// 58
	if (msgIdMAC.equals("PEGA0056"))
		return "Time";
	// 59
	if (msgIdMAC.equals("PEGA0057"))
		return "NA";
	// 60
	if (msgIdMAC.equals("PEGA0058"))
		return "Time";
	// 61
	if (msgIdMAC.equals("PEGA0059"))
		return "Time";
	// 62
	if (msgIdMAC.equals("PEGA0060"))
		return "NA";
	// 63
	if (msgIdMAC.equals("PEGA0061"))
		return "NA";
	// 64
	if (msgIdMAC.equals("PEGA0062"))
		return "Time";
	// 65
	if (msgIdMAC.equals("PEGA0063"))
		return "Time";
	// 66
	if (msgIdMAC.equals("PEGA0064"))
		return "NA";
	// 67
	if (msgIdMAC.equals("PEGA0065"))
		return "Time";
	// 68
	if (msgIdMAC.equals("PEGA0066"))
		return "NA";
	// 69
	if (msgIdMAC.equals("PEGA0067"))
		return "NA";
	// 70
	if (msgIdMAC.equals("PEGA0068"))
		return "NA";
	// 71
	if (msgIdMAC.equals("PEGA0069"))
		return "Time";
	// 72
	if (msgIdMAC.equals("PEGA0070"))
		return "HtmlStreamBytes";
	// 73
	if (msgIdMAC.equals("PEGA0071"))
		return "HtmlStreamBytes";
	// 74
	if (msgIdMAC.equals("PEGA0072"))
		return "NA";
	// 75
	if (msgIdMAC.equals("PEGA0073"))
		return "NA";
	// 76
	if (msgIdMAC.equals("PEGA0074"))
		return "Time";
	// 77
	if (msgIdMAC.equals("PEGA0075"))
		return "Time";
	// 78
	if (msgIdMAC.equals("PEGA0076"))
		return "NA";
	// 79
	if (msgIdMAC.equals("PEGA0077"))
		return "Time";
	// 80
	if (msgIdMAC.equals("PEGA0078"))
		return "NA";
	// 81
	if (msgIdMAC.equals("PEGA0079"))
		return "HtmlStreamBytes";
	// 82
	if (msgIdMAC.equals("PEGA0080"))
		return "HtmlStreamBytes";
	// 83
	if (msgIdMAC.equals("PEGA0081"))
		return "Time";
	// 84
	if (msgIdMAC.equals("PEGA0082"))
		return "NA";
	// 85
	if (msgIdMAC.equals("PEGA0083"))
		return "NA";
	// 86
	if (msgIdMAC.equals("PEGA0084"))
		return "NA";
	// 87
	if (msgIdMAC.equals("PEGA0085"))
		return "HtmlStreamBytes";
	// 88
	if (msgIdMAC.equals("PEGA0086"))
		return "NA";
	// 89
	if (msgIdMAC.equals("PEGA0087"))
		return "NA";
	// 90
	if (msgIdMAC.equals("PEGA0088"))
		return "NA";
	// 91
	if (msgIdMAC.equals("PEGA0089"))
		return "NA";
	// 92
	if (msgIdMAC.equals("PEGA0090"))
		return "NA";
	// 93
	if (msgIdMAC.equals("PEGA0091"))
		return "NA";
	// 94
	if (msgIdMAC.equals("PEGA0092"))
		return "NA";
	// 95
	if (msgIdMAC.equals("PEGA0093"))
		return "NA";
	// 96
	if (msgIdMAC.equals("PEGA0094"))
		return "NA";
	// 97
	if (msgIdMAC.equals("PEGA0095"))
		return "NA";
	// 98
	if (msgIdMAC.equals("PEGA0096"))
		return "NA";
	// 99
	if (msgIdMAC.equals("PEGA0097"))
		return "NA";
	// 100
	if (msgIdMAC.equals("PEGA0098"))
		return "NA";
	else {
		// Ids such as "PEGA0099" miss rows 1–100 and are matched in evaluatePartTwo, which returns
		// "NA" at row 101.
		return evaluatePartTwo(pega, tools, myStepPage, paramPage, msgIdMAC);
	}
    }

         // last part of the MsgID lookup; unknown ids fall back to "NA"
         
	private String evaluatePartTwo (PegaAPI  pega, PublicAPI tools, ClipboardPage myStepPage,  ParameterPage paramPage, String msgIdMAC)

    {
        // 101
	if (msgIdMAC.equals("PEGA0099"))
		return "NA";
	// 102
	if (msgIdMAC.equals("PEGA0100"))
		return "NA";
	// 103
	if (msgIdMAC.equals("PEGA0101"))
		return "NA";
	// 104
	if (msgIdMAC.equals("PEGA0102"))
		return "NA";
	// 105
	if (msgIdMAC.equals("PEGA0103"))
		return "NA";
	// 106
	if (msgIdMAC.equals("PEGA0104"))
		return "NA";
	// 107
	if (msgIdMAC.equals("PEGA0105"))
		return "NA";
	// 108
	if (msgIdMAC.equals("PEGA0106"))
		return "NA";
	// 109
	if (msgIdMAC.equals("PEGA0107"))
		return "NA";
	// 110
	if (msgIdMAC.equals("PEGA0108"))
		return "NA";
	// 111
	if (msgIdMAC.equals("PEGA0109"))
		return "NA";
	// 112
	if (msgIdMAC.equals("PEGA0110"))
		return "NA";
	// 113
	if (msgIdMAC.equals("PEGA0111"))
		return "NA";
	// 114
	if (msgIdMAC.equals("PEGA0112"))
		return "NA";
	// 115
	if (msgIdMAC.equals("PEGA0113"))
		return "NA";
	// 116
	if (msgIdMAC.equals("PEGA0114"))
		return "NA";
	// 117
	if (msgIdMAC.equals("PEGA0117"))
		return "Time";
	// 118
	if (msgIdMAC.equals("PEGA0118"))
		return "Time";
	// 119
	if (msgIdMAC.equals("PEGA0125"))
		return "Time";
	// 120
	if (msgIdMAC.equals("PEGA0126"))
		return "NA";
	// 121
	if (msgIdMAC.equals("PEGA0127"))
		return "Time";
	// 122
	if (msgIdMAC.equals("OPS0027"))
		return "Time";
	// 123
	if (msgIdMAC.equals("OPS0036"))
		return "NA";
	// 124
	if (msgIdMAC.equals("OPS0038"))
		return "Time";
	// 125
	if (msgIdMAC.equals("GC0001"))
		return "Time";
	// 126
	if (msgIdMAC.equals("GC0002"))
		return "Time";
	else {
		// Fallback for ids in none of the 126 rows. For example, "PEGA0115" falls through all
		// three methods and ends here. Since many rows also return "NA", a caller cannot tell an
		// unlisted id from one mapped to "NA".
		return "NA";
	}
    }
 }
