/*
 * Decides whether the logged-in operator's pyUserIdentifier equals one of a fixed set of operator
 * IDs. The constructor builds a single scalar query for pyUserIdentifier. evaluate applies it to
 * the OperatorID page once per comparison in one long OR chain. Most entries are compared with
 * compareTwoValues using EQ, while several go through the equalsIgnoreCase function, so the
 * matching rule depends on the entry. Short-circuit evaluation stops at the first match.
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

public class ra_when_data_portal_ispdcteamuser_1668321974 extends AbstractWhen
{
	/**
	 * Shared by every term of the OR chain; each term resolves it afresh against the OperatorID
	 * page instead of reading a stored value.
	 */
	private final ScalarValueQuery userIdentifierQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISPDCTEAMUSER #20210726T065048.421 GMT", "Data-Portal IsPDCTeamUser", "PegaAESService", "09-04-01", "20210726T065048.421 GMT");

	public ra_when_data_portal_ispdcteamuser_1668321974(Loadtime l)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory=l.get(QueryBuilderFactory.class);

		this.userIdentifierQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
	}

	/**
	 * The terms are joined with ||, so evaluation cost grows with how far down the list the match
	 * lies. An identifier that matches nothing makes every term run, each with its own page lookup
	 * and query resolution.
	 */
	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		// pega supplies the page lookups and the equalsIgnoreCase calls, and tools is handed to
		// every query resolution below.
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// Each term resolves the identifier again and compares it with one listed value; any
		// exception from the OperatorID lookup surfaces from the first term, before any
		// comparison. Entries operator15 and operator24 onward use equalsIgnoreCase through
		// resolveMethodCall, whose Boolean result is unboxed for the || operator, so a null from
		// that call would throw NullPointerException. Example: an identifier of operator03 makes
		// the third term true and no later term is evaluated; an identifier of OPERATOR25 can only
		// match through the equalsIgnoreCase term for operator25. Adding an entry means adding
		// another || term in the same form.
		if(FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator01")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator02") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator03") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator04") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator05") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator06") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator07") 
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator08")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator09")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator10")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator11")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator12")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator13")
				|| 
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator14")
				|| 
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator15"})						
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator16")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator17")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator18")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator19")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator20")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator21")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator22")
				||
				FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "operator23")
				||		
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator24"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator25"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator26"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator09"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator27"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator28"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator29"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator30"})
				||
				(Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,new Object[]{userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"operator31"})
				)				
		{
			// Reached as soon as any term is true; the if/else only maps the combined condition
			// onto the returned boolean.
			return true;
		}
		else
		{
			// Reached only after every term in the chain, including each equalsIgnoreCase call,
			// has evaluated to false.
			return false;
		}
	}
}
