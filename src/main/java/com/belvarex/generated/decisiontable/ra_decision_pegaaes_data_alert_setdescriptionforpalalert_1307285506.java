/*
 * Builds a readable sentence describing a PAL alert from four parameters: PALType, ExecutionCount,
 * ExtraCount and KPI. evaluate reads the type code and turns the two counts into flags that are
 * true only for values above zero. It then walks an if-else chain in which the first matching pair
 * of type code and flag wins. Types PAL0001 to PAL0011 each have a wording with the count and one
 * without it, and PAL0010 also has a wording that includes ExtraCount. Counts are read again as
 * integers to choose singular or plural and as raw parameter strings to print.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Holds only static trace metadata. Every input comes from parameters read through the public
 * tools object at evaluate time, not from the params argument or the step page.
 */
public class ra_decision_pegaaes_data_alert_setdescriptionforpalalert_1307285506 extends AbstractDecisionTable {

	/**
	 * Trace metadata passed to the base class; evaluate never reads it.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT SETDESCRIPTIONFORPALALERT #20190710T083119.285 GMT", "PegaAES-Data-Alert setDescriptionForPALAlert", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083119.285 GMT");


	public ra_decision_pegaaes_data_alert_setdescriptionforpalalert_1307285506(Loadtime loadtime) {
		super(ruleTracer);
	}

	/**
	 * Returns the sentence of the first matching branch. Branches that test the count flag against
	 * "true" come first, then those that test it against "false", then the unknown-type fallback.
	 */
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI _PegaAPI = runtime.getPega();
		PublicAPI _PublicAPI = runtime.getTools();


// Type code that selects the branch; each branch calls equals on it, so a null value would throw
// before any sentence is built.
String PALTypeCode = (String)_PublicAPI.getParamValue("PALType");

// True only when ExecutionCount is positive, so a count of 0 or below selects the wording without
// a count. For example, ExecutionCount 0 with PALType PAL0005 gives "Executing database queries
// accounted for ...".
boolean ExecutionCountIsPopulated = (_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 0;

// Positive-ExtraCount flag, used only to split the counted PAL0010 case into a rows-committed
// wording and a plain commit-operations wording.
boolean ExtraCountIsPopulated = (_PublicAPI.getParamAsInteger('N',"ExtraCount")) > 0;



// Counted wording: prints ExecutionCount as passed, picks "times" when its integer value is above
// 1 and "time" otherwise, then appends KPI and a percent sign. With ExecutionCount 3 and KPI 42 it
// gives "Rules were retrieved from the database 3 times, which accounted for 42% of interaction
// time."; a count of 1 gives "1 time".
if(PALTypeCode.equals("PAL0001") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Rules were retrieved from the database ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0002") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Data pages were created or loaded ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0003") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Non-rule-resolved instances from the database were accessed ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0004") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
// PAL0004 takes this branch when the count is positive, but the sentence leaves the count out. It
// matches the uncounted PAL0004 wording further down, so both flag values produce the same text.
return new StringBuilder().append("Elapsed CPU time accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0005") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Database queries were executed ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0006") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Declarative rules were executed ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0007") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Connect rules were executed ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0008") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Java was generated ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0009") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("Rules were compiled ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0010") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true")) && ExtraCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
// PAL0010 with both counts positive reports operations and rows, each made plural from its own
// integer. ExecutionCount 2, ExtraCount 1 and KPI 15 give "During 2 database commit operations, 1
// row was committed, which accounted for 15% of interaction time."
return new StringBuilder().append("During ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" database commit ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "operations" : "operation").append(", ").append(_PublicAPI.getParamValue("ExtraCount")).append(" ").append((_PublicAPI.getParamAsInteger('N',"ExtraCount")) > 1 ? "rows were" : "row was").append(" committed, which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0010") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true")) && ExtraCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
// PAL0010 with a positive ExecutionCount but ExtraCount of zero or below counts commit operations
// only; together the two PAL0010 branches cover both values of the ExtraCount flag.
return new StringBuilder().append("Explicit database commit operations were performed ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0011") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("true"))) {
return new StringBuilder().append("The engine attempted to avoid rules assembly by identifying existing Java for a rule ").append(_PublicAPI.getParamValue("ExecutionCount")).append(" ").append((_PublicAPI.getParamAsInteger('T',"ExecutionCount")) > 1 ? "times" : "time").append(", which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0001") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
// From here on, each type's branch applies when ExecutionCount is not positive, and the sentence
// carries only KPI. For example, PAL0001 with KPI 7 gives "Retrieving rules from the database
// accounted for 7% of interaction time."
return new StringBuilder().append("Retrieving rules from the database accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0002") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Creating or loading data pages accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0003") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Accessing non-rule-resolved instances from the database accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0004") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Elapsed CPU time accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0005") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Executing database queries accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0006") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Executing declarative rules accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0007") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Executing connector rules accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0008") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Generating Java accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0009") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
return new StringBuilder().append("Compiling rules accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0010") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
// This uncounted PAL0010 wording does not depend on ExtraCount, because the ExtraCount flag is
// tested only in the counted branches above.
return new StringBuilder().append("Elapsed time performing explicit database commit accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
if(PALTypeCode.equals("PAL0011") && ExecutionCountIsPopulated == (_PublicAPI.interpretBoolean("false"))) {
// Last typed branch. Any PALType outside PAL0001 to PAL0011, including an empty one, skips every
// branch and reaches the final else, which echoes the raw PALType value; PAL0099, for example,
// gives "Unknown PAL type for PAL0099 alert."
return new StringBuilder().append("The engine attempted to avoid rules assembly by identifying existing Java for a rule, which accounted for ").append(_PublicAPI.getParamValue("KPI")).append("% of interaction time.").toString();
}

else
return new StringBuilder().append("Unknown PAL type for ").append(_PublicAPI.getParamValue("PALType")).append(" alert.").toString();	}

}
