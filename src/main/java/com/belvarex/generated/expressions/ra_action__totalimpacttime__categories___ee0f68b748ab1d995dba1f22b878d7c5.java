/*
 * Computes the text property TotalImpactTime on the primary page from the millisecond count in
 * CurrentWeekKPIPerCategory, writing it as hours, minutes and seconds. The constructor passes its
 * context to cleanForReuse, which can run again when the instance is reused, and then perform does
 * the work. perform resolves the target property, evaluates the expression, stores the text and
 * validates it unless a setting turns validation off. Static query objects locate both properties
 * on the step page, and static rule data (dependencies, trace info, applies-to class, aspect)
 * comes back from the accessor methods. Exceptions are either turned into page or property
 * messages or rethrown, depending on their type and on whether input processing is active.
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
 * Per-run state is held only in myStepPage and pz_CurrentRuleKey, and cleanForReuse resets both,
 * so one instance can serve several evaluations one after another.
 */
public class ra_action__totalimpacttime__categories___ee0f68b748ab1d995dba1f22b878d7c5 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

    // static final declarations
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._TotalImpactTime._Categories__.PegaAES_Data_Scorecard_Snapshot.Action");

    // constructor - stores parameter passed in here so it can be referenced
    public ra_action__totalimpacttime__categories___ee0f68b748ab1d995dba1f22b878d7c5(PegaAPI aContext)
    {cleanForReuse(aContext);}

    // variables (text)
    public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";

    public void perform() // method starts
    {
        // The parameter is read only when a parameter page exists. A null page or a blank value
        // keeps the default of true, which leaves backward chaining as the caller set it.
        String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
        boolean pzAllowMissingProperties = true;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        }

        // The primary page is the step page for every query below. It replaces the null that
        // cleanForReuse left.
        myStepPage = tools.getPrimaryPage();

        ClipboardProperty currentProperty = null;
        boolean evaluationResult = false;
        try {
            // Locates TotalImpactTime on the step page and registers it as the current target, so
            // the outer finally block can read its value back. If resolve throws, currentProperty
            // stays null, and the outer catch blocks test for that.
            ClipboardProperty resolvedProperty = totalImpactTimeQuery.resolve(tools, myStepPage);
            currentProperty = resolvedProperty;
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

            // The caller's setting is captured before any change, so both the catch block and the
            // finally block restore exactly what was there before.
            boolean pzOriginalBCValue = pega.isBackwardChaining();

            if (!pzAllowMissingProperties) {
                // turn on backward chaining; the original value is restored when the evaluation ends
                pega.setBackwardChaining(true);
            }
            try {

				// Formats the milliseconds in .CurrentWeekKPIPerCategory as "<h> h <m> m <s> s"
				if (!evaluationResult) {
				  		// The trace event is logged only when the tracer is watching declare
				  		// expressions for this rule. The rule key and the expression text are
				  		// fixed strings passed to it.
				  		if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
				        String key = "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT";
				        pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, key, "@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,'down')+' h '+@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,'down')*3600000),60000,0,'down')+' m '+@round(@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide((@toDecimal(.CurrentWeekKPIPerCategory)),3600000,0,'down')*3600000-@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,'down')*3600000),60000,0,down)*60000),1000,0,'down'))+' s'", false, myStepPage, null, null);
					  		}

				    if (oLog.isDebugEnabled()) {
				        oLog.debug("@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,\"down\")+\" h \"+@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,\"down\")*3600000),60000,0,\"down\")+\" m \"+@round(@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide((@toDecimal(.CurrentWeekKPIPerCategory)),3600000,0,\"down\")*3600000-@divide((@toDecimal(.CurrentWeekKPIPerCategory)-@divide(@toDecimal(.CurrentWeekKPIPerCategory),3600000,0,\"down\")*3600000),60000,0,down)*60000),1000,0,\"down\"))+\" s\"");
				    }

				    // Every term reads CurrentWeekKPIPerCategory again as a decimal and divides at
				    // scale zero with 'down' rounding, so each part is truncated. For 3725000:
				    // hours = 3725000/3600000 = 1; minutes = (3725000 - 1*3600000)/60000 =
				    // 125000/60000 = 2; seconds = (125000 - 2*60000)/1000 = 5. The result is "1 h
				    // 2 m 5 s".
				    String resultString = (
				((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).format(-1, -1) + " h " +
				((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(3600000L))), BigDecimal.valueOf(60000L), Integer.valueOf(0), "down"})).format(-1, -1) + " m " +
				((BigDecimal) pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] {pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(3600000L))).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal) pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[] {pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[] {currentWeekKpiQuery.resolveToString(tools, myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(3600000L))), BigDecimal.valueOf(60000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(60000L))), BigDecimal.valueOf(1000L), Integer.valueOf(0), "down"})})).format(-1, -1) + " s");

				    // The text is stored before validation, so a failed validation leaves the
				    // value in place and only logs an error.
				    resolvedProperty.setValue(resultString);

				    // Validation runs unless the dynamic setting
				    // declareexp/target/validation/disable reads as true. Boolean.valueOf gives
				    // false for any other string, including null, so validation is on by default.
				    boolean isTargetValidationDisabled = Boolean
				            .valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
				    if (!isTargetValidationDisabled) {
				        oLog.debug("Declare Expression Validation Begins");
				        boolean isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
				        if (!isTargetValid) {
				            String propName = resolvedProperty.getName();
				            // A property with no parent page is reported with an empty class name
				            // instead of failing the log call.
				            String className = resolvedProperty.getParentPage() != null ? resolvedProperty.getParentPage().getClassName() : "";

				            oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
				        }
				    }
				}
                // END - action logic
            }
            catch (ChainingException ce) {
                // When missing properties are not allowed, a chaining failure ends the evaluation
                // quietly with backward chaining restored. Otherwise it goes to the outer handler,
                // which rethrows it.
                evaluationResult = true;
                if (!pzAllowMissingProperties) {
                    // The caller's backward-chaining value is put back here and again in the
                    // finally block, so it never stays forced on after the method returns.
                    pega.setBackwardChaining(pzOriginalBCValue);
                    return;
                }
                throw ce;
            }
            catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                evaluationResult = false;
                // A reference that went stale or lost its parent page does not end the method. The
                // step's worst status is backed out, and control goes on to the finally blocks
                // with no value written.
                tools.getStepStatus().backoutWorst();
            }
            catch (ActivityTerminateException ate) {
                evaluationResult = false;
                throw ate;
            }
            catch (RuntimeException re) {
                // Termination and other runtime failures pass upward after the inner finally
                // restores backward chaining. Runtime failures then reach the outer
                // RuntimeException handler.
                evaluationResult = false;
                throw re;
            }
            finally {
                if (!pzAllowMissingProperties) {
                    pega.setBackwardChaining(pzOriginalBCValue);
                }
            }
        }
        catch (InvalidValueException ive) {}
        catch (ChainingException ce) {
            throw ce;
        }
        catch (IndeterminateConditionalException ice) {
            // Only an indeterminate condition caused by an invalid value is absorbed here. It
            // becomes a tab-separated Declarative-NotExecuted message with the rule key and cause
            // text, added to the primary page, or logged as an error when there is no primary
            // page. Any other cause is rethrown.
            Throwable thrCause = ice.getCause();
            if (thrCause != null && thrCause instanceof InvalidValueException) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null) {
                    cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT\t" + thrCause.getMessage());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT\t" + thrCause.getMessage(), ice);
                    }
                }
                else {
                    oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT\t" + thrCause.getMessage(), ice);
                }
            }
            else {
                throw ice;
            }
        }
        catch (RuntimeException re) {
            // The failure is rethrown when the target was never resolved, when input processing is
            // not active, or when the engine ignores arithmetic errors and this is an
            // ArithmeticException. Otherwise it is attached to the target property as a constraint
            // message and logged instead of propagating.
            if (currentProperty == null || !pega.isInputProcessing() || (tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
                throw re;
            }
            else {
                String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..TotalImpactTime..Categories()\t" + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

                oLog.error(message, re);
            }
        }
        catch (PRSecurityException se) {
            // Security exceptions follow the same rule as runtime failures, without the arithmetic
            // case.
            if (currentProperty == null || !pega.isInputProcessing()) {
                throw se;
            }
            else {
                String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..TotalImpactTime..Categories()\t" + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

                oLog.error(message, se);
            }
        }
        finally {
            // This runs on every exit path, rethrows included, and logs only when a target was
            // resolved and debug logging is on.
            if (currentProperty != null && oLog.isDebugEnabled()) {
                Object obj = tools.getInfEngUtils().getTargetPropertyValue(currentProperty);
                oLog.debug("Result = " + obj);
            }
        }
    } // Method Ends

    /**
     * No setup or teardown is needed, because cleanForReuse resets all per-run state.
     */
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    /**
     * Names the declare-expression rule this activity depends on. getUsedRules returns this same
     * static array on every call, with no copy made.
     */
    private final static String[] oDependencies =
    {"Rule-Declare-Expressions:.TOTALIMPACTTIME!.CATEGORIES()"};

    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Describes the same dependent rule with its class, ruleset and full key.
     * getDependentRuleInfos hands out this shared array directly.
     */
    private final static DependentRuleInfo[] oDependentRuleInfos =
    {new DependentRuleInfo(".TOTALIMPACTTIME!.CATEGORIES()","Rule-Declare-Expressions","PEGAAES-DATA-SCORECARD-SNAPSHOT",false,"","PegaAES","09-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT","!.TOTALIMPACTTIME!.CATEGORIES()",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1270732877)};

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * Returns a fixed hash string for the class content. It is static, so it can be read without
     * an instance.
     */
    public static String getFUAContentHash()
    {
        return "d82cb81326d032351545e36f506fd3be";
    }

    /**
     * The applies-to class matches the class named in the rule key and the trace info.
     */
    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Data-Scorecard-Snapshot";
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
     * Builds a new two-element array on each call, holding the ruleset name and then the version,
     * both taken from the static trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[]{traceInfo.getRuleSetName(),traceInfo.getRuleSetVersion()};
    }

    /**
     * Called from the constructor and again on reuse. The same context serves as both tools and
     * pega, and the per-run fields are cleared so that nothing from an earlier perform call
     * carries into the next.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;

        myStepPage = null;
        pz_CurrentRuleKey = "";

    }   // end of cleanForReuse()

    // property queries
    private final static PropertyQuery totalImpactTimeQuery = FUAUtil.createQueryBuilder().scalarProperty("TotalImpactTime").buildPropertyQuery();


    // property queries
    private final static PropertyQuery  totalImpactTimeAllowMissingQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("TotalImpactTime").buildPropertyQuery();

    // property references
    private final static ScalarValueQuery currentWeekKpiQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekKPIPerCategory").buildScalarValueQuery();

    // other objects
    private final static RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALIMPACTTIME!.CATEGORIES() #20210617T022320.569 GMT", "PegaAES-Data-Scorecard-Snapshot .TotalImpactTime .Categories()", "PegaAES", "09-01-01", "20210617T022320.569 GMT");


} // End of class
