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
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

import java.util.Iterator;

public class ra_action__pxurgencypartytotal__53e56dce36057fe112d22d16b69aba32 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

    private final static LogHelper oLog = new LogHelper( "Rule_Declare_Expressions._pxUrgencyPartyTotal..Work_.Action" );


    // Constructor
    public ra_action__pxurgencypartytotal__53e56dce36057fe112d22d16b69aba32( PegaAPI tools )
    {
        this.cleanForReuse( tools );
    }


    // Variables that are used as working storage
    public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";


    public void perform()
    {
        // Handle allowMissingProperties parameter
        String pzAllowMissingPropertiesString = ( tools.getParameterPage() != null ? tools.getParamValue( "bAllowMissingProperties" ) : null );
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
          try {


            // Resolve the target property
             ClipboardProperty targetProperty = urgencyPartyTotalPropertyQuery.resolve(tools, myStepPage);
            currentProperty = targetProperty;
            tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

            

            // Save and set backward-chaining behavior depending on whether missing properties are allowed
            boolean pzOriginalBCValue = pega.isBackwardChaining();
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
                            "RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT", 
                            ".pyWorkParty().pyUrgencyWorkParty", 
                            false, 
                            myStepPage, 
                            null, 
                            null);
                    }
                    if (oLog.isDebugEnabled()) oLog.debug(".pyWorkParty().pyUrgencyWorkParty");
                    
                    // Perform calculation: sum the urgency of all parties except "Interested" ones
                    Iterator numericArgsIterator;
{
	// Lower-case 's' and upper-case 'S' select different filter modes; the first collects the
	// party urgency values to be summed.
	com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection numericArgs = pega.propertyReferenceFilter(".pyWorkParty().pyUrgencyWorkParty", myStepPage, 's');
	// This result is never read; only the call itself is made.
	ClipboardPropertyCollection numericArgsMandatoryCheck = pega.propertyReferenceFilter(".pyWorkParty()", myStepPage, 'S');
	// No party urgency values, or no matching collection at all, sets the total to zero rather
	// than leaving the old value.
	if (numericArgs == null || numericArgs.size() == 0) {
			targetProperty.setValue(BigDecimal.ZERO);
	}
	else {
            numericArgsIterator = numericArgs.iterator();
            // The sum starts at zero, so a collection whose every party is Interested yields 0.
            BigDecimal sumOfVals = BigDecimal.valueOf(0.0);
            while (numericArgsIterator.hasNext())
            {
                ClipboardProperty prop = (ClipboardProperty) numericArgsIterator.next();
                // myStepPage is moved to each party page in turn and is not set back after the
                // loop, so later code in this method sees the last party page as the step page.
                myStepPage = prop.getParentPage();
                // The party page is pushed as the current frame so that the role query resolves
                // relative to it; the finally block pops it even if the role lookup or the
                // addition throws.
                PRStackFrame stackFrame =  pega.pushStackFrame("parentpage", null, myStepPage, false, false);
                try {
                        // Parties whose role is exactly "Interested" (case-sensitive) add nothing.
                        // Example: urgencies 10, 20 and 5 with the 20 on an Interested party give
                        // a total of 15.
                        if (!partyRoleQuery.resolveToString(tools, myStepPage, 'T').equals("Interested")) {
                        sumOfVals = sumOfVals.add(prop.toBigDecimal());
                        }
                    }
                finally {
                    pega.popStackFrame(stackFrame, false);
                }
            }
                targetProperty.setValue(sumOfVals);
	}
}

                } // end if evaluation succeeded
                // End of calculation
            } catch (ChainingException ce) {
                // When missing properties are disallowed, a chaining failure restores backward
                // chaining and returns without setting the total; otherwise it is rethrown.
                evaluationResult = true;
                if (!pzAllowMissingProperties)
                {
                    // Restore backward-chaining behavior
                    pega.setBackwardChaining(pzOriginalBCValue);
                    return;
                }
                throw ce;
            } catch (StalePropertyReferenceException e) {
                evaluationResult = false;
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
                if (!pzAllowMissingProperties)
                    pega.setBackwardChaining(pzOriginalBCValue);
            }


        } catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ibe) {


            // The target property could not be found, so we're done
            return;


        } catch (ChainingException ce) {
            throw ce;
        } catch (IndeterminateConditionalException ice) {
            Throwable thrCause = ice.getCause();
            if (thrCause != null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)
            {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null)
                {
                    cpPrimary.addMessage("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT"+'\t'+thrCause.getMessage());
                    if (oLog.isWarnEnabled()) oLog.warn("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT"+'\t'+thrCause.getMessage(), ice);
                }
                else
                {
                    oLog.error("Declarative-NotExecuted"+'\t'+"RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT"+'\t'+thrCause.getMessage(), ice);
                }
            }
            else
            {
                throw ice;
            }
        } catch (RuntimeException re) {
            // In input processing a runtime failure becomes a constraint message on the total,
            // except an ArithmeticException the engine ignores, which is rethrown; with no
            // resolved target it always propagates.
            if(currentProperty != null && pega.isInputProcessing() && (! tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = "ChainingException\tRule-Declare-Expressions\tWork-..pxUrgencyPartyTotal.\t" + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
            }
            else
            {
                throw re;
            }
        } catch (com.lanritec.belvarex.pub.context.PRSecurityException se) {
            if(currentProperty != null && pega.isInputProcessing())
            {
                String message = "ChainingException\tRule-Declare-Expressions\tWork-..pxUrgencyPartyTotal.\t" + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
            }
            else
            {
                throw se;
            }
        } finally {
            // Runs on every exit, including early returns, logging whatever value the total holds
            // at the end.
            if (currentProperty != null && oLog.isDebugEnabled() ) oLog.debug( "Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty) );
        }
    }


    public void fuaInit()
    {
    }


    public void fuaDestroy()
    {
    }


    private static final String[] oDependencies =
        {
            "Rule-Declare-Expressions:.PXURGENCYPARTYTOTAL!"
        };
    public String[] getUsedRules()
    {
        return oDependencies;
    }


    private static final DependentRuleInfo[] oDependentRuleInfos =
        {
            new DependentRuleInfo(".PXURGENCYPARTYTOTAL!", "Rule-Declare-Expressions", "WORK-", false, "", "Pega-ProCom", "08-01-01", "RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT", "!.PXURGENCYPARTYTOTAL!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1080518287)
        };
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }


    public static String getFUAContentHash()
    {
        return "fd4c69601d78bb2e1d7649370023b733";
    }


    public String getDefinitionAppliesToClass()
    {
        return "Work-";
    }


    public String getAspect()
    {
        return "Action";
    }


    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }


    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    }


    /**
     * Called by the constructor and before each reuse, rebinding both API references and clearing
     * the step page, which perform() moves to a party page during the loop.
     */
    public void cleanForReuse( PegaAPI tools )
    {
        this.tools = tools;
        this.pega = tools;


        // Initialize variables used for working storage
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }


    // Static variables used for embedded properties.
    private final static com.lanritec.platform.clipboard.query.PropertyQuery urgencyPartyTotalPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pxUrgencyPartyTotal").buildPropertyQuery();
    private final static com.lanritec.platform.clipboard.query.ScalarValueQuery partyRoleQuery =  FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxPartyRole").buildScalarValueQuery();
    private final static com.lanritec.platform.clipboard.query.PropertyQuery allowMissingUrgencyPartyTotalPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pxUrgencyPartyTotal").buildPropertyQuery();

    private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS WORK- .PXURGENCYPARTYTOTAL! #20180713T131946.423 GMT", "Work- .pxUrgencyPartyTotal ", "Pega-ProCom", "08-01-01", "20190514T131055.752 GMT");
}
