/*
 * Computes a text property on the step page from a millisecond count held in a sibling property,
 * writing it as whole hours and leftover minutes. The engine supplies a context through the
 * constructor or cleanForReuse, then calls perform, which resolves the target property, evaluates
 * the expression and then checks the stored value against the dictionary. Backward chaining may be
 * switched on for the evaluation and is put back afterwards. Failures are sorted by type: some are
 * rethrown, some back out the step, and some are recorded as messages on the property or page. The
 * static queries and the trace info are built once and shared by every instance.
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

public class ra_action__lastweektotaltime__categories___actionitemdetails___8482eb8ffad58aafb75df0987ab9e1c1 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable {
   /**
    * Logger shared by all instances; debug output shows the expression text and the final value,
    * and errors report failed validation or recorded failures.
    */
   private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._LastWeekTotalTime._Categories___ActionItemDetails__.PegaAES_Data_Scorecard_Snapshot.Action");

   /**
    * The context passed here becomes both tools and pega, the same as when a pooled instance is
    * reused.
    */
   public ra_action__lastweektotaltime__categories___actionitemdetails___8482eb8ffad58aafb75df0987ab9e1c1(PegaAPI aContext) {
      this.cleanForReuse(aContext);
   }

   /**
    * Step page for the current run; perform sets it to the primary page, and cleanForReuse clears
    * it.
    */
   public ClipboardPage myStepPage = null;
   String pz_CurrentRuleKey = "";

   public void perform() {
      // With no parameter page the flag is never read, so it keeps its default.
      String pzAllowMissingPropertiesString = this.tools.getParameterPage() != null ? this.tools.getParamValue("bAllowMissingProperties") : null;
      // Missing properties are allowed by default; only a non-empty parameter value can turn this
      // off.
      boolean pzAllowMissingProperties = true;
      if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
         pzAllowMissingProperties = this.tools.interpretBoolean(pzAllowMissingPropertiesString);
      }

      // Both the target and the source value are resolved relative to this page.
      this.myStepPage = this.tools.getPrimaryPage();
      ClipboardProperty currentProperty = null;
      boolean evaluationResult = false;

      try {
         // The target is LastWeekTotalTime on the step page; from here on the outer handlers can
         // attach messages to it.
         ClipboardProperty targetProperty = propertyQuery.resolve(this.tools, this.myStepPage);
         currentProperty = targetProperty;
         this.tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
         // Saved so the inner finally, or the ChainingException path, can restore the caller's
         // setting.
         boolean pzOriginalBCValue = this.pega.isBackwardChaining();
         // Backward chaining is forced on only when missing properties are not allowed; the saved
         // value is restored when the evaluation ends.
         if (!pzAllowMissingProperties) {
            this.pega.setBackwardChaining(true);
         }

         try {
            if (!evaluationResult) {
               // Tracing receives the rule key and the expression source so the run can be
               // followed in the tracer.
               if (this.pega.isTraceEnabled("Declare Expression", traceInfo)) {
                  this.pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT", "@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,'down')+' h '+@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,'down')*3600000),60000,0,'down')+' m'", false, this.myStepPage, null, null);
               }

               if (oLog.isDebugEnabled()) {
                  oLog.debug("@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,\"down\")+\" h \"+@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,\"down\")*3600000),60000,0,\"down\")+\" m\"");
               }

               // Milliseconds formatted as "<hours> h <remaining minutes> m"
               String resultText = new StringBuilder(String.valueOf(((BigDecimal)this.pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{this.pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(this.tools, this.myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).format(-1, -1))).append(" h ").append(((BigDecimal)this.pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{((BigDecimal)this.pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(this.tools, this.myStepPage, 'R')})).subtract(((BigDecimal)this.pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{this.pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(this.tools, this.myStepPage, 'R')}), BigDecimal.valueOf(3600000L), Integer.valueOf(0), "down"})).multiply(BigDecimal.valueOf(3600000L))), BigDecimal.valueOf(60000L), Integer.valueOf(0), "down"})).format(-1, -1)).append(" m").toString();
               // The value is stored before validation, so a failed validation leaves it in place
               // and only logs an error.
               targetProperty.setValue(resultText);
               // Validation runs unless the setting parses as true; an absent setting gives false,
               // so validation still runs.
               boolean isTargetValidationDisabled = Boolean.valueOf(this.tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
               if (!isTargetValidationDisabled) {
                  oLog.debug("Declare Expression Validation Begins");
                  // If validation fails, the class name in the log is empty when the property has
                  // no parent page.
                  boolean isTargetValid = this.tools.getDictionary().validate(targetProperty, false, true);
                  if (!isTargetValid) {
                     String propName = targetProperty.getName();
                     String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";
                     oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
                  }
               }
            }
         } catch (ChainingException ce) {
            // A chaining failure propagates when missing properties are allowed; otherwise
            // chaining is restored and the method returns quietly.
            evaluationResult = true;
            if (pzAllowMissingProperties) {
               throw ce;
            }

            this.pega.setBackwardChaining(pzOriginalBCValue);
            return;
         } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
            evaluationResult = false;
            // A stale or parentless reference backs out the worst step status and ends the run
            // without a value.
            this.tools.getStepStatus().backoutWorst();
            return;
         } catch (ActivityTerminateException ate) {
            evaluationResult = false;
            throw ate;
         } catch (RuntimeException re) {
            evaluationResult = false;
            throw re;
         } finally {
            // Restores the saved chaining mode only when this method changed it.
            if (!pzAllowMissingProperties)
               this.pega.setBackwardChaining(pzOriginalBCValue);
         }
      } catch (InvalidValueException e) {
      } catch (ChainingException ce) {
         // Rethrown so the caller sees chaining failures, including the one passed on from the
         // inner handler.
         throw ce;
      } catch (IndeterminateConditionalException ice) {
         Throwable thrCause = ice.getCause();
         // Only an indeterminate condition caused by an invalid value is absorbed; any other cause
         // is rethrown.
         if (thrCause == null || !(thrCause instanceof InvalidValueException)) {
            throw ice;
         }

         // The Declarative-NotExecuted message goes on the primary page when there is one, and is
         // only logged otherwise.
         ClipboardPage cpPrimary = this.tools.getPrimaryPage();
         if (cpPrimary != null) {
            cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT\t").append(thrCause.getMessage()).toString());
            if (oLog.isWarnEnabled()) {
               oLog.warn(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT\t").append(thrCause.getMessage()).toString(), ice);
            }
         } else {
            oLog.error(new StringBuilder("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT\t").append(thrCause.getMessage()).toString(), ice);
         }
      } catch (RuntimeException re) {
         // The error is rethrown when there is no target property, when no input processing is
         // under way, or when arithmetic errors are set to be ignored and this is one. In every
         // other case it is recorded against the property and logged.
         if (currentProperty == null || !this.pega.isInputProcessing() || this.tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException) {
            throw re;
         }

         // Tab-separated text of kind, rule type, rule name and exception, attached to the target
         // as a constraint message.
         String message = new StringBuilder("ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..LastWeekTotalTime..Categories().ActionItemDetails()\t").append(re.toString()).toString();
         this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
         oLog.error(message, re);
      } catch (PRSecurityException se) {
         // Same rule as for runtime errors, but without the arithmetic exemption.
         if (currentProperty == null || !this.pega.isInputProcessing()) {
            throw se;
         }

         String message = new StringBuilder("ChainingException\tRule-Declare-Expressions\tPegaAES-Data-Scorecard-Snapshot..LastWeekTotalTime..Categories().ActionItemDetails()\t").append(se.toString()).toString();
         this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
         oLog.error(message, se);
      } finally {
         // Logs the final target value even when the evaluation failed, as long as the target was
         // resolved.
         if (currentProperty != null && oLog.isDebugEnabled()) {
            oLog.debug(new StringBuilder("Result = ").append(this.tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
         }

      }

   }

   /**
    * No per-instance setup or teardown is needed; the shared state is built in the static block.
    */
   public void fuaInit() {
   }

   public void fuaDestroy() {
   }

   /**
    * The single rule this class reports through getUsedRules; the same array is returned on every
    * call.
    */
   private static final String[] oDependencies = new String[]{"Rule-Declare-Expressions:.LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   /**
    * Dependency metadata naming the target path, its applies-to class and the ruleset, returned as
    * a shared array.
    */
   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo(".LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()", "Rule-Declare-Expressions", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT", "!.LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS()", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1922765636)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   /**
    * Fixed hash string for this class's content.
    */
   public static String getFUAContentHash() {
      return "dd83bf96d5849e2322508b03dc502821";
   }

   public String getDefinitionAppliesToClass() {
      return "PegaAES-Data-Scorecard-Snapshot";
   }

   public String getAspect() {
      return "Action";
   }

   /**
    * Returns the shared trace info built in the static block.
    */
   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return traceInfo;
   }

   /**
    * Builds a new two-element array of ruleset name then version on each call.
    */
   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
   }

   /**
    * Resets per-run state so a pooled instance can serve another context; perform later sets the
    * step page again.
    */
   public void cleanForReuse(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext;
      this.myStepPage = null;
      this.pz_CurrentRuleKey = "";
   }

   private static final PropertyQuery allowMissingPropertyQuery;
   private static final PropertyQuery propertyQuery;
   private static final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo traceInfo;

   static {
      // Built with missing-property tolerance for the target; perform does not use it.
      allowMissingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastWeekTotalTime").buildPropertyQuery();
      // Target lookup without that tolerance, so a missing LastWeekTotalTime goes to the exception
      // handlers.
      propertyQuery = FUAUtil.createQueryBuilder().scalarProperty("LastWeekTotalTime").buildPropertyQuery();
      // Source lookup that tolerates a missing LastWeekKPIPerActionItem.
      scalarValueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastWeekKPIPerActionItem").buildScalarValueQuery();
      // The rule key and ruleset passed here are used for tracing and by
      // getRuleSetForUnqualifiedVersion.
      traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIME!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.524 GMT", "PegaAES-Data-Scorecard-Snapshot .LastWeekTotalTime .Categories().ActionItemDetails()", "PegaAES", "09-01-01", "20210617T022320.524 GMT");
   }
}
