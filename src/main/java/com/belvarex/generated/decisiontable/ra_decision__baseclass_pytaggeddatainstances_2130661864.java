/*
 * Decides whether the pxObjClass value on the step page is one of a fixed set of class names, and
 * answers with the text "true" or "false". The constructor builds one scalar query for pxObjClass.
 * Each evaluate call resolves that query against the step page it is given and compares the result
 * with the list. The final query is the only instance state, so evaluate keeps nothing between
 * calls.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision__baseclass_pytaggeddatainstances_2130661864 extends AbstractDecisionTable
{
	/**
	 * Built once in the constructor and reused by every evaluate call; it reads pxObjClass from
	 * whichever step page is passed in.
	 */
	private final ScalarValueQuery objClassQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE @BASECLASS PYTAGGEDDATAINSTANCES #20180713T135044.470 GMT", "@baseclass pyTaggedDataInstances", "Pega-Desktop", "08-01-01", "20180713T135044.470 GMT");
	
	public ra_decision__baseclass_pytaggeddatainstances_2130661864(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// The query comes from the QueryBuilderFactory supplied by the Loadtime, so an instance
		// can only be built where the Loadtime provides that factory.
		this.objClassQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// The resolved class name is compared as a whole, case-sensitive string, so a name that
		// only starts with a listed entry does not count as a match.
		String objClass = 	this.objClassQuery.resolveToString(tools, myStepPage, 'T');
		
		// The chain of equals terms stops at the first hit, so the order of entries changes
		// nothing but speed. For example "Data-Admin-OrgUnit" matches, while "Data-Admin-OrgUnitX"
		// and "data-admin-orgunit" do not.
		if (objClass.equals("Data-Admin-AppID") ||
		objClass.equals("Data-Admin-AuthService") ||
		objClass.equals("Data-Admin-Calendar") ||
		objClass.equals("Data-Admin-Connect-EmailListener") ||
		objClass.equals("Data-Admin-Connect-EmailServer") ||
		objClass.equals("Data-Admin-Connect-FileListener") ||
		objClass.equals("Data-Admin-Connect-FTPServer") ||
		objClass.equals("Data-Admin-Connect-JCAAdapter") ||
		objClass.equals("Data-Admin-Connect-JMSListener") ||
		objClass.equals("Data-Admin-Connect-JMSMDBListener") ||
		objClass.equals("Data-Admin-Connect-JMSProducerModel") ||
		objClass.equals("Data-Admin-Connect-JNDIServer") ||
		objClass.equals("Data-Admin-Connect-MQListener") ||
		objClass.equals("Data-Admin-Connect-MQServer") ||
		objClass.equals("Data-Admin-DB-ClassGroup") ||
		objClass.equals("Data-Admin-DB-Name") ||
		objClass.equals("Data-Admin-DB-Table") ||
		objClass.equals("Data-Admin-Organization") ||
		objClass.equals("Data-Admin-OrgDivision") ||
		objClass.equals("Data-Admin-OrgUnit") ||
		objClass.equals("Data-Admin-Requestor") ||
		objClass.equals("Data-Admin-RequestProcessor-Connect") ||
		objClass.equals("Data-Admin-RequestProcessor-Service") ||
		objClass.equals("Data-Admin-Security-Keystore") ||
		objClass.equals("Data-Admin-ServicePackage") ||
		objClass.equals("Data-Admin-System-Settings") ||
		objClass.equals("Data-Admin-WorkBasket") ||
		objClass.equals("Data-Admin-WorkGroup") ||
		objClass.equals("Data-Content-Image") ||
		objClass.equals("Data-COS-Admin-Printer") ||
		objClass.equals("Data-COS-Admin-Server") ||
		objClass.equals("Data-EmailAccount") ||
		objClass.equals("Data-Admin-Operator-AccessGroup") ||
		objClass.equals("Data-Admin-Operator-ID") ||
		objClass.equals("Data-Admin-Security-WSSecurityProfile") ||
		objClass.equals("Data-Admin-Connect-AtomServer") ||
		objClass.equals("Data-Admin-Connect-SOAPServer") ||
		objClass.equals("Data-Admin-RemoteSystem") ||
		objClass.equals("Data-Admin-Security-OAuth-Client") ||
		objClass.equals("Data-Admin-Security-AuthenticationProfile") ||
		objClass.equals("Data-Admin-WebServices-Policy") ||
		objClass.equals("Data-Admin-DataSource-SampleData") ||
		objClass.equals("Data-Retention-Policy") ||
		objClass.equals("Data-IntegrationSystem"))
		{
			// String.valueOf(true) gives the lowercase text "true", because evaluate returns a
			// String rather than a boolean.
			return String.valueOf(true);
		}
		
		// Any class name not in the list, including an empty value, falls through to "false".
		return String.valueOf(false);
		
	}
}
