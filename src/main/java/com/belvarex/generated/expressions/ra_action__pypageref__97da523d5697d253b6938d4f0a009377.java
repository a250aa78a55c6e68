/*
 * Fills the pyPageRef property on the step's primary page by joining two values, each read by
 * calling getPropertyValueFormPage with the argument "Parent" and one property name. perform
 * resolves the target with a static query and evaluates both calls through the context's method
 * resolver. It concatenates the two results, stores the string, and validates it unless a system
 * setting disables validation. The bAllowMissingProperties parameter, true unless given otherwise,
 * chooses between rethrowing chaining failures and forcing backward chaining on while swallowing
 * them. Other failures become page messages, constraint messages or rethrows by exception type.
 * cleanForReuse rebinds the context and clears per-run fields.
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

public class ra_action__pypageref__97da523d5697d253b6938d4f0a009377 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
     /**
      * One static logger shared by all instances of this action.
      */
     private static final LogHelper oLog = new LogHelper(
    		 "Rule_Declare_Expressions._pyPageRef..Embed_MappingParams.Action");

     /**
      * Delegates to cleanForReuse so construction and reuse leave the fields in the same state.
      */
     public ra_action__pypageref__97da523d5697d253b6938d4f0a009377(PegaAPI aContext)
     {
         cleanForReuse(aContext);
     }

     /**
      * Assigned the primary page when perform starts; reset to null whenever the instance is
      * prepared for reuse.
      */
     public ClipboardPage myStepPage = null;
     String pz_CurrentRuleKey = "";

     /**
      * Evaluates the expression once per call; a normal return means the value was stored or a
      * handled failure was reported, and every other failure leaves by a rethrow.
      */
     public void perform() 
     { 
           // Without a parameter page the string stays null, which keeps the default below.
           String pzAllowMissingPropertiesString = tools.getParameterPage()!=null ? tools.getParamValue("bAllowMissingProperties") : null;
           boolean pzAllowMissingProperties =  true;

           // Only a non-empty value is interpreted; for example, a missing or empty parameter
           // leaves the mode true, while a value interpretBoolean reads as false selects the
           // stricter path.
           if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
           {
               pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
           }

            // The page the target query resolves against; the function calls below read their
            // values through tools rather than this page.
            myStepPage = tools.getPrimaryPage();
            
             // Kept outside the try so the outer handlers and finally can check whether the target
             // was resolved; it stays null when resolve throws.
             ClipboardProperty currentProperty = null;
          
             boolean evaluationResult = false;
             try 
             {  
                       ClipboardProperty resolvedProperty = propertyQuery.resolve(tools, myStepPage);
                       currentProperty = resolvedProperty; 
                       // Registers the target with the inference engine utilities before any value
                       // is computed.
                       tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
                       // The saved flag is restored on every exit from the inner block.
                       boolean pzOriginalBCValue = pega.isBackwardChaining();
                       // Chaining is turned on only for the stricter mode; the saved value is put
                       // back by the inner finally.
                       if (!pzAllowMissingProperties)
                              pega.setBackwardChaining(true);

                       try
                       {

                          if (! evaluationResult) 
                          {
                              // The trace records the expression text only when tracing is enabled
                              // for this rule.
                              if (pega.isTraceEnabled("Declare Expression", traceInfo))
                              {    
                                  pega.logTraceEvent("Declare Expression", "Expression", 
                                      null , 
                                      traceInfo ,
                                         "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT",
                                    
                                        "@getPropertyValueFormPage(tools,'Parent','pyPageRef') + @getPropertyValueFormPage(tools,'Parent','pyPropertiesName')", 
                                    false, myStepPage, null , null  );
                              }
         
                              if (oLog.isDebugEnabled())
                              {
                                oLog.debug("@getPropertyValueFormPage(tools,\"Parent\",\"pyPageRef\") + @getPropertyValueFormPage(tools,\"Parent\",\"pyPropertiesName\")");
                              }
  
                              // Both calls use the same signature key and differ only in the
                              // property name, pyPageRef first and then pyPropertiesName. Java
                              // string concatenation turns a null result into the text "null", so
                              // a first result of "A" and a null second result store "Anull". A
                              // non-String result fails the cast with a ClassCastException.
                              String resolvedValue = (String) pega.resolveMethodCall("getPropertyValueFormPage--(PublicAPI,String,String)",
                                  "getPropertyValueFormPage", null, null, new Object[]{tools, "Parent", "pyPageRef"})
				  + (String) pega.resolveMethodCall("getPropertyValueFormPage--(PublicAPI,String,String)",
                                  "getPropertyValueFormPage", null, null, new Object[]{tools, "Parent", "pyPropertiesName"});
                                  boolean isTargetValid;
                              // The joined string is written before validation runs, so a value
                              // that fails validation stays in place and only an error is logged.
                              resolvedProperty.setValue(resolvedValue);
                              
                              // Validation is skipped only when the setting reads as "true", in
                              // any letter case.
                              boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine",
                                      "declareexp/target/validation/disable"));

                              if (!isTargetValidationDisabled) {
                                  oLog.debug("Declare Expression Validation Begins");
                                  isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
                                  if(!isTargetValid)
                                  {
                                      String propName = resolvedProperty.getName();
                                      // When the property has no parent page, the error names an
                                      // empty class instead of failing.
                                      String className = resolvedProperty.getParentPage()!= null ? resolvedProperty.getParentPage().getClassName() : "";
                                      oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",propName, className));

                                  }                            
                              }



                          }
                       }
                      catch (ChainingException ce) 
                      {
                          // Marks that chaining failed; whether the exception escapes depends on
                          // the parameter mode.
                          evaluationResult = true;
                          if (pzAllowMissingProperties)
                          {
                              // The default mode lets the exception propagate, and the outer
                              // handler rethrows it unchanged.
                              throw ce;
                          }
                          else
                          {
                                  // The stricter mode restores chaining and returns quietly; the
                                  // finally block runs afterwards and restores the same value
                                  // again.
                                  pega.setBackwardChaining(pzOriginalBCValue);
                                  return;
                          }
                      }
                      catch (StalePropertyReferenceException | NoSuchParentForReferenceException e)              
                      {
                          evaluationResult = false;
                          // Stale or parentless references are absorbed by backing out the worst
                          // step status; perform then finishes without an exception.
                          tools.getStepStatus().backoutWorst();
                      }
                    catch (ActivityTerminateException ate) 
                    {
                        evaluationResult = false;
                        // Termination requests pass straight through after the finally has
                        // restored chaining.
                        throw ate;
                    }
                      catch (RuntimeException re) 
                      {
                        evaluationResult = false;
                        throw re;
                      }
                      finally
                      {
                        // Restoring in finally covers the early return and every rethrow, so the
                        // stricter chaining setting never outlives this call.
                        if (!pzAllowMissingProperties)
                          pega.setBackwardChaining(pzOriginalBCValue);
                      }
               }
                catch (InvalidValueException e)
                {
                }
                catch (ChainingException ce) 
                { 
                  // The caller sees chaining failures unchanged.
                  throw ce;
                }
                catch (IndeterminateConditionalException ice) 
                {
                    Throwable thrCause = ice.getCause();
                    // Only a cause of type InvalidValueException is reported as not executed;
                    // every other case falls through to the rethrow at the end of this handler.
                    if (thrCause != null && thrCause instanceof InvalidValueException)
                    {
                        ClipboardPage cpPrimary = tools.getPrimaryPage();
                        if (cpPrimary != null)
                        {
                            // The report joins the tag, rule key and cause message with tabs and
                            // is attached to the primary page; perform then returns normally.
                            cpPrimary.addMessage("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT" + "\t" 
                                                   +  thrCause.getMessage());
                            if (oLog.isWarnEnabled()) 
                            {
                                oLog.warn("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT" + "\t" 
                                      +  thrCause.getMessage(), ice);
                            }
                            return;
                        }
                        else
                        {
                            // If no primary page exists, the same report goes only to the error
                            // log.
                            oLog.error("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT" + "\t" 
                                  +  thrCause.getMessage(), ice);
                            return;

                        }
                   }
                   throw ice;
                }                
                 catch (RuntimeException re) 
                  {
                    // Converting the failure into a constraint message needs both a resolved
                    // property and input processing; without either, the exception propagates.
                    if (currentProperty != null && pega.isInputProcessing())
                    {
                       // ArithmeticException is rethrown only when the ignoreArithmeticException
                       // flag is true; any other exception, or any exception when that flag is
                       // false, is recorded and logged instead.
                       if (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))
                       {
                           String message = "ChainingException\tRule-Declare-Expressions"
                                + "\t" + "Embed-MappingParams..pyPageRef." + "\t"
                                + re.toString();
                            tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                            oLog.error(message, re);
                        }
                        else   
                        {
                           throw re;
                        }
                   }
                   else 
                   { 
                      throw re; 
                   }
                 } 
                        catch (PRSecurityException se) 
                {
                    // Security exceptions are recorded the same way, with no arithmetic special
                    // case.
                    if (currentProperty != null && pega.isInputProcessing())
                    {
                       String message = "ChainingException\tRule-Declare-Expressions"
                              + "\t" + "Embed-MappingParams..pyPageRef." + "\t"
                              + se.toString();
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
                    // Logs the value left on the target after any outcome, but only when the
                    // target was resolved and debug logging is enabled.
                    if (currentProperty != null && oLog.isDebugEnabled())  
                    { 

                         oLog.debug("Result = " 
                         + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                    }
                }
      }

      /**
       * Nothing needs initializing per instance, so the hook is empty.
       */
      public void fuaInit()
      {

      }

      /**
       * Nothing is held that needs releasing, so this hook is empty too.
       */
      public void fuaDestroy()
      {

      }

      /**
       * A single static array, returned as is to each caller, listing the one rule this action
       * uses.
       */
      private static final String[] oDependencies = {"Rule-Declare-Expressions:.PYPAGEREF!"};
      public String[] getUsedRules()
      {
          return oDependencies;
      }
        
      /**
       * Holds one entry, describing the dependency on the pyPageRef expression rule for the class
       * it applies to.
       */
      private static final DependentRuleInfo[] oDependentRuleInfos = 
      {
          new DependentRuleInfo( ".PYPAGEREF!", "Rule-Declare-Expressions", "EMBED-MAPPINGPARAMS", false, "",
                             "Pega-IntegrationArchitect", "08-01-01",
                             "RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT", "!.PYPAGEREF!", true, false,
                             "ABSOLUTE_ULTIMATE_STEP_PAGE", 518272297 )
      };

      public DependentRuleInfo[] getDependentRuleInfos()
      {
          return oDependentRuleInfos;
      }
      
      public static String getFUAContentHash()
      {
          return "c67f233d6abfb485202c1a32fa0c3f31";
      }

      public String getDefinitionAppliesToClass()
      {
          return "Embed-MappingParams";
      }

      public String getAspect()
      {
          return "Action";
      }



      public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
      {
          return traceInfo;
      }
      
      /**
       * Reads only static data, so it can be called without an instance; the array holds the
       * ruleset name and then its version.
       */
      public static String[] getRuleSetForUnqualifiedVersion()
      {
          return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
      }
      
      
   /**
    * Points both context fields at the given object and clears per-run state before the next
    * perform.
    */
   public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
      

    /**
     * The static query perform uses to resolve the pyPageRef scalar on the step page; all
     * instances share it.
     */
    private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pyPageRef").buildPropertyQuery();
    private static final PropertyQuery propertyQueryAllowMissing = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyPageRef").buildPropertyQuery();
    /**
     * Static so that the tracing check in perform and the static ruleset getter read the same
     * object.
     */
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS EMBED-MAPPINGPARAMS .PYPAGEREF! #20180713T135814.737 GMT", "Embed-MappingParams .pyPageRef ", "Pega-IntegrationArchitect", "08-01-01",
"20190514T131108.751 GMT");
    
}
