/*
 * Derives the PartitionID property of the primary page from the day value of its AggregateDateTime
 * property. The constructor or cleanForReuse binds the runtime context. perform then reads the
 * optional bAllowMissingProperties parameter, resolves the target, stores the computed value as
 * text, and validates it unless a dynamic setting turns that off. When missing properties are
 * disallowed, backward chaining is forced on during evaluation and restored afterwards. Queries,
 * dependency records and trace info are static and shared by all instances.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ra_action__partitionid__7a0aaf88362711b9eb5270de2b88add8 extends com.lanritec.belvarex.priv.AbstractFUASupport implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable {

/*
    ACTION: .PARTITIONID!
*/

private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_RelatedEvents.Action");

    public ra_action__partitionid__7a0aaf88362711b9eb5270de2b88add8(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
    * Primary Page for the Property to be derived.
    */
    public com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";

    /**
     * Needs the context bound first, since tools and pega are used here without null checks.
     */
    public void perform() {

        // Without a parameter page the lookup is skipped and the string stays null.
        String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
        // Defaults to true. Null or empty text keeps it, and any other value, such as "false",
        // goes through interpretBoolean.
        boolean pzAllowMissingProperties = true;
        if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) {
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        /* 
            @r! .PartitionID ;
        */
        myStepPage = tools.getPrimaryPage();
        // Declared outside the try so the outer handlers and the finally block can tell whether
        // the target was resolved.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty currentProperty = null;
        boolean evaluationResult = false;
        try {
            // If this fails, currentProperty is still null, so the outer runtime handler rethrows
            // instead of attaching a constraint message.
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty property = partitionIdQuery.resolve(tools, myStepPage);
            currentProperty = property;
            // setting the current target property before evaluation
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
            // Saved so the original chaining setting can be put back when the
            // evaluation below ends.
            boolean pzOriginalBCValue = pega.isBackwardChaining();
            // Turn on chaining when for property mode of evaluation
            if (!(pzAllowMissingProperties)) {
                // The inner finally restores the saved value under the same test, so both checks
                // must stay in step.
                pega.setBackwardChaining(true);
            }
            try {
                /* 
                    step1: @day(.AggregateDateTime) ;
                */
                if (!evaluationResult) {
                    if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
                        pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT", "@day(.AggregateDateTime)", false, myStepPage, null, null);
                    }
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("@day(.AggregateDateTime)");
                    }

                    String resultValue;
                    // AggregateDateTime is read as a BigDecimal and passed to the day function.
                    // The returned Integer becomes text, so a result of 14 is stored as "14". A
                    // null or non-Integer result raises a runtime exception, which the handlers
                    // below deal with.
                    resultValue = Integer.toString(((Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new Object[] { aggregateDateTimeQuery.resolveToBigDecimal(tools, myStepPage, 'M') })).intValue());
                    // Written before validation, so the value stays on the property even if
                    // validation fails.
                    property.setValue(resultValue);
                        // Boolean.valueOf is true only for the text "true" in any letter case, so
                        // validation runs when the setting is missing or holds anything else.
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
                        if(!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                                // A failed check is only logged; nothing is thrown and the value
                                // is kept.
                                boolean isTargetValid = tools.getDictionary().validate(property, false, true);
                                if (!(isTargetValid)) {
                                    String propName = property.getName();
                                    String className = property.getParentPage() != null ? property.getParentPage().getClassName() : "";
                                    oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                                }
                        }
                }

            } catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) {
                evaluationResult = true;
                // Absorbed, after chaining is restored, only when missing properties are
                // disallowed. Otherwise the outer handler passes it on unchanged.
                if (!pzAllowMissingProperties) {
                    pega.setBackwardChaining(pzOriginalBCValue);
                } else {
                    throw ce;
                }
            } catch (com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException spre) {
                evaluationResult = false;
                // A stale reference backs out the worst step status and ends the evaluation
                // without failing perform.
                tools.getStepStatus().backoutWorst();
            } catch (com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException nspfre) {
                evaluationResult = false;
                tools.getStepStatus().backoutWorst();
            } catch (com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) {
                evaluationResult = false;
                throw ate;
            } catch (RuntimeException re) {
                evaluationResult = false;
                throw re;
            } finally {
                // Runs on every exit from the inner try, rethrows included, so the flag is not
                // left forced on.
                if (!(pzAllowMissingProperties))
                    pega.setBackwardChaining(pzOriginalBCValue);
            }
        } catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ive) {
            // do nothing
        } catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) {
            // Matched ahead of the runtime handler below, so it propagates unchanged instead of
            // becoming a constraint message.
            throw ce;
        } catch (com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException ice) {
            Throwable thrCause = ice.getCause();
            // Only an invalid value as the cause is reported as Declarative-NotExecuted. Any other
            // cause, or none, rethrows the exception.
            if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)) {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                // The tab-separated text holds the tag, the rule key and the cause's message. With
                // no primary page to hold it, the text is only logged as an error.
                if (cpPrimary != null) {
                    cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT" + '\t' + thrCause.getMessage());
                    if (oLog.isWarnEnabled()) {
                        oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT" + '\t' + thrCause.getMessage(), ice);
                    }
                } else {
                    oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT" + '\t' + thrCause.getMessage(), ice);
                }
            } else {
                throw ice;
            }
        } catch (RuntimeException re) {
            // Becomes a constraint message only when a target was resolved during input
            // processing. An ArithmeticException is rethrown instead while
            // ignoreArithmeticException() is true.
            if ((null != currentProperty) && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
                String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-RelatedEvents..PartitionID." + '\t' + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
            } 
            else {
                throw re;
            }
        } catch (com.lanritec.belvarex.pub.context.PRSecurityException se) {
            // Same as the runtime case, but without the ArithmeticException exemption.
            if ((null != currentProperty) && pega.isInputProcessing()) {
                String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-RelatedEvents..PartitionID." + '\t' + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
            } else {
                throw se;
            }
        } finally {
            // Logs the final value whichever path ended the evaluation, but only once a target was
            // resolved.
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
     * getUsedRules returns this static array itself, so callers share it and must not modify it.
     */
    private static final String[] oDependencies = new String[] { "Rule-Declare-Expressions:.PARTITIONID!"};

    @Override	
    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] {
         new com.lanritec.belvarex.priv.generator.DependentRuleInfo(".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-RELATEDEVENTS", false, "", "RelatedEvents_20200227T170125723", "01-01-02", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1129804609)
    };

    @Override	
    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash(){ return "937ba63eafb22c43da8a9c88287ff95a"; }

    public  String getDefinitionAppliesToClass() { return "PegaAES-Data-RelatedEvents"; }

    public  String getAspect() { return "Action"; }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return(traceInfo);
    }

    /**
     * Builds a new array on each call, holding the ruleset name and then the version.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return(new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() });
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // Both inherited fields hold the same context. perform uses tools for pages, parameters
        // and settings, and pega for chaining, tracing and method calls.
        tools = aContext;
        pega = aContext;
        // Cleared so a reused instance does not keep the last run's page.
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * Built once and shared by all instances. This source query uses
     * allowMissingPropertyException, while partitionIdQuery, which resolves the target, does not.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery aggregateDateTimeQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("AggregateDateTime").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.PropertyQuery partitionIdQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();
    private static final com.lanritec.platform.clipboard.query.PropertyQuery allowMissingPartitionIdQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();

    /**
     * Shared by the tracing check in perform and by both unqualified-version getters.
     */
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo traceInfo = 
         new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-RELATEDEVENTS .PARTITIONID! #20200323T083338.976 GMT", "PegaAES-Data-RelatedEvents .PartitionID ", "RelatedEvents_20200227T170125723", "01-01-02", "20200323T083338.976 GMT");
}
