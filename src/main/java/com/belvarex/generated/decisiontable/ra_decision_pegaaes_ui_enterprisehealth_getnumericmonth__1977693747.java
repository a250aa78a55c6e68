/*
 * Converts the three-letter month name in the Month parameter to its two-digit number. No
 * clipboard query is needed, so the constructor only hands the trace info to the superclass.
 * evaluate reads the parameter and tests it against each name in calendar order.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_ui_enterprisehealth_getnumericmonth__1977693747 extends AbstractDecisionTable
{

    public ra_decision_pegaaes_ui_enterprisehealth_getnumericmonth__1977693747(Loadtime loadtime)
    {
    	 super(ruleTracer);
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The matching below uses equals, so case and length matter: "Jan" gives "01", but "jan"
        // or "January" gives the empty string.
        String month = tools.getParamValue("Month");
        if(month.equals("Jan"))
        {
            // Results are zero-padded strings, so "01" through "09" keep their leading zero.
            return "01";
        }
        if(month.equals("Feb"))
        {
            return "02";
        }
        if(month.equals("Mar"))
        {
            return "03";
        }
        if(month.equals("Apr"))
        {
            return "04";
        }
        if(month.equals("May"))
        {
            return "05";
        }
        if(month.equals("Jun"))
        {
            return "06";
        }
        if(month.equals("Jul"))
        {
            return "07";
        }
        if(month.equals("Aug"))
        {
            return "08";
        }
        if(month.equals("Sep"))
        {
            return "09";
        }
        if(month.equals("Oct"))
        {
            return "10";
        }
        if(month.equals("Nov"))
        {
            return "11";
        }
        // This last test covers both December and the fallback: "Dec" gives "12", and any value
        // that matched no earlier test gives "".
        return !month.equals("Dec") ? "" : "12";
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-UI-ENTERPRISEHEALTH GETNUMERICMONTH #20210617T022255.446 GMT", "PegaAES-UI-EnterpriseHealth GetNumericMonth", "PegaAES", "09-01-01", "20210617T022255.446 GMT");

}
