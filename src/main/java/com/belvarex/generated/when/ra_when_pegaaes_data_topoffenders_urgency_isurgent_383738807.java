/*
 * Marks a top-offender entry as urgent when three tests on the caller page and the parameters all
 * pass. The constructor builds queries for LastEvent, IsWebUserAffected and IsServiceAffected
 * once. evaluate first compares the seconds between LastEvent and now against the
 * UrgentLastEventFlag setting. It then compares the CurrentWeekKPIPerActionItemForWebAndService
 * parameter with the UrgentImpactFlag setting, and finally requires at least one affected flag to
 * equal true. On every call, both settings are read with getDataSystemSetting and converted with
 * pyStringToDouble.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// PegaAES-Data-TopOffenders-Urgency.IsUrgent

public class ra_when_pegaaes_data_topoffenders_urgency_isurgent_383738807
	extends AbstractWhen
{
		

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-TOPOFFENDERS-URGENCY ISURGENT #20210617T022737.218 GMT", "PegaAES-Data-TopOffenders-Urgency IsUrgent", "PegaAES", "09-01-01", "20210617T022737.218 GMT");
	
	/**
	 * The three queries are declared in reverse order. scalarValueQuery_1 reads LastEvent, _2
	 * reads IsWebUserAffected and _3 reads IsServiceAffected, as assigned in the constructor.
	 */
	private final ScalarValueQuery scalarValueQuery_3;
	private final ScalarValueQuery scalarValueQuery_2;
	private final ScalarValueQuery scalarValueQuery_1;
public ra_when_pegaaes_data_topoffenders_urgency_isurgent_383738807(Loadtime env)
	{
		super(ruleTracer);

				

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("LastEvent").buildScalarValueQuery();
		scalarValueQuery_2= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("IsWebUserAffected").buildScalarValueQuery();
		scalarValueQuery_3= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("IsServiceAffected").buildScalarValueQuery();
	}
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The tests run left to right and stop early, so if the time difference is not below the
		// threshold, neither the KPI parameter nor UrgentImpactFlag is read. The KPI comes from
		// tools.getParamValue, not from the pageParams argument. Example: a difference of 120
		// against an UrgentLastEventFlag of 3600 passes, and a KPI of 8 against an
		// UrgentImpactFlag of 5 passes. IsWebUserAffected equal to true is then enough even if
		// IsServiceAffected is false. Now is taken from System.currentTimeMillis on each call, so
		// the same page can give a different result later.
		if (FUAUtil.compareTwoValues(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)","DateTimeDifference",null,null,new Object[]{scalarValueQuery_1.resolveToString(tools,caller,'M'),PRDateFormat.formatIDT(System.currentTimeMillis()),"s"})).doubleValue(),FUAUtil.C2VOp.LT,((Double)pega.resolveMethodCall("pyStringToDouble--(String)","pyStringToDouble",null,null,new Object[]{pega.resolveMethodCall("getDataSystemSetting--(String,String)","getDataSystemSetting",null,null,new Object[]{"PegaAES","UrgentLastEventFlag"})})).doubleValue())&&FUAUtil.compareTwoValues(((Double)pega.resolveMethodCall("pyStringToDouble--(String)","pyStringToDouble",null,null,new Object[]{tools.getParamValue("CurrentWeekKPIPerActionItemForWebAndService")})).doubleValue(),FUAUtil.C2VOp.GT,((Double)pega.resolveMethodCall("pyStringToDouble--(String)","pyStringToDouble",null,null,new Object[]{pega.resolveMethodCall("getDataSystemSetting--(String,String)","getDataSystemSetting",null,null,new Object[]{"PegaAES","UrgentImpactFlag"})})).doubleValue())&&(FUAUtil.compareTwoValues(scalarValueQuery_2.resolveToString(tools,caller,'S'),FUAUtil.C2VOp.EQ,String.valueOf(true))||FUAUtil.compareTwoValues(scalarValueQuery_3.resolveToString(tools,caller,'S'),FUAUtil.C2VOp.EQ,String.valueOf(true))))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
