/*
 * Computes a declarative expression that sets the TotalEvents property of the primary page to the
 * sum of its CurrentWeekOccurrences and LastWeekOccurrences values, converted to an int. perform
 * drives the whole evaluation: it reads the bAllowMissingProperties parameter, resolves the target
 * property, may force backward chaining while the operands are read, writes the result and then
 * validates it unless a dynamic system setting turns validation off. Failures are sorted by type
 * into silent returns, step backouts, messages on the page or property, or rethrows. The
 * constructor and cleanForReuse bind the tools and pega context, and the static query, dependency
 * and trace fields describe the rule to the engine.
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

public class ra_action__totalevents__d2fd82f9bd13bb1a0bbcf69b648d38a1 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
    /**
     * Static logger shared by all instances; every log call in perform goes through it.
     */
    private static final LogHelper oLog = new LogHelper ("Rule_Declare_Expressions._TotalEvents..PegaAES_Work_Action.Action");
    /**
     * Delegates to cleanForReuse so a new instance and a recycled one start from the same state,
     * with both tools and pega bound to aContext.
     */
    public ra_action__totalevents__d2fd82f9bd13bb1a0bbcf69b648d38a1(PegaAPI aContext){
          cleanForReuse(aContext);
    }
    /**
     * Set to the primary page at the start of each perform call and used as the page all three
     * queries resolve against; cleared by cleanForReuse.
     */
    public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";


    public void perform()
    {
            // When there is no parameter page the parameter is treated as absent, so the default
            // below applies.
            String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;

            // Missing properties are allowed unless the parameter says otherwise
            boolean pzAllowMissingProperties = true;
            // Only a non-empty value overrides the default: a null or empty string keeps true, and
            // any other text is decided by interpretBoolean.
            if (pzAllowMissingPropertiesString != null && !pzAllowMissingPropertiesString.isEmpty()) {
                pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
            }

            myStepPage = tools.getPrimaryPage();
            // Stays null until the target resolves; the outer catch and finally blocks check it so
            // they only report against a property that exists.
            ClipboardProperty currentProperty = null;
            boolean evaluationResult = false;
            try
            {
                // The target query is built without allowMissingPropertyException, unlike the two
                // operand queries.
                ClipboardProperty oProp =  totalEventsQuery.resolve(tools, myStepPage);

                currentProperty = oProp;

                tools.getInfEngUtils().setCurrentTargetProperty(oProp);

                // Saved before any change so both the ChainingException handler and the finally
                // block can put the original setting back.
                boolean pzOriginalBCValue = pega.isBackwardChaining();
                // Backward chaining is only forced on when missing properties are not allowed, and
                // the saved value is restored when the evaluation ends.
                if (!pzAllowMissingProperties)
                {
                    pega.setBackwardChaining(true);
                }

                try {

                    if (!evaluationResult) {
                        {
                           // A trace event carrying the rule key and the expression text is
                           // written only when tracing is on for declare expressions.
                           if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) { pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT", ".CurrentWeekOccurrences + .LastWeekOccurrences", false, myStepPage, null, null); }

                           if (oLog.isDebugEnabled()) {
                               oLog.debug(".CurrentWeekOccurrences + .LastWeekOccurrences");
                           }

                           double op1 = currentWeekOccurrencesQuery.resolveToDouble(tools, myStepPage, 'E');

                           double op2 = lastWeekOccurrencesQuery.resolveToDouble(tools, myStepPage, 'E');

                           // For example, 3 current and 4 last week occurrences give 7.0, which
                           // FUAUtil.intValue turns into the int written to the target.
                           int resultOfOperation = FUAUtil.intValue(op1 + op2);

                           oProp.setValue( resultOfOperation );

                       }

                        // Boolean.valueOf yields false for null or any text other than true
                        // (ignoring case), so validation runs unless the setting is explicitly
                        // true.
                        boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));

                        if (!isTargetValidationDisabled) {

                            oLog.debug("Declare Expression Validation Begins");

                            // A failed validation is only logged with the property and class
                            // names; the value already set stays in place.
                            boolean isTargetValid = tools.getDictionary().validate(oProp, false, true);

                            if (!isTargetValid) {
                                String propName = oProp.getName();
                                // An empty class name is used when the property has no parent
                                // page.
                                String className = (oProp.getParentPage() != null) ? oProp.getParentPage().getClassName() : "";

                                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));

                            }
                        }

                    }
                }
                catch (ChainingException ce)
                {
                    evaluationResult = true;
                    // With missing properties disallowed, a chaining failure ends perform quietly
                    // after restoring backward chaining; otherwise it is rethrown and the outer
                    // ChainingException handler passes it on unchanged.
                    if(!pzAllowMissingProperties)
                    {
                        pega.setBackwardChaining(pzOriginalBCValue);
                        return;
                    }
                    else
                    {
                        throw ce;
                    }
                }
                catch (StalePropertyReferenceException e)
                {
                    evaluationResult = false;
                    // The step status is backed out and perform then runs through both finally
                    // blocks without having set a value.
                    tools.getStepStatus().backoutWorst();
                }
                catch (NoSuchParentForReferenceException e )
                {
                    evaluationResult = false;
                    tools.getStepStatus().backoutWorst();
                }
                catch ( ActivityTerminateException ate )
                {
                    // Rethrown as is; the inner finally still restores backward chaining on the
                    // way out.
                    evaluationResult = false;
                    throw ate;
                }
                catch (RuntimeException re )
                {
                    evaluationResult = false;
                    throw re;
                }
                finally
                {
                    // Runs on every exit from the inner try, including the early return, so the
                    // forced backward chaining never outlives this evaluation.
                    if (!pzAllowMissingProperties)
                        pega.setBackwardChaining(pzOriginalBCValue);
                }

            }
            catch (InvalidValueException e) { }
            catch (ChainingException ce)
            {
                throw ce;
            }
            catch (IndeterminateConditionalException ice )
            {
                Throwable thrCause = ice.getCause();
                // Only an InvalidValueException cause is reported; any other indeterminate
                // condition is rethrown.
                if (thrCause!=null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)
                {
                    ClipboardPage cpPrimary= tools.getPrimaryPage();
                    if (cpPrimary!=null)
                    {
                        // The message is tab-separated: the Declarative-NotExecuted tag, the rule
                        // key and the cause message; without a primary page it is only logged as
                        // an error.
                        cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT" +"\t"+thrCause.getMessage());
                        if (oLog.isWarnEnabled())
                        {
                            oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT"+"\t"+thrCause.getMessage(),ice);
                        }
                    }
                    else
                    {
                        oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT"+"\t"+thrCause.getMessage(), ice);
                    }
                }
                else
                {
                    throw ice;
                }

            }
            catch (RuntimeException re)
            {
                // Runtime failures, including those rethrown by the inner handlers, become a
                // constraint message on the target only when it was resolved and input is being
                // processed; an ArithmeticException is rethrown instead when the inference
                // utilities say to ignore arithmetic exceptions.
                if(currentProperty!=null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException))
                {
                    String message = "ChainingException" + "\t" + "Rule-Declare-Expressions" + "\t" + "PegaAES-Work-Action..TotalEvents." + "\t" + re.toString();

                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    oLog.error(message, re);
                }
                else
                {
                    throw re;
                }
            }
            catch (PRSecurityException se)
            {
                // Security failures follow the same rule as runtime failures, without the
                // arithmetic check.
                if(currentProperty!=null && pega.isInputProcessing())
                {
                    String message = "ChainingException" + "\t" + "Rule-Declare-Expressions" + "\t" + "PegaAES-Work-Action..TotalEvents." + "\t" + se.toString();
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    oLog.error(message, se);
                }
                else
                {
                    throw se;
                }
            }
            finally
            {
                // Logs the target value at debug level on every exit once the target was resolved,
                // whether or not evaluation succeeded.
                if(currentProperty!=null && oLog.isDebugEnabled())
                {
                    oLog.debug("Result = "+tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                }
            }

    }

    /**
     * No work is done on init or destroy; per-run state is reset by cleanForReuse instead.
     */
    public void fuaInit()
    {
    }
    public void fuaDestroy()
    {
    }
    /**
     * Names the single declare-expression rule this class reports as used through getUsedRules.
     */
    private static final String oDependencies[] = {"Rule-Declare-Expressions:.TOTALEVENTS!"};
    public String [] getUsedRules(){return oDependencies;}
    /**
     * Dependency metadata returned by getDependentRuleInfos; the same array instance is handed to
     * every caller.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo(".TOTALEVENTS!", "Rule-Declare-Expressions", "PEGAAES-WORK-ACTION", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT", "!.TOTALEVENTS!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1720806752)};
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }
    /**
     * Returns a constant hash string; being static, it needs no instance.
     */
    public static java.lang.String getFUAContentHash()
    {
        return "4bdbaca016b61a03bfd4819652864404";
    }
    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Work-Action";
    }
    public String getAspect()
    {
        return "Action";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }
    /**
     * Builds a new two-element array on each call from oTraceInfo: rule set name first, then rule
     * set version.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }
    /**
     * Binds both tools and pega to the same context and clears per-run state so an instance can be
     * reused for another evaluation.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        myStepPage=null;
        pz_CurrentRuleKey = "";
    }
    /**
     * Query objects are static and shared by all instances; page and context are passed on each
     * resolve call.
     */
    private static final PropertyQuery totalEventsQuery = FUAUtil.createQueryBuilder()
        .scalarProperty("TotalEvents").buildPropertyQuery();
    private static final ScalarValueQuery currentWeekOccurrencesQuery = FUAUtil.createQueryBuilder()
        .allowMissingPropertyException()
        .scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
    private static final PropertyQuery totalEventsMissingAllowedQuery = FUAUtil.createQueryBuilder()
        .allowMissingPropertyException()
        .scalarProperty("TotalEvents").buildPropertyQuery();
    private static final ScalarValueQuery lastWeekOccurrencesQuery = FUAUtil.createQueryBuilder()
        .allowMissingPropertyException()
        .scalarProperty("LastWeekOccurrences").buildScalarValueQuery();
    /**
     * Trace information used for trace events in perform and by both unqualified-version
     * accessors; as a static final field it is set up when the class loads, before any of those
     * run.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo ( "RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION .TOTALEVENTS! #20210617T022320.870 GMT" , "PegaAES-Work-Action .TotalEvents " , "PegaAES" , "09-01-01" , "20210617T022320.870 GMT");
}
