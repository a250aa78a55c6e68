/*
 * Decides whether the requestor came through a servlet whose name starts with PRAuth and has an
 * authentication service set to something other than community. From one factory, the constructor
 * prepares two queries on pyAuthenticationService, a property query and a scalar query, plus a
 * scalar query on pxReqServletNameReal. evaluate applies all three to the pxRequestor page in a
 * short-circuit AND chain.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_issamluser__225581665 extends AbstractWhen
{
	private final ScalarValueQuery servletNameQuery;
	private final ScalarValueQuery authenticationServiceQuery;
	/**
	 * Yields the property itself rather than its value, because PropertyHasValue takes a
	 * ClipboardProperty; the scalar query on the same name is kept separately for the string
	 * comparison.
	 */
	private final PropertyQuery authenticationServicePropertyQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISSAMLUSER #20210617T023610.310 GMT", "Data-Portal IsSAMLUser", "PegaAESService", "09-01-01", "20210617T023610.310 GMT");

	public ra_when_data_portal_issamluser__225581665(Loadtime l)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory=l.get(QueryBuilderFactory.class);

		this.authenticationServicePropertyQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAuthenticationService").buildPropertyQuery();
		this.authenticationServiceQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAuthenticationService").buildScalarValueQuery();
		this.servletNameQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxReqServletNameReal").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// The three tests run in order and stop at the first false: the service must have a value,
		// must not equal community, and the servlet name must start with PRAuth. Example: service
		// saml1 with servlet PRAuthSaml gives true, while service community gives false before the
		// servlet name is read. Testing for a value first means the equals and startsWith calls
		// run only when the service is set.
		if((Boolean)pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null,new Object[]{authenticationServicePropertyQuery.resolve(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"))}) && !(Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null,new Object[]{authenticationServiceQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'),"community"}) && (Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null,new Object[]{servletNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'),"PRAuth"}))
		{
			// Reached only when all three conditions hold.
			return true;
		}
		else
		{
			// Reached on an unset service, the service community, or a servlet name without the
			// PRAuth prefix.
			return false;
		}
	}
}
