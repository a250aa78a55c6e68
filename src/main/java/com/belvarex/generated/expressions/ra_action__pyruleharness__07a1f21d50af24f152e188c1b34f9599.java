/*
 * Computes the pyRuleHarness property on the primary page and writes the result into it. perform()
 * resolves the target with the static propertyQuery and registers it with the inference utilities.
 * It then picks a harness name from two function calls on pxObjClass, stores it and, unless a
 * system setting turns it off, validates it against the dictionary. Backward chaining may be
 * forced on for the evaluation and is restored afterwards. Exceptions are either swallowed, turned
 * into page messages or property constraints, or rethrown. cleanForReuse() sets the context and
 * clears per-run fields, both when the instance is built and when it is reused.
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

public class ra_action__pyruleharness__07a1f21d50af24f152e188c1b34f9599 extends AbstractFUASupport implements Activity,
        FUASupport, FUAReusable {
    /**
     * Every debug, warn and error message from this class goes to this logger, and the hot-path
     * debug output is wrapped in an isDebugEnabled check.
     */
    private static final LogHelper oLog = new LogHelper(
            "Rule_Declare_Expressions._pyRuleHarness.._baseclass.Action");

    /**
     * The constructor only delegates to cleanForReuse, so a new instance and a reused one start in
     * the same state.
     */
    public ra_action__pyruleharness__07a1f21d50af24f152e188c1b34f9599(final PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Holds the primary page for the current run; it is set at the start of perform and cleared
     * again by cleanForReuse.
     */
    public ClipboardPage myStepPage = null;
    String currentRuleKey = "";

    @Override
    public void perform() {
        // Without a parameter page this stays null, and the default below then applies.
        String allowMissingPropertiesString = tools.getParameterPage() != null ? tools
                .getParamValue("bAllowMissingProperties") : null;

        {
            // An absent or empty parameter leaves the default of true, so missing properties are
            // allowed and backward chaining is not forced; any other text is passed to
            // interpretBoolean.
            boolean allowMissingProperties = true;
            if (allowMissingPropertiesString != null && allowMissingPropertiesString.length() > 0) {
                allowMissingProperties = tools.interpretBoolean(allowMissingPropertiesString);
            }
            myStepPage = tools.getPrimaryPage();
            ClipboardProperty currentProperty = null;
            boolean evaluationResult = false;
            try {
                // The target must be resolved before anything else, because both the exception
                // handlers below and the final debug log depend on currentProperty being set.
                ClipboardProperty property = propertyQuery.resolve(tools, myStepPage);
                currentProperty = property;
                tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
                // Saved so the forced backward chaining below can be undone when the
                // evaluation ends.
                boolean originalBackwardChaining = pega.isBackwardChaining();
                if (!allowMissingProperties) {
                    pega.setBackwardChaining(true);
                }

                try {
                    if (!evaluationResult) {
                        // The trace event carries the rule key and the expression source, and it
                        // is logged before any function is called.
                        if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                            pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo,
                                    "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT",
                                    "(@GetFormType(.pxObjClass) == 'Form' || @GetAppletHarness(.pxObjClass) == '' ) ? 'RuleFormLegacy' : @GetAppletHarness(.pxObjClass)",
                                    false, myStepPage, null, null);
                        }

                        // Target = Self..pyRuleHarness
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("(@GetFormType(.pxObjClass) == \"Form\" || @GetAppletHarness(.pxObjClass) == \"\" ) ? \"RuleFormLegacy\" : @GetAppletHarness(.pxObjClass)");
                        }
                        // This is the stored expression with its negations moved inside. Example:
                        // if GetFormType returns "Form", the first test fails and the value is
                        // "RuleFormLegacy". If it returns any other type and GetAppletHarness
                        // returns "X", the value is "X". If GetAppletHarness returns "", the value
                        // is "RuleFormLegacy". In the first case GetAppletHarness is not called at
                        // all. A null return from either function would make equals throw
                        // NullPointerException.
                        String value = !((String) pega.resolveMethodCall("GetFormType--(String)", "GetFormType", null,
                                null,
                                new Object[] { objClassQuery.resolveToString(tools, myStepPage, 'T') })).equals("Form")
                                && !((String) pega
                                        .resolveMethodCall("GetAppletHarness--(String)", "GetAppletHarness", null,
                                                null, new Object[] { objClassQuery.resolveToString(tools, myStepPage,
                                                        'T') })).equals("")
                                                                ? (String) pega.resolveMethodCall(
                                                                        "GetAppletHarness--(String)",
                                                                        "GetAppletHarness", null, null,
                                                                        new Object[] { objClassQuery
                                                                                .resolveToString(tools, myStepPage,
                                                                                        'T') })
                                                                : "RuleFormLegacy";
                        // The value is written before validation, so a failed validation leaves it
                        // in place and only logs an error.
                        property.setValue(value);

                        // Boolean.valueOf returns true only for the text "true" in any case, so an
                        // unset or other setting keeps validation on.
                        boolean isTargetValidationDisabled = Boolean.valueOf(
                                this.tools.getSystemSettings().getDynamic("Pega-Engine",
                                        "declareexp/target/validation/disable"));
                        if (!isTargetValidationDisabled) {
                            oLog.debug("Declare Expression Validation Begins");
                            boolean isTargetValid = this.tools.getDictionary().validate(property, false, true);
                            if (!isTargetValid) {
                                String propName = property.getName();
                                // For a property with no parent page, the error names an empty
                                // class.
                                String className = property.getParentPage() != null
                                        ? property.getParentPage().getClassName() : "";
                                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",
                                        propName, className));
                            }
                        }

                    }
                } catch (ChainingException ce) {
                    // When missing properties are disallowed, a chaining failure is absorbed and
                    // perform ends quietly. Otherwise the exception is rethrown, and the outer
                    // handler passes it on unchanged.
                    evaluationResult = true;
                    if (!allowMissingProperties) {
                        pega.setBackwardChaining(originalBackwardChaining);
                        return;
                    }

                    throw ce;
                } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                    evaluationResult = false;
                    // A stale reference or a missing parent is not rethrown: the step status is
                    // backed out and perform then finishes normally.
                    tools.getStepStatus().backoutWorst();
                } catch (ActivityTerminateException ate) {
                    evaluationResult = false;
                    throw ate;
                } catch (RuntimeException re) {
                    evaluationResult = false;
                    throw re;
                } finally {
                    // This finally runs on every exit from the inner block, including the early
                    // return above, so the original chaining flag is always restored there.
                    if (!allowMissingProperties)
                        pega.setBackwardChaining(originalBackwardChaining);
                }
            } catch (InvalidValueException e) {
            } catch (ChainingException ce) {
                // Rethrowing here keeps chaining failures out of the constraint conversion further
                // down. An InvalidValueException, caught just above, ends perform with no message
                // at all.
                throw ce;
            } catch (IndeterminateConditionalException ice) {
                // From InvalidValueException potentially thrown during
                // resolution of the target property
                Throwable thrCause = ice.getCause();

                // Only an InvalidValueException cause is reported. The text joins
                // "Declarative-NotExecuted", the rule key and the cause's message with tabs. It
                // goes onto the primary page, plus a warning when that level is on, or to the
                // error log when there is no page.
                if ((thrCause != null) && (thrCause instanceof InvalidValueException)) {
                    // Add to primary page if exists, otherwise log
                    ClipboardPage cpPrimary = tools.getPrimaryPage();
                    if (cpPrimary != null) {
                        cpPrimary.addMessage(new StringBuilder().
                                append("Declarative-NotExecuted").
                                append("\t").
                                append(
                                        "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT").
                                append("\t").
                                append(thrCause.getMessage()).
                                toString());
                        if (oLog.isWarnEnabled()) {
                            oLog.warn(
                                    new StringBuilder().
                                            append("Declarative-NotExecuted").
                                            append("\t").
                                            append(
                                                    "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT").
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
                                                "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT").
                                        append("\t").
                                        append(thrCause.getMessage()).
                                        toString(),
                                ice);
                    }

                    // Returning here means the indeterminate condition does not propagate, and the
                    // outer finally still runs.
                    return;
                } else {
                    throw ice;
                }
            } catch (RuntimeException re) {
                // The exception becomes a constraint only when the target was resolved, input
                // processing is active, and it is not an ArithmeticException that the inference
                // utilities ignore. Example: with ignoreArithmeticException true, an
                // ArithmeticException is rethrown, while a NullPointerException is converted.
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
                            append("@baseclass..pyRuleHarness.").
                            append("\t").
                            append(re.toString()).
                            toString();
                    // The constraint is attached to the target property, and perform then returns
                    // normally rather than failing.
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    // Log message
                    oLog.error(message, re);
                } else {
                    throw re;
                }
            } catch (PRSecurityException se) {
                // Security failures follow the same conversion rule, minus the arithmetic check.
                if (currentProperty != null && pega.isInputProcessing()) {
                    // Convert Security Exception to a constraint.
                    String message = (new StringBuilder()).
                            append("ChainingException").
                            append("\t").
                            append("Rule-Declare-Expressions").
                            append("\t").
                            append("@baseclass..pyRuleHarness.").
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
                // This runs after every outcome, including rethrows, but it logs nothing if
                // resolving the target failed first.
                if (currentProperty != null
                        && oLog.isDebugEnabled()) {
                    oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                }
            }

        }
    }

    /**
     * Both lifecycle hooks have empty bodies, because this class keeps its per-run state in fields
     * reset by cleanForReuse.
     */
    @Override
    public void fuaInit() {

    }

    @Override
    public void fuaDestroy() {

    }

    /**
     * This array names the single rule key the class evaluates.
     */
    private static final String[] oDependencies = { "Rule-Declare-Expressions:.PYRULEHARNESS!" };

    /**
     * Every caller receives the same static array instance.
     */
    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * This is a single shared entry describing the one rule this class depends on, and
     * getDependentRuleInfos returns it directly.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo(".PYRULEHARNESS!",
            "Rule-Declare-Expressions", "@BASECLASS", false, "", "Pega-Desktop", "08-01-01",
            "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT", "!.PYRULEHARNESS!", true,
            false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -797624830) };

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * The value is a fixed string literal, so it does not change at run time.
     */
    public static String getFUAContentHash() {
        return "453cb6e8f13e4a2a714c61ea2a616a90";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "@baseclass";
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
     * Each call builds a new two-element array holding the rule set name and version from
     * oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {

        tools = aContext;
        pega = aContext;

        this.myStepPage = null;
        this.currentRuleKey = "";

    }

    /**
     * The static queries are built once per class and shared by every instance; perform resolves
     * the target through this one.
     */
    private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pyRuleHarness")
            .buildPropertyQuery();
    private static final PropertyQuery allowMissingPropertyQuery = FUAUtil.createQueryBuilder()
            .allowMissingPropertyException().scalarProperty("pyRuleHarness").buildPropertyQuery();
    /**
     * Each evaluation resolves pxObjClass to text once for each function call it makes, so up to
     * three times.
     */
    private static final ScalarValueQuery objClassQuery = FUAUtil.createQueryBuilder()
            .allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
    /**
     * The same trace info object is used for the trace-enabled check, for trace events and for the
     * rule set lookup.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo(
            "RULE-DECLARE-EXPRESSIONS @BASECLASS .PYRULEHARNESS! #20180713T135046.096 GMT", "@baseclass .pyRuleHarness ",
            "Pega-Desktop", "08-01-01", "20190514T131041.802 GMT");
}
