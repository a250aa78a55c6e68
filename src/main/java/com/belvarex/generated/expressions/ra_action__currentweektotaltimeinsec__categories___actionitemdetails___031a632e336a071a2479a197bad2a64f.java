/*
 * Computes the target property CurrentWeekTotalTimeinSec on the primary page from the source
 * property CurrentWeekKPIPerActionItem, which it treats as a count of milliseconds. The class is a
 * reusable activity: the constructor or cleanForReuse binds a context to the tools and pega fields
 * before perform runs. perform resolves the target, evaluates the arithmetic, stores an int result
 * and optionally validates it. Backward chaining can be switched on for the evaluation and is put
 * back afterwards. Most exceptions either leave the target unchanged, turn into a message, or are
 * rethrown depending on type and on whether input processing is active.
 */
package com.belvarex.generated.expressions;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class ra_action__currentweektotaltimeinsec__categories___actionitemdetails___031a632e336a071a2479a197bad2a64f extends com.lanritec.belvarex.priv.AbstractFUASupport implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable
{
	// Constructor
	public ra_action__currentweektotaltimeinsec__categories___actionitemdetails___031a632e336a071a2479a197bad2a64f (PegaAPI aContext)
	{
		// Binding the context here means a fresh instance can call perform immediately; pooled
		// instances get the same binding through cleanForReuse.
		cleanForReuse(aContext);
	}

	/** Logger */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Declare_Expressions._CurrentWeekTotalTimeinSec._Categories___ActionItemDetails__.PegaAES_Data_Scorecard_Snapshot.Action");

	//  Step Page for factored expression step
	public ClipboardPage myStepPage = null;
	/** Dynamic rule or property key */
	String pz_CurrentRuleKey = "";

	/**
	* Evaluates the declare expression and stores the result in the target property.
	**/
	public void perform()
	{
		// A missing parameter page or an empty value keeps the default of true, so only an
		// explicit false value turns on backward chaining below.
		String pzAllowMissingPropertiesString =
			tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
		boolean pzAllowMissingProperties = true;
		if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
		{
			pzAllowMissingProperties =
				tools.interpretBoolean(pzAllowMissingPropertiesString);
		}

		// The primary page is both where the target is resolved and where the source value is
		// read, so the expression acts on one page only.
		myStepPage = tools.getPrimaryPage();
		ClipboardProperty currentProperty = null;
		boolean evaluationResult = false;

		try
		{
			ClipboardProperty resolvedProperty = null;
			// Resolved before any arithmetic so the catch blocks below can attach messages to this
			// property; if resolution throws, currentProperty stays null.
			resolvedProperty = propertyQuery.resolve(tools, myStepPage);
			currentProperty = resolvedProperty;
			
			// Registers the resolved property as the current target with the inference helpers
			// before the expression is evaluated.
			tools.getInfEngUtils().setCurrentTargetProperty (currentProperty);

			// Save current backward chaining state
			boolean pzOriginalBCValue = pega.isBackwardChaining();

			// When missing properties are not allowed, chaining is forced on so a missing source
			// value can be computed on demand; the saved flag is restored in both the chaining
			// catch and the finally.
			if (!pzAllowMissingProperties)
			{
				// Set Backward Chaining
				pega.setBackwardChaining(true);
			}

			try
			{
				if (!evaluationResult)
				{

					if (pega.isTraceEnabled("Declare Expression", oTraceInfo))
					{
						pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT", "@round(@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,'down')*3600000-@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,'down')*3600000),60000,0,'down')*60000),1000))", false, myStepPage, null, null);
					}
					if (oLog.isDebugEnabled())
					{
						oLog.debug("@round(@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,\"down\")*3600000-@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,\"down\")*3600000),60000,0,\"down\")*60000),1000))");
					}

					// The source is read and converted four times. With x its decimal value, h = x
					// divided by 3600000 at scale 0 rounded down, and r = x - h*3600000. Then m =
					// r divided by 60000 at scale 0 rounded down. The result is round((r -
					// m*60000) / 1000), converted to int. Example: x = 3723456 gives h = 1, r =
					// 123456, m = 2, 123456 - 120000 = 3456, 3.456 seconds, result 3. This is the
					// seconds field within the minute, not the whole duration in seconds.
					int roundedValue = com.lanritec.belvarex.priv.FUAUtil.intValue((BigDecimal) pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDec6479e0195f6b35f17f2ac30d103972d9", "divide", null, null, new Object[]{((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), 0, "down"})).multiply(BigDecimal.valueOf(3600000L))).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), 0, "down"})).multiply(BigDecimal.valueOf(3600000L))), BigDecimal.valueOf(60000L), 0, "down"})).multiply(BigDecimal.valueOf(60000L))), BigDecimal.valueOf(1000L)})}));
					// The value is stored before validation, so a failed validation below only
					// logs and leaves the new value in place.
					resolvedProperty.setValue(roundedValue);

					// disable target validation through the setting declareexp/target/validation/disable
					boolean isTargetValidationDisabled = java.lang.Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
					// Boolean.valueOf of an absent setting gives false, so validation runs unless
					// the setting is present and true.
					if (!isTargetValidationDisabled)
					{
						oLog.debug("Declare Expression Validation Begins");
						boolean isTargetValid=  tools.getDictionary().validate(resolvedProperty, false,true);
						if (!isTargetValid)
						{
							String propName = resolvedProperty.getName();
							String className = resolvedProperty.getParentPage() != null ? resolvedProperty.getParentPage().getClassName() : "";
							oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",propName , className));
						}
					}
				}
				return;
			}
			// Catch backward chaining exception
			catch (com.lanritec.belvarex.pub.infengine.ChainingException ce)
			{
				// A chaining failure while chaining was forced on ends evaluation quietly with the
				// target unchanged; otherwise it propagates and the outer handler rethrows it.
				evaluationResult = true;
				// The backward-chaining flag is restored here and, on every path, in the finally
				// block below.
				if (!pzAllowMissingProperties)
				{
					pega.setBackwardChaining(pzOriginalBCValue);
					return;
				}
				else
				{
					throw ce;
				}
			}
			// Catch Missing or Stale Property Reference Exception in Condition
			catch (com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException mpre)
			{
				evaluationResult = false;
				// A stale or parentless reference backs out the worst step status and returns,
				// leaving the target untouched rather than failing the caller.
				tools.getStepStatus().backoutWorst();
				return;
			}
			catch (com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException mpre)
			{
				evaluationResult = false;
				tools.getStepStatus().backoutWorst();
				return;
			}
			catch (com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate)
			{
				evaluationResult = false;
				// Terminations and other runtime errors are rethrown so the outer handlers can
				// decide, with the target known, whether to record or propagate them.
				throw ate;
			}
			catch (java.lang.RuntimeException re)
			{
				evaluationResult = false;
				throw re;
			}
			finally
			{
				// Runs on every exit from the inner block, including the returns, so the chaining
				// flag cannot stay forced on after perform.
				if (!pzAllowMissingProperties)
				{
					pega.setBackwardChaining(pzOriginalBCValue);
				}
			}
		}
		catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ivex)
		{
			// invalid values leave the target unchanged
		}
		catch (com.lanritec.belvarex.pub.infengine.ChainingException ce)
		{
			// Rethrown explicitly so the broader RuntimeException handler below cannot turn a
			// chaining failure into a constraint message.
			throw ce;
		}
		catch (com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException ice)
		{
			Throwable thrCause = ice.getCause();
			// Only an indeterminate condition caused by an invalid value is absorbed; any other
			// cause, or none, is rethrown.
			if (thrCause==null || !(thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException))
			{
				throw ice;
			}
			else
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardPage cpPrimary = tools.getPrimaryPage();
				if (cpPrimary != null)
				{
					// The message joins the not-executed marker, the rule key and the cause text
					// with tabs, attached to the primary page so the failure is visible on the
					// page.
					cpPrimary.addMessage("Declarative-NotExecuted"+"\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT"+"\t"+thrCause.getMessage());
					if (oLog.isWarnEnabled())
					{
						oLog.warn("Declarative-NotExecuted"+"\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT"+"\t"+thrCause.getMessage(), ice);
					}
				}
				else
				{
					// Without a primary page there is nowhere to attach the message, so it is only
					// logged, at error level.
					oLog.error("Declarative-NotExecuted"+"\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT"+"\t"+thrCause.getMessage(), ice);
				}
				return;
			}
		}
		catch (java.lang.RuntimeException re)
		{
			// A runtime error becomes a constraint message on the target only when the target was
			// resolved and input is being processed; an arithmetic error is rethrown instead when
			// the inference helpers ignore arithmetic exceptions.
			if (currentProperty != null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof java.lang.ArithmeticException))
			{
				String message = "ChainingException"+"\t"+"Rule-Declare-Expressions"+"\t"+"PegaAES-Data-Scorecard-Snapshot..CurrentWeekTotalTimeinSec..Categories().ActionItemDetails()"+"\t"+re.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, re);
			}
			else
			{
				throw re;
			}
		}
		catch (com.lanritec.belvarex.pub.context.PRSecurityException se)
		{
			// Security errors follow the same rule, without the arithmetic case.
			if (currentProperty != null && pega.isInputProcessing())
			{
				String message = "ChainingException"+"\t"+"Rule-Declare-Expressions"+"\t"+"PegaAES-Data-Scorecard-Snapshot..CurrentWeekTotalTimeinSec..Categories().ActionItemDetails()"+"\t"+se.toString();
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
			// Runs after every outcome; the logged value is whatever the target holds, which may
			// be its previous value if evaluation was abandoned.
			if (currentProperty != null && oLog.isDebugEnabled())
			{
				oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
			}
		}
	}

	// FUASupport methods:
	public void fuaInit()
	{ 
	}

	public void fuaDestroy()
	{ 
	}

	/**
	 * Static and returned as the same array on every call, so callers share a single instance.
	 */
	private static final java.lang.String[] oDependencies = { "Rule-Declare-Expressions:.CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()" };

	public java.lang.String[] getUsedRules()
	{
		return oDependencies;
	}

	/**
	 * Describes the one rule this class depends on, in the same key form used by the trace info
	 * and messages.
	 */
	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = { new com.lanritec.belvarex.priv.generator.DependentRuleInfo(".CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()", "Rule-Declare-Expressions", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT", "!.CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -466138694) };

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	public static java.lang.String getFUAContentHash()
	{ 
		return "0ef2def13a1c35bb17dd339c6e475cc5";
	}

	public java.lang.String getDefinitionAppliesToClass()
	{
		return "PegaAES-Data-Scorecard-Snapshot";
	}


	public java.lang.String getAspect()
	{
		return "Action";
	}


	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return oTraceInfo;
	}

	public static java.lang.String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array on each call: rule set name first, then its version, both
		// from the shared trace info.
		return new String[]{ oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
	}

	// FUAReusable methods:
	public void cleanForReuse(PegaAPI aContext)
	{
		// tools and pega are set to the same context object, so both refer to one runtime.
		tools = aContext;
		pega = aContext;
		// Clearing the step page keeps a reused instance from acting on the page of an earlier run
		// before perform sets it again.
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	/**
	 * Built once per class and shared by all instances; the target query used in perform is the
	 * one without the missing-property option.
	 */
	private static final com.lanritec.platform.clipboard.query.PropertyQuery allowMissingPropertyQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekTotalTimeinSec").buildPropertyQuery();
	/**
	 * Allows a missing-property exception while reading the source, so an absent
	 * CurrentWeekKPIPerActionItem surfaces as an exception for the handlers in perform.
	 */
	private static final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekKPIPerActionItem").buildScalarValueQuery();
	private static final com.lanritec.platform.clipboard.query.PropertyQuery propertyQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekTotalTimeinSec").buildPropertyQuery();

	/**
	 * Shared trace descriptor used for tracing in perform and for the rule set name and version
	 * returned above.
	 */
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.507 GMT", "PegaAES-Data-Scorecard-Snapshot .CurrentWeekTotalTimeinSec .Categories().ActionItemDetails()", "PegaAES", "09-01-01", "20210617T022320.507 GMT");
}
