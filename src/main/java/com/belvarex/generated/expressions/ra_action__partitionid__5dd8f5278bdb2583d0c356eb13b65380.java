/*
 * Computes the PartitionID property of the primary page by applying the engine's "day" function to
 * the page's AggregateDateTime, run as a declarative expression. perform resolves the target
 * property and, when missing properties are not allowed, forces backward chaining on for the
 * evaluation. It writes the function result as text and validates the target unless a dynamic
 * setting disables that. Each exception type is handled in one of three ways: swallowed, recorded
 * as a message on the page or property, or rethrown. The other methods return fixed metadata, and
 * cleanForReuse clears per-call state so one instance can serve another context.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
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

public class ra_action__partitionid__5dd8f5278bdb2583d0c356eb13b65380 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{

  // -------------------------------------------------------------
  //					Object Initialization Method
  // -------------------------------------------------------------
  public ra_action__partitionid__5dd8f5278bdb2583d0c356eb13b65380 ( PegaAPI aContext )
  {
     // Uses cleanForReuse so a freshly built instance matches a reused one: tools and pega set to
     // aContext and the step page cleared.
     cleanForReuse(aContext);
  }

  /**
   * Page the expression works on; each perform call sets it to the primary page and cleanForReuse
   * sets it back to null.
   */
  public ClipboardPage myStepPage = null;
  /**
   * Cleared to an empty string by cleanForReuse; perform never reads it.
   */
  String pz_CurrentRuleKey = "";
  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_AlertAggregate.Action");

  // -------------------------------------------------------------
  //				Main DE execution Method
  // -------------------------------------------------------------
  public void perform()
  {

                // The bAllowMissingProperties parameter is looked up only when a parameter page
                // exists. A missing page or a null or empty value leaves the flag true; other text
                // is interpreted by interpretBoolean.
                String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties") : null;
                boolean pzAllowMissingProperties = true;
                if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
                {
                                pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
                }
                
                myStepPage = tools.getPrimaryPage() ;
                // Resolve the target property
                ClipboardProperty currentProperty = null;
                boolean evaluationResult = false;
                try
                {
                   // The target query does not allow missing property exceptions. If resolving it
                   // throws, currentProperty stays null and the outer RuntimeException and
                   // security handlers rethrow rather than adding a constraint message.
                   ClipboardProperty resolvedProperty = partitionIdQuery.resolve(tools, myStepPage) ;
                   currentProperty = resolvedProperty;
                    
                    // Marks the resolved property as the current target in the inference utilities
                    // before evaluation starts.
                    tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
                    

                   // Remembers the backward chaining setting so the finally block below can
                   // restore it; it is only changed when missing properties are disallowed.
                   boolean pzOriginalBCValue = pega.isBackwardChaining();
                   if (!pzAllowMissingProperties)
                                  pega.setBackwardChaining(true);
                   try
                   {
                                  
                   
                   if(!evaluationResult)
                   {
                     //Execute the Expression
                                  if(pega.isTraceEnabled("Declare Expression", oTraceInfo))
                                  {
                                  pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo , "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT", "@day(.AggregateDateTime)", false, myStepPage, null, null);
                                  }
                                
                                  if(oLog.isDebugEnabled())
                                                  oLog.debug("@day(.AggregateDateTime)");
                                // Resolves AggregateDateTime as a BigDecimal and hands it as the
                                // sole argument to the engine's "day" function. The result is cast
                                // to Integer and converted to decimal text, so a returned 5 is
                                // stored as "5" in PartitionID. A non-Integer result fails the
                                // cast with a ClassCastException, handled by the RuntimeException
                                // catches.
                                java.lang.String dayText = java.lang.Integer.toString(((java.lang.Integer)pega.resolveMethodCall("day--(BigDecimal)", "day", null, null, new java.lang.Object[]{aggregateDateTimeQuery.resolveToBigDecimal(tools, myStepPage, 'M')})).intValue());
                                resolvedProperty.setValue(dayText); 

                    
                    /*Declare Expressions Validation*/
                    
                    final boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
                    // Boolean.valueOf gives true only for "true" ignoring case, so a missing or
                    // other setting value keeps validation on.
                    if(!isTargetValidationDisabled){
                        oLog.debug("Declare Expression Validation Begins");
                        // When validation fails, only an error is logged, with the property name
                        // and its class, or an empty class name when there is no parent page. The
                        // computed value stays and perform returns normally.
                        boolean isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
                        if(!isTargetValid){
                            String propName = resolvedProperty.getName();
                            String className = (resolvedProperty.getParentPage() !=null) ? resolvedProperty.getParentPage().getClassName() : "";
                            oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName,className));
                        }
                    }
                  } 
                                  // Successful exit; the finally block still restores backward
                                  // chaining.
                                  return ;
                                  
                   }
                   catch ( ChainingException ce )
                   {
                                  // If missing properties are disallowed, a chaining failure is
                                  // dropped after backward chaining is restored. Otherwise it is
                                  // rethrown and passes unchanged through the outer
                                  // ChainingException handler.
                                  evaluationResult = true;
                                  if (!pzAllowMissingProperties)
                                  {
                                                pega.setBackwardChaining(pzOriginalBCValue);
                                                return ;
                                  }else{
                                                throw ce ;
                                  }
                   }
                   catch ( StalePropertyReferenceException | NoSuchParentForReferenceException e )
                   {
                                  evaluationResult = false;
                                  // A stale or parentless reference backs out the worst step
                                  // status and ends quietly.
                                  tools.getStepStatus().backoutWorst();
                                  return ;
                   }
                   catch ( ActivityTerminateException ate)
                   {
                                  evaluationResult = false;
                                  // Propagated after the finally block restores backward chaining,
                                  // leaving the decision to the outer handlers.
                                  throw ate ;
                   }
                   catch ( java.lang.RuntimeException re )
                   {
                                  // Rethrown so the outer RuntimeException handler picks between a
                                  // constraint message and propagation.
                                  evaluationResult = false;
                                  throw re;
                   }
                   finally
                   {
                                  // Puts back the saved setting on every exit from the inner block
                                  // whenever it was forced on.
                                  if (!pzAllowMissingProperties)
                                                pega.setBackwardChaining(pzOriginalBCValue);
                   }

                }

                catch ( InvalidValueException ive )
                {
                   //Suppress the exception if a primary property has a missing value
                }
                
  catch (ChainingException ce)
   {
     // Passed on unchanged, which keeps the handlers below from turning a chaining failure into a
     // message.
     throw ce;
   }
  catch (IndeterminateConditionalException ice)
  {
     // An indeterminate result is absorbed only when caused by an InvalidValueException. A
     // tab-separated not-executed message with the rule key and the cause's message goes onto the
     // primary page, plus a warning log; without a primary page only an error is logged. Other
     // causes are rethrown.
     Throwable thrCause = ice.getCause();
     if (thrCause != null && thrCause instanceof InvalidValueException)
     {
        ClipboardPage cpPrimary = tools.getPrimaryPage();
        if (cpPrimary != null)
        {
           cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT\t" + thrCause.getMessage());
           if (oLog.isWarnEnabled())
              oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT\t" + thrCause.getMessage(), ice);
        }
        else
                  oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT\t" + thrCause.getMessage(), ice);
     }
     else
        throw ice;
  }
  catch (java.lang.RuntimeException re)
  {
     // Records a runtime failure as a constraint message on the target only if the target was
     // resolved and input processing is active. An ArithmeticException is left out when arithmetic
     // exceptions are set to be ignored, so in that case it is rethrown, as is every failure with
     // currentProperty null.
     if (currentProperty != null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException))
     {
        String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-AlertAggregate..PartitionID.\t" + re.toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty, null , message, null);
        oLog.error(message, re);
     }
     else
        throw re;
  }
  catch(PRSecurityException se)
  {
          // Handles security failures like runtime failures, minus the arithmetic exception check.
          if (currentProperty != null && pega.isInputProcessing())
      {
              String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-AlertAggregate..PartitionID.\t" + se.toString();
              tools.getInfEngUtils().addConstraintMessage(currentProperty, null , message, null);
              oLog.error(message, se);
      }
      else
              throw se;
  }
                finally
                {
                   // Once the target was resolved, its value is debug-logged on every exit, normal
                   // or by exception.
                   if (currentProperty != null)
                   {
                     if (oLog.isDebugEnabled())
                                   oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                   }
                }
         }
  
  
  /**
   * Both lifecycle hooks do nothing; state is reset through cleanForReuse.
   */
  @Override
  public void fuaInit() {
    
}
@Override
public void fuaDestroy() {
    
}

  // -------------------------------------------------------------
  //				UsedRules Method
  // -------------------------------------------------------------

  private static final String[] oDependencies = new String[] {
      "Rule-Declare-Expressions:.PARTITIONID!",
      
  };
  /**
   * Hands out the shared static array itself, naming the single rule this expression depends on.
   */
  public String[] getUsedRules()
  {
      return oDependencies;
  }

  	/**
  	 * One dependency record for this expression rule, created once at class load.
  	 */
  	private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = 
		new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] {
new com.lanritec.belvarex.priv.generator.DependentRuleInfo(".PARTITIONID!","Rule-Declare-Expressions","PEGAAES-DATA-ALERTAGGREGATE",false,"","PegaAES","09-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT","!.PARTITIONID!",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",346177196),			
  		};

	/**
	 * Hands out the shared static array itself rather than a copy.
	 */
	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}
  
	public static String getFUAContentHash(){
		return "4b13f65d957870448489cdd925ecb359";
	}

	public String getDefinitionAppliesToClass(){
		return "PegaAES-Data-AlertAggregate";
	}
  	
	public String getAspect(){
		return "Action";
	}
	
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Creates a fresh two-element array per call holding the ruleset name followed by its version,
     * both read from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
    }

  	@Override
    public void cleanForReuse(PegaAPI aContext){
        // Both context fields point at the same object, so calls through tools or pega go to
        // aContext.
        tools = aContext;
        pega = aContext;
    	myStepPage = null;
    	pz_CurrentRuleKey = "";
        
    }
    	//Constants and Queries
	private static final ScalarValueQuery aggregateDateTimeQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("AggregateDateTime").buildScalarValueQuery();
	/**
	 * Created once per class and shared across instances; unlike the AggregateDateTime query it
	 * does not allow missing property exceptions.
	 */
	private static final PropertyQuery partitionIdQuery = FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();
	private static final PropertyQuery allowMissingPartitionIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();
	/**
	 * Trace identity used by the tracing check in perform and by the unqualified-version getters.
	 */
	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERTAGGREGATE .PARTITIONID! #20210617T022320.307 GMT", "PegaAES-Data-AlertAggregate .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.307 GMT");
}
