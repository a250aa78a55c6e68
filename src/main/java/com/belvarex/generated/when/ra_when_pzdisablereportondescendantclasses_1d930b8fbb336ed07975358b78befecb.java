/*
 * Returns true only when two tests both pass on the class named by .pyClassName on the top-level
 * page of the primary page. The "Rule-" class definition's isAncestorOf must not answer true for
 * that class, and the class must not be exactly "Data-Rule-Summary". The static invoke supplies a
 * pooled or new instance with the caller's context bound through cleanForReuse and calls evaluate.
 * In a finally block it unbinds the context and puts the instance back. evaluate logs runtime
 * failures and rewraps them as IndeterminateConditionalException, and the remaining getters expose
 * constant rule metadata.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

public class ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {

	// Constructor 

	public ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb(PegaAPI aContext) {
		super();
		cleanForReuse(aContext);
	}

	// The Evaluator 
	@Override
	public boolean evaluate() {
		pega.activityStepWhenProlog(oTraceInfo_0);

		try {
			// Clears the step status before the condition is computed, so the check starts from an
			// empty status.
			tools.getStepStatus().clear();
			tools.getStepPage();

			// Each boolean becomes "true" or "false" and is tested NE "true", which amounts to
			// negating it. The class name is read from the top-level page, not the step page, and
			// the second read is skipped when the first test is already false. Example:
			// "Data-Rule-Summary" fails the exact-match test, so the result is false whatever
			// isAncestorOf returns. The match is case-sensitive, so "data-rule-summary" does not
			// trip it.
			boolean result = (FUAUtil.compareTwoValues(Boolean.toString(tools.getDatabase().getClassDef("Rule-").isAncestorOf(tools.getPrimaryPage().getTopLevelPage().getProperty(".pyClassName").getStringValue())),FUAUtil.C2VOp.NE,"true") && FUAUtil.compareTwoValues(Boolean.toString("Data-Rule-Summary".equals(tools.getPrimaryPage().getTopLevelPage().getProperty(".pyClassName").getStringValue())),FUAUtil.C2VOp.NE,"true"));

			pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
			return result;
		} catch (ChainingException anyChainingException) {
			// Passes chaining exceptions on as they are; only other runtime exceptions are logged
			// and wrapped.
			throw anyChainingException;
		} catch (RuntimeException anyException) {
			oLog.error("Exception caught while evaluating when", anyException);
			throw new IndeterminateConditionalException("in RULE-OBJ-WHEN RULE-OBJ-REPORT-DEFINITION PZDISABLEREPORTONDESCENDANTCLASSES #20180713T134323.084 GMT: " + anyException.getMessage(), anyException);
		}
	}

	@Override
	public void fuaInit() {
		;
	}

	@Override
	public void fuaDestroy() {
		;
	}

	private static final com.lanritec.belvarex.priv.util.RulePool<ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb> oWhenPool = new com.lanritec.belvarex.priv.util.RulePool<ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb>();

	public static boolean invoke(PegaAPI aTools) {
		ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb when = oWhenPool.borrow();

		// A null from the pool means no idle instance was handed out, so a new one is built with
		// the context already bound; otherwise the borrowed one is rebound.
		if (when == null) {
			when = new ra_when_pzdisablereportondescendantclasses_1d930b8fbb336ed07975358b78befecb(aTools);
		} else {
			when.cleanForReuse(aTools);
		}

		try {
			aTools.beforeEvaluateWhen();
			return when.evaluate();
		} finally {
			// Unbinding before release matters because the instance goes back to a static pool
			// shared across callers and must not carry this caller's context.
			when.cleanForReuse(null);
			oWhenPool.release(when);
		}
	}

	// Dependencies

	private static final String[] oDependencies = new String[] { "Rule-Obj-When:PZDISABLEREPORTONDESCENDANTCLASSES", };

	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] { 
	new com.lanritec.belvarex.priv.generator.DependentRuleInfo(
	"PZDISABLEREPORTONDESCENDANTCLASSES",
	"Rule-Obj-When", 
	"RULE-OBJ-REPORT-DEFINITION",
	false, 
	"", 
	"Pega-Reporting", 
	"08-01-01", 
	"RULE-OBJ-WHEN RULE-OBJ-REPORT-DEFINITION PZDISABLEREPORTONDESCENDANTCLASSES #20180713T134323.084 GMT",
	"!PZDISABLEREPORTONDESCENDANTCLASSES", 
	true, 
	false,
	"ABSOLUTE_ULTIMATE_STEP_PAGE", 
	-1045319102)
	 };

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "4b81e166377576f335537f4399d5a69d";

	}

	public String getDefinitionAppliesToClass() {
		return "Rule-Obj-Report-Definition";
	}

	public String getAspect() {
		return "When";
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo_0;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
	}

	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
	}

	// Fields
	private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN RULE-OBJ-REPORT-DEFINITION PZDISABLEREPORTONDESCENDANTCLASSES #20180713T134323.084 GMT", "Rule-Obj-Report-Definition pzDisableReportOnDescendantClasses", "Pega-Reporting", "08-01-01", "20180713T134323.084 GMT");
	private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pzDisableReportOnDescendantClasses.Rule_Obj_Report_Definition.When");
}
