/*
 * Derives a display label for an exception record on the step page. perform resolves the pyLabel
 * target on the primary page and takes RootExceptionMessage, or RootExceptionClass when the
 * message is blank. It passes the chosen text with a limit of 64 to truncateLongText, stores the
 * result and validates it unless a dynamic setting disables validation. The
 * bAllowMissingProperties parameter can force backward chaining on for the evaluation, and nested
 * handlers sort failures. Static arrays and getters describe the rule to the engine, and
 * cleanForReuse readies the instance for another context.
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

public class ra_action__pylabel__f8210df2acfaae2cc7363e9f956d7652 extends com.lanritec.belvarex.priv.AbstractFUASupport
        implements Activity, com.lanritec.belvarex.pub.runtime.FUASupport, FUAReusable {

    /**
     * Logger shared by all instances; its debug level also decides whether the final block prints
     * the resulting label.
     */
    private static final LogHelper oLog = new LogHelper(
            "Rule_Declare_Expressions._pyLabel..PegaAES_Data_Exception.Action");

    /**
     * Construction goes through cleanForReuse so that new and reused instances are initialised
     * identically.
     */
    public ra_action__pylabel__f8210df2acfaae2cc7363e9f956d7652(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Holds the primary page for the current run; all three queries resolve against it, and
     * cleanForReuse resets it to null.
     */
    public ClipboardPage myStepPage = null;

    String currentRuleKey = "";

    @Override
    public void perform() {

        // A missing parameter page leaves the string null, so the default of true is kept.
        String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties") : null;

        // Only a non-empty parameter value changes this; when interpretBoolean returns false,
        // backward chaining is forced on for the evaluation.
        boolean pzAllowMissingProperties = true;

        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
          pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        } 



        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null;
        boolean evaluationResult;
     
        try { 
                        // The target is resolved before evaluation so that currentProperty is
                        // available to the outer handlers; a failure here leaves it null, which
                        // makes the runtime and security handlers rethrow.
                        ClipboardProperty targetProperty = targetPropertyQuery.resolve(tools, myStepPage);

                        currentProperty = targetProperty;
                        // Tells the inference-engine utilities which property is being computed
                        // before any source is read.
                        tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

                        // The original backward chaining flag is saved so it can be restored when
                        // the evaluation ends.
                        boolean pzOriginalBCValue = pega.isBackwardChaining();
                        // The prior setting is captured on the line above so that both the finally
                        // block and the chaining handler can put it back.
                        if (pzAllowMissingProperties == false) pega.setBackwardChaining(true);

                        try {
                            evaluationResult = false;

                        // Emits a trace event only when declare-expression tracing is enabled for
                        // this rule.
                        if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                            pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT", "@truncateLongText(@pxIsBlank(.RootExceptionMessage)?.RootExceptionClass:.RootExceptionMessage,64)", false, myStepPage, null, null);
                        }

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("@truncateLongText(@pxIsBlank(.RootExceptionMessage)?.RootExceptionClass:.RootExceptionMessage,64)");
                        }

                        // Both helpers are looked up by signature through resolveMethodCall.
                        // pxIsBlank tests the message, and the ternary picks RootExceptionClass
                        // when it is blank, otherwise the message, which is then resolved a second
                        // time. For example, a blank message with a class value set yields the
                        // class text, passed with the limit 64.
                        String label = (String)pega.resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", null, null, new Object[] { (((Boolean)pega.resolveMethodCall("pxIsBlank--(String)", "pxIsBlank", null, null, new Object[] { rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T') })).booleanValue() ? rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T') : rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T')), Integer.valueOf(64) });

                        // The label is stored before validation, so it remains on the target even
                        // if validation fails.
                        targetProperty.setValue(label);

                        // Validate the target property unless disabled by the dynamic setting
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();
                        if (!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                            boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
                            // An invalid label is only logged with its property and class names;
                            // the class name is empty when the target has no parent page.
                            if (!isTargetValid) {
                            	String propName = targetProperty.getName();
                            	String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";
                            	oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                            }
                        }

                    } catch (ChainingException ce) {
                            // When missing properties are disallowed, a chaining failure restores
                            // backward chaining and returns quietly; otherwise it is rethrown and
                            // passes straight through the outer ChainingException clause.
                            evaluationResult = true;
                            if (pzAllowMissingProperties == false) {
                                pega.setBackwardChaining(pzOriginalBCValue);
                                return;
                            } else throw ce;
                        } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                            // A stale or parentless reference backs out the worst step status
                            // instead of propagating.
                            evaluationResult = false;
                            tools.getStepStatus().backoutWorst();
                        } catch (ActivityTerminateException ate) {
                            evaluationResult = false;
                            // Termination, other runtime exceptions and errors propagate unchanged
                            // to the outer handlers.
                            throw (ate);
                        } catch (RuntimeException re) {
                            evaluationResult = false;
                            throw (re);
                        } catch (Error err) {
                            throw (err);
                    } finally {
                        // Runs on every exit path from the inner block, including the early
                        // return, restoring the saved backward-chaining setting.
                        if (pzAllowMissingProperties == false)
                            pega.setBackwardChaining(pzOriginalBCValue);
                    } 


                    } catch (InvalidValueException e) { /* do nothing */
    } catch (ChainingException ce) {
            throw (ce);
        } catch (IndeterminateConditionalException ice) {
            // Absorbed only when the cause is an invalid value: the message is added to the
            // primary page and logged as a warning, or logged as an error without a primary page;
            // other causes are rethrown.
            Throwable thrCause = ice.getCause();
            if (thrCause != null && (thrCause instanceof InvalidValueException)) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null) {
                    cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT\t").append(thrCause.getMessage()).toString());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT\t").append(thrCause.getMessage()).toString(), ice);
                    }
                } else {
                    oLog.error(new StringBuilder().append("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT\t").append(thrCause.getMessage()).toString(), ice);
                }
            } else {
                throw (ice);
            }
        } catch (RuntimeException re) {
        // A runtime failure is turned into a constraint message on the target only during input
        // processing with a resolved target. An ArithmeticException is rethrown instead when the
        // engine says arithmetic exceptions are ignored.
        if ((currentProperty != null) && (pega.isInputProcessing()) && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))) {
            String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Exception..pyLabel.\t").append(re.toString()).toString();
            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
            oLog.error(message, re);
         } else {
            throw (re);
        }
    } catch (PRSecurityException se) {
        // Security failures are handled the same way, without the arithmetic check.
        if ((currentProperty != null) && (pega.isInputProcessing())) {
            String message = new StringBuilder().append("ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Exception..pyLabel.\t").append(se.toString()).toString();
            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
            oLog.error(message, se);
        } else {
            throw (se);
        }
     } finally {
        // Logs the target's final value on any outcome, when debug is on and a target exists.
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
     * The single dependency key, returned as the same array on every call of getUsedRules.
     */
    private static final String oDependencies[] = { 
            "Rule-Declare-Expressions:.PYLABEL!" 
    };

    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Describes the one dependent rule, using the rule key string that oTraceInfo also carries.
     */
    private static final DependentRuleInfo oDependentRuleInfos[] = { 
            new DependentRuleInfo(".PYLABEL!", "Rule-Declare-Expressions", "PEGAAES-DATA-EXCEPTION", false, "", "PegaAESEventViewer", "02-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT", "!.PYLABEL!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1192370268)
    };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Returns a fixed content hash without touching instance state.
     */
    public static String getFUAContentHash() {
        return "00abf5079f31820f6f66c18991b179b9";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Exception";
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
     * Returns a new array holding the ruleset name and then the version, both read from
     * oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { 
                oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() 
        };
    }

    /**
     * Binds tools and pega to the same context and clears per-run fields so the instance can be
     * reused.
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
                        scalarProperty("pyLabel").buildPropertyQuery();

    /**
     * Read-only source queries for the label, built with allowMissingPropertyException.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery rootExceptionClassQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().
                                                    scalarProperty("RootExceptionClass").buildScalarValueQuery();

    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery rootExceptionMessageQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().
                                                    scalarProperty("RootExceptionMessage").buildScalarValueQuery();

    /**
     * The target query is built without allowMissingPropertyException.
     */
    private static final com.lanritec.platform.clipboard.query.PropertyQuery targetPropertyQuery = FUAUtil.createQueryBuilder().
                        scalarProperty("pyLabel").buildPropertyQuery();

    /**
     * Trace info used by perform's trace event and by both unqualified-version getters.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PYLABEL! #20190710T084000.735 GMT", "PegaAES-Data-Exception .pyLabel ", "PegaAESEventViewer", "02-01-01", "20190710T084000.735 GMT");

}
