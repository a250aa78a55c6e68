/*
 * Decides whether the requestor's pxReqServletNameReal value begins with PRServlet. The
 * constructor builds one scalar query for that property. evaluate resolves it against the
 * pxRequestor page and passes it with the prefix to the startsWith function, returning the Boolean
 * it gives.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_ismanualloginuser_1038043865 extends AbstractWhen
{
	/**
	 * Built once from the factory and reused on every call, always against the pxRequestor page.
	 */
	private final ScalarValueQuery servletNameQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISMANUALLOGINUSER #20210617T023610.241 GMT", "Data-Portal ismanualloginuser", "PegaAESService", "09-01-01", "20210617T023610.241 GMT");

	public ra_when_data_portal_ismanualloginuser_1038043865(Loadtime l)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory=l.get(QueryBuilderFactory.class);

		this.servletNameQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxReqServletNameReal").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// Example: a servlet name of PRServletCustom satisfies the check, while PRAuthSaml does
		// not; the SAML check in this package tests the same property against PRAuth instead.
		return(Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null,new Object[]{servletNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'),"PRServlet"});
	}
}
