/*
 * Computes a text field from a numeric clipboard property: it reads CurrentWeekKPIPerActionItem on
 * the primary page, splits it into whole hours and leftover whole minutes, and writes text such as
 * "1 h 30 m" into CurrentWeekTotalTime. The engine calls perform(), which resolves the target
 * through the static property query and reads the input through the static scalar query. It then
 * sets and optionally validates the target, and maps failures to messages, logs or rethrows.
 * cleanForReuse must run before each reuse, because perform() depends on the context fields it
 * sets.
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

/**
 * The constructor and the reuse hook share one context, so an instance can be pooled and rebound
 * without being rebuilt.
 */
public class ra_action__currentweektotaltime__categories___actionitemdetails___4d34f0cf1f8d9215a669bd2c0b3ede31
 extends AbstractFUASupport implements Activity, FUASupport
, FUAReusable
{
	/**
	 * Binds the context right away so that perform() can run on a newly built instance.
	 */
	public ra_action__currentweektotaltime__categories___actionitemdetails___4d34f0cf1f8d9215a669bd2c0b3ede31(PegaAPI aContext) {
		cleanForReuse(aContext);
	}

	private static final LogHelper oLog=new LogHelper("Rule_Declare_Expressions._CurrentWeekTotalTime._Categories___ActionItemDetails__.PegaAES_Data_Scorecard_Snapshot.Action");
	/**
	 * Set at the start of each perform() call and cleared by cleanForReuse, so it only holds the
	 * primary page of the current run.
	 */
	public com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage = null; 
	String currentRuleKey ="";
	/**
	 * A parameter, if present, can change how missing inputs are handled; the target property is
	 * resolved before evaluation so the error handlers can report against it.
	 */
	public void perform() {
		boolean pzAllowMissingProperties;
		{
			// The parameter is read only when a parameter page exists, and a missing or empty
			// value keeps the default of true.
			String pzAllowMissingPropertiesString = (tools.getParameterPage()!=null ? tools.getParamValue("bAllowMissingProperties") :null);
			pzAllowMissingProperties = true;
			if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
				pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
			}

		}
		myStepPage = tools.getPrimaryPage();
		ClipboardProperty currentProperty = null;
		boolean evaluationResult = false;
		try {
			ClipboardProperty theProperty = propertyQuery.resolve(tools, myStepPage);
			currentProperty = theProperty;

			// Registers the target with the inference engine so that later engine calls, such as
			// the debug result lookup, refer to this property.
			tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

			// The prior backward-chaining setting is captured before it may be forced on, so the
			// finally block and the chaining handler can restore it.
			boolean pzOriginalBCValue = pega.isBackwardChaining();
			if (!pzAllowMissingProperties) {
				pega.setBackwardChaining(true);
			}
			try {
				// evaluationResult is false at this point on every path, so this block always
				// runs.
				if (!evaluationResult) {
					if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
						pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT","@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,'down')+' h '+@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,'down')*3600000),60000,0,'down')+' m'", false, 	myStepPage, null, null);
					
					}
					if(oLog.isDebugEnabled()){
						oLog.debug("@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,\"down\")+\" h \"+@divide((@toDecimal(.CurrentWeekKPIPerActionItem)-@divide(@toDecimal(.CurrentWeekKPIPerActionItem),3600000,0,\"down\")*3600000),60000,0,\"down\")+\" m\"");
					}
					
					
					// Each divide call is resolved by name, at scale 0 with mode 'down', and the
					// input is read three times. If 'down' cuts toward zero, 5,430,000 gives 1
					// hour; 5,430,000 minus 3,600,000 is 1,830,000, which over 60,000 gives 30;
					// the result is "1 h 30 m".
					String expressionValue =  (((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).format(-1, -1)) + ((" h ") + (((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{((BigDecimal)pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}))           .subtract(((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(3600000L))), BigDecimal.valueOf(60000L), Integer.valueOf(0), "down"})).format(-1, -1))) + (" m");
					
					// The value is stored before validation, so a failed validation below only
					// logs and leaves the new value in place.
					theProperty.setValue(expressionValue);					
					
					// Boolean.valueOf yields false for null or any text other than "true" in any
					// letter case, so validation runs unless the setting is exactly true.
					boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();
					if (!isTargetValidationDisabled) {
						oLog.debug("Declare Expression Validation Begins");
						boolean isTargetValid = tools.getDictionary().validate(theProperty, false, true);
						if (!isTargetValid) {
							String propName = theProperty.getName();
							
							String className = "";
							if (theProperty.getParentPage() != null) {
								className = theProperty.getParentPage().getClassName();
							}
							
							oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",  propName, className));
						}
					}
					
				}
			} catch (ChainingException ce) {
				// When missing properties are not allowed, a chaining failure only restores
				// backward chaining and is swallowed; otherwise it propagates to the outer
				// handler.
				evaluationResult = true;
				if (!pzAllowMissingProperties)
					pega.setBackwardChaining(pzOriginalBCValue);
				else
					throw ce;
			} catch (StalePropertyReferenceException e) {
				evaluationResult = false;
				// A stale reference or missing parent backs out the worst step status and ends the
				// evaluation quietly, without setting the target.
				tools.getStepStatus().backoutWorst();
			} catch (NoSuchParentForReferenceException e) {
				evaluationResult = false;
				tools.getStepStatus().backoutWorst();
			} catch (ActivityTerminateException e) {
				evaluationResult = false;
				// Rethrown so that the outer RuntimeException handler can turn it into a
				// constraint message during input processing.
				throw e;
			} catch (RuntimeException e) {
				evaluationResult = false;
				throw e;
			} finally {
				// Restoring the setting here covers every exit path, including rethrown
				// exceptions.
				if (!pzAllowMissingProperties)
					pega.setBackwardChaining(pzOriginalBCValue);
			}
		} catch (InvalidValueException e) {
		} catch (ChainingException ce) {
			// Rethrown at once so that the broader RuntimeException handler below never reaches
			// it.
			throw ce;
		} catch (IndeterminateConditionalException ice) {
			// Only an indeterminate condition caused by an invalid value is turned into a
			// not-executed message on the primary page, or into an error log if there is no
			// primary page; every other cause is rethrown.
			Throwable thrCause = ice.getCause();
			if (thrCause != null) {
				if (thrCause instanceof InvalidValueException) {
					ClipboardPage cpPrimary = tools.getPrimaryPage();
					if (cpPrimary != null) {
						cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT\t"
								+ thrCause.getMessage());
						if (oLog.isWarnEnabled()) {
							oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT\t"
									+ thrCause.getMessage(), ice);
						}
					} else {
						oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT\t"
								+ thrCause.getMessage(), ice);
					}
				} else {
					throw ice;
				}
			} else {
				throw ice;
			}
		} catch (RuntimeException re) {
			// During input processing with a resolved target, the failure becomes a constraint
			// message on that property instead of an exception. An ArithmeticException is still
			// rethrown when the engine is set to ignore arithmetic errors.
			if (currentProperty != null && pega.isInputProcessing()) {
				if (!(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
					String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..CurrentWeekTotalTime..Categories().ActionItemDetails()\t"
							+ re.toString();
					tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
					oLog.error(message, re);
				} else {
					throw re;
				}
			} else {
				throw re;
			}
		} catch (com.lanritec.belvarex.pub.context.PRSecurityException se) {
			// Security failures follow the same rule, with no arithmetic exception: they are
			// reported on the target during input processing and rethrown otherwise.
			if (currentProperty != null && pega.isInputProcessing()) {
				String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..CurrentWeekTotalTime..Categories().ActionItemDetails()\t"
						+ se.toString();
				tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
				oLog.error(message, se);
			} else {
				throw se;
			}
		} finally {
			// The result is logged only when the target was resolved, since the engine lookup
			// needs a property.
			if (currentProperty != null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
				}
			}
		}
	}
	/**
	 * Both lifecycle hooks are empty because the instance holds no resources beyond its context
	 * and per-run fields.
	 */
	public void fuaInit() {
	}
	public void fuaDestroy() {
	}
	/**
	 * The single rule key this class reports as used; it points to the same expression it
	 * implements.
	 */
	private static final String []oDependencies={ "Rule-Declare-Expressions:.CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()" };
	public String[] getUsedRules() {
		return oDependencies;
	}
	/**
	 * Dependency metadata for this expression, returned unchanged by getDependentRuleInfos().
	 */
	private static final DependentRuleInfo[]oDependentRuleInfos={ new DependentRuleInfo(".CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()","Rule-Declare-Expressions","PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT", "!.CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()", true, false,"ABSOLUTE_ULTIMATE_STEP_PAGE",934799103) };
	public DependentRuleInfo[] getDependentRuleInfos() {
	return oDependentRuleInfos;
	}
	/**
	 * A fixed content hash that identifies the generated body.
	 */
	public static String getFUAContentHash() {
	return "b7e8206470aecbaf6ba14d5818853395";
	}
	public String getDefinitionAppliesToClass() { return "PegaAES-Data-Scorecard-Snapshot"; }
	public String getAspect() { return "Action"; }
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return traceInfo; }

	/**
	 * Builds a new two-element array on each call, holding the ruleset name and version from
	 * traceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()} ;
	}
	/**
	 * Resets the per-run state and binds both context fields to the same object, so a pooled
	 * instance starts clean.
	 */
	public void cleanForReuse(PegaAPI aContext){
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		currentRuleKey = "";
	}

 private static final PropertyQuery allowMissingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekTotalTime").buildPropertyQuery();
 /**
  * Resolves the target property with no missing-property allowance, so a missing target is not
  * masked here.
  */
 private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekTotalTime").buildPropertyQuery();
 /**
  * Allows a missing-property exception when reading the input, so an absent value is handled by
  * the engine rather than failing the lookup.
  */
 private static final ScalarValueQuery scalarValueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekKPIPerActionItem").buildScalarValueQuery();
	/**
	 * Shared trace metadata, used by the trace event in perform() and by the unqualified-version
	 * accessors.
	 */
	private static final RuleTraceInfo traceInfo=new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .CURRENTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.491 GMT","PegaAES-Data-Scorecard-Snapshot .CurrentWeekTotalTime .Categories().ActionItemDetails()","PegaAES","09-01-01","20210617T022320.491 GMT");
 	

}
