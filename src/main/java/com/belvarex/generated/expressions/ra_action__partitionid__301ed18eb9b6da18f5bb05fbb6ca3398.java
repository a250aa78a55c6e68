/*
 * Sets the PartitionID property on the step page to the text of that page's GDT_Day property.
 * perform reads the bAllowMissingProperties parameter, resolves PartitionID through a static query
 * and registers it as the current target. In strict mode it forces backward chaining on for the
 * evaluation and restores the saved mode afterwards. After the value is written, the target is
 * validated unless a dynamic system setting turns validation off. A layered set of handlers turns
 * some failures into page or constraint messages and rethrows the rest; cleanForReuse resets the
 * instance so it can run again with a new context.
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

/**
 * All queries and rule metadata are static and shared by every instance; only the context and
 * myStepPage change per use, through cleanForReuse.
 */
public class ra_action__partitionid__301ed18eb9b6da18f5bb05fbb6ca3398 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable {


  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_Alert.Action");

  public  ra_action__partitionid__301ed18eb9b6da18f5bb05fbb6ca3398 (PegaAPI aContext) {
            cleanForReuse(aContext);
            }
                /**
                 * Page that every query in perform resolves against; set from the primary page at
                 * the start of each run and reset to null by cleanForReuse.
                 */
                public ClipboardPage myStepPage = null;
    String pz_CurrentRuleKey = "";
    
  @Override
  public void perform() {
    
	// A missing parameter page, a null value or an empty string all keep the default of true. Only
	// a non-empty value that interpretBoolean reads as false turns on strict mode: "false" gives
	// strict, "" stays lenient.
	String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties"): null;
	boolean pzAllowMissingProperties = true;
	if(pzAllowMissingPropertiesString != null  &&  pzAllowMissingPropertiesString.length()>0){
	 pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
	}    
    myStepPage = tools.getPrimaryPage();
    
                    ClipboardProperty currentProperty = null;

                    boolean evaluationResult = false;
try {

                    // This is resolved outside the inner try, so a failure here skips the chaining
                    // change and reaches the outer handlers while currentProperty is still null,
                    // which makes them rethrow rather than record a message.
                    final ClipboardProperty targetProperty =
                                                                    partitionIdQuery.resolve(tools, myStepPage);
                        
                        
                    currentProperty = targetProperty;
                    // The finally block at the end reads the result back through the same
                    // inference utilities for its debug line.
                    tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

                    // Saved so the chaining mode forced below can be put back once the
                    // rule has run.
                    final boolean pzOriginalBCValue = pega.isBackwardChaining();

                    // Strict mode only: backward chaining is forced on while the source property
                    // is read and the target is set.
                    if(!pzAllowMissingProperties) {
                        pega.setBackwardChaining(true);
                    }
                    try {
                        if(!evaluationResult) {
                                        
                                            if(pega.isTraceEnabled("Declare Expression", traceInfo)) {
                                                pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT", ".GDT_Day", false, myStepPage, null, null);
                                            }
                                            
                                    if(oLog.isDebugEnabled()){
                                        oLog.debug(".GDT_Day");
                                    }
    
                              
                                    String resultValue = null;
                                    // The source is read as a string through a query that allows a
                                    // missing property, and the text is copied unchanged, so a
                                    // GDT_Day of "17" gives PartitionID "17".
                                    resultValue = gdtDayQuery.resolveToString(tools, myStepPage, 'N');

                                  
                                            
                                                targetProperty.setValue(resultValue);
                                            
                                    
            // Boolean.valueOf is true only for "true" in any letter case, so a null or any other
            // setting leaves validation on.
            final boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));

            if(!isTargetValidationDisabled){

                oLog.debug("Declare Expression Validation Begins");
                // A failed validation is only logged; the value already written stays on the
                // target and nothing is thrown.
                boolean isTargetValid= tools.getDictionary().validate(targetProperty,false, true);
                if(!isTargetValid) {
                    String propName = targetProperty.getName();
                    // With no parent page, the logged class name is empty.
                    String className = (targetProperty.getParentPage()!=null) ? targetProperty.getParentPage().getClassName() : "";
                    oLog.error(String.format(" Validation failed for property : \'%s\' of Class : \'%s\'",propName,className) );
                }
            }

        
                        }
                    } catch (ChainingException ce) {
                        // The saved chaining mode is restored here, where it was
                        // forced; when missing properties are allowed the exception goes to the
                        // outer handler, which rethrows it.
                        evaluationResult = true;
                        if(!pzAllowMissingProperties) {
                            pega.setBackwardChaining(pzOriginalBCValue);
                        }else{
                        throw ce;
                        }
                    } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
                        evaluationResult = false;
                        // A stale reference or a missing parent backs out the worst step status,
                        // and perform then returns normally without rethrowing.
                        tools.getStepStatus().backoutWorst();
                    } catch (ActivityTerminateException ate){
                        evaluationResult = false;
                        throw ate;
                    } catch (RuntimeException re){
                        evaluationResult = false;
                        throw re;
                    } finally {
                        // In strict mode this restores the saved chaining mode on every exit path,
                        // including the rethrows above.
                        if (!pzAllowMissingProperties)
                            pega.setBackwardChaining(pzOriginalBCValue);
                    }
                   
        
            } catch (InvalidValueException e) {
                // invalid values leave the target untouched
            } catch(ChainingException ce) {
                // Chaining failures always reach the caller, including those the inner handler
                // passes up in lenient mode.
                throw ce;
            } catch(IndeterminateConditionalException ice) {
                final Throwable thrCause = ice.getCause();
                // An IndeterminateConditionalException is absorbed only when its cause is an
                // InvalidValueException. Any other cause, or no cause, is rethrown.
                if (thrCause == null || ! (thrCause instanceof InvalidValueException) ) {
            
                throw ice;
            }
            final ClipboardPage cpPrimary = tools.getPrimaryPage();
            if (cpPrimary != null) {
                // The tab-separated message holds a fixed tag, the rule key and the cause's text.
                // It goes on the primary page and, if enabled, into a warning log; without a page
                // it is logged only as an error.
                cpPrimary.addMessage("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT" + "\t" + thrCause.getMessage());

                if ( oLog.isWarnEnabled() ) {
                    oLog.warn("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT" + "\t" + thrCause.getMessage(), ice);
            }

            } else {
                oLog.error("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT" + "\t" + thrCause.getMessage(), ice);
            }
            } catch (RuntimeException re) {
                // A runtime failure becomes a constraint message on the target only when the
                // target was resolved, input processing is on, and it is not an
                // ArithmeticException the engine is set to ignore. For example, an
                // ArithmeticException while the ignore flag is on is rethrown.
                if(currentProperty != null && pega.isInputProcessing()
                        && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
                    final String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Alert" + ".." + "PartitionID" + '.' + '\t' + re.toString();
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    oLog.error(message, re);
                } else {
                    throw re;
                }
            } catch (PRSecurityException se) {
                // Security failures follow the same rule without the arithmetic test: they are
                // recorded during input processing once the target is known, and rethrown
                // otherwise.
                if(currentProperty != null && pega.isInputProcessing()) {
                    final String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Alert" + ".." + "PartitionID" + '.' + '\t' + se.toString();
                    tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                    oLog.error(message, se);
                } else {
                    throw se;
                }
            } finally {
                // Runs on every exit, so the debug result shows the target's current value whether
                // or not this run changed it.
                if ( currentProperty != null && oLog.isDebugEnabled() ) {
                    oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
            }
            }
            
  }
   
  @Override
  public void fuaInit() {        
    
    
  }


  public void fuaDestroy() {

  }

    /**
     * Names the single rule this class carries out, in type:key form.
     */
    private static final String[] oDependencies =
           {
         "Rule-Declare-Expressions:" + ".PARTITIONID!"
                };

     public String[] getUsedRules() {
         return oDependencies;
     }
     
    /**
     * One entry describing this same rule; its flags, page mode and trailing integer are passed to
     * the constructor as written.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos =
            {
    
              new DependentRuleInfo( ".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-ALERT", false,
            "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT",
             "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1538108349)

        } ;

      public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
      }

      public static String getFUAContentHash() {
        return "64e3cfbb76f54fdbd0a0ee0fab0857a3";
      }
      public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Alert";
    }
      public String getAspect() {
        return "Action";
    }
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
        return traceInfo;
    }
    /**
     * A new array is built on every call from the trace info's ruleset name and version, so
     * callers do not share it.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

        /**
         * The one context object becomes both tools and pega. The constructor also goes through
         * here, so new and reused instances start in the same state.
         */
        public void cleanForReuse( PegaAPI PegaBcAPIContext ) {
          tools = PegaBcAPIContext;
          pega = PegaBcAPIContext;
                            
            myStepPage = null;
    pz_CurrentRuleKey = "";
    
        }
  

      /**
       * Built once when the class loads and shared by all instances; unlike the source query, this
       * target query does not allow a missing property.
       */
      private static final PropertyQuery partitionIdQuery =
                    FUAUtil.createQueryBuilder()
                    .scalarProperty("PartitionID")
                    .buildPropertyQuery();
            private static final PropertyQuery partitionIdMissingAllowedQuery =
                    FUAUtil.createQueryBuilder()
                    .allowMissingPropertyException()
                    .scalarProperty("PartitionID")
                    .buildPropertyQuery();
            private static final  ScalarValueQuery gdtDayQuery =
                    FUAUtil.createQueryBuilder()
                    .allowMissingPropertyException()
                    .scalarProperty("GDT_Day")
                    .buildScalarValueQuery();
 /**
  * Shared by the trace check in perform and both unqualified-version getters.
  */
 private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-ALERT .PARTITIONID! #20210617T022320.320 GMT", "PegaAES-Data-Alert .PartitionID ", "PegaAES", "09-01-01", "20210617T022320.320 GMT");
}
