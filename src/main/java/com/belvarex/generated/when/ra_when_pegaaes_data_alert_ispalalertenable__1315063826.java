/*
 * Answers true only when MsgID on the step page is one of two fixed strings and a data system
 * setting, interpreted as a boolean, is true. The constructor builds one MsgID query. Evaluate
 * tests MsgID first and fetches the setting through a reflective-style method call only when MsgID
 * matches.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * When Rule : PegaAES-Data-Alert IsPALAlertEnable
 * Purpose   : True when the MsgID is PEGA0001 or PEGA0011 and the
 * PegaAES/EnablePALAlert data system setting is true
 */
public class ra_when_pegaaes_data_alert_ispalalertenable__1315063826 extends AbstractWhen {

    /**
     * Resolved against the step page up to twice per evaluation, once for each of the two accepted
     * strings.
     */
    private final ScalarValueQuery msgIdQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISPALALERTENABLE #20190710T083121.253 GMT",
            "PegaAES-Data-Alert IsPALAlertEnable",
            "PALAlerts_20190322T083543700",
            "02-01-01", "20190710T083121.253 GMT" );

    public ra_when_pegaaes_data_alert_ispalalertenable__1315063826 ( Loadtime loadtime  ) {
        super( ruleTracer );

        final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

        this.msgIdQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "MsgID" )
                .buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
    	// Both handles are used here: tools for query resolution and boolean interpretation, and
    	// pega for the method call that fetches the setting.
    	PegaAPI pega = runtime.getPega();
    	PublicAPI tools = runtime.getTools();

    	// The extra parentheses make the two MsgID tests one OR group, which is then ANDed with
    	// the setting. Because of short-circuiting, a non-matching MsgID returns false without
    	// looking up the setting. The setting's value is cast to String before tools interprets it
    	// as a boolean.
    	if ((FUAUtil.compareTwoValues(
    	    msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
    	    FUAUtil.C2VOp.EQ,
    	    "PEGA0001" )
    	    || FUAUtil.compareTwoValues(
    	        msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
    	        FUAUtil.C2VOp.EQ,
    	        "PEGA0011" ))
    	   && tools.interpretBoolean( (String)pega.resolveMethodCall( "getDataSystemSetting--(String,String)",
    	        "getDataSystemSetting",
    	        null,
    	        null,
    	        new Object[] {"PegaAES", "EnablePALAlert"} )))
    	{
    	    return true;
    	}
        // Either MsgID matched neither string, or the setting was not interpreted as true.
        return false;
    }
}
