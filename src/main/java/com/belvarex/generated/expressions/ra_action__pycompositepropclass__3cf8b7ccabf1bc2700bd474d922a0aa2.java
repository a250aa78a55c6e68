/*
 * Sets pyCompositePropClass on the primary page to the string that pzComputeCompositePropClass
 * returns. That function is called through resolveMethodCall with the context, the page and the
 * page's pyPageRef text. perform resolves the target, can force backward chaining while
 * evaluating, writes the result and validates it unless a system setting disables that. The outer
 * handlers turn known failures into messages or rethrow them. Static queries and rule metadata are
 * shared, and cleanForReuse resets per-run state between calls.
 */
package com.belvarex.generated.expressions;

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

public class ra_action__pycompositepropclass__3cf8b7ccabf1bc2700bd474d922a0aa2 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
	/**
	 * Logger category for this expression; it receives the debug echo, validation errors and
	 * not-executed reports.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pyCompositePropClass..Embed_MappingParams.Action");

	/**
	 * Field setup is left to cleanForReuse, keeping a fresh instance identical to a reused one.
	 */
	public ra_action__pycompositepropclass__3cf8b7ccabf1bc2700bd474d922a0aa2(PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	/**
	 * Holds the primary page for one run; reassigned at the top of perform and nulled on reuse.
	 */
	public ClipboardPage myStepPage = null;
	String pz_CurrentRuleKey = "";

	public void perform()
	{

		String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
		// A missing parameter page or an empty parameter counts as allowing missing properties;
		// only a value read as false turns chaining on below.
		final boolean pzAllowMissingProperties = pzAllowMissingPropertiesString == null || pzAllowMissingPropertiesString.length() <= 0 ? true : tools.interpretBoolean(pzAllowMissingPropertiesString);

		myStepPage = tools.getPrimaryPage();
		ClipboardProperty currentProperty = null;
		boolean evaluationResult = false;
		try
		{
			// Resolving the target first lets the outer handlers know whether a target exists; a
			// failure here leaves currentProperty null, so runtime and security errors are
			// rethrown rather than recorded.
			ClipboardProperty targetProperty = compositePropClassQuery.resolve(tools, myStepPage);
			currentProperty = targetProperty;
			tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
			final boolean pzOriginalBCValue;
			pzOriginalBCValue = pega.isBackwardChaining();
			// Forced on only in the disallowed case; the finally below restores the captured value
			// in that same case.
			if (!pzAllowMissingProperties) pega.setBackwardChaining(true);
			try
			{
				if(!evaluationResult)
				{
					if (pega.isTraceEnabled("Declare Expression",traceInfo))
						pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT", "@pzComputeCompositePropClass(tools, myStepPage, .pyPageRef)", false, myStepPage, null, null);
					if (oLog.isDebugEnabled())
						oLog.debug("@pzComputeCompositePropClass(tools, myStepPage, .pyPageRef)");
					// The pyPageRef value is read as text in mode 'T' and passed with tools and
					// myStepPage; the return value is cast to String and stored unchanged.
					String compositePropClass = (String)(Object) pega.resolveMethodCall("pzComputeCompositePropClass--(PublicAPI,ClipboardPage,String)", "pzComputeCompositePropClass", null, null, new Object[] {tools, myStepPage, pageRefQuery.resolveToString(tools, myStepPage, 'T')});
					// The write happens before validation, so an invalid class name stays on the
					// page and is only logged.
					targetProperty.setValue(compositePropClass);
					// Validation stays on unless the dynamic setting reads exactly as "true" to
					// Boolean.valueOf.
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
				return;
			}
			catch(ChainingException ce)
			{
				// A ChainingException is swallowed only when chaining was forced; otherwise it
				// goes to the outer handler and is rethrown.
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
				// Stale or parentless references back out the worst step status and end the run
				// quietly.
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
				// Undoes the forced chaining on every exit from the inner block, including the
				// early return in the ChainingException handler.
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
			// Only an invalid-value cause is reported and swallowed; any other cause propagates.
			Throwable thrCause = ice.getCause();
			if ((thrCause != null && thrCause instanceof InvalidValueException)) // report on the primary page when there is one
			{
				ClipboardPage cpPrimary = tools.getPrimaryPage();
      	if (cpPrimary != null)
      	{
      		// The cause message is added to the primary page with the rule key; when no primary
      		// page exists, it is written only to the error log.
      		cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT\t" + thrCause.getMessage());
      		if (oLog.isWarnEnabled())
      			oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT\t" + thrCause.getMessage(), ice);
          return;
      	}
      	oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT\t" + thrCause.getMessage(), ice);
      	return;
			}
			throw ice;
		}
		catch (RuntimeException re)
		{
			// Runtime failures are recorded as constraint messages only during input processing,
			// once a target exists.
			if ((currentProperty != null) && pega.isInputProcessing())
			{
				// An ArithmeticException is rethrown without a message when
				// ignoreArithmeticException is true; every other case is recorded and swallowed.
				if (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))
				{
					final String message = "ChainingException\tRule-Declare-Expressions\tEmbed-MappingParams..pyCompositePropClass.\t"+re.toString();
					tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
					oLog.error(message, re);
					return;
				}
			}
			throw re;
		}
		catch (PRSecurityException se)
		{
			// Security failures are recorded under the same condition, without the arithmetic
			// exemption.
			if ((currentProperty != null) && pega.isInputProcessing())
			{
				final String message = "ChainingException\tRule-Declare-Expressions\tEmbed-MappingParams..pyCompositePropClass.\t"+se.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, se);
				return;
			}
			throw se;
		}
		finally
		{
			// Logs the stored value on every exit when a target was resolved and debug logging is
			// on.
			if ((currentProperty != null) && oLog.isDebugEnabled())
			{
				oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
			}
		}
	}

	public void fuaInit()
	{
	}

	public void fuaDestroy()
	{
	}

	/**
	 * Single dependency key; getUsedRules hands out this same static array.
	 */
	private static final String[] oDependencies =
	{
		 "Rule-Declare-Expressions:.PYCOMPOSITEPROPCLASS!"
	};
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	/**
	 * Records the declaring rule for dependency tracking, with the same rule key as traceInfo.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
new DependentRuleInfo(".PYCOMPOSITEPROPCLASS!", "Rule-Declare-Expressions", "EMBED-MAPPINGPARAMS", false, "", "Pega-IntegrationArchitect", "08-01-01", "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT", "!.PYCOMPOSITEPROPCLASS!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1241351410)
	};
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash()
	{
		return "473555c1feb2628539792322f499a965";
	}

	public String getDefinitionAppliesToClass()
	{
		return "Embed-MappingParams";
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
	 * Builds a fresh two-element array of ruleset name and version from traceInfo on each call.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}

	/**
	 * Both context fields point to the same object afterwards; myStepPage and pz_CurrentRuleKey
	 * are cleared for the next run.
	 */
	public void cleanForReuse(PegaAPI aContext)
	{
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	/**
	 * Input query that allows missing-property exceptions, unlike compositePropClassQuery, which
	 * resolves the target.
	 */
	private static final ScalarValueQuery pageRefQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyPageRef").buildScalarValueQuery();
	private static final PropertyQuery allowMissingCompositePropClassQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyCompositePropClass").buildPropertyQuery();
	private static final PropertyQuery compositePropClassQuery = FUAUtil.createQueryBuilder().scalarProperty("pyCompositePropClass").buildPropertyQuery();
	private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYCOMPOSITEPROPCLASS! #20180713T135814.717 GMT", "Embed-MappingParams .pyCompositePropClass ", "Pega-IntegrationArchitect", "08-01-01", "20190514T131108.449 GMT");
}
