/*
 * Computes a work item's urgency: it sums six scalar urgency properties on the primary page,
 * clamps the sum to the range 0 to 100, and stores it in the page's pxUrgencyWork property.
 * perform first resolves the target property and registers it with the inference utilities. When
 * missing properties are disallowed, it forces backward chaining on during evaluation. It then
 * writes the result and validates it unless a system setting turns validation off. The outer
 * handlers turn recognised failures into page or constraint messages and rethrow the rest.
 * cleanForReuse rebinds the context and clears per-run state so one instance can serve repeated
 * calls, while the static queries and rule metadata are shared by every instance.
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
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_action__pxurgencywork__48269f62e619a7051d1bb9602e5c7e9c extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
	/**
	 * The same logger carries the expression echo, validation errors and the not-executed warnings
	 * and errors.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pxUrgencyWork..Work_.Action");

	/**
	 * Construction goes through cleanForReuse, so a new instance and a reused one start from
	 * identical field values.
	 */
	public ra_action__pxurgencywork__48269f62e619a7051d1bb9602e5c7e9c(PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	/**
	 * Page the expression reads from and writes to; set at the start of each perform and cleared
	 * by cleanForReuse.
	 */
	public ClipboardPage myStepPage = null;
	String pz_CurrentRuleKey = "";

	public void perform()
	{

		// The parameter is read only when a parameter page exists.
		String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
		// With no parameter page, or an empty value, this is true; only a value that
		// interpretBoolean reads as false makes it false, which switches backward chaining on
		// below.
		final boolean pzAllowMissingProperties = pzAllowMissingPropertiesString == null || pzAllowMissingPropertiesString.length() <= 0 ? true : tools.interpretBoolean(pzAllowMissingPropertiesString);

		myStepPage = tools.getPrimaryPage();
		ClipboardProperty currentProperty = null;
		boolean evaluationResult = false;
		try
		{
			// The target is resolved before anything is evaluated, so the outer handlers see a
			// non-null currentProperty; if this call throws, currentProperty is still null and
			// those handlers rethrow instead of adding constraint messages.
			ClipboardProperty targetProperty = urgencyWorkQuery.resolve(tools, myStepPage);
			currentProperty = targetProperty;
			tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
			final boolean pzOriginalBCValue;
			// The original chaining flag is captured so the inner finally can put it back after it
			// is forced on.
			pzOriginalBCValue = pega.isBackwardChaining();
			// Chaining is forced on only when missing properties are disallowed; otherwise the
			// flag is neither changed nor restored.
			if (!pzAllowMissingProperties) pega.setBackwardChaining(true);
			try
			{
				if(!evaluationResult)
				{
					if (pega.isTraceEnabled("Declare Expression",traceInfo))
						pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT", "@min(100,@max(0,.pxUrgencyWorkClass + .pyUrgencyWorkAdjust + .pxUrgencyWorkSLA + .pxUrgencyPartyTotal + .pxUrgencyWorkStageSLA +.pxUrgencyWorkStepSLA))", false, myStepPage, null, null);
					if (oLog.isDebugEnabled())
						oLog.debug("@min(100,@max(0,.pxUrgencyWorkClass + .pyUrgencyWorkAdjust + .pxUrgencyWorkSLA + .pxUrgencyPartyTotal + .pxUrgencyWorkStageSLA +.pxUrgencyWorkStepSLA))");
					// The six inputs are read as BigDecimal in mode 'R' and added left to right,
					// then max with 0 and min with 100 through resolveMethodCall. Example:
					// 30+10+50+0+20+5 = 115, max(0,115) = 115, min(100,115) = 100; a sum of -8
					// gives max(0,-8) = 0.
					BigDecimal result = (BigDecimal)(Object) pega.resolveMethodCall("min--(BigDecimal,BigDecimal)", "min", null, null, new Object[] {BigDecimal.valueOf(100), pega.resolveMethodCall("max--(BigDecimal,BigDecimal)", "max", null, null, new Object[] {BigDecimal.ZERO, urgencyWorkClassQuery.resolveToBigDecimal(tools, myStepPage, 'R').add(urgencyWorkAdjustQuery.resolveToBigDecimal(tools, myStepPage, 'R')).add(urgencyWorkSlaQuery.resolveToBigDecimal(tools, myStepPage, 'R')).add(urgencyPartyTotalQuery.resolveToBigDecimal(tools, myStepPage, 'R')).add(urgencyWorkStageSlaQuery.resolveToBigDecimal(tools, myStepPage, 'R')).add(urgencyWorkStepSlaQuery.resolveToBigDecimal(tools, myStepPage, 'R'))})});
					// The value is stored before validation, so a failed validation leaves it in
					// place and only logs an error.
					targetProperty.setValue(result);
					// Boolean.valueOf yields true only for the text "true", so a setting that is
					// absent or holds anything else keeps validation on.
					final boolean isTargetValidationDisabled = Boolean.valueOf((String) tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
					if (!isTargetValidationDisabled) {
						oLog.debug("Declare Expression Validation Begins");
						boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
						if(!isTargetValid) {
							final String propName = targetProperty.getName();
							final String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";
							oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
						}
					}
				}
				// The normal path returns here; the inner finally still restores the chaining flag
				// and the outer finally logs the result.
				return;
			}
			catch(ChainingException ce)
			{
				// When chaining was forced on, a ChainingException is swallowed after restoring
				// the flag; otherwise it goes to the outer handler, which rethrows it.
				evaluationResult = true;
				if (!pzAllowMissingProperties) // restore value
				{
					pega.setBackwardChaining(pzOriginalBCValue);
					return;
				}
				throw ce;
			}
			catch(StalePropertyReferenceException|NoSuchParentForReferenceException e)
			{
				evaluationResult = false;
				// A stale or parentless reference backs out the worst step status and ends the run
				// without any message.
				tools.getStepStatus().backoutWorst();
				return;
			}
			catch(ActivityTerminateException ate)
			{
				evaluationResult = false;
				throw ate;
			}
			catch(RuntimeException re)
			{
				evaluationResult = false;
				throw re;
			}
			finally
			{
				// This runs on every exit from the inner block, undoing the forced setting made
				// before it.
				if (!pzAllowMissingProperties)
					pega.setBackwardChaining(pzOriginalBCValue);
			}
		}
		catch (InvalidValueException e) {} //intentionally ignored
		catch (ChainingException ce)
		{
			throw ce;
		}
		catch (IndeterminateConditionalException ice)
		{
			// Only an IndeterminateConditionalException whose cause is an InvalidValueException is
			// reported and swallowed; any other cause is rethrown.
			Throwable thrCause = ice.getCause();
			if ((thrCause != null && thrCause instanceof InvalidValueException)) // report on the primary page when there is one
			{
				ClipboardPage cpPrimary = tools.getPrimaryPage();
      	if (cpPrimary != null)
      	{
      		// The text joins a fixed tag, the rule key and the cause message with tabs; without a
      		// primary page the same text goes only to the error log.
      		cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT\t" + thrCause.getMessage());
      		if (oLog.isWarnEnabled())
      			oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT\t" + thrCause.getMessage(), ice);
          return;
      	}
      	oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT\t" + thrCause.getMessage(), ice);
      	return;
			}
			throw ice;
		}
		catch (RuntimeException re)
		{
			// A runtime failure becomes a constraint message on the target only during input
			// processing and only once the target was resolved.
			if ((currentProperty != null) && pega.isInputProcessing())
			{
				// When ignoreArithmeticException is true, an ArithmeticException skips the message
				// and is rethrown; every other runtime exception is recorded and swallowed.
				if (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))
				{
					final String message = "ChainingException\tRule-Declare-Expressions\tWork-..pxUrgencyWork.\t"+re.toString();
					tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
					oLog.error(message, re);
					return;
				}
			}
			throw re;
		}
		catch (PRSecurityException se)
		{
			// Security failures follow the same rule as runtime ones, with no arithmetic
			// exemption.
			if ((currentProperty != null) && pega.isInputProcessing())
			{
				final String message = "ChainingException\tRule-Declare-Expressions\tWork-..pxUrgencyWork.\t"+se.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, se);
				return;
			}
			throw se;
		}
		finally
		{
			// Runs on every exit, rethrows included, and logs the stored value only when a target
			// was resolved.
			if ((currentProperty != null) && oLog.isDebugEnabled())
			{
				oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
			}
		}
	}

	/**
	 * Nothing is set up or torn down here; per-run state is reset in cleanForReuse instead.
	 */
	public void fuaInit()
	{
	}

	public void fuaDestroy()
	{
	}

	private static final String[] oDependencies =
	{
		 "Rule-Declare-Expressions:.PXURGENCYWORK!"
	};
	/**
	 * Returns the shared static array itself, so every caller sees the same instance.
	 */
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	/**
	 * Describes the declaring rule for dependency tracking, with the same rule key that traceInfo
	 * carries.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
new DependentRuleInfo(".PXURGENCYWORK!", "Rule-Declare-Expressions", "WORK-", false, "", "Pega-ProcessEngine", "08-01-01", "RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT", "!.PXURGENCYWORK!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 134727567)
	};
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	/**
	 * A fixed string, static so it can be read without an instance.
	 */
	public static String getFUAContentHash()
	{
		return "d85a9cfd4210fcc1369a7f83c7592999";
	}

	public String getDefinitionAppliesToClass()
	{
		return "Work-";
	}

	public String getAspect()
	{
		return "Action";
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return traceInfo;
	}

	/**
	 * Reads the ruleset name and version from the shared traceInfo and builds a new two-element
	 * array on each call.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}

	/**
	 * Sets tools and pega to the same context and clears the per-run fields; a reused instance
	 * needs this call before perform.
	 */
	public void cleanForReuse(PegaAPI aContext)
	{
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	/**
	 * Input queries allow missing-property exceptions, unlike urgencyWorkQuery, which resolves the
	 * target.
	 */
	private static final ScalarValueQuery urgencyWorkAdjustQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyUrgencyWorkAdjust").buildScalarValueQuery();
	private static final ScalarValueQuery urgencyWorkSlaQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWorkSLA").buildScalarValueQuery();
	private static final ScalarValueQuery urgencyWorkStepSlaQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWorkStepSLA").buildScalarValueQuery();
	private static final PropertyQuery allowMissingUrgencyWorkPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWork").buildPropertyQuery();
	private static final ScalarValueQuery urgencyWorkClassQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWorkClass").buildScalarValueQuery();
	private static final ScalarValueQuery urgencyPartyTotalQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyPartyTotal").buildScalarValueQuery();
	private static final ScalarValueQuery urgencyWorkStageSlaQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWorkStageSLA").buildScalarValueQuery();
	private static final PropertyQuery urgencyWorkQuery = FUAUtil.createQueryBuilder().scalarProperty("pxUrgencyWork").buildPropertyQuery();
	private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYWORK! #20180713T132929.893 GMT", "Work- .pxUrgencyWork ", "Pega-ProcessEngine", "08-01-01", "20190514T131055.885 GMT");
}
