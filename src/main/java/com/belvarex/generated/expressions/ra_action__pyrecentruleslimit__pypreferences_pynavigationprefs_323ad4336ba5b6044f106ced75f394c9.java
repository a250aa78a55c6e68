/*
 * Sets pyRecentRulesLimit on the primary page by copying the text value of pyRecentWorkLimit from
 * that page, as a declare expression. perform reads the optional bAllowMissingProperties parameter
 * and resolves the target with propertyQuery_3. It reads the source as a string through
 * scalarValueQuery_5, sets the target, and validates it unless a system setting disables that.
 * Backward chaining is forced on for the evaluation only in strict mode and is restored
 * afterwards. Failures end in a rethrow, a step backout, a message on the primary page, or a
 * constraint message on the target. cleanForReuse clears the per-run fields so the same instance
 * can serve repeated runs.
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

public class ra_action__pyrecentruleslimit__pypreferences_pynavigationprefs_323ad4336ba5b6044f106ced75f394c9 extends AbstractFUASupport
        implements Activity, FUASupport, FUAReusable {
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pyRecentRulesLimit._pyPreferences_pyNavigationPrefs.Data_Admin_Operator_ID.Action");

    /**
     * Routes construction through cleanForReuse so that fresh and recycled instances are set up
     * identically.
     */
    public ra_action__pyrecentruleslimit__pypreferences_pynavigationprefs_323ad4336ba5b6044f106ced75f394c9(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Holds the primary page for the current run. perform overwrites it on entry.
     */
    public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";

    @Override
    public void perform() {
        // An absent parameter page, or an empty parameter value, leaves missing properties
        // allowed. Only a non-empty value is passed to interpretBoolean.
        String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? (String) tools.getParamValue("bAllowMissingProperties") : null;
        boolean pzAllowMissingProperties = true;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        // Both the target and the source are resolved against this page, so the copy happens
        // within a single page.
        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null; //For RULE-DECLARE-EXPRESSIONS Data-Admin-Operator-ID pyRecentRulesLimit pyPreferences pyNavigationPrefs Action
        boolean evaluationResult = false; // Contains the evaluation value
        try {
            // A resolution failure here leaves currentProperty null. That makes both outer error
            // handlers rethrow rather than attach a constraint message.
            ClipboardProperty stepProperty = ((propertyQuery_3.resolve(tools, myStepPage)));
            currentProperty = stepProperty;
            // Marks the target as the property being computed before the source is read.
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
            // Backward chaining is forced on only when missing properties are disallowed. The
            // saved value is restored when the evaluation below ends.
            boolean pzOriginalBCValue = pega.isBackwardChaining();
            if (!pzAllowMissingProperties)
                pega.setBackwardChaining(true);
            try {
                {   //start of Block
                    // Because evaluationResult has not been changed since it was initialised to
                    // false, the else branch is taken.
                    if (evaluationResult) {

                    } else {
                        if (pega.isTraceEnabled("Declare Expression",oTraceInfo_0))pega.logTraceEvent("Declare Expression", "Expression", null,oTraceInfo_0, "RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT", ".pyRecentWorkLimit", false, myStepPage, null, null);
                        if(oLog.isDebugEnabled()) {
                            oLog.debug(".pyRecentWorkLimit");
                        }
                        // The source query was built with allowMissingPropertyException, and the
                        // value is taken as a String, which is then set on the target as is.
                        String recentWorkLimit = ((scalarValueQuery_5.resolveToString(tools, myStepPage, 'T')));
                        stepProperty.setValue(recentWorkLimit);
                        // Only a setting value of "true", in any letter case, skips validation. An
                        // unset value keeps it on.
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
                        if(!isTargetValidationDisabled){
                            oLog.debug("Declare Expression Validation Begins");
                            // An invalid target is reported in the log only. Neither the value nor
                            // the control flow changes.
                            boolean isTargetValid = tools.getDictionary().validate(stepProperty, false, true);
                            if(!isTargetValid){
                                String propName = stepProperty.getName();
                                // An empty string stands in for the class name when the target has
                                // no parent page.
                                String className = stepProperty.getParentPage()!=null?stepProperty.getParentPage().getClassName():"";
                                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                            }
                        }
                    }
                }
            } catch (ChainingException ce) {
                // In strict mode the exception is swallowed and chaining is put back at once; the
                // finally block repeats that. In lenient mode the exception is rethrown to the
                // outer handler.
                evaluationResult = true;
                if (!pzAllowMissingProperties)
                    pega.setBackwardChaining(pzOriginalBCValue);
                else
                    throw ce;
            } catch (StalePropertyReferenceException sre) {
                evaluationResult = false;
                // A stale reference or a missing parent backs out the step status and lets perform
                // finish without an error.
                tools.getStepStatus().backoutWorst();
            } catch (NoSuchParentForReferenceException npfre) {
                evaluationResult = false;
                tools.getStepStatus().backoutWorst();
            } catch (ActivityTerminateException ate) {
                evaluationResult = false;
                throw ate;
            } catch (RuntimeException re) {
                evaluationResult = false;
                throw re;
            } finally {
                // Runs on every exit from the inner try, so a rethrown exception cannot leave
                // backward chaining forced on.
                if (!pzAllowMissingProperties)
                    pega.setBackwardChaining(pzOriginalBCValue);
            }
        } catch (InvalidValueException ive) {
        } catch (ChainingException ce) {
            // Placed before the RuntimeException handler so that a chaining failure propagates as
            // is and does not become a constraint message.
            throw ce;
        } catch (IndeterminateConditionalException ice) {
            Throwable thrCause = ice.getCause();
            // The exception is absorbed only when its cause is an InvalidValueException. For
            // example, a null cause fails the check and the exception is rethrown.
            if (thrCause != null && thrCause instanceof InvalidValueException) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null) {
                    // The message is added to the primary page, with a warning logged only when
                    // warn is enabled. If there is no page, the same text goes to the error log
                    // instead.
                    cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT").append("\t").append(thrCause.getMessage()).toString());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT").append("\t").append(thrCause.getMessage()).toString() ,ice);
                    }
                    return;
                } else {
                    oLog.error(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT").append("\t").append(thrCause.getMessage()).toString() ,ice);
                    // Both branches return normally, and the outer finally still writes the debug
                    // result.
                    return;
                }
            } else {
                throw ice;
            }
        } catch (RuntimeException re) {
            // Needs a resolved target and input processing. An ArithmeticException escapes as well
            // when ignoreArithmeticException() is true; for example, a division error with that
            // flag on fails the last clause and is rethrown.
            if (currentProperty != null && pega.isInputProcessing() && (! tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
                // The text joins the class name and the three property segments with ".." and "."
                // separators, followed by a tab and the exception's toString.
                String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("Data-Admin-Operator-ID").append("..").append("pyRecentRulesLimit").append("..").append("pyPreferences").append(".").append("pyNavigationPrefs").append("\t").append(re.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message ,re);
            } else {
                throw re;
            }
        } catch (PRSecurityException se) {
            // Same conditions as the RuntimeException handler, except that no ArithmeticException
            // exemption applies.
            if (currentProperty != null && pega.isInputProcessing()) {
                String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("Data-Admin-Operator-ID").append("..").append("pyRecentRulesLimit").append("..").append("pyPreferences").append(".").append("pyNavigationPrefs").append("\t").append(se.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message ,se);
            } else {
                throw se;
            }
        }finally {
            // Reads the final target value through the inference utilities, on normal and
            // exceptional exits alike.
            if(currentProperty!=null && oLog.isDebugEnabled()) {
                oLog.debug(new StringBuilder("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
            }
        }
    }



    /**
     * No-op lifecycle hooks. All per-run state is reset in cleanForReuse instead.
     */
    @Override
    public void fuaInit() { } // implementation of FUASupport method


    @Override
    public void fuaDestroy() { } // implementation of FUASupport method

    private static final String[] oDependencies = {"Rule-Declare-Expressions:.PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS"}; // cached return



    @Override
    public String[] getUsedRules() {
        // Hands out the shared static array, not a copy.
        return oDependencies;
    }

    /**
     * One dependency record, corresponding to the single key in oDependencies.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo(".PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS", "Rule-Declare-Expressions", "DATA-ADMIN-OPERATOR-ID", false, "", "Pega-WB", "08-01-01", "RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT", "!.PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1636690584) }; // cached return

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        // A static accessor, available without an instance.
        return "89811ccfddb3c9fda26bea9b550fba8d";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "Data-Admin-Operator-ID";
    }

    @Override
    public String getAspect() {
        return "Action";
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Allocates a fresh array on every call, holding the rule set name and then the version
        // read from the trace info.
        return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // Both context fields point to the same object. Resetting myStepPage here means a reused
        // instance does not show the previous run's page before perform sets it again.
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * The source query used in perform. The 'T' argument to resolveToString is passed through
     * unchanged.
     */
    private static final ScalarValueQuery scalarValueQuery_5 = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyRecentWorkLimit").buildScalarValueQuery();
    private static final PropertyQuery propertyQuery_1 = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyRecentRulesLimit").buildPropertyQuery();
    /**
     * Resolves the target, without the allowMissingPropertyException option that the source query
     * has.
     */
    private static final PropertyQuery propertyQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("pyRecentRulesLimit").buildPropertyQuery();
    /**
     * Static trace descriptor. perform uses it to gate tracing, and the rule-set accessors read
     * their values from it.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS DATA-ADMIN-OPERATOR-ID .PYRECENTRULESLIMIT!.PYPREFERENCES.PYNAVIGATIONPREFS #20180713T131517.098 GMT","Data-Admin-Operator-ID .pyRecentRulesLimit .pyPreferences.pyNavigationPrefs","Pega-WB","08-01-01","20190514T131043.729 GMT");
}
