/*
 * Computes the pyPageClass value on the step's primary page and stores it there. perform resolves
 * that scalar property through a static query and calls the pzComputeAppliesToClass function
 * through the context's method resolver. It writes the returned string into the property, then
 * validates it against the dictionary unless a system setting turns validation off. The
 * bAllowMissingProperties parameter, true by default, decides two things: whether backward
 * chaining is forced on during evaluation, and whether a ChainingException is rethrown or
 * swallowed. Outer handlers sort failures by type into page messages, constraint messages or
 * rethrows. cleanForReuse binds the context and resets per-run fields for both new and reused
 * instances.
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

public class ra_action__pypageclass__e7d0120041462591fc0f28ea1790d8a6 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable
{
     /**
      * One static logger shared by all instances; its debug and warn checks guard the costlier log
      * calls in perform.
      */
     private static final LogHelper oLog = new LogHelper(
    		 "Rule_Declare_Expressions._pyPageClass..Rule_Obj_Mapping_JSON.Action");

     /**
      * Setup is delegated to cleanForReuse, so a fresh instance and a reused one start from
      * identical field values.
      */
     public ra_action__pypageclass__e7d0120041462591fc0f28ea1790d8a6(PegaAPI aContext)
     {
         cleanForReuse(aContext);
     }

     /**
      * Set to the primary page at the start of each perform and cleared to null by cleanForReuse.
      */
     public ClipboardPage myStepPage = null;
     String pz_CurrentRuleKey = "";

     /**
      * Runs one evaluation and ends either by returning normally or by rethrowing; on a normal end
      * the property holds the computed value, unless a handler below swallowed the failure.
      */
     public void perform() 
     { 
           // The parameter is read only when a parameter page exists; otherwise the string stays
           // null and the default below applies.
           String pzAllowMissingPropertiesString = tools.getParameterPage()!=null ? tools.getParamValue("bAllowMissingProperties") : null;
           boolean pzAllowMissingProperties =  true;

           // A null or empty value keeps the default true. Any other text goes to
           // interpretBoolean, so only a value it reads as false switches on the stricter mode
           // that forces backward chaining and swallows chaining failures.
           if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
           {
               pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
           }

            // The primary page is the root the property query resolves against and the argument
            // passed to the computing function.
            myStepPage = tools.getPrimaryPage();
            
             // Declared outside the try so the outer handlers and finally can tell whether
             // resolution succeeded; it stays null if resolve throws.
             ClipboardProperty currentProperty = null;
          
             boolean evaluationResult = false;
             try 
             {  
                       ClipboardProperty resolvedProperty = propertyQuery.resolve(tools, myStepPage);
                       currentProperty = resolvedProperty; 
                       // Tells the inference engine utilities which property is the current target
                       // before any value is computed, so chaining during the call knows where it
                       // started.
                       tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
                       // The backward chaining flag is saved so it can be restored on every exit
                       // from the inner block.
                       boolean pzOriginalBCValue = pega.isBackwardChaining();
                       // In the stricter mode, chaining is forced on only for this evaluation; the
                       // inner finally puts the saved value back.
                       if (!pzAllowMissingProperties)
                              pega.setBackwardChaining(true);

                       try
                       {

                          if (! evaluationResult) 
                          {
                              // A trace event carrying the expression text is written only when
                              // tracing is enabled for this rule's traceInfo.
                              if (pega.isTraceEnabled("Declare Expression", traceInfo))
                              {    
                                  pega.logTraceEvent("Declare Expression", "Expression", 
                                      null , 
                                      traceInfo ,
                                         "RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT",
                                    
                                        "@pzComputeAppliesToClass(tools, myStepPage)", 
                                    false, myStepPage, null , null  );
                              }
         
                              if (oLog.isDebugEnabled())
                              {
                                oLog.debug("@pzComputeAppliesToClass(tools, myStepPage)");
                              }
  
                              // The function is looked up by its signature key and called with
                              // tools and the primary page. A result that is not a String fails
                              // the cast with a ClassCastException, which the inner
                              // RuntimeException handler rethrows.
                              String resolvedValue = (String) pega.resolveMethodCall("pzComputeAppliesToClass--(PublicAPI,ClipboardPage)",
                                  "pzComputeAppliesToClass", null, null, new Object[]{tools, myStepPage});
                                  boolean isTargetValid;
                              // The value is stored before validation, so a value that fails
                              // validation still stays on the property and only an error is
                              // logged.
                              resolvedProperty.setValue(resolvedValue);
                              
                              // Boolean.valueOf yields true only for the text "true" in any case;
                              // a null or any other setting leaves validation on.
                              boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine",
                                      "declareexp/target/validation/disable"));

                              if (!isTargetValidationDisabled) {
                                  oLog.debug("Declare Expression Validation Begins");
                                  isTargetValid = tools.getDictionary().validate(resolvedProperty, false, true);
                                  if(!isTargetValid)
                                  {
                                      String propName = resolvedProperty.getName();
                                      // A property with no parent page is logged with an empty
                                      // class name rather than failing.
                                      String className = resolvedProperty.getParentPage()!= null ? resolvedProperty.getParentPage().getClassName() : "";
                                      oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",propName, className));

                                  }                            
                              }



                          }
                       }
                      catch (ChainingException ce) 
                      {
                          // In the default mode the exception propagates; the outer
                          // ChainingException handler passes it on again.
                          evaluationResult = true;
                          if (pzAllowMissingProperties)
                          {
                              throw ce;
                          }
                          else
                          {
                                  // In the stricter mode the failure is swallowed and perform
                                  // returns early; the finally below also restores the flag, with
                                  // the same saved value.
                                  pega.setBackwardChaining(pzOriginalBCValue);
                                  return;
                          }
                      }
                      catch (StalePropertyReferenceException | NoSuchParentForReferenceException e)              
                      {
                          evaluationResult = false;
                          // A stale or parentless reference is not rethrown: the worst step status
                          // is backed out, and perform then completes normally after both finally
                          // blocks.
                          tools.getStepStatus().backoutWorst();
                      }
                    catch (ActivityTerminateException ate) 
                    {
                        evaluationResult = false;
                        // Termination is passed on untouched; the finally still restores the
                        // chaining flag first.
                        throw ate;
                    }
                      catch (RuntimeException re) 
                      {
                        evaluationResult = false;
                        throw re;
                      }
                      finally
                      {
                          // Runs on every exit from the inner block, including the early return
                          // and every rethrow, so the stricter mode never leaks out of this call.
                          if (!pzAllowMissingProperties)
                              pega.setBackwardChaining(pzOriginalBCValue);
                      }
               }
                catch (InvalidValueException e)
                {
                }
                catch (ChainingException ce) 
                { 
                  // Chaining failures propagate unchanged to the caller.
                  throw ce;
                }
                catch (IndeterminateConditionalException ice) 
                {
                    Throwable thrCause = ice.getCause();
                    // Only an InvalidValueException cause is reported as not executed; any other
                    // cause, or none, reaches the rethrow at the end of this handler.
                    if (thrCause != null && thrCause instanceof InvalidValueException)
                    {
                        ClipboardPage cpPrimary = tools.getPrimaryPage();
                        if (cpPrimary != null)
                        {
                            // The message joins the tag, the rule key and the cause text with
                            // tabs, and is attached to the primary page instead of failing the
                            // caller.
                            cpPrimary.addMessage("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT" + "\t" 
                                                   +  thrCause.getMessage());
                            if (oLog.isWarnEnabled()) 
                            {
                                oLog.warn("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT" + "\t" 
                                      +  thrCause.getMessage(), ice);
                            }
                            return;
                        }
                        else
                        {
                            // With no primary page to carry the message, the failure is only
                            // logged, and perform still returns normally.
                            oLog.error("Declarative-NotExecuted" + "\t" + 
                                    "RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT" + "\t" 
                                  +  thrCause.getMessage(), ice);
                            return;

                        }
                   }
                   throw ice;
                }                
                 catch (RuntimeException re) 
                  {
                    // A runtime failure becomes a constraint message on the property only when the
                    // property was resolved and the context is processing input; otherwise it
                    // propagates.
                    if (currentProperty != null && pega.isInputProcessing())
                    {
                       // For example, an ArithmeticException when ignoreArithmeticException is
                       // true is rethrown, while any other exception type, or any exception when
                       // that flag is false, is recorded as a constraint message and logged.
                       if (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException))
                       {
                           String message = "ChainingException\tRule-Declare-Expressions"
                                + "\t" + "Rule-Obj-Mapping-JSON..pyPageClass." + "\t"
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
                    // Security failures follow the same rule as runtime failures, but with no
                    // arithmetic exception check.
                    if (currentProperty != null && pega.isInputProcessing())
                    {
                       String message = "ChainingException\tRule-Declare-Expressions"
                              + "\t" + "Rule-Obj-Mapping-JSON..pyPageClass." + "\t"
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
                    // The final value is logged only when a property was resolved and debug
                    // logging is on; this runs after normal completion, handled failures and
                    // rethrows alike.
                    if (currentProperty != null && oLog.isDebugEnabled())  
                    { 

                         oLog.debug("Result = " 
                         + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
                    }
                }
      }

      /**
       * There is no per-instance state to prepare, so the lifecycle hook does nothing.
       */
      public void fuaInit()
      {

      }

      public void fuaDestroy()
      {

      }

      /**
       * One static array is returned to every caller; the entry names the single rule this class
       * reports as used.
       */
      private static final String[] oDependencies = {"Rule-Declare-Expressions:.PYPAGECLASS!"};
      public String[] getUsedRules()
      {
          return oDependencies;
      }
        
      /**
       * Holds one entry, describing the dependency on the pyPageClass expression rule and the
       * class it applies to.
       */
      private static final DependentRuleInfo[] oDependentRuleInfos = 
      {
          new DependentRuleInfo( ".PYPAGECLASS!", "Rule-Declare-Expressions", "RULE-OBJ-MAPPING-JSON", false, "",
                             "Pega-IntegrationArchitect", "08-01-01",
                             "RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT", "!.PYPAGECLASS!", true, false,
                             "ABSOLUTE_ULTIMATE_STEP_PAGE", 1451591936 )
      };

      public DependentRuleInfo[] getDependentRuleInfos()
      {
          return oDependentRuleInfos;
      }
      
      public static String getFUAContentHash()
      {
          return "9a7d34c421de48ab44167b5939a63a13";
      }

      public String getDefinitionAppliesToClass()
      {
          return "Rule-Obj-Mapping-JSON";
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
       * Static, so it reads the static traceInfo rather than instance state; it returns the
       * ruleset name followed by its version.
       */
      public static String[] getRuleSetForUnqualifiedVersion()
      {
          return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
      }
      
      
/**
 * Rebinds both context fields to the same object and clears the per-run fields, so nothing from an
 * earlier perform survives reuse.
 */
public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
      

    private static final PropertyQuery propertyQueryAllowMissing = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("pyPageClass").buildPropertyQuery();
    /**
     * The query perform resolves to locate the pyPageClass scalar property on the step page; it is
     * built once and shared by all instances.
     */
    private static final PropertyQuery propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pyPageClass").buildPropertyQuery();
    /**
     * Shared by the tracing check in perform and the static ruleset getter.
     */
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS RULE-OBJ-MAPPING-JSON .PYPAGECLASS! #20180713T135814.916 GMT", "Rule-Obj-Mapping-JSON .pyPageClass ", "Pega-IntegrationArchitect", "08-01-01",
"20190514T131051.868 GMT");
    
}
