/*
 * Computes the numeric TotalKPI property on the primary page as the sum of TotalKPI over the
 * entries of OriginList, or sets it to zero when none are found. The constructor and cleanForReuse
 * bind one context as both tools and pega, so a reused instance must be rebound before perform
 * runs. perform reads the bAllowMissingProperties parameter and may force backward chaining on
 * while it evaluates. It then resolves and writes the target and sorts failures into silent
 * returns, page messages, constraint messages or rethrows. Static fields supply the dependency,
 * trace and query data that the getters and perform share.
 */
package com.belvarex.generated.expressions;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.Iterator;

public class ra_action__totalkpi__50305374e99a4b25b9e76c159c1dbaff extends AbstractFUASupport implements Activity, FUASupport,FUAReusable {
	/**
	 * The logger is shared by all instances, and its debug and warn levels are checked before
	 * messages are built.
	 */
	private final static LogHelper oLog = new LogHelper("Rule_Declare_Expressions._TotalKPI..PegaAES_Work_Action.Action");

	public ra_action__totalkpi__50305374e99a4b25b9e76c159c1dbaff(PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	public ClipboardPage myStepPage = null;
	String pz_CurrentRuleKey = "";

	public void perform() {
		// A missing parameter page or an empty value leaves pzAllowMissingProperties true; only a
		// non-empty value is interpreted as a boolean.
		String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
		boolean pzAllowMissingProperties = true;
		if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
			pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
		}
		// myStepPage starts as the primary page, but the summing loop reassigns it to each entry's
		// parent page, so afterwards it holds the last entry's page.
		myStepPage = tools.getPrimaryPage();
		ClipboardProperty currentProperty = null;
		boolean evaluationResult = false;
		try
		{
			// The resolved target is recorded as the current target property so the inference
			// engine and the outer handlers can refer to it.
			ClipboardProperty targetProperty = totalKpiQuery.resolve(tools,myStepPage);
			currentProperty = targetProperty;
			tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
			// The original backward-chaining setting is saved so the inner finally can restore it;
			// chaining is forced on only when missing properties are disallowed.
			boolean pzOriginalBCValue = pega.isBackwardChaining();
			if (!pzAllowMissingProperties) {
				pega.setBackwardChaining(true);
			}
			try
			{
				if (!evaluationResult) {

					if (pega.isTraceEnabled("Declare Expression",oTraceInfo)) {
						pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT", ".OriginList().TotalKPI", false, myStepPage, null,null);
					}
					if (oLog.isDebugEnabled()) {
						oLog.debug(".OriginList().TotalKPI");
					}
					// Sum TotalKPI over every entry of OriginList
					ClipboardPropertyCollection filteredProperties = pega.propertyReferenceFilter(".OriginList().TotalKPI", myStepPage, 's');
					// A null or empty collection takes the else branch and writes zero, so an
					// empty OriginList yields 0 rather than keeping the old value.
					if (filteredProperties != null && filteredProperties.size() != 0) {
						Iterator numericArgsIterator = filteredProperties.iterator();
						// Accumulation starts at zero: entries of 2.5, 3 and 4.5 give a sum of 10.
						BigDecimal sumOfVals = BigDecimal.valueOf(0.0);
						while(numericArgsIterator.hasNext()) {
							ClipboardProperty prop = (ClipboardProperty)numericArgsIterator.next();
							myStepPage = prop.getParentPage();
							// Each value is read with a frame pushed on its entry's parent page,
							// and the finally pops it so a failing toBigDecimal leaves no frame
							// behind.
							PRStackFrame sf = pega.pushStackFrame("parentpage", null, myStepPage, false,false);
							try {
								sumOfVals = sumOfVals.add(prop.toBigDecimal());
							}
							finally {
								pega.popStackFrame(sf,false);
							}

						}
						targetProperty.setValue(sumOfVals);
						return;
					}
					else {
						targetProperty.setValue(BigDecimal.ZERO);
					}

				}
				else {
					return;
				}
			}
			catch (ChainingException ce)
			{
				// When missing properties are disallowed, chaining is restored and the method
				// returns with the target unwritten; otherwise the exception goes to the outer
				// catch, which rethrows it.
				evaluationResult = true;
				if (!pzAllowMissingProperties) {
					pega.setBackwardChaining(pzOriginalBCValue);
					return;
				}
				else {
					throw ce;
				}
			}
			catch (StalePropertyReferenceException e1)
			{
				evaluationResult = false;
				// Stale or parentless references back out the worst step status and return without
				// writing the target.
				tools.getStepStatus().backoutWorst();
				return;
			}
			catch (NoSuchParentForReferenceException ne)
			{
				evaluationResult = false;
				tools.getStepStatus().backoutWorst();
				return;
			}
			catch (ActivityTerminateException ate)
			{
				// Termination and other runtime exceptions are rethrown so the outer handlers
				// decide how to report them.
				evaluationResult = false;
				throw ate;
			}
			catch (RuntimeException re)
			{
				evaluationResult = false;
				throw re;
			}
			finally
			{
				// This runs on every exit, including the return after summing, so forced backward
				// chaining never outlasts this evaluation.
				if (!pzAllowMissingProperties)
					pega.setBackwardChaining(pzOriginalBCValue);
			}
		}
		// The target value cannot be computed; leave it unchanged
		catch (InvalidValueException e) {

		}
		catch (ChainingException ce) {
			throw ce;
		}
		catch (IndeterminateConditionalException ice)
		{
			// Only an InvalidValueException cause is handled: it adds a message to the primary
			// page and a warning, or an error log when there is no primary page; any other cause
			// propagates.
			Throwable thrCause = ice.getCause();
			if ((thrCause != null) && (thrCause instanceof InvalidValueException))
			{
				ClipboardPage cpPrimary = tools.getPrimaryPage(); 
				if (cpPrimary != null) {
					cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT\t" + thrCause.getMessage());
					if (oLog.isWarnEnabled()) {
						oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT\t" + thrCause.getMessage(), ice);
					}
					return;
				}
				oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT\t" + thrCause.getMessage(), ice);
			}
			else
			{
				throw ice;
			}
		}
		// During input processing the failure becomes a constraint message on the target property
		catch (RuntimeException re)
		{
			// An ArithmeticException is rethrown instead of being recorded when the engine is set
			// to ignore arithmetic exceptions; errors outside input processing or before the
			// target is resolved are rethrown.
			if ((currentProperty != null) && pega.isInputProcessing()
					&& (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
			{
				String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Work-Action..TotalKPI.\t" + re.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, re);
			}
			else
			{
				throw re;
			}
		}
		catch (PRSecurityException se)
		{
			// Security errors follow the same input-processing rule but have no arithmetic
			// exemption.
			if ((currentProperty != null) && pega.isInputProcessing())
			{
				String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Work-Action..TotalKPI.\t" + se.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, se);
			}
			else
			{
				throw se;
			}
		}
		finally
		{
			// The resulting value is logged even after a handled failure, as long as the target
			// was resolved.
			if ((currentProperty != null) && (oLog.isDebugEnabled()))
			{
				oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
			}
		}
	}

	public void fuaInit() {
	}

	public void fuaDestroy() {
	}


	/**
	 * getUsedRules returns this same array on every call.
	 */
	private static final String[] oDependencies = {"Rule-Declare-Expressions:.TOTALKPI!" }; 

	public String[] getUsedRules() {
		return oDependencies;
	}


	/**
	 * getDependentRuleInfos returns this single descriptor of the rule as is.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo( ".TOTALKPI!", "Rule-Declare-Expressions", "PEGAAES-WORK-ACTION", false, "", "PegaAES", "09-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT", "!.TOTALKPI!",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",833381188) }; 

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "353eddec12ac8a9621565de24b35c073";
	}

	public String getDefinitionAppliesToClass() {
		return "PegaAES-Work-Action";
	}

	public String getAspect() {
		return "Action";
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo;
	}

	/**
	 * A new array holding the trace info's rule set name and version is built on each call.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
	}

	/**
	 * Per-use state is reset so a reused instance starts like a new one; the constructor calls
	 * this too.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	private static final PropertyQuery allowMissingTotalKpiQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("TotalKPI").buildPropertyQuery();
	/**
	 * perform uses this query to resolve the TotalKPI target on the step page.
	 */
	private static final PropertyQuery totalKpiQuery = FUAUtil.createQueryBuilder().scalarProperty("TotalKPI").buildPropertyQuery();


	/**
	 * The same trace info is used for tracing in perform and returned by the getters.
	 */
	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALKPI! #20210617T022320.889 GMT", "PegaAES-Work-Action .TotalKPI ", "PegaAES", "09-01-01", "20210617T022320.889 GMT");	
}
