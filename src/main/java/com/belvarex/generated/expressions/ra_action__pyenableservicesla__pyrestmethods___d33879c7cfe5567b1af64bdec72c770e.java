/*
 * Computes a declared value for one property on the step page. perform resolves the
 * pyEnableServiceSLA target on the primary page and copies into it the string read through the
 * Top.pyEnableServiceSLA reference. It then validates the target unless a dynamic system setting
 * turns validation off. A bAllowMissingProperties parameter decides whether backward chaining is
 * forced on for the evaluation and restored afterward. Exceptions are sorted in two nested layers,
 * and the static arrays and getters describe the rule's dependencies, class, aspect and trace info
 * to the engine.
 */
package com.belvarex.generated.expressions;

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
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_action__pyenableservicesla__pyrestmethods___d33879c7cfe5567b1af64bdec72c770e extends com.lanritec.belvarex.priv.AbstractFUASupport
        implements Activity, com.lanritec.belvarex.pub.runtime.FUASupport, FUAReusable {

    /**
     * Logger shared by all instances; perform writes its debug, warn and error output here, and
     * its debug level also gates the result line in the final block.
     */
    private static final LogHelper oLog = new LogHelper(
            "Rule_Declare_Expressions._pyEnableServiceSLA._pyRESTMethods__.Rule_Service_REST.Action");

    /**
     * The constructor only delegates to cleanForReuse, so a fresh instance and a reused one start
     * from the same state.
     */
    public ra_action__pyenableservicesla__pyrestmethods___d33879c7cfe5567b1af64bdec72c770e(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Set to the primary page at the start of each perform; both the target query and the source
     * reference resolve against it, and cleanForReuse clears it.
     */
    public ClipboardPage myStepPage = null;

    String currentRuleKey = "";

    @Override
    public void perform() {

        // Without a parameter page the flag string stays null, so the default below applies.
        String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties") : null;

        // Defaults to true when the parameter is absent or empty; only a non-empty value is
        // interpreted, and a value that interpretBoolean reads as false turns backward chaining on
        // below.
        boolean pzAllowMissingProperties = true;

        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
          pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        } 



        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null;
        boolean evaluationResult;
     
        try { 
                        // Resolved first so that currentProperty is known to the outer handlers
                        // and the final debug line; if resolution throws, currentProperty stays
                        // null and the runtime and security handlers rethrow instead of recording
                        // a message.
                        ClipboardProperty targetProperty = targetPropertyQuery.resolve(tools, myStepPage);

                        currentProperty = targetProperty;
                        // Registers the target with the inference-engine utilities before
                        // evaluation starts.
                        tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

                        // The original backward chaining flag is saved so it can be put back when
                        // the evaluation ends.
                        boolean pzOriginalBCValue = pega.isBackwardChaining();
                        // Backward chaining is forced on only when missing properties are
                        // disallowed; the saved value is put back by the inner finally block and
                        // by the chaining handler.
                        if (pzAllowMissingProperties == false) pega.setBackwardChaining(true);

                        try {
                            evaluationResult = false;

                        // The trace event is emitted only when tracing is enabled for declare
                        // expressions on this rule's trace info.
                        if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                            pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT", "Top.pyEnableServiceSLA", false, myStepPage, null, null);
                        }

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Top.pyEnableServiceSLA");
                        }

                        // The source value is read from the step page and copied unchanged into
                        // the target.
                        String pyEnableServiceSLA = myStepPage.getString(pega, "Top.pyEnableServiceSLA");

                        targetProperty.setValue(pyEnableServiceSLA);

                        // Validate the target property unless disabled by the dynamic setting
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();
                        if (!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                            boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
                            // A failed validation is only logged: the value already set stays on
                            // the target and nothing is thrown; the class name falls back to empty
                            // when the target has no parent page.
                            if (!isTargetValid) {
                            	String propName = targetProperty.getName();
                            	String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";
                            	oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                            }
                        }

                    } catch (ChainingException ce) {
                            // With missing properties disallowed, a chaining failure restores the
                            // flag and ends perform quietly; otherwise it reaches the outer
                            // ChainingException clause, which rethrows it.
                            evaluationResult = true;
                            if (pzAllowMissingProperties == false) {
                                pega.setBackwardChaining(pzOriginalBCValue);
                                return;
                            } else throw ce;
                        } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                            // Stale or parentless references back out the worst step status and
                            // let perform finish normally.
                            evaluationResult = false;
                            tools.getStepStatus().backoutWorst();
                        } catch (ActivityTerminateException ate) {
                            evaluationResult = false;
                            // Termination, other runtime exceptions and errors pass unchanged to
                            // the outer handlers.
                            throw (ate);
                        } catch (RuntimeException re) {
                            evaluationResult = false;
                            throw (re);
                        } catch (Error err) {
                            throw (err);
                    } finally {
                        // Runs on every exit from the inner block, including the early return, so
                        // a forced-on backward-chaining setting does not outlive this evaluation.
                        if (pzAllowMissingProperties == false)
                            pega.setBackwardChaining(pzOriginalBCValue);
                    } 


                    } catch (InvalidValueException e) { /* do nothing */
    } catch (ChainingException ce) {
            throw (ce);
        } catch (IndeterminateConditionalException ice) {
            // Only an indeterminate result caused by an invalid value is absorbed: the message
            // goes onto the primary page with a warning log, or is logged as an error when there
            // is no primary page; any other cause is rethrown.
            Throwable thrCause = ice.getCause();
            if (thrCause != null && (thrCause instanceof InvalidValueException)) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null) {
                    cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT\t").append(thrCause.getMessage()).toString());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT\t").append(thrCause.getMessage()).toString(), ice);
                    }
                } else {
                    oLog.error(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT\t").append(thrCause.getMessage()).toString(), ice);
                }
            } else {
                throw (ice);
            }
        } catch (RuntimeException re) {
        // A runtime failure becomes a constraint message on the target, and is logged, only when a
        // target was resolved and input processing is on. An ArithmeticException is rethrown when
        // the engine reports that arithmetic exceptions are to be ignored, because that makes the
        // last test false.
        if ((currentProperty != null) && (pega.isInputProcessing()) && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
            String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tRule-Service-REST..pyEnableServiceSLA..pyRESTMethods()\t").append(re.toString()).toString();
            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
            oLog.error(message, re);
         } else {
            throw (re);
        }
    } catch (PRSecurityException se) {
        // Security failures follow the same rule without the arithmetic test.
        if ((currentProperty != null) && (pega.isInputProcessing())) {
            String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tRule-Service-REST..pyEnableServiceSLA..pyRESTMethods()\t").append(se.toString()).toString();
            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
            oLog.error(message, se);
        } else {
            throw (se);
        }
     } finally {
        // Reports the target's value after any outcome, but only when a target was resolved.
        if ((currentProperty != null) && (oLog.isDebugEnabled())) {
            oLog.debug(new StringBuilder().append("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
        }
    }
  }


                 
    @Override
    public void fuaInit() {
    }

    @Override
    public void fuaDestroy() {
    }

    /**
     * Single dependency key; getUsedRules hands out this same array object on every call.
     */
    private static final String oDependencies[] = { 
            "Rule-Declare-Expressions:.PYENABLESERVICESLA!.PYRESTMETHODS()" 
    };

    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Describes the one dependent rule with the same rule key string that oTraceInfo carries.
     */
    private static final DependentRuleInfo oDependentRuleInfos[] = { 
            new DependentRuleInfo(".PYENABLESERVICESLA!.PYRESTMETHODS()", "Rule-Declare-Expressions", "RULE-SERVICE-REST", false, "", "Pega-IntegrationArchitect", "08-04-01", "RULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT", "!.PYENABLESERVICESLA!.PYRESTMETHODS()", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1533932028)
    };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Fixed content hash; it reads no instance state, so it is static.
     */
    public static String getFUAContentHash() {
        return "af5822d8963e91d87c8818c263bf7ad8";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "Rule-Service-REST";
    }

    @Override
    public String getAspect() {
        return "Action";
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array holding the ruleset name first and the ruleset version
     * second, both taken from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { 
                oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() 
        };
    }

    /**
     * Points both tools and pega at the same context and clears per-run state, so the instance can
     * serve another request; perform sets myStepPage again on its next run.
     */
    @Override
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        currentRuleKey = "";
    }

    private static final com.lanritec.platform.clipboard.query.PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().
                        allowMissingPropertyException().
                        scalarProperty("pyEnableServiceSLA").buildPropertyQuery();

    private static final com.lanritec.platform.clipboard.query.PropertyQuery targetPropertyQuery = FUAUtil.createQueryBuilder().
                        scalarProperty("pyEnableServiceSLA").buildPropertyQuery();

    /**
     * Trace info used for trace events in perform and returned by the two unqualified-version
     * getters.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS RULE-SERVICE-REST .PYENABLESERVICESLA!.PYRESTMETHODS() #20190724T221822.680 GMT", "Rule-Service-REST .pyEnableServiceSLA .pyRESTMethods()", "Pega-IntegrationArchitect", "08-04-01", "20190724T221822.680 GMT");

}
