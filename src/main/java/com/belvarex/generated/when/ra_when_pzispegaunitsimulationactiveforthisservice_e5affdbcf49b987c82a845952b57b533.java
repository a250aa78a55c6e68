/*
 * Reports whether a simulation applies to the current service. The simulations page must exist,
 * its pySimulation list must be longer than zero, and IsInPageListWhen must accept that list with
 * pzMatchfound. The three checks go through resolveMethodCall and are joined with &&, so each runs
 * only when the ones before it passed. invoke lends out a pooled instance bound to the caller's
 * context, evaluates it, then unbinds it and returns it to the pool even when evaluation fails.
 * evaluate traces the check and rewraps other runtime failures as
 * IndeterminateConditionalException.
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

public class ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533 extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {

	// Constructor 

	public ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533(PegaAPI aContext) {
		super();
		cleanForReuse(aContext);
	}

	// The Evaluator 
	@Override
	public boolean evaluate() {
		pega.activityStepWhenProlog(oTraceInfo_0);

		try {
			tools.getStepStatus().clear();
			tools.getStepPage();

			// The existence check has to come first, so findPageWithException is reached only once
			// the page is known to exist, and the page is looked up again for the third call. Each
			// (boolean) cast unboxes the Object that resolveMethodCall returns. A null result
			// throws NullPointerException and a non-Boolean one throws ClassCastException, and the
			// RuntimeException handler turns both into IndeterminateConditionalException. Example:
			// a present page with an empty list stops at the length test, giving false.
			boolean result = ((boolean)pega.resolveMethodCall("PageExists--(String)","PageExists",null,null,new Object[] {"PegaUnitSimulations"}) && (boolean)pega.resolveMethodCall("pxPageListLengthCompare--(ClipboardProperty,String,int)","pxPageListLengthCompare","Pega-RULES","Page",new Object[] {pega.findPageWithException("PegaUnitSimulations",null).getProperty(pega,"pySimulation"),">",0}) && (boolean)pega.resolveMethodCall("IsInPageListWhen--(String,ClipboardProperty)","IsInPageListWhen",null,null,new Object[] {"pzMatchfound",pega.findPageWithException("PegaUnitSimulations",null).getProperty(pega,"pySimulation")}));

			pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
			return result;
		} catch (ChainingException anyChainingException) {
			// Chaining exceptions skip the logging and wrapping below and reach the caller as
			// thrown.
			throw anyChainingException;
		} catch (RuntimeException anyException) {
			oLog.error("Exception caught while evaluating when", anyException);
			throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE #20190830T073137.751 GMT: " + anyException.getMessage(), anyException);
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

	private static final com.lanritec.belvarex.priv.util.RulePool<ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533> oWhenPool = new com.lanritec.belvarex.priv.util.RulePool<ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533>();

	public static boolean invoke(PegaAPI aTools) {
		ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533 when = oWhenPool.borrow();

		if (when == null) {
			// Built with the context already bound when the pool yields nothing.
			when = new ra_when_pzispegaunitsimulationactiveforthisservice_e5affdbcf49b987c82a845952b57b533(aTools);
		} else {
			when.cleanForReuse(aTools);
		}

		try {
			aTools.beforeEvaluateWhen();
			return when.evaluate();
		} finally {
			// Cleared even on failure, so an instance sitting in the pool never holds a caller's
			// context.
			when.cleanForReuse(null);
			oWhenPool.release(when);
		}
	}

	// Dependencies

	private static final String[] oDependencies = new String[] { "Rule-Obj-When:PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE", };

	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] { 
	new com.lanritec.belvarex.priv.generator.DependentRuleInfo(
	"PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE",
	"Rule-Obj-When", 
	"@BASECLASS",
	false, 
	"", 
	"Pega-AutoTest", 
	"08-04-01", 
	"RULE-OBJ-WHEN @BASECLASS PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE #20190830T073137.751 GMT",
	"!PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE", 
	true, 
	false,
	"ABSOLUTE_ULTIMATE_STEP_PAGE", 
	-2014722241)
	 };

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "87f16b5d3260b46f3ef6efdfa40e58e7";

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

	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
	}

	// Fields
	private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPEGAUNITSIMULATIONACTIVEFORTHISSERVICE #20190830T073137.751 GMT", "@baseclass pzIsPegaUnitSimulationActiveForThisService", "Pega-AutoTest", "08-04-01", "20190830T073137.751 GMT");
	private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pzIsPegaUnitSimulationActiveForThisService._baseclass.When");
}
