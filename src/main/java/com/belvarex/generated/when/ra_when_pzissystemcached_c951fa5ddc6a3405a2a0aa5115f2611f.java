/*
 * Reports whether the system runs a cached build, taking the answer from isCachedBuild on the
 * NODBAUtils object of the bound context. invoke borrows or builds an instance and binds the
 * caller's context with cleanForReuse. It then calls beforeEvaluateWhen and evaluate, with a
 * finally block that unbinds the context and releases the instance to the pool. evaluate emits the
 * trace prolog and epilog and wraps other runtime failures in IndeterminateConditionalException.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

public class ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {

	// Constructor 

	public ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f(PegaAPI aContext) {
		super();
		cleanForReuse(aContext);
	}

	// The Evaluator 
	@Override
	public boolean evaluate() {
		// Needs a bound context. The prolog sits outside the try, so calling evaluate on an
		// instance whose fields were nulled by cleanForReuse(null) fails here without the
		// IndeterminateConditionalException wrapping.
		pega.activityStepWhenProlog(oTraceInfo_0);

		try {
			tools.getStepStatus().clear();
			tools.getStepPage();

			// The boolean is turned into "true" or "false" and then read back by interpretBoolean.
			// cleanForReuse assigns tools from a PegaAPI parameter, which is the type this cast
			// expects.
			boolean result = tools.interpretBoolean(((com.lanritec.belvarex.priv.PegaAPI)tools).getNODBAUtils().isCachedBuild() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

			pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
			return result;
		} catch (ChainingException anyChainingException) {
			throw anyChainingException;
		} catch (RuntimeException anyException) {
			oLog.error("Exception caught while evaluating when", anyException);
			throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PZISSYSTEMCACHED #20180713T132718.255 GMT: " + anyException.getMessage(), anyException);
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

	private static final com.lanritec.belvarex.priv.util.RulePool<ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f> oWhenPool = new com.lanritec.belvarex.priv.util.RulePool<ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f>();

	public static boolean invoke(PegaAPI aTools) {
		ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f when = oWhenPool.borrow();

		if (when == null) {
			// When the pool has nothing to lend, a new instance is built and the constructor binds
			// aTools itself.
			when = new ra_when_pzissystemcached_c951fa5ddc6a3405a2a0aa5115f2611f(aTools);
		} else {
			when.cleanForReuse(aTools);
		}

		try {
			aTools.beforeEvaluateWhen();
			return when.evaluate();
		} finally {
			// Runs even when evaluation throws, so the instance is released with both context
			// fields set to null.
			when.cleanForReuse(null);
			oWhenPool.release(when);
		}
	}

	// Dependencies

	private static final String[] oDependencies = new String[] { "Rule-Obj-When:PZISSYSTEMCACHED", };

	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] { 
	new com.lanritec.belvarex.priv.generator.DependentRuleInfo(
	"PZISSYSTEMCACHED",
	"Rule-Obj-When", 
	"@BASECLASS",
	false, 
	"", 
	"Pega-RulesEngine", 
	"08-01-01", 
	"RULE-OBJ-WHEN @BASECLASS PZISSYSTEMCACHED #20180713T132718.255 GMT",
	"!PZISSYSTEMCACHED", 
	true, 
	false,
	"ABSOLUTE_ULTIMATE_STEP_PAGE", 
	-2109139812)
	 };

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "f0616863fbb43605121d6bfe0ec9fbf6";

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
	 * Rebinding these two fields is what lets one pooled instance serve successive callers.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
	}

	// Fields
	private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISSYSTEMCACHED #20180713T132718.255 GMT", "@baseclass pzIsSystemCached", "Pega-RulesEngine", "08-01-01", "20180713T132718.255 GMT");
	private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pzIsSystemCached._baseclass.When");
}
