/*
 * Computes the PartitionID property of the primary page as the day value of its pxCreateDateTime
 * property. Once the constructor or cleanForReuse has bound the context, perform reads the
 * optional bAllowMissingProperties parameter and resolves the target through partitionIdQuery. It
 * then writes the day value as text and runs dictionary validation unless a dynamic setting
 * disables it. Backward chaining is forced on during evaluation only when missing properties are
 * disallowed, and reset afterwards. Failures are absorbed, sometimes with a status backout or a
 * message, or rethrown, depending on their type.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ra_action__partitionid__8a3adbde603a22003ba157c3dc69176a extends com.lanritec.belvarex.priv.AbstractFUASupport implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable {

/*
    ACTION: .PARTITIONID!
*/

private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_NodeStats.Action");

    public ra_action__partitionid__8a3adbde603a22003ba157c3dc69176a(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
    * Primary Page for the Property to be derived.
    */
    public com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";

    /**
     * Reads tools and pega unchecked, so the constructor or cleanForReuse must have bound a
     * context before this runs.
     */
    public void perform() {

        // A missing parameter page leaves the string null, and the default stands.
        String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
        boolean pzAllowMissingProperties = true;
        // Only non-empty text is interpreted. Null or "" keeps true, so missing properties are
        // allowed unless interpretBoolean says otherwise.
        if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) {
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        /* 
            @r! .PartitionID ;
        */
        myStepPage = tools.getPrimaryPage();
        // Stays null until the target resolves; the outer handlers and the finally block rely on
        // that to choose between reporting and rethrowing.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty currentProperty = null;
        boolean evaluationResult = false;
        try {
            // Resolved with partitionIdQuery; a failure here leaves currentProperty null.
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty property = partitionIdQuery.resolve(tools, myStepPage);
            currentProperty = property;
            // setting the current target property before evaluation
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
            // The saved chaining setting is put back when the evaluation below finishes.
            boolean pzOriginalBCValue = pega.isBackwardChaining();
            // Turn on chaining when for property mode of evaluation
            if (!(pzAllowMissingProperties)) {
                // Paired with the restore in the inner finally, which tests the same flag.
                pega.setBackwardChaining(true);
            }
            try {
                /* 
                    step1: @day(.pxCreateDateTime) ;
                */
                if (!evaluationResult) {
                    if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
                        pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT", "@day(.pxCreateDateTime)", false, myStepPage, null, null);
                    }
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("@day(.pxCreateDateTime)");
                    }

                    String resultValue;
                    // pxCreateDateTime is fetched as a BigDecimal and handed to the day function
                    // by resolveMethodCall. Its Integer result is stored as text, so 3 becomes
                    // "3". A null or non-Integer result throws a runtime exception.
                    resultValue = Integer.toString(((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { createDateTimeQuery.resolveToBigDecimal(tools, myStepPage, 'M') })).intValue());
                    // Set first and validated after, so an invalid value is still left in place.
                    property.setValue(resultValue);
                        // Validation is skipped only when the setting reads "true" in any letter
                        // case; a missing value parses as false.
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
                        if(!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                                // The result only decides whether an error is logged.
                                boolean isTargetValid = tools.getDictionary().validate(property, false, true);
                                if (!(isTargetValid)) {
                                    String propName = property.getName();
                                    // The class name falls back to empty text when the property
                                    // has no parent page.
                                    String className = property.getParentPage() != null ? property.getParentPage().getClassName() : "";
                                    oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                                }
                        }
                }

            } catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) {
                // The exception is absorbed only when missing properties
                // are disallowed. Otherwise it is rethrown outward.
                evaluationResult = true;
                if (!pzAllowMissingProperties) {
                    pega.setBackwardChaining(pzOriginalBCValue);
                } else {
                    // The outer ChainingException handler then passes it on unchanged.
                    throw ce;
                }
            } catch (com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException spre) {
                evaluationResult = false;
                // The status is backed out and the exception swallowed, so perform returns
                // normally.
                tools.getStepStatus().backoutWorst();
            } catch (com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException nspfre) {
                evaluationResult = false;
                tools.getStepStatus().backoutWorst();
            } catch (com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) {
                evaluationResult = false;
                // Passed on; the inner finally still restores chaining first.
                throw ate;
            } catch (RuntimeException re) {
                evaluationResult = false;
                throw re;
            } finally {
                // Restores the saved chaining setting on every exit from the inner try, rethrows
                // included.
                if (!pzAllowMissingProperties) {
                    pega.setBackwardChaining(pzOriginalBCValue);
                }
            }
        } catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ive) {
            // do nothing
        } catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) {
            // Listed before the runtime handler so it leaves unchanged rather than becoming a
            // constraint message.
            throw ce;
        } catch (com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException ice) {
            Throwable thrCause = ice.getCause();
            // Only a cause that is an InvalidValueException is reported; anything else rethrows.
            if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                // The message joins the tag, the rule key and the cause text with tabs and is
                // added to the re-fetched primary page. Without that page, it goes to the error
                // log.
                if (cpPrimary != null) {
                    cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT" + '\t' + thrCause.getMessage());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT" + '\t' + thrCause.getMessage(), ice);
                    }
                } else {
                    oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT" + '\t' + thrCause.getMessage(), ice);
                }
            } else {
                throw ice;
            }
        } catch (RuntimeException re) {
            // Reported as a constraint message on the target only if the target resolved and input
            // is being processed. An ArithmeticException is rethrown when
            // ignoreArithmeticException() returns true, as is every case that fails the test.
            if ((null != currentProperty) && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
                String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-NodeStats..PartitionID." + '\t' + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
            } 
            else {
                throw re;
            }
        } catch (com.lanritec.belvarex.pub.context.PRSecurityException se) {
            // No ArithmeticException exemption here; otherwise reported or rethrown as in the
            // runtime case.
            if ((null != currentProperty) && pega.isInputProcessing()) {
                String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-NodeStats..PartitionID." + '\t' + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
            } else {
                throw se;
            }
        } finally {
            // Debug log of the final value, skipped when no target was resolved.
            if ((null != currentProperty) && oLog.isDebugEnabled()) {
                oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
            }
        }
    }

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * The returned array is this shared static instance, so callers must not change it.
     */
    private static final String[] oDependencies = new String[] { "Rule-Declare-Expressions:.PARTITIONID!"};

    @Override	
    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] {
         new com.lanritec.belvarex.priv.generator.DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-NODESTATS", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1022104742)
    };

    @Override	
    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash(){ return "95ff23b7748c3d65df901e31f1313122"; }

    public  String getDefinitionAppliesToClass() { return "PegaAES-Data-NodeStats"; }

    public  String getAspect() { return "Action"; }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return(traceInfo);
    }

    /**
     * A fresh two-element array on each call: ruleset name, then version.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return(new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() });
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // tools and pega are inherited and end up as the same context object.
        tools = aContext;
        pega = aContext;
        // Reset so a reused instance starts without the previous step page.
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * Static query for the source value, built with allowMissingPropertyException, unlike
     * partitionIdQuery.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery createDateTimeQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.PropertyQuery partitionIdQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();
    private static final com.lanritec.platform.clipboard.query.PropertyQuery allowMissingPartitionIdQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();

    /**
     * Used by the trace check in perform and by both unqualified-version getters.
     */
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo traceInfo = 
         new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-NODESTATS .PARTITIONID! #20210617T022320.434 GMT", "PegaAES-Data-NodeStats .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.434 GMT");
}
