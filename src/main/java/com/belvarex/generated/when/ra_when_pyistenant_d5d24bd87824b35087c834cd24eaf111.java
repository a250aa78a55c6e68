/*
 * Decides whether the current requestor counts as a tenant. It returns true only when the node
 * reports a multi-tenant environment and the requestor's tenant name is not "shared" in any letter
 * case. Callers use the static invoke, which takes an instance from the pool or builds one, binds
 * the caller's context, runs evaluate, then unbinds the context and returns the instance. evaluate
 * wraps its check in trace prolog and epilog calls and turns other runtime failures into
 * IndeterminateConditionalException, while the remaining methods return fixed rule metadata.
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

public class ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111 extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {

	// Constructor 

	public ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111(PegaAPI aContext) {
		super();
		// Binds the context at once, so a freshly built instance can be evaluated directly.
		cleanForReuse(aContext);
	}

	// The Evaluator 
	@Override
	public boolean evaluate() {
		pega.activityStepWhenProlog(oTraceInfo_0);

		try {
			tools.getStepStatus().clear();
			tools.getStepPage();

			// Each side turns a boolean into "true" or "false" and compares it with "true", so the
			// compare just mirrors the boolean. Because of &&, the tenant name is read only on a
			// multi-tenant node. Example: tenant "Shared" gives true && !true, so the result is
			// false; tenant "t1" gives true && !false, so the result is true.
			boolean result = (FUAUtil.compareTwoValues(((com.lanritec.belvarex.priv.context.PegaNode)tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString(),FUAUtil.C2VOp.EQ,String.valueOf(true)) && !FUAUtil.compareTwoValues(((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).getTenantName().equalsIgnoreCase("shared") ? Boolean.TRUE.toString() : Boolean.FALSE.toString(),FUAUtil.C2VOp.EQ,String.valueOf(true)));

			pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
			return result;
		} catch (ChainingException anyChainingException) {
			// Caught ahead of the generic handler, so chaining exceptions propagate unchanged,
			// without logging or wrapping.
			throw anyChainingException;
		} catch (RuntimeException anyException) {
			oLog.error("Exception caught while evaluating when", anyException);
			throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PYISTENANT #20180713T132718.173 GMT: " + anyException.getMessage(), anyException);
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

	private static final com.lanritec.belvarex.priv.util.RulePool<ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111> oWhenPool = new com.lanritec.belvarex.priv.util.RulePool<ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111>();

	public static boolean invoke(PegaAPI aTools) {
		ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111 when = oWhenPool.borrow();

		if (when == null) {
			when = new ra_when_pyistenant_d5d24bd87824b35087c834cd24eaf111(aTools);
		} else {
			when.cleanForReuse(aTools);
		}

		try {
			aTools.beforeEvaluateWhen();
			return when.evaluate();
		} finally {
			// Runs even when evaluate throws; the context is cleared before release, so the idle
			// pooled instance keeps no reference to it.
			when.cleanForReuse(null);
			oWhenPool.release(when);
		}
	}

	// Dependencies

	private static final String[] oDependencies = new String[] { "Rule-Obj-When:PYISTENANT", };

	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] { 
	new com.lanritec.belvarex.priv.generator.DependentRuleInfo(
	"PYISTENANT",
	"Rule-Obj-When", 
	"@BASECLASS",
	false, 
	"", 
	"Pega-RulesEngine", 
	"08-01-01", 
	"RULE-OBJ-WHEN @BASECLASS PYISTENANT #20180713T132718.173 GMT",
	"!PYISTENANT", 
	true, 
	false,
	"ABSOLUTE_ULTIMATE_STEP_PAGE", 
	-1227894710)
	 };

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "2bb6a0ccadc476a004e7146a7ff6b990";

	}

	public String getDefinitionAppliesToClass() {
		return "@baseclass";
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

	/**
	 * Points both inherited context fields at the same object; passing null unbinds them.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
	}

	// Fields
	private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISTENANT #20180713T132718.173 GMT", "@baseclass pyIsTenant", "Pega-RulesEngine", "08-01-01", "20180713T132718.173 GMT");
	private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pyIsTenant._baseclass.When");
}
