/*
 * Sets RequestorType on the primary page to the first character of RequestorID, then checks the
 * new value against the dictionary unless a system setting turns that check off. perform reads the
 * bAllowMissingProperties parameter, resolves the target property, registers it with the
 * inference-engine utilities, and in strict mode switches backward chaining on for the evaluation
 * only. Failures are sorted by type: some are swallowed, some become page or constraint messages,
 * and the rest propagate. cleanForReuse resets the per-run fields so one instance can serve a new
 * context.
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
 * The engine calls perform to run the expression; cleanForReuse lets a pooled instance be bound to
 * a fresh context without being rebuilt.
 */
public class ra_action__requestortype__096b27b5532e0923f5943d65f6e66554 extends AbstractFUASupport
   implements Activity, FUASupport, FUAReusable {

   /**
    * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
    */
   public ra_action__requestortype__096b27b5532e0923f5943d65f6e66554(PegaAPI aContext) {
     
      cleanForReuse(aContext);
   }
   
   /**
    * Page the expression reads from and writes to; perform sets it to the primary page and
    * cleanForReuse nulls it.
    */
   public ClipboardPage myStepPage = null;
   
   String pz_CurrentRuleKey = "";
   
   /**
    * Shared by all instances; debug output shows the expression and final value, and warn and
    * error output report failed runs.
    */
   private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._RequestorType..PegaAES_Data_.Action");
   
   public void perform() {
      // The flag is read only when a parameter page exists; with no page, or with a null or empty
      // value, pzAllowMissingProperties stays true (lenient mode), while a value such as "false"
      // passed through interpretBoolean selects strict mode.
      String pzAllowMissingPropertiesString =
                        tools.getParameterPage() != null
                           ? tools.getParamValue("bAllowMissingProperties") : null;
      boolean pzAllowMissingProperties = true;
      if(pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
      {
         pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
      }
      

	  // The primary page both supplies RequestorID and owns the RequestorType target.
	  myStepPage = tools.getPrimaryPage();	
		

      // Stays null until the target resolves; the outer handlers and the final debug log test it
      // to know whether resolution got that far.
      ClipboardProperty currentProperty = null;
      boolean evaluationResult = false;
      
      try {
         // The target is resolved before the inner try, so a failure here skips the
         // backward-chaining handling and reaches the outer handlers with currentProperty still
         // null.
         ClipboardProperty requestorTypeProperty = requestorTypeQuery.resolve(tools, myStepPage);
         currentProperty = requestorTypeProperty;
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
              // The trace event records the rule key and expression text only when tracing is on
              // for this rule.
              if (pega.isTraceEnabled("Declare Expression", oTraceInfo)) {
                 pega.logTraceEvent("Declare Expression", "Expression", null, oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT" , "@substring(.RequestorID,0,1)", false, myStepPage, null, null);
              }
              if (oLog.isDebugEnabled())
              {
                 oLog.debug("@substring(.RequestorID,0,1)");
              }
              // Runs substring through method resolution with RequestorID resolved as text and the
              // bounds 0 and 1, so "X123" gives "X".
              String substringValue = (String)pega.resolveMethodCall("substring--(String,int,int)", "substring",null,null,new Object [] {requestorIdQuery.resolveToString(tools,myStepPage,'T'), Integer.valueOf("0"), Integer.valueOf("1")});
              // The value is stored before validation, so a value that fails validation stays on
              // the property and is only logged.
              requestorTypeProperty.setValue(substringValue);
   
               // Boolean.valueOf is true only for "true" in any case, so a missing or other
               // setting leaves validation on.
               boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();
               if(!isTargetValidationDisabled){
                   oLog.debug("Declare Expression Validation Begins");
   
                   // A failed check logs the property name and its page's class, with a blank
                   // class when the property has no parent page; no exception is raised.
                   boolean isTargetValid = tools.getDictionary().validate(requestorTypeProperty, false, true);
                   if(!isTargetValid) {
                     String propName = requestorTypeProperty.getName();
                     String className = requestorTypeProperty.getParentPage() != null ? requestorTypeProperty.getParentPage().getClassName() : "";
                     oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                  }
               }
            }
            // Returning here still runs the finally block, which restores backward chaining in
            // strict mode.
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
            // Goes to the outer RuntimeException handler, which decides between a constraint
            // message and a rethrow.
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
          // Only an indeterminate condition caused by an InvalidValueException is handled; it
          // builds a tab-separated "Declarative-NotExecuted", rule key, cause message line, adds
          // it to the primary page and logs it at warn, or logs it at error when there is no
          // primary page.
          Throwable thrCause = ice.getCause();
          if (thrCause != null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException) {
              ClipboardPage cpPrimary = tools.getPrimaryPage();
              if (cpPrimary != null) {
                  StringBuilder sMessage = new StringBuilder();
                  sMessage.append("Declarative-NotExecuted");
                  sMessage.append("\t");
                  sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT");
                  sMessage.append("\t");
                  sMessage.append(thrCause.getMessage());
                  cpPrimary.addMessage(sMessage.toString());
                  if (oLog.isWarnEnabled())
                  {
                      sMessage = new StringBuilder();
                      sMessage.append("Declarative-NotExecuted");
                      sMessage.append("\t");
                      sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT");
                      sMessage.append("\t");
                      sMessage.append(thrCause.getMessage());
                      oLog.warn(sMessage.toString(),ice);
                  }
              }
              else {
                  StringBuilder sMessage = new StringBuilder();
                  sMessage.append("Declarative-NotExecuted");
                  sMessage.append("\t");
                  sMessage.append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT");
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
          // message on that property and is not rethrown; an ArithmeticException is rethrown
          // instead when the engine reports that arithmetic exceptions are ignored.
          if(currentProperty != null && pega.isInputProcessing() && !(tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
              // Message layout: "ChainingException", tab, rule type, tab, class name, "..",
              // property name with a trailing ".", tab, exception text.
              StringBuilder message = new StringBuilder();
              message.append("ChainingException");
              message.append("\t");
              message.append("Rule-Declare-Expressions");
              message.append("\t");
              message.append("PegaAES-Data-");
              message.append("..");
              message.append("RequestorType.");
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
              message.append("PegaAES-Data-");
              message.append("..");
              message.append("RequestorType.");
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
        // a new value was set.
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
        "Rule-Declare-Expressions:.REQUESTORTYPE!"
   };
   public String[] getUsedRules() {
        return oDependencies;
   }
   private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo(".REQUESTORTYPE!", "Rule-Declare-Expressions", "PEGAAES-DATA-", false, "", "PegaAES", "09-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT","!.REQUESTORTYPE!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",-301007070)
   };
   public DependentRuleInfo[] getDependentRuleInfos() 
   {
       return oDependentRuleInfos;
   }
   public static String getFUAContentHash() {
      return "848cbeae8e10ef6dd0d1c63895ad1022";
   }
   public String getDefinitionAppliesToClass() {
     return "PegaAES-Data-";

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
    * Binds both tools and pega to the same context and clears the per-run fields.
    */
   public void cleanForReuse(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext; 

      myStepPage = null;
      pz_CurrentRuleKey = "";
   }
   
   
   /**
    * Queries are built once and shared by all instances; each one names a single scalar property
    * on the step page.
    */
   private static final PropertyQuery requestorTypeQuery = FUAUtil.createQueryBuilder().scalarProperty("RequestorType").buildPropertyQuery();
   private static final PropertyQuery requestorTypeMissingAllowedQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RequestorType").buildPropertyQuery();
   /**
    * Built with allowMissingPropertyException, unlike requestorTypeQuery, and read as text in
    * perform.
    */
   private static final ScalarValueQuery requestorIdQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("RequestorID").buildScalarValueQuery();
   
   /**
    * Identifies this rule by key, class and property, ruleset name and version; used for tracing
    * and by getRuleSetForUnqualifiedVersion.
    */
   private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA- .REQUESTORTYPE! #20210617T022320.465 GMT", "PegaAES-Data- .RequestorType ", "PegaAES", "09-01-01", "20210617T022320.465 GMT");
}
