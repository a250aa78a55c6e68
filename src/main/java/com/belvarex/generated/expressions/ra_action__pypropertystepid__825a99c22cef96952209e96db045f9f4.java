/*
 * Computes one target property, pyPropertyStepId, on the primary page as a declare expression and
 * writes the result back to it. perform reads the optional bAllowMissingProperties parameter,
 * resolves the target through propertyQuery_3, and stores in it the String returned by the
 * pxGetTreeSubscript method call. Unless a system setting turns validation off, it then validates
 * the target. Each failure is mapped either to a rethrow, a backout, a page message or a
 * constraint message on the target. The static queries, dependency list and trace info are shared
 * by every instance, and cleanForReuse resets the per-run fields so an instance can be run again.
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

public class ra_action__pypropertystepid__825a99c22cef96952209e96db045f9f4 extends AbstractFUASupport
        implements Activity, FUASupport, FUAReusable {
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._pyPropertyStepId..Embed_ModelParams.Action");

    /**
     * Delegates to cleanForReuse so that a new instance and a reused one start from the same field
     * state.
     */
    public ra_action__pypropertystepid__825a99c22cef96952209e96db045f9f4(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Set to the primary page at the start of each perform. It is cleared only by cleanForReuse.
     */
    public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";

    @Override
    public void perform() {
        // The parameter is read only when a parameter page exists. A null or empty value keeps the
        // default of true, and any other value goes through interpretBoolean.
        String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? (String) tools.getParamValue("bAllowMissingProperties") : null;
        boolean pzAllowMissingProperties = true;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null; //For RULE-DECLARE-EXPRESSIONS Embed-ModelParams pyPropertyStepId Action
        boolean evaluationResult = false; // Contains the evaluation value
        try {
            // If the property cannot be resolved, currentProperty stays null. The outer
            // RuntimeException and PRSecurityException handlers then rethrow instead of adding a
            // constraint message.
            ClipboardProperty stepProperty = ((propertyQuery_3.resolve(tools, myStepPage)));
            currentProperty = stepProperty;
            // Registers the target before evaluation starts, so the engine knows which property is
            // being computed while the method call runs.
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
            // Backward chaining is forced on only when missing properties are disallowed. The
            // saved value is restored when the evaluation below ends.
            boolean pzOriginalBCValue = pega.isBackwardChaining();
            // Backward chaining is switched on only in strict mode, when missing properties are
            // disallowed. When they are allowed, the current setting is left untouched.
            if (!pzAllowMissingProperties)
                pega.setBackwardChaining(true);
            try {
                {   //start of Block
                    // evaluationResult is still false here because nothing assigns it before this
                    // point, so the else branch is the one that runs.
                    if (evaluationResult) {

                    } else {
                        if (pega.isTraceEnabled("Declare Expression",oTraceInfo_0))pega.logTraceEvent("Declare Expression", "Expression", null,oTraceInfo_0, "RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT", "@pxGetTreeSubscript(tools)", false, myStepPage, null, null);
                        if(oLog.isDebugEnabled()) {
                            oLog.debug("@pxGetTreeSubscript(tools)");
                        }
                        // The method is resolved by its signature key and given tools as its only
                        // argument. Its result is cast to String and can be null.
                        String treeSubscript = (String)pega.resolveMethodCall("pxGetTreeSubscript--(PublicAPI)","pxGetTreeSubscript", null, null, new Object[]{tools} );
                        stepProperty.setValue(treeSubscript);
                        // Boolean.valueOf gives true only for "true" in any letter case. A missing
                        // or null setting therefore leaves validation on.
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
                        if(!isTargetValidationDisabled){
                            oLog.debug("Declare Expression Validation Begins");
                            // A failed validation is only logged with the property and class
                            // names. The value set above stays on the page.
                            boolean isTargetValid = tools.getDictionary().validate(stepProperty, false, true);
                            if(!isTargetValid){
                                String propName = stepProperty.getName();
                                String className = stepProperty.getParentPage()!=null?stepProperty.getParentPage().getClassName():"";
                                // The class name is an empty string when the target has no parent
                                // page, so the log line is still written.
                                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                            }
                        }
                    }
                }
            } catch (ChainingException ce) {
                // In strict mode the exception is absorbed and chaining is restored at once. The
                // finally block below restores it a second time. When missing properties are
                // allowed, the exception is rethrown to the outer handler.
                evaluationResult = true;
                if (!pzAllowMissingProperties)
                    pega.setBackwardChaining(pzOriginalBCValue);
                else
                    throw ce;
            } catch (StalePropertyReferenceException sre) {
                evaluationResult = false;
                // The step status is backed out and perform then returns normally, with no
                // exception and no message on the target.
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
                // Restores the saved chaining flag on every exit from the inner try, including
                // rethrows. This stops strict mode from leaking into later rules.
                if (!pzAllowMissingProperties)
                    pega.setBackwardChaining(pzOriginalBCValue);
            }
        } catch (InvalidValueException ive) {
        } catch (ChainingException ce) {
            // Caught ahead of the general RuntimeException handler, so the exception is passed on
            // unchanged rather than turned into a constraint message.
            throw ce;
        } catch (IndeterminateConditionalException ice) {
            // Only an IndeterminateConditionalException caused by an InvalidValueException is
            // absorbed. Any other cause, including none, is rethrown.
            Throwable thrCause = ice.getCause();
            if (thrCause != null && thrCause instanceof InvalidValueException) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null) {
                    // The message has three tab-separated parts: the literal
                    // Declarative-NotExecuted, the rule key, and the cause message.
                    cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT").append("\t").append(thrCause.getMessage()).toString());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT").append("\t").append(thrCause.getMessage()).toString() ,ice);
                    }
                    // The outer finally block still runs before this return, so the debug result
                    // line is logged.
                    return;
                } else {
                    oLog.error(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT").append("\t").append(thrCause.getMessage()).toString() ,ice);
                    return;
                }
            } else {
                throw ice;
            }
        } catch (RuntimeException re) {
            // A constraint message is recorded only when a target exists and input processing is
            // active. For example, an ArithmeticException while ignoreArithmeticException() is
            // true makes the last clause false, so the exception is rethrown.
            if (currentProperty != null && pega.isInputProcessing() && (! tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
                String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("Embed-ModelParams").append("..").append("pyPropertyStepId").append(".").append("\t").append(re.toString()).toString();
                // Attaches the tab-separated text to the target property rather than throwing,
                // then logs the same text at error level.
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message ,re);
            } else {
                throw re;
            }
        } catch (PRSecurityException se) {
            // Security failures follow the same rule as the handler above, with no
            // ArithmeticException exemption.
            if (currentProperty != null && pega.isInputProcessing()) {
                String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("Embed-ModelParams").append("..").append("pyPropertyStepId").append(".").append("\t").append(se.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message ,se);
            } else {
                throw se;
            }
        }finally {
            // Runs on every exit path, including rethrows. It reads the target's value back
            // through the inference utilities rather than from a local.
            if(currentProperty!=null && oLog.isDebugEnabled()) {
                oLog.debug(new StringBuilder("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
            }
        }
    }



    /**
     * Both lifecycle hooks are empty, so an instance needs no setup or teardown beyond
     * cleanForReuse.
     */
    @Override
    public void fuaInit() { } // implementation of FUASupport method


    @Override
    public void fuaDestroy() { } // implementation of FUASupport method

    private static final String[] oDependencies = {"Rule-Declare-Expressions:.PYPROPERTYSTEPID!"}; // cached return



    @Override
    public String[] getUsedRules() {
        // Returns the shared static array itself, so every caller receives the same instance.
        return oDependencies;
    }

    /**
     * A single entry, matching the one key in oDependencies.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo(".PYPROPERTYSTEPID!", "Rule-Declare-Expressions", "EMBED-MODELPARAMS", false, "", "Pega-Desktop", "08-01-01", "RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT", "!.PYPROPERTYSTEPID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1537152756) }; // cached return

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Static, so it can be read without creating an instance.
     */
    public static String getFUAContentHash() {
        return "50defab8d4c2d56776ac417f591d5247";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "Embed-ModelParams";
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
        // Builds a new two-element array on each call, holding the rule set name followed by its
        // version.
        return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // tools and pega are both set to the same context object. The two names are used for
        // different kinds of calls in perform.
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    private static final PropertyQuery propertyQuery_1 = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyPropertyStepId").buildPropertyQuery();
    /**
     * The only query that perform uses. It resolves the target property against the step page.
     */
    private static final PropertyQuery propertyQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("pyPropertyStepId").buildPropertyQuery();
    /**
     * Used both as the trace gate in perform and as the source for the rule-set accessors.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS EMBED-MODELPARAMS .PYPROPERTYSTEPID! #20180713T135046.269 GMT","Embed-ModelParams .pyPropertyStepId ","Pega-Desktop","08-01-01","20190514T131109.602 GMT");
}
