/*
 * Computes an urgency score for the primary page by adding pxUrgencyWork, pxUrgencyAssignSLA and
 * pyUrgencyAssignAdjust, limiting the sum to the range 0 to 100, and storing it in
 * pxUrgencyAssign. The perform method resolves the target property through shared static queries,
 * may switch on backward chaining while it computes, then may validate the stored value. Failures
 * are either absorbed, turned into page or constraint messages, or rethrown, depending on the
 * exception and on input processing. Instances are reused: cleanForReuse rebinds the tools handle
 * and clears the working fields before each new use.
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
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_action__pxurgencyassign__f0a5967f9ec279845feaf203d46d2c9e extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

    /**
     * One static logger is shared by every instance; perform writes debug, warning and error
     * output through it.
     */
    private final static LogHelper oLog = new LogHelper( "Rule_Declare_Expressions._pxUrgencyAssign..Assign_.Action" );


    // Constructor
    public ra_action__pxurgencyassign__f0a5967f9ec279845feaf203d46d2c9e( PegaAPI tools )
    {
        // The constructor only delegates to cleanForReuse, so a new instance and a reused one
        // begin in the same state.
        this.cleanForReuse( tools );
    }


    // Variables that are used as working storage
    public ClipboardPage myStepPage = null;
    /**
     * Working field that cleanForReuse resets to an empty string on each reuse.
     */
    String pz_CurrentRuleKey = "";


    public void perform()
    {
        // Handle allowMissingProperties parameter
        String pzAllowMissingPropertiesString = ( tools.getParameterPage() != null ? tools.getParamValue( "bAllowMissingProperties" ) : null );
        // Missing properties are allowed by default; only a non-empty bAllowMissingProperties
        // parameter can change this, and only when a parameter page exists.
        boolean pzAllowMissingProperties = true;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
        {
            pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
        }


        // Get a reference to the current step page
        myStepPage = tools.getPrimaryPage();


        // Get the property that we're supposed to calculate a value for
        ClipboardProperty currentProperty = null;


        // Start of primary block for this activity
        boolean evaluationResult = false;
          // The outer try maps failures from both resolving the target and the calculation; the
          // inner try below restores backward chaining whatever happens.
          try {


            // Resolve the target property
             ClipboardProperty targetProperty = urgencyAssignPropertyQuery.resolve(tools, myStepPage);
            // currentProperty is set only after the target resolves, so the outer handlers and the
            // final debug line can tell whether a target was ever found.
            currentProperty = targetProperty;
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

            

            // Save and set backward-chaining behavior depending on whether missing properties are allowed
            boolean pzOriginalBCValue = pega.isBackwardChaining();
            // When missing properties are disallowed, backward chaining is switched on so that
            // absent inputs can be derived instead of tolerated; the original setting is saved
            // first so it can be put back.
            if (!pzAllowMissingProperties)
            {
                pega.setBackwardChaining(true);
            }


            try
            {
                // Start of calculation
                if (!evaluationResult) {

                    // logging for expression
                    if (pega.isTraceEnabled("Declare Expression", oTraceInfo_0))
                    {
                        pega.logTraceEvent("Declare Expression",
                            "Expression",
                            null, 
                            oTraceInfo_0, 
                            "RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT", 
                            "@min(100,@max(0, .pxUrgencyWork + .pxUrgencyAssignSLA + .pyUrgencyAssignAdjust))", 
                            false, 
                            myStepPage, 
                            null, 
                            null);
                    }
                    // Logs the expression text only, not its inputs; the computed value is logged
                    // later, in the outer finally block.
                    if (oLog.isDebugEnabled()) oLog.debug("@min(100,@max(0, .pxUrgencyWork + .pxUrgencyAssignSLA + .pyUrgencyAssignAdjust))");
                    
                    // Perform calculation
                    BigDecimal urgencyValue = (BigDecimal) pega.resolveMethodCall("min--(BigDecimal,BigDecimal)", "min", null, null, 
                                                     new Object[] {
                                                              BigDecimal.valueOf(100L),
                                                              pega.resolveMethodCall("max--(BigDecimal,BigDecimal)", "max", null, null, 
                                                                         new Object[] {
                                                                                BigDecimal.ZERO,
                                                                                ((urgencyWorkQuery.resolveToBigDecimal(tools, myStepPage, 'R').add(urgencyAssignSlaQuery.resolveToBigDecimal(tools, myStepPage, 'R'))).add(urgencyAssignAdjustQuery.resolveToBigDecimal(tools, myStepPage, 'R')))
                                                                         })
                                                        }
                    );
                    
                    
                    // The value is stored before validation runs, so it stays on the property even
                    // if validation later fails.
                    targetProperty.setValue(urgencyValue);

                    // targetProperty validation logic
                    boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
                    // Boolean.valueOf yields true only for the text "true", ignoring case, so a
                    // missing or null setting leaves validation on.
                    if (!isTargetValidationDisabled)
                    {
                        oLog.debug("Declare Expression Validation Begins");
                        boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
                        if (!isTargetValid)
                        {
                            String propName = targetProperty.getName();
                            // An empty class name is logged when the property has no parent page.
                            String className = (targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "");
                            // A validation failure is only logged; no exception is raised and the
                            // stored value is kept.
                            oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                        }
                    }
                } // end if evaluation succeeded
                // End of calculation
            } catch (ChainingException ce) {
                // Marks the evaluation as ended by chaining; nothing later in perform reads this
                // flag.
                evaluationResult = true;
                // With missing properties disallowed, a chaining failure ends the evaluation
                // quietly after restoring backward chaining; otherwise the exception goes to the
                // outer handler, which rethrows it. Backward chaining is also restored after a
                // normal run.
                if (!pzAllowMissingProperties)
                {
                    // Restore backward-chaining behavior
                    pega.setBackwardChaining(pzOriginalBCValue);
                    return;
                }
                throw ce;
            } catch (StalePropertyReferenceException e) {
                evaluationResult = false;
                // A stale reference or a missing parent backs out the step status and ends the
                // evaluation with no rethrow, so perform returns normally with no value written.
                tools.getStepStatus().backoutWorst();
            } catch (NoSuchParentForReferenceException e) {
                evaluationResult = false;
                tools.getStepStatus().backoutWorst();
            } catch (ActivityTerminateException ate)
            {
                evaluationResult = false;
                throw ate;
            }  catch (RuntimeException re)
            {
                evaluationResult = false;
                throw re;
            } finally {
                // Restores the saved backward-chaining setting on every exit from the inner try,
                // including the rethrows.
                if (!pzAllowMissingProperties)
                {
                    // Restore backward-chaining behavior
                    pega.setBackwardChaining(pzOriginalBCValue);
                }
            }


        } catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ibe) {


            // The target property could not be found, so we're done
            return;


        } catch (ChainingException ce) {
            throw ce;
        } catch (IndeterminateConditionalException ice) {
            // Only an indeterminate condition caused by an invalid value is absorbed; any other
            // cause is rethrown.
            Throwable thrCause = ice.getCause();
            if (thrCause != null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)
            {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null)
                {
                    // The message is tab-separated: a not-executed marker, the rule key and the
                    // cause text, attached to the primary page.
                    cpPrimary.addMessage("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT"+'\t'+thrCause.getMessage());
                    if (oLog.isWarnEnabled()) oLog.warn("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT"+'\t'+thrCause.getMessage(), ice);
                }
                else
                {
                    // With no primary page to take the message, it goes to the error log instead.
                    oLog.error("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT"+'\t'+thrCause.getMessage(), ice);
                }
            }
            else
            {
                throw ice;
            }
        } catch (RuntimeException re) {
            // Absorbed only when a target was resolved and input is being processed. For an
            // ArithmeticException the check also needs ignoreArithmeticException to return false;
            // if it returns true, that exception is rethrown. Any other RuntimeException skips
            // that check.
            if(currentProperty != null && pega.isInputProcessing() && (! tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = "ChainingException\tRule-Declare-Expressions\tAssign-..pxUrgencyAssign.\t" + re.toString();
                // The failure is attached to the target property as a tab-separated constraint
                // message rather than propagated.
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
            }
            else
            {
                throw re;
            }
        } catch (com.lanritec.belvarex.pub.context.PRSecurityException se) {
            // Security exceptions follow the same rule as runtime failures, without the arithmetic
            // check.
            if(currentProperty != null && pega.isInputProcessing())
            {
                String message = "ChainingException\tRule-Declare-Expressions\tAssign-..pxUrgencyAssign.\t" + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
            }
            else
            {
                throw se;
            }
        } finally {
            // Runs on every exit where a target was resolved and logs whatever value the property
            // holds then, which may be the value it had before a failed evaluation.
            if (currentProperty != null && oLog.isDebugEnabled() ) oLog.debug( "Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty) );
        }
    }


    /**
     * No setup or teardown is needed, because per-use state is reset in cleanForReuse.
     */
    public void fuaInit()
    {
    }


    public void fuaDestroy()
    {
    }


    /**
     * Single rule key that this code depends on.
     */
    private static final String[] oDependencies =
        {
            "Rule-Declare-Expressions:.PXURGENCYASSIGN!"
        };
    /**
     * Returns the same static array on every call, so all callers share one instance.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }


    /**
     * Describes the one dependent rule, including its applies-to class and its step-page mode.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos =
        {
            new DependentRuleInfo(".PXURGENCYASSIGN!", "Rule-Declare-Expressions", "ASSIGN-", false, "", "Pega-ProCom", "08-01-01", "RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT", "!.PXURGENCYASSIGN!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -205835642)
        };
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }


    /**
     * Fixed content hash, returned unchanged.
     */
    public static String getFUAContentHash()
    {
        return "b1c62dbecec5e494f61ef3c9638f733b";
    }


    /**
     * Class the expression applies to; it matches the applies-to value in the dependency info
     * above.
     */
    public String getDefinitionAppliesToClass()
    {
        return "Assign-";
    }


    public String getAspect()
    {
        return "Action";
    }


    /**
     * Shares the same static trace info that perform passes to tracing.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }


    /**
     * Returns a two-element array: the rule-set name followed by its version, both read from the
     * static trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    }


    /**
     * Must run before perform on every reuse, because perform reads the tools and pega fields set
     * here.
     */
    public void cleanForReuse( PegaAPI tools )
    {
        this.tools = tools;
        // Both fields hold the same PegaAPI object; perform uses either one.
        this.pega = tools;


        // Initialize variables used for working storage
        myStepPage = null;
        // Resets the working fields so that no page or key carries over from an earlier use.
        pz_CurrentRuleKey = "";
    }


    // Static variables used for embedded properties.
    private final static com.lanritec.platform.clipboard.query.PropertyQuery allowMissingUrgencyAssignPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyAssign").buildPropertyQuery();
    /**
     * Resolves the target without allowMissingPropertyException, unlike the three input queries
     * below.
     */
    private final static com.lanritec.platform.clipboard.query.PropertyQuery urgencyAssignPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pxUrgencyAssign").buildPropertyQuery();
    /**
     * The three input queries allow missing properties. Each resolves to a BigDecimal that perform
     * adds up: for example, 10 + 30 + 70 = 110, max(0, 110) = 110 and min(100, 110) = 100, while
     * 10 + 0 - 25 = -15 is raised to 0.
     */
    private final static com.lanritec.platform.clipboard.query.ScalarValueQuery urgencyWorkQuery =  FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyWork").buildScalarValueQuery();
    private final static com.lanritec.platform.clipboard.query.ScalarValueQuery urgencyAssignSlaQuery =  FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyAssignSLA").buildScalarValueQuery();
    private final static com.lanritec.platform.clipboard.query.ScalarValueQuery urgencyAssignAdjustQuery =  FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyUrgencyAssignAdjust").buildScalarValueQuery();

    /**
     * Static trace info that is used for trace checks, trace events and rule-set lookups.
     */
    private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS ASSIGN- .PXURGENCYASSIGN! #20180713T131946.398 GMT", "Assign- .pxUrgencyAssign ", "Pega-ProCom", "08-01-01", "20190514T131037.983 GMT");
}
