/*
 * Computes the pyStatusGroup property of a work page from its pyStatusWork property and stores the
 * result. perform() resolves the target on the primary page and registers it with the inference
 * utilities. It then passes the resolved pyStatusWork property itself to the pxGetStatusGroup
 * function and writes the returned string into the target. Afterwards it optionally validates the
 * target, and it may temporarily force backward chaining when missing properties are disallowed.
 * Failures are absorbed, reported as page messages or constraints, or rethrown. The context and
 * per-run fields are set by cleanForReuse, both on construction and when an instance is reused.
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

public class ra_action__pystatusgroup__8d6bba9df9cbcda5b0ed126c0ca4bf43 extends AbstractFUASupport implements Activity,
        FUASupport, FUAReusable {
    /**
     * All log output from this class goes to this logger, including the expression text at debug
     * level and validation failures at error level.
     */
    private static final LogHelper oLog = new LogHelper(
            "Rule_Declare_Expressions._pyStatusGroup..Work_.Action");

    /**
     * Construction goes through cleanForReuse, so a fresh instance and a recycled one are set up
     * the same way.
     */
    public ra_action__pystatusgroup__8d6bba9df9cbcda5b0ed126c0ca4bf43(final PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * The primary page used as the step page for one run; it is reset to null between runs.
     */
    public ClipboardPage myStepPage = null;
    String currentRuleKey = "";

    @Override
    public void perform() {
        // When there is no parameter page, this stays null and the default is used.
        String allowMissingPropertiesString = tools.getParameterPage() != null ? tools
                .getParamValue("bAllowMissingProperties") : null;

        {
            // Missing properties are allowed unless the parameter is present and non-empty; only
            // in that case does interpretBoolean decide.
            boolean allowMissingProperties = true;
            if (allowMissingPropertiesString != null && allowMissingPropertiesString.length() > 0) {
                allowMissingProperties = tools.interpretBoolean(allowMissingPropertiesString);
            }
            myStepPage = tools.getPrimaryPage();
            ClipboardProperty currentProperty = null;
            boolean evaluationResult = false;
            try {
                // The target is resolved first so that currentProperty is available to the
                // constraint handlers and the final debug log.
                ClipboardProperty property = propertyQuery.resolve(tools, myStepPage);
                currentProperty = property;
                tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
                // Kept so the forced backward chaining can be undone when the evaluation
                // ends.
                boolean originalBackwardChaining = pega.isBackwardChaining();
                if (!allowMissingProperties) {
                    pega.setBackwardChaining(true);
                }

                try {
                    if (!evaluationResult) {
                        // The trace records the rule key and the expression source before the
                        // function is called.
                        if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                            pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo,
                                    "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT",
                                    "@pxGetStatusGroup(.pyStatusWork)", false, myStepPage, null, null);
                        }

                        // Target = Work-..pyStatusGroup
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("@pxGetStatusGroup(.pyStatusWork)");
                        }
                        // The property object from statusWorkQuery is passed, not its text,
                        // matching the ClipboardProperty signature named in the first argument.
                        // The returned object is cast to String and stored as is.
                        String value = (String) pega.resolveMethodCall("pxGetStatusGroup--(ClipboardProperty)",
                                "pxGetStatusGroup", null, null,
                                new Object[] { statusWorkQuery.resolve(tools, myStepPage) });
                        // The value is stored before validation, so an invalid value stays in
                        // place and only an error is logged.
                        property.setValue(value);

                        // Unless the setting reads "true" in any case, Boolean.valueOf yields
                        // false and validation runs.
                        boolean isTargetValidationDisabled = Boolean.valueOf(
                                this.tools.getSystemSettings().getDynamic("Pega-Engine",
                                        "declareexp/target/validation/disable"));
                        if (!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                            boolean isTargetValid = this.tools.getDictionary().validate(property, false, true);
                            if (!isTargetValid) {
                                String propName = property.getName();
                                // A property with no parent page is reported with an empty class
                                // name.
                                String className = property.getParentPage() != null
                                        ? property.getParentPage().getClassName() : "";
                                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",
                                        propName, className));
                            }
                        }

                    }
                } catch (ChainingException ce) {
                    // If backward chaining was forced, the chaining failure is swallowed after the
                    // flag is restored. Otherwise it is rethrown and passes through the outer
                    // handler unchanged.
                    evaluationResult = true;
                    if (!allowMissingProperties) {
                        pega.setBackwardChaining(originalBackwardChaining);
                        return;
                    }

                    throw ce;
                } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                    evaluationResult = false;
                    // Stale or parentless references back out the step status and are not
                    // rethrown.
                    tools.getStepStatus().backoutWorst();
                } catch (ActivityTerminateException ate) {
                    evaluationResult = false;
                    throw ate;
                } catch (RuntimeException re) {
                    evaluationResult = false;
                    throw re;
                } finally {
                    // Every exit from the inner block restores the original chaining flag when it
                    // was forced.
                    if (!allowMissingProperties)
                        pega.setBackwardChaining(originalBackwardChaining);
                }
            } catch (InvalidValueException e) {
            } catch (ChainingException ce) {
                // Passing chaining failures straight through keeps them from being turned into
                // constraints below. An InvalidValueException, caught just above, ends the run
                // without any message.
                throw ce;
            } catch (IndeterminateConditionalException ice) {
                // From InvalidValueException potentially thrown during
                // resolution of the target property
                Throwable thrCause = ice.getCause();

                // Only an InvalidValueException cause is handled here; any other cause is
                // rethrown. The tab-separated message goes onto the primary page, with a warning
                // if that level is enabled, or to the error log when no primary page exists.
                if ((thrCause != null) && (thrCause instanceof InvalidValueException)) {
                    // Add to primary page if exists, otherwise log
                    ClipboardPage cpPrimary = tools.getPrimaryPage();
                    if (cpPrimary != null) {
                        cpPrimary.addMessage(new StringBuilder().
                                append("Declarative-NotExecuted").
                                append("\t").
                                append(
                                        "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT").
                                append("\t").
                                append(thrCause.getMessage()).
                                toString());
                        if (oLog.isWarnEnabled()) {
                            oLog.warn(
                                    new StringBuilder().
                                            append("Declarative-NotExecuted").
                                            append("\t").
                                            append(
                                                    "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT").
                                            append("\t").
                                            append(thrCause.getMessage()).
                                            toString(),
                                    ice);
                        }
                    } else {
                        oLog.error(
                                new StringBuilder().
                                        append("Declarative-NotExecuted").
                                        append("\t").
                                        append(
                                                "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT").
                                        append("\t").
                                        append(thrCause.getMessage()).
                                        toString(),
                                ice);
                    }

                    // The return absorbs the indeterminate condition, and the outer finally still
                    // logs the result.
                    return;
                } else {
                    throw ice;
                }
            } catch (RuntimeException re) {
                // Conversion to a constraint needs a resolved target and active input processing,
                // and it skips any ArithmeticException that the utilities say to ignore. Example:
                // an ArithmeticException with that flag false is converted, and with the flag true
                // it is rethrown.
                if (currentProperty != null
                        && pega.isInputProcessing()
                        && (!tools.getInfEngUtils().ignoreArithmeticException()
                                || !(re instanceof ArithmeticException))) {
                    // Convert chaining exception to constraint
                    String message = (new StringBuilder()).
                            append("ChainingException").
                            append("\t").
                            append("Rule-Declare-Expressions").
                            append("\t").
                            append("Work-..pyStatusGroup.").
                            append("\t").
                            append(re.toString()).
                            toString();
                    // After the constraint is recorded on the target, perform completes without
                    // throwing.
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    // Log message
                    oLog.error(message, re);
                } else {
                    throw re;
                }
            } catch (PRSecurityException se) {
                // Security failures are converted under the same target and input-processing
                // conditions, with no arithmetic test.
                if (currentProperty != null && pega.isInputProcessing()) {
                    // Convert Security Exception to a constraint.
                    String message = (new StringBuilder()).
                            append("ChainingException").
                            append("\t").
                            append("Rule-Declare-Expressions").
                            append("\t").
                            append("Work-..pyStatusGroup.").
                            append("\t").
                            append(se.toString()).
                            toString();
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    // Log message
                    oLog.error(message, se);
                } else {
                    throw se;
                }
            } finally {
                // Result logging runs after every outcome, but it is skipped when the target was
                // never resolved.
                if (currentProperty != null
                        && oLog.isDebugEnabled()) {
                    oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                }
            }

        }
    }

    /**
     * The init and destroy hooks do nothing; per-run fields are handled by cleanForReuse instead.
     */
    @Override
    public void fuaInit() {

    }

    @Override
    public void fuaDestroy() {

    }

    /**
     * This array holds the single rule key this class evaluates.
     */
    private static final String[] oDependencies = { "Rule-Declare-Expressions:.PYSTATUSGROUP!" };

    /**
     * The same static array instance is returned on every call.
     */
    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * This single shared entry describes the rule this class depends on, and getDependentRuleInfos
     * returns it.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo(".PYSTATUSGROUP!",
            "Rule-Declare-Expressions", "WORK-", false, "", "Pega-ProcessEngine", "08-01-01",
            "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT", "!.PYSTATUSGROUP!", true, false,
            "ABSOLUTE_ULTIMATE_STEP_PAGE", -762905683) };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * The returned hash is a fixed literal.
     */
    public static String getFUAContentHash() {
        return "33ab24ba9ccc57f509cd66989199ce0e";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "Work-";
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
     * Each call returns a new array with the rule set name and version taken from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
    }

    /**
     * Both the tools and pega fields receive the same context. Clearing myStepPage and
     * currentRuleKey ensures a reused instance does not start with a page from an earlier run.
     */
    @Override
    public void cleanForReuse(PegaAPI aContext) {

        tools = aContext;
        pega = aContext;

        this.myStepPage = null;
        this.currentRuleKey = "";

    }

    /**
     * These queries are built once and shared by all instances; this one locates the target
     * property on the step page.
     */
    private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pyStatusGroup")
            .buildPropertyQuery();
    private static final PropertyQuery allowMissingPropertyQuery = FUAUtil.createQueryBuilder()
            .allowMissingPropertyException().scalarProperty("pyStatusGroup").buildPropertyQuery();
    /**
     * This query resolves the property passed to pxGetStatusGroup, once per evaluation.
     */
    private static final PropertyQuery statusWorkQuery = FUAUtil.createQueryBuilder()
            .allowMissingPropertyException().scalarProperty("pyStatusWork").buildPropertyQuery();
    /**
     * This trace info is shared by the trace check, the trace events and the rule set lookup.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo(
            "RULE-DECLARE-EXPRESSIONS WORK- .PYSTATUSGROUP! #20180713T132929.905 GMT", "Work- .pyStatusGroup ",
            "Pega-ProcessEngine", "08-01-01", "20190514T131056.552 GMT");
}
