/*
 * Sets TotalCurrentWeekKPI on the primary page to the sum of CurrentWeekKPIPerCategory over every
 * entry of Categories, or to zero when there is none. perform reads the bAllowMissingProperties
 * parameter, resolves the target, registers it with the inference-engine utilities, and in strict
 * mode switches backward chaining on for the evaluation only. Each category value is read inside a
 * stack frame pushed for its own parent page and popped right after. Failures are sorted by type
 * into swallowed ones, page or constraint messages, and rethrows, and cleanForReuse resets per-run
 * fields for a new context.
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
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.Iterator;

/**
 * The engine calls perform to run the expression; cleanForReuse lets a pooled instance be bound to
 * a fresh context without being rebuilt.
 */
public class ra_action__totalcurrentweekkpi__b4780766b04c6285bdd7d0c0f5a193ab extends AbstractFUASupport
   implements Activity, FUASupport, FUAReusable {

   /**
    * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
    */
   public ra_action__totalcurrentweekkpi__b4780766b04c6285bdd7d0c0f5a193ab(PegaAPI aContext) {
     
      cleanForReuse(aContext);
   }
   
   /**
    * Starts as the primary page, then during summation is moved to each category's parent page in
    * turn, so after the loop it holds the last category page.
    */
   public ClipboardPage myStepPage = null;
   
   String pz_CurrentRuleKey = "";
   
   /**
    * Shared by all instances; debug output shows the expression and final value, and warn and
    * error output report failed runs.
    */
   private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._TotalCurrentWeekKPI..PegaAES_Data_Scorecard_Snapshot.Action");
   
   public void perform() {
      // Frame for the category page currently being read; replaced on each loop pass.
      PRStackFrame sf = null;
	  
	  
      // With no parameter page, or a null or empty value, pzAllowMissingProperties stays true
      // (lenient mode); a value such as "false" through interpretBoolean selects strict mode.
      String pzAllowMissingPropertiesString =
                        tools.getParameterPage() != null
                           ? tools.getParamValue("bAllowMissingProperties") : null;
      boolean pzAllowMissingProperties = true;
      if(pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
      {
         pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
      }
      

	  myStepPage = tools.getPrimaryPage();	
		

      // Stays null until the target resolves; the outer handlers and the final debug log test it
      // to know whether resolution got that far.
      ClipboardProperty currentProperty = null;
      boolean evaluationResult = false;
      
      try {
         // Resolved before the inner try, so a failure here skips the backward-chaining handling
         // and reaches the outer handlers with currentProperty still null.
         ClipboardProperty kpiProperty = totalCurrentWeekKpiQuery.resolve(tools, myStepPage);
         currentProperty = kpiProperty;
         tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
         // Saved so the finally block and the ChainingException handler can put the flag back as
         // it was.
         boolean pzOriginalBCValue = pega.isBackwardChaining();
         // Backward chaining is turned on only in strict mode, and is restored when the
         // evaluation below ends.
         if (!pzAllowMissingProperties) {pega.setBackwardChaining(true);}

         try {
           // evaluationResult is still false here, so this body runs on every path that reaches
           // it.
           if (!evaluationResult) {
              if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                 pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT" , ".Categories().CurrentWeekKPIPerCategory", false, myStepPage, null, null);
              }
              if (oLog.isDebugEnabled())
              {
                 oLog.debug(".Categories().CurrentWeekKPIPerCategory");
              }
              // Collects the CurrentWeekKPIPerCategory property of each entry in Categories,
              // relative to the primary page.
              ClipboardPropertyCollection categoryProperties = pega.propertyReferenceFilter(".Categories().CurrentWeekKPIPerCategory",myStepPage, 's');

             // A null or empty collection stores zero and returns; the return still runs the
             // finally block that restores backward chaining.
             if (categoryProperties == null || categoryProperties.size() == 0) { // no values found, so the total is zero
                 kpiProperty.setValue(BigDecimal.ZERO);
                 return;
             }
              Iterator numericArgsIterator = categoryProperties.iterator();
              // Running total; for category values 2.5, 3 and 4.5 the loop ends with 10.0.
              BigDecimal sumOfVals = BigDecimal.valueOf(0.0);
              ClipboardProperty prop;
              while (numericArgsIterator.hasNext()) {
                  prop = (ClipboardProperty)numericArgsIterator.next();
                  // Each value is read with its own category page as context rather than the
                  // primary page.
                  myStepPage = prop.getParentPage();
                  sf = pega.pushStackFrame("parentpage",null,myStepPage,false,false);
                  try {
                      // A value that cannot be read as a number throws out of the loop, so no
                      // total is stored.
                      sumOfVals = sumOfVals.add(prop.toBigDecimal());
                  }
                  finally {
                      // Popped in a finally block so the frame stack is balanced even when
                      // toBigDecimal throws.
                      pega.popStackFrame(sf,false);
                  }
                 

              }
              // Stored only after every category has been added, so a failure partway leaves the
              // old value in place.
              kpiProperty.setValue(sumOfVals);
                        
               // END: if (!evaluationResult)
            }
            return;
         }
         catch(ChainingException ce) {
            // In strict mode the chaining failure is swallowed after restoring the flag; in
            // lenient mode it is rethrown and the outer handler rethrows it again.
            evaluationResult = true;
            if (!pzAllowMissingProperties) {
               pega.setBackwardChaining(pzOriginalBCValue);
               return;
            }
            throw ce; // rethrow
         }
         catch(StalePropertyReferenceException | NoSuchParentForReferenceException e) {
            // A stale or parentless reference backs out the worst step status, then perform ends
            // without setting a value.
            evaluationResult = false;
            tools.getStepStatus().backoutWorst();
         }
         catch(ActivityTerminateException ate) {
             evaluationResult = false;
             throw ate;
         }
         catch(RuntimeException re) {
            evaluationResult = false;
            throw re;
         }
         finally
         {
            // Runs on every exit from the inner block, so strict mode never leaves backward
            // chaining changed.
            if (!pzAllowMissingProperties)
               pega.setBackwardChaining(pzOriginalBCValue);
         }
      }
      catch(InvalidValueException e) {}
      catch(ChainingException ce) {
         throw ce;
      }
      catch(IndeterminateConditionalException ice) {
          // Only an indeterminate condition caused by an InvalidValueException is handled; the
          // tab-separated "Declarative-NotExecuted", rule key, cause message line goes on the
          // primary page and to the warn log, or to the error log when there is no primary page.
          Throwable thrCause = ice.getCause();
          if (thrCause != null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException) {
              ClipboardPage cpPrimary = tools.getPrimaryPage();
              if (cpPrimary != null) {
                  StringBuilder sMessage = new StringBuilder();
                  sMessage.append("Declarative-NotExecuted");
                  sMessage.append("\t");
                  sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT");
                  sMessage.append("\t");
                  sMessage.append(thrCause.getMessage());
                  cpPrimary.addMessage(sMessage.toString());
                  if (oLog.isWarnEnabled())
                  {
                      sMessage = new StringBuilder();
                      sMessage.append("Declarative-NotExecuted");
                      sMessage.append("\t");
                      sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT");
                      sMessage.append("\t");
                      sMessage.append(thrCause.getMessage());
                      oLog.warn(sMessage.toString(),ice);
                  }
              }
              else {
                  StringBuilder sMessage = new StringBuilder();
                  sMessage.append("Declarative-NotExecuted");
                  sMessage.append("\t");
                  sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT");
                  sMessage.append("\t");
                  sMessage.append(thrCause.getMessage());
                  oLog.error(sMessage.toString(),ice);
              }
          } 
          else
          {
              throw ice; // rethrow
          }
      } 
      catch(RuntimeException re) {
          // During input processing, a runtime error on a resolved target becomes a constraint
          // message and is not rethrown; an ArithmeticException is rethrown instead when the
          // engine reports that arithmetic exceptions are ignored.
          if(currentProperty != null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
              // Message layout: "ChainingException", tab, rule type, tab, class name, "..",
              // property name with a trailing ".", tab, exception text.
              StringBuilder message = new StringBuilder();
              message.append("ChainingException");
              message.append("\t");
              message.append("Rule-Declare-Expressions");
              message.append("\t");
              message.append("PegaAES-Data-Scorecard-Snapshot");
              message.append("..");
              message.append("TotalCurrentWeekKPI.");
              message.append("\t");
              message.append(re.toString());
              tools.getInfEngUtils().addConstraintMessage(currentProperty,null,message.toString(),null);
              oLog.error(message.toString(),re);
          }
          else {
              throw re;
          }
     
      }
      catch (PRSecurityException se) {
          // Security failures follow the same rule as runtime errors, without the arithmetic
          // exception case.
          if(currentProperty != null && pega.isInputProcessing()) {
              StringBuilder message = new StringBuilder();
              message.append("ChainingException");
              message.append("\t");
              message.append("Rule-Declare-Expressions");
              message.append("\t");
              message.append("PegaAES-Data-Scorecard-Snapshot");
              message.append("..");
              message.append("TotalCurrentWeekKPI.");
              message.append("\t");
              message.append(se.toString());
              tools.getInfEngUtils().addConstraintMessage(currentProperty,null,message.toString(),null);
              oLog.error(message.toString(),se);
          }
          else {
              throw se;
          }
      }  
      finally {
        // Logs the target's final value on every exit once the target was resolved, whether or not
        // a new total was stored.
        if (currentProperty != null && oLog.isDebugEnabled())
            oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
      }      
      
   }
   /**
    * Lifecycle hooks with empty bodies; per-run state is reset through cleanForReuse.
    */
   public void fuaInit()
   {
   }
   public void fuaDestroy()
   {
   }
   
   /**
    * Returned as-is by getUsedRules, so every caller gets this same shared array.
    */
   private static final String[] oDependencies = {
        "Rule-Declare-Expressions:.TOTALCURRENTWEEKKPI!"
   };
   public String[] getUsedRules() {
        return oDependencies;
   }
   private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo(".TOTALCURRENTWEEKKPI!", "Rule-Declare-Expressions", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT","!.TOTALCURRENTWEEKKPI!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",-1246797990)
   };
   public DependentRuleInfo[] getDependentRuleInfos() 
   {
       return oDependentRuleInfos;
   }
   public static String getFUAContentHash() {
      return "24d026c5dc6e7dff699de280188ffbe7";
   }
   public String getDefinitionAppliesToClass() {
     return "PegaAES-Data-Scorecard-Snapshot";

   }
   public String getAspect() {
      return "Action";
   }
   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo;
   }
   
  
  /**
   * Builds a new two-element array of ruleset name and version from the trace info on each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }     
   
   /**
    * Binds both tools and pega to the same context and clears the per-run fields, including the
    * step page moved during summation.
    */
   public void cleanForReuse(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext; 

      myStepPage = null;
      pz_CurrentRuleKey = "";
   }
   
   
   /**
    * Queries are built once and shared by all instances; each one names the single scalar target
    * property.
    */
   private static final PropertyQuery totalCurrentWeekKpiQuery = FUAUtil.createQueryBuilder().scalarProperty("TotalCurrentWeekKPI").buildPropertyQuery();
   private static final PropertyQuery totalCurrentWeekKpiMissingAllowedQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("TotalCurrentWeekKPI").buildPropertyQuery();
   
   /**
    * Identifies this rule by key, class and property, ruleset name and version; used for tracing
    * and by getRuleSetForUnqualifiedVersion.
    */
   private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .TOTALCURRENTWEEKKPI! #20210617T022320.556 GMT", "PegaAES-Data-Scorecard-Snapshot .TotalCurrentWeekKPI ", "PegaAES", "09-01-01", "20210617T022320.556 GMT");
}
