/*
 * Classifies an alert page by its MsgID property. The constructor builds a MsgID query and a
 * handle to a second When rule once per instance, and evaluate reuses both on every call. Evaluate
 * reads MsgID from the step page and tests it against a fixed list of IDs and a "CA-" prefix.
 * Along the way it dispatches the second rule through the runtime's RuleDispatcher. A single match
 * in any of these tests yields true, and false comes back only when every test fails.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

/**
 * Instances hold only final fields set in the constructor, so evaluate keeps no per-call state
 * between invocations and each call starts from the step page and parameters it is given.
 */
public class ra_when_pegaaes_data_alert_isalertscorecarddefined_2030696784 extends AbstractWhen
{
	/**
	 * Handle to the When rule named !ISROBOTALERT. Evaluate dispatches it against the same step
	 * page and parameters, and a true result from it is enough to make evaluate return true.
	 */
	private final RuleHandle robotAlertRule;
	/**
	 * Query for the scalar MsgID property. Evaluate resolves it against the step page anew for
	 * each comparison rather than once per call, so every term in the condition reads the property
	 * itself.
	 */
	private final ScalarValueQuery msgIdQuery;

	/**
	 * Static trace descriptor shared by every instance and handed to the superclass constructor.
	 * Its strings name this rule for tracing and play no part in the result.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISALERTSCORECARDDEFINED #20210617T022732.885 GMT", "PegaAES-Data-Alert IsAlertScorecardDefined", "PegaAES", "09-01-01", "20210617T022732.885 GMT");

	/**
	 * Loadtime supplies the query-builder and rule-handle factories. They are used only here, so
	 * the query and the handle are built once per instance instead of on each evaluation.
	 */
	public ra_when_pegaaes_data_alert_isalertscorecarddefined_2030696784(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
		RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
		// Creating the handle does not run the named rule; it runs only when evaluate reaches its
		// dispatch term.
		this.robotAlertRule = ruleHandleFactory.create("Rule-Obj-When", "!ISROBOTALERT", "isRobotAlert");
	}

	// True when the alert's MsgID is one of the known scorecard alerts, starts with "CA-", or the robot-alert rule holds
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		// The dispatcher is needed only for the robot-alert term, and the PegaAPI below only for
		// the reflective startsWith call.
		RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
		PegaAPI pega = runtime.getPega();
		// PublicAPI is the context that every MsgID resolve call takes.
		PublicAPI tools = runtime.getTools();
		// Negated tests joined by && return false only when MsgID equals none of the IDs, lacks
		// the "CA-" prefix and the robot rule yields false; the first match stops the chain. So
		// the rule is dispatched only when no earlier test matched, and IDs after it are checked
		// only when it returned false. startsWith is called by signature string through
		// resolveMethodCall, and its Object result is cast to Boolean. Example: "CA-9" fails the
		// seventeen IDs before the prefix test, matches it, and returns true without dispatching
		// the rule.
		if (!FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0071") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0072") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0073") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0076") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0003") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0006") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0007") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0008") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0001") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0002") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0003") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0106") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0004") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0101") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0098") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0099") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0085") && !(
				((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), "CA-"})).booleanValue()) && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0011") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0103") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0104") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0012") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0016") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0017") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0014") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0013") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0015") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0007") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0018") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0020") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0008") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0021") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0022") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0003") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0009") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0113") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0114") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0001") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0002") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0100") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0108") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0102") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0111") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0112") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0023") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0024") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0082") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0083") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0090") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0025") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0026") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0027") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0028") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0029") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0030") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0031") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0032") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0033") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0034") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0035") && !ruleDispatcher.invokeBoolean(runtime, this.robotAlertRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0036") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0037") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0038") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0027") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0039") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0009") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0016") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0006") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0005") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0010") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0129") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0119") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0120") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0121") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0128") && !FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0010"))
			return false;
		// Reached as soon as any test matches. For example, a MsgID of "OPS0036" gets here only
		// after the robot rule has been dispatched and returned false, because that ID sits after
		// the rule in the chain.
		return true;
	}
}
